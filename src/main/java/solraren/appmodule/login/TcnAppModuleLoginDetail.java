/*
 * Activity that shows the chosen user's name from EXTRA_LOGIN_NAME and, after a confirmation
 * dialog, returns the typed password as EXTRA_PASSWORD to the activity that started it. Layout and
 * view ids are resolved by name against TcnApplication.mMainActivity, not against this activity.
 * The incoming intent itself is sent back as the result, so EXTRA_LOGIN_INDEX and EXTRA_LOGIN_NAME
 * return together with the password. "Yes" sets RESULT_OK, while "No" sets RESULT_CANCELED.
 */
package solraren.appmodule.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solraren.library.android.generic.TcnApplication;
import solraren.library.utility.TcnDateTimeConversion;

//***********************************************************************************************************************************

public class TcnAppModuleLoginDetail extends ActionBarActivity implements View.OnClickListener
{
    private Intent mIntent;
    private EditText mEtPassword;
    private TextView mTvUserName;
    private Button mBtnLoginExecute;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setta i riferimenti
        mIntent = getIntent();
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(TcnApplication.mApplication.GetResLayoutByName(TcnApplication.mMainActivity, "module_login_detail"));

        mTvUserName = (TextView) findViewById(TcnApplication.mApplication.GetResIdByName(TcnApplication.mMainActivity, "Module_Login_Detail_LinearLayout_TextView_Username"));
        mEtPassword = (EditText) findViewById(TcnApplication.mApplication.GetResIdByName(TcnApplication.mMainActivity, "Module_Login_Detail_EditText_Password"));
        mBtnLoginExecute = (Button) findViewById(TcnApplication.mApplication.GetResIdByName(TcnApplication.mMainActivity, "Module_Login_Detail_Button_Login"));

        mTvUserName.setText(mIntent.getStringExtra("EXTRA_LOGIN_NAME"));

        mBtnLoginExecute.setOnClickListener(this);

        TcnDateTimeConversion.TcnSetDateTime(0);
    }

    @Override public void onStop() { super.onStop(); }

    @Override public void onClick(View view)
    {
        // The login button is the only view registered with this listener.
        if (view == mBtnLoginExecute)
        {
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Application LogIn")
            .setMessage("Vuoi veramente eseguire LogIn?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The password is added to the same intent that started this activity.
                    mIntent.putExtra("EXTRA_PASSWORD", mEtPassword.getText().toString());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Cancelling also closes the activity, so the caller gets the result at once
                    // instead of a form that stays open.
                    setResult(RESULT_CANCELED, mIntent);
                    finish();
                }
            })
            .show();
        }
    }
}
