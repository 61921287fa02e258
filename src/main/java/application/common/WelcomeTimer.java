/*
 * Runs as a self-rescheduling Runnable on a Handler and drives the welcome screen, one tick at a
 * time. Each tick refreshes the device error icons while the welcome module is visible, writes the
 * info line for the current application level, advances one step of the status-banner machine and
 * one step of the Wi-Fi reconnection machine, checks table sync, and calls RefreshDriversInfo on
 * every 11th tick. start() records the start time, sets mElapsedTime to -1 and posts the first
 * tick. run() posts itself again only while mElapsedTime is still -1, so stop() ends the loop by
 * changing that field and removing queued callbacks. Most of the data comes from static state in
 * Shared, TcnApplication, TcnDeviceSetupActivity and MainActivity.SharedObj.
 */
package application.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import solraren.library.android.generic.TcnApplication;
import solraren.library.device.TcnDeviceSetupActivity;
import solraren.library.memdatabase.TcnDriverTable;
import solraren.library.utility.TcnNetwork;

public class WelcomeTimer implements Runnable {

    /**
     * Banner sequences start 100 apart, so each one can use base+1, base+2 and so on for its later
     * steps, reached by mStatusIndex++.
     */
    public static final int CASE_ACTION_START = 0;
    public static final int CASE_ACTION_DEMO = 100;
    public static final int CASE_ACTION_EXPIRED = 200;
    public static final int CASE_ACTION_EXPIRING = 300;
    public static final int CASE_ACTION_STANDARD = 400;
    public static final int CASE_ACTION_NOTIFY = 500;
    public static final int CASE_ACTION_ERROR = 600;
    public static final int CASE_ACTION_SLAVEWAIT = 700;
    public static final int CASE_ACTION_OFFLINE = 800;
    public static final int CASE_ACTION_PRESET = -1;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this timer, and every
     * tick runs on that thread; run() changes views, so the timer must be built on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private TextView mInfoTextView;
    private TextView mStatusTextView;
    private Button mSyncroDriverButton;

    Activity mActivity;
    /**
     * Picks which of three rotating info lines to show in the default application levels; it
     * cycles 0, 1, 2, then back to 0.
     */
    private int mInfoIndex;
    /**
     * Current step of the banner machine; -1 only before the first tick.
     */
    private int mStatusIndex;

    /**
     * Wi-Fi machine: the index is the step, the prescaler is how many ticks to skip before the
     * next step, and the counter counts the skipped ticks.
     */
    private int mWiFiStatusIndex;
    private int mWiFiStatusPrescaler;
    private int mWiFiStatusCounter;
    private int mBackupCounter;
    private Date mAutoSyncroDate;
    private boolean mAutoSyncroEnabled;
    private int mRefreshDriversInfoPrescaler;

    private volatile long mStartTime;
    /**
     * Holds -1 while running and is read by run() to decide whether to post again; volatile so
     * that a value written by stop() is seen by run().
     */
    private volatile long mElapsedTime;

