/*
 * Drives a welcome screen from a self-reposting Runnable on an Android Handler; each tick runs on
 * the thread whose Looper the Handler was bound to. Each tick refreshes the device error icons and
 * then the info line, which shows either a fixed application-level message or one of a rotating
 * set of user, vehicle and cash-drawer lines. It then advances a status-text state machine and one
 * step of a WiFi reconnect sequence, and flushes the debugger. Last, it runs either the master
 * auto-sync check or the slave object's timer. start() must be called to begin ticking, and stop()
 * records elapsed time and stops further reposting.
 */
package application.parcare;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import application.common.R;

import java.util.Date;

import solraren.library.device.TcnDeviceSetupActivity;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.memdatabase.TcnTableDriverFio;
import solraren.library.utility.TcnNetwork;

public class WelcomeTimer implements Runnable {

    /**
     * Status state codes: each base starts a sequence whose later steps are base+1, base+2 and so
     * on, hence the spacing of 100; run's switch treats -1 and 0 as "choose the next sequence".
     */
    public static final int CASE_ACTION_PRESET = -1;
    public static final int CASE_ACTION_START = 0;
    public static final int CASE_ACTION_DEMO = 100;
    public static final int CASE_ACTION_EXPIRED = 200;
    public static final int CASE_ACTION_EXPIRING = 300;
    public static final int CASE_ACTION_STANDARD = 400;
    public static final int CASE_ACTION_NOTIFY = 500;
    public static final int CASE_ACTION_ERROR = 600;
    public static final int CASE_ACTION_SLAVEWAIT = 700;

    private TextView InfoTextView;
    private TextView StatusTextView;
    private Button MasterSyncroButton;
    private Button SlaveSyncroButton;
    private Button SyncroDriverButton;
    /**
     * Selects which rotating info line the next tick shows, cycling 0, 1, 2 in the default
     * application level.
     */
    private int InfoIndex = 0;
    /**
     * Current state of the status machine; the initial -1 falls through into the selection state
     * 0.
     */
    private int StatusIndex = -1;
    /**
     * WiFi recovery step; the prescaler is how many ticks to skip before the next step runs, and
     * the counter counts ticks since the last step.
     */
    private int WiFiStatusIndex = -1;
    private int WiFiStatusPrescaler = 0;
    private int WiFiStatusCounter = 0;
    private int BackupCounter = 0;
    /**
     * Auto-sync time base, reset whenever the welcome screen is not visible or a sync fires; the
     * prescaler is in minutes and is read in start(), where 0 disables auto-sync.
     */
    private Date AutoSyncroDate = new Date();
    private boolean AutoSyncroEnabled = false;
    private int AutoSyncroPrescaler = 0;
    /**
     * Beeper for error states, on the music stream at volume 100, the top of ToneGenerator's 0-100
     * range.
     */
    ToneGenerator WelcomeToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
    public boolean Enabled = false;

    /**
     * Only stores the views; nothing runs until start() is called.
     */
    public WelcomeTimer(TextView InfoView, TextView StatusView,
                        Button MasterSyncroBtn, Button SlaveSyncroBtn, Button syncroDriverBtn) {
        InfoTextView = InfoView;
        StatusTextView = StatusView;
        MasterSyncroButton = MasterSyncroBtn;
        SlaveSyncroButton = SlaveSyncroBtn;
        SyncroDriverButton = syncroDriverBtn;
    }

    /**
     * Static so it can be called without a timer instance; each driver or flag in error makes its
     * icon VISIBLE, otherwise GONE, so a healthy device takes no layout space.
     */
    public static void MainBottomRefreshStatusInfo()
    {
        boolean mShow = true;
        TcnDeviceSetupActivity.TestErrorWifi(mShow);

        if (Shared.mTcnPrinterDriver.IsError())
            Shared.mPrinterErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mPrinterErrorIcon.setVisibility(android.view.View.GONE);
        if (Shared.mTcnDisplayDriver.IsError())
            Shared.mDisplayErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mDisplayErrorIcon.setVisibility(android.view.View.GONE);
        if (Shared.mTcnRegisterDriver.IsError())
            Shared.mRegisterErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mRegisterErrorIcon.setVisibility(android.view.View.GONE);
        if (Shared.mTcnScannerDriver.IsError())
            Shared.mScannerErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mScannerErrorIcon.setVisibility(android.view.View.GONE);
        if (TcnDeviceSetupActivity.ErrorBt)
            Shared.mBluetoothErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mBluetoothErrorIcon.setVisibility(android.view.View.GONE);
        if (TcnDeviceSetupActivity.ErrorWifi)
            Shared.mWifiErrorIcon.setVisibility(android.view.View.VISIBLE);
        else Shared.mWifiErrorIcon.setVisibility(android.view.View.GONE);
    }

