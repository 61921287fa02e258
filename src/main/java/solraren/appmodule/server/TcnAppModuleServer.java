/*
 * Runs up to three network services for an Android activity and shows where they listen in a panel
 * that Show and Hide toggle. Two HTTP servers, one on an XML database and one on a JSON database,
 * are started by their Start methods, and each Start method replaces any earlier instance. Their
 * anonymous subclasses add fixed info fields and log POST bodies and OPTIONS requests to the
 * debugger. A multicast server runs on its own thread and answers one expected message with one
 * reply. Show reads the server fields and lists an address for each one that is non-null, after
 * running the subclass hook OnCustomBeforeShow.
 */
package solraren.appmodule.server;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.Map;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;
import solraren.library.memdatabase.TcnDatabaseJson;
import solraren.library.memdatabase.TcnDatabaseXml;
import solraren.library.memdatabase.TcnServerTableWebApiFormioJson;
import solraren.library.memdatabase.TcnServerTableWebApiFormioXml;
import solraren.library.multicastserver.TcnMulticastServer;
import solraren.library.utility.TcnNetwork;
import solraren.library.webservernanohttpd.TcnNanoHTTPD;

@SuppressWarnings("ALL")
public abstract class TcnAppModuleServer {

    /**
     * Set true by Show and false by Hide, so callers can read the panel state without querying the
     * layout.
     */
    public boolean mVisible = false;

    /**
     * XML server and the database it serves; the server field is null until a start succeeds, and
     * null again after a start that throws.
     */
    private TcnServerTableWebApiFormioXml mTcnTableServerTcnWebApiFormioXml;
    private TcnDatabaseXml mTcnWebApiFormioMainDataBaseXml;

    /**
     * JSON counterpart of the two XML fields above, with the same null rule for the server.
     */
    private TcnServerTableWebApiFormioJson mTcnTableServerTcnWebApiFormioJson;
    private TcnDatabaseJson mTcnWebApiFormioMainDataBaseJson;

    /**
     * Shared by both HTTP servers: each FillInfoRequest reads these fields when a request arrives,
     * so the most recent Start call of either kind sets the customer code and application name
     * that both servers report.
     */
    private String mTcnWebApiFormioMainDataBaseCustomerCode;
    private String mTcnWebApiFormioMainDataBaseApplicationName;

    /**
     * Null until StartServerMulticast first runs; Show lists its group and ports whenever it is
     * non-null.
     */
    private TcnMulticastServer tcnMulticastServer;

    private Activity mActivity;
    private RelativeLayout mLayoutMain;
    private TextView mTvLogger;


