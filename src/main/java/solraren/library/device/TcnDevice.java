/*
 * Base class for one external device: it splits a device id into a six-character model prefix and
 * an address, picks a Bluetooth or Ethernet channel from the address format, and passes received
 * text on to the owning driver. The driver calls Preset once and then calls Execute repeatedly to
 * move the channel toward a connection. Buffered devices create no channel; their Execute instead
 * starts the driver's upload of buffered files. The transmit methods are empty here, for device
 * subclasses to implement.
 */
package solraren.library.device;

import android.app.Activity;

import solraren.library.channel.TcnChannel;
import solraren.library.channel.TcnChannelBt;
import solraren.library.channel.TcnChannelEth;
import solraren.library.utility.TcnNetwork;

public abstract class TcnDevice {

    Activity mActivity;
    TcnDeviceDriver mTcnDeviceDriver;
    TcnChannel mTcnChannel = null;

    String mDeviceModel = "";
    String mDeviceId = "";
    String mDeviceAddress;

    /**
     * When true, the driver reports the device as connected and never in error, whatever the
     * channel state.
     */
    boolean mAlwaysConnected = false;
    /**
     * When true, Preset stops before creating a channel, so Execute only starts the buffer upload
     * and then returns false.
     */
    boolean mBuffered = false;

    public TcnDevice(Activity activity, TcnDeviceDriver parent) {
        this.mActivity = activity;
        this.mTcnDeviceDriver = parent;
    }

    /**
     * The id must be "<6-character model><address>"; an id shorter than six characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public void Preset(String deviceId) {
        this.mDeviceId = deviceId;
        this.mDeviceModel = mDeviceId.substring(0 , 6);
        this.mDeviceAddress = mDeviceId.substring(6);
        if(mBuffered) {
            return;
        }

        // The Bluetooth format is tested first; an address matching neither format leaves the
        // channel null, so TestConnected and Execute both return false.
        if(TcnNetwork.TcnIsValidBtAddress(this.mDeviceAddress)) {
            mTcnChannel = new TcnChannelBt(mActivity, mDeviceAddress){

                @Override
                protected void OnChannelRead(String message) {
                    // Received text goes to the driver first, then to the channel's own handling.
                    TcnDevice.this.OnRxMessage(message);
                    super.OnChannelRead(message);
                }
            };
        }
        else if(TcnNetwork.TcnIsValidIpAddressPort(this.mDeviceAddress)) {
            mTcnChannel = new TcnChannelEth(mActivity, mDeviceAddress){

                @Override
                protected void OnChannelRead(String message) {
                    TcnDevice.this.OnRxMessage(message);
                    super.OnChannelRead(message);
                }
            };
        }

        if(mTcnChannel !=null)
            mTcnChannel.DoPreset();
    }

    public boolean TestConnected() {
        if(mTcnChannel == null)
            return false;

        return (mTcnChannel.mConnected);
    }
    /**
     * Returns true only when already connected. It returns false without acting while the channel
     * is missing, not preset or still connecting; otherwise it starts DoConnect and returns false,
     * so callers must keep calling it until it returns true.
     */
    public boolean Execute() {
        if(mBuffered) {
            mTcnDeviceDriver.HTTPSendSyncroBufferFile();
        }

        if(mTcnChannel == null)
            return false;

        if(!mTcnChannel.mPresetted)
            return false;

        if(mTcnChannel.mConnecting)
            return false;

        if(mTcnChannel.mConnected)
            return true;

        mTcnChannel.DoConnect();
        return false;
    }

    public void OnRxMessage(String message) {
        mTcnDeviceDriver.OnRxMessage(message);
    }
    public void TxMessage(String message) {}
    public void TestReply() {}
    public void DisplayTxClear() {}
    public void DisplayTxLine(String msg, int line, int align) {}
    public void RegisterTxReceipt(int[] supportids, String[] names, String[] tickets, String receiptkey) {}
    public void PrinterTxCTRL(String msg) {}
    public void PrinterTxBarcode(String msg) {}
    public void PrinterTxEod() {}
}
