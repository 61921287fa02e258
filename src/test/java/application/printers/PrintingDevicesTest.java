package application.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import application.checkout.CheckOutModuleDetail;
import application.common.AppHarness;
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;

import com.sun.net.httpserver.HttpServer;
import com.zj.btsdk.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import solraren.library.android.generic.TcnRunnable;
import solraren.library.device.TcnDeviceSetupActivity;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

/** Printing, device setup, scanner, line display, register, SMS, archive and reprint from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PrintingDevicesTest {
    private final AppHarness app = new AppHarness();
    private ServerSocket printer, register;

    @Before
    public void start() throws Exception {
        // A started process has no drivers yet; this JVM still holds those of the test before.
        Shared.sTcnPrinterDriver = Shared.sTcnDisplayDriver = Shared.sTcnRegisterDriver = Shared.sTcnScannerDriver = null;
        Shared.sParcareDocumentDriver = null;
        Shared.mSmsDriver = null;
        BluetoothAdapter.getDefaultAdapter().enable();
        printer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        register = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        app.started().licensed(30).login("gestore", "9876");
    }

    @After
    public void stop() throws Exception {
        app.stop();
        printer.close();
        register.close();
    }

    /** A Bluetooth address a test: what is written to an address is kept for the whole run. */
    private static String mac(int n) { return "00:11:22:33:44:0" + n; }

    private static String bt(int n) { return new String(BluetoothService.written(mac(n))); }

    /** Stores pairings in the device status as the setup activity does, then starts as the next start does. */
    private void paired(String... driverAndPairing) throws Exception {
        for (int i = 0; i < driverAndPairing.length; i += 2)
            Shared.sTableDeviceStatus.SetChange("fDrivers.f" + driverAndPairing[i] + ".fPaired", driverAndPairing[i + 1], true);
        for (TcnRunnable r : new TcnRunnable[]{Shared.sTcnPrinterDriver, Shared.sParcareDocumentDriver, Shared.sTcnDisplayDriver, Shared.sTcnRegisterDriver, Shared.sTcnScannerDriver}) r.Stop();
        Shared.sTcnPrinterDriver = Shared.sTcnDisplayDriver = Shared.sTcnRegisterDriver = Shared.sTcnScannerDriver = null;
        Shared.sParcareDocumentDriver = null;
        MainActivity.SharedObj.PresetApplication(true);
        assertTrue(AppHarness.runUntil(() -> !Shared.sTcnPrinterDriver.IsUsed() || Shared.sTcnPrinterDriver.IsConnected(), 30000));
    }

    /** A device on a local socket: keeps what it gets and answers a request with a reply. */
    private static ByteArrayOutputStream device(ServerSocket server, String request, String reply) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        new Thread(() -> {
            while (!server.isClosed()) try (Socket s = server.accept()) {
                byte[] b = new byte[1024];
                for (int n; (n = s.getInputStream().read(b)) > 0; ) {
                    got.write(b, 0, n);
                    if (new String(b, 0, n).contains(request)) s.getOutputStream().write(reply.getBytes());
                }
            } catch (Exception e) { }
        }).start();
        return got;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) { return (T) app.activity.findViewById(id); }

    private void nav(int id) { ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity started for this request code. */
    private Intent started(int code) throws Exception {
        Intent[] found = {null};
        assertTrue(AppHarness.runUntil(() -> {
            for (IntentForResult r; (r = shadowOf(app.activity).getNextStartedActivityForResult()) != null; ) if (r.requestCode == code) found[0] = r.intent;
            return found[0] != null;
        }, 30000));
        return found[0];
    }

    /** A check-in on its screen: first fare, plate, SMS number, and a prepay of 5.00 in cash. */
    private void checkIn(String plate, String sms, boolean prepay) {
        Shared.sCheckInModule.Show();
        ((RadioGroup) view(R.id.checkin_RadioGroup_Fares)).getChildAt(0).performClick();
        ((EditText) view(R.id.checkin_EditText_Targa)).setText(plate);
        ((EditText) view(R.id.checkin_EditText_SmsPhoneNo)).setText(sms);
        if (prepay) {
            view(R.id.checkin_ImageView_Prepay).performClick();
            dialog().findViewById(R.id.popup_numberinput_layout_doit).performClick();
            ((ViewGroup) dialog().findViewById(R.id.popup_icons_layout_main)).getChildAt(0).performClick();
            yes();
            yes();
        }
        view(R.id.checkin_Button_Execute).performClick();
        yes();
    }

    private static File files(String path) { return new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath, path); }

    @Test
    public void drawerStatePrintsOnTheBluetoothPrinterAndOldDocumentsArePurged() throws Exception {
        paired("Printer", "ESCPO-" + mac(1));
        File old = files("PrinDire/20000101-000000-000-Drawer.json");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        nav(R.id.nav_TagSelIDdrawerTagSelDOdrawer);
        Shared.sDrawerModule.DoOpen();
        view(R.id.drawer_Button_StampaStato).performClick();
        yes();
        assertTrue(AppHarness.runUntil(() -> bt(1).endsWith(" \n \n\u001bi"), 30000));
        assertTrue(bt(1).startsWith("\u001b!8\u001ba\u0001PARCHEGGIO DEMO\r\u001b!\u0000"));
        assertTrue(bt(1).contains("\u001b!\bSTATO CASSA\r\u001ba\u0000Sessione: 000001\rOperatore: Gestore\r"));
        assertTrue(AppHarness.runUntil(() -> !old.exists(), 30000));
        assertEquals(1, old.getParentFile().list().length);
    }

    @Test
    public void documentLayoutFollowsTypesFiltersConditionsVariablesAndTables() throws Exception {
        paired("Printer", "ESCPO-" + mac(2));
        String[][] lines = {{"Rules", "%#IFPlate#%ENDIFTarga %#Plate#%", "[H2]", "", "1"},
                {"Rules,Other", "Modo %#Mode#% di EUR %#Total#%", "[B1][J2]", "Mode=1;Mode=2", "2"}, {"Rules", "Solo modo uno", "", "Mode=1", "3"},
                {"Rules", "Ignoto %#Nope#%", "[B0][J0]", "", "4"}, {"Rules", "[DRAWER-PAYMENTS]", "", "", "5"}, {"Rules", "%#BCodeB#%", "", "", "6"},
                {"Rules", "Senza targa", "", "Plate=", "7"}};
        for (String[] line : lines) Shared.sTablePrinterData.AddRecord(new String[]{"fType", "fLine", "fCtrl", "fFilter", "fSortIndex"}, line, false);
        File detail = files("ParcareHistory/DrawerSession/Data-999999.json");
        detail.getParentFile().mkdirs();
        Files.write(detail.toPath(), ("[{'_id':'1','data':{'fCheckOut':{'fPaymentName':'CONTANTI','fTopayAmount':500}}},"
                + "{'_id':'2','data':{'fCheckOut':{'fPaymentName':'CARTA','fTopayAmount':1250}}},"
                + "{'_id':'3','data':{'fCheckOut':{'fPaymentName':'CONTANTI','fTopayAmount':250}}}]").replace('\'', '"').getBytes());
        ParcareDocument document = new ParcareDocument(null);
        for (String[] v : new String[][]{{"fPlate", "?"}, {"fMode", "2"}, {"fTotal", TcnEuroConversion.TcnLongIntToEuroCent(1250)}, {"fCode", "261216101112"}})
            document.mVariables.Add(v[0], v[1]);
        document.mTypeToPrint = "Rules";
        document.mTableToPrintFileSuffix = "999999";
        Shared.sParcareDocumentDriver.AddDocItem(document.DoCreatePrintDocument(), 1, false, false);
        assertTrue(AppHarness.runUntil(() -> bt(2).endsWith(" \n \n\u001bi"), 30000));
        assertEquals("\u001b!\b\u001ba\u0002Modo 2 di EUR 12.50\r\u001b!\u0000\u001ba\u0000Ignoto \r  CONTANTI               7.50\n  CARTA                 12.50\n\r"
                + "\u001dh\u007f\u001dH\u0002\u001dkF\f261216101112\0\0\0\0\u001b!8\u001ba\u0001PARCHEGGIO DEMO\r\u001b!\u0000\r \n \n\u001bi", bt(2));
    }

    @Test
    public void deviceSetupFromTheInfoPagePairsDevicesTakenAtTheNextStart() throws Exception {
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac(3));
        shadowOf(bonded).setName("Bluetooth Printer");
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac(6));   // bonded, with no name: left out
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.LinkedHashSet<>(java.util.Arrays.asList(unnamed, bonded)));
        shadowOf(app.activity).clickMenuItem(R.id.action_info_status);
        view(R.id.Module_Info_Button_Action0).performClick();
        Intent intent = started(503);
        TcnDeviceSetupActivity setup = Robolectric.buildActivity(TcnDeviceSetupActivity.class, intent).setup().get();
        ((ListView) setup.findViewById(R.id.device_setup_activity_ListView_Main)).performItemClick(null, 0, 0);
        yes();
        assertTrue(setup.isFinishing());
        assertEquals("ESCPO-" + mac(3), Shared.sTableDeviceStatus.GetAsString("fDrivers.fPrinter.fPaired"));
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(Shared.sWelcomeModule.mVisible);
        paired();
        Shared.sDrawerModule.DoStampaStato("000001");
        assertTrue(AppHarness.runUntil(() -> bt(3).contains("STATO CASSA"), 30000));
        // A register on the network asks for its address and port.
        view(R.id.Module_Info_Button_Action3).performClick();
        setup = Robolectric.buildActivity(TcnDeviceSetupActivity.class, started(504)).setup().get();
        ((ListView) setup.findViewById(R.id.device_setup_activity_ListView_Main)).performItemClick(null, 0, 0);
        ((EditText) dialog().findViewById(R.id.popup_netip_edittext_address)).setText("127.0.0.1");
        ((EditText) dialog().findViewById(R.id.popup_netip_edittext_port)).setText("9100");
        dialog().findViewById(R.id.popup_netip_imageview_doit).performClick();
        assertEquals("NEVAD-127.0.0.1:9100", Shared.sTableDeviceStatus.GetAsString("fDrivers.fRegister.fPaired"));
    }

    @Test
    public void scannerCodesGoToTheCartTheCheckOutAndTheOpenDetailWhileTheDisplayShowsItsLines() throws Exception {
        paired("Scanner", "SBRCO-" + mac(4), "Display", "ICD20-" + mac(5));
        assertTrue(AppHarness.runUntil(() -> bt(5).contains("\u001bU     Benvenuti      \u001bD"), 30000));
        Shared.sDrawerModule.DoOpen();
        checkIn("AB123CD", "", false);
        byte[] code = (TcnDateTimeConversion.DTBarcode + "\r\n").getBytes();
        assertTrue(AppHarness.runUntil(() -> Shared.sTableCheckInData.GetRecordCount() == 1, 30000));
        Shared.sShoppingCartModule.Show();
        BluetoothService.received(mac(4), code);
        started(900);
        app.activity.Welcome();
        BluetoothService.received(mac(4), "città\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));   // a letter of two bytes
        assertTrue(AppHarness.runUntil(() -> "Codice Non Valido!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30000));
        BluetoothService.received(mac(4), code);
        Intent detail = started(201);
        assertEquals(TcnDateTimeConversion.DTBarcode, detail.getStringExtra("CheckInBarcode"));
        Robolectric.buildActivity(CheckOutModuleDetail.class, detail).setup();
        assertTrue(bt(5).contains("\u001bU  Totale da pagare  \u001bD"));
        BluetoothService.received(mac(4), code);
        assertTrue(AppHarness.runUntil(() -> {
            Intent next = shadowOf(app.activity).getNextStartedActivity();
            return next != null && next.getBooleanExtra("rescan", false);
        }, 30000));
    }

    @Test
    public void aPrepaidCheckInReachesTheNetworkRegisterAndPrinterAndIsSpoken() throws Exception {
        ByteArrayOutputStream ticket = device(printer, "\u0000", ""), receipt = device(register, "K89F", String.format("%039d", 0));
        paired("Printer", "ESCPO-127.0.0.1:" + printer.getLocalPort(), "Register", "NEVAD-127.0.0.1:" + register.getLocalPort(), "Display", "TTS-DEV");
        assertTrue(AppHarness.runUntil(() -> receipt.toString().contains("K89F") && !Shared.sTcnRegisterDriver.IsError(), 30000));
        Shared.sDrawerModule.DoOpen();
        checkIn("AB123CD", "", true);
        assertEquals("Pagare 5 Euro", shadowOf(Shared.sTextToSpeech).getLastSpokenText());
        assertTrue(AppHarness.runUntil(() -> receipt.toString().contains("K89F\"SOSTA\"5001R5001TK89F"), 30000));
        assertTrue(AppHarness.runUntil(() -> ticket.toString().contains("Targa: AB123CD\rPrepagato: EUR 5.00\r"), 30000));
    }

    @Test
    public void syncroRegisterReceiptsArePostedFromTheirBuffer() throws Exception {
        StringBuffer posted = new StringBuffer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        http.createContext("/", x -> {
            posted.append(x.getRequestMethod()).append(' ').append(new String(x.getRequestBody().readAllBytes()));
            x.sendResponseHeaders(200, 0);
            x.close();
        });
        http.start();
        paired("Register", "SYNCR-127.0.0.1:" + http.getAddress().getPort());
        Shared.sDrawerModule.DoOpen();
        checkIn("", "", true);
        assertTrue(AppHarness.runUntil(() -> files("BufferSyncroDevice").list().length == 0, 30000));
        http.stop(0);
        assertTrue(posted.toString(), posted.toString().matches("POST InstanceId=NONE&Timestamp=\\d{8}-\\d{6}-\\d{3}&DeviceType=Register"
                + "&DeviceId=000000&DeviceMessage=\"SOSTA\"5001R5001TK89F"));
    }

    @Test
    public void theSmsOfACheckInIsSentAndNotified() throws Exception {
        Shared.sDrawerModule.DoOpen();
        checkIn("", "3331234567", false);
        Intent sms = started(800);
        assertEquals("3331234567", sms.getStringExtra("fSmsPhoneNo"));
        assertTrue(sms.getStringExtra("SmsText").matches("Parcheggio Demo: ingresso \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\nCodice sosta \\d{3}\n"));
        assertEquals(1, shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(String.join(",", files("PrinDire").list()).contains("Sms"));
    }

    @Test
    public void archiveReprintsADrawerSessionAndPrintsTheVehiclesPresentWithItsRights() throws Exception {
        paired("Printer", "ESCPO-" + mac(6));
        Shared.sDrawerModule.DoOpen();
        Shared.sDrawerModule.DoClose();
        nav(R.id.nav_TagSelIDarchiveTagSelDOarchive);
        view(R.id.archive_Button_PrintDrawers).performClick();
        ListView sessions = view(R.id.archive_ListView_Data);
        assertEquals(1, sessions.getAdapter().getCount());
        sessions.performItemClick(null, 0, 0);
        yes();
        assertTrue(AppHarness.runUntil(() -> bt(6).contains("STATO CASSA\r\u001ba\u0000Sessione: 000001\r"), 30000));
        view(R.id.archive_Button_PrintCheckin).performClick();
        yes();
        assertTrue(AppHarness.runUntil(() -> bt(6).contains("VEICOLI PRESENTI"), 30000));
        app.login("operatore", "1234");
        nav(R.id.nav_TagSelIDarchiveTagSelDOarchive);
        assertEquals(View.GONE, view(R.id.archive_Layout_PrintDrawers).getVisibility());
        assertEquals(View.GONE, view(R.id.archive_Layout_PrintCheckin).getVisibility());
    }

    @Test
    public void reprintListsTheDocumentsAndQueuesTheChosenOneAgain() throws Exception {
        paired("Printer", "ESCPO-" + mac(7));
        Shared.sDrawerModule.DoOpen();
        Shared.sDrawerModule.DoStampaStato("");
        assertTrue(AppHarness.runUntil(() -> bt(7).contains("STATO CASSA"), 30000));
        nav(R.id.nav_TagSelIDprinterreprintTagSelDOprinterreprint);
        ParcareDocumentReprintActivity reprint = Robolectric.buildActivity(ParcareDocumentReprintActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup().get();
        ListView documents = reprint.findViewById(R.id.printer_reprint_ListView_Main);
        assertEquals(1, documents.getAdapter().getCount());
        documents.performItemClick(null, 0, 0);
        yes();
        assertTrue(reprint.isFinishing());
        assertTrue(AppHarness.runUntil(() -> bt(7).indexOf("STATO CASSA") != bt(7).lastIndexOf("STATO CASSA"), 30000));
    }
}
