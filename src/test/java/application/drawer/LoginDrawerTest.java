/*
 * Runs the login, logout and cash-drawer flows through the real screens and the module objects in
 * Shared, with AppHarness providing the data server, a licence and the Welcome screen. answer()
 * checks and clicks the newest AlertDialog, nav() fires a navigation item, and served() polls the
 * server's JSON for expected fragments. Results are read back from the screen texts, the
 * application level, toasts, the drawer documents written to disk, and the server's device-status
 * and drawer-session files.
 */
package application.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import application.common.AppHarness;
import application.common.R;
import application.common.Shared;
import solraren.appmodule.login.TcnAppModuleLoginDetail;
import solraren.library.android.generic.TcnApplication;

/** Login and logout, the cash drawer session and the cash flow list. */
@RunWith(RobolectricTestRunner.class)
public class LoginDrawerTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() { app.stop(); }

    private String text(int id) { return ((TextView) app.activity.findViewById(id)).getText().toString(); }

    private void click(int id) { app.activity.findViewById(id).performClick(); }

    /**
     * Compares the dialog's message before clicking, so a dialog raised out of the expected order
     * fails at once. The idle afterwards runs whatever the click posted to the main looper.
     */
    private void answer(String message, boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the navigation item as if it had been tapped, without opening the drawer, then idles
     * so the screen change completes.
     */
    private void nav(int id) {
        Menu menu = ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String navShown() {
        // Only the submenu of the first item is read. Each visible title is followed by a comma,
        // so a single Login item gives "Login,".
        Menu m = ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        String s = "";
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) s += m.getItem(i).getTitle() + ",";
        return s;
    }

    /**
     * Polls for up to 30 s until the form's file contains every part. A missing or unreadable file
     * counts as false and is tried again. With no parts given, it succeeds as soon as the file can
     * be read.
     */
    private boolean served(String form, String... parts) throws Exception {
        return AppHarness.runUntil(() -> {
            try {
                String json = new String(Files.readAllBytes(new File(app.work, "data/" + form + ".json").toPath()), StandardCharsets.UTF_8);
                for (String p : parts) if (!json.contains(p)) return false;
                return true;
            } catch (Exception e) { return false; }
        }, 30000);
    }

    private int drawerDocuments() {
        // Counts the files ending in -Drawer.json in PrinDire under the client's root. list()
        // returns null when the directory does not exist, and that counts as 0.
        String[] docs = new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, "PrinDire").list((d, n) -> n.endsWith("-Drawer.json"));
        return docs == null ? 0 : docs.length;
    }

    /**
     * Runs a checkout with a fixed barcode. The tests only compare its int return code (-5, -4, -2
     * below) under different login and drawer states.
     */
    private int checkout() { return Shared.sCheckOutModule.BarcodeSearch("260101120000", 0); }

    @Test
    public void loginFromTheUserListThenLogout() throws Exception {
        app.started().licensed(30);
        nav(R.id.nav_TagSelIDloginoutTagSelDOloginout);
        assertEquals("LOGIN", text(R.id.Module_Login_TextView_Title));
        ListView users = (ListView) app.activity.findViewById(R.id.Module_Login_ListView_UsersList);
        assertEquals("Operatore\nGestore\n", AppHarness.texts(users));
        // Row 1 is the second listed user, Gestore. Clicking it starts the detail activity for a
        // result instead of logging in directly.
        users.performItemClick(users.getChildAt(1), 1, 1);
        // Robolectric only records the started activity. The test therefore builds that activity
        // itself from the recorded intent, and later hands its result back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(401, started.requestCode);
        TcnAppModuleLoginDetail detail = Robolectric.buildActivity(TcnAppModuleLoginDetail.class, started.intent).setup().get();
        assertEquals("Gestore", ((TextView) detail.findViewById(R.id.Module_Login_Detail_LinearLayout_TextView_Username)).getText().toString());
        ((EditText) detail.findViewById(R.id.Module_Login_Detail_EditText_Password)).setText("9876");
        detail.findViewById(R.id.Module_Login_Detail_Button_Login).performClick();
        answer("Vuoi veramente eseguire LogIn?", true);
        // Delivers the detail activity's result code and intent to MainActivity, which completes
        // the login.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        // The licence alone gives level 4, Gestore's login gives 5, and logout falls back to 4.
        assertEquals(5, TcnApplication.ApplicationLevel);
        assertEquals("LOGOUT", text(R.id.Module_Login_TextView_Title));
        assertEquals("Gestore", text(R.id.Module_Login_TextView_OperatoreValore));
        assertEquals("Logout,CASSA,ARCHIVIO,RISTAMPA DOCUMENTI,", navShown());
        // The server's device-status record holds the user id in lower case, "gestore", while the
        // screen shows the name "Gestore".
        assertTrue(served("form-parcare-device-status", "\"fLoggedUserId\":\"gestore\""));

        click(R.id.Module_Login_Button_Logout);
        answer("Vuoi veramente eseguire LogOut?", true);
        assertEquals(4, TcnApplication.ApplicationLevel);
        assertTrue(Shared.sWelcomeModule.mVisible);
        assertEquals("Login,", navShown());
        assertTrue(served("form-parcare-device-status", "\"fLoggedUserId\":\"\""));
        // With no user logged in, a long click on the Welcome icon is refused with a toast.
        app.activity.findViewById(R.id.welcome_ImageView_Icon).performLongClick();   // the rights went with the user
        assertEquals("Operatore non abilitato!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusalsAndTheDrawerRulesOfCheckout() throws Exception {
        app.started().licensed(30);
        // A wrong password only raises a toast. An unknown user "nessuno" leaves the level at 4,
        // and checkout then returns -5.
        app.login("gestore", "0000");
        assertEquals("!!! Password errata, ripeti LOGIN", ShadowToast.getTextOfLatestToast());
        app.login("nessuno", "1234");
        assertEquals(4, TcnApplication.ApplicationLevel);
        assertEquals(-5, checkout());

        // Gestore logged in with no drawer open gives -4. After DoOpen, the same barcode gives -2
        // and the vehicle-not-identified toast.
        app.login("gestore", "9876");
        assertEquals(-4, checkout());
        // Showing checkout while it refuses leaves the Welcome screen visible.
        Shared.sCheckOutModule.Show();
        assertTrue(Shared.sWelcomeModule.mVisible);
        Shared.sDrawerModule.DoOpen();
        assertEquals(-2, checkout());
        assertEquals("Veicolo non identificato!", ShadowToast.getTextOfLatestToast());

        // Operatore logs in while Gestore's session is still open and declines to close it.
        // Operatore gets level 5, but checkout still returns -4 and Welcome names the user who
        // opened the drawer.
        Shared.sAppModuleLoginObj.DoLogout();
        app.login("operatore", "1234");
        answer("Cassa Aperta da altro operatore Chiudo?", false);
        assertEquals(5, TcnApplication.ApplicationLevel);
        assertEquals(-4, checkout());
        Shared.sWelcomeModule.Show();
        // Polled rather than read once, because the Welcome text is not checked right after
        // Show().
        assertTrue(AppHarness.runUntil(() -> text(R.id.welcome_info_textview).equals("Cassa Aperta da: Gestore"), 15000));

        Shared.sAppModuleLoginObj.DoLogout();
        app.login("operatore", "1234");
        // Answering yes closes the other user's session. One drawer document is written, and the
        // server's session record shows Close with operatore as the closing user.
        answer("Cassa Aperta da altro operatore Chiudo?", true);
        assertFalse(Shared.sDrawerModule.mDrawerOpen);
        assertEquals(1, drawerDocuments());
        assertTrue(served("form-parcare-drawersession-data", "\"fStatus\":\"Close\"", "\"fCloseUserId\":\"operatore\""));
    }

    @Test
    public void drawerSessionOpensPrintsAndCloses() throws Exception {
        app.started().licensed(30).login("gestore", "9876");
        nav(R.id.nav_TagSelIDdrawerTagSelDOdrawer);
        assertEquals("APRI SESSIONE", text(R.id.drawer_Button_ApriChiudi));
        click(R.id.drawer_Button_ApriChiudi);
        answer("Sicuro di Aprire Sessione?", true);
        // Three fields are joined in one assert: the first session index 000001, the operator
        // name, and zero operations.
        assertEquals("000001 Gestore 0", text(R.id.drawer_TextView_SessioneValore) + " " + text(R.id.drawer_TextView_OperatoreValore) + " " + text(R.id.drawer_TextView_NumeroOperazioniValore));
        assertEquals("0.00 € (0.00€)", text(R.id.drawer_TextView_TotaleSessioneValore));
        // Opening writes to two server tables: the device status gets the session index and drawer
        // user, and the drawer-session table gets a new Open record with the same index.
        assertTrue(served("form-parcare-device-status", "\"fDrawerSessionIndex\":\"000001\"", "\"fDrawerUserId\":\"gestore\""));
        assertTrue(served("form-parcare-drawersession-data", "\"fIndex\":\"000001\"", "\"fStatus\":\"Open\""));

        click(R.id.drawer_Button_StampaStato);
        answer("Vuoi veramente Stampare Stato Cassa?", true);
        assertEquals(1, drawerDocuments());

        // Closing asks twice, first for confirmation and then whether to print first. Saying yes
        // writes the second document, closes the server record and clears the session index in the
        // device status.
        click(R.id.drawer_Button_ApriChiudi);
        answer("Sicuro di Chiudere Sessione?", true);
        answer("Stampo stato prima di chiudere?", true);
        assertEquals("APRI SESSIONE", text(R.id.drawer_Button_ApriChiudi));
        assertEquals(2, drawerDocuments());
        assertTrue(served("form-parcare-drawersession-data", "\"fStatus\":\"Close\""));
        assertTrue(served("form-parcare-device-status", "\"fDrawerSessionIndex\":\"\""));

        // A new session after the close gets 000002, so indexes continue from the closed session.
        click(R.id.drawer_Button_ApriChiudi);
        answer("Sicuro di Aprire Sessione?", true);
        assertEquals("000002", text(R.id.drawer_TextView_SessioneValore));
    }

    @Test
    public void cashFlowListsTheOpenSessionRowsWithTheTotal() throws Exception {
        app.started().licensed(30).login("gestore", "9876");
        // The drawer is opened directly. Its icon then shows only a toast, because the session has
        // no rows yet.
        Shared.sDrawerModule.DoOpen();
        nav(R.id.nav_TagSelIDdrawerTagSelDOdrawer);
        click(R.id.drawer_ImageView_Icon);
        assertEquals("Nessuna Transazione Presente!", ShadowToast.getTextOfLatestToast());

        // A minimal check-in record, a map holding an empty "data" map, is enough for
        // DoAddSessionRecord here.
        LinkedTreeMap checkIn = new LinkedTreeMap();
        checkIn.put("data", new LinkedTreeMap());
        // The amounts are in hundredths. 250 and 150 are listed as 2,50 and 1,50, and their sum of
        // 400 is shown as "Totale: 4.00 €".
        for (int amount : new int[] {250, 150}) {
            Shared.sDrawerModule.mDrawerSessionRecordTopayAmount = amount;
            Shared.sDrawerModule.DoAddSessionRecord(checkIn, "Prepay");
        }
        // Navigating to the drawer again refreshes its screen, so the operation count reads 2.
        nav(R.id.nav_TagSelIDdrawerTagSelDOdrawer);
        assertEquals("2", text(R.id.drawer_TextView_NumeroOperazioniValore));
        click(R.id.drawer_ImageView_Icon);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.CashFlow_Layout_Main).getVisibility());
        assertEquals("Totale: 4.00 €", text(R.id.CashFlow_TextView_Totale));
        ListView rows = (ListView) app.activity.findViewById(R.id.CashFlow_ListView_Main);
        assertEquals(2, rows.getAdapter().getCount());
        // Each row shows its type, one more line and the amount with a comma decimal. (?s) lets .*
        // match across line breaks.
        assertTrue(AppHarness.texts(rows).matches("(?s)Prepay\n.*\n2,50\nPrepay\n.*\n1,50\n"));
    }
}
