/*
 * A TCP client with its own polling thread. Initialize stores the server address, starts the
 * thread and marks the client INITIALIZED; Connect then opens the socket on the caller's thread
 * with a 5 s connect timeout. Every 50 ms the thread checks the socket, promotes CONNECTING to
 * CONNECTED and reads whatever bytes are waiting into one array for OnRxMessage. A once-per-second
 * timer counts down an optional answer timeout that each transmit arms and each receive clears.
 * Status changes pass through OnChangeStatusInternal, which calls the overridable hooks.
 */
package solraren.library.tcpipclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnNumbersConversion;

public class TcnTcpIpClient extends Thread {

    final String LogContext = "";

    /**
     * CLOSED, CONNECTING_TIMEOUT and ANSWER_TIMEOUT all lead to OnClosed; only CONNECTED and
     * CONNECTING count as active.
     */
    public enum ClientStatus {
        CREATED,
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        CLOSED, CONNECTING_TIMEOUT, ANSWER_TIMEOUT
    }

    private ClientStatus mStatus = ClientStatus.CREATED;
    private boolean mAutoClose = false;
    /**
     * Sent once on the next change to CONNECTED, then cleared; an empty string means nothing is
     * queued.
     */
    private String mAutoTxMessage = "";
    /**
     * Remaining timer ticks (seconds) before ANSWER_TIMEOUT; 0 means no answer is awaited.
     */
    private int    mRxTimeOutCounter = 0;
    /**
     * Answer timeout in seconds; 0 disables both arming and clearing of the counter.
     */
    private int    mRxTimeOut        = 0;
    /**
     * True from a successful transmit until the next received chunk.
     */
    private boolean mBusy  = false;

    protected void OnConnected()
    {
    }
    private void OnConnectedInternal()
    {
        TcnDebugger.TcnDebuggerLog(LogContext, "Connected to " + Sock.getInetAddress());

        OnConnected();

        // With ConnectAndSend("PING"), the text goes out when the poll thread sees the connection,
        // and clearing it keeps a later reconnect from sending it again.
        if (!mAutoTxMessage.equals("")) {
            TxMessage(mAutoTxMessage);
            mAutoTxMessage = "";
        }
    }

    protected void OnChangeStatus(ClientStatus aNewStatus)
    {
    }

    private void OnChangeStatusInternal(ClientStatus aNewStatus)
    {
        // Repeated statuses are ignored, so each hook fires once per real change.
        if (mStatus == aNewStatus) return;
        mStatus = aNewStatus;
        switch (mStatus) {
            case  CONNECTED:
                OnConnectedInternal();
                break;
            case CLOSED:
                OnClosed();
                break;
            case CONNECTING_TIMEOUT:
                OnClosed();
                break;
            case ANSWER_TIMEOUT:
                OnClosed();
                break;
        }

        TcnDebugger.TcnDebuggerLog(LogContext, mStatus.toString());
        // OnChangeStatus runs after the status-specific hook, so an override sees mStatus already
        // updated.
        OnChangeStatus(mStatus);
    }

    protected void OnClosed()
    {
    }

    protected void OnRxMessage(byte[] rx_aData)
    {
    }

    void OnRxMessageInternal(byte[] rx_aData)
    {
        // Any received data stops the answer countdown before the subclass handles it.
        ResetRxTimeout();
        OnRxMessage(rx_aData);
        // In auto-close mode the link is dropped after the first received chunk.
        if (mAutoClose) Close();
    }

    protected void OnAfterTxMessage(byte[] rx_aData)
    {
    }


    private Socket Sock;
    private SocketAddress mSockAddr;

    private boolean TestStatusActive()
    {
        return ((mStatus == ClientStatus.CONNECTED) || (mStatus == ClientStatus.CONNECTING));
    }

