/*
 * Drives the login/logout screen held inside the shared main activity. The constructor looks up
 * its views and wires the logout button and the user list; Show calls Shared.HideAll and then
 * Execute, which chooses between the user list (application level 4) and the logged-in summary.
 * Picking a list row stores LoginSuffix, points Shared.TableConfLoggedUser at that suffix and
 * starts LogInDetail, whose confirm dialog calls back into DoLoginTest. DoLogin and DoLogout
 * persist the logged user index and timestamp, refill or clear the permission strings through
 * DoConfigLoggedUser, set the level and redraw. The Test methods answer permission queries by
 * scanning those semicolon-separated "key=value" strings.
 */
package application.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.UsersListViewAdapter;
import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.util.ArrayList;
import java.util.Arrays;

import solraren.library.utility.TcnDateTimeConversion;

public class LogInClass {
    /**
     * Suffix of the user row chosen in the list; set on item click, compared with the stored
     * drawer owner in DoLoginTest, and saved as LoggedUserIndex by DoLogin.
     */
    public  String LoginSuffix;
    /**
     * Maps list position to user file suffix; it is not assigned in this class, so it must be
     * filled before a row is clicked, or get(position) fails.
     */
    public  ArrayList<String> MultiTables;
    /**
     * Permission strings shaped like "key=value;key=value", filled by DoConfigLoggedUser on login
     * and emptied on logout; when empty, every Test method returns false or its given default.
     */
    public String LoggedUserConfigOperation="";
    public String LoggedUserNavMenuSelector="";
    public String LoggedUserSpeedButtonSelector="";
    public String LoggedUserInfoActions="";
    public String LoggedUserFunctions="";
    public String LoggedUserArchive="";
    public String LoggedUserProfile="";
    /**
     * Global config operations, consulted by the boolean TestLoggedUserConfigOperation only when
     * the user's own string lacks the key.
     */
    public String GlobalUserConfigOperation="";
    //Controls
    private RelativeLayout LayoutMain=(RelativeLayout)Shared.mActivity.findViewById(R.id.login_Layout_Main);
    private LinearLayout  LayoutMainList;
    private LinearLayout  LayoutMainLinear;
    private LinearLayout LayoutLoginLogout;

    private TextView TextViewTitle;
    private TextView TextViewOperatoreValore;
    private TextView TextViewLoginDataValore;
    private TextView TextViewDrawerStatusValore;

    private Button btnLogoutExecute;
    private ListView ListViewMain;
    private UsersListViewAdapter adapter;


