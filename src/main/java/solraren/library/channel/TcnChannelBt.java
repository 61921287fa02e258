/*
 * Bluetooth channel that builds a BluetoothService and looks up the device for mAddress in
 * DoPreset, connects in DoConnect, and turns the service's Handler messages into the base class
 * callbacks. DoPreset must run before DoConnect, since a connect is only attempted once both the
 * service and the device exist.
 */
package solraren.library.channel;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

import solraren.library.android.generic.TcnApplication;

public class TcnChannelBt extends TcnChannel {
    BluetoothService            mService                            = null                  ;
    BluetoothDevice mDevice                             = null                  ;
    public TcnChannelBt(Activity Activity, String Address){
        super(Activity,Address);
        // Reports the channel as unconnected up front when Bluetooth is off, so the flags start in
        // a defined state.
        if (!TcnApplication.mApplication.TestBluetoothEnabled()){
            OnChannelUnconnected("NoBT");
        }
    }
    @Override
    public void DoPreset(){
        // Created only once, so repeated presets reuse the same service and its handler.
        if (mService == null) mService = new BluetoothService(mActivity, MyHandler);
        if (mDevice == null) mDevice = mService.getDevByMac(mAddress);
        super.DoPreset();
    }
    @Override
    public void DoConnect(){
        if (!TcnApplication.mApplication.TestBluetoothEnabled()) return;
        mConnecting = true;
        if (mService != null && mDevice != null) mService.connect(mDevice);
        super.DoConnect();
    }
    @Override
    public void TxMessage(byte[] Buffer) {
        // Data sent while not connected is dropped silently.
        if (!mConnected) return;
        mService.write(Buffer);
    }
    @Override
    public void TxMessage(String Message) {
        if (!mConnected) return;
        // Strings go through the service with GBK encoding rather than through the byte overload.
        mService.sendMessage(Message, "GBK");
    }
    private Handler MyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 3) {
                        OnChannelConnected();
                    }
                    break;

                case 2:
                    // Any received data also marks the channel connected, then the first arg1
                    // bytes of the buffer are decoded with the default charset.
                    OnChannelConnected();
                    byte[] readBuf = (byte[]) msg.obj;
                    String RxMsg = new String(readBuf, 0, msg.arg1);
                    OnChannelRead(RxMsg);
                    break;

                case 3: //write
                    OnChannelWrite();
                    break;

                case 5:
                    OnChannelUnconnected("Lost");
                    break;

                case 6:
                    OnChannelUnconnected("Unable");
                    break;
            }
            return true;
        }
    });


}