    @Override
    public void run() {
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        MainBottomRefreshStatusInfo();

        if (Shared.WelcomeObj.Visible) Shared.WelcomeDisplay();

        // Levels 0-3 are blocking conditions (missing or wrong data, expired license, no user
        // configured, device not installed), 8 is waiting for data, and any other value is normal
        // operation with the rotating info.
        switch (Shared.ApplicationLevel) {
            case  0:
                InfoTextView.setText("!!! DATI ASSENTI O ERRATI !!!");
                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoError));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                break;
            case  1:
                InfoTextView.setText("!!! LICENZA SCADUTA !!!");
                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoError));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                break;
            case  2:
                InfoTextView.setText("!!! NESSUN UTENTE CONFIGURATO !!!");
                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoError));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                break;
            case  3:
                InfoTextView.setText("! DISPOSITIVO NON INSTALLATO !");
                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoError));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                break;
            case  8:
                InfoTextView.setText("ATTESA DATI ...... ");
                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoWarning));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                break;
            default:
                // mode 0 = master, mode 1 = slave
                if ((solraren.library.android.generic.TcnApplication.TcnDeviceIsOnline(Shared.mActivity)) && (Shared.DevCnfApplicationMode == 0))
                    MasterSyncroButton.setVisibility(android.view.View.VISIBLE);
                else MasterSyncroButton.setVisibility(android.view.View.GONE);
                if ((solraren.library.android.generic.TcnApplication.TcnDeviceIsOnline(Shared.mActivity)) && (Shared.DevCnfApplicationMode == 1))
                    SlaveSyncroButton.setVisibility(android.view.View.VISIBLE);
                else SlaveSyncroButton.setVisibility(android.view.View.GONE);

                InfoTextView.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorBlack));
                InfoTextView.setTextColor(ContextCompat.getColor(Shared.mActivity, R.color.colorDataTextLight));

                // One line per tick, so at the 2-second rate each line stays 2 seconds and the
                // full cycle takes 6 seconds; the vehicle-count step also updates the pie chart
                // with the same count.
                switch (InfoIndex) {
                    case 0:
                        // An empty logged user name means nobody is logged in.
                        if (Shared.LoggedUserName.equals(""))
                            InfoTextView.setText("Nessun utente attivo");
                        else
                            InfoTextView.setText("Utente: " + Shared.LoggedUserName);
                        InfoIndex++;
                        break;
                    case 1:
                        InfoTextView.setText("Veicoli Presenti: " + String.valueOf(Shared.TableDataCheckIn.GetRecordCount()));
                        Shared.WelcomeObj.SetPieChart(Shared.TableDataCheckIn.GetRecordCount());
                        InfoIndex++;
                        break;
                    case 2:
                        if (!Shared.DrawerOpen)
                            InfoTextView.setText("Cassa Chiusa");
                        else {
                            // When the open drawer does not belong to the logged user, the drawer
                            // owner's last and first names are shown instead.
                            if (!Shared.DrawerObj.TestDrawerLoggedUser())
                                InfoTextView.setText("Cassa Aperta da: " + Shared.TableConfDrawerUser.GetAsString("LastName") + " " + Shared.TableConfDrawerUser.GetAsString("FirstName"));
                            else
                                InfoTextView.setText("Cassa Aperta");
                        }
                        InfoIndex = 0;
                        break;
                }
        }



        // State 0 shows nothing; it picks a sequence by priority: error, notification, demo,
        // license thresholds, data wait (level 8), standard. Each sequence shows one step per tick
        // and returns to 0, so priorities are re-checked after each one. For example, a non-empty
        // ErrorStatus goes 0, 600 (header), 601 (beep and text), 602 (hide), 0, which is four
        // ticks or 8 seconds at the normal rate.
        switch (StatusIndex) {
            case -1:
                // Falls through on purpose so the very first tick already makes a selection.
                StatusIndex = 0;
            case 0:
                if (!Shared.ErrorStatus.equals(""))
                    StatusIndex = CASE_ACTION_ERROR;
                else if (!Shared.InfoStatus.equals(""))
                    StatusIndex = CASE_ACTION_NOTIFY;
                else if (Shared.DemoStatus)
                    StatusIndex = CASE_ACTION_DEMO;
                else if (Shared.LicenseDaysToExpiration > 7) {
                    StatusIndex = CASE_ACTION_EXPIRED;
                } else if (Shared.LicenseDaysToExpiration >= 0)
                    StatusIndex = CASE_ACTION_EXPIRING;
                else if (Shared.ApplicationLevel == 8)
                    StatusIndex = CASE_ACTION_SLAVEWAIT;
                else StatusIndex = CASE_ACTION_STANDARD;
                break;
            // Hides the status text and shows the sync-driver button, whose text is updated only
            // while the welcome screen is visible: the last octet of the slave's sync server
            // address when the server serial test flag is set, otherwise "??".
            case CASE_ACTION_SLAVEWAIT:
                StatusTextView.setVisibility(android.view.View.GONE);
                SyncroDriverButton.setVisibility(android.view.View.VISIBLE);
                if (Shared.WelcomeObj.Visible)
                    if (TcnTableDriverFio.ServerSerialTestFlag)
                        SyncroDriverButton.setText(TcnNetwork.TcnGetLastOctet(Shared.SlaveDeviceObj.SyncroDriver.SyncServerAddress));
                    else SyncroDriverButton.setText("??");
                StatusIndex = 0;
                break;
            // Master mode hides both widgets. In slave mode, a connected sync driver shows an
            // empty button; otherwise the machine enters the two-step master-communication warning
            // at 401 and 402.
            case CASE_ACTION_STANDARD:
                if (Shared.DevCnfApplicationMode == 0) {
                    StatusTextView.setVisibility(android.view.View.GONE);
                    SyncroDriverButton.setVisibility(android.view.View.GONE);
                    SyncroDriverButton.setText("");
                    StatusIndex = 0;
                    break;
                }
                // The null check comes first so the short-circuit OR never reads
                // SyncServerConnected from a missing driver.
                if ((Shared.mainDatabase.GetSyncDriver() == null) || (Shared.DevCnfApplicationMode != 1) || (!Shared.mainDatabase.GetSyncDriver().SyncServerConnected)) {
                    SyncroDriverButton.setVisibility(android.view.View.GONE);
                    StatusIndex = CASE_ACTION_STANDARD + 1;
                    break;
                } else {
                    StatusTextView.setVisibility(android.view.View.GONE);
                    SyncroDriverButton.setVisibility(android.view.View.VISIBLE);
                    SyncroDriverButton.setText("");
                    StatusIndex = 0;
                    break;
                }
            case CASE_ACTION_STANDARD + 1:
                StatusTextView.setBackgroundColor(Shared.mActivity.getResources().getColor(R.color.colorInfoError));
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("! COMUNICAZIONE MASTER !");
                StatusIndex++;
                break;
            // Beeps and shows the current ErrorStatus text, then returns to selection.
            case CASE_ACTION_STANDARD + 2:
                WelcomeToneGenerator.startTone(44, 300);
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText(Shared.ErrorStatus);
                StatusIndex = 0;
                break;
            case CASE_ACTION_EXPIRED:
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("!!! LICENZA SCADUTA !!!");
                StatusIndex ++;
                break;
            case CASE_ACTION_EXPIRING:
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("!!! LICENZA IN SCADENZA !!!");
                StatusIndex ++;
                break;
            // Expired and expiring share this second step, so both show two messages before
            // returning to 0.
            case CASE_ACTION_EXPIRED + 1:
            case CASE_ACTION_EXPIRING + 1:
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("NECESSARIO AGGIORNAMENTO");
                StatusIndex = 0;
                break;
            // Demo runs four ticks: a label, two contact lines and the remaining days.
            case CASE_ACTION_DEMO:
                StatusTextView.setBackgroundColor(Shared.mActivity.getResources().getColor(R.color.colorPrimary));
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("Versione DEMO");
                StatusIndex++;
                break;
            case CASE_ACTION_DEMO + 1:
                StatusTextView.setText("www.sosta-demo.example");
                StatusIndex++;
                break;
            case CASE_ACTION_DEMO + 2:
                StatusTextView.setText("info@sosta-demo.example");
                StatusIndex++;
                break;
            case CASE_ACTION_DEMO + 3:
                // The count is the negated LicenseDaysToExpiration; for example -12 is shown as 12
                // days.
                StatusTextView.setText("La demo scade tra " + String.valueOf(-Shared.LicenseDaysToExpiration) + " giorni");
                StatusIndex = 0;
                break;
            // Notification runs three ticks: a header, the InfoStatus text, then hiding the view.
            case CASE_ACTION_NOTIFY:
                StatusTextView.setBackgroundColor(Shared.mActivity.getResources().getColor(R.color.colorPrimary));
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("NOTIFICA");
                StatusIndex++;
                break;
            case CASE_ACTION_NOTIFY + 1:
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText(Shared.InfoStatus);
                StatusIndex++;
                break;
            case CASE_ACTION_NOTIFY + 2:
                StatusTextView.setVisibility(android.view.View.GONE);
                StatusIndex = 0;
                break;
            case CASE_ACTION_ERROR:
                StatusTextView.setBackgroundColor(Shared.mActivity.getResources().getColor(R.color.colorInfoError));
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText("!!!! ERRORE !!!!");
                StatusIndex++;
                break;
            case CASE_ACTION_ERROR + 1:
                // A beep sounds each time an error sequence reaches this step, once per cycle of
                // the error sequence.
                ToneGenerator toneG = WelcomeToneGenerator;
                toneG.startTone(44, 300);
                StatusTextView.setVisibility(android.view.View.VISIBLE);
                StatusTextView.setText(Shared.ErrorStatus);
                StatusIndex++;
                break;
            case CASE_ACTION_ERROR + 2:
                StatusTextView.setVisibility(android.view.View.GONE);
                StatusIndex = 0;
                break;
        }

        // Called on every tick, but it acts only when its own prescaler allows.
        WiFiSsidCheck();

        LocalBackup();

        Shared.TcnDebuggerObj.FlushToFile(TcnMemDatabase.DeviceId);

        // Mode 0 (master) checks auto-sync, mode 1 (slave) ticks the slave object, and any other
        // mode does neither.
        if (Shared.DevCnfApplicationMode == 0)
            AutoSyncro();
        else if (Shared.DevCnfApplicationMode == 1)
                Shared.SlaveDeviceObj.Timer();
        // Reposting happens only while elapsedTime is -1, which is true only between start() and
        // stop(). A tick already running when stop() is called therefore does not post again.
        // Level 8 ticks every 200 ms instead of 2000, so every sequence above also advances ten
        // times faster.
        if (elapsedTime == -1) {
            if (Shared.ApplicationLevel == 8)
                handler.postDelayed(this, 200);
            else handler.postDelayed(this, 2000);
        }



    }

    /**
     * Handler() binds to the Looper of the constructing thread; since run touches views, the
     * object has to be built on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Volatile so values written by start() and stop() are seen by run() and getElapsedTime() on
     * other threads.
     */
    private volatile long startTime;
    private volatile long elapsedTime;

    /**
     * Each post starts a chain that reposts itself, so stop() should be called before start() is
     * called again. The prescaler default of 0 disables auto-sync.
     */
    public void start() {
        AutoSyncroPrescaler = Shared.TableConfInstance.GetAsInteger(0, "AutoSyncroPrescaler", 0);
        startTime = System.currentTimeMillis();
        elapsedTime = -1;
        handler.post(this);
    }

    /**
     * Removing the callbacks drops any pending post, and the non-negative elapsedTime keeps a
     * running tick from reposting.
     */
    public void stop() {
        elapsedTime = System.currentTimeMillis() - startTime;
        handler.removeCallbacks(this);
    }

    /**
     * Recovery runs only when a saved SSID exists and WiFi is flagged in error: enable WiFi,
     * disconnect, enable the saved network, reconnect, then pause. A step runs once the counter
     * exceeds the prescaler, so 3 means every 4th tick (8 seconds at the normal rate), 0 means the
     * next tick, and 20 means a 21-tick pause before the SSID check repeats.
     */
    private void WiFiSsidCheck() {
        WifiManager wifi;
        int netId;

        WiFiStatusCounter ++;
        if (WiFiStatusCounter <= WiFiStatusPrescaler)
            return;
        WiFiStatusCounter = 0;
        switch (WiFiStatusIndex) {
            // Falls through so the first call goes straight to the check.
            case -1:
                WiFiStatusIndex = 0;
            case 0:
                // If the condition is false, the index and prescaler stay as they are, so the
                // check repeats at the current prescaler rate (every tick at first, every 21 ticks
                // after a full cycle).
                if ((TcnDeviceSetupActivity.mSSID != null) && (!TcnDeviceSetupActivity.mSSID.equals("")) && (TcnDeviceSetupActivity.ErrorWifi)) {
                    wifi = (WifiManager) Shared.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(true);
                    WiFiStatusPrescaler = 3;
                    WiFiStatusIndex++;
                }
                break;
            case 1:
                wifi = (WifiManager) Shared.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.disconnect();
                WiFiStatusPrescaler = 3;
                WiFiStatusIndex++;
                break;
            case 2:
                netId = TcnNetwork.TcnGetExistingNetworkID(Shared.mActivity.getApplicationContext(), TcnDeviceSetupActivity.mSSID);
                if (netId >= 0) {
                    Log.d("NetId", String.valueOf(netId));
                    wifi = (WifiManager) Shared.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifi.enableNetwork(netId, true);
                    WiFiStatusPrescaler = 3;
                    WiFiStatusIndex++;
                } else {
                    WiFiStatusPrescaler = 0;
                    WiFiStatusIndex = 4;
                }
                break;
            case 3:
                wifi = (WifiManager) Shared.mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.reconnect();
                WiFiStatusPrescaler = 0;
                WiFiStatusIndex++;
                break;
            case 4:
                WiFiStatusPrescaler = 20;
                WiFiStatusIndex = 0;
                break;
        }
    }

    /**
     * Returns -1 while the timer is running and the run time in milliseconds after stop().
     */
    public long getElapsedTime() {

        return elapsedTime;
    }

    private void LocalBackup() {
    }



    /**
     * Fires a cloud sync once the welcome screen has stayed visible for AutoSyncroPrescaler
     * minutes. The interval is re-armed whenever the screen is hidden while the cloud screen is
     * also hidden. For example, a prescaler of 15 needs 15 * 1000 * 60 = 900000 ms of continuous
     * visibility. After firing it stays off until the screen is hidden and shown again.
     */
    private void AutoSyncro() {

        if (Shared.GhostMode) return;

        if (AutoSyncroPrescaler == 0) return;

        if (!Shared.WelcomeObj.Visible) {
            AutoSyncroDate = new Date();
            // Arming happens only while the cloud screen is also hidden, so time spent in the
            // cloud screen does not re-arm it.
            if (!Shared.CloudObj.Visible) AutoSyncroEnabled = true;
            return;
        } else {
            if (!AutoSyncroEnabled) return;
            if ((new Date().getTime() - AutoSyncroDate.getTime()) < (AutoSyncroPrescaler * 1000 * 60)) return;
        }
        AutoSyncroDate = new Date();
        // Resets even when the master button is hidden, so a skipped sync waits for the next
        // hide-and-show cycle.
        AutoSyncroEnabled = false;

        // The button is visible only if run's default branch found the device online and in master
        // mode, so offline devices or blocking application levels skip the sync.
        if (MasterSyncroButton.getVisibility() == android.view.View.VISIBLE) {
            solraren.library.debugger.TcnDebugger.TcnDebuggerLog("WelcomeTimer", "AutoSyncro:Started", true);
            Shared.CloudObj.Show(620, true);
        }
    }

}
