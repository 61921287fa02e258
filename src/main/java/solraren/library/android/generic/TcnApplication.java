/*
 * Holds application-wide state that the library shares through static fields, and answers device
 * queries about connectivity, Bluetooth, resources and identity. The constructor must run first,
 * with the main activity, because it fills the statics that the module and page managers, the
 * resource lookups and the network queries read. Constructing a second instance overwrites them.
 * SetApplicationLevel stores the current level and then calls the empty SetApplicationMenu hook,
 * which subclasses can override to rebuild their menus.
 */
package solraren.library.android.generic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

import solraren.library.utility.TcnPreferences;

// Costanti comuni a tutte le app in modo da poter generare procedure generali della libreria anche all'esterno delle applicazioni
public class TcnApplication
{
    /**
     * Levels are plain ints from 0 to 11 stored in ApplicationLevel; nothing in this class checks
     * the value passed to SetApplicationLevel against this range.
     */
    public static final int APPLICATION_LEVEL_NODATA = 0;
    public static final int APPLICATION_LEVEL_EXPIRED = 1;
    public static final int APPLICATION_LEVEL_NOUSERS = 2;
    public static final int APPLICATION_LEVEL_NODEVICE = 3;
    public static final int APPLICATION_LEVEL_UNLOGGED = 4;
    public static final int APPLICATION_LEVEL_USER_LOGGED = 5;
    public static final int APPLICATION_LEVEL_ADMIN_LOGGED = 6;
    public static final int APPLICATION_LEVEL_SUPERUSER_LOGGED = 7;
    public static final int APPLICATION_LEVEL_SLAVEWAITDATA = 8;
    public static final int APPLICATION_LEVEL_WRONGDATA = 9;
    public static final int APPLICATION_LEVEL_NOMATCH = 10;
    public static final int APPLICATION_LEVEL_PRESET = 11;

    public static final int APPLICATION_MODE_MASTER = 0;
    public static final int APPLICATION_MODE_SLAVE = 1;

    /**
     * Static, so every class sees the level most recently set through SetApplicationLevel.
     */
    public static int ApplicationLevel;

    public static TcnApplication mApplication;
    public static Activity mMainActivity;
    public static TcnApplicationModules mApplicationModules;
    public static TcnApplicationPages mApplicationPages;

    public static boolean mApplicationDemoStatus = true;

    public static TcnPreferences mPreferences;


    public static TcnLoggedUser LoggedUser = new TcnLoggedUser();
    public static TcnGlobalUser GlobalUser = new TcnGlobalUser();


    public TcnApplication(Activity main_activity)
    {
        mMainActivity = main_activity;
        mApplication = this;
        mApplicationModules = new TcnApplicationModules();
        mApplicationPages = new TcnApplicationPages();

        // Preferences are bound to the main activity, so this step must come after mMainActivity
        // is assigned above.
        mPreferences = new TcnPreferences(mMainActivity);
    }