    /**
     * Views are found by resource name, so the activity's content must already hold views with
     * these names, because the calls below use the found views directly.
     */
    public TcnAppModuleServer(Activity aActivity) {
        mActivity = aActivity;
        // Set Main Layout
        mLayoutMain = mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity,"Module_Server_RelativeLayout_Main"));
        // The panel starts hidden until Show is called.
        mLayoutMain.setVisibility(View.GONE);
        // Set Main Components
        mTvLogger =  mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity,"Module_Server_TextView_Logger"));
        // Lets the logger text scroll once it grows past the view's height.
        mTvLogger.setMovementMethod(new ScrollingMovementMethod());
    }
    /***************************************************************************
     **           Hide
     ***************************************************************************/
    public void Hide() {
        mLayoutMain.setVisibility(View.GONE);
        mVisible = false;
    }
    /***************************************************************************
     **           Show
     ***************************************************************************/
    public void Show() {
        // The subclass hook runs before the panel is made visible and before the logger text is
        // rebuilt.
        OnCustomBeforeShow();
        mVisible = true;
        mLayoutMain.setVisibility(View.VISIBLE);
        // The logger is rebuilt from scratch on each Show, with one line per service, for example
        // "ServerFormioXml Listening: <ip>:8080".
        mTvLogger.setText("");
        // A server whose start threw was set back to null, so it gets no line here.
        if ( mTcnTableServerTcnWebApiFormioXml != null ) {
            mTvLogger.append("ServerFormioXml Listening: " + TcnNetwork.TcnGetMyLocalIpAddress() + ":" + mTcnTableServerTcnWebApiFormioXml.getListeningPort() + "\n");
        }
        if ( mTcnTableServerTcnWebApiFormioJson != null ) {
            mTvLogger.append("ServerFormioJson Listening: " + TcnNetwork.TcnGetMyLocalIpAddress() + ":" + mTcnTableServerTcnWebApiFormioJson.getListeningPort() + "\n");
        }
         if ( tcnMulticastServer != null ) {
             // The multicast line reads group, receive port and send port, separated by colons.
             mTvLogger.append("MulticastServer Listening: " + tcnMulticastServer.mGroup + ":" + tcnMulticastServer.mRxPort + ":" + tcnMulticastServer.mTxPort + "\n");
         }
    }
    /***************************************************************************
     **           OnCustomBeforeShow
     ***************************************************************************/
    abstract protected void OnCustomBeforeShow ();
    /***************************************************************************
     **           StartServerWebApiFormioXml
     ***************************************************************************/
    public void StartServerWebApiFormioXml(TcnDatabaseXml aDataBase, String aCustomerCode,String aApplicationName, int aListeningPort) {
        // A server started before holds the port: it is stopped first
        if ( mTcnTableServerTcnWebApiFormioXml != null ) mTcnTableServerTcnWebApiFormioXml.stop();
        // Inizializza
        mTcnWebApiFormioMainDataBaseXml = aDataBase;
        mTcnWebApiFormioMainDataBaseCustomerCode = aCustomerCode;
        mTcnWebApiFormioMainDataBaseApplicationName = aApplicationName;
        // Start
        try {
            // The anonymous subclass supplies the info fields and a per-request logging hook,
            // while the database and port go to the base server.
            mTcnTableServerTcnWebApiFormioXml = new TcnServerTableWebApiFormioXml(mTcnWebApiFormioMainDataBaseXml, aListeningPort) {
                //*******FillInfoRequest*******
                @Override
                protected void FillInfoRequest(Map<String, String> aPars) {
                    aPars.put("ApplicationName", mTcnWebApiFormioMainDataBaseApplicationName);
                    aPars.put("CompanyName", "SOLRAREN");
                    aPars.put("WebServerClass", "TcnTableServerTcnWebApiFormio");
                    aPars.put("InstanceCustomerCode", mTcnWebApiFormioMainDataBaseCustomerCode);
                }
                //*******OnNewServe*******
                @Override
                protected void OnNewServe(TcnNanoHTTPD.IHTTPSession session) {
                    // Only POST and OPTIONS requests are logged; a request with any other method
                    // passes through this hook with no output.
                    if (   session.getMethod().toString().equals("POST") ) {
                        Integer DataLen = 0;
                        try {
                            // The body length is the smaller of the content-length header and the
                            // bytes available now, floored at 0. For example, header 500 with 320
                            // available gives 320, and header "-5" gives max(0, -5) = 0.
                            DataLen = Math.max(0, Math.min(Integer.parseInt(((String) session.getHeaders().get("content-length"))), session.getInputStream().available()));
                        } catch (NumberFormatException | IOException e3) {
                            // A missing header makes Integer.parseInt(null) throw
                            // NumberFormatException, so the body is logged as empty.
                            DataLen = 0;
                        }
                        // The stream is marked before reading and reset afterwards, so its
                        // position returns to the start of the body and those bytes stay readable
                        // after this hook.
                        session.getInputStream().mark(DataLen);
                        byte[] DataRequest = new byte[DataLen];
                        try {
                            session.getInputStream().read(DataRequest, 0, DataLen);
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            session.getInputStream().reset();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // The log entry fields are separated by "|": remote IP, method, URI, query
                        // parameters, then the body decoded with the platform default charset.
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass", session.getRemoteIpAddress() + "|" + session.getMethod() + "|" + session.getUri() + "|" + session.getParms() + "|" + (new String(DataRequest)));
                    } else if (   session.getMethod().toString().equals("OPTIONS") ) {
                        // OPTIONS entries carry no body and end with an empty last field.
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass", session.getRemoteIpAddress() + "|" + session.getMethod() + "|" + session.getUri() + "|" + session.getParms() + "|"  );
                    }
                }
            };
            // If start throws IOException, the catch below clears the field, so Show will not list
            // this server.
            mTcnTableServerTcnWebApiFormioXml.start();
            TcnDebugger.TcnDebuggerLog("WebServerClass", TcnNetwork.TcnGetMyLocalIpAddress() + "|WebServer Started Listen: :" + mTcnTableServerTcnWebApiFormioXml.getListeningPort(),true);
        } catch (IOException e) {
            e.printStackTrace();
            mTcnTableServerTcnWebApiFormioXml = null;
        }

    }
    /***************************************************************************
     **           StartServerWebApiFormioJson
     ***************************************************************************/
    public void StartServerWebApiFormioJson(TcnDatabaseJson aDataBase, String aCustomerCode,String aApplicationName, int aListeningPort) {
        // A server started before holds the port: it is stopped first
        StopServerWebApiFormioJson();
        // Inizializza
        mTcnWebApiFormioMainDataBaseJson = aDataBase;
        mTcnWebApiFormioMainDataBaseCustomerCode = aCustomerCode;
        mTcnWebApiFormioMainDataBaseApplicationName = aApplicationName;
        // Start
        try {
            // Request handling here matches the XML server; only the table server class and the
            // database type differ.
            mTcnTableServerTcnWebApiFormioJson = new TcnServerTableWebApiFormioJson(mTcnWebApiFormioMainDataBaseJson, aListeningPort) {
                //*******FillInfoRequest*******
                @Override
                protected void FillInfoRequest(Map<String, String> aPars) {
                    aPars.put("ApplicationName", mTcnWebApiFormioMainDataBaseApplicationName);
                    aPars.put("CompanyName", "SOLRAREN");
                    aPars.put("WebServerClass", "TcnTableServerTcnWebApiFormio");
                    aPars.put("InstanceCustomerCode", mTcnWebApiFormioMainDataBaseCustomerCode);
                }
                //*******OnNewServe*******
                @Override
                protected void OnNewServe(TcnNanoHTTPD.IHTTPSession session) {
                    if (   session.getMethod().toString().equals("POST") ) {
                        Integer DataLen = 0;
                        try {
                            DataLen = Math.max(0, Math.min(Integer.parseInt(((String) session.getHeaders().get("content-length"))), session.getInputStream().available()));
                        } catch (NumberFormatException | IOException e3) {
                            DataLen = 0;
                        }
                        session.getInputStream().mark(DataLen);
                        byte[] DataRequest = new byte[DataLen];
                        try {
                            session.getInputStream().read(DataRequest, 0, DataLen);
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            session.getInputStream().reset();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass", session.getRemoteIpAddress() + "|" + session.getMethod() + "|" + session.getUri() + "|" + session.getParms() + "|" + (new String(DataRequest)));
                    } else if (   session.getMethod().toString().equals("OPTIONS") ) {
                        TcnDebugger.TcnDebuggerLogAddList("WebServerClass", session.getRemoteIpAddress() + "|" + session.getMethod() + "|" + session.getUri() + "|" + session.getParms() + "|"  );
                    }
                }
            };
            mTcnTableServerTcnWebApiFormioJson.start();
            TcnDebugger.TcnDebuggerLog("WebServerClass", TcnNetwork.TcnGetMyLocalIpAddress() + "|WebServer Started Listen: :" + mTcnTableServerTcnWebApiFormioJson.getListeningPort(),true);
        } catch (IOException e) {
            e.printStackTrace();
            mTcnTableServerTcnWebApiFormioJson = null;
        }

    }
    /***************************************************************************
     **           StopServerWebApiFormioJson
     ***************************************************************************/
    public void StopServerWebApiFormioJson() {
        // Returns early when no JSON server has been created yet.
        if ( mTcnTableServerTcnWebApiFormioJson == null ) return;
        mTcnTableServerTcnWebApiFormioJson.stop();
    }
    /***************************************************************************
     **           StartServerMulticast
     ***************************************************************************/
    public void StartServerMulticast(String aGroup, int aRxPort, int aTxPort, String aRxMessage, String aTxMessage) {
        // Stops the previous instance, if any, before replacing it.
        StopServerMulticast();
        tcnMulticastServer = new TcnMulticastServer() {
            @Override
            protected void OnRxMessage(MulticastSocket aMulticastSocket, String aComDataMessage, String aComRemoteAddr) {
                // Replies only when the whole received text equals aRxMessage exactly, case
                // included; any other message gets no answer.
                if ( aComDataMessage.equals(aRxMessage)) {
                    // Reply on the server's own socket
                    TxMessage(socket,aTxMessage);
                }
            }
        };
        // Group and ports are set before the object is handed to its own thread, which runs it off
        // the calling thread.
        tcnMulticastServer.Initialize(aGroup,aRxPort,aTxPort);
        new Thread(tcnMulticastServer).start();
    }
    /***************************************************************************
     **           StopServerMulticast
     ***************************************************************************/
    public void StopServerMulticast() {
        // Does nothing when no multicast server has been created.
        if ( tcnMulticastServer != null ) tcnMulticastServer.Stop();
    }
}
