/*
 * Hosts the screen the app runs in. onCreate loosens StrictMode, requests Wi-Fi and location
 * permissions, wires the navigation drawer, builds the two timers from views in the layout, then
 * creates Shared and shows the startup module. After that, menu items, drawer entries, the back
 * key and activity results are routed to modules held in static fields of Shared. The back key and
 * the options menu ignore input while the startup module is visible. onActivityResult dispatches
 * on request code and treats any code it does not name as a barcode scan.
 */
package application.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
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

import application.printers.ParcareDocumentReprintActivity;
import application.startup.StartupModuleClass;
import application.welcome.WelcomeModuleClass;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.selectors.TcnSelectors;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private ArrayList<HashMap<String, String>> list;
    /**
     * The timers and Shared are public static so other classes can reach them through
     * MainActivity; each onCreate replaces them.
     */
    public static WelcomeTimer mainWelcomeTimer;
    public static StartupTimer mainStartupTimer;
    public static Shared SharedObj;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_main);

        //Toolbar
        Toolbar wToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(wToolbar);

        //StrictMode permissivo
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts the thread-policy checks, so disk and network calls on the main thread
        // are neither flagged nor stopped by StrictMode.
        StrictMode.setThreadPolicy(policy);

        // A VmPolicy built with no options enables no VM checks.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        //permessi
        ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_WIFI_STATE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    0);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, wToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The timers take their views from app_activity_main, so they must be built after
        // setContentView. They are created before Shared, and the startup module is shown only
        // after new Shared(this) has run.
        mainWelcomeTimer = new WelcomeTimer(this, (TextView) findViewById(R.id.welcome_info_textview),(TextView) findViewById(R.id.welcome_status_textView),(Button) findViewById(R.id.welcome_Button_DriverSyncro));
        mainStartupTimer = new StartupTimer((TextView)findViewById(R.id.startup_linearLayoutCenter_TextView_Status));

        SharedObj = new Shared(this);
        Shared.sStartupModule.Show("Attesa Startup " );
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the welcome screen first. Only from the welcome screen does it offer to
        // quit. Like the menu, it does nothing while the startup module is visible.
        if (((StartupModuleClass) Shared.sStartupModule).mVisible) return;
        if (!WelcomeModuleClass.WelcomeShow)
        {
            Welcome();
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(this.getResources().getString(R.string.app_name) + " - Termina Applicazione")
                    .setMessage("Vuoi veramente terminare l'applicazione?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish closes the activity, then System.exit(0) ends the whole
                            // process.
                            finish();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.main, menu);
        // Keeps the inflated menu in Shared.sOptionsMenu so code outside this activity can reach
        // its items.
        Shared.sOptionsMenu=menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false while startup is visible leaves the click unconsumed, so no menu item
        // acts until startup is hidden.
        if (((StartupModuleClass) Shared.sStartupModule).mVisible) return false;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // Settings is consumed with no action; ghost mode below does the same.
            return true;
        }

        // Delete and demo both just return to the welcome screen.
        if (id == R.id.action_delete)
        {
            Welcome();
            return true;
        }

        if (id == R.id.action_switch_ghostmode)
        {

            return true;

        }

        if (id == R.id.action_demo)
        {
            Welcome();
            return true;
        }

        if (id == R.id.action_info_config)
        {
            // The four info items map to levels 0 config, 1 device, 2 status and 3 license.
            Info(0);
            return true;
        }
        if (id == R.id.action_info_device)
        {
            Info(1);
            return true;
        }
        if (id == R.id.action_info_status)
        {
            Info(2);
            return true;
        }

        if (id == R.id.action_info_license)
        {

            Info(3);
            return true;
        }


        if (id == R.id.action_info_server)
        {
            // The server module is shown only when set. The client, web client and file manager
            // modules below are used without that check.
            if (Shared.sAppModuleServerObj!=null) Shared.sAppModuleServerObj.Show();
            return true;
        }


        if (id == R.id.action_info_client)
        {
            Shared.sAppModuleClientObj.Show();
            return true;
        }
        if (id == R.id.action_info_webclient)
        {
            Shared.sAppModuleWebClientObj.Show();
            return true;
        }
        if (id == R.id.action_info_filemanager)
        {
            Shared.sAppModuleFileManagerObj.Show();
            return true;
        }
        if (id == R.id.action_preferences)
        {
            Shared.sAppModuleInfoObj.ShowPreferences();
            return true;
        }
        if (id == R.id.action_info_debug)
        {
            Shared.sAppModuleInfoObj.ShowDebug();
            return true;
        }
        // Ids not handled above fall back to the framework default.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        String wTag="";

        // The selected item's tag comes from TcnSelectors under the SelDO key. A tag matching none
        // of the branches shows no module, but the drawer is still closed.
        wTag=TcnSelectors.tcnGetTagSelector(this, item, "SelDO");

        if (wTag.equals("checkin"))  Shared.sCheckInModule.Show();
        else if (wTag.equals("checkout")) Shared.sCheckOutModule.Show();

        else if (wTag.equals("shoppingcart")) Shared.sShoppingCartModule.Show();
        else if (wTag.equals("drawer")) Shared.sDrawerModule.Show();
        else if (wTag.equals("archive")) Shared.sArchiveModule.Show();

       else  if (wTag.equals("loginout")){

            Shared.sAppModuleLoginObj.Show();

        }

        else if (wTag.equals("printerreprint")){
            // If a printer driver exists, it gets SetTestConnection(true) before the reprint
            // activity starts; without a driver the activity still starts.
            if(Shared.sTcnPrinterDriver!=null) Shared.sTcnPrinterDriver.SetTestConnection(true);
            startActivity(new Intent(this, ParcareDocumentReprintActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every selection, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only the ghost-mode button is handled, by showing the welcome module. Every call is logged,
     * and any other view id is ignored.
     */
    public void onButtonClicked(View v) {
        Log.e("FRAG", "onClick called");

        switch(v.getId())
        {
            case R.id.welcome_Button_GhostMode:
                Shared.sWelcomeModule.Show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The request code chooses which module to return to. Codes listed with an empty case are
        // swallowed, and anything unlisted is parsed as a barcode scan.
        switch (requestCode)
        {
            case 200:
            {
                Shared.sCheckOutModule.Show();
            }
            break;

            case 201:
            {
                if (Shared.sCheckOutModule != null) Shared.sCheckOutModule.HideDetailIntent();
            }
            break;

            case 401:
            {
                switch (resultCode)
                {
                    // A confirmed login passes EXTRA_PASSWORD to SharedDoTryLogin, and a cancel
                    // reopens the login module. Any other result code does nothing.
                    case MainActivity.RESULT_OK:
                        Shared.SharedDoTryLogin(intent.getStringExtra("EXTRA_PASSWORD"));
                        break;
                    case MainActivity.RESULT_CANCELED:
                        Shared.sAppModuleLoginObj.Show();
                        break;
                }

            }
            break;

            // Codes 501 to 505 all return to the welcome screen, whatever their result code.
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
                Shared.sWelcomeModule.Show();
                break;

            case 701:
            case 700:
            case 800:
            case 900:
                break;

            default:


                // resultCode 0 is RESULT_CANCELED, so a cancelled scan or a null parse result
                // reaches the toast. A valid scan goes to the shopping cart if it is visible,
                // otherwise to checkout with 0 as the second argument.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null && resultCode!=0)
                {
                    // handle scan result

                    String wBarcodeScan=scanResult.getContents();
                    String wBarcodeFormat=scanResult.getFormatName();
                    if (Shared.sShoppingCartModule.mVisible)
                        Shared.sShoppingCartModule.BarcodeSearch(wBarcodeScan);
                    else
                        Shared.sCheckOutModule.BarcodeSearch(wBarcodeScan,0);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "No scan data received!", Toast.LENGTH_SHORT).show();
                }
            }
    }

    /**
     * Shared entry point for the back key and for the delete and demo menu items.
     */
    public void Welcome()
    {
        Shared.sWelcomeModule.Show();
    }

    public void Info(int pInfoLevel)
    {

        Shared.sAppModuleInfoObj.Show(pInfoLevel);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean wUserFlag;
        // Preferences appear when the logged user has the preference action or the application
        // level is 0, 3, 9, 10 or 11. At level 5 without that action, the item is hidden. Debug is
        // shown in every case.
        wUserFlag = Shared.sTcnApplication.TestLoggedUserInfoActions("preference") || (TcnApplication.ApplicationLevel==11 || TcnApplication.ApplicationLevel==0 || TcnApplication.ApplicationLevel==9 || TcnApplication.ApplicationLevel==10 || TcnApplication.ApplicationLevel==3);
        menu.findItem(R.id.action_preferences).setVisible(wUserFlag);
        menu.findItem(R.id.action_info_debug).setVisible(true);
        return true;
    }
}
