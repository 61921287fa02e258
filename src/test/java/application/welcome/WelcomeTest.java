/*
 * Drives the whole app through AppHarness in three tests. The first steps
 * TcnApplication.ApplicationLevel and the info line through licence, device, instance and login
 * states. The second uses a server with two check-in records to check the pie chart, the speed
 * buttons, the navigation menu and the offline status once the server stops. The third covers the
 * ghost-mode status, the long presses on status, icon and bottom bar, repeated data reloads, and
 * two wrong passwords that leave no licence. Helpers read views by id and poll with runUntil,
 * because levels and texts change after the calls that trigger them.
 */
package application.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import application.common.AppHarness;
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;
import solraren.library.android.generic.TcnApplication;

/** Welcome screen: level messages, status, pie chart, speed buttons, nav menu, icon and bar gestures. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() { app.stop(); }

    private String text(int id) { return ((TextView) app.activity.findViewById(id)).getText().toString(); }

    private boolean shown(int id) { return app.activity.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Exact match on the whole info text, waiting at most 15000 ms; statusBecomes below waits up
     * to 30000 ms for the status line.
     */
    private boolean infoBecomes(String s) throws Exception { return AppHarness.runUntil(() -> text(R.id.welcome_info_textview).equals(s), 15000); }

    private boolean statusBecomes(String s) throws Exception { return AppHarness.runUntil(() -> text(R.id.welcome_status_textView).equals(s), 30000); }

    /**
     * Runs the main looper first so menu updates posted to it are applied, then lists the visible
     * titles of the first item's submenu, each followed by a comma; no visible item gives "", a
     * single one gives e.g. "Login,".
     */
    private String nav() {
        shadowOf(Looper.getMainLooper()).idle();
        Menu m = ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        String s = "";
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) s += m.getItem(i).getTitle() + ",";
        return s;
    }

    /**
     * The assertions right after each call read ApplicationLevel with no wait, so the level is
     * expected to be recomputed before this call returns.
     */
    private void preset() { MainActivity.SharedObj.PresetApplication(true); }

    @Test
    public void levelMessagesFollowTheLicenceTheDeviceAndTheUser() throws Exception {
        // With no licence or data loaded, the level is 0 and the menu shows nothing.
        app.started();
        assertEquals(0, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("!!! DATI ASSENTI !!!"));
        assertEquals("", nav());

        // Expired 8 days ago gives level 1, while 7 days ago (below) gives 4: the grace stops
        // after the seventh day.
        app.licensed(-8);
        assertEquals(1, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("!!! LICENZA SCADUTA !!!"));

        // Changing only the code of licence record 0 and presetting again gives level 10.
        Shared.sTableLicenseData.SetChange(0, "fLicenseCode", "ALTRO");
        preset();
        assertEquals(10, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("!!! CODICE LICENZA NON VALIDO !!!"));

        app.licensed(-7);   // expired, but within the 7-day grace
        assertEquals(4, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("Nessun utente attivo"));
        assertTrue(statusBecomes("!!! LICENZA IN SCADENZA !!!"));
        assertEquals("Login,", nav());

        // Each table is cleared alone and reloaded from its file before the next is cleared, so
        // level 3 is tied to missing device data and level 9 to missing instance data.
        Shared.sTableDeviceData.ClearRecords(false);
        preset();
        assertEquals(3, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("! DISPOSITIVO NON INSTALLATO !"));
        Shared.sTableDeviceData.FileLoad();
        Shared.sTableInstanceData.ClearRecords(false);
        preset();
        assertEquals(9, TcnApplication.ApplicationLevel);
        assertTrue(infoBecomes("!!! DATI ERRATI !!!"));
        Shared.sTableInstanceData.FileLoad();
        // Both tables are back, so the level returns to 4, the state from which the login below is
        // made.
        preset();
        assertEquals(4, TcnApplication.ApplicationLevel);

        // The manager's login gives level 5 and a longer menu than the operator's in the next
        // test; both info texts are waited for in turn.
        app.login("gestore", "9876");
        assertEquals(5, TcnApplication.ApplicationLevel);
        assertEquals("Logout,CASSA,ARCHIVIO,RISTAMPA DOCUMENTI,", nav());
        assertTrue(infoBecomes("Cassa Chiusa"));
        assertTrue(infoBecomes("Utente: Gestore"));
    }

    @Test
    public void pieChartSpeedButtonsAndNavFollowTheRightsAndTheDrawer() throws Exception {
        app.startServer();
        // Two check-in records, which give the "Presenti 2" slice below.
        Files.write(new File(app.work, "data/form-parcare-checkin-data.json").toPath(), ("[{\"_id\":\"c1\",\"form\":\"f\",\"data\":{\"fBarcode\":\"260101120000\"}},"
                + "{\"_id\":\"c2\",\"form\":\"f\",\"data\":{\"fBarcode\":\"260101120001\"}}]").getBytes("UTF-8"));
        app.startApp(app.port);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
        // An operator gets only Logout and CASSA before the cash desk is open.
        app.licensed(30).login("operatore", "1234");
        assertEquals("Logout,CASSA,", nav());
        app.activity.findViewById(R.id.welcome_Button_GhostMode).performClick();
        assertTrue(Shared.sWelcomeModule.mVisible);
        assertFalse(shown(R.id.welcome_linearLayoutSpeedButtonMiddle) || shown(R.id.welcome_linearLayoutSpeedButtonBottom) || shown(R.id.welcome_chart));

        // After the icon click, opening the drawer and pressing back, the chart shows, the icon
        // hides and the menu grows.
        app.activity.findViewById(R.id.welcome_ImageView_Icon).performClick();
        assertTrue(shown(R.id.drawer_Layout_Main));
        Shared.sDrawerModule.DoOpen();
        app.activity.onBackPressed();
        assertTrue(shown(R.id.welcome_chart) && !shown(R.id.welcome_ImageView_Icon));
        PieData data = ((PieChart) app.activity.findViewById(R.id.welcome_chart)).getData();
        // Each label is the x value, a space and the formatted value; the stub's default would
        // write "2.0", so "Presenti 2" also shows that the app set a value formatter.
        assertEquals("Presenti 2 Liberi 48 Riservati 5", data.getLabel(0) + " " + data.getLabel(1) + " " + data.getLabel(2));
        assertTrue(infoBecomes("Cassa Aperta"));
        assertEquals("Logout,CHECK-IN,CHECK-OUT,CARRELLO,CASSA,", nav());
        // Pairs of speed button and the layout its click must show; back after each click returns
        // to the welcome screen, so the next button can be clicked.
        int[][] speed = {{R.id.welcome_Button_TagSelGRdrawergroupTagSelIDcheckinTagSelDOcheckin, R.id.checkin_Layout_Main},
                {R.id.welcome_Button_TagSelGRdrawergroupTagSelIDcheckoutTagSelDOcheckout, R.id.checkout_Layout_Main},
                {R.id.welcome_Button_TagSelGRdrawergroupTagSelIDshoppingcartTagSelDOshoppingcart, R.id.shoppingcart_Layout_Main}};
        for (int[] b : speed) {
            app.activity.findViewById(b[0]).performClick();
            assertTrue(shown(b[1]));
            app.activity.onBackPressed();
        }

        preset();   // as at the next start, with the session still open
        // The same menu after the preset shows that the open session keeps its rights.
        assertEquals("Logout,CHECK-IN,CHECK-OUT,CARRELLO,CASSA,", nav());

        // Stopping the harness in the middle of the test takes the server away, and the offline
        // status and the client status icon follow.
        app.stop();
        assertTrue(statusBecomes("!!! DISPOSITIVO OFFLINE !!!"));
        assertTrue(shown(R.id.main_layout_stato_formioclient));
    }

    @Test
    public void ghostModeAndTheLongPressesOnIconAndBar() throws Exception {
        app.started();
        // With this Android id set, the licensed app shows the ghost-mode status, as the next
        // assertion expects.
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5200d0d6eacbb400");
        app.licensed(30);
        assertTrue(statusBecomes("! GHOST MODE!"));
        // Confirming the status line's long press turns ghost mode off in the sync driver, and the
        // status line then hides within 10000 ms.
        app.activity.findViewById(R.id.welcome_status_textView).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_yesno_do_yes).performClick();
        assertFalse(Shared.sClientFormioObj.mDatabaseClient.GetSyncDriver().mGhostMode);
        assertTrue(AppHarness.runUntil(() -> !shown(R.id.welcome_status_textView), 10000));

        // reset() clears earlier dialogs, so the null check proves that the icon's long press
        // opened none while no user was logged in.
        ShadowAlertDialog.reset();
        app.activity.findViewById(R.id.welcome_ImageView_Icon).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Operatore non abilitato!", ShadowToast.getTextOfLatestToast());

        app.login("gestore", "9876");
        for (int i = 1; i <= 8; i++) {   // "Aggiorna dati" in a row, the stand-in's data changed each time
            String description = "Parcheggio " + i;
            Files.write(new File(app.work, "data/form-parcare-instance-data.json").toPath(), ("[{\"_id\":\"instance-01\",\"form\":\"form-parcare-instance-data\","
                    + "\"data\":{\"_id\":\"instance-01\",\"fDescription\":\"" + description + "\",\"fAvailableSlots\":50,\"fReservedSlots\":5}}]").getBytes("UTF-8"));
            // A condition that is never true just waits the full 1000 ms; the result is ignored.
            AppHarness.runUntil(() -> false, 1000);   // the sync thread idle again
            // Each confirmed long press on the bottom bar returns to the startup screen and back;
            // the description read afterwards must be the one just written, so every reload
            // fetched fresh data.
            app.activity.findViewById(R.id.welcome_linearLayoutBottom).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.popup_yesno_do_yes).performClick();
            assertTrue(Shared.sStartupModule.mVisible);
            assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
            assertEquals(description, Shared.sTableInstanceData.GetAsString(0, "fDescription", ""));
        }
        // After eight reloads the manager's session is still in place.
        assertEquals(5, TcnApplication.ApplicationLevel);

        // For the logged-in manager the icon's long press opens a password dialog; after both
        // wrong entries the toast shows, the app goes back through startup, and it returns at
        // level 0 with no licence record.
        for (String typed : new String[] {"NO", "GRAZIE"}) {
            app.activity.findViewById(R.id.welcome_ImageView_Icon).performLongClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.popup_text_value1)).setText(typed);
            d.findViewById(R.id.popup_text_layout_doit).performClick();
        }
        assertEquals("!!! Password errata, ripeti Operazione", ShadowToast.getTextOfLatestToast());
        assertTrue(Shared.sStartupModule.mVisible);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
        assertEquals(0, TcnApplication.ApplicationLevel);
        assertEquals(0, Shared.sTableLicenseData.GetRecordCount());
    }
}
