/*
 * Exercises the toolbar options menu and the screens it opens: info pages, preferences, clear-data
 * and update actions, debug, web-client and local-server screens. It also covers the remote
 * commands and batch actions the app reads from the data server. Tests fire menu items with
 * performIdentifierAction, type into popups with confirm(), and read results through texts() of
 * the drawer layout or rows() of the info list. Server-side input is injected by rewriting the
 * served JSON with serve(), and the app's refresh or sync then picks it up. Results are polled
 * with until(), and freshProcess resets statics shared by the tests of one class.
 */
package application.options;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import application.common.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import solraren.library.android.generic.TcnApplication;
import solraren.library.memdatabase.TcnDriverTable.TcnDriverTableStatus;

/** Options menu, info and debug pages, local server for slaves, remote commands and batch actions. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    /**
     * DEV and ACT are the form names of the device and batch-action tables. DATE matches a
     * timestamp line: two, two and four digits, a space, hours and minutes, then a newline.
     */
    private static final String DEV = "form-parcare-device-data", ACT = "form-instance-action-data", DATE = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\n";
    private final AppHarness app = new AppHarness();
    /**
     * The resource-changed header from the last http() call, which a following request sends back.
     */
    private String rc;

    @After public void stop() { app.stop(); }

    /** Statics a new process starts without (the tests of a class share one). */
    @Before
    public void freshProcess() {
        // Replacing LoggedUser drops the login and rights of an earlier test in the same class.
        TcnApplication.LoggedUser = new TcnApplication.TcnLoggedUser();
        Shared.sAppModuleServerObj = null;
    }

    /**
     * The full set-up most tests need: server, app, a licence valid for 30 days, and Gestore
     * logged in.
     */
    private void gestore() throws Exception { app.started().licensed(30).login("gestore", "9876"); }
    private static boolean welcome() { return Shared.sWelcomeModule.mVisible; }
    private static boolean startup() { return Shared.sStartupModule.mVisible; }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static boolean until(BooleanSupplier c) throws InterruptedException { return AppHarness.runUntil(c, 60000); }
    private Toolbar bar() { return (Toolbar) app.activity.findViewById(R.id.toolbar); }
    /**
     * Idles before the action so pending menu updates are applied, and after it so the work the
     * action posts is run.
     */
    private void menu(int id) { idle(); bar().getMenu().performIdentifierAction(id, 0); idle(); }
    private String screen() { return AppHarness.texts(app.activity.findViewById(R.id.drawer_layout)); }
    private boolean shown(int id) { return app.activity.findViewById(id).getVisibility() == View.VISIBLE; }
    /**
     * The decor view of the newest dialog, so views inside popups can be found by id.
     */
    private View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    private static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }
    private void button(int id) { click(app.activity.findViewById(R.id.drawer_layout), id); }
    /**
     * Types the text into the popup's field, then clicks its OK button in the same newest dialog.
     */
    private void confirm(int field, String text, int ok) { ((EditText) dialog().findViewById(field)).setText(text); click(dialog(), ok); }
    /**
     * Opening and closing the overflow gives the activity a chance to update its items before the
     * visibility of Preferences is read.
     */
    private boolean prefsShown() {
        bar().showOverflowMenu();
        idle();
        bar().hideOverflowMenu();
        return bar().getMenu().findItem(R.id.action_preferences).isVisible();
    }

    /**
     * Builds each row's view from the adapter and replaces its first newline with "=", giving one
     * "Name=Value\n" line per row such as "Description=Cassa 1\n". When the list is not shown, the
     * result is "".
     */
    private String rows() {
        ListView l = (ListView) app.activity.findViewById(R.id.Module_Info_ListView_Main);
        String s = "";
        for (int i = 0; l.isShown() && i < l.getAdapter().getCount(); i++) s += AppHarness.texts(l.getAdapter().getView(i, null, l)).replaceFirst("\n", "=");
        return s;
    }

    /**
     * A missing or unreadable file reads as "", so polling conditions simply stay false.
     */
    private static String served(File work, String form) {
        try { return new String(Files.readAllBytes(new File(work, "data/" + form + ".json").toPath()), UTF_8); } catch (IOException e) { return ""; }
    }
    private String served(String form) { return served(app.work, form); }
    /**
     * Rewrites the served file in place with a regex; the app sees the change on its next fetch of
     * that form.
     */
    private void serve(String form, String regex, String to) throws IOException {
        Files.write(new File(app.work, "data/" + form + ".json").toPath(), served(form).replaceAll(regex, to).getBytes(UTF_8));
    }

    /** A command for this device in the data server's device table, fetched as its refresh does. */
    private void command(String type) throws IOException {
        // Any earlier fCommand object is removed first, so the record holds at most one. The new
        // command is then inserted before fServerPort, and DoRefresh fetches the table. [^}]*
        // relies on fCommand holding no nested object.
        serve(DEV, ",\"fCommand\":\\{[^}]*}", "");
        serve(DEV, "\"fServerPort\"", "\"fCommand\":{\"fType\":\"" + type + "\"},\"fServerPort\"");
        Shared.sTableDeviceData.DoRefresh();
    }
    /**
     * Once a command has run, the server's copy has fType "" followed by fExecutedTimestamp; this
     * checks for that shape.
     */
    private boolean commandReset() { return served(DEV).contains("\"fCommand\":{\"fType\":\"\",\"fExecutedTimestamp\""); }
    /**
     * Each action record starts on its own line, so processed() can find it by scanning lines.
     */
    private static String action(String id, String type, String processed) {
        return "\n{\"_id\":\"" + id + "\",\"data\":{\"_id\":\"" + id + "\",\"fCommand\":{\"fType\":\"" + type + "\"},\"fProcessedList\":[" + processed + "]}}";
    }
    private String processed(String id) {
        for (String line : served(ACT).split("\n"))
            if (line.contains("\"_id\":\"" + id + "\"")) return line.replaceAll(".*\"fProcessedList\":(\\[[^]]*]).*", "$1");
        return "";
    }

    /**
     * Sends one request to the app's local server and returns "code body", for example "200
     * DataUnchanged". Statuses from 400 up are read from the error stream, and "Connection: close"
     * keeps each call on its own connection.
     */
    private String http(String method, int port, String path, String body, String changed) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        if (changed != null) c.setRequestProperty("resource-changed", changed);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes(UTF_8)); }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        rc = c.getHeaderField("resource-changed");
        return c.getResponseCode() + " " + new String(in.readAllBytes(), UTF_8);
    }

    @Test
    public void infoPagesListTheTablesWithTheirButtonsByLevelAndRight() throws Exception {
        app.started();
        // The loop body runs twice. It first checks level 0, then the update adds 4 and calls
        // licensed(30) before level 4 is checked; after the second pass level reaches 8 and the
        // loop ends. Neither level shows rows or the CANCELLA button.
        for (int level = 0; level <= 4; level += 4, app.licensed(30)) {
            menu(R.id.action_info_config);
            assertEquals(level, TcnApplication.ApplicationLevel);
            assertTrue(screen().contains("Parametri Installazione") && rows().isEmpty() && !screen().contains("CANCELLA"));
        }
        app.login("operatore", "1234");
        menu(R.id.action_info_status);
        // Operatore sees the status rows but none of the INSTALLA buttons.
        assertTrue(rows().contains("LoggedUserName=Operatore\n") && !screen().contains("INSTALLA"));
        app.login("gestore", "9876");
        // A paired printer is set in the device status, so a Printer row appears on the status
        // page.
        Shared.sTableDeviceStatus.SetChange("fDrivers.fPrinter.fPaired", "BT58M-00:11:22:33:44:55", true);
        menu(R.id.action_info_config);
        assertEquals("AvailableSlots=50\nDescription=Parcheggio Demo\nReservedSlots=5\n", rows());
        assertTrue(screen().contains("Parametri Installazione\nCANCELLA TUTTI I DATI\nAGGIORNA APPLICAZIONE\n"));
        // The preferences page is passed through before the device page. Clicking device row 0
        // opens no dialog, so these rows cannot be edited here.
        menu(R.id.action_preferences);
        menu(R.id.action_info_device);
        ((ListView) app.activity.findViewById(R.id.Module_Info_ListView_Main)).performItemClick(null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("CheckInCounter=0\nCheckInCounterPrefix=C1-\nCheckInCounterSuffix=\nDescription=Cassa 1\nLabel=C1\nServerPort=0\n", rows());
        menu(R.id.action_info_license);
        assertTrue(rows().matches("AppVersion=1.0\nExpirationTimestamp=" + DATE));
        menu(R.id.action_info_status);
        // The status rows are the version, five Build rows, the printer, the start timestamp and
        // the logged user with its timestamp.
        assertTrue(rows().matches("AppVersion=1.0\n(Build\\w+=.*\n){5}Printer=BT58M-00:11:22:33:44:55\nLastStartTimestamp=" + DATE + "LoggedUserName=Gestore\nLoggedUserTimestamp=" + DATE));
        assertTrue(screen().contains("INSTALLA STAMPANTE\nINSTALLA SCANNER\nINSTALLA DISPLAY\nINSTALLA REGISTER\nINSTALLA WIFI SSID\n"));
        // Action0 on the status page starts a setup activity with request 503 and DeviceType 1.
        // Returning result -1, which is RESULT_OK, brings the Welcome screen back.
        button(R.id.Module_Info_Button_Action0);
        ShadowActivity.IntentForResult setup = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(503, setup.requestCode);
        assertEquals(1, setup.intent.getIntExtra("DeviceType", 0));
        shadowOf(app.activity).receiveResult(setup.intent, -1, null);
        assertTrue(welcome());
    }

    @Test
    public void clearAllDataAsksForGrazieThenSyncsAgain() throws Exception {
        gestore();
        File licence = new File(Shared.sTableLicenseData.FileGetFullPathName());
        menu(R.id.action_info_config);
        // Lower-case "grazie" is refused with a toast and the licence file stays. "GRAZIE" clears
        // the data, deletes the licence and returns to start-up, after which the app syncs again
        // to level 0 with one device record.
        for (String password : new String[]{"grazie", "GRAZIE"}) {
            assertTrue(licence.exists());
            button(R.id.Module_Info_Button_Action0);
            confirm(R.id.popup_text_value1, password, R.id.popup_text_layout_doit);
        }
        assertEquals("!!! Password errata, ripeti Operazione", ShadowToast.getTextOfLatestToast());
        assertTrue(startup() && !licence.exists());
        assertTrue(until(() -> welcome() && Shared.sTableDeviceData.GetRecordCount() == 1));
        assertEquals(0, TcnApplication.ApplicationLevel);
    }

    @Test
    public void updateDownloadsTheApkFromTheReleaseUrlAndStartsItsInstall() throws Exception {
        // The release host can't be reached from here: its https URL goes to a server on this machine.
        com.sun.net.httpserver.HttpServer release = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        // Records every requested path and answers with the 3-byte body "APK".
        release.createContext("/", x -> { asked.add(x.getRequestURI().toString()); x.sendResponseHeaders(200, 3); x.getResponseBody().write("APK".getBytes(UTF_8)); x.close(); });
        release.start();
        // Java allows one URL stream handler factory per JVM. This one sends every https URL to
        // the local server on the same path and leaves other protocols to the defaults.
        URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException { return new URL("http", "127.0.0.1", release.getAddress().getPort(), u.getFile()).openConnection(); }
        });
        gestore();
        menu(R.id.action_info_config);
        button(R.id.Module_Info_Button_Action1);
        // The update dialog shows the version from the licence, 1.0.
        assertTrue(AppHarness.texts(dialog()).startsWith("Application UpdateV:1.0\n"));
        click(dialog(), R.id.update_dialog_Button_yes);
        release.stop(0);
        // The release server is stopped after the click, and exactly one download path must have
        // been requested.
        assertEquals("[/Application/Release/10/parcare.apk]", asked.toString());
        // The download is saved in the app's external files directory. An ACTION_VIEW intent for a
        // content URI then starts the install.
        assertEquals("APK", new String(Files.readAllBytes(new File(app.activity.getExternalFilesDir(null), "Parcare.apk").toPath()), UTF_8));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://eu.solraren.parcare/apk/Parcare.apk", install.getDataString());
    }

    @Test
    public void preferencesEditedAtLevelZeroClearTheDataAndSyncWithTheNewServer() throws Exception {
        app.started();
        // At level 0, Preferences is offered without any login.
        assertTrue(prefsShown());
        menu(R.id.action_preferences);
        for (String row : new String[]{"LicenseCode=******\n", "CustomerCode=NONE\n", "ServerAddress=127.0.0.1\n", "ServerPort=" + app.port + "\n"})
            assertTrue(rows().contains(row));
        // A second server with its own port and data, to which the app is moved.
        AppHarness second = new AppHarness().startServer();
        try {
            // The index of the ServerPort row in the list, used as the clicked item's position.
            int row = Arrays.asList(rows().split("\n")).indexOf("ServerPort=" + app.port);
            // "porta" is not a number and is refused with a toast. The second server's port is
            // accepted and shown in the row.
            for (String port : new String[]{"porta", String.valueOf(second.port)}) {
                ((ListView) app.activity.findViewById(R.id.Module_Info_ListView_Main)).performItemClick(null, row, row);
                confirm(R.id.popup_text_value2, port, R.id.popup_text_layout_doit);
            }
            assertEquals("!! Dato non Valido !!", ShadowToast.getTextOfLatestToast());
            assertTrue(rows().contains("ServerPort=" + second.port + "\n"));
            // Leaving preferences after the change at level 0 makes the app sync with the second
            // server. That server's device record gets fAssigned true, and the sync port becomes
            // the second server's port.
            app.activity.onBackPressed();
            assertTrue(until(() -> served(second.work, DEV).contains("\"fAssigned\":true")));
            assertEquals(second.port, Shared.sClientFormioObj.mTableDriver.mSyncServerPort);
        } finally {
            // The second server is stopped here, because @After only stops app's own server.
            second.stop();
        }
    }

    @Test
    public void debugOpensWithThePinAndLeadsToTheWebClientAndFileManagerInfo() throws Exception {
        gestore();
        menu(R.id.action_info_debug);
        // A wrong PIN, "0", leaves the info page hidden.
        confirm(R.id.popup_numberinput_edittext, "0", R.id.popup_numberinput_layout_doit);
        assertFalse(Shared.sAppModuleInfoObj.Visible());
        for (int info : new int[]{R.id.Module_Info_Button_Action0, R.id.Module_Info_Button_Action2}) {
            menu(R.id.action_info_debug);
            // The number shown between square brackets in the dialog is typed back as the PIN.
            confirm(R.id.popup_numberinput_edittext, AppHarness.texts(dialog()).replaceAll("(?s).*\\[(\\d+)].*", "$1"), R.id.popup_numberinput_layout_doit);
            assertEquals("Application=ParCare\nVersion=1.0\n", rows());
            assertTrue(screen().matches("(?s).*INFO WEBCLIENT\nINFO FILEMANAGER\n.*Customer Code: NONE\n.*Database Client Status: tdtsPresetted\n.*"));
            // The first pass opens Action0, and the second reopens debug and opens Action2, which
            // leads to the file manager listing the device data file.
            button(info);
        }
        assertTrue(shown(R.id.Module_FileManager_RelativeLayout_Main) && screen().contains("/ParcareLive/Device/Data.json"));
        menu(R.id.action_info_client);
        assertTrue(shown(R.id.Module_Client_RelativeLayout_Main));
    }

    @Test
    public void webClientInfoShowsTheTablesAndDeletesTheBufferLeftByAnAbsentServer() throws Exception {
        app.started();
        menu(R.id.action_info_webclient);
        TextView state = (TextView) app.activity.findViewById(R.id.Module_WebClient_TextView_StatoLabel);
        assertEquals("Connesso", state.getText().toString());
        // With the server up, the screen reports "Connesso", an empty buffer and one device
        // record, and the delete-buffer button is hidden.
        assertTrue(screen().contains("Database Client Buffer: 0\n") && screen().contains("form-parcare-device-data [1]"));
        assertFalse(shown(R.id.Module_WebClient_Button_DeleteBuffer));
        // With the server stopped, a local change stays in the client buffer. The driver then
        // leaves its presetted state, and the screen shows "Non Connesso" and the delete button.
        app.stop();
        Shared.sTableDeviceData.SetChange(0, "fDescription", "Cassa 9", true);
        assertTrue(until(() -> Shared.sClientFormioObj.GetBufferCounter() > 0 && !Shared.sClientFormioObj.mTableDriver.TestStatus(TcnDriverTableStatus.tdtsPresetted)));
        menu(R.id.action_info_webclient);
        assertEquals("Non Connesso", state.getText().toString());
        button(R.id.Module_WebClient_Button_DeleteBuffer);
        assertTrue(AppHarness.texts(dialog()).contains("CONFIRM BUFFER DELETE?"));
        // Confirming the popup empties the buffer, and the button is hidden again.
        click(dialog(), R.id.popup_yesno_do_yes);
        assertTrue(screen().contains("Database Client Buffer: 0\n") && !shown(R.id.Module_WebClient_Button_DeleteBuffer));
    }

    @Test
    public void localServerServesThisDevicesTablesToASlaveAndAnswersTheMulticastTest() throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket. It is written into the
        // served device record before the app starts, so the app's local server listens on it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        app.startServer();
        serve(DEV, "\"fServerPort\":0", "\"fServerPort\":" + port);
        app.startApp(app.port);
        assertTrue(until(() -> welcome()));
        app.licensed(30);
        menu(R.id.action_info_server);
        assertTrue(screen().contains(":" + port + "\nMulticastServer Listening: /230.1.2.3:4444:5555\n"));
        assertTrue(http("GET", port, "/welcome", null, null).startsWith("200 Welcome SolrarenFormioServer"));
        assertTrue(http("GET", port, "/" + DEV + "/submission", null, null).contains("\"_id\":\"device-01\""));
        // Sending the previous resource-changed value back gets "200 DataUnchanged" instead of the
        // records.
        assertEquals("200 DataUnchanged", http("GET", port, "/" + DEV + "/submission", null, rc));
        String record = "{\"data\":{\"_id\":\"slave-1\",\"fCarPlate\":\"%s\"}}", path = "/form-parcare-checkin-data/submission/slave-1";
        // POST with resource-create and key-check adds slave-1 to the app's own check-in table.
        assertTrue(http("POST", port, path + "?resource-create=true&key-check=true", String.format(record, "AB123CD"), null).startsWith("200"));
        // A record larger than the server's read buffer is stored whole.
        String note = String.join("", java.util.Collections.nCopies(20000, "x")), big = "/form-parcare-checkin-data/submission/slave-2";
        assertTrue(http("POST", port, big + "?resource-create=true&key-check=true", "{\"data\":{\"_id\":\"slave-2\",\"fNote\":\"" + note + "\"}}", null).startsWith("200"));
        assertEquals(note, Shared.sTableCheckInData.FindGetAsString("_id", "fNote", "slave-2", ""));
        http("DELETE", port, big, null, null);
        // PUT replaces slave-1's plate locally, and the change is then synced on to the data
        // server.
        http("PUT", port, path, String.format(record, "ZZ999ZZ"), null);
        assertEquals("ZZ999ZZ", Shared.sTableCheckInData.FindGetAsString("_id", "fCarPlate", "slave-1", ""));
        assertTrue(until(() -> served("form-parcare-checkin-data").contains("ZZ999ZZ")));
        http("DELETE", port, path, null, null);
        // After both deletes, the check-in table is empty.
        assertEquals(0, Shared.sTableCheckInData.GetRecordCount());

        // A slave's test message to the group 230.1.2.3:4444 is answered on the group's 5555; no other message is.
        InetAddress group = InetAddress.getByName("230.1.2.3");
        try (MulticastSocket slave = new MulticastSocket(5555); DatagramSocket tx = new DatagramSocket()) {
            slave.joinGroup(group);
            slave.setSoTimeout(300);
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            String reply = null;
            for (int i = 0; i < 30 && reply == null; i++) {   // until the responder has joined the group
                // 26 is the byte length of the test message; 27 below is the byte length of the
                // Hello message.
                tx.send(new DatagramPacket("ParcareFormioWebServerTest".getBytes(UTF_8), 26, group, 4444));
                try { slave.receive(answer); reply = new String(answer.getData(), 0, answer.getLength(), UTF_8); } catch (SocketTimeoutException e) { }
            }
            assertEquals("ParcareFormioWebServerReady", reply);
            try { while (true) slave.receive(answer); } catch (SocketTimeoutException e) { }   // later answers to the retries
            tx.send(new DatagramPacket("ParcareFormioWebServerHello".getBytes(UTF_8), 27, group, 4444));
            // The Hello message gets no answer within the 300 ms timeout.
            assertThrows(SocketTimeoutException.class, () -> slave.receive(answer));
            slave.leaveGroup(group);
        }
    }

    @Test
    public void batchActionClearsAndDeviceCommandRefreshesTheData() throws Exception {
        app.started().licensed(30);
        // The empty array in the served action file is replaced with one DevicesClearData action
        // that no device has processed. The app returns to start-up, syncs again to level 0 and
        // adds device-01 to the processed list.
        serve(ACT, "\\[]", "[" + action("act-1", "DevicesClearData", "") + "]");
        assertTrue(until(() -> startup()));
        assertTrue(until(() -> welcome() && processed("act-1").equals("[\"device-01\"]")));
        assertEquals(0, TcnApplication.ApplicationLevel);
        // A DeviceRefreshData command in the device record also passes through start-up, and the
        // command is reset once Welcome is back.
        serve(DEV, "\"fServerPort\"", "\"fCommand\":{\"fType\":\"DeviceRefreshData\"},\"fServerPort\"");
        assertTrue(until(() -> startup()));
        assertTrue(until(() -> commandReset() && welcome()));
    }

    @Test
    public void commandAndBatchRules() throws Exception {
        gestore();
        Shared.sDrawerModule.DoOpen();
        // DeviceCloseSession closes the open drawer, and the command is reset.
        command("DeviceCloseSession");
        assertTrue(until(() -> !Shared.sDrawerModule.mDrawerOpen && commandReset()));
        // An unknown command is reset all the same; the update is offered only for another version.
        for (String type : new String[]{"DeviceReboot", "DeviceUpdateApp"}) {
            command(type);
            assertTrue(until(this::commandReset));
        }
        // While the licence version is 1.0, DeviceUpdateApp opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        File licence = new File(Shared.sTableLicenseData.FileGetFullPathName());
        // The licence's version is raised to 1.1 and the file reloaded. The same command then
        // opens the update dialog for 1.1, which is declined.
        Files.write(licence.toPath(), new String(Files.readAllBytes(licence.toPath()), UTF_8).replace("\"fAppVersion\":\"1.0\"", "\"fAppVersion\":\"1.1\"").getBytes(UTF_8));
        Shared.sTableLicenseData.FileLoad();
        command("DeviceUpdateApp");
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && AppHarness.texts(dialog()).startsWith("Application UpdateV:1.1\n")));
        click(dialog(), R.id.update_dialog_Button_no);
        // Batch actions: those this device has not processed yet, of the first pending type only.
        serve(ACT, "\\[]", "[" + action("a1", "DevicesClearData", "\"device-01\"") + "," + action("a2", "DevicesRefreshData", "")
                + "," + action("a3", "DevicesClearData", "\"device-02\"") + "," + action("a4", "DevicesRefreshData", "") + "]");
        // a1 is already processed by device-01 and is skipped. The first pending type is
        // DevicesRefreshData, so a2 and a4 get device-01 while a3 keeps ["device-02"]. The next
        // pass runs a3, adds device-01 to it and clears the data down to level 0.
        Shared.sTableActionData.DoRefresh();
        String done = "[\"device-01\"]";
        assertTrue(until(() -> processed("a2").equals(done) && processed("a4").equals(done) && processed("a3").equals("[\"device-02\"]")));
        assertTrue(until(() -> processed("a3").equals("[\"device-02\",\"device-01\"]") && welcome() && TcnApplication.ApplicationLevel == 0));
        assertEquals(done, processed("a1"));
        // A clear-data command clears once: it is reset too.
        command("DeviceClearData");
        assertTrue(until(() -> startup()));
        assertTrue(until(() -> commandReset() && welcome()));
    }

    @Test
    public void menuAndBackRouteAsMainActivitySaysButWaitForTheStartupScreen() throws Exception {
        app.startServer().startApp(app.port);
        // The menu works during start-up, but Back returns to the start-up screen rather than
        // leaving the info page on top.
        menu(R.id.action_info_config);
        app.activity.onBackPressed();
        assertTrue(startup() && !Shared.sAppModuleInfoObj.Visible());
        assertTrue(until(() -> welcome()));
        int info = R.id.Module_Info_RelativeLayout_Main, welcome = R.id.welcome_Layout_Main;
        // Pairs of a menu action and the layout it must show. action_delete and action_demo land
        // on Welcome.
        int[] routes = {R.id.action_info_webclient, R.id.Module_WebClient_RelativeLayout_Main, R.id.action_delete, welcome, R.id.action_info_license, info,
                R.id.action_demo, welcome, R.id.action_info_device, info, R.id.action_settings, info, R.id.action_switch_ghostmode, info,
                R.id.action_info_server, info, R.id.action_info_client, R.id.Module_Client_RelativeLayout_Main};
        for (int i = 0; i < routes.length; i += 2) {
            menu(routes[i]);
            assertTrue(shown(routes[i + 1]));
        }
        // Back from a module returns to Welcome. Back on Welcome asks whether to quit, and "no"
        // keeps the activity running.
        app.activity.onBackPressed();
        assertTrue(welcome());
        app.activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi veramente terminare l'applicazione?", shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.activity.isFinishing() || quit.isShowing());
        // Preferences: at level 0, or for a user with the "preference" right.
        assertTrue(prefsShown());
        // Preferences is shown at level 0, hidden after the licence and for Operatore, and shown
        // again for Gestore.
        app.licensed(30);
        assertFalse(prefsShown());
        app.login("operatore", "1234");
        assertFalse(prefsShown());
        app.login("gestore", "9876");
        assertTrue(prefsShown());
    }
}
