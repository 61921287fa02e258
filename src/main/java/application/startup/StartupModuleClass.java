/*
 * Startup screen module. The constructor finds its layout and two text views in the main activity
 * and hides the layout. Show makes it the only visible module, may replace the status line, writes
 * network and Bluetooth details to the log view and starts the main startup timer. Hide takes it
 * off screen. Log only appends while the layout is not GONE, so nothing is logged until Show runs.
 */
package application.startup;

import android.support.constraint.ConstraintLayout;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.common.MainActivity;
import application.common.R;
import application.common.Shared;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;

public class StartupModuleClass extends TcnApplicationModule
{
    public static final String MODULE_STARTUP_ID = "Startup";

    // ==== Variables definition Section -- BEGIN ====
    private TextView mTextViewStatus;
    private TextView mTextViewLog;
    // ==== Variables definition Section -- END ====

    // ==== Constructor Section -- BEGIN ====
    public StartupModuleClass(ConstraintLayout constraintLayoutMain, ViewGroup viewGroup)
    {
        super(MODULE_STARTUP_ID, "", constraintLayoutMain, viewGroup);
        // The layout starts GONE, so any Log call made before Show is dropped.
        mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.startup_Layout_Main);
        mLayoutMain.setVisibility(RelativeLayout.GONE);
        mTextViewStatus = (TextView) TcnApplication.mMainActivity.findViewById(R.id.startup_linearLayoutCenter_TextView_Status);
        mTextViewLog = (TextView) TcnApplication.mMainActivity.findViewById(R.id.startup_linearLayoutCenter_TextView_log);
    }
    // ==== Constructor Section -- END ====

    // ==== Methods Section -- BEGIN ====
    public void Hide()
    {
        mLayoutMain.setVisibility(RelativeLayout.GONE);
        mVisible = false;
    }

    public void Show(String StatusText)
    {
        MainActivity.SharedObj.HideAll();

        mLayoutMain.setVisibility(RelativeLayout.VISIBLE);
        // StatusText must not be null; an empty string keeps whatever status text is already
        // shown.
        if (!StatusText.equals("")) mTextViewStatus.setText(StatusText);

        mVisible = true;

        // These lines come after the layout is made VISIBLE because Log discards text while the
        // layout is GONE.
        Log("WiFi SSID: " + Shared.sTcnApplication.GetCurrentSsid());
        Log("Data Network Type: " + Shared.sTcnApplication.GetDataConnectionType());
        Log("Data Network Status: " + Shared.sTcnApplication.GetCurrentNetwork());
        if (Shared.sTcnApplication.TestBluetoothEnabled()) Log("Bluetooth: Enabled");
        else Log("Bluetooth: Not Enabled");

        MainActivity.mainStartupTimer.start();
    }

    public void Log(String LogString)
    {
        if (mLayoutMain.getVisibility() == RelativeLayout.GONE) return;
        mTextViewLog.setText(mTextViewLog.getText()+LogString+"\n");
    }

    // ==== Methods Section -- END ====

}
