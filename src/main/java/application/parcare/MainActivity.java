/*
 * Hosts the app's main screen, made of a toolbar, a navigation drawer and a welcome panel, and
 * routes menu, drawer, button and returning-activity events to the screen objects held as static
 * members of Shared. onCreate builds the layout, then creates and presets the Shared state, then
 * shows the welcome screen, and every later handler reads those static members. The options menu,
 * drawer entries and welcome buttons each call Show on the matching Shared object.
 * onActivityResult maps each known request code back to the screen that should reappear. Any code
 * it does not recognise goes to the ZXing scan parser, whose result feeds a checkout barcode
 * search.
 */
package application.parcare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import application.common.R;
import application.printers.ParcareDocumentReprintActivity;
import application.welcome.WelcomeClass;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import solraren.library.android.selectors.TcnSelectors;

@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that onActivityResult compares against one by one, so every value must stay
     * distinct; a code not listed among these falls through to the barcode-scan branch.
     */
    public final static int CHECKOUT_QUESTION_REQUEST   = 200;
    public final static int CHECKOUT_DETAIL_REQUEST     = 201;
    public final static int LOGIN_QUESTION_REQUEST      = 400;
    public final static int SCANNERSETUP_QUESTION_REQUEST = 500;
    public final static int PRINTERSETUP_QUESTION_REQUEST = 510;
    public final static int DISPLAYSETUP_QUESTION_REQUEST = 520;
    public final static int REGISTESETUP_QUESTION_REQUEST = 530;
    public final static int WIFISSISETUP_QUESTION_REQUEST = 540;

    /**
     * Attachment, SMS and shopping-cart codes are recognised in onActivityResult only so that
     * their results are ignored rather than parsed as a scan.
     */
    public final static int ATTACHMENT_QUESTION_CHECKIN = 700;
    public final static int ATTACHMENT_QUESTION_CHECKOUT = 701;
    public final static int SENDSMS_QUESTION_REQUEST = 800;
    public final static int SHOPPINGCART_QUESTION_REQUEST = 900;
    final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

    // WelcomeTimer
    WelcomeTimer WelInfoTimer;

    // Shared
    public Shared shared;

    // ARRAYLIST DI APPOGGIO
    private ArrayList<HashMap<String,String>> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since every findViewById below, including the welcome
        // widgets handed to WelcomeTimer, resolves against it; Shared is then created and preset
        // before its welcome object is shown.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // relax StrictMode checks
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // permitAll lets disk and network work run on the main thread without StrictMode flagging
        // it, and the bare VmPolicy builder enables no VM checks.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        /*
        DrawerLayout
         */
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        /*
        NavigationView
         */
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item clicks are delivered to onNavigationItemSelected of this activity.
        navigationView.setNavigationItemSelectedListener(this);

        /*
        WelcomeTimer
         */
        WelInfoTimer = new WelcomeTimer(
                (TextView) findViewById(R.id.welcome_info_textview),
                (TextView) findViewById(R.id.welcome_status_textView),
                (Button) findViewById(R.id.welcome_Button_MasterSystemSyncro),
                (Button) findViewById(R.id.welcome_Button_SlaveSystemSyncro),
                (Button) findViewById(R.id.welcome_Button_DriverSyncro)
        );

        // shared
        new Shared(this);
        // PRESET
        Shared.PresetApplication(true);
        // WELCOME
        Shared.WelcomeObj.Show();

    }

    @Override
    public void onBackPressed() {
        // Back returns to the welcome screen from any other screen; only when the welcome screen
        // is already up does it offer to quit.
        if( ! Shared.WelcomeObj.WelcomeShow )
        {
            Welcome();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("ParCare - Termina Applicazione")
                    .setMessage("Vuoi veramente terminare l'applicazione?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.this.finish();
                            // finish alone would only close the activity; System.exit(0) then ends
                            // the whole process, so all static state in Shared is lost.
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings and ghost-mode entries are consumed with no action, so they never reach
            // the superclass.
            return true;
        }
        else if (id == R.id.action_delete)
        {
            // Delete and demo both just redisplay the welcome screen.
            Welcome();
            return true;
        }
        else if (id == R.id.action_switch_ghostmode)
        {
            return true;
        }
        else if (id == R.id.action_demo)
        {
            Welcome();
            return true;
        }
        else if (id == R.id.action_info_config)
        {
            // The four info entries pass topics 0 to 3 straight to Shared.InfoObj.
            Info(0);
            return true;
        }
        else if (id == R.id.action_info_device)
        {
            Info(1);
            return true;
        }
        else if (id == R.id.action_info_status)
        {
            Info(2);
            return true;
        }
        else if (id == R.id.action_info_license)
        {
            Info(3);
            return true;
        }
        else if (id == R.id.action_info_webserver)
        {
            // This entry and the slave-device entry below are visible only in the application
            // modes chosen by onPrepareOptionsMenu.
            Shared.WebServerObj.Show();
            return true;
        }
        else if (id == R.id.action_info_slavedevice)
        {
            Shared.SlaveDeviceObj.Show();
            return true;
        }

        // Any other id falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        String value = TcnSelectors.tcnGetTagSelector(this, item, "SelDO");

        // The tag read from the item's SelDO selector picks the screen; a tag matching none of the
        // cases changes nothing but still closes the drawer.
        if (value.equals("checkin"))
        {
            // Checkin
            Shared.CheckInObj.Show();
        }
        else if (value.equals("checkout"))
        {
            // Checkout
            Shared.CheckOutObj.Show();
        }
        else if (value.equals("shoppingcart"))
        {
            // ShoppingCart
            Shared.ShoppingCartObj.Show();
        }
        else if (value.equals("drawer"))
        {
            // Cassetti
            Shared.DrawerObj.Show();
        }
        else if (value.equals("archive"))
        {
            // Archive
            Shared.ArchiveObj.Show();
        }
        else if (value.equals("loginout"))
        {
            // Login / Logout
            Shared.LogInObj.Show();
        }
        else if (value.equals("printerreprint"))
        {
            // Document reprint
            if( Shared.mTcnPrinterDriver != null)
                {Shared.mTcnPrinterDriver.SetTestConnection(true);};

            // Test-connection mode is set on the printer driver only when a driver exists; the
            // reprint activity is started either way.
            Intent  myIntent = new Intent(this, ParcareDocumentReprintActivity.class);

            startActivity(myIntent);

        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

        // Returning true marks the item as selected in the drawer.
        return true;
    }



    /*
    onButtonClicked ----------------------------------------
     */

    public void onButtonClicked(View v)
    {
        // Logged at error level on every click, whatever the button.
        Log.e("FRAG", "onClick called");

        // This check stands apart from the if/else chain below, so a master click is also tested
        // against the slave and ghost-mode ids, which it cannot match; the two cloud calls differ
        // only in their first argument.
        if( v.getId() == R.id.welcome_Button_MasterSystemSyncro )
        {
            // SERVER
            Shared.CloudObj.Show(620, false);
        }

        if( v.getId() == R.id.welcome_Button_SlaveSystemSyncro )
        {
            // CLIENT
            Shared.CloudObj.Show(800, false);
        }
        else if( v.getId() == R.id.welcome_Button_GhostMode )
        {
            // Ghost mode
            Shared.CloudObj.SwitchGostMode();
            // The welcome screen is shown again right after the ghost-mode switch.
            Shared.WelcomeObj.Show();
        }
    }



    /*
    Info ---------------------------------------------------
     */

    public void Welcome()
    {
        // Used by back and by the delete and demo menu items to return to the welcome screen.
        Shared.WelcomeObj.Show();
    }

    public void Info(int topic)
    {
        // topic is forwarded unchanged; the options menu passes 0 to 3.
        Shared.InfoObj.Show(topic);
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // SUBMENU
        MenuItem action_info_webserver = menu.findItem(R.id.action_info_webserver);
        // The web-server entry shows only in mode 0 and the slave-device entry only in mode 1, so
        // any other mode hides both; this runs each time the menu is prepared, so a mode change
        // shows up the next time the menu opens.
        action_info_webserver.setVisible( ( Shared.DevCnfApplicationMode == 0 ) );

        MenuItem action_info_slavedevice = menu.findItem(R.id.action_info_slavedevice);
        action_info_slavedevice.setVisible( ( Shared.DevCnfApplicationMode == 1 ) );

        return true;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // response to querybox
        if ( requestCode == CHECKOUT_QUESTION_REQUEST )
        {
            // Only the request code picks the branch; resultCode and the returned intent are
            // ignored for every listed code, so a cancelled question box still re-shows checkout.
            Shared.CheckOutObj.Show();
            return;
        }
        // response to detailbox
        else if ( requestCode == CHECKOUT_DETAIL_REQUEST )
        {
            // The null check skips the hide call when no checkout object exists.
            if( Shared.CheckOutObj != null )
                { Shared.CheckOutObj.HideDetailIntent(); }
            return;
        }
        // response to logInbox
        if ( requestCode == LOGIN_QUESTION_REQUEST )
        {
            Shared.LogInObj.Show();
            return;
        }
        // response to scannerSetup
        else if ( requestCode == SCANNERSETUP_QUESTION_REQUEST )
        {
            // All five setup screens, codes 500 to 540, lead back to the welcome screen.
            Shared.WelcomeObj.Show();
            return;
        }
        // response to printerSetup
        else if ( requestCode == PRINTERSETUP_QUESTION_REQUEST )
        {
            Shared.WelcomeObj.Show();
            return;
        }

        // response to displaySetup
        else if ( requestCode == DISPLAYSETUP_QUESTION_REQUEST )
        {
            Shared.WelcomeObj.Show();
            return;
        }

        // response to registerSetup
        else if ( requestCode == REGISTESETUP_QUESTION_REQUEST )
        {
            Shared.WelcomeObj.Show();
            return;
        }

        // response to wifiSSIDSetup
        else if ( requestCode == WIFISSISETUP_QUESTION_REQUEST )
        {
            Shared.WelcomeObj.Show();
            return;
        }

        // response to checkin attachment
        else if ( requestCode == ATTACHMENT_QUESTION_CHECKIN )
        {
            // Codes 700, 701, 800 and 900 end here; without these branches they would reach the
            // scan parser below and show the no-scan toast.
            return;
        }

        // response to checkout attachment
        else if ( requestCode == ATTACHMENT_QUESTION_CHECKOUT )
        {
            return;
        }

        // response to sendSms
        else if ( requestCode == SENDSMS_QUESTION_REQUEST )
        {
            return;
        }

        // response to shoppingCart
        else if ( requestCode == SHOPPINGCART_QUESTION_REQUEST )
        {
            return;
        }

        // ZXING response to scan
        else
        {
            // Every other request code lands here; parseActivityResult returns null unless the
            // code is the integrator's own, so an unknown code such as 999 also ends in the toast
            // below.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            // A cancelled scan returns RESULT_CANCELED and is treated like no data; otherwise the
            // scanned contents go to the checkout barcode search with 0 as second argument.
            if (scanResult != null && resultCode != RESULT_CANCELED )
            {
                // handle scan result
                String scancontent = scanResult.getContents();
                String scanformat = scanResult.getFormatName();
                // process received data
                Shared.CheckOutObj.BarcodeSearch(scancontent, 0);
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "No scan data received!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

}
