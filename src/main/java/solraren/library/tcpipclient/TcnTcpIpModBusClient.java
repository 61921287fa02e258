/*
 * Keeps a TCP link to a Modbus device alive from an endless background loop. Each pass either
 * writes a cached output byte, when it is pending, or sends an input poll, and then caches the
 * input byte from the reply. Initialize must store the address before run starts on its own
 * thread. Callers change outputs only through SendOutBit or SendOutByte, which mark the mask
 * pending under the object lock. The loop's TxOut does the actual write, and a reply carrying code
 * 15 clears the pending flag under the same lock. A short or missing reply drops the socket, and
 * the new socket resends the mask.
 */
package solraren.library.tcpipclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import solraren.library.debugger.TcnDebugger;

public class TcnTcpIpModBusClient implements Runnable {
    Socket Sock;
    SocketAddress sockaddr;
    public boolean Connected=false;
    String mAddress;
    int mPort;
    byte outMask=0;
    public byte inMask=0;

    /**
     * Pending-write flag shared by caller threads and the loop. It is set on every mask change and
     * on each new socket, and cleared only by a code-15 reply whose sent mask still matches
     * outMask.
     */
    boolean SendOutMask=false;
    /**
     * Snapshot of outMask taken by TxOut at write time, so a later reply can tell whether the mask
     * changed after it was sent.
     */
    byte sentMask=0;

    /**
     * Loops forever: a 50 ms pause, make sure a socket exists, connect it if needed, otherwise
     * send one frame, wait 100 ms and read whatever has arrived.
     */
    @Override
    public void run() {
        while (true){
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                TestAndCreateSocket();
                if (Sock.isConnected() && Sock.isClosed()==false){
                    Connected=true;

                    // Tx a periodic status message
                    if(TxOut()==true) {
                        // Reached only when TxOut had nothing pending, so a pass writes either the
                        // output frame or this poll, never both.
                        TxMessage("");
                    }

                    // Rx a message
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int Bi=Sock.getInputStream().available();



                    // At least 10 bytes are needed because index 9 is read below. Zero to nine
                    // bytes after the wait count as no usable reply, and the socket is discarded.
                    if(Bi>9){
                        byte[] RxBuf=new byte[Bi];
                        Sock.getInputStream().read(RxBuf);

                        OnRxMessage(RxBuf);


                        // modification of output
                        byte FuncCode=RxBuf[7];
                        if(FuncCode==15){
                            // response to output write; a mask changed since the write stays pending
                            synchronized (this) {
                                if (outMask==sentMask) SendOutMask=false;
                            }
                        }
                        // update input buffer
                        if(FuncCode==2){
                            // The poll frame in TxMessage carries 2 at index 7, so byte 9 of its
                            // reply becomes the cached inputs that TestInBit reads.
                            inMask=RxBuf[9];
                        }

                    }
                    else{
                        //close the socket and spawn again
                        Sock.close();Sock=null;

                        TcnDebugger.TcnDebuggerLog("TcnTcpIpModBusClient","Forced Close");
                    }

                }
                else{
                    try {
                        TcnDebugger.TcnDebuggerLog("TcnTcpIpModBusClient","Try to connect");
                        Sock.connect(sockaddr,5000);
                        TcnDebugger.TcnDebuggerLog("TcnTcpIpModBusClient","Connected");
                    } catch (ConnectException e) {
                        TcnDebugger.TcnDebuggerLog("TcnTcpIpModBusClient","Connection\tException "+mAddress);
                        e.printStackTrace();
                        // The failed socket is closed and set to null, so the next pass builds a
                        // fresh one through TestAndCreateSocket.
                        try { Sock.close(); } catch (IOException ce) { ce.printStackTrace(); }
                        Sock=null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O error in the pass discards the socket the same way.
                try { if (Sock!=null) Sock.close(); } catch (IOException ce) { ce.printStackTrace(); }
                Sock=null;
            }
        }
    }
    public void TestAndCreateSocket(){
        // Returns at once while a socket exists, so the options and the pending flag are reset
        // only once per new socket.
        if(Sock!=null) return;

        Sock=new Socket();
        TcnDebugger.TcnDebuggerLog("TcnTcpIpModBusClient","New Socket");

        try {
            Sock.setTcpNoDelay(true);
            Sock.setKeepAlive(true);
            Sock.setSoLinger(true,0);
            Sock.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        Connected=false;
        // Makes the current mask be written again on the new connection.
        SendOutMask=true;
    }

    public void Initialize(String Address,int Port){
        mAddress=Address;
        mPort=Port;
        sockaddr=new InetSocketAddress(Address,Port);
    }
    public void TxMessage(String MsgToSend){
        try {
            byte [] cmd ={0,13,0,0,0,6,1,2,0,0,0,6};
            OutputStream out = Sock.getOutputStream();

            out.write(cmd);

            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void SendOutByte(byte OutB){
        synchronized (this) {

        if (outMask==OutB){
            //out is the same retun all ok
            return;
        }

        //set the send byte to true for the output rotine
        SendOutMask=true;
        // The mask and the flag change together under the lock that the loop's code-15 check also
        // takes. An equal byte returns early and leaves any pending write untouched.
        outMask=OutB;
        }

    }
    /**
     * Edits a copy of outMask. With outMask 0b101, Bit 1 set to true gives 0b111 and flags a
     * write. Bit 0 set to true gives 0b101 again, so SendOutByte returns without flagging.
     */
    public void SendOutBit(int Bit, boolean bState){
        byte Om=outMask;
        if (bState==true){
            // set the bit Bit to 1
            Om=(byte)(Om | (1 << Bit));
        }
        else {
            // set the bit Bit to 0
            Om=(byte)(Om & ~(1 << Bit));
        }
        SendOutByte(Om);
    }
    public boolean TestInBit(int Bit){
        // Shifts the wanted bit down to position 0. With inMask 0x06, Bit 2 gives true and Bit 0
        // gives false.
        return (((byte)(inMask>>Bit))&1)==1;
    }

    //Sends the pending output mask; returns true when there was nothing to send
    public boolean TxOut() {
        if(SendOutMask==false) return true;
        try {
            // The frame carries this snapshot at index 13 and 15 at index 7, which is the code the
            // loop matches to clear the pending flag.
            sentMask=outMask;
            byte [] cmd ={0,10,0,0,0,8,1,15,0,0,0,6,1,sentMask};
            OutputStream out = Sock.getOutputStream();

            out.write(cmd);

            out.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // False is returned even when the write threw; SendOutMask then stays set and the next
        // pass retries.
        return false;
    }

    public boolean IsConnected(){

        return true;
    }


    /**
     * Empty hook that subclasses override. It is called on the loop thread with each reply of 10
     * bytes or more, before the built-in mask handling.
     */
    protected void OnRxMessage(byte []RxBuff){

    }
}
