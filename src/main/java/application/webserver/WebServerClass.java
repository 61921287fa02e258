/*
 * Shows the web-server screen and runs two network services over the shared main database: an HTTP
 * table API server and a multicast responder. StartServers starts the web server and then the
 * multicast server, which runs on its own thread. The web server's OnNewServe hook logs POST
 * requests with their body and OPTIONS requests. FillInfoRequest answers info requests with a map
 * whose InstanceCustomerCode entry is the key the slave's AsyncGetInfoResult reads. Show reads the
 * web server's port, so StartServers must have created that server first. setSsidAndPassword is a
 * separate static helper that changes the hotspot settings through reflection.
 */
package application.webserver;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MulticastSocket;
import java.util.Map;

import solraren.library.debugger.TcnDebugger;
import solraren.library.memdatabase.TcnTableServerTcnWebApiFormio;
import solraren.library.multicastserver.TcnMulticastServer;
import solraren.library.utility.TcnNetwork;
import solraren.library.utility.TcnSharedVariables;
import solraren.library.webservernanohttpd.TcnNanoHTTPD;

public class WebServerClass
{
    private static final int PORT = 1088;
    private static final int BACKLOG = 1;

    private static final String HOSTNAME = "0.0.0.0";

    /**
     * Show appends the listening address and port to this view.
     */
    TextView TvLogger;
    RelativeLayout LayoutMain;
    TcnMulticastServer MulticastServer;

    /**
     * Stays null if StartWebServer was never called or its constructor threw IOException.
     */
    TcnTableServerTcnWebApiFormio ServerWebApiFormio;


    public WebServerClass()
    {
        LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.webserver_Layout_Main);
        LayoutMain.setVisibility(View.GONE);

        TvLogger = (TextView) Shared.mActivity.findViewById(R.id.webserver_EditText_Logger);
        // Lets the view scroll as lines keep being appended.
        TvLogger.setMovementMethod(new ScrollingMovementMethod());