    // Prendo la versione corrente della app
    public String GetAppVersion(Activity activity)
    {
        String version = "";

        try
        {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup fails, the exception is printed and the empty string is
            // returned.
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        { e.printStackTrace(); }

        return version;
    }


    public void SetApplicationLevel(int app_level)
    {
        ApplicationLevel = app_level;

        // The hook runs after the field is updated, so an override that reads ApplicationLevel
        // sees the new value.
        SetApplicationMenu();
    }


    protected void SetApplicationMenu()
    { }


    public static class TcnLoggedUser
    {
        public String ConfigOperation = "";
        public String NavMenuSelector = "";
        public String SpeedButtonSelector = "";
        public String InfoActions = "";
        public String Functions = "";
        public String Archive = "";
        public String Profile = "";
    }


    public static class TcnGlobalUser
    {
        public String ConfigOperation = "";
    }


    // Preleva contex per recuperare risorsa ID dal nome
    public int GetResIdByName(Activity activity, String res_name)
    {
        // The package name comes from the main activity, not from the activity argument, so the
        // constructor must have run. getIdentifier returns 0 when no resource of that name and
        // type exists.
        return activity.getResources().getIdentifier(res_name, "id", mMainActivity.getPackageName());
    }


    // Preleva contex per recuperare risorsa ID dal nome
    public int GetResLayoutByName(Activity activity, String res_name)
    {
        return activity.getResources().getIdentifier(res_name, "layout", mMainActivity.getPackageName());
    }


    // Preleva contex per recuperare risorsa ID dal nome
    public int GetResColorByName(Activity activity, String res_name)
    {
        return activity.getResources().getIdentifier(res_name, "color", mMainActivity.getPackageName());
    }


    // Preleva contex per recuperare risorsa ID dal nome
    public int GetResDrawableByName(Activity activity, String res_name)
    {
        return activity.getResources().getIdentifier(res_name, "drawable", mMainActivity.getPackageName());
    }



    public boolean TestLoggedUserInfoActions(String action_string)
    {
        // InfoActions is a semicolon-separated list of name=value pairs. For
        // "print=true;delete=false" and the action "print", the list holds "print=true" at index
        // 0, so the result is true. Matching is exact, so spaces around the separators or "=TRUE"
        // give false.
        String actions_table[] = LoggedUser.InfoActions.split(";");

        return (Arrays.asList(actions_table).indexOf(action_string + "=true")) >= 0;
    }


    public boolean TestDeviceIsOnline(String required_ssid)
    {
        // Until the constructor sets mMainActivity, every connectivity test reports success.
        if (mMainActivity == null)
            return true;

        // An empty SSID means any active network will do. Otherwise only the WiFi name is
        // compared, and general connectivity is not checked.
        if (required_ssid.equals(""))
            return TestDeviceIsOnline();
        else
        {
            // When WiFi is off this returns "WiFi Disabled", which differs from any required name,
            // so the test fails.
            String ssid = GetCurrentSsid();
            if (!ssid.equals(required_ssid))
                return false;

            return true;
        }
    }


    public boolean TestDeviceIsOnline()
    {
        if (mMainActivity == null)
            return true;

        ConnectivityManager cm = (ConnectivityManager) mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Also true while a network is still connecting, not only once it is connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    public boolean TestBluetoothEnabled()
    {
        boolean res = false;

        // Checked before the adapter, so the no-activity case reports true. A device without
        // Bluetooth gives a null adapter, and the result stays false.
        if (mMainActivity == null)
            return true;

        BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth_adapter != null)
            res = bluetooth_adapter.isEnabled();

        return res;
    }


    // Leggo SSID corrente
    public String GetCurrentSsid()
    {
        String ssid = "";
        WifiManager wifiMgr = (WifiManager)mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Unlike the Test methods, this needs mMainActivity to be set.
        if (wifiMgr.isWifiEnabled())
        {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
                ssid = wifiInfo.getSSID();
        }
        else
            ssid = "WiFi Disabled";

        return ssid;
    }


    // Leggo Network corrente
    public String GetCurrentNetwork()
    {
        String network = "";

        Context myApp = mMainActivity.getApplicationContext();
        ConnectivityManager conMgr = (ConnectivityManager) myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = conMgr.getActiveNetworkInfo();
        if (currentNetworkInfo != null)
        {
            NetworkInfo.State netState = currentNetworkInfo.getState();
            // Returns the state enum's name, such as CONNECTED, as the text.
            network = netState.toString();
        }
        else
            network = "No Network";

        return network;
    }


    // Leggo tipo connessione dati in uso (Mobile o WiFi)
    public String GetDataConnectionType()
    {
        String connection_type = "";

        ConnectivityManager connectivity_mgr = (ConnectivityManager) mMainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity_mgr != null)
        {
            // Network type 0 is tested before type 1, so when both report connected the result is
            // "Mobile Data Network"; the returned strings label 0 as mobile and 1 as WiFi.
            if (connectivity_mgr.getNetworkInfo(0) != null && connectivity_mgr.getNetworkInfo(0).isConnected())
                connection_type = "Mobile Data Network";
            else
            if (connectivity_mgr.getNetworkInfo(1) != null && connectivity_mgr.getNetworkInfo(1).isConnected())
                connection_type = "WiFi Data Network";
        }

        if (connection_type.equals(""))
            connection_type = "No Data Network";

        return connection_type;
    }


    // Leggo seriale device
    public String GetSerialNumber()
    {
        String serial = Build.SERIAL;

        // From API 26 (Android O), the value returned is the secure ANDROID_ID, read through the
        // main activity's content resolver, instead of Build.SERIAL.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            serial = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        return serial;
    }

}
