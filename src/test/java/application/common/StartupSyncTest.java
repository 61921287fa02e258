/*
 * Drives the app's start-up sync against the python data server that AppHarness launches, or
 * against a port where nothing answers. Each test starts the app and waits with runUntil until the
 * Welcome module is visible. It then checks the application level, the app's local Device file,
 * and the JSON files the server keeps under app.work/data. The @After hook destroys the server
 * process, so each test gets its own port and work directory.
 */
package application.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solraren.library.android.generic.TcnApplication;

@RunWith(RobolectricTestRunner.class)
public class StartupSyncTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() { app.stop(); }

    /**
     * Reads the server's file for one form as UTF-8. The file only changes once the app's sync has
     * reached the server, so callers poll it inside runUntil rather than reading it once.
     */
    private String served(String form) throws Exception {
        return new String(Files.readAllBytes(new File(app.work, "data/" + form + ".json").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startupSyncsFromTheStandInAndStopsAtLevelZero() throws Exception {
        app.startServer().startApp(app.port);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
        // The condition never holds, so the looper runs for the full 2.5 s and lets late sync
        // steps finish before anything is asserted.
        AppHarness.runUntil(() -> false, 2500);

        assertEquals(0, TcnApplication.ApplicationLevel);
        assertEquals("!!! DATI ASSENTI !!!", ((TextView) app.activity.findViewById(R.id.welcome_info_textview)).getText().toString());
        // The app's own copy of the device table, kept in its private "database" directory. It
        // contains device-01 only if the record was downloaded from the server.
        File device = new File(RuntimeEnvironment.getApplication().getDir("database", Context.MODE_PRIVATE), "ParcareLive/Device/Data.json");
        assertTrue(new String(Files.readAllBytes(device.toPath()), StandardCharsets.UTF_8).contains("device-01"));
        assertTrue(((TextView) app.activity.findViewById(R.id.startup_linearLayoutCenter_TextView_log)).getText().toString().contains("Connected"));
        // Runs the main-thread messages still pending, so the toolbar menu is read in its final
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_preferences).isVisible());
    }

    @Test
    public void localChangesReachTheStandInAsPutAndPatch() throws Exception {
        app.startServer().startApp(app.port);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));

        // Changes one field of record 0 locally; the server's device file must later contain the
        // new description.
        Shared.sTableDeviceData.SetChange(0, "fDescription", "Cassa Ingresso", true);
        // Two patches, each keyed on fIndex 000042 and each adding 250 to fTotalAmount. The assert
        // looks for 500, so both increments have to be applied on the server and the second must
        // not replace the first.
        for (int i = 0; i < 2; i++) {
            Shared.sTableDrawerSessionDataMaster.PatchPreset();
            Shared.sTableDrawerSessionDataMaster.PatchAddKey("fIndex", "000042");
            Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fTotalAmount", 250);
            Shared.sTableDrawerSessionDataMaster.PatchApply(true, false);
        }
        assertTrue(AppHarness.runUntil(() -> {
            try {
                return served("form-parcare-device-data").contains("Cassa Ingresso")
                        && served("form-parcare-drawersession-data").replace(" ", "").contains("\"fTotalAmount\":500");
            } catch (Exception e) { return false; }
        }, 60000));
    }

    @Test
    public void withTheStandInDownStartupGoesOnWithTheLocalFiles() throws Exception {
        // Copies the repository's seed device file into the app's local table before start-up, so
        // that with no server the app still has one record to load.
        File local = new File(RuntimeEnvironment.getApplication().getDir("database", Context.MODE_PRIVATE), "ParcareLive/Device/Data.json");
        local.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/data/form-parcare-device-data.json"), local.toPath());

        // startServer is not called here, so app.server stays null and the @After stop() does
        // nothing.
        app.startApp(9);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
        assertEquals(0, TcnApplication.ApplicationLevel);
        assertEquals(1, Shared.sTableDeviceData.GetRecordCount());
    }
}