        Button button = (Button)Shared.mActivity.findViewById(R.id.webserver_Button_SwitchOnWiFi);
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only looks up the id of a configured network and logs it; Wi-Fi state is
                        // not changed.
                        int number = TcnNetwork.TcnGetExistingNetworkID(Shared.mActivity.getApplicationContext(),"ELLETI");
                        Log.d("NetId", String.valueOf(number)) ;
                    }
                }
        );

        button = (Button)Shared.mActivity.findViewById(R.id.webserver_Button_SwitchOffWiFi);
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                }
        );

    } //EOM WebServerClass


    public void Hide()
    {
        LayoutMain.setVisibility(View.GONE);
    } //EOM Hide


    public void Show()
    {
        Shared.HideAll();

        LayoutMain.setVisibility(View.VISIBLE);

        // Start declares IOException and InterruptedException; both are caught and printed, so
        // Show still goes on to log and display the address.
        try
        {
            Start();

        } catch (IOException e)
        {
            e.printStackTrace();

        } catch (InterruptedException e)
        {
            e.printStackTrace();

        }

        Log.d("TableCollection", String.valueOf(Shared.mainDatabase.MainTables.size()));

        // Throws a NullPointerException if ServerWebApiFormio was not created by StartWebServer.
        TvLogger.append("Listening: " + TcnNetwork.TcnGetMyLocalIpAddress() + ":" + ServerWebApiFormio.getListeningPort() + "\n" );

    } //EOM Show


    public void StartServers()
    {

        StartWebServer();

        StartMulticastServer();

    } //EOM StartServers


    private void StartMulticastServer()
    {
        MulticastServer = new TcnMulticastServer()
        {
            @Override
            protected void OnRxMessage(MulticastSocket currentMulticastSocket, String rxMessage, String rxDatagram)
            {
                // Only an exact match gets a reply; any other message is ignored.
                if(rxMessage.equals("ParcareFormioWebServerScanner"))
                {
                    TxMessage(socket, "ParcareFormioWebServerReady");
                }
            }
        };

        MulticastServer.Initialize(
                TcnSharedVariables.MulticastGroupAddress,
                TcnSharedVariables.MulticastServerRxPort,
                TcnSharedVariables.MulticastServerTxPort);

        // TcnMulticastServer is handed to a Thread as a Runnable, so its receive loop runs off the
        // calling thread.
        new Thread(MulticastServer).start();
    } //EOM StartMulticastServer


    private void StartWebServer()
    {
        try
        {
            ServerWebApiFormio = new TcnTableServerTcnWebApiFormio(Shared.mainDatabase)
            {
                @Override
                protected void OnNewServe(TcnNanoHTTPD.IHTTPSession sessionIn)
                {
                    // Only POST and OPTIONS requests are logged; other methods pass through this
                    // hook without logging.
                    if(sessionIn.getMethod().toString().equals("POST"))
                    {
                        Integer contentLength = 0;
                        try
                        {
                            // A missing header makes parseInt receive null and throw
                            // NumberFormatException, which leaves the length at 0.
                            contentLength = Integer.parseInt(sessionIn.getHeaders().get("content-length"));
                        } catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        int availableLength = 0;
                        try
                        {
                            availableLength = sessionIn.getInputStream().available();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // The size is clamped to the smaller of the declared length and the
                        // available bytes, and never below 0. For example, a content length of 120
                        // with 80 bytes available gives 80, and a negative length gives 0.
                        byte[] buffer = new byte[Math.max(0, Math.min(contentLength, availableLength))];
                        // The mark and the later reset return the stream to the start of the body
                        // after logging, so the server can still read it.
                        sessionIn.getInputStream().mark(buffer.length);

                        try
                        {
                            // A single read may return fewer bytes than requested; any unfilled
                            // bytes in the buffer stay zero.
                            sessionIn.getInputStream().read(buffer, 0, buffer.length);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        try
                        {
                            sessionIn.getInputStream().reset();

                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        // new String(buffer) decodes the body with the platform default charset.
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass",
                                sessionIn.getRemoteIpAddress() +
                                        "|" + sessionIn.getMethod() +
                                        "|" + sessionIn.getUri() +
                                        "|" + sessionIn.getParms() +
                                        "|" + new String(buffer));
                    }
                    else if(sessionIn.getMethod().toString().equals("OPTIONS"))
                    {
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass",
                                sessionIn.getRemoteIpAddress() +
                                        "|" + sessionIn.getMethod() +
                                        "|" + sessionIn.getUri() +
                                        "|" + sessionIn.getParms() +
                                        "|");
                    }
                }

                @Override
                protected void FillInfoRequest(Map<String, String> mapInfos)
                {
                    mapInfos.put("ApplicationName", "ParCare");
                    mapInfos.put("CompanyName", "SAMPLECORP");
                    mapInfos.put("WebServerClass", "TcnTableServerTcnWebApiFormio");
                    // The value can be null if CustomerCode is unset; the receiving side skips
                    // null values.
                    mapInfos.put("InstanceCustomerCode", Shared.CustomerCode);
                }
            };

            // If start throws IOException, the log line below is skipped and the exception is only
            // printed.
            ServerWebApiFormio.start();
            TcnDebugger.TcnDebuggerLog("WebServerClass", TcnNetwork.TcnGetMyLocalIpAddress() + "|WebServer Started Listen: :" + ServerWebApiFormio.getListeningPort(), true);

        } catch (IOException e)
        {
            e.printStackTrace();

        }
    } //EOM StartWebServer


    public void Start(String... args) throws IOException, InterruptedException
    {

    } //EOM Start


    /**
     * Reads the current hotspot configuration through reflection, overwrites its SSID and
     * pre-shared key, and writes it back. Any exception, including a missing method or a null
     * configuration, is printed and gives false.
     */
    public static boolean setSsidAndPassword(Context context, String SSID, String password) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);
            wifiConfig.SSID = SSID;
            wifiConfig.preSharedKey = password;

            Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            // The result of the invoked setter is ignored, so true only means that no exception
            // was thrown.
            setConfigMethod.invoke(wifiManager, wifiConfig);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    } //EOM setSsidAndPassword


} //EOC WebServerClass
