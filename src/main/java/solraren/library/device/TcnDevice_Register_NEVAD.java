/*
 * Builds a receipt string from per-denomination bill counts and sends it over mTcnChannel only
 * while the driver's mReplyTimedOut flag is false. The constructor sets that flag true, so
 * receipts are skipped until other code clears it. TestReply resets the driver's reply fields,
 * sends "K89F" and then runs the superclass check.
 */
package solraren.library.device;

import android.app.Activity;
import android.util.Log;

public class TcnDevice_Register_NEVAD extends TcnDevice {

    public TcnDevice_Register_NEVAD(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
        driver.mReplyTimedOut = true;
    }

    public void RegisterTxReceipt(int[] depositBills, String[] denominations, String[] zoneIdentifier, String endOfReceipt) {

        if (!mTcnDeviceDriver.mReplyTimedOut) {

            int dpp = 0;

            String stringToTx = "";

            for (int i = 0; i < depositBills.length; i++) {
                if (depositBills[i] > 0) {
                    dpp = dpp + depositBills[i];
                    // Example: counts {2,0,1}, zones {"A","B","C"}, denominations {"x","y","z"}
                    // give "A"2x"C"1z, then 3, endOfReceipt and K89F. zoneIdentifier and
                    // denominations must be at least as long as depositBills.
                    stringToTx += "\"" + zoneIdentifier[i] + "\"" + Integer.toString(depositBills[i]) + denominations[i];
                }
            }

            stringToTx += Integer.toString(dpp) + endOfReceipt + "K89F";

            Log.d("Register:", "Tx:" + stringToTx);

            mTcnChannel.TxMessage(stringToTx);

        }

    }

    public void TestReply() {

        mTcnDeviceDriver.mReplyRxCounter = 39;
        mTcnDeviceDriver.mReplyTimeOutDelay = 10;
        mTcnDeviceDriver.mReplyRxString = "";
        mTcnChannel.TxMessage("K89F");

        super.TestReply();

    }
}
