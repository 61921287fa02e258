/*
 * Keeps a repeating tick on a Handler bound to the constructing thread's looper. Start records the
 * start time, marks the run active with elapsed -1 and posts itself; run reposts every mPrescaler
 * milliseconds while active; Stop stores the elapsed time, ending the loop.
 */
package solraren.library.android.generic;

import android.app.Activity;
import android.os.Handler;

public class TcnRunnable implements Runnable {
    private final Handler handler = new Handler();
    private volatile long mStartTime;
    private volatile long mElapsedTime;
    public int mPrescaler = 1000;
    public Activity mActivity;

    @Override
    public void run() {
        if (mElapsedTime == -1) {
            handler.postDelayed(this, mPrescaler);
        }
    }

    public void Start(Activity activity, int prescaler) {
        Start(activity);
        mPrescaler = prescaler;
    }

    public void Start(Activity activity) {
        mActivity = activity;
        mStartTime = System.currentTimeMillis();
        mElapsedTime = -1;
        handler.removeCallbacks(this);
        handler.post(this);
    }


    public void Stop() {
        mElapsedTime = System.currentTimeMillis() - mStartTime;
        handler.removeCallbacks(this);
    }

}
