/*
 * Drives one device chosen by a tag inside its id and forwards transmit requests only while that
 * device is connected. It also runs a reply-timeout watchdog and stores buffered device messages
 * as files that it later posts over HTTP. The constructor starts a 100 ms timer thread, Preset
 * creates and presets the device, and run calls the device's Execute each time it runs.
 * OnRxMessage collects received text and clears the timeout once enough has arrived.
 * WriteSyncroBufferFile creates the message files, and HTTPSendSyncroBufferFile, started from a
 * buffered device's Execute, posts them and deletes them according to the response.
 */
package solraren.library.device;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.http.StatusLine;

import solraren.library.android.generic.TcnRunnable;
import solraren.library.channel.TcnChannelBt;
import solraren.library.channel.TcnChannelEth;
import solraren.library.debugger.TcnDebugger;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;
import solraren.library.tcpipclient.TcnTcpIpHttpPool;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnNumbersConversion;

public class TcnDeviceDriver extends TcnRunnable {

    Activity mActivity;
    String mDeviceId = "";
    TcnDevice mDevice = null;

    /**
     * The timer ticks every 100 ms and mReplyTimeOutDelay counts ticks, so 10 gives about 1 s.
     * When it reaches 0 the reply is flagged as timed out. TestReply then repeats every tick until
     * OnRxMessage clears the flag. These fields are shared with the timer thread under the
     * driver's lock.
     */
    public TcnDeviceDriver() {
        mReplyTimeOutTimer = new Timer();
        mReplyTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean testReply = false;
                // The countdown and the flag check run under the lock, but TestReply is called
                // after leaving it, so a slow device send does not block OnRxMessage. With a delay
                // of 10, the flag is set on the tenth tick, and every later tick calls TestReply
                // until the flag is cleared.
                synchronized (TcnDeviceDriver.this) {
                    if(mReplyTimeOutDelay > 0) {
                        mReplyTimeOutDelay--;
                        if(mReplyTimeOutDelay == 0) {
                            Log.d("TcnDeviceDriver", "TimedOut");
                            mReplyTimedOut = true;
                        }
                    }
                    else {
                        if(mReplyTimedOut) {
                            testReply = true;
                        }
                    }
                }
                if(testReply) {
                    TestReply();
                }
            }
        }, 0, 100);
    }

    /**
     * Uses contains, so a tag can appear anywhere in the id, and the first tag in this order wins.
     * The three scanner tags all create TcnDevice_Scanner_SPISC, and only "SBRLF-" sets WaitCrLf
     * before presetting. An id with no known tag leaves mDevice unchanged, yet IsUsed still
     * returns true.
     */
    public void Preset(Activity activity, String deviceId) {
        this.mActivity = activity;
        this.mDeviceId = deviceId;

        if(this.mDeviceId.contains("ICD20-")) {
            mDevice =  new TcnDevice_Display_ICD20(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("NEVAD-")) {
            mDevice = new TcnDevice_Register_NEVAD(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("SYNCR-")) {
            mDevice =  new TcnDevice_Register_SYNCR(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("BT58M-")) {
            mDevice =  new TcnDevice_Printer_BT58M(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("CPQ3X-")) {
            mDevice =  new TcnDevice_Printer_CTAPO(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("ESCPO-")) {
            mDevice =  new TcnDevice_Printer_ESCPO(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("ZQ110-")) {
            mDevice =  new TcnDevice_Printer_ZQ110(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("ZQ210-")) {
            mDevice =  new TcnDevice_Printer_ZQ210(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("SBRCO-")) {
            mDevice =  new TcnDevice_Scanner_SPISC(mActivity, this);
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("SBRLF-")) {
            mDevice =  new TcnDevice_Scanner_SPISC(mActivity, this);
            ((TcnDevice_Scanner_SPISC)mDevice).WaitCrLf = true;
            mDevice.Preset(mDeviceId);
        } else
        if(this.mDeviceId.contains("SBHID-")) {
            mDevice =  new TcnDevice_Scanner_SPISC(mActivity, this);
            mDevice.Preset(mDeviceId);
        }
    }
    /**
     * Always-connected devices skip the channel check entirely.
     */
    public boolean IsConnected() {
        if(mDevice == null)
            return false;

        if(mDevice.mAlwaysConnected)
            return true;

        if(mDevice.mTcnChannel == null)
            return false;

        return mDevice.mTcnChannel.mConnected;
    }
    public boolean IsUsed() {
        return (!this.mDeviceId.equals(""));
    }
    public void SetTestConnection(boolean connected) {

    }
    /**
     * No device counts as no error, while a missing channel on a normal device is an error. Each
     * call also runs the setup activity's Bluetooth or Wi-Fi error test for the channel type
     * before returning; the result is error if the channel is disconnected or the reply has timed
     * out.
     */
    public boolean IsError() {
        if(mDevice == null)
            return false;

        if(mDevice.mAlwaysConnected)
            return false;

        if(mDevice.mTcnChannel == null)
            return true;

        if(mDevice.mTcnChannel instanceof TcnChannelBt) {
            TcnDeviceSetupActivity.TestErrorBt();
        } else
        if(mDevice.mTcnChannel instanceof TcnChannelEth) {
            TcnDeviceSetupActivity.TestErrorWifi(true);
        }

        return (!mDevice.mTcnChannel.mConnected) || mReplyTimedOut;
    }
    public String GetStatusMessage() {

        // The NotUsed check comes first, so an unset id never reaches IsError or its
        // setup-activity tests.
        if(!IsUsed())
            return "NotUsed";
        else
        if(IsError()) {
            return "ERROR";
        }

        return "OK";
    }

    public void TxMessage(String message) {
        if(!IsConnected())
            return;

        mDevice.TxMessage(message);
    }

    /**
     * The number of collected characters that counts as a complete reply; 0 turns off the
     * completion check in OnRxMessage.
     */
    int mReplyRxCounter = 0;
    int mReplyTimeOutDelay = 0;
    /**
     * OnRxMessage only appends to this string; nothing shown here resets it between replies.
     */
    String mReplyRxString = "";
    Timer mReplyTimeOutTimer;
    boolean mReplyTimedOut = false;

    /**
     * With mReplyRxCounter at 5, receiving "AB" and then "CDE" reaches length 5 and clears both
     * the countdown and the timed-out flag. Only those two fields are changed under the lock; the
     * string is updated outside it.
     */
    public void OnRxMessage(String message) {

        Log.d("TcnDeviceDriver", "Rx:("+message.length()+")"+TcnNumbersConversion.TcnFullDebugString(message));

        mReplyRxString += message;

        if(mReplyRxCounter != 0) {
            if(mReplyRxString.length() >= mReplyRxCounter) {
                Log.d("TcnDeviceDriver", "RxReply:("+mReplyRxString.length()+")"+TcnNumbersConversion.TcnFullDebugString(mReplyRxString));
                synchronized (this) {
                    mReplyTimeOutDelay = 0;
                    mReplyTimedOut = false;
                }
            }
        }
    }

    /**
     * Called from the timer thread, so the device's TestReply runs on that thread.
     */
    public void TestReply() {

        if(!IsConnected())
            return;

        mDevice.TestReply();
    }
    public void DisplayTxLine(String msg, int line, int align) {

        if(!IsConnected())
            return;

        mDevice.DisplayTxLine(msg, line, align);
    }
    public void RegisterTxReceipt(int[] supportids, String[] names, String[] tickets, String receiptkey) {

        if(!IsConnected())
            return;

        mDevice.RegisterTxReceipt(supportids, names, tickets, receiptkey);
    }
    public void PrinterTxCTRL(String msg) {

        if(!IsConnected())
            return;

        mDevice.PrinterTxCTRL(msg);
    }
    public void PrinterTxBarcode(String msg) {
        if(!IsConnected())
            return;

        mDevice.PrinterTxBarcode(msg);
    }
    public void PrinterTxEod() {
        if(!IsConnected())
            return;

        mDevice.PrinterTxEod();
    }

    public String mBufferRootDataPath = "";
    public String mBufferInstanceId = "";
    public String mBufferDeviceId = "";
    public String mBufferDeviceType = "";

    /**
     * Writes nothing unless all four buffer settings are non-empty and the device is buffered;
     * mDevice must already be set, or the buffered check throws NullPointerException. The five
     * "key=value" lines are laid out in the order HTTPSendSyncroBufferFile joins them.
     */
    void WriteSyncroBufferFile(String message) {
        if(mBufferDeviceId .equals(""))
            return;
        if(mBufferDeviceType .equals(""))
            return;
        if(mBufferInstanceId .equals(""))
            return;
        if(mBufferRootDataPath .equals(""))
            return;
        if(!mDevice.mBuffered)
            return;

        String FileString = "";
        FileString += "InstanceId="+mBufferInstanceId+"\n";
        // Called before DTTimestamp is read for the Timestamp line.
        TcnDateTimeConversion.TcnSetDateTime(0);
        FileString += "Timestamp="+TcnDateTimeConversion.DTTimestamp+"\n";
        FileString += "DeviceType="+mBufferDeviceType+"\n";
        FileString += "DeviceId="+mBufferDeviceId+"\n";
        FileString += "DeviceMessage="+message+"\n";

        // The name is "<type>-<millis>.buf", moved forward while a file with that name already
        // exists, so a second write in the same millisecond does not overwrite the first.
        long Stamp = Calendar.getInstance().getTimeInMillis();
        File file = new File(mBufferRootDataPath, "/BufferSyncroDevice/"+mBufferDeviceType+"-"+String.valueOf(Stamp)+".buf") ;
        while (file.exists() && !file.isDirectory()) file = new File(mBufferRootDataPath, "/BufferSyncroDevice/"+mBufferDeviceType+"-"+String.valueOf(++Stamp)+".buf") ;

        Log.d("BufferSyncroDevice:","WriteSyncroRegisterBufferFile "+file.getAbsolutePath());
        Log.d("BufferSyncroDevice:","WriteSyncroRegisterBufferFile "+FileString);

        // Creates the BufferSyncroDevice folder so the first write into it can succeed.
        if (file.getParentFile() !=null) {
            file.getParentFile().mkdirs();
        }

        // The name search stops on a directory with that name, so such a directory is removed
        // first; File.delete removes only an empty directory.
        if (file.exists() && file.isDirectory()) {
            file.delete();
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write(FileString);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If FileWriter throws, out is still null and close throws NullPointerException, which
            // this empty catch swallows.
            try { out.close(); } catch (Exception e) { }
        }
    }

    static final int tSendSyncroBufferFilePrescaler = 100;
    int mSendSyncroBufferFilePrescaler = 0;
    /**
     * Empty here. HTTPSendSyncroBufferFile calls it with a message on the third call in a row that
     * finds files, and with "" once the folder is empty again after at least one such call.
     */
    protected void SyncroErrorNotify(String message) {}
    int mSyncroErrorNotifyPrescaler = 0;

    public boolean HTTPSendSyncroBufferFile() {
        File[] files = new File(mBufferRootDataPath + "/BufferSyncroDevice/").listFiles();
        if (files == null) {
            mSendSyncroBufferFilePrescaler = 0;
            return true;
        }

        TcnDebugger.TcnDebuggerLog("TcnDeviceDriver", "ListDeviceBufferFile "+files.length);

        if(files.length == 0) {
            mSendSyncroBufferFilePrescaler = 0;
            if(mSyncroErrorNotifyPrescaler > 0) {
                mSyncroErrorNotifyPrescaler = 0;
                SyncroErrorNotify("");
            }
            return true;
        }

        // Pre-increment, so the notice fires exactly when the count reaches 3, the third call in a
        // row with files pending; later calls pass 3 and stay silent until an empty folder resets
        // the count.
        if(++mSyncroErrorNotifyPrescaler == 3) {
            SyncroErrorNotify("ListDeviceBufferFile Syncro Error");
        }

        for (final File file : files) {
            // A non-file entry is deleted and stops the loop, so the remaining files wait for the
            // next call.
            if (!file.isFile()) {
                file.delete();
                mSendSyncroBufferFilePrescaler = 0;
                break;
            }

            // Files of other device types in the shared folder are left for their own drivers.
            if (file.getName().startsWith(mBufferDeviceType + "-") ) {

                TcnDebugger.TcnDebuggerLog("TcnDeviceDriver", "ListDeviceBufferFile "+file.getName());
                List<String> ListaLines = null;
                try {
                    ListaLines = FileUtils.readLines(file, "UTF-8");

                } catch (IOException e) {
                    e.printStackTrace();
                    mSendSyncroBufferFilePrescaler = 0;
                    return false;
                }

                if (ListaLines.size() > 4) {
                    String mTagFromFileName = ListaLines.get(0);
                    String mServerAddressPort = "http://" + mDevice.mDeviceAddress;
                    String mPage = "POST";
                    String mParameters;
                    mParameters = ListaLines.get(0);
                    mParameters += "&" + ListaLines.get(1);
                    mParameters += "&" + ListaLines.get(2);
                    mParameters += "&" + ListaLines.get(3);
                    mParameters += "&" + ListaLines.get(4);

                    TcnTcpIpHttpClientThread tcnTcpIpHttpClientThread = new TcnTcpIpHttpClientThread(mServerAddressPort, mPage, mParameters){

                        @Override
                        protected void OnRxSuccess(StatusLine responseCode, final String message, Map<String, String> headers) {
                            // A success response deletes the file so it is not posted again on the
                            // next call.
                            file.delete();
                            TcnDebugger.TcnDebuggerLog("TcnDeviceDriver", "ListSyncroBufferFile OK");
                            mSendSyncroBufferFilePrescaler = 0;
                        }

                        @Override
                        protected void OnRxFail(StatusLine responseCode, final String message) {
                            // 503: server busy, keep the file for a later retry
                            if(responseCode.getStatusCode() != 503) {
                                file.delete();
                            }

                            TcnDebugger.TcnDebuggerLog("TcnDeviceDriver", "ListSyncroBufferFile KO");
                            mSendSyncroBufferFilePrescaler = 0;
                        }

                        @Override
                        protected void OnRxTimeOut() {
                            TcnDebugger.TcnDebuggerLog("TcnDeviceDriver", "ListSyncroBufferFile TO");
                            mSendSyncroBufferFilePrescaler = 0;
                        }
                    };
                }
            }
        }

        return false;
    }

    public TcnTcpIpHttpPool mcpIpHttpClient = new TcnTcpIpHttpPool();

    /**
     * Does nothing until Preset has created a device; the device step runs before the base class's
     * run.
     */
    @Override
    public void run() {
        if(mDevice == null)
            return;

        mDevice.Execute();

        super.run();
    }
}
