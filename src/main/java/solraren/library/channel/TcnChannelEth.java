/*
 * TCP/IP channel that builds a TcnTcpIpClient from a host:port address, runs it on its own thread
 * and maps its connected, received and closed events onto the base callbacks. DoPreset must run
 * before DoConnect or TxMessage, since the client only exists after it.
 */
package solraren.library.channel;

import android.app.Activity;

import solraren.library.android.generic.TcnApplication;
import solraren.library.tcpipclient.TcnTcpIpClient;

public class TcnChannelEth extends TcnChannel {
    TcnTcpIpClient mTcpIpClient = null;

    public TcnChannelEth(Activity Activity, String Address){
        super(Activity,Address);
        if (!TcnApplication.mApplication.TestDeviceIsOnline()) OnChannelUnconnected("NoETH");
    }
    @Override
    public void DoPreset() {
        if (mTcpIpClient == null){
            // The address must hold host and port separated by a colon, e.g. "printer:9100" gives
            // host "printer" and port 9100; without a colon or with a non-numeric port this step
            // throws.
            String[] Addr = mAddress.split(":");
            (mTcpIpClient = new TcnTcpIpClient() {
                @Override
                protected void OnConnected() {
                    OnChannelConnected();
                }
                @Override
                protected void OnRxMessage(byte[] TcpIpPackage) {
                    OnChannelRead(new String(TcpIpPackage));
                }
                @Override
                protected void OnClosed() {
                    OnChannelUnconnected("Closed");
                }
            }).Initialize(Addr[0], Integer.parseInt(Addr[1]),false, 5);
            // Started only when the client is first created, so repeated presets don't spawn more
            // threads.
            new Thread(mTcpIpClient).start();
        }
        super.DoPreset();
    }
    @Override
    public void DoConnect() {
        if (!TcnApplication.mApplication.TestDeviceIsOnline()) return;
        mConnecting = true;
        mTcpIpClient.Connect();
        super.DoConnect();
    }
    @Override
    public void TxMessage(byte[] Buffer) {
        if (!mConnected) return;
        mTcpIpClient.TxMessage(Buffer);
    }
    @Override
    public void TxMessage(String Message) {
        if (!mConnected) return;
        mTcpIpClient.TxMessage(Message);
    }
}
