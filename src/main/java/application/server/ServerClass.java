/*
 * Shows and hides a server screen in the main activity and runs an embedded HTTP server beside it.
 * The constructor needs TcnApplication.mMainActivity to already hold the screen's views. It hides
 * the layout, wires both buttons and starts a NanoHTTPD server on port 8090 that answers every
 * request with one fixed JSON table. Show hides the other screens through MainActivity.SharedObj,
 * makes this one visible and calls Start. The static setSsidAndPassword edits the hotspot
 * configuration through reflection.
 */
package application.server;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import application.common.MainActivity;
import application.common.Shared;
import solraren.library.android.generic.TcnApplication;

import application.common.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.lang.reflect.Method;

import solraren.library.tcpipclient.TcnTcpIpHttpPool;
import solraren.library.utility.TcnNetwork;

public class ServerClass {

    /**
     * Assigned before start() is called, so it holds a server object even when start() throws and
     * nothing listens.
     */
    WebServer server;
    /**
     * This runs at field initialisation, before the constructor body, so TcnApplication.mMainActivity must
     * already show a layout containing server_Layout_Main. Otherwise findViewById returns null and
     * the constructor's setVisibility call throws.
     */
    RelativeLayout LayoutMain = TcnApplication.mMainActivity.findViewById(R.id.server_Layout_Main);

    public ServerClass() {

        LayoutMain.setVisibility(View.GONE);

        Button ButtonSwitchOnWiFi = TcnApplication.mMainActivity.findViewById(R.id.server_Button_SwitchOnWiFi);
        ButtonSwitchOnWiFi.setOnClickListener(new View.OnClickListener() {
            // Only logs, under the NetId tag, the ID that TcnNetwork returns for that network
            // name; no Wi-Fi state changes here.
            public void onClick(View v) {
                Log.d("NetId", String.valueOf(TcnNetwork.TcnGetExistingNetworkID(TcnApplication.mMainActivity.getApplicationContext(),"ELLETI")));
            }
        });


        Button ButtonSwitchOffWiFi = TcnApplication.mMainActivity.findViewById(R.id.server_Button_SwitchOffWiFi);
        ButtonSwitchOffWiFi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        try {
            // If start() cannot open the port, its IOException is only printed; the constructor
            // still returns and no request is served.
            server = new WebServer();
            server.start();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }

    }

    public void Hide(){
        LayoutMain.setVisibility(View.GONE);
    }

    public void Show(){
        // Other screens are hidden first, so this one ends up the only one visible.
        MainActivity.SharedObj.HideAll();
        LayoutMain.setVisibility(View.VISIBLE);
        try {
            // Failures from Start are printed and swallowed, so the screen stays shown either way.
            Start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("TableCollection", String.valueOf(Shared.sClientFormioObj.mDatabaseClient.TablesGetCounter()));
    }

    private class WebServer extends NanoHTTPD {

        public WebServer(){
            // The port-only constructor leaves the host unset, so NanoHTTPD listens on all
            // interfaces at 8090.
            super(8090);
        }

        // Always answers with a fixed sample table
        @Override
        public Response serve( IHTTPSession session ) {
            // The session is never read: every method, path, query and body gets this same string.
            String answer = "{\"data\":{\"fields\":{\"DeviceId\":{\"dataType\":\"integer\"},\"RecId\":{\"dataType\":\"text\"},\"Timestamp\":{\"dataType\":\"dateTime\"},\"Barcode\":{\"dataType\":\"text\"},\"CarPlate\":{\"dataType\":\"text\"},\"CarTarget\":{\"dataType\":\"text\"},\"SmsPhoneNo\":{\"dataType\":\"text\"},\"CheckInCounter\":{\"dataType\":\"text\"},\"FareSuffix\":{\"dataType\":\"text\"},\"FareDescription\":{\"dataType\":\"text\"},\"PrepayAmount\":{\"dataType\":\"integer\"}},\"keys\":{\"DeviceId\":{}},\"values\":[[0,\"000000-1527837734732-000001\",\"20180601-092214-725\",\"180601092214\",\"ER567TT\",null,null,\"126\",\"000003\",\"Furgone\",0],[0,\"000000-1527842950189-000000\",\"20180601-104910-161\",\"180601104910\",\"AM103JJ\",null,null,\"127\",\"000001\",\"Auto Piccola\",0],[0,\"000000-1527862489814-000000\",\"20180601-161449-795\",\"180601161449\",\"ES456YO\",null,null,\"128\",\"000001\",\"Auto Piccola\",0],[0,\"000000-1550924445429-000000\",\"20190223-132045-424\",\"190223132045\",\"ER676UU\",\"34\",null,\"139\",\"000001\",\"Auto Piccola\",0],[0,\"000000-1550928461163-000000\",\"20190223-142741-157\",\"190223142741\",\"DS454FF\",\"56\",null,\"141\",\"000001\",\"Auto Piccola\",0],[0,\"000000-1557179201643-000000\",\"20190506-234641-604\",\"190506234641\",\"FURGONE\",\"?\",null,\"145\",\"000003\",\"Furgone\",0],[0,\"000000-1557234643906-000000\",\"20190507-151043-896\",\"190507151043\",\"FWRTER\",\"?\",null,\"146\",\"000012\",\"Auto Piccola\",0],[0,\"000000-1558138209804-000000\",\"20190518-021009-794\",\"190518021009\",\"FG12345\",\"?\",null,\"152\",\"000000\",\"Motociclo\",0]],\"keyValues\":null,\"errors\":null}}";

            // The one-argument form answers with status 200 and NanoHTTPD's default HTML MIME
            // type, not a JSON one.
            return newFixedLengthResponse( answer );
        }
    }

    public static boolean setSsidAndPassword(Context context, String networkSSID, String password)
    {
        boolean found=false;
        try {
            WifiManager vWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Both hotspot methods are looked up by name at run time; where either is absent,
            // getMethod throws and the method returns false.
            Method getConfigMethod = vWifiManager.getClass().getMethod("getWifiApConfiguration");
            // A null configuration makes the next assignment throw, which also ends in the catch
            // and a false result.
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(vWifiManager);
            wifiConfig.SSID = networkSSID;
            wifiConfig.preSharedKey=password;
            Method setConfigMethod = vWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setConfigMethod.invoke(vWifiManager, wifiConfig);
            // True means both reflective calls returned without throwing; the value
            // setWifiApConfiguration returns is not checked.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    private static final String HOSTNAME = "0.0.0.0";
    private static final int PORT = 1088;

    private static final int BACKLOG = 1;

    public void Start(String... args) throws IOException, InterruptedException {
        TcnTcpIpHttpPool threadPool = new TcnTcpIpHttpPool();
    }


}
