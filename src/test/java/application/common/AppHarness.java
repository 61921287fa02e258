package application.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the data-server stand-in on this machine, the app pointed at it, the looper run. */
public final class AppHarness {
    public Process server;
    public int port;
    public File work;
    public MainActivity activity;

    static {
        // Android's HttpURLConnection sends PATCH; the JDK's one, which Robolectric hands to
        // Volley, refuses it unless PATCH is in its list of methods.
        try {
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] list = (String[]) methods.get(null);
            list[java.util.Arrays.asList(list).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts stubs/dataserver.py on a free loopback port with a fresh copy of its seed data. */
    public AppHarness startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        work = Files.createTempDirectory("dataserver").toFile();
        server = new ProcessBuilder("python3", "stubs/dataserver.py", "--port", String.valueOf(port),
                "--work", new File(work, "data").getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.contains("listening")) throw new IllegalStateException("dataserver: " + line);
        new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) System.out.println("dataserver: " + l); } catch (Exception e) { } }).start();
        return this;
    }

    /** Points the app's ServerAddress/ServerPort preferences at this machine and starts MainActivity. */
    public AppHarness startApp(int serverPort) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Shared.PREFERENCE_SERVER_ADDRESS, "127.0.0.1")
                .putInt(Shared.PREFERENCE_SERVER_PORT, serverPort).commit();
        // A device always has an ANDROID_ID (the app's serial); Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** Starts the stand-in and the app, and waits for Welcome (level 0: no licence is served). */
    public AppHarness started() throws Exception {
        startServer().startApp(port);
        if (!runUntil(() -> Shared.sWelcomeModule.mVisible, 60000)) throw new IllegalStateException("no Welcome");
        return this;
    }

    /**
     * Test code only: puts a licence record, expiring in the given days, into the local licence
     * table and calls the program's own PresetApplication.
     */
    public AppHarness licensed(int daysToExpiry) throws Exception {
        String expiry = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new java.util.Date(System.currentTimeMillis() + daysToExpiry * 86400000L));
        File file = new File(Shared.sTableLicenseData.FileGetFullPathName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("[{\"_id\":\"licence-test\",\"form\":\"form-parcare-license-data\",\"data\":{\"_id\":\"licence-test\","
                + "\"fLicenseCode\":\"" + Shared.sPreferenceLicenseCode + "\",\"fExpirationTimestamp\":\"" + expiry + "\",\"fAppVersion\":\"1.0\"}}]").getBytes("UTF-8"));
        Shared.sTableLicenseData.FileLoad();
        MainActivity.SharedObj.PresetApplication(true);
        return this;
    }

    /** Logs the user in as the login screen does (row chosen, password typed). */
    public AppHarness login(String userId, String password) {
        Shared.sAppModuleLoginObj.mLoggedUserIndex = userId;
        Shared.SharedDoTryLogin(password);
        return this;
    }

    /** Runs the main looper (and lets the sync thread work) until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The visible texts under a view, one per line. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    public void stop() {
        if (server != null) server.destroy();
    }
}