    /**
     * Every view lookup goes through Shared.mActivity, so construction belongs on the UI thread
     * after the activity layout exists; the screen starts hidden.
     */
    public LogInClass(){
        this.LayoutMain.setVisibility(View.GONE);
        this.LayoutMainList = (LinearLayout)Shared.mActivity.findViewById(R.id.login_Layout_ListMain);
        this.LayoutMainLinear = (LinearLayout) Shared.mActivity.findViewById(R.id.login_MainLinearLayout);
        this.LayoutLoginLogout= (LinearLayout) Shared.mActivity.findViewById(R.id.login_logout_layout);

        this.TextViewTitle = (TextView)Shared.mActivity.findViewById(R.id.login_TextView_Title);
        this.TextViewOperatoreValore = (TextView)Shared.mActivity.findViewById(R.id.login_TextView_OperatoreValore);
        this.TextViewLoginDataValore = (TextView)Shared.mActivity.findViewById(R.id.login_TextView_LoginDataValore);
        this.TextViewDrawerStatusValore = (TextView)Shared.mActivity.findViewById(R.id.login_TextView_DrawerStatusValore);

        this.btnLogoutExecute = (Button)Shared.mActivity.findViewById(R.id.login_logout_Button_Execute);
        this.btnLogoutExecute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs confirmation: Yes clears the session through DoLogout and then
                // shows the welcome screen, No just dismisses the dialog.
                new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Logout")
                        .setMessage("Vuoi veramente eseguire LogOut?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DoLogout();
                                Shared.WelcomeObj.Show();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        })
                        .show();
            }
        });

        this.ListViewMain = (ListView) Shared.mActivity.findViewById(R.id.login_Users_ListView_Main);
        this.ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters: the logged-user table is switched to the chosen suffix before
                // LogInDetail starts, because that activity reads the user's name from it.
                Intent mIntent = new Intent(Shared.mActivity.getApplicationContext(), LogInDetail.class);
                LoginSuffix=MultiTables.get(position).toString();
                Shared.TableConfLoggedUser.SetFileSuffix(LoginSuffix);
                mIntent.putExtra("LogInIndex",position);
                Shared.mActivity.startActivityForResult(mIntent, 400);
            }
        });
        // Built once here and attached to the list only when Execute finds no logged user.
        this.adapter = new UsersListViewAdapter(Shared.mActivity);

    }

    /**
     * Shared.HideAll runs first, then this layout becomes visible and Execute fills it.
     */
    public void Show(){
        Shared.HideAll();
        LayoutMain.setVisibility(View.VISIBLE);
        this.Execute();
    }
    public void Hide(){
        LayoutMain.setVisibility(View.GONE);
    }

    /**
     * Refreshes the shared clock and the user state, then shows either the logout summary or the
     * user list depending on Shared.ApplicationLevel; SetApplicationMenu runs in both branches so
     * the menu follows the new level.
     */
    public void Execute() {
        TcnDateTimeConversion.TcnSetDateTime(0);
        Shared.CheckUser();
        // level 4 = no user logged in
        if (Shared.ApplicationLevel!=4) {
            this.TextViewTitle.setText("LOGOUT");

            this.LayoutMainList.setVisibility(View.GONE);
            this.LayoutLoginLogout.setVisibility(View.VISIBLE);
            this.LayoutMainLinear.setVisibility(View.VISIBLE);

            this.TextViewOperatoreValore.setText(Shared.GetLoggedUserName());
            // Shows the timestamp that DoLogin stored from TcnDateTimeConversion.DTTimestamp,
            // converted to display form.
            this.TextViewLoginDataValore.setText(TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.TableDataDeviceStatus.GetAsString("LoggedUserTimestamp")));
            TestDrawerStatus();
        } else  {
            this.ListViewMain.setAdapter(this.adapter);
            this.LayoutMainList.setVisibility(View.VISIBLE);
            this.LayoutLoginLogout.setVisibility(View.GONE);
            this.LayoutMainLinear.setVisibility(View.GONE);
            TextViewTitle.setText("LOGIN");
            // Clearing the shared name keeps other screens from showing a user who is no longer
            // logged in.
            Shared.LoggedUserName ="";
        }
        Shared.SetApplicationMenu();
}
    /**
     * On login each permission group is read from row 0 of the user config table by its
     * three-letter prefix, plus the CFO group of the global table; on logout all strings are
     * emptied so every test falls back.
     */
    public void DoConfigLoggedUser(boolean isLogged, String FileSuffix){
        if(isLogged) {
            LoggedUserNavMenuSelector = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0, "NMS");
            LoggedUserSpeedButtonSelector = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"SBS");
            LoggedUserConfigOperation = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"CFO");
            LoggedUserInfoActions = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"IFA");
            LoggedUserFunctions = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"FNC");
            LoggedUserArchive = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"ARC");
            LoggedUserProfile = Shared.TableConfLoggedUser.GetValuesPrefixSplitted(0,"UPF");

            GlobalUserConfigOperation = Shared.TableConfGlobalUser.GetValuesPrefixSplitted(0,"CFO");
            // In application mode 1 every "checkout=true;" entry of the speed button string
            // becomes "checkout=false;", so that button stays off whatever the user config says.
            if(Shared.DevCnfApplicationMode==1){
                LoggedUserSpeedButtonSelector= LoggedUserSpeedButtonSelector.replaceAll("checkout=true;","checkout=false;");
            }
        }
        else{
            LoggedUserNavMenuSelector= "";
            LoggedUserSpeedButtonSelector="";
            LoggedUserConfigOperation= "";
            LoggedUserInfoActions= "";
            LoggedUserFunctions= "";
            LoggedUserArchive="";
            LoggedUserProfile="";
            GlobalUserConfigOperation="";
        }
    }
    /**
     * Checks run in order: empty password, mismatch with the Password column of the selected
     * user's table, then drawer ownership; each failure shows a toast or dialog and returns before
     * DoLogin.
     */
    public void DoLoginTest(String UserPasswored){
        if (UserPasswored.equals("")){
            Toast.makeText(Shared.mActivity, "!!! Password vuota, ripeti LOGIN", Toast.LENGTH_SHORT).show();
           return;
        }
        if (!UserPasswored.equals(Shared.TableConfLoggedUser.GetAsString("Password"))){
            Toast.makeText(Shared.mActivity, "!!! Password errata, ripeti LOGIN", Toast.LENGTH_SHORT).show();
            return;
        }
        // If the drawer is open under another user's index, DoCloseDrawer asks whether to close
        // it; both of its answers still log in, so only the drawer handling differs.
        if(Shared.DrawerOpen){
            if (!Shared.TableDataDeviceStatus.GetAsString("DrawerUserIndex").equals(this.LoginSuffix)){
                DoCloseDrawer();
                return;
            }
        }

        DoLogin();
    }
    public void  DoLogin(){
        // Refreshes the shared clock so DTTimestamp holds the current time before it is stored.
        TcnDateTimeConversion.TcnSetDateTime(0);
        Shared.TableDataDeviceStatus.SetAsString("LoggedUserIndex", this.LoginSuffix, true, false);
        Shared.TableDataDeviceStatus.SetAsString("LoggedUserTimestamp", TcnDateTimeConversion.DTTimestamp, true, false);
        // Save runs once after both values are set.
        Shared.TableDataDeviceStatus.Save();
        DoConfigLoggedUser(true,"");
        // Level 5 is set before Execute, which shows the logout summary for any level other than 4
        // after Shared.CheckUser runs.
        Shared.SetApplicationLevel(5);
        Execute();
    }

    /**
     * Reverse of DoLogin: blanks the stored index and timestamp, clears the permission strings,
     * sets level 4 and redraws, which brings back the user list.
     */
    public void  DoLogout(){
        TcnDateTimeConversion.TcnSetDateTime(0);
        Shared.TableDataDeviceStatus.SetAsString("LoggedUserIndex", "", true, false);
        Shared.TableDataDeviceStatus.SetAsString("LoggedUserTimestamp", "", true, false);
        Shared.TableDataDeviceStatus.Save();
        DoConfigLoggedUser(false,"");
        Shared.SetApplicationLevel(4);
        Execute();
    }

    /**
     * Yes logs in first, prints the drawer status, closes the drawer and repaints the drawer
     * label; No only logs in and leaves the drawer open.
     */
    private void DoCloseDrawer(){
        new AlertDialog.Builder(Shared.mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ParCare - Login")
                .setMessage("Cassa Aperta da altro operatore Chiudo?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoLogin();
                        Shared.DrawerObj.DoStampaStato("",true);
                        Shared.DrawerObj.DoClose();
                        TestDrawerStatus();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoLogin();
                    }
                })
                .show();
    }

    /**
     * Lookup order is the user's string, then the global one, then ElemDefault. The leading ";"
     * makes indexOf match whole keys only: with "xcash=true;cash=false" and AppElement "cash",
     * ";cash=" finds the second entry, not "xcash". Once a string holds the key, only an exact
     * "cash=true" entry gives true; "cash=false" or "cash=1" gives false without consulting the
     * next source.
     */
    public boolean TestLoggedUserConfigOperation(String AppElement,boolean ElemDefault){
        int Pos=(";"+this.LoggedUserConfigOperation).indexOf(";"+AppElement+"=");
        if(Pos>=0){
            String[] arrConfigOperation = this.LoggedUserConfigOperation.split(";");
            int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
            if(mPos<0){
                return false;
            }
            return true;
        }
        Pos=(";"+this.GlobalUserConfigOperation).indexOf(";"+AppElement+"=");
        if(Pos>=0) {
            String[] arrConfigOperation = this.GlobalUserConfigOperation.split(";");
            int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
            if(mPos<0){
                return false;
            }
            return true;
        }
        return ElemDefault;
    }

    /**
     * Same lookup with a default of false.
     */
    public boolean TestLoggedUserConfigOperation(String AppElement){
        return TestLoggedUserConfigOperation(AppElement,false);
    }

    /**
     * True only when an entry equals AppElement+"=true" exactly; a missing key, another value or
     * an empty string give false, and there is no global fallback for this group.
     */
    public boolean TestLoggedUserInfoActions(String AppElement){
        String[] arrConfigOperation = this.LoggedUserInfoActions.split(";");
        int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
        if(mPos<0){
            return false;
        }
        return true;
    }
    /**
     * Same exact-match rule as TestLoggedUserInfoActions, applied to the FNC group.
     */
    public boolean TestLoggedUserFunctions(String AppElement){
        String[] arrConfigOperation = this.LoggedUserFunctions.split(";");
        int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
        if(mPos<0){
            return false;
        }
        return true;
    }
    public boolean TestLoggedUserArchive(String AppElement){
        String[] arrConfigOperation = this.LoggedUserArchive.split(";");
        int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
        if(mPos<0){
            return false;
        }
        return true;
    }
    public boolean TestLoggedUserProfile(String AppElement){
        String[] arrConfigOperation = this.LoggedUserProfile.split(";");
        int mPos= Arrays.asList(arrConfigOperation).indexOf(AppElement+"=true");
        if(mPos<0){
            return false;
        }
        return true;
    }

    /**
     * Reads only the user's config string, never the global one. Every entry starting with
     * AppElement+"=" is parsed and the last one wins, e.g. "tm=3;tm=7" gives 7; if any matching
     * value is not a number, as in "tm=3;tm=x", ElemDefault is returned at once.
     */
    public int TestLoggedUserConfigOperation(String AppElement, int ElemDefault){
         int ElemResult=ElemDefault;
         String[] arrConfigOperation = this.LoggedUserConfigOperation.split(";");
         for(String ConfigOperation : arrConfigOperation){
            if (ConfigOperation.startsWith(AppElement+"=")){
                try{
                    // Takes the text after the first '=', so "tm=5=1" yields "5=1", which fails
                    // parsing and returns the default.
                    String StrParam =ConfigOperation.substring(ConfigOperation.indexOf('=')+1);
                    ElemResult=Integer.parseInt(StrParam);
                }
                catch (NumberFormatException nfe){
                    return ElemDefault;
                }
            }
        }
        return ElemResult;
    }

    /**
     * Updates the drawer label from Shared.DrawerOpen: open uses the warning colour, closed uses a
     * fully transparent background (alpha 00 in "#00FF0000").
     */
    private void TestDrawerStatus(){
        if(Shared.DrawerOpen){
            this.TextViewDrawerStatusValore.setText("APERTA");
            this.TextViewDrawerStatusValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity,R.color.colorInfoWarning));
        }
        else{
            this.TextViewDrawerStatusValore.setText("CHIUSA");
            this.TextViewDrawerStatusValore.setBackgroundColor(Color.parseColor("#00FF0000"));
        }
    }

}