    @Override
    public void run()
    {
        // The loop never exits; the thread keeps polling after Close and waits for a new socket
        // from Connect.
        while (true) {
            try {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Local copy because Close on another thread can set Sock to null between the
                // checks below.
                Socket sock = Sock;
                if ((sock != null) && (!sock.isConnected())) {
                    if (mStatus == ClientStatus.CONNECTED)
                        OnChangeStatusInternal(ClientStatus.CLOSED);
                }

                if ((sock != null) && (sock.isConnected()) && (!sock.isClosed())) {
                    // The CONNECTED transition comes from this thread, not from Connect, so it can
                    // lag the actual connect by up to 50 ms.
                    if (mStatus == ClientStatus.CONNECTING)
                        OnChangeStatusInternal(ClientStatus.CONNECTED);

                    byte[] rx_buffer = new byte[1];
                    int rx_data = sock.getInputStream().available();
                    int rx_first = 0;
                    if (rx_data == 0) {
                        // A short read is the only way to see end of stream when the peer closes.
                        sock.setSoTimeout(1);
                        try {
                            rx_first = sock.getInputStream().read(rx_buffer, 0, 1);
                        } catch (SocketTimeoutException e) {
                            rx_first = 0;
                        }
                        // A negative result is end of stream, meaning the peer closed the
                        // connection.
                        if (rx_first < 0) {
                            Close();
                            continue;
                        }
                        // rx_first is 0 or 1; e.g. the probe reads 1 byte and available reports 4,
                        // so rx_data is 5.
                        rx_data = rx_first + sock.getInputStream().available();
                    }
                    if (rx_data > 0) {
                        byte[] rx_data_buffer = new byte[rx_data];
                        // Continuing that case, the probed byte goes to index 0 and the 4
                        // remaining bytes are read at offset 1; when rx_first is 0 this slot is
                        // overwritten by the read at offset 0.
                        rx_data_buffer[0] = rx_buffer[0];
                        sock.getInputStream().read(rx_data_buffer, rx_first, rx_data - rx_first);
                        OnRxMessageInternal(rx_data_buffer);
                        mBusy = false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O error on the poll thread closes the socket and, if active, reports
                // CLOSED.
                Close();

            }
        }
    }

    private void SetRxTimeout()
    {
        if (mRxTimeOut == 0) return;
        mRxTimeOutCounter = mRxTimeOut;
    }

    private void ResetRxTimeout()
    {
        if (mRxTimeOut == 0) return;
        mRxTimeOutCounter = 0;
    }

    private void TestAndCreateSocket()
    {
        // Only one socket exists at a time; Close or a failed connect sets Sock to null so the
        // next Connect builds a new one.
        if (Sock != null) return;
        Sock = new Socket();
        try {
            Sock.setTcpNoDelay(true);
            Sock.setKeepAlive(true);
            // Linger 0 makes close reset the connection at once instead of waiting for unsent
            // data.
            Sock.setSoLinger(true, 0);
            Sock.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        try {
            // CONNECTING is set before the blocking connect so TxMessage and Connect already treat
            // the client as active.
            OnChangeStatusInternal(ClientStatus.CONNECTING);
            Sock.connect(mSockAddr, 5*1000);
        } catch (IOException e) {
            // Any connect failure, not only a timeout, is reported as CONNECTING_TIMEOUT.
            OnChangeStatusInternal(ClientStatus.CONNECTING_TIMEOUT);
            Sock = null;
        }
    }
    private Timer mRxTimeOutTimer = new Timer();

    public TcnTcpIpClient()
    {
        // Ticks every 1000 ms from construction. With mRxTimeOut 3, a transmit sets the counter to
        // 3 and, with no reply, the third tick reaches 0, reports ANSWER_TIMEOUT and closes; Close
        // then reports no CLOSED because that status is not active.
        mRxTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mRxTimeOutCounter > 0) {
                    mRxTimeOutCounter--;
                    if (mRxTimeOutCounter == 0) {
                        TcnDebugger.TcnDebuggerLog("TcnTcpIpClient", "TimedOut");
                        OnChangeStatusInternal(ClientStatus.ANSWER_TIMEOUT);
                        Close();
                    }
                }
            }
        }, 0, 1000);
    }

    public void Initialize(String aServerIp, int aServerPort)
    {
        mSockAddr = new InetSocketAddress(aServerIp, aServerPort);
        // Thread.start is called here, so Initialize can succeed only once per instance; a second
        // call throws IllegalThreadStateException.
        start();
        OnChangeStatusInternal(ClientStatus.INITIALIZED);
    }
    public void Initialize(String aServerIp, int aServerPort, boolean aAutoClose)
    {
        mAutoClose = aAutoClose;
        Initialize(aServerIp, aServerPort);
    }
    /**
     * aRxTimeOut counts seconds, matching the one-second timer ticks.
     */
    public void Initialize(String aServerIp, int aServerPort, boolean aAutoClose, int aRxTimeOut)
    {
        mAutoClose    = aAutoClose;
        mRxTimeOut     = aRxTimeOut;
        Initialize(aServerIp, aServerPort);
    }

    public void Close()
    {
        if (Sock != null) {
            try {
                Sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Sock = null;
        }
        // CLOSED is reported only from CONNECTED or CONNECTING; after a timeout status the status
        // stays as it is.
        if (TestStatusActive()) OnChangeStatusInternal(ClientStatus.CLOSED);
    }
    public void Connect()
    {
        // Does nothing while connecting or connected.
        if (!TestStatusActive()) TestAndCreateSocket();
    }
    public void ConnectAndSend(String ConnectAndTxMessage)
    {
        // If the client is already active, Connect does nothing and the message waits for the next
        // change to CONNECTED.
        mAutoTxMessage = ConnectAndTxMessage;
        Connect();
    }
    public boolean TxMessage(byte[] aMessage)
    {
        // Sending is refused unless connected or connecting, and returns false without touching
        // the socket.
        if (!TestStatusActive()) {
            TcnDebugger.TcnDebuggerLog(LogContext, "UnableTxMessage:" + TcnNumbersConversion.TcnFullDebugString(aMessage));
            return false;
        }
        TcnDebugger.TcnDebuggerLog(LogContext, "TryToTxMessage:" + TcnNumbersConversion.TcnFullDebugString(aMessage));
        try {
            // The answer countdown is armed before the write so even a fast reply clears it.
            SetRxTimeout();
            OutputStream tx_stream = Sock.getOutputStream();
            tx_stream.write(aMessage);
            tx_stream.flush();
            TcnDebugger.TcnDebuggerLog(LogContext, "TxMessage:" + TcnNumbersConversion.TcnFullDebugString(aMessage));
            OnAfterTxMessage(aMessage);
            mBusy = true;
            return true;
        } catch (IOException e) {
            TcnDebugger.TcnDebuggerLog(LogContext, "FailToTxMessage:" + TcnNumbersConversion.TcnFullDebugString(aMessage));
            Close();
            e.printStackTrace();
            return false;
        }
    }
    public void TxMessage(String aMessage)
    {
        // Encoded with the platform default charset; the boolean result is dropped.
        TxMessage(aMessage.getBytes());
    }
    public void SetAutoTxMessage(String aMessage)
    {
        mAutoTxMessage = aMessage;
    }

    public ClientStatus GetStatus()
    {
        return mStatus;
    }
    public boolean GetBusy()
    {
        return mBusy;
    }
}
