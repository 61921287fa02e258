/*
 * Starts the whole app under Robolectric against the harness's server, with a device-status record
 * that pairs a Bluetooth display, a printer on a TCP port with no listener and a register on a
 * socket that accepts but never replies. The single test then checks, in order, the welcome text
 * sent to the display, the demo status lines, and which status icons show. It ends by checking
 * that a register buffer file placed in the client's files folder turns the status into a register
 * connection error. Every check polls with AppHarness.runUntil, because the views change only some
 * time after each step.
 */
package application.welcome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zj.btsdk.BluetoothService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import application.common.AppHarness;
import application.common.R;
import application.common.Shared;

/** Welcome with paired devices (own JVM: the drivers are made once per process): display text, status icons, demo and error status. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeDevicesTest {
    /**
     * The same address is paired as the display in the device-status record and is the key for
     * reading back, from BluetoothService.written, what the app sent to that display.
     */
    private static final String DISPLAY = "00:11:22:33:44:55";
    private final AppHarness app = new AppHarness();

    @After
    public void stop() { app.stop(); }

    private boolean shown(int id) { return app.activity.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Only the start of the status text has to match, so a line with more text after the prefix
     * still counts; it waits at most 40000 ms and callers assert the boolean result.
     */
    private boolean statusShows(String s) throws Exception {
        return AppHarness.runUntil(() -> ((TextView) app.activity.findViewById(R.id.welcome_status_textView)).getText().toString().startsWith(s), 40000);
    }

    @Test
    public void pairedDevicesDemoAndRegisterError() throws Exception {
        // The shadow adapter is enabled before the app starts, so the app sees Bluetooth as on
        // from its first check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit() writes the customer code at once, before startup reads it; the "Versione DEMO"
        // status below follows from it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Shared.PREFERENCE_CUSTOMER_CODE, "DEMO").commit();
        int closedPort;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // that port with no listener, so the printer paired to it cannot connect; its status icon
        // is expected to show.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        try (ServerSocket register = new ServerSocket(0)) {   // takes the connection, never answers
            // The device-status record is written after the server starts and before the app
            // starts, so it is in place when the app first syncs.
            app.startServer();
            Files.write(new File(app.work, "data/form-parcare-device-status.json").toPath(), ("[{\"_id\":\"st-1\",\"form\":\"form-parcare-device-status\",\"data\":{\"_id\":\"st-1\","
                    + "\"fBuildSerial\":\"a1b2c3d4e5f60708\",\"fDeviceId\":\"device-01\",\"fDrivers\":{\"fDisplay\":{\"fPaired\":\"ICD20-" + DISPLAY + "\"},"
                    + "\"fPrinter\":{\"fPaired\":\"ESCPO-127.0.0.1:" + closedPort + "\"},\"fRegister\":{\"fPaired\":\"SYNCR-127.0.0.1:" + register.getLocalPort() + "\"}}}}]").getBytes("UTF-8"));
            app.startApp(app.port);
            assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
            // A 30-day licence is followed by "La demo scade tra 29 giorni" below.
            app.licensed(30);

            // The stub service keeps every byte written per address; the check passes once the
            // text sent to the display so far contains the welcome word.
            assertTrue(AppHarness.runUntil(() -> new String(BluetoothService.written(DISPLAY)).contains("Benvenuti"), 20000));
            assertTrue(statusShows("Versione DEMO"));
            assertTrue(statusShows("La demo scade tra 29 giorni"));
            assertFalse(shown(R.id.main_layout_stato_bluetooth) || shown(R.id.main_layout_stato_display) || shown(R.id.main_layout_stato_register));
            assertTrue(shown(R.id.main_layout_stato_printer));

            // The folder may not exist yet, hence mkdirs before the write; the status checks run
            // inside the try block, so the register's socket is still accepting.
            File pending = new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, "BufferSyncroDevice/Register-1.buf");
            pending.getParentFile().mkdirs();
            Files.write(pending.toPath(), "InstanceId=DEMO\nTimestamp=1\nDeviceType=Register\nDeviceId=000000\nDeviceMessage=1K89F\n".getBytes("UTF-8"));
            assertTrue(statusShows("!!!! ERRORE !!!!"));
            assertTrue(statusShows("Errore Connessione WIFI Registratore di Cassa"));
        }
    }
}
