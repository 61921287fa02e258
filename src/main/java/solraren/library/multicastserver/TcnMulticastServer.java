/*
 * Listens on a multicast group for UDP text datagrams one at a time and, by default, answers each
 * with a fixed text sent to the group on a separate transmit port. Initialize must run before run,
 * which is meant for its own thread. Each loop pass opens a fresh socket on the receive port,
 * joins the group, waits up to one minute for one packet, hands it to OnRxMessage, then leaves the
 * group and closes the socket. Stop, called from another thread, sets a volatile flag and closes
 * the current socket so that a blocked receive ends.
 */
package solraren.library.multicastserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import solraren.library.debugger.TcnDebugger;

public class TcnMulticastServer implements Runnable
{
    public    InetAddress mGroup;
    protected volatile MulticastSocket socket = null;
    /**
     * Shared receive buffer reused on every pass; a datagram longer than 256 bytes is cut to its
     * first 256 bytes.
     */
    protected byte[] buf = new byte[256];
    public    int     mRxPort = 0;
    public    int     mTxPort = 0;
    private volatile boolean mStopped = false;

    public void Initialize(String aGrupo, int aRxPort, int aTxPort)
    {
        mRxPort = aRxPort;
        mTxPort = aTxPort;
        try {
            // If the name cannot be resolved, mGroup keeps its previous value (null on first use)
            // and only the stack trace is printed.
            mGroup = InetAddress.getByName(aGrupo);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void TxMessage(MulticastSocket aSocket, java.lang.String aMessage)
    {
        // A transmit port of 0 turns replies off; received packets are still logged and passed to
        // OnRxMessage.
        if (mTxPort == 0) return;
        try {
            byte[] buf = aMessage.getBytes(StandardCharsets.UTF_8);
            DatagramPacket pkt = new DatagramPacket(buf, buf.length, mGroup, mTxPort);
            aSocket.send(pkt);
            TcnDebugger.TcnDebuggerLog("TcnMulticastServer", "Tx:" + aMessage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the listening loop: the socket waiting for a packet is closed, and no new one is opened.
     */
    public void Stop()
    {
        mStopped = true;
        if (socket != null) socket.close();
    }

    protected void OnRxMessage(MulticastSocket aSocket, String aMessage, String aFrom)
    {
        TxMessage(
                socket,
                "TcnMulticastServerReady"
        );
    }

    public void run()
    {
        try {
            TcnDebugger.TcnDebuggerLog("TcnMulticastServer", "First Listening......");
            while (!mStopped) {
                socket = new MulticastSocket(mRxPort);
                // Checked again after opening because Stop may have run between the loop test and
                // the assignment, when it closed the previous socket or none.
                if (mStopped) { socket.close(); break; }
                socket.joinGroup(mGroup);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // 60 000 ms; a timeout is not an error here, it only makes the loop drop this
                // socket and open a new one.
                socket.setSoTimeout(1*60*1000);
                boolean lErr=false;
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    lErr=true;
                }

                if (!lErr) {
                    // Decoded with the platform default charset, while TxMessage encodes as UTF-8.
                    String received = new String(packet.getData(), 0, packet.getLength());
                    TcnDebugger.TcnDebuggerLog("TcnMulticastServer", "Rx:" + received + " From:" + packet.getAddress());
                    OnRxMessage(socket, received, packet.getAddress().toString());
                }
                socket.leaveGroup(mGroup);
                socket.close();
                TcnDebugger.TcnDebuggerLog("TcnMulticastServer", "Refresh Listening......");
            }
        } catch (IOException e) {
            // Any IOException, including the one thrown when Stop closes the socket during
            // receive, ends the loop for good.
            if (socket != null) socket.close();
            e.printStackTrace();
        }
    }
}
