/*
 * Robolectric tests for check-out, bonds and the shopping cart, starting from a logged-in manager
 * with an open drawer. Screens are reached through the navigation menu. Each detail activity is
 * built from the intent MainActivity started, and its result code is fed back to MainActivity by
 * hand. The open helper records that intent in started, and closed uses it, so each closed call
 * needs an open before it. Popup helpers act on the latest AlertDialog, and every click is
 * followed by a short wait so posted work runs. Served JSON has its spaces removed and double
 * quotes turned to single quotes, so expected strings need no escapes.
 */
package application.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import application.common.AppHarness;
import application.common.R;
import application.common.Shared;
import application.fares.FaresClass;
import application.shoppingcart.ShoppingCartModuleDetail;
import solraren.library.utility.TcnDateTimeConversion;

/** Check-out list and detail, bonds and the shopping cart, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CheckOutTest {
    private static final int CHECKIN = R.id.nav_TagSelGRdrawergroupTagSelIDcheckinTagSelDOcheckin;
    private static final int CHECKOUT = R.id.nav_TagSelGRdrawergroupTagSelIDcheckoutTagSelDOcheckout;
    private static final int CART = R.id.nav_TagSelGRdrawergroupTagSelIDshoppingcartTagSelDOshoppingcart;
    private final AppHarness app = new AppHarness();
    /**
     * Set by open() and read by closed(): the intent MainActivity used to start the detail now on
     * screen.
     */
    private IntentForResult started;

    @After
    public void stop() { app.stop(); }

    private String served(String form) {
        try {
            // A missing file gives "" so runUntil can poll before the first sync writes it.
            return new String(Files.readAllBytes(new File(app.work, "data/" + form + ".json").toPath()), StandardCharsets.UTF_8).replace(" ", "").replace('"', '\'');
        } catch (Exception e) { return ""; }
    }

    private void start() throws Exception {
        app.started().licensed(30).login("gestore", "9876");
        // Check-in and check-out need an open drawer. Without one, BarcodeSearch returns -4, as
        // the search test shows.
        Shared.sDrawerModule.DoOpen();
    }

    /** Checks a vehicle in from the check-in screen; returns its barcode. */
    private String checkIn(String plate, int fare, boolean prepay) throws Exception {
        nav(CHECKIN);
        ((EditText) app.activity.findViewById(R.id.checkin_EditText_Targa)).setText(plate);
        RadioGroup fares = (RadioGroup) app.activity.findViewById(R.id.checkin_RadioGroup_Fares);
        fares.check(fares.getChildAt(fare).getId());
        // Prepays 5 with the first payment method, then answers the two confirmations the prepay
        // asks for.
        if (prepay) {
            click(app.activity, R.id.checkin_ImageView_Prepay);
            enter("5");
            pick(0);
            yes();
            yes();
        }
        click(app.activity, R.id.checkin_Button_Execute);
        yes();
        String barcode = TcnDateTimeConversion.DTBarcode;
        // A condition that never holds makes runUntil wait its whole 1.1 s. Barcodes have
        // one-second resolution (yyMMddHHmmss), so two check-ins in the same second would share a
        // barcode.
        AppHarness.runUntil(() -> false, 1100);
        return barcode;
    }

    private void nav(int id) throws Exception {
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Waits 200 ms so work posted by the last action can run before the next assertion.
     */
    private static void idle() throws Exception { AppHarness.runUntil(() -> false, 200); }

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void yes() throws Exception { answer(AlertDialog.BUTTON_POSITIVE); }

    private static void answer(int button) throws Exception {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Row i of the latest icon or text-value popup. */
    private static void pick(int i) throws Exception {
        View rows = dialog().findViewById(R.id.popup_icons_layout_main);
        // Fare, payment and bond choices use the icon popup, and other lists use the text-value
        // popup.
        if (rows == null) rows = dialog().findViewById(R.id.popup_textvalue_layout_main);
        ((ViewGroup) rows).getChildAt(i).performClick();
        idle();
    }

    /** Types into the latest number or text popup and confirms. */
    private static void enter(String value) throws Exception {
        View number = dialog().findViewById(R.id.popup_numberinput_edittext);
        ((EditText) (number != null ? number : dialog().findViewById(R.id.popup_text_value1))).setText(value);
        // The confirm button must belong to whichever popup was found, a number input or a text
        // input.
        dialog().findViewById(number != null ? R.id.popup_numberinput_layout_doit : R.id.popup_text_layout_doit).performClick();
        idle();
    }

    private <T extends Activity> T open(Class<T> type) {
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // Fails early if MainActivity started a different screen than the one the test expects.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** The detail's result back to MainActivity. */
    private void closed(Activity detail) throws Exception {
        // Hands the detail's own result code to MainActivity, as the platform would when the
        // detail finishes.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), null);
        idle();
    }

    /** The zxing camera scan started by the button; its result goes to MainActivity. */
    private void scan(int button, String contents) throws Exception {
        click(app.activity, button);
        IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        // "SCAN_RESULT" is the extra a zxing scan returns its text in.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    private static String shown(Activity a) { return AppHarness.texts(a.findViewById(android.R.id.content)); }

    private static void shows(Activity a, String... lines) {
        // The trailing newline keeps an expected line from matching the start of a longer one, so
        // "€ 1.5" would not match "€ 1.50".
        for (String line : lines) assertTrue(shown(a), shown(a).contains(line + "\n"));
    }

    private static void tap(Activity a, int list, int row) {
        shadowOf((ListView) a.findViewById(list)).performItemClick(row);
    }

    private void sale(int item) throws Exception {
        ShoppingCartModuleDetail cart = open(ShoppingCartModuleDetail.class);
        click(cart, R.id.ShoppingCartDetailButtonExecute);
        // Execute with no item chosen is refused with a toast.
        assertEquals("Seleziona Articolo ...", ShadowToast.getTextOfLatestToast());
        tap(cart, R.id.ShoppingCartDetailListView, item);
        click(cart, R.id.ShoppingCartDetailButtonExecute);
        yes();
        // A confirmed sale closes the cart screen.
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aVehicleGivenASaleAndCheckedOutLandsOnTheStandInWithItsTotals() throws Exception {
        start();
        // Fare 1 is GIORNALIERA, a fixed 10.00.
        String barcode = checkIn("AB123CD", 1, false);   // GIORNALIERA: fixed 10.00

        nav(CART);
        // Scanning the barcode on the cart screen ties the sales that follow to this vehicle.
        scan(R.id.shoppingcart_ImageButton_Scanner, barcode);
        sale(0);                                          // LAVAGGIO 10.00
        nav(CART);
        // The second sale starts from the vehicle's row in the cart list rather than from a new
        // scan.
        tap(app.activity, R.id.shoppingcart_ListView_Main, 0);
        sale(1);                                          // ACQUA 1.00
        assertTrue(AppHarness.runUntil(() -> served("form-parcare-checkin-data").contains("'fItemDescription':'ACQUA'"), 20000));

        CheckOutModuleDetail detail = firstOfTheList("AB123CD");
        // 10.00 fare + 11.00 cart (10.00 + 1.00) = 21.00 to pay.
        shows(detail, "Tariffa\n€ 10.00\nCarrello\n€ 11.00\nDa pagare\n€ 21.00");
        click(detail, R.id.CheckOutDetailimageViewShoppingCart);
        pick(1);
        yes();                                            // ACQUA taken off the cart
        // Removing ACQUA takes 1.00 off: 21.00 − 1.00 = 20.00.
        shows(detail, "Da pagare\n€ 20.00");

        click(detail, R.id.CheckOutDetailButtonExecute);
        pick(0);                                          // CONTANTI
        yes();
        yes();
        // After the payment choice and two confirmations, the detail finishes.
        assertTrue(detail.isFinishing());
        closed(detail);
        assertTrue(Shared.sWelcomeModule.mVisible);

        // Once the check-out syncs, the check-in form is an empty array.
        assertTrue(AppHarness.runUntil(() -> served("form-parcare-checkin-data").equals("[]\n"), 20000));
        // 2000 = 1000 fare + 1000 sale, all under code 01, the cash payment picked above.
        assertTrue(served("form-parcare-drawersession-data").contains("'fDetailRecordCounter':1,'fTotalAmount':2000,'fTotalFareAmount':1000,'fTotalSaleAmount':1000,'fTotalAmountCode01':2000"));
        assertTrue(served("form-parcare-drawersession-data-000001").contains("'fTopayAmount':2000,'fCheckIn'"));
        // Monthly forms are named with MM-yyyy of the current date.
        String month = new java.text.SimpleDateFormat("MM-yyyy").format(new java.util.Date());
        assertTrue(served("form-parcare-drawercheckout-data-" + month).contains("'fBarcode':'" + barcode + "'"));
        assertTrue(served("form-parcare-drawerday-data-" + month).contains("'fTotalAmount':2000"));
        String docs = String.join(",", new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, "PrinDire").list());
        assertTrue(docs, docs.contains("-TicketOut") && docs.contains("-SaleReceipt"));
        // Each sale receipt written to PrinDire must lack the discount field.
        for (String doc : docs.split(","))   // a sale gives no discount
            if (doc.contains("-SaleReceipt")) assertFalse(doc, new String(Files.readAllBytes(new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, "PrinDire/" + doc).toPath()), StandardCharsets.UTF_8).contains("fDiscountAmount"));
    }

    private CheckOutModuleDetail firstOfTheList(String plate) throws Exception {
        nav(CHECKOUT);
        tap(app.activity, R.id.checkout_ListView_Main, 0);
        return detailOf(plate);
    }

    private CheckOutModuleDetail detailOf(String plate) throws Exception {
        CheckOutModuleDetail detail = open(CheckOutModuleDetail.class);
        shows(detail, plate);
        return detail;
    }

    @Test
    public void theListAndEveryCodeEntryOpenTheDetailOfTheVehicle() throws Exception {
        start();
        String first = checkIn("ZZ999ZZ", 0, false);
        checkIn("AA111AA", 0, false);
        File hourlyRows = new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, "ParcareLive/Fare/Data-000001.json");
        // Waits for the fare detail file, since an hourly fare's amount depends on it.
        assertTrue(AppHarness.runUntil(hourlyRows::exists, 20000));   // fare details synced at start

        nav(CHECKOUT);
        // Both check-ins appear in the list.
        assertEquals(2, ((ListView) app.activity.findViewById(R.id.checkout_ListView_Main)).getAdapter().getCount());
        RadioGroup sort = (RadioGroup) app.activity.findViewById(R.id.checkout_RadioGroup_Ordinamento);
        // Sorting by plate puts AA111AA first even though it was checked in second.
        sort.check(sort.getChildAt(3).getId());           // by plate
        tap(app.activity, R.id.checkout_ListView_Main, 0);
        CheckOutModuleDetail detail = detailOf("AA111AA");
        // An hourly vehicle checked in moments ago owes nothing yet.
        shows(detail, "Tariffa\n€ 0.00");
        closed(detail);

        nav(CHECKOUT);
        EditText filter = (EditText) app.activity.findViewById(R.id.checkout_EditText_FiltroScanner);
        filter.setText(first);
        // An editor action on the filter field runs the search for the typed barcode.
        filter.onEditorAction(EditorInfo.IME_NULL);
        closed(detailOf("ZZ999ZZ"));

        nav(CHECKOUT);
        scan(R.id.checkout_ImageButton_Scanner, first);
        closed(detailOf("ZZ999ZZ"));

        nav(CHECKOUT);
        click(app.activity, R.id.checkout_ImageButton_HiddenCode);
        // The hidden code of the first vehicle, read from the check-in table, also opens its
        // detail.
        enter(Shared.sTableCheckInData.FindGetAsString("fBarcode", "fHiddenCode", first, ""));
        closed(detailOf("ZZ999ZZ"));

        assertTrue(Shared.sWelcomeModule.mVisible);
        // A CRLF-terminated line from the scanner driver opens the detail even from Welcome,
        // switching to the check-out screen.
        Shared.sTcnScannerDriver.OnRxMessage(first + "\r\n");   // scanner device
        detailOf("ZZ999ZZ");
        assertTrue(Shared.sCheckOutModule.mVisible);
    }

    @Test
    public void barcodeSearchRefusesWithoutUserDrawerOrCheckIn() throws Exception {
        app.started().licensed(30);
        CheckOutModuleClass module = Shared.sCheckOutModule;
        // -5: no user is logged in.
        assertEquals(-5, module.BarcodeSearch("000000000000", 0));
        app.login("gestore", "9876");
        assertEquals(-4, module.BarcodeSearch("000000000000", 0));   // closed drawer: no drawer user
        Shared.sDrawerModule.DoOpen();
        String barcode = checkIn("AB123CD", 0, false);
        // -2 both for a barcode cut to 11 characters and for one that matches no check-in, and
        // neither opens the detail.
        assertEquals(-2, module.BarcodeSearch(barcode.substring(0, 11), 0));
        assertEquals(-2, module.BarcodeSearch("000101000000", 0));
        assertFalse(module.mCheckOutDetailShow);
        // 0: only the first 12 characters are compared, so extra trailing digits still find the
        // vehicle.
        assertEquals(0, module.BarcodeSearch(barcode + "123", 0));   // a longer scan matches on 12
        assertEquals(barcode, detailOf("AB123CD").getIntent().getStringExtra("CheckInBarcode"));
    }

    private static int fare(FaresClass.Fare fare, int minutesAgo) {
        // The start is set minutesAgo minutes plus 5 s back, so the elapsed time is just over the
        // whole minutes. Calcola gives the amount in cents.
        fare.Preset(TcnDateTimeConversion.TcnDateTimeToTimestamp(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L - 5000)), 0);
        return fare.Calcola();
    }

    @Test
    public void fareRulesAndTheAmountsToPay() throws Exception {
        start();
        FaresClass.Fare hourly = Shared.sFaresObj.FaresList.get(0);   // Step 60' 2.00, Loop 60' 1.50
        // Polls until the hourly fare answers 0 at zero minutes, which means its detail rows have
        // been synced.
        assertTrue(AppHarness.runUntil(() -> fare(hourly, 0) == 0, 20000));   // detail rows synced
        assertEquals(200, fare(hourly, 50));
        // 61 minutes: the first hour gives 200, and the started second hour adds 150, so 350. At
        // 179 minutes the third hour adds another 150, giving 500.
        assertEquals(350, fare(hourly, 61));                        // a started hour counts whole
        assertEquals(500, fare(hourly, 179));

        // GIORNALIERA at 10.00 with 5.00 prepaid, so 5.00 is left to pay.
        checkIn("AB123CD", 1, true);                                  // 10.00 a day, 5.00 prepaid
        CheckOutModuleDetail detail = firstOfTheList("AB123CD");
        shows(detail, "Prepagato\n€ 5.00", "Da pagare\n€ 5.00");
        View toPay = detail.findViewById(R.id.CheckOutDetailimageViewToPay);
        toPay.performClick();
        pick(1);
        // 7.5 is typed as a discount, but only the 5.00 still due is taken off.
        enter("7.5");                                                 // discount capped at the 5.00 due
        shows(detail, "Sconto\n-€ 5.00", "Da pagare\n€ 0.00");
        toPay.performClick();
        pick(0);
        enter("1.5");
        // The discount stays and the surcharge adds to it: 10.00 − 5.00 prepaid − 5.00 discount +
        // 1.50 = 1.50.
        shows(detail, "Maggiorazione\n+€ 1.50", "Da pagare\n€ 1.50");

        click(detail, R.id.CheckOutDetailImageViewFare);
        pick(0);                                                      // hourly: nothing due yet
        // Switching to the hourly fare just after check-in makes the fare, and what is due, 0.00.
        shows(detail, "Tariffa\n€ 0.00", "Da pagare\n€ 0.00");
        click(detail, R.id.CheckOutDetailimageViewCarPlate);
        enter("XY987WZ");
        shows(detail, "XY987WZ");
        // The edited plate is saved to the check-in record and reaches the server.
        assertTrue(AppHarness.runUntil(() -> served("form-parcare-checkin-data").contains("'fCarPlate':'XY987WZ'"), 20000));
    }

    @Test
    public void anActiveBondFromTheBondTableLowersTheAmountToPay() throws Exception {
        start();
        checkIn("AB123CD", 1, false);
        CheckOutModuleDetail detail = firstOfTheList("AB123CD");
        View toPay = detail.findViewById(R.id.CheckOutDetailimageViewToPay);
        toPay.performClick();
        pick(2);                                                      // CONVENZIONE
        // The bond table offers exactly one bond.
        assertEquals("CONVENZIONE HOTEL\n", AppHarness.texts(dialog().findViewById(R.id.popup_icons_layout_main)));
        pick(0);
        yes();
        // The bond takes 2.00 off the 10.00 daily fare, leaving 8.00.
        shows(detail, "Convenzione\n-€ 2.00", "Da pagare\n€ 8.00");
        toPay.performClick();
        pick(2);
        pick(0);
        // Choosing the same bond again and answering no removes it, so the full 10.00 is due and
        // the line disappears.
        answer(AlertDialog.BUTTON_NEGATIVE);
        shows(detail, "Da pagare\n€ 10.00");
        assertFalse(shown(detail).contains("Convenzione"));
    }
}
