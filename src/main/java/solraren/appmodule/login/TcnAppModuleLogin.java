/*
 * Runs a login/logout panel inside a host activity. The constructor finds the panel's views by
 * resource name and wires the logout button and the user list, and Show and Execute switch the
 * panel between a user-selection list and a logged-in summary depending on
 * TcnApplication.ApplicationLevel. Tapping a user stores that row's "_id" in mLoggedUserIndex and
 * starts TcnAppModuleLoginDetail for a result; DoLogin and DoLogout set the level to 5 or 4 and
 * redraw through Execute. Subclasses supply the list rows, the login date and the before/after
 * hooks. The Test* methods read permission strings made of ";"-separated "key=value" entries.
 */
package solraren.appmodule.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.common.Shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solraren.library.android.generic.TcnApplication;
import solraren.library.utility.TcnDateTimeConversion;

// ***********************************************************************************************************************************

public abstract class TcnAppModuleLogin
{
    protected abstract void OnCustomBeforeShow();

    protected abstract void OnCustomAfterExecute();

    protected abstract void DoCustomGetListItem(int itemIndex, String[] itemValue);

    protected abstract String DoCustomGetLoginDate();

    protected abstract void OnCustomBeforeLogin();

    protected abstract void OnCustomAfterLogin();

    protected abstract void OnCustomBeforeLogout();

    protected abstract void OnCustomAfterLogout();

    /**
     * Request codes for startActivityForResult; only the detail code is used in this class.
     */
    public final static int MAIN_ACTIVITY_RESULT_LOGIN_CLASS = 400;
    public final static int MAIN_ACTIVITY_RESULT_LOGIN_DETAIL = 401;

    // variable
    public String mLoggedUserIndex = "";
    /**
     * Shown as the operator in the logout view; filled by GetLoggedUserName and cleared when
     * Execute shows the login list.
     */
    public String mLoggedUserName = "";
    //
    private RelativeLayout mLayoutMain;
    private LinearLayout mLayoutMainList;
    private LinearLayout mLayoutMainLinear;
    private LinearLayout mLayoutLoginLogout;
    private TextView mTextViewTitle;
    private TextView mTextViewOperatoreValore;
    private TextView mTextViewLoginDataValore;
    private TextView mTextViewDrawerStatusValore;
    private Button mBtnLogoutExecute;
    private ListView mListViewMain;
    /**
     * Created last in the constructor; it is only dereferenced by the item click handler and by
     * Execute, which both run after construction.
     */
    private TcnAppModuleLoginAdapter mAdapter;

    private Activity mActivity;

