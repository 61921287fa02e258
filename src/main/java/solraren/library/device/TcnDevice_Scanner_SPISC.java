/*
 * Passes received data to super.OnRxMessage, either chunk by chunk or, when WaitCrLf is true,
 * gathered in RxBuffer until a line feed arrives.
 */
package solraren.library.device;

import android.app.Activity;

public class TcnDevice_Scanner_SPISC extends TcnDevice {

    String RxBuffer = "";
    boolean WaitCrLf = false;

    public TcnDevice_Scanner_SPISC(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
    }

    public void OnRxMessage(String messageRx) {
        if (WaitCrLf) {
            RxBuffer += messageRx;

            // The whole buffer, including any text after the line feed, goes on in one call before
            // it is cleared.
            if (RxBuffer.contains("\n")) {
                super.OnRxMessage(RxBuffer);
                RxBuffer = "";
            }
        } else
            super.OnRxMessage(messageRx);
    }
}
