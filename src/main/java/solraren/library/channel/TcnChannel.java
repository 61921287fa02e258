/*
 * Abstract base for a link to one device address, tied to an Activity, that keeps connecting,
 * connected and presetted flags for subclasses to drive. Subclasses override DoPreset, DoConnect
 * and TxMessage for their transport and call the OnChannel callbacks when its events arrive; these
 * base versions only log and update the flags.
 */
package solraren.library.channel;

import android.app.Activity;
import android.util.Log;

// =================================================================================
// CHANNEL
// =================================================================================
public abstract class TcnChannel {
    String mAddress;
    Activity mActivity;
    public boolean mConnecting = false               ;
    public boolean mConnected = false                ;
    public boolean mPresetted = false                 ;

    public TcnChannel(Activity Activity, String Address){
        mActivity = Activity;
        mAddress = Address;
    }
    public void DoPreset(){ Log.d("TcnChannel:", "Presetted:" + mAddress); mPresetted = true; }
    public void DoConnect(){ Log.d("TcnChannel:", "Connect:" + mAddress); }
    public void TxMessage(byte[] Buffer){ }
    /**
     * Converts with the platform default charset before handing off to the byte overload.
     */
    public void TxMessage(String Message){ TxMessage(Message.getBytes()); }
    public void OnChannelUnconnected(String Error) { mConnecting = false; mConnected = false; Log.d("TcnChannel:", "Unconnected:" + mAddress + " " + Error); }
    public void OnChannelConnected() { mConnecting = false; mConnected = true; Log.d("TcnChannel:", "Connected:" + mAddress); }
    public void OnChannelWrite() { Log.d("TcnChannel:", "Write:" + mAddress + " "); }
    protected void OnChannelRead(String Message) { Log.d("TcnChannel:", "Read:" + mAddress + " " + Message); }
}
