/*
 * Shows the state of a list of Formio HTTP clients in an activity panel that Show and Hide toggle.
 * Each client is preset with a server address and credentials when it is added. Show then rebuilds
 * four things: a display of every client's record, a log of the first client's sync entries, a
 * Connesso/Non Connesso label and the delete-buffer button. The switch button toggles between the
 * display and log views and refreshes through Show each time. The delete button asks for
 * confirmation before clearing the first client's buffer files, and subclasses supply
 * OnCustomBeforeShow, which runs at the start of each Show.
 */
package solraren.appmodule.webclient;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.common.R;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.memdatabase.TcnDriverTable;
import solraren.library.tcpipclient.TcnTcpIpHttpClientFormio;

@SuppressWarnings("ALL")
public abstract class TcnAppModuleWebClient {

    /**
     * Set true by Show and false by Hide.
     */
    public boolean mVisible = false;
    /**
     * Clients are kept in the order they were added. Show and the delete listener read only index
     * 0 for the sync log and buffer, so at least one client must be added before either runs, or
     * get(0) throws IndexOutOfBoundsException.
     */
    ArrayList<TcnTcpIpHttpClientFormio> mClientsList = new ArrayList<TcnTcpIpHttpClientFormio>();

    private Activity mActivity;
    private RelativeLayout mLayoutMain;
    private TextView mTvStatoLabel;
    private TextView mTvStatoValore;
    private Button mButtonSwitchView;
    private Button mButtonDeleteBuffer;
    private TextView mTvDisplay;
    private TextView mTvLogger;

    /***************************************************************************
     **           Constructor
     ***************************************************************************/
    public TcnAppModuleWebClient(Activity aActivity) {
        mActivity = aActivity;
        // Set Main Layout
        mLayoutMain = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity,"Module_WebClient_RelativeLayout_Main"));
        mLayoutMain.setVisibility(View.GONE);
        // Set Main Components
        mTvDisplay =  mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity,"Module_WebClient_TextView_Display"));
        // Both text views scroll their own text once it grows past the view's height.
        mTvDisplay.setMovementMethod(new ScrollingMovementMethod());
        mTvLogger =  mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity,"Module_WebClient_TextView_Logger"));
        mTvLogger.setMovementMethod(new ScrollingMovementMethod());
        mTvStatoLabel = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_WebClient_TextView_StatoLabel"));
        mTvStatoValore = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_WebClient_TextView_StatoValore"));
        mButtonSwitchView = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_WebClient_Button_SwitchView"));
        // The two listener fields are initialized before the constructor body runs, so they are
        // already set when passed here.
        mButtonSwitchView.setOnClickListener(SwitchViewOnClickListener);
        mButtonDeleteBuffer = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_WebClient_Button_DeleteBuffer"));
        mButtonDeleteBuffer.setOnClickListener(DeleteBufferOnClickListener);
    }
    /***************************************************************************
     **           AddClientFormio
     ***************************************************************************/
    public void AddClientFormio(TcnTcpIpHttpClientFormio aClient, String aServerIpAddress, String aServerPort, String aUserName, String aPassword) {
        // Preset receives the server address, port and credentials before the client joins the
        // list.
        aClient.Preset(aServerIpAddress,aServerPort,aUserName,aPassword);
        mClientsList.add(aClient);
    }
    /***************************************************************************
     **           Hide
     ***************************************************************************/
    public void Hide() {
        mLayoutMain.setVisibility(View.GONE);
        mVisible = false;
    }
    /***************************************************************************
     **           Show
     ***************************************************************************/
    public void Show() {
        // The subclass hook runs before any view is shown or refilled.
        OnCustomBeforeShow();
        mVisible = true;
        mLayoutMain.setVisibility(View.VISIBLE);
        // Each Show resets the panel to the display view; the switch listener changes the view
        // only after calling Show.
        mTvStatoValore.setText("Display");
        mTvDisplay.setVisibility(View.VISIBLE);
        mTvLogger.setVisibility(View.GONE);
        mTvDisplay.setText("");
        // Stays true only if every client's table driver reports tdtsPresetted. For example, three
        // clients with statuses presetted, other, presetted give false and the label "Non
        // Connesso".
        Boolean connesso = true;
        for ( int i=0;i<mClientsList.size();i++ ) {
            if ( mClientsList.get(i).mTableDriver.GetStatus() != TcnDriverTable.TcnDriverTableStatus.tdtsPresetted) {
                connesso = false;
            }
            mTvDisplay.append(mClientsList.get(i).ShowRecord());
            mTvDisplay.append("*******************************************************************\n");
        }
        mTvLogger.setText("");
        // Only the first client's sync log is listed, one entry per line.
        for ( int i=0;i<mClientsList.get(0).mTableDriver.mSyncLog.size();i++ ) {
            mTvLogger.append(mClientsList.get(0).mTableDriver.mSyncLog.get(i) + "\n");
        }
        if ( connesso ) {
            mTvStatoLabel.setText("Connesso");
            mTvStatoLabel.setBackgroundColor(0xFF00FF00);//Color.GREEN
        } else {
            mTvStatoLabel.setText("Non Connesso");
            mTvStatoLabel.setBackgroundColor(0xFFFF0000);//Color.RED
        }
        // The delete button is visible only while the first client's buffer counter is non-zero.
        if ( mClientsList.get(0).GetBufferCounter() == 0 ) {
            mButtonDeleteBuffer.setVisibility(View.GONE);
        } else {
            mButtonDeleteBuffer.setVisibility(View.VISIBLE);
        }
    }
    /***************************************************************************
     **           OnCustomBeforeShow
     ***************************************************************************/
    abstract protected void OnCustomBeforeShow ();
    /***************************************************************************
     **           SwitchViewOnClickListener
     ***************************************************************************/
    private View.OnClickListener SwitchViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Show runs first to refresh the content and always leaves the Display view, so the
            // lines after it pick the opposite of what was visible: from Display the result is
            // Log, and from Log it is Display.
            if ( mTvDisplay.getVisibility() == View.VISIBLE)
            {
                Show();
                mTvStatoValore.setText("Log");
                mTvDisplay.setVisibility(View.GONE);
                mTvLogger.setVisibility(View.VISIBLE);
            } else
            {
                Show();
                mTvStatoValore.setText("Display");
                mTvDisplay.setVisibility(View.VISIBLE);
                mTvLogger.setVisibility(View.GONE);
            }
        }
    };

    /***************************************************************************
     **           DeleteBufferOnClickListener
     ***************************************************************************/
    private View.OnClickListener DeleteBufferOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With nothing buffered, no confirmation popup is shown.
            if ( mClientsList.get(0).GetBufferCounter() == 0 ) return;

            TcnShowPopUp MsgPopUp = new TcnShowPopUp()  {
                protected void OnDoIt() {
                    // The delete runs only when the popup's BooleanResult is true. Show then
                    // refreshes the texts and re-checks the counter to set the button, which also
                    // returns the panel to the Display view.
                    if (BooleanResult) {
                        mClientsList.get(0).DeleteBufferFiles();
                        Show();
                    }
                }
            };
            MsgPopUp.TcnYesNoShowPopUp(TcnApplication.mMainActivity, "CONFIRM BUFFER DELETE? (ARE YOU SURE?)", R.drawable.module_cloud_icon_connection);
        }
    };
}