    /**
     * Tone generator on the music stream at volume 100, the top of its 0-100 range, shared by the
     * error steps.
     */
    ToneGenerator WelcomeToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);

    /**
     * Both state indexes start at -1, so on the first tick each switch falls through from -1 into
     * step 0.
     */
    public WelcomeTimer(Activity activity, TextView infoTextView, TextView statusTextView, Button syncroDriverbutton) {
        mInfoIndex = 0;
        mStatusIndex = -1;
        mWiFiStatusIndex = -1;
        mWiFiStatusPrescaler = 0;
        mWiFiStatusCounter = 0;
        mBackupCounter = 0;
        mAutoSyncroDate=new Date();
        mAutoSyncroEnabled=false;
        mRefreshDriversInfoPrescaler = 0;
        mActivity=activity;
        mInfoTextView=infoTextView;
        mStatusTextView=statusTextView;
        mSyncroDriverButton=syncroDriverbutton;
    }

    /**
     * Shows each error icon when its source reports a fault and sets it GONE otherwise, so the
     * icon takes no layout space. The Formio client icon works the other way round: it shows when
     * the driver table is not in preset status. run() later reads that icon's visibility to choose
     * the offline banner.
     */
    public static void MainBottomRefreshStatusInfo() {

        // Runs before the icon checks; the Wi-Fi icon below follows
        // TcnDeviceSetupActivity.ErrorWifi.
        TcnDeviceSetupActivity.TestErrorWifi(true);

        if (Shared.sTcnPrinterDriver.IsError()) {
            Shared.sPrinterErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sPrinterErrorIcon.setVisibility(View.GONE);
        }
        if (Shared.sTcnDisplayDriver.IsError()) {
            Shared.sDisplayErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sDisplayErrorIcon.setVisibility(View.GONE);
        }
        if (Shared.sTcnRegisterDriver.IsError()) {
            Shared.sRegisterErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sRegisterErrorIcon.setVisibility(View.GONE);
        }
        if (Shared.sTcnScannerDriver.IsError()) {
            Shared.sScannerErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sScannerErrorIcon.setVisibility(View.GONE);
        }

        if (TcnDeviceSetupActivity.ErrorBt) {
            Shared.sBluetoothErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sBluetoothErrorIcon.setVisibility(View.GONE);
        }
        if (TcnDeviceSetupActivity.ErrorWifi) {
            Shared.sWifiErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sWifiErrorIcon.setVisibility(View.GONE);
        }
        if (!Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted)) {
            Shared.sFormioClientErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Shared.sFormioClientErrorIcon.setVisibility(View.GONE);
        }

    }


    @Override
    public void run() {
        int mSeconds = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
        int mMinutes = mSeconds / 60;
        mSeconds = mSeconds % 60;

        // Only the icon refresh and the welcome display depend on visibility; the rest of the tick
        // runs in every case.
        if (Shared.sWelcomeModule.mVisible) {

            MainBottomRefreshStatusInfo();
            MainActivity.SharedObj.WelcomeDisplay();

        }


        // Levels 0, 1, 2, 3, 9 and 10 show a fixed error line and level 8 a warning line. Every
        // other level rotates the info line. Levels 0, 9 and 10 also call PresetApplication(false)
        // on every tick in which the driver table reports preset status.
        switch (TcnApplication.ApplicationLevel) {
            case 9:
                mInfoTextView.setText("!!! DATI ERRATI !!!");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                if (Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted)) {
                    MainActivity.SharedObj.PresetApplication(false);
                }
                break;
            case 10:
                mInfoTextView.setText("!!! CODICE LICENZA NON VALIDO !!!");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                if (Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted)) {
                    MainActivity.SharedObj.PresetApplication(false);
                }
                break;
            case 1:
                mInfoTextView.setText("!!! LICENZA SCADUTA !!!");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                break;
            case 0:
                mInfoTextView.setText("!!! DATI ASSENTI !!!");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                if (Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted)) {
                    MainActivity.SharedObj.PresetApplication(false);
                }
                break;
            case 2:
                mInfoTextView.setText("!!! NESSUN UTENTE CONFIGURATO !!!");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                break;
            case 3:
                mInfoTextView.setText("! DISPOSITIVO NON INSTALLATO !");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoError));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                break;
            case 8:
                mInfoTextView.setText("ATTESA DATI ...... ");
                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorInfoWarning));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                break;
            default:

                mInfoTextView.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.colorBlack));
                mInfoTextView.setTextColor(ContextCompat.getColor(mActivity,R.color.colorDataTextLight));
                // One line per tick, so at the 2000 ms period each line stays for about 2 s. Tick
                // 1 shows the user, tick 2 the vehicle count and pie chart, and tick 3 the cash
                // drawer state.
                switch (mInfoIndex) {
                    case 0:
                        if (Shared.sAppModuleLoginObj.mLoggedUserName.equals("")) {
                            mInfoTextView.setText("Nessun utente attivo");
                        } else {
                            mInfoTextView.setText("Utente: " + Shared.sAppModuleLoginObj.mLoggedUserName);
                        }
                        mInfoIndex++;
                        break;
                    case 1:
                        // The same record count feeds both the text and the pie chart.
                        mInfoTextView.setText("Veicoli Presenti: " + String.valueOf(Shared.sTableCheckInData.GetRecordCount()));
                        Shared.sWelcomeModule.SetPieChart(Shared.sTableCheckInData.GetRecordCount());
                        mInfoIndex++;
                        break;
                    case 2:
                        // Both branches wrap the index back to 0, so the three lines keep rotating.
                        if (!Shared.sDrawerModule.mDrawerOpen) {
                            mInfoTextView.setText("Cassa Chiusa");
                            mInfoIndex = 0;
                            break;
                        }
                        // When TestDrawerLoggedUser() is false, the line names the user who opened
                        // the drawer; when it is true, only "Cassa Aperta" is shown.
                        if (!Shared.sDrawerModule.TestDrawerLoggedUser()) {
                            mInfoTextView.setText("Cassa Aperta da: " + Shared.sDrawerModule.GetDrawerUserName());
                        } else {
                            mInfoTextView.setText("Cassa Aperta");
                        }
                        mInfoIndex = 0;
                        break;
                }
                break;
        }

        int color;
        // One step per tick. The START tick only chooses a sequence, and that sequence's first
        // text appears on the next tick. Banner visibility carries over between steps unless a
        // step changes it.
        switch (mStatusIndex) {
            case -1:
                // No break here, so the first tick carries straight on into the START logic.
                mStatusIndex = 0;
            case CASE_ACTION_START:
                // Called before the checks below that read Shared.sLicenseDaysToExpiration. The
                // checks run in priority order: error, info, demo, days above 7 to EXPIRED, days 0
                // to 7 to EXPIRING, a visible Formio icon to OFFLINE, level 8 to SLAVEWAIT, and
                // STANDARD otherwise. For example, with no error, no info, no demo and 3 days
                // left, the machine goes to EXPIRING.
                MainActivity.SharedObj.CheckLicenseExpired();
                if (!Shared.sErrorStatus.equals("")) {
                    mStatusIndex = CASE_ACTION_ERROR;
                } else if (!Shared.sInfoStatus.equals("")) {
                    mStatusIndex = CASE_ACTION_NOTIFY;
                } else if (TcnApplication.mApplicationDemoStatus) {
                    mStatusIndex = CASE_ACTION_DEMO;
                } else if (Shared.sLicenseDaysToExpiration > 7) {
                    mStatusIndex = CASE_ACTION_EXPIRED;
                } else if (Shared.sLicenseDaysToExpiration >= 0) {
                    mStatusIndex = CASE_ACTION_EXPIRING;
                }else if (Shared.sFormioClientErrorIcon.getVisibility()==View.VISIBLE) {
                    mStatusIndex = CASE_ACTION_OFFLINE;
                }else if (TcnApplication.ApplicationLevel==8) {
                    mStatusIndex = CASE_ACTION_SLAVEWAIT;
                } else {
                    mStatusIndex = CASE_ACTION_STANDARD;
                }
                break;
            // Hides the banner and the sync button, then shows a ghost-mode banner if the sync
            // driver reports it. It returns to START, so in steady state the machine alternates
            // START and STANDARD every two ticks.
            case CASE_ACTION_STANDARD:
                mStatusTextView.setVisibility(View.GONE);
                mSyncroDriverButton.setVisibility(View.GONE);
                mSyncroDriverButton.setText("");
                if (Shared.sClientFormioObj.mDatabaseClient.GetSyncDriver().mGhostMode)
                {
                    color = mActivity.getResources().getColor(R.color.colorDataText);
                    mStatusTextView.setBackgroundColor(color);
                    mStatusTextView.setVisibility(View.VISIBLE);
                    mStatusTextView.setText("! GHOST MODE!");
                }
                mStatusIndex = CASE_ACTION_START;
                break;
            case CASE_ACTION_STANDARD + 1:
                color = mActivity.getResources().getColor(R.color.colorInfoError);
                mStatusTextView.setBackgroundColor(color);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText("! COMUNICAZIONE MASTER !");
                mStatusIndex++;
                break;
            case CASE_ACTION_STANDARD + 2:
                WelcomeToneGenerator.startTone(44, 300);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(Shared.sErrorStatus);
                mStatusIndex = CASE_ACTION_START;
                break;
            // Four-tick demo sequence: the title, the site string, the email string and the days
            // left, then back to START. The later green background call sets the colour that
            // stays.
            case CASE_ACTION_DEMO:
                color = mActivity.getResources().getColor(R.color.colorPrimary);
                mStatusTextView.setBackgroundColor(color);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setBackgroundColor(0xFF00FF00);
                mStatusTextView.setText("Versione DEMO");
                mStatusIndex++;
                break;
            case CASE_ACTION_DEMO + 1:
                mStatusTextView.setText(R.string.app_contact_site);
                mStatusIndex++;
                break;
            case CASE_ACTION_DEMO + 2:
                mStatusTextView.setText(R.string.app_contact_email);
                mStatusIndex++;
                break;
            case CASE_ACTION_DEMO + 3:
                // The days value is negated for display. For example, sLicenseDaysToExpiration =
                // -12 shows "La demo scade tra 12 giorni". The demo check comes before the day
                // checks, so demo mode reaches this step whatever the day count.
                mStatusTextView.setText("La demo scade tra " + String.valueOf(-Shared.sLicenseDaysToExpiration) + " giorni");
                mStatusIndex = CASE_ACTION_START;
                break;
            // Two-tick red banner, then back to START for a new choice.
            case CASE_ACTION_EXPIRED:
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setBackgroundColor(0xFFFF0000);
                mStatusTextView.setText("!!! LICENZA SCADUTA !!!");
                mStatusIndex++;
                break;
            case CASE_ACTION_EXPIRED + 1:
                mStatusTextView.setText("NECESSARIO AGGIORNAMENTO");
                mStatusIndex = CASE_ACTION_START;
                break;
            // Two-tick green banner for the 0 to 7 day window.
            case CASE_ACTION_EXPIRING:
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setBackgroundColor(0xFF00FF00);
                mStatusTextView.setText("!!! LICENZA IN SCADENZA !!!");
                mStatusIndex++;
                break;
            case CASE_ACTION_EXPIRING+1:

                mStatusTextView.setText("NECESSARIO AGGIORNAMENTO");
                mStatusIndex=CASE_ACTION_START;
                break;
            // Two-tick gray banner, chosen when the Formio client icon is visible.
            case CASE_ACTION_OFFLINE:
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setBackgroundColor(Color.GRAY);
                mStatusTextView.setText("!!! DISPOSITIVO OFFLINE !!!");
                mStatusIndex++;
                break;
            case CASE_ACTION_OFFLINE+1:
                mStatusTextView.setText("ATTESA COLLEGAMENTO");
                mStatusIndex=CASE_ACTION_START;
                break;
            // Shows the sync button in place of the banner. The machine returns to START only
            // while the welcome module is visible; otherwise it stays on this step every tick.
            case CASE_ACTION_SLAVEWAIT:
                mStatusTextView.setVisibility(View.GONE);
                mSyncroDriverButton.setVisibility(View.VISIBLE);
                if (Shared.sWelcomeModule.mVisible) {
                    mStatusIndex = CASE_ACTION_START;
                }
                break;
            // Three-tick sequence: the title, then a tone with the message, then the banner is
            // hidden.
            case CASE_ACTION_ERROR:
                color = mActivity.getResources().getColor(R.color.colorInfoError);
                mStatusTextView.setBackgroundColor(color);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText("!!!! ERRORE !!!!");
                mStatusIndex++;
                break;
            case CASE_ACTION_ERROR + 1:
                ToneGenerator toneG = WelcomeToneGenerator;
                toneG.startTone(44, 300);
                mStatusTextView.setVisibility(View.VISIBLE);
                // The message is read on this tick, so it shows whatever Shared.sErrorStatus holds
                // now, not what it held at START.
                mStatusTextView.setText(Shared.sErrorStatus);
                mStatusIndex++;
                break;
            case CASE_ACTION_ERROR + 2:
                mStatusTextView.setVisibility(View.GONE);
                mStatusIndex = CASE_ACTION_START;
                break;
            // Same three-step shape as the error sequence but with no tone; the text comes from
            // Shared.sInfoStatus.
            case CASE_ACTION_NOTIFY:
                color = mActivity.getResources().getColor(R.color.colorPrimary);
                mStatusTextView.setBackgroundColor(color);
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText("NOTIFICA");
                mStatusIndex++;
                break;
            case CASE_ACTION_NOTIFY + 1:
                mStatusTextView.setVisibility(View.VISIBLE);
                mStatusTextView.setText(Shared.sInfoStatus);
                mStatusIndex++;
                break;
            case CASE_ACTION_NOTIFY + 2:
                mStatusTextView.setVisibility(View.GONE);
                mStatusIndex = CASE_ACTION_START;
                break;


        }

        // Called on every tick, but it only moves to its next step once the counter passes the
        // prescaler.
        WiFiSsidCheck();

        LocalBackup();

        MainActivity.SharedObj.CheckSyncroTables();

        // The counter triggers when it reaches 11 and then resets to 0, so the refresh runs on
        // every 11th tick: about every 22 s at 2000 ms, or every 2.2 s at 200 ms.
        mRefreshDriversInfoPrescaler++;
        if (mRefreshDriversInfoPrescaler > 10) {
            mRefreshDriversInfoPrescaler = 0;
            MainActivity.SharedObj.RefreshDriversInfo();
        }

        // Level 8 ticks every 200 ms and all other levels every 2000 ms. The period is chosen
        // again on every tick, so a level change takes effect on the next post.
        if (mElapsedTime == -1) {

            if (TcnApplication.ApplicationLevel == 8) {
                mHandler.postDelayed(this, 200);
            } else {
                mHandler.postDelayed(this, 2000);
            }
        }

    }

    /**
     * Each call posts one more chain of ticks. stop() removes every queued copy of this runnable,
     * so a single stop ends them all.
     */
    public void start() {
        mStartTime = System.currentTimeMillis();
        mElapsedTime = -1;
        mHandler.post(this);
    }

    public void stop() {
        // Any value other than -1 stops run() from posting again. A tick that is already running
        // finishes, but it does not post again.
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        mHandler.removeCallbacks(this);
    }


    // Step machine that re-enables Wi-Fi and reconnects to the configured SSID while Wi-Fi is in error
    private void WiFiSsidCheck() {
        // A step runs when the counter goes past the prescaler. For example, a prescaler of 3 runs
        // the next step on the 4th tick, about 8 s at 2000 ms, and a prescaler of 0 runs it on the
        // next tick.
        mWiFiStatusCounter++;
        if (mWiFiStatusCounter <= mWiFiStatusPrescaler) return;
        mWiFiStatusCounter = 0;

        switch (mWiFiStatusIndex) {
            // Falls through, so the first call starts in step 0 on the same tick.
            case -1:
                mWiFiStatusIndex = 0;
            case 0:

                // Step 0 waits here while there is no SSID or Wi-Fi is not in error. It keeps the
                // current prescaler: 0 at first, then 20 after a full cycle, which means it checks
                // only on every 21st tick from then on.
                if (TcnDeviceSetupActivity.mSSID == null) break;
                if (TcnDeviceSetupActivity.mSSID.equals("")) break;
                if (!TcnDeviceSetupActivity.ErrorWifi) break;
                WifiManager wm = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wm.setWifiEnabled(true);
                mWiFiStatusPrescaler = 3;
                mWiFiStatusIndex++;
                break;
            case 1:
                WifiManager wmc = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wmc.disconnect();
                mWiFiStatusPrescaler = 3;
                mWiFiStatusIndex++;
                break;
            case 2:
                // A negative id jumps to step 4 on the next tick and skips the enable and
                // reconnect steps.
                int netid = TcnNetwork.TcnGetExistingNetworkID(mActivity.getApplicationContext(), TcnDeviceSetupActivity.mSSID);
                if (netid < 0) {
                    mWiFiStatusPrescaler = 0;
                    mWiFiStatusIndex = 4;
                    break;
                }
                Log.d("NetId", String.valueOf(netid));
                WifiManager wmn = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Passing true for the second argument makes Android disable the other configured
                // networks and attempt this one.
                wmn.enableNetwork(netid, true);
                mWiFiStatusPrescaler = 3;
                mWiFiStatusIndex++;
                break;
            case 3:
                WifiManager wmr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wmr.reconnect();
                mWiFiStatusPrescaler = 0;
                mWiFiStatusIndex++;
                break;
            // Cool-down: back to step 0, which then runs only after 21 ticks.
            case 4:
                mWiFiStatusPrescaler = 20;
                mWiFiStatusIndex = 0;
                break;
        }
    }


    private void LocalBackup() {


    }

    /**
     * Returns -1 while running; after stop(), returns the milliseconds between the last start()
     * and stop().
     */
    public long getElapsedTime() {
        return mElapsedTime;
    }

}
