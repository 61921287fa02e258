/*
 * Robolectric tests that drive check-in end to end through the app harness. Each test gets the app
 * to the check-in screen by logging in, opening the drawer and waiting for that to sync, then
 * pressing Welcome's button. From there it clicks fares, types into fields and answers dialogs.
 * Results are checked in three places. The printer driver's queue is read by reflection, the
 * document files in the app's database folder are read directly, and the JSON files the harness
 * server stores in its work folder are compared with their spaces removed. Most helpers act on the
 * harness activity or on the latest dialog. Answering a dialog also drains the main looper, so the
 * effects of each click land before the next assertion.
 */
package application.checkin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import application.attachments.AttachmentsActivity;
import application.common.AppHarness;
import application.common.R;
import application.common.Shared;
import solraren.library.utility.TcnDateTimeConversion;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts its own harness, and
     * stop() below shuts it down afterwards.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void stop() { app.stop(); }

    /** The device's media store, which the platform asks to register a camera output file. */
    public static class MediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Only call gives a real answer. It wraps the path passed as arg in a file Uri under
         * EXTRA_STREAM. The other methods answer null or 0. The provider is registered under the
         * "media" authority in the attachments test, and that test then finds the camera output
         * file on disk.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
    }

    private String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
    /**
     * Spaces are stripped so assertions can match compact text such as "fCheckInCounter":1. A
     * missing file gives "" rather than an exception, so runUntil can keep polling until the first
     * sync writes it.
     */
    private String served(String form) {
        try { return read(new File(app.work, "data/" + form + ".json")).replace(" ", ""); } catch (Exception e) { return ""; }
    }
    /**
     * This is a plain text replacement, and nothing happens if from is absent. It only affects the
     * app if it runs before the app first downloads the form, as in the rule test, where the
     * server is started, edited, and only then is the app started.
     */
    private void edit(String form, String from, String to) throws Exception {
        File f = new File(app.work, "data/" + form + ".json");
        Files.write(f.toPath(), read(f).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
    private View view(int id) { return app.activity.findViewById(id); }
    /**
     * popup looks at the latest dialog of any kind, while answer below uses the latest
     * AlertDialog, because the number and icon popups are read through views rather than buttons.
     */
    private static View popup(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Drains the main looper so whatever the button posted, such as the next dialog, a save or
        // a toast, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
    private void type(int id, String text) { ((EditText) view(id)).setText(text); }
    /**
     * The index follows the order of the fare group: 0 ORARIA, 1 GIORNALIERA and 2 FORFAIT, as the
     * first test asserts, plus 3 ABBONATO when the rule test adds that fare.
     */
    private void fare(int index) { ((RadioGroup) view(R.id.checkin_RadioGroup_Fares)).getChildAt(index).performClick(); }

    /** The manager logs in, opens the drawer and, once that is sent, opens check-in from Welcome's button. */
    private void checkInScreen() throws Exception {
        app.login("gestore", "9876");
        Shared.sDrawerModule.DoOpen();
        Shared.sWelcomeModule.Show();
        // This folder is the sync client's outgoing buffer. It being empty, together with the
        // served drawer-session form containing "Open", means the drawer opened at 314 has reached
        // the server. The wait gives up after 30 s and fails the assertion.
        File buffer = new File(RuntimeEnvironment.getApplication().getDir("database", 0), "SyncroBuffer/SyncroFormio");
        assertTrue(AppHarness.runUntil(() -> buffer.list().length == 0 && served("form-parcare-drawersession-data").contains("Open"), 30000));
        // Check-in is opened through Welcome's button and not by calling Show, so the button
        // wiring is also covered.
        view(R.id.welcome_Button_TagSelGRdrawergroupTagSelIDcheckinTagSelDOcheckin).performClick();
        assertTrue(Shared.sCheckInModule.mVisible);
    }

    /** The printer driver's queue: file name, copies, whether it asks before printing. */
    private static String queued() throws Exception {
        String s = "";
        // Each queued document adds "name copies waitConfirm; ". For example, a ticket printed
        // straight away reads "<timestamp>-TicketIn 1 false; ". The fields are read by their
        // private names.
        for (Object d : (List<?>) field(Shared.sParcareDocumentDriver, "Documenti"))
            s += field(d, "NomeFile") + " " + field(d, "Copie") + " " + field(d, "WaitConfirm") + "; ";
        return s;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** How old a barcode's (yyMMddHHmmss) time is, in milliseconds. */
    private static long age(String barcode) throws Exception {
        // parse reads the first 12 characters as yyMMddHHmmss in the default time zone. A barcode
        // made one minute ago gives about 60000.
        return System.currentTimeMillis() - new SimpleDateFormat("yyMMddHHmmss").parse(barcode).getTime();
    }

    private static File document(String type) throws Exception {
        File db = RuntimeEnvironment.getApplication().getDir("database", 0);
        // Walks the whole database folder for "<DTTimestamp>-<type>.json", which is the document
        // of the latest transaction. get() throws if none was written.
        return Files.walk(db.toPath()).map(java.nio.file.Path::toFile)
                .filter(f -> f.getName().equals(TcnDateTimeConversion.DTTimestamp + "-" + type + ".json")).findFirst().get();
    }

    @Test
    public void checkInFromWelcomeLandsOnTheStandInWithItsTicketsQueued() throws Exception {
        app.started().licensed(30);
        checkInScreen();
        // A manager sees every optional section. The operator test further down asserts the
        // opposite.
        for (int id : new int[]{R.id.checkin_Layout_Targa, R.id.checkin_Layout_CarTarget, R.id.checkin_Layout_Sms, R.id.checkin_Button_Attachment, R.id.checkin_Layout_Prepay})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals("ORARIA\nGIORNALIERA\nFORFAIT\n", AppHarness.texts(view(R.id.checkin_RadioGroup_Fares)));

        fare(0);
        type(R.id.checkin_EditText_Targa, "AB123CD");
        type(R.id.checkin_EditText_SmsPhoneNo, "3331234567");
        view(R.id.checkin_Button_Execute).performClick();
        // The positive button confirms the check-in, and everything after reads what that
        // confirmation produced.
        answer(AlertDialog.BUTTON_POSITIVE);

        // DTTimestamp and DTBarcode are static values of the last transaction, so they are read
        // right after confirming, before any other transaction can replace them.
        String at = TcnDateTimeConversion.DTTimestamp, barcode = TcnDateTimeConversion.DTBarcode;
        // A delta of 1 minute: the barcode's time must be within a minute of now. The demo case
        // further down expects 180.
        assertEquals(0, age(barcode) / 60000.0, 1);
        // endsWith because the queue may already hold documents from earlier steps. The entry
        // ticket prints without asking, while the internal ticket waits for confirmation.
        assertTrue(queued().endsWith(at + "-TicketIn 1 false; " + at + "-InternalTicket 1 true; "));
        String ticket = read(document("TicketIn")), sms = read(document("SmsIn"));
        assertTrue(ticket.contains("TICKET INGRESSO") && ticket.contains("C1-001") && sms.contains("3331234567") && sms.contains("Codice sosta"));
        // Both the check-in record and the device counter stepping from 0 to 1 must reach the
        // server. The counter of 1 is what shows up as "C1-001".
        assertTrue(AppHarness.runUntil(() ->
                served("form-parcare-checkin-data").contains(barcode) && served("form-parcare-device-data").contains("\"fCheckInCounter\":1"), 30000));
        // The hidden code is the transaction timestamp from index 16 onward. The fare index is the
        // six-digit "000001" of ORARIA, and both amounts are stored as strings in cents.
        assertTrue(served("form-parcare-checkin-data").contains("\"fBarcode\":\"" + barcode + "\",\"fCarPlate\":\"AB123CD\",\"fCarTarget\":\"?\",\"fSmsPhoneNo\":\"3331234567\",\"fHiddenCode\":\""
                + at.substring(16) + "\",\"fCounter\":\"C1-001\",\"fFareIndex\":\"000001\",\"fFareDescription\":\"ORARIA\",\"fPrepayAmount\":\"0\",\"fPresetAmount\":\"0\""));
    }

    @Test
    public void checkInRulesSmsConfirmCounterWrapDemoDateAndPrepaidFare() throws Exception {
        // The server is started first so its data files can be edited before the app's first sync
        // reads them.
        app.startServer();
        // A counter of 999 makes the next check-in wrap, which is asserted further down as the
        // counter going to 1 and the label "C1-001".
        edit("form-parcare-device-data", "\"fCheckInCounter\":0", "\"fCheckInCounter\":999");
        edit("form-instance-user-data", "\"fCFOcheckoutwithoutin\":false", "\"fCFOcheckoutwithoutin\":true");
        // Appends a fourth fare of type Prepayed by replacing the closing bracket of the JSON
        // array, so it becomes fare index 3.
        edit("form-parcare-fare-data", "\n]", ",\n{\"_id\":\"fare-000004\",\"form\":\"form-parcare-fare-data\",\"data\":{\"_id\":\"fare-000004\",\"fIndex\":\"000004\",\"fDescription\":\"ABBONATO\",\"fType\":\"Prepayed\",\"fSortIndex\":4}}\n]");
        // The DEMO customer code is what makes the check-in dated three hours back, as asserted
        // further down.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(Shared.PREFERENCE_CUSTOMER_CODE, "DEMO").commit();
        app.startApp(app.port);
        assertTrue(AppHarness.runUntil(() -> Shared.sWelcomeModule.mVisible, 60000));
        app.licensed(30);
        checkInScreen();

        view(R.id.checkin_Button_Execute).performClick();
        // Execute with no fare chosen stops at a toast.
        assertEquals("Scegli Categoria!", ShadowToast.getTextOfLatestToast());
        fare(0);
        // An eight-digit number is rejected as too short. The first test uses ten digits, which
        // passes.
        type(R.id.checkin_EditText_SmsPhoneNo, "33312345");
        view(R.id.checkin_Button_Execute).performClick();
        assertEquals("Numero SMS troppo corto!", ShadowToast.getTextOfLatestToast());
        type(R.id.checkin_EditText_SmsPhoneNo, "");
        view(R.id.checkin_Button_Execute).performClick();
        // With an empty SMS number the Execute click ends in a dialog. Answering no saves nothing,
        // so the counter is still 999.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(999, Shared.sTableDeviceData.GetAsInteger("fCheckInCounter", 0));

        view(R.id.checkin_Button_Execute).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The counter goes from 999 to 1, not 1000, and the new record carries "C1-001".
        assertEquals(1, Shared.sTableDeviceData.GetAsInteger("fCheckInCounter", 0));
        String barcode = TcnDateTimeConversion.DTBarcode;
        assertTrue(Shared.sTableCheckInData.FindGetAsString("fBarcode", "fCounter", barcode, "").equals("C1-001"));
        // Demo: the check-in is dated 3 hours back (TcnSetDateTime takes hours).
        assertEquals(3 * 60, age(barcode) / 60000.0, 1);

        // A prepaid fare saves nothing here: its new barcode goes on to check-out.
        Shared.sCheckInModule.Show();
        fare(3);
        view(R.id.checkin_Button_Execute).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The prepaid check-in opens the check-out detail for result, passing the new barcode as
        // "CheckInBarcode".
        Intent detail = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(TcnDateTimeConversion.DTBarcode, detail.getStringExtra("CheckInBarcode"));
        assertEquals("PrepayedCheckIn", Shared.sCheckOutModule.GetSourceDevice());
        // The check-in table still holds only the earlier record, yet the counter moves on to 2,
        // so a prepaid check-in still uses a counter value.
        assertEquals(1, Shared.sTableCheckInData.GetRecordCount());
        assertEquals(2, Shared.sTableDeviceData.GetAsInteger("fCheckInCounter", 0));
    }

    @Test
    public void prepayAndPresetFareAskTheirAmountsAndPrepayAddsTheDrawerRecords() throws Exception {
        app.started().licensed(30).login("operatore", "1234");
        Shared.sCheckInModule.Show();
        // The operator sees only the plate section. The optional sections are GONE until
        // checkInScreen logs in again as the manager.
        assertEquals(View.VISIBLE, view(R.id.checkin_Layout_Targa).getVisibility());
        for (int id : new int[]{R.id.checkin_Layout_CarTarget, R.id.checkin_Layout_Sms, R.id.checkin_Button_Attachment, R.id.checkin_Layout_Prepay})
            assertEquals(View.GONE, view(id).getVisibility());
        checkInScreen();

        view(R.id.checkin_ImageView_Prepay).performClick();
        // The prepay popup starts at 5.00 €.
        assertEquals("PREPAGAMENTO 5.00€", ((TextView) popup(R.id.popup_numberinput_textview_doit)).getText().toString());
        popup(R.id.popup_numberinput_layout_doit).performClick();
        ((ViewGroup) popup(R.id.popup_icons_layout_main)).getChildAt(1).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Two confirmations follow the payment choice before the prepay amount is shown.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("5.00 €", ((TextView) view(R.id.checkin_TextView_Prepay)).getText().toString());

        fare(1);
        // GIORNALIERA has a fixed preset of 10.00 €.
        assertEquals("10.00 €", ((TextView) view(R.id.checkin_TextView_Preset)).getText().toString());
        fare(2);
        ((EditText) popup(R.id.popup_numberinput_edittext)).setText("7.5");
        popup(R.id.popup_numberinput_layout_doit).performClick();
        view(R.id.checkin_Button_Execute).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        String barcode = TcnDateTimeConversion.DTBarcode;
        assertTrue(AppHarness.runUntil(() ->
                served("form-parcare-checkin-data").contains(barcode) && served("form-parcare-drawersession-data").contains("\"fTotalAmountCode02\":500"), 30000));
        assertTrue(served("form-parcare-checkin-data").contains("\"fFareIndex\":\"000003\",\"fFareDescription\":\"FORFAIT\",\"fPrepayAmount\":\"500\",\"fPresetAmount\":\"750\""));
        // Detail records live in a form whose name ends with the drawer session index.
        String detail = served("form-parcare-drawersession-data-" + Shared.sDrawerModule.mDrawerSessionIndex);
        assertTrue(detail.contains("\"fTransactionType\":\"Prepay\"") && detail.contains("\"fTopayAmount\":500") && detail.contains("\"fPaymentName\":\"BANCOMAT\""));
        // Waits for two served form-parcare-drawerday-data files to exist.
        assertTrue(AppHarness.runUntil(() -> new File(app.work, "data").list((d, n) -> n.startsWith("form-parcare-drawerday-data")).length == 2, 30000));
    }

    @Test
    public void aFixedFareChosenAfterAnotherFaresTypedAmountKeepsItsOwnAmount() throws Exception {
        app.started().licensed(30);
        checkInScreen();
        // FORFAIT first, with its typed 7.5. Then GIORNALIERA at 456 must not inherit that amount.
        fare(2);
        ((EditText) popup(R.id.popup_numberinput_edittext)).setText("7.5");
        popup(R.id.popup_numberinput_layout_doit).performClick();
        fare(1);
        view(R.id.checkin_Button_Execute).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);

        String barcode = TcnDateTimeConversion.DTBarcode;
        assertTrue(AppHarness.runUntil(() -> served("form-parcare-checkin-data").contains(barcode), 30000));
        // Taking the text after the barcode keeps only this record's fields. It must show 1000,
        // GIORNALIERA's own amount, not 750.
        String record = served("form-parcare-checkin-data").split(barcode)[1];
        assertTrue(record, record.contains("\"fFareDescription\":\"GIORNALIERA\"") && record.contains("\"fPresetAmount\":\"1000\""));
    }

    @Test
    public void attachmentsTakePhotosAndNotesAndFollowTheTicketBarcode() throws Exception {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        app.started().licensed(30);
        checkInScreen();
        view(R.id.checkin_Button_Attachment).performClick();
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // 700 is the request code the check-in screen uses for the attachments screen.
        assertEquals(700, started.requestCode);
        // Camera and storage permissions are granted before the activity is built, so adding a
        // photo goes straight to the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, started.intent).setup().get();

        attachments.findViewById(R.id.attachment_activity_addnewtext).performClick();
        ((EditText) popup(R.id.popup_text_value2)).setText("graffio sul paraurti");
        // Adds a text note, the ".txt" row asserted at 491.
        popup(R.id.popup_text_layout_doit).performClick();
        // A cancelled shot must delete its output file, and an accepted one must keep it. That
        // leaves exactly one photo beside the note.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            attachments.findViewById(R.id.attachment_activity_addnewcamera).performClick();
            Intent camera = shadowOf(attachments).getNextStartedActivityForResult().intent;
            assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
            Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            assertTrue(new File(photo.getPath()).exists());
            shadowOf(attachments).receiveResult(camera, result, null);
            assertEquals(result == Activity.RESULT_OK, new File(photo.getPath()).exists());
        }
        ListView list = (ListView) attachments.findViewById(R.id.attachment_ListView_Main);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHarness.texts(list.getAdapter().getView(0, null, list)).contains(".txt\ntxt\n"));
        assertTrue(AppHarness.texts(list.getAdapter().getView(1, null, list)).contains(".jpg\njpg\n"));
        // The check-in button's text is the number of attachments.
        assertEquals("2", ((TextView) view(R.id.checkin_Button_Attachment)).getText().toString());
        attachments.finish();
        // Returns to the main activity the way the platform would after the attachments screen
        // closes.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        fare(0);
        view(R.id.checkin_Button_Execute).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // After check-in, each folder named after the new barcode holds one file, and the
        // "000000000000" text folder is gone.
        assertEquals(1, new File(AttachmentsActivity.TextBaseFolder + TcnDateTimeConversion.DTBarcode).list().length);
        assertEquals(1, new File(AttachmentsActivity.ImagesBaseFolder + TcnDateTimeConversion.DTBarcode).list().length);
        assertFalse(new File(AttachmentsActivity.TextBaseFolder + "000000000000").exists());
    }
}