    /**
     * The activity's content view must already contain the Module_Login_* views, because the
     * layout, button and list found here are dereferenced straight away; the panel starts hidden.
     */
    public TcnAppModuleLogin(Activity activity)
    {
        mActivity = activity;
        //
        mLayoutMain = (RelativeLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_RelativeLayout_Main"));
        mLayoutMain.setVisibility(View.GONE);
        //
        mLayoutMainList = (LinearLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_LinearLayout_UsersList"));
        mLayoutMainLinear = (LinearLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_LinearLayout_ListMain"));
        mLayoutLoginLogout = (LinearLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_LinearLayout_Buttons"));
        //
        mTextViewTitle = (TextView) mActivity.findViewById (TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_TextView_Title"));
        mTextViewOperatoreValore = (TextView) mActivity.findViewById (TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_TextView_OperatoreValore"));
        mTextViewLoginDataValore = (TextView) mActivity.findViewById (TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_TextView_DataLoginValore"));
        mTextViewDrawerStatusValore = (TextView) mActivity.findViewById (TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_TextView_DrawerStatusValore"));
        //
        mBtnLogoutExecute = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_Button_Logout"));
        mBtnLogoutExecute.setOnClickListener (new View.OnClickListener()
        {
            @Override public void onClick(View view) {

                // Logout runs only after confirmation; "No" just closes the dialog.
                new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Application - Logout")
                .setMessage("Vuoi veramente eseguire LogOut?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        DoLogout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    { }
                })
                .show();
            }
        });
        //
        mListViewMain = (ListView) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName (mActivity, "Module_Login_ListView_UsersList"));
        mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                Intent intentDetail = new Intent(mActivity.getApplicationContext(), TcnAppModuleLoginDetail.class);

                // Relies on the list position matching the row position in Shared.sTableUserData.
                // The name comes from mAdapter.Values, which getView fills as rows are drawn, so a
                // row that was clicked has already been drawn and has its entry.
                mLoggedUserIndex = Shared.sTableUserData.GetAsString(position, "_id");
                intentDetail.putExtra("EXTRA_LOGIN_INDEX", position);
                intentDetail.putExtra("EXTRA_LOGIN_NAME", mAdapter.Values.get(position));
                //
                mActivity.startActivityForResult(intentDetail, MAIN_ACTIVITY_RESULT_LOGIN_DETAIL);
            }
        });
        //
        mAdapter = new TcnAppModuleLoginAdapter(mActivity);
    }

    public void Hide() { mLayoutMain.setVisibility(View.GONE); }

    /**
     * The before-show hook runs while the panel is still hidden, then Execute fills it.
     */
    public void Show()
    {
        OnCustomBeforeShow();
        mLayoutMain.setVisibility(View.VISIBLE);
        Execute();
    }

    /**
     * Level 4 counts as logged out and shows the user list; any other level shows the logout view
     * with operator name, login date and drawer state.
     */
    public void Execute()
    {
        TcnDateTimeConversion.TcnSetDateTime(0);
        //
        DoCustomCheckUser();
        if (TcnApplication.ApplicationLevel != 4)
        {
            mTextViewTitle.setText ("LOGOUT");
            mLayoutMainList.setVisibility(View.GONE);
            mLayoutLoginLogout.setVisibility(View.VISIBLE);
            mLayoutMainLinear.setVisibility(View.VISIBLE);
            mTextViewOperatoreValore.setText(mLoggedUserName);
            mTextViewLoginDataValore.setText(DoCustomGetLoginDate());
            //
            TestDrawerStatus();
        }
        else
        {
            // Setting the adapter again makes the ListView re-query getCount, so a changed
            // DoCustomGetListItemsCount is picked up on each refresh.
            mListViewMain.setAdapter(mAdapter);
            mLayoutMainList.setVisibility(View.VISIBLE);
            mLayoutLoginLogout.setVisibility(View.GONE);
            mLayoutMainLinear.setVisibility(View.GONE);
            mTextViewTitle.setText ("LOGIN");
            mLoggedUserName = "";
        }
        //
        OnCustomAfterExecute();
    }

    /**
     * The level must be raised to 5 before Execute, so that Execute takes the logged-in branch;
     * the after hook then sees the refreshed panel.
     */
    public void DoLogin()
    {
        TcnDateTimeConversion.TcnSetDateTime(0);
        OnCustomBeforeLogin();
        DoCustomConfigLoggedUser (true, "");
        TcnApplication.mApplication.SetApplicationLevel(5);
        Execute();
        OnCustomAfterLogin();
    }

    /**
     * Mirrors DoLogin: level 4 makes Execute show the user list again before the after-logout hook
     * runs.
     */
    public void DoLogout()
    {
        TcnDateTimeConversion.TcnSetDateTime(0);
        OnCustomBeforeLogout();
        DoCustomConfigLoggedUser (false, "");
        //
        TcnApplication.mApplication.SetApplicationLevel (4);

        Execute();
        OnCustomAfterLogout();

    }

    // the logged user's setting wins; otherwise the global user's, otherwise the default
    public boolean TestLoggedUserConfigOperation(String configToTest, boolean defaultValue)
    {
        // The leading ";" makes the search match only whole keys at the start of an entry. For
        // configToTest "Print" and ConfigOperation "RePrint=true;Print=false",
        // ";RePrint=true;Print=false" contains ";Print=", so the logged user's list decides;
        // "Print=true" is not an exact element, so the result is false.
        if ((";" + TcnApplication.LoggedUser.ConfigOperation).indexOf(";" + configToTest + "=") >= 0)
            return (Arrays.asList(TcnApplication.LoggedUser.ConfigOperation.split(";")).indexOf(configToTest + "=true") >= 0);
        else
            if ((";" + TcnApplication.GlobalUser.ConfigOperation).indexOf(";" + configToTest + "=") >= 0)
                return (Arrays.asList(TcnApplication.GlobalUser.ConfigOperation.split(";")).indexOf(configToTest + "=true") >= 0);
            else
                return defaultValue;
    }

    public boolean TestLoggedUserConfigOperation(String configToTest) { return TestLoggedUserConfigOperation(configToTest, false); }

    /**
     * Exact element match, here and in the two methods below: only the text "key=true" counts, so
     * "key=TRUE" or a missing key gives false.
     */
    public boolean TestLoggedUserFunctions(String elementToTest) { return (Arrays.asList(TcnApplication.LoggedUser.Functions.split(";")).indexOf(elementToTest + "=true") >= 0); }

    public boolean TestLoggedUserArchive(String elementToTest) { return (Arrays.asList(TcnApplication.LoggedUser.Archive.split(";")).indexOf(elementToTest + "=true") >= 0); }

    public boolean TestLoggedUserProfile(String elementToTest) { return (Arrays.asList(TcnApplication.LoggedUser.Profile.split(";")).indexOf(elementToTest + "=true") >= 0); }

    /**
     * Reads only the logged user's list. Every entry is scanned, so with duplicate keys the last
     * one wins; the value is parsed as a double and truncated, so "Max=2.9" gives 2. The first
     * value that fails to parse returns defaultValue at once, even if a later entry would parse.
     */
    public int TestLoggedUserConfigOperation(String item, int defaultValue)
    {
        int result = defaultValue;
        for (String itemValue : TcnApplication.LoggedUser.ConfigOperation.split(";"))
        {
            if (itemValue.startsWith(item + "="))
            {
                try { result =(int) Double.parseDouble(itemValue.substring(itemValue.indexOf('=') + 1)); }
                catch (NumberFormatException nfe) { return defaultValue; }
            }
        }
        return result;
    }

    public void TestDrawerStatus()
    {
        // With the default DoCustomCheckDrawer this always shows CHIUSA.
        if (DoCustomCheckDrawer())
        {
            mTextViewDrawerStatusValore.setText ("APERTA");
            mTextViewDrawerStatusValore.setBackgroundColor(ContextCompat.getColor(mActivity, TcnApplication.mApplication.GetResColorByName (mActivity, "colorInfoWarning")));
        }
        else
        {
            mTextViewDrawerStatusValore.setText ("CHIUSA");
            // Alpha 00 makes this fully transparent, so the view's own background shows through.
            mTextViewDrawerStatusValore.setBackgroundColor(Color.parseColor("#00FF0000"));  //transparent
        }
    }

    /**
     * This method and the three below are defaults for subclasses to override.
     */
    protected boolean DoCustomCheckDrawer()
    {
        return false;
    }

    protected boolean DoCustomCheckUser()
    {
        return false;
    }

    protected int DoCustomGetListItemsCount()
    {
        // With 0 rows the adapter draws nothing, so the login list stays empty unless a subclass
        // overrides this.
        return 0;
    }

    protected void DoCustomConfigLoggedUser(boolean userLogged, String userIndex)
    {
    }

    public String GetLoggedUserName()
    {
        // Stores the looked-up name in mLoggedUserName as a side effect, which Execute then shows.
        return (mLoggedUserName = Shared.sTableUserData.FindGetAsString ("_id", "fDescription", mLoggedUserIndex, "Sconosciuto"));

    }

    // *******************************************************************************************************************************
    private class TcnAppModuleLoginAdapter extends BaseAdapter
    {
        private Context context;
        /**
         * Row text by list position, filled as rows are drawn; positions never drawn are absent or
         * null.
         */
        public List<String> Values = new ArrayList<String>();

        public TcnAppModuleLoginAdapter(Context context)
        {
            this.context = context;
        }
        @Override
        public int getCount()
        {
            return DoCustomGetListItemsCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Reuses a recycled row view when the ListView offers one and inflates only otherwise.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(TcnApplication.mApplication.GetResLayoutByName(mActivity, "module_login_users"), parent, false);
            }

            // The one-element array is an out-parameter for the subclass; if DoCustomGetListItem
            // leaves it unset, the row text is null.
            String[] itemValue = new String[1];
            DoCustomGetListItem(position, itemValue);
            ((TextView) convertView.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Login_Users_TextView_Cognome"))).setText(itemValue[0]);
            // keep Values indexed by list position, getView may be called more than once per row
            while (Values.size() <= position) Values.add(null);
            // The list is padded with nulls first, so a row drawn before lower positions, e.g.
            // position 5 with size 2, can still be stored at its index.
            Values.set(position, itemValue[0]);
            return convertView;
        }
    }
}
