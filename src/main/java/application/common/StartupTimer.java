package application.common;

import android.os.Handler;
import android.widget.TextView;

import solraren.library.memdatabase.TcnDriverTable;

/**
 * Startup screen tick: waits until the sync driver has its tables (or the wait times out, so an
 * offline device goes on with its local files), then presets the application and shows Welcome.
 */
public class StartupTimer implements Runnable {

    /**
     * 500 ms per tick: 60 ticks give the sync driver 30 s to present its tables.
     */
    public static final int TICK_MILLIS = 500;
    public static final int TIMEOUT_TICKS = 60;

    /**
     * The Handler binds to the looper of the constructing thread, and run() updates views. The
     * timer must therefore be constructed on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private TextView mStatusTextView;
    private int mTicks;

    private volatile boolean mRunning = false;

    public StartupTimer(TextView statusTextView) {
        mStatusTextView = statusTextView;
    }

    @Override
    public void run() {
        if (!mRunning) return;
        mTicks++;

        boolean presetted = Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted);
        if (presetted || (mTicks > TIMEOUT_TICKS)) {
            stop();
            if (!presetted) Shared.sStartupModule.Log("Dati server non disponibili: uso dati locali");
            MainActivity.SharedObj.PresetApplication(true);
            return;
        }

        String dots = "";
        for (int i = 0; i < (mTicks % 4); i++) dots += ".";
        mStatusTextView.setText("Attesa Dati " + Shared.sClientFormioObj.mTableDriver.GetStatus().name() + " " + (mTicks * TICK_MILLIS / 1000) + "s " + dots);

        mHandler.postDelayed(this, TICK_MILLIS);
    }

    /**
     * Posts the first tick immediately; a new start restarts the wait.
     */
    public void start() {
        mHandler.removeCallbacks(this);
        mRunning = true;
        mTicks = 0;
        mHandler.post(this);
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(this);
    }
}
