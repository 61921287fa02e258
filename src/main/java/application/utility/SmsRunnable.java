/*
 * Activity that sends the SMS described by its launching intent, taking the number from the
 * fSmsPhoneNo extra and the text from SmsText. onCreate stores both and calls sendSMSMessage. That
 * method finishes the activity if the permission check fails; otherwise it splits the text into
 * parts, sends them as one multipart message and finishes. onRequestPermissionsResult sends the
 * stored text as a single message when a grant arrives under request code 0.
 */
package application.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;

public class SmsRunnable extends Activity
{
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 0;
    private String mPhoneNo;
    private String mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       // kept for a send after the permission is granted
       mPhoneNo = getIntent().getStringExtra("fSmsPhoneNo");
       mMessage = getIntent().getStringExtra("SmsText");

       sendSMSMessage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SEND_SMS: {
                // An empty grantResults array is treated the same as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(mPhoneNo, null, mMessage, null, null);
                    Toast.makeText(getApplicationContext(), "SMS sent.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "SMS faild, please try again.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    protected void sendSMSMessage()
    {
        // The permission check runs against the main activity instance; a false result ends this
        // activity at once without sending.
        if (!RequestPermissions.CheckAndRequestPermissionsSms(TcnApplication.mMainActivity))
        {
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            String Msg = bundle.getString("SmsText");
            String PhoneNo = bundle.getString("fSmsPhoneNo");
            // An empty number or empty text skips sending, though the activity still finishes
            // below.
            if ((!PhoneNo.equals("")) && (!Msg.equals("")))
            {
                SmsManager smsManager = SmsManager.getDefault();
                // divideMessage splits text longer than one SMS into parts that
                // sendMultipartTextMessage delivers as a single message.
                ArrayList<String> parts = smsManager.divideMessage(Msg);
                try
                {
                    // Send failures are reported to the user with a toast.
                    smsManager.sendMultipartTextMessage(PhoneNo, null, parts, null, null);
                } catch (Exception ignored)
                {
                    Toast.makeText(getApplicationContext(),
                            "SMS faild, please try again.", Toast.LENGTH_LONG).show();
                }
            }
            finish();
        }
    }
}
