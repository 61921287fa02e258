/*
 * Builds the same receipt string as the network register but writes it through the driver's
 * WriteSyncroBufferFile, without checking mReplyTimedOut. The constructor marks the device always
 * connected and buffered and sets mReplyTimedOut on the driver.
 */
package solraren.library.device;

import android.app.Activity;
import android.util.Log;

public class TcnDevice_Register_SYNCR extends TcnDevice {

    public TcnDevice_Register_SYNCR(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
        driver.mReplyTimedOut = true;
        mAlwaysConnected = true;
        mBuffered = true;
    }

    public void RegisterTxReceipt(int[] depositBills, String[] denominations, String[] zoneIdentifier, String endOfReceipt) {

        int dpp = 0;

        String stringToTx = "";

        for (int i = 0; i < depositBills.length; i++) {
            if (depositBills[i] > 0) {
                // dpp sums bill counts, not their values, and zero or negative entries are
                // skipped.
                dpp = dpp + depositBills[i];
                stringToTx += "\"" + zoneIdentifier[i] + "\"" + Integer.toString(depositBills[i]) + denominations[i];
            }
        }

        stringToTx += Integer.toString(dpp) + endOfReceipt + "K89F";

        Log.d("Register:", "Tx:" + stringToTx);

        mTcnDeviceDriver.WriteSyncroBufferFile(stringToTx);

    }

    public void TestReply() {

        super.TestReply();

    }
}
