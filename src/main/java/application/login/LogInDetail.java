/*
 * Activity that shows the selected user's name from Shared.TableConfLoggedUser, already pointed at
 * the chosen suffix by LogInClass, and asks for a password. Confirming hands the typed text to
 * Shared.LogInObj.DoLoginTest and closes; declining just closes, leaving the main screen on the
 * user list.
 */
package application.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import application.parcare.Shared;

import eu.solraren.parcare.R;

import solraren.library.utility.TcnDateTimeConversion;

public class LogInDetail extends ActionBarActivity implements View.OnClickListener{

    private int LogInIndex = 0;
    TextView TvUserName;
    EditText EtPassword;

    Button btnLoginExecute;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_detail);
        Intent callingIntent = getIntent();
        // Position of the clicked row, defaulting to 0 when the extra is absent.
        LogInIndex = callingIntent.getIntExtra("LogInIndex", 0);
        TvUserName =(TextView)findViewById(R.id.LogInDetailtextViewUsername);
        TvUserName.setText(Shared.TableConfLoggedUser.GetAsString("LastName")+" "+Shared.TableConfLoggedUser.GetAsString("FirstName"));
        EtPassword =(EditText)findViewById(R.id.LogInDetailEditTextPassword);

        btnLoginExecute = (Button) findViewById(R.id.LoginDetailButtonExecute);
        btnLoginExecute.setOnClickListener(this);
        TcnDateTimeConversion.TcnSetDateTime(0);

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Compares with the view found by id, so only the execute button opens the dialog even
        // though the whole activity is the listener.
        if(v==findViewById(R.id.LoginDetailButtonExecute)){
            new AlertDialog.Builder( this )
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ParCare - LogIn")
                    .setMessage("Vuoi veramente eseguire LogIn?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // DoLoginTest shows its toasts and drawer dialog on the shared main
                            // activity, and finish follows right away whatever the outcome.
                            Shared.LogInObj.DoLoginTest(EtPassword.getText().toString());
                            finish();

                        }

                    })
                    .setNegativeButton("No",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .show();
        }
    }
}
