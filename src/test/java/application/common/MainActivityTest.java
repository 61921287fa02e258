/*
 * Builds MainActivity against a port where nothing answers and checks the state that setup leaves.
 * The shared object exists, and the start-up module and its layout are visible. The status line
 * starts with "Attesa" and the log mentions Bluetooth. runUntil is never called, so only the first
 * screen is checked and no sync result can change it.
 */
package application.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void onCreateBuildsSharedAndShowsTheStartupScreen() {
        // Port 9 (discard) on this machine: nothing answers, the app stays on its start-up screen.
        MainActivity activity = new AppHarness().startApp(9).activity;

        assertNotNull(MainActivity.SharedObj);
        assertTrue(Shared.sStartupModule.mVisible);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startup_Layout_Main).getVisibility());
        TextView status = (TextView) activity.findViewById(R.id.startup_linearLayoutCenter_TextView_Status);
        assertTrue(status.getText().toString().startsWith("Attesa"));
        assertTrue(((TextView) activity.findViewById(R.id.startup_linearLayoutCenter_TextView_log)).getText().toString().contains("Bluetooth"));
    }
}
