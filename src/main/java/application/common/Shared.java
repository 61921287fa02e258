/*
 * Central wiring and start-up logic for the app: one instance, built from MainActivity, fills a
 * large set of static fields (tables, device drivers, screen modules, app modules) that the rest
 * of the app reads directly. The constructor creates the modules and the data client;
 * PresetApplication then runs a chain of checks (license, device, instance, fares, user) that sets
 * the application level and starts the device drivers. CheckSyncroTables reacts to table sync and
 * preset flags, one flag per call, and runs device commands and batch actions, which can refresh,
 * clear or update the app. Screen modules share a single visible area, so HideAll is called before
 * any of them is shown.
 */
package application.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.archive.ArchiveModuleClass;
import application.bonds.BondsClass;
import application.cashflow.CashFlowModuleClass;
import application.checkin.CheckInModuleClass;
import application.checkout.CheckOutModuleClass;
import application.checkout.CheckOutModuleDetail;
import application.drawer.DrawerModuleClass;
import application.fares.FaresClass;
import application.printers.ParcareDocumentDriver;
import application.shoppingcart.ShoppingCartModuleClass;
import application.sms.SmsDriver;
import application.startup.StartupModuleClass;
import application.welcome.WelcomeModuleClass;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import solraren.appmodule.client.TcnAppModuleClient;
import solraren.appmodule.filemanager.TcnAppModuleFileManager;
import solraren.appmodule.info.TcnAppModuleInfo;
import solraren.appmodule.login.TcnAppModuleLogin;
import solraren.appmodule.server.TcnAppModuleServer;
import solraren.appmodule.webclient.TcnAppModuleWebClient;
import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationUpdateDialog;
import solraren.library.android.selectors.TcnSelectors;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.debugger.TcnDebugger;
import solraren.library.device.TcnDeviceDriver;
import solraren.library.device.TcnDeviceSetupActivity;
import solraren.library.memdatabase.TcnDriverTable;
import solraren.library.memdatabase.TcnTable;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnNetwork;
import solraren.library.utility.TcnValidate;
import solraren.library.utility.TncJson;

/**
 * Holds global state as statics, so every module reads the same tables and drivers; the
 * constructor must run before any of them is used.
 */
public class Shared {

    /**
     * Preference keys for the data server host and port and for the customer and license codes;
     * page 98 of the info module edits them.
     */
    public static final String              PREFERENCE_SERVER_ADDRESS               = "ServerAddress";
    public static final String              PREFERENCE_SERVER_PORT                  = "ServerPort";
    public static final String              PREFERENCE_CUSTOMER_CODE                = "CustomerCode";
    public static final String              PREFERENCE_LICENSE_CODE                 = "LicenseCode";
    public final static String              FORMIO_WEB_CLIENT_DEFAULT_URL           = "app.vendor.example";
    public final static int                 FORMIO_WEB_CLIENT_DEFAULT_PORT          = 80;
    public final static String              CUSTOMER_CODE_DEFAULT                   = "NONE";
    public final static String              LICENSE_CODE_DEFAULT                    = "NONE";
    /**
     * Grace days added to license expiry: CheckLicenseExpired fails only when the day count goes
     * above this value.
     */
    public static final int                 LICENSE_EXPIRATION_EXTRADAYS            = 7;
    public static final String              MASTER_WEB_SERVER_TEST_MESSAGE          = "ParcareFormioWebServerTest";
    public static final String              CLOUD_SYNCRO_PROCEDURE_FILENAME         = "SyncroProcedures";
    public static final String              CLOUD_BATCH_PROCEDURE_FILENAME          = "BatchProcedures";
    public static final String              CLOUD_DOWNLOAD_PATH_EXTENSION           = "-Download";
    /**
     * Folder names used under the app files directory and the data client's file root; the log
     * folder is set as the debugger path in the constructor.
     */
    public static final String              DB_FOLDER_MAIN                          = "MainDire";
    public static final String              DB_FOLDER_LOG                           = "LogfDire";
    public static final String              DB_FOLDER_LIVE                          = "LiveDire";
    /**
     * Composed path, "LiveDire/ConfDire", so the config folder sits inside the live folder.
     */
    public static final String              DB_FOLDER_LIVE_CONF                     = DB_FOLDER_LIVE+"/"+"ConfDire";
    public static final String              DB_FOLDER_PDOC                          = "PrinDire";
    public static final String              DB_FOLDER_PSMS                          = "SmssDire";

    /**
     * Field and variable names (with the "f" prefix) used in records and document templates for
     * check-in and check-out data.
     */
    public static final String              VAR_HIDDENCODE                      = "fHiddenCode";
    public static final String              VAR_CARPLATE                        = "fCarPlate";
    public static final String              VAR_CARTARGET                       = "fCarTarget";
    public static final String              VAR_CHECKINCOUNTER                  = "fCheckInCounter";
    public static final String              VAR_INDATETIME                      = "fInDateTime";
    public static final String              VAR_FAREAMOUNT                      = "fFareAmount";
    public static final String              VAR_FARELABEL                       = "fFareLabel";
    public static final String              VAR_OUTDATETIME                     = "fOutDateTime";
    public static final String              VAR_PARKINGTIME                     = "fParkingTime";
    public static final String              VAR_CHARGEAMOUNT                    = "fChargeAmount";
    public static final String              VAR_DISCOUNTAMOUNT                  = "fDiscountAmount";
    public static final String              VAR_TOPAYAMOUNT                     = "fTopayAmount";

    /**
     * Config keys that switch check-in options on or off.
     */
    public static final String              CONFIG_CHKI_PRINTALL                = "checkinprintall";
    public static final String              CONFIG_CHKI_ATTACHME                = "checkinattachments";
    public static final String              CONFIG_CHKI_CONFIRM                 = "checkinconfirm";
    public static final String              CONFIG_CHKI_REPRINT                 = "checkinreprint";
    public static final String              CONFIG_CHKI_PREPAY                  = "checkinprepay";
    public static final String              CONFIG_CHKI_RECEIPT                 = "checkinreceipt";
    public static final String              CONFIG_CHKI_INTERNALTICKET          = "checkininternalticket";
    public static final String              CONFIG_CHKI_CARPLATE                = "checkincarplate";
    public static final String              CONFIG_CHKI_CARTARGT                = "checkincartarget";
    public static final String              CONFIG_CHKI_SMS                     = "checkinsms";

    public static final String              VAR_DOCDATETIME                     = "fDocDateTime";
    public static final String              VAR_BARCODE                         = "fBarcode";
    public static final String              VAR_SMSPHONENO                      = "fSmsPhoneNo";
    public static final String              VAR_BONDAMOUNT                      = "fBondAmount";
    public static final String              VAR_PREPAYAMOUNT                    = "fPrepayAmount";
    public static final String              VAR_DRAWERCOUNT                     = "fDrawerCount";
    public static final String              VAR_DRAWERSESSID                    = "fDrawerSessId";
    public static final String              VAR_DRAWERUSER                      = "fDrawerUser";
    public static final String              VAR_DRAWEROPEN                      = "fDrawerOpen";
    public static final String              VAR_DRAWERCLOSE                     = "fDrawerClose";
    public static final String              VAR_DRAWERTOTAL                     = "fDrawerTotal";
    public static final String              VAR_DRAWERFARE                      = "fDrawerFare";
    public static final String              VAR_DRAWERCARSIN                    = "fDrawerCarsIn";
    public static final String              VAR_DRAWERSALE                      = "fDrawerSale";
    public static final String              VAR_SALEITEMDESCRIPTION             = "fSaleItemDescription";
    public static final String              VAR_SALEAMOUNT                      = "fSaleAmount";

    /**
     * Transaction type labels kept apart so prepay and checkout records can be told apart.
     */
    public static final String              TRANSACTION_TYP_PREPAY              = "Prepay";
    public static final String              TRANSACTION_TYP_CHECKOUT            = "CheckOut";

    /**
     * Config keys that switch check-out options on or off.
     */
    public static final String              CONFIG_CHKO_BOND                    = "checkoutbond";
    public static final String              CONFIG_CHKO_PRINTALL                = "checkoutprintall";
    public static final String              CONFIG_CHKO_CHARGE                  = "checkoutcharge";
    public static final String              CONFIG_CHKO_CHNGFARE                = "checkoutchngfare";
    public static final String              CONFIG_CHKO_WHITHOUTIN              = "checkoutwithoutin";
    public static final String              CONFIG_CHKO_DISCOUNT                = "checkoutdiscount";
    public static final String              CONFIG_CHKO_CONFIRM                 = "checkoutconfirm";
    public static final String              CONFIG_CHKO_RECEIPT                 = "checkoutreceipt";
    public static final String              CONFIG_CHKO_SMS                     = "checkoutsms";
    public static final String              CONFIG_CHKO_ATTACHME                = "checkoutattachments";
    public static final String              CONFIG_CHKO_CARPLATE                = "checkoutcarplate";
    public static final String              CONFIG_CHKO_CARTARGT                = "checkoutcartarget";
    public static final String              CONFIG_CHKO_ASKRECEIPT              = "checkoutaskreceipt";
    public static final String              CONFIG_CHKO_SHOPPINGCART            = "checkoutshoppingcart";

    public static final String              CONFIG_DRAW_CLOSEASKPRINT           = "drawercloseaskprint";

    /**
     * Request codes for startActivityForResult; the five setup codes are used by the info module's
     * device install buttons, each paired with one DeviceType extra.
     */
    public static final int                 MAIN_ACTIVITY_RESULT_CHECKOUT_CLASS         = 200;
    public static final int                 MAIN_ACTIVITY_RESULT_CHECKOUT_DETAIL        = 201;
    public static final int                 MAIN_ACTIVITY_RESULT_ATTACHMENT_CHECKIN     = 700;
    public static final int                 MAIN_ACTIVITY_RESULT_ATTACHMENT_CHECKOUT    = 701;
    public static final int                 MAIN_ACTIVITY_RESULT_SENDSMS                = 800;
    public static final int                 MAIN_ACTIVITY_RESULT_SHOPPINGCART_CLASS     = 900;
    public static final int                 MAIN_ACTIVITY_RESULT_SETUP_SCANNER          = 501;
    public static final int                 MAIN_ACTIVITY_RESULT_SETUP_LINEDISPLAY      = 502;
    public static final int                 MAIN_ACTIVITY_RESULT_SETUP_PRINTER          = 503;
    public static final int                 MAIN_ACTIVITY_RESULT_SETUP_CASHREGISTER     = 504;
    public static final int                 MAIN_ACTIVITY_RESULT_SETUP_WIFISSID         = 505;

    /**
     * Values read by GetPreferences; each keeps its initial value ("" or 0) when the stored
     * preference fails validation.
     */
    public static String                    sPreferenceFormioWebClientUrl           = "";
    public static Integer                   sPreferenceFormioWebClientPort          = 0;
    public static String                    sPreferenceCustomerCode                 = "";
    public static String                    sPreferenceLicenseCode                  = "";
    public static String                    sBackupSet                              = "";
    public static String                    sInfoStatus                             = "";
    public static String                    sErrorStatus                            = "";
    /**
     * Day count from the license expiration timestamp, refreshed on every CheckLicenseExpired
     * call.
     */
    public static int                       sLicenseDaysToExpiration                = 0;
    /**
     * Device-specific values loaded by CheckDevice from the assigned device data record; they stay
     * empty until a device is found or claimed.
     */
    public static String                    sDeviceDataCheckInCounterPrefix         = "";
    public static String                    sDeviceDataCheckInCounterSuffix         = "";
    public static String                    sDeviceDataId                           = "";
    public static String                    sDeviceDataLabel                        = "";
    public static String                    sDeviceDataDescription                  = "";

    /**
     * Marks a batch action in progress; UpdateBatchActionData does nothing until it is back to
     * uadtNone, which the update dialog's OnDoIt sets.
     */
    public static UpdateActionDataType      sUpdateActionDataType                   = UpdateActionDataType.uadtNone;

    public static FaresClass                sFaresObj;
    public static BondsClass                sBondsObj;
    /**
     * Device drivers are created lazily in PresetApplication only while null, so each is built
     * once per process.
     */
    public static TcnDeviceDriver           sTcnPrinterDriver                       = null;
    public static TcnDeviceDriver           sTcnDisplayDriver                       = null;
    public static TcnDeviceDriver           sTcnRegisterDriver                      = null;
    public static TcnDeviceDriver           sTcnScannerDriver                       = null;
    /**
     * Created on the first scan that reaches the check-out detail screen and reused for every
     * later beep.
     */
    private static ToneGenerator            sScanToneGenerator                      = null;
    public static SmsDriver                 mSmsDriver;
    public static TextToSpeech              sTextToSpeech;
    public static ParcareDocumentDriver     sParcareDocumentDriver;

    public static ArchiveModuleClass        sArchiveModule;
    public static WelcomeModuleClass        sWelcomeModule;
    public static CheckInModuleClass        sCheckInModule;
    public static CheckOutModuleClass       sCheckOutModule;
    public static ShoppingCartModuleClass   sShoppingCartModule;
    public static CashFlowModuleClass       sCashFlowModule;
    public static DrawerModuleClass         sDrawerModule;
    public static StartupModuleClass        sStartupModule;

    public static TcnAppModuleWebClient     sAppModuleWebClientObj;
    public static TcnAppModuleServer        sAppModuleServerObj;
    public static TcnAppModuleLogin         sAppModuleLoginObj;
    public static TcnAppModuleInfo          sAppModuleInfoObj;
    public static TcnAppModuleClient        sAppModuleClientObj;
    public static TcnAppModuleFileManager   sAppModuleFileManagerObj;
    /**
     * In-memory tables of the data client; they start null and are filled outside this class, so
     * the null checks in CheckSyncroTables and PresetApplication guard the time before that.
     */
    public static TcnTable                  sTableUserData                          = null;
    public static TcnTable                  sTableActionData                        = null;
    public static TcnTable                  sTableLicenseData                       = null;
    public static TcnTable                  sTableInstanceData                      = null;
    public static TcnTable                  sTableInstanceStatus                    = null;
    public static TcnTable                  sTableDeviceData                        = null;
    public static TcnTable                  sTableDeviceStatus                      = null;
    public static TcnTable                  sTableFareDataMaster                    = null;
    public static TcnTable                  sTableFareDataDetail                    = null;
    public static TcnTable                  sTablePrinterData                       = null;
    public static TcnTable                  sTableSmsData                           = null;
    public static TcnTable                  sTableEnvironmentData                   = null;
    public static TcnTable                  sTablePaymentData                       = null;
    public static TcnTable                  sTableRegisterData                      = null;
    public static TcnTable                  sTableDisplayData                       = null;
    public static TcnTable                  sTableSaleItemData                      = null;
    public static TcnTable                  sTableBondData                          = null;
    public static TcnTable                  sTableCheckInData                       = null;
    public static TcnTable                  sTableDrawerSessionDataMaster           = null;
    public static TcnTable                  sTableDrawerSessionDataDetail           = null;
    public static TcnTable                  sTableDrawerDayDataMaster               = null;
    public static TcnTable                  sTableDrawerDayDataDetail               = null;
    public static TcnTable                  sTableDrawerCheckOutData                = null;

    public static ClientFormio              sClientFormioObj;
    public static NavigationView            sMainMenuNavView;
    /**
     * Status icons looked up from the main layout in the constructor; package-private so classes
     * in the same package can reach them.
     */
    static ImageView                        sBluetoothErrorIcon;
    static ImageView                        sWifiErrorIcon;
    static ImageView                        sPrinterErrorIcon;
    static ImageView                        sScannerErrorIcon;
    static ImageView                        sDisplayErrorIcon;
    static ImageView                        sRegisterErrorIcon;
    static ImageView                        sFormioClientErrorIcon;
    public static Menu                      sOptionsMenu;
    public  static TcnApplication           sTcnApplication;
    public static TcnDebugger               sTcnDebugger;

    /**
     * Kind of batch update currently running, chosen from the command type in
     * UpdateBatchActionData.
     */
    public enum UpdateActionDataType {
        uadtNone,
        uadtRefreshData,
        uadtClearData,
        uadtUpdateApk
    }

    /**
     * Instance field, not static, so only code holding this object can reach the bottom panel.
     */
    public RelativeLayout   sMainBottomStatusPanel;

    /**
     * Order matters here: the debugger and TcnApplication are built first so that logging and the
     * mMainActivity reference exist before any view lookup or module creation.
     */
    public Shared(MainActivity callerActivity) {

        // Debugger log hook routes every application log line to SharedApplicationLog, which turns
        // server test results into start-up messages.
        sTcnDebugger = new TcnDebugger() {
            @Override
            protected void ApplicationLog(String ClassName, String Message) {
                SharedApplicationLog(ClassName, Message);
            };
        };

        // Menu hook lets the generic application class rebuild the navigation menu through
        // SharedSetApplicationMenu.
        sTcnApplication = new TcnApplication(callerActivity) {
            @Override
            protected void SetApplicationMenu() {
                SharedSetApplicationMenu();
            };
        };

        // Log path must be set before the three start banners below so they land in the log
        // folder.
        TcnDebugger.APPLICATION_LOGGER_PATH=TcnApplication.mMainActivity.getFilesDir().toString()+"/"+DB_FOLDER_LOG;

        TcnDebugger.TcnDebuggerLog("Shared", "*******************", true);
		TcnDebugger.TcnDebuggerLog("Shared", "Application Started", true);
		TcnDebugger.TcnDebuggerLog("Shared", "*******************", true);

        sMainBottomStatusPanel  = TcnApplication.mMainActivity.findViewById(R.id.main_layout_bottom_stato);
        sBluetoothErrorIcon     = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_bluetooth);
        sWifiErrorIcon          = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_wifi);
        sPrinterErrorIcon       = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_printer);
        sDisplayErrorIcon       = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_display);
        sRegisterErrorIcon      = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_register);
        sScannerErrorIcon       = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_scanner);
        sFormioClientErrorIcon  = TcnApplication.mMainActivity.findViewById(R.id.main_layout_stato_formioclient);

        // Login module callbacks store the logged user and login time in the device status record
        // and delegate user and drawer checks to this class.
        sAppModuleLoginObj = new TcnAppModuleLogin(TcnApplication.mMainActivity) {
            //------------------------------------------------------------------
            @Override
            protected void OnCustomBeforeShow() {
                HideAll();
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomBeforeLogin() {
                // The id is written first and the timestamp change carries the extra true
                // argument, so both values are set together on login.
                sTableDeviceStatus.SetChange("fLoggedUserId",sAppModuleLoginObj.mLoggedUserIndex);
                sTableDeviceStatus.SetChange("fLoggedUserTimestamp",TcnDateTimeConversion.DTTimestamp,true);
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomBeforeLogout() {
                // Logout clears both values in the same order, leaving the status record with no
                // logged user.
                sTableDeviceStatus.SetChange("fLoggedUserId","");
                sTableDeviceStatus.SetChange("fLoggedUserTimestamp","",true);
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomAfterLogout() {
                sWelcomeModule.Show();
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomAfterLogin() {}
            //------------------------------------------------------------------
            @Override
            protected void OnCustomAfterExecute() {
                SharedSetApplicationMenu();
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomConfigLoggedUser(boolean userLogged,String userIndex) {
                SharedDoConfigLoggedUser(userLogged,userIndex);
            }
            //------------------------------------------------------------------
            @Override
            protected boolean DoCustomCheckUser() {
                // CheckLoggedUser also sets the application level to 5 or 4 as a side effect, not
                // just the returned flag.
                return(CheckLoggedUser());
            }
            //------------------------------------------------------------------
            @Override
            protected boolean DoCustomCheckDrawer() {
                // Reports the drawer flag set by CheckDrawerUser or PresetApplication;
                // PresetApplication resets it to false before its checks run.
                return(sDrawerModule.mDrawerOpen);
            }
            //------------------------------------------------------------------
            @Override
            protected String DoCustomGetLoginDate() {
                // The stored timestamp is turned into an Italian-format date-time string for
                // display.
                return(TcnDateTimeConversion.TcnTimestampToItaDateTime(sTableDeviceStatus.GetAsString("fLoggedUserTimestamp")));
            }
            //------------------------------------------------------------------
            @Override
            protected int DoCustomGetListItemsCount() {
                // The login list shows one entry per user record, using its description as the
                // label.
                return(sTableUserData.GetRecordCount());
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomGetListItem(int index, String[] item) {
                item[0] = sTableUserData.GetAsString(index,"fDescription");
            }
            //------------------------------------------------------------------
        };

        // Info module with numbered pages: 0 to 3 show table fields, 98 shows preferences, 99
        // shows app info and links to other app modules.
        sAppModuleInfoObj = new TcnAppModuleInfo(TcnApplication.mMainActivity) {
            //------------------------------------------------------------------
            @Override
            protected boolean OnCustomBeforeEditSetCapsLock(int pageNum,String fieldName,String text) {
                // Caps lock is forced only for the customer and license code fields on the
                // preferences page; every other field returns false.
                boolean capsLock = false;
                if (pageNum == 98) { // User preference
                    if (fieldName.equals(PREFERENCE_CUSTOMER_CODE)) {
                        capsLock = true;
                    } else if (fieldName.equals(PREFERENCE_LICENSE_CODE)) {
                        capsLock = true;
                    }
                }
                return(capsLock);
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomBeforeShow() {
                HideAll();
            }
            //------------------------------------------------------------------
            @Override
            protected void OnCustomAfterChanged(int pageNum) {
                // Any change on the preferences page wipes local data, because
                // ClearApplicationData re-reads preferences and resets the data client with the
                // new server and codes.
                if (pageNum == 98) { // User preference
                    ClearApplicationData();
                }
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomPresetPageLayout(int pageNum, TextView sectionTitle, TextView Info, Button newBut1, Button newBut2, Button newBut3, Button newBut4, Button newBut5) {
                // Extra buttons are made visible only when the level and the logged user's info
                // actions allow it; the button order here fixes the item numbers handled in
                // DoCustomAction.
                switch (pageNum) {
                    case 0:
                        sectionTitle.setText("Parametri Installazione");
                        // At level 5 or above, the texts are set even when the user lacks the
                        // action, but the button stays hidden in that case.
                        if (TcnApplication.ApplicationLevel>=5) {
                            if (sTcnApplication.TestLoggedUserInfoActions("deletealldata")) {
                                newBut1.setVisibility(View.VISIBLE);
                            }
                            if (sTcnApplication.TestLoggedUserInfoActions("updateapplication")) {
                                newBut2.setVisibility(View.VISIBLE);
                            }
                            newBut1.setText("CANCELLA TUTTI I DATI");
                            newBut2.setText("AGGIORNA APPLICAZIONE");
                        }
                        break;
                    case 1:
                        sectionTitle.setText("Parametri Dispositivo");
                        break;
                    case 2:
                        sectionTitle.setText("Parametri Stato");
                        // Install buttons are offered only at level 5 or above and never in demo
                        // mode.
                        if (TcnApplication.ApplicationLevel>=5 && !TcnApplication.mApplicationDemoStatus) {
                            if (sTcnApplication.TestLoggedUserInfoActions("installprinter")) {
                                newBut1.setVisibility(View.VISIBLE);
                            }
                            if (sTcnApplication.TestLoggedUserInfoActions("installscanner")) {
                                newBut2.setVisibility(View.VISIBLE);
                            }
                            if (sTcnApplication.TestLoggedUserInfoActions("installdisplay")) {
                                newBut3.setVisibility(View.VISIBLE);
                            }
                            if (sTcnApplication.TestLoggedUserInfoActions("installregister")) {
                                newBut4.setVisibility(View.VISIBLE);
                            }
                            if (sTcnApplication.TestLoggedUserInfoActions("installwifissid")) {
                                newBut5.setVisibility(View.VISIBLE);
                            }
                            newBut1.setText("INSTALLA STAMPANTE");
                            newBut2.setText("INSTALLA SCANNER");
                            newBut3.setText("INSTALLA DISPLAY");
                            newBut4.setText("INSTALLA REGISTER");
                            newBut5.setText("INSTALLA WIFI SSID");
                        }
                        break;
                    case 3:
                        sectionTitle.setText("Parametri Licenza");
                        break;
                    case 99:
                        // Page 99 shows a button only for modules that exist; the server module
                        // may still be null because StartServers creates it only for ports of 8000
                        // or more.
                        if (sAppModuleWebClientObj!=null) {
                            newBut1.setText("INFO WEBCLIENT");
                            newBut1.setVisibility(View.VISIBLE);
                        }
                        if (sAppModuleServerObj!=null) {
                            newBut2.setText("INFO WEBSERVER");
                            newBut2.setVisibility(View.VISIBLE);
                        }
                        if (sAppModuleFileManagerObj!=null) {
                            newBut3.setText("INFO FILEMANAGER");
                            newBut3.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomPresetItemsList() {
                // Chooses a source table by page; pages 98 and 99 fill the list directly and leave
                // PopulateTable null so the field loop below is skipped.
                TcnTable PopulateTable = null;

                mItemsList.clear();

                switch (mPageIndex) {
                    case 0:
                        PopulateTable = sTableInstanceData;
                        break;
                    case 1:
                        PopulateTable = sTableDeviceData;
                        break;
                    case 2:
                        PopulateTable = sTableDeviceStatus;
                        break;
                    case 3:
                        PopulateTable = sTableLicenseData;
                        break;
                    case 98:
                        // Preferences replace the cleared list with a fresh one; the license code
                        // value is masked with asterisks so it is never shown.
                        mItemsList = TcnApplication.mPreferences.toArrayList();
                        for (int i = 0; i < mItemsList.size(); i++) {
                            if (mItemsList.get(i)[0].equals(PREFERENCE_LICENSE_CODE)) {
                                mItemsList.get(i)[1] = "******";
                            }
                        }
                        break;
                    case 99:
                        String[] applicationItem = {"Application","ParCare"};
                        String[] versionItem = {"Version",sTcnApplication.GetAppVersion(TcnApplication.mMainActivity)};
                        mItemsList.add(applicationItem);
                        mItemsList.add(versionItem);
                        break;
                }

                if (PopulateTable != null) {

                    // Inactive tables and tables with no current record leave the list empty
                    // rather than failing on field reads.
                    if (!PopulateTable.TestActive())
                        return;
                    if (PopulateTable.mJsonRecordDataPointer == null)
                        return;

                    List<String> fieldsNamesList;
                    // Field names come from the current record, so only that one record is listed.
                    fieldsNamesList = PopulateTable.GetFieldNameList(true);

                    for (int i = 0; i < fieldsNamesList.size(); i++) {
                        String FieldName = fieldsNamesList.get(i);
                        String FieldValue = PopulateTable.GetAsString(fieldsNamesList.get(i));
                        // Internal and technical fields are dropped by setting the name to empty;
                        // some are dropped only for a given table, for example fStatus only on
                        // device status.
                        if (FieldName.equals("events") ||
                            FieldName.equals("submit") ||
                            FieldName.equals("mode") ||
                            FieldName.equals("eventTrigger") ||
                            FieldName.equals("status") ||
                            FieldName.equals("fVne") ||
                            FieldName.equals("fBarcode") ||
                            FieldName.equals("fCoinChanger") ||
                            FieldName.equals("fNoteReader") ||
                            FieldName.equals("fPos") ||
                            FieldName.equals("fPrinter") ||
                            FieldName.equals("fHoppers") ||
                            FieldName.equals("fAssigned") ||
                            FieldName.equals("fCaut") ||
                            FieldName.equals("fDevicesCaut") ||
                            FieldName.equals("fDevicesTablet") ||
                            FieldName.contains("detailContainerDetails") ||
                            ((PopulateTable == sTableDeviceStatus) && FieldName.equals("fStatus")) ||
                            ((PopulateTable == sTableDeviceStatus) && FieldName.equals("fDeviceId")) ||
                            ((PopulateTable == sTableLicenseData) && FieldName.equals("fLicenseCode")) ||
                            ((PopulateTable == sTableLicenseData) && FieldName.equals("fURL")) ||
                            ((PopulateTable == sTableInstanceData) && FieldName.equals("fPictureURL")) ||
                            FieldName.equals("RecId")  ||
                            FieldName.equals("_id") ) {
                            FieldName = "";
                        } else {
                            // Any field whose name holds "Timestamp" is shown as an Italian
                            // date-time instead of the raw stored value.
                            if (FieldName.contains("Timestamp")) {
                                FieldValue = TcnDateTimeConversion.TcnDateTimeToItaDateTime(TcnDateTimeConversion.TcnTimestampToDateTime(FieldValue));
                            }
                            if ((PopulateTable == sTableDeviceStatus) && FieldName.equals("fDrivers")) {
								// fDrivers is a nested map of driver nodes; each one with a
								// non-empty fPaired value is listed as its own row, for example
								// key "fPrinter" paired to a target gives a row "Printer" with
								// that target.
								LinkedTreeMap<String, Object> objectDevicesMap = (LinkedTreeMap) PopulateTable.mJsonRecordDataPointer.get("fDrivers");
								ArrayList<String> driversNamesList = new ArrayList<String>(objectDevicesMap.keySet());
								// Per ciascun dispositivo
								for (String driverName : driversNamesList) {
									if (((LinkedTreeMap) objectDevicesMap.get(driverName)).get("fPaired")!=null) {
										String driverId = (String) ((LinkedTreeMap) objectDevicesMap.get(driverName)).get("fPaired");
										if (!driverId.equals("")) {
                                            String[] driverItem = {driverName.substring(1), driverId};
                                            mItemsList.add(driverItem);
                                        }
									}
								}
								// The fDrivers field itself is then dropped, since its entries
								// were already added one by one above.
								FieldName = "";
                            }
                            // User ids are shown as user descriptions, with "Sconosciuto" when no
                            // user record matches.
                            if ((PopulateTable==sTableDeviceStatus) && FieldName.equals("fDrawerUserId")) {
                                FieldName = "DrawerUserName";
                                FieldValue = sTableUserData.FindGetAsString("_id","fDescription",FieldValue,"Sconosciuto");
                            }
                            if ((PopulateTable==sTableDeviceStatus) && FieldName.equals("fLoggedUserId")) {
                                FieldName = "LoggedUserName";
                                FieldValue = sTableUserData.FindGetAsString("_id","fDescription",FieldValue,"Sconosciuto");
                            }
                            // The leading "f" prefix is stripped for display, so "fAppVersion" is
                            // shown as "AppVersion"; renamed user fields have no prefix and are
                            // kept as they are.
                            if (FieldName.startsWith("f")) {
                                FieldName = FieldName.substring(1);
                            }
                        }
                        if (!FieldName.equals("")) {
                            String[] infoItem = {FieldName, FieldValue};
                            mItemsList.add(infoItem);
                        }
                    }

                }
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomPresetLog() {
                // Log page lists network, Bluetooth, customer code and data client details; the
                // client lines are skipped while sClientFormioObj is null.
                Log("WiFi SSID: " + sTcnApplication.GetCurrentSsid());
                Log("Data Network Type: " + sTcnApplication.GetDataConnectionType());
                Log("Data Network Status: " + sTcnApplication.GetCurrentNetwork());
                if (sTcnApplication.TestBluetoothEnabled()) {
                    Log("Bluetooth: " + "Enabled");
                } else {
                    Log("Bluetooth: " + "Not Enabled");
                }
                Log("Customer Code: " + sPreferenceCustomerCode);
                if (sClientFormioObj!=null) {
                    Log("Database Tables Counter: " + String.valueOf(sClientFormioObj.mDatabaseClient.TablesGetCounter()));
                }
                // The client type label depends only on whether TcnGetLastOctet returns a
                // non-empty string for the configured host.
                if (!TcnNetwork.TcnGetLastOctet(sPreferenceFormioWebClientUrl).equals("")) {
                    Log("Database Client Type: " + "Cloud");
                } else {
                    Log("Database Client Type: " + "Local Slave[" + sPreferenceFormioWebClientUrl + "]");
                }
                if (sClientFormioObj!=null) {
                    Log("Database Client Status: " + sClientFormioObj.mTableDriver.GetStatus());
                    Log("Database Client Buffer: " + String.valueOf(sClientFormioObj.mTableDriver.AsyncTestSyncroBufferFile()));
                }
            }
            //------------------------------------------------------------------
            @Override
            protected void DoCustomAction(int pageNum, int itemNum) {
                // Item numbers match the button order set in DoCustomPresetPageLayout: newBut1 is
                // item 0, newBut2 is item 1 and so on.
                switch (pageNum) {
                    case 0: // Installazione
                        switch (itemNum) {
                            case 0: // Clear
                                AskClearApplicationData();
                                break;
                            case 1: // Application upgrade
                                // Manual update passes Check false, so the dialog opens even when
                                // the installed version already matches the license version.
                                UpdateApplicationApk(false,false);
                                break;
                        }
                        break;
                    case 2: // Stato
                        switch (itemNum) {
                            case 0: // Printer
                                // Each install button opens the setup activity with its own
                                // DeviceType (1 printer to 5 WiFi SSID) and the matching request
                                // code, so MainActivity can tell the results apart.
                                Intent deviceSetupIntent01 = new Intent(TcnApplication.mMainActivity, TcnDeviceSetupActivity.class);
                                deviceSetupIntent01.putExtra("DeviceType", 1);
								TcnApplication.mMainActivity.startActivityForResult(deviceSetupIntent01, MAIN_ACTIVITY_RESULT_SETUP_PRINTER);
								break;
                            case 1: // Scanner
                                Intent deviceSetupIntent02 = new Intent(TcnApplication.mMainActivity, TcnDeviceSetupActivity.class);
                                deviceSetupIntent02.putExtra("DeviceType", 2);
								TcnApplication.mMainActivity.startActivityForResult(deviceSetupIntent02, MAIN_ACTIVITY_RESULT_SETUP_SCANNER);
								break;
                            case 2: // Display
                                Intent deviceSetupIntent03 = new Intent(TcnApplication.mMainActivity, TcnDeviceSetupActivity.class);
                                deviceSetupIntent03.putExtra("DeviceType", 3);
								TcnApplication.mMainActivity.startActivityForResult(deviceSetupIntent03, MAIN_ACTIVITY_RESULT_SETUP_LINEDISPLAY);
								break;
                            case 3: // Register
                                Intent deviceSetupIntent04 = new Intent(TcnApplication.mMainActivity, TcnDeviceSetupActivity.class);
                                deviceSetupIntent04.putExtra("DeviceType", 4);
								TcnApplication.mMainActivity.startActivityForResult(deviceSetupIntent04, MAIN_ACTIVITY_RESULT_SETUP_CASHREGISTER);
								break;
                            case 4: // WiFi Ssid
                                Intent deviceSetupIntent05 = new Intent(TcnApplication.mMainActivity, TcnDeviceSetupActivity.class);
                                deviceSetupIntent05.putExtra("DeviceType", 5);
								TcnApplication.mMainActivity.startActivityForResult(deviceSetupIntent05, MAIN_ACTIVITY_RESULT_SETUP_WIFISSID);
								break;
                        }
                        break;
                    case 99:
                        switch (itemNum) {
                            case 0:
                                // Each info button opens its module only if that module exists,
                                // matching the visibility rule on page 99.
                                if (sAppModuleWebClientObj!=null) {
                                    sAppModuleWebClientObj.Show();
                                }
                                break;
                            case 1:
                                if (sAppModuleServerObj!=null) {
                                    sAppModuleServerObj.Show();
                                }
                                break;
                            case 2:
                                if (sAppModuleFileManagerObj!=null) {
                                    sAppModuleFileManagerObj.Show();
                                }
                                break;
                        }
                        break;
                }
            }
        };

        // Client, web client and file manager modules only need to hide the other screens before
        // showing themselves.
        sAppModuleClientObj = new TcnAppModuleClient(TcnApplication.mMainActivity) {
            @Override
            protected void OnCustomBeforeShow() {
                HideAll();
            }
        };

		sAppModuleWebClientObj = new TcnAppModuleWebClient(TcnApplication.mMainActivity) {
			@Override
			protected void OnCustomBeforeShow() {
				HideAll();
			}
		};

        sAppModuleFileManagerObj = new TcnAppModuleFileManager(TcnApplication.mMainActivity) {
            //------------------------------------------------------------------
            @Override
            protected void OnCustomBeforeShow() {
                HideAll();
            }
        };

        // Fares and bonds helpers are created empty; CheckFares later fills the fares from the
        // tables.
        sFaresObj               = new FaresClass();
        sBondsObj               = new BondsClass();

        // Screen modules are built with null arguments; only check-in overrides a hook, returning
        // to the welcome screen after each check-in.
        sStartupModule          = new StartupModuleClass(null,null);
        sWelcomeModule          = new WelcomeModuleClass(null,null);
        sCheckOutModule         = new CheckOutModuleClass(null,null);
        sShoppingCartModule     = new ShoppingCartModuleClass(null,null);
        sCashFlowModule         = new CashFlowModuleClass(null,null);
        sArchiveModule          = new ArchiveModuleClass(null,null);
        sDrawerModule           = new DrawerModuleClass(null,null);
        sCheckInModule          = new CheckInModuleClass(null,null) {
            @Override
            protected void OnCustomAfterCheckIn() {
                sWelcomeModule.Show();
            }
        };

        // Preferences must be read before the data client is added below, since its host, port and
        // customer code come from them.
        GetPreferences();

        //**********
        // Client Formio
        sClientFormioObj = new ClientFormio();
        // Registers the data client with the web client module using "host:port"; with no valid
        // preferences this is built from the initial "" and 0 values.
        sAppModuleWebClientObj.AddClientFormio(sClientFormioObj,sPreferenceFormioWebClientUrl+":"+sPreferenceFormioWebClientPort,sPreferenceCustomerCode,"SyncroFormio","AppParcare-");

        // Text to speech is set to Italian only if the engine starts without error; SpeechDisplay
        // uses it later.
        sTextToSpeech = new TextToSpeech(TcnApplication.mMainActivity.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    sTextToSpeech.setLanguage(Locale.ITALY);
                }
            }
        });

        // Preset Main Menu
        sMainMenuNavView = (NavigationView) TcnApplication.mMainActivity.findViewById(R.id.nav_view);
        // Gives the device setup activity the status table and the field paths where each paired
        // device target and the server IP are stored.
        TcnDeviceSetupActivity.TcnDeviceSetupActivityPreset(sTableDeviceStatus,"fDrivers.fPrinter.fPaired","fDrivers.fScanner.fPaired","fDrivers.fDisplay.fPaired","fDrivers.fRegister.fPaired","fDrivers.fNetwork.fPaired","fPairedServerIp");

        // Level 11 marks the first start, so the first PresetApplication call also starts servers,
        // the pie chart and the welcome timer.
        sTcnApplication.SetApplicationLevel(11);

    }

    /**
     * Builds the printer driver from the paired target stored in device status, then a document
     * driver that prints through it with its working files under the data client's print folder.
     */
    private void PresetPrinters() {
        String Target = "";
        String WorkingPath = "";

        sTcnPrinterDriver = new TcnDeviceDriver();
        Target = sTableDeviceStatus.GetAsString("fDrivers.fPrinter.fPaired");
        sTcnPrinterDriver.Preset(TcnApplication.mMainActivity,Target);
        // The number passed to Start is a per-driver setting; each driver in this class uses a
        // different one.
        sTcnPrinterDriver.Start(TcnApplication.mMainActivity, 4100);

        // Needs sClientFormioObj, so this may only run after the constructor has created the data
        // client.
        WorkingPath =sClientFormioObj.mDatabaseClient.mFilesRootPath+"/"+DB_FOLDER_PDOC;
        sParcareDocumentDriver = new ParcareDocumentDriver(sTcnPrinterDriver,WorkingPath);
        sParcareDocumentDriver.Start(TcnApplication.mMainActivity);

    }

    /**
     * Builds and starts the line display driver from its paired target in device status.
     */
    private void PresetDisplays() {
        String Target = "";

        sTcnDisplayDriver = new TcnDeviceDriver();
        Target = sTableDeviceStatus.GetAsString("fDrivers.fDisplay.fPaired");
        sTcnDisplayDriver.Preset(TcnApplication.mMainActivity,Target);
        sTcnDisplayDriver.Start(TcnApplication.mMainActivity, 4500);

    }

    /**
     * Builds the cash register driver; its sync error hook sets sErrorStatus to a WiFi error text,
     * and an empty status clears it.
     */
    private void PresetRegisters() {
        String Target = "";

        sTcnRegisterDriver = new TcnDeviceDriver() {
            @Override
            protected void SyncroErrorNotify(String Status) {
                if (Status.equals("")) {
                    sErrorStatus = "";
                } else {
                    sErrorStatus = "Errore Connessione WIFI "+"Registratore di Cassa";
                }
            }
        };
        Target = sTableDeviceStatus.GetAsString("fDrivers.fRegister.fPaired");
        sTcnRegisterDriver.Preset(TcnApplication.mMainActivity,Target);
        sTcnRegisterDriver.Start(TcnApplication.mMainActivity, 4300);
        // Buffer settings are set after Start and point the driver's buffered data at the data
        // client file root under the customer code.
        sTcnRegisterDriver.mBufferRootDataPath      = sClientFormioObj.mDatabaseClient.mFilesRootPath;
        sTcnRegisterDriver.mBufferInstanceId        = sPreferenceCustomerCode;
        sTcnRegisterDriver.mBufferDeviceId          = "000000";
        sTcnRegisterDriver.mBufferDeviceType        = "Register";

    }

    /**
     * Builds the scanner driver; each received message goes either to the check-out detail screen
     * or to the visible screen module.
     */
    private void PresetScanners() {
        String Target = "";

        sTcnScannerDriver = new TcnDeviceDriver() {
            @Override
            public void OnRxMessage(String Message) {
            // While the detail screen is shown, the scan only beeps and re-sends the detail
            // activity with a "rescan" extra; the message text itself is not passed on.
            if (sCheckOutModule.mCheckOutDetailShow) {
                if (sScanToneGenerator == null)
                    sScanToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 1000);
                ToneGenerator toneG = sScanToneGenerator;
                toneG.startTone(92, 500);
                Intent intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), CheckOutModuleDetail.class);
                // FLAG_ACTIVITY_SINGLE_TOP makes Android deliver the intent to the detail activity
                // already on top instead of starting a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("rescan", true);
                TcnApplication.mMainActivity.startActivity(intent);
                return;
            } else {
                // From the welcome screen, check-out is shown only when BarcodeSearch returns -1
                // or more; check-out and the shopping cart search in place while they are visible.
                if (sWelcomeModule.mVisible) {
                    if ((sCheckOutModule.BarcodeSearch(Message, 0) >= -1)) {
                        sCheckOutModule.Show();
                    }
                } else if (((CheckOutModuleClass) sCheckOutModule).mVisible) {
                    sCheckOutModule.BarcodeSearch(Message, 0);
                } else if (((ShoppingCartModuleClass) sShoppingCartModule).mVisible) {
                    sShoppingCartModule.BarcodeSearch(Message);
                }
            }
            }
        };
        Target = sTableDeviceStatus.GetAsString("fDrivers.fScanner.fPaired");
        sTcnScannerDriver.Preset(TcnApplication.mMainActivity,Target);
        sTcnScannerDriver.Start(TcnApplication.mMainActivity, 5000);

    }

    /**
     * Builds the SMS driver with its working folder under the data client file root and starts it.
     */
    private void PresetSms() {
        mSmsDriver  = new SmsDriver();
        mSmsDriver.Preset(sClientFormioObj.mDatabaseClient.mFilesRootPath+"/"+DB_FOLDER_PSMS);
        mSmsDriver.Start(TcnApplication.mMainActivity);
    }

    /**
     * Hides every app module and screen module so the caller can show a single one; the server
     * module is skipped while it has not been created.
     */
    public void HideAll() {
        sAppModuleLoginObj.Hide();
        sAppModuleInfoObj.Hide();

        if (sAppModuleServerObj!=null) {
            sAppModuleServerObj.Hide();
        }
        sAppModuleClientObj.Hide();
		sAppModuleWebClientObj.Hide();
        sAppModuleFileManagerObj.Hide();

        sCheckInModule.Hide();
        sCheckOutModule.Hide();
        sCashFlowModule.Hide();
        sDrawerModule.Hide();
        sStartupModule.Hide();
        sWelcomeModule.Hide();
        sShoppingCartModule.Hide();
        sArchiveModule.Hide();

        MainBottomShowStatusInfo(false);
    }

    /**
     * Turns debugger messages into start-up screen lines: the text between the first "[" and "]"
     * is shown as the connected server, and StringUtils.substringBetween yields null when no
     * brackets are there.
     */
    public void SharedApplicationLog(String ClassName, String Message) {
        if (Message.contains("AsyncSerialTestSyncroServer-OnRxSuccess")) {
            String Buffer = StringUtils.substringBetween(Message,"[","]");
            sStartupModule.Log("Parcare Server: Connected "+Buffer);
        }
        if (Message.contains("AsyncSerialTestSyncroServer-OnRxNoResponse-Url")) {
            sStartupModule.Log("Parcare Server: Not Connected !!!");
        }
    }

    /**
     * Clears the menu selection first with empty selectors, then shows items by level; level 0
     * returns before the login item title is set.
     */
    public void SharedSetApplicationMenu() {
        TcnSelectors.tcnShowSelectedMenu(TcnApplication.mMainActivity, sMainMenuNavView.getMenu(), "", "", "");

        switch (TcnApplication.ApplicationLevel) {
            case 0: // Configurazione senza Licenza
                return;
            case 4: // Login
                sMainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setVisible(true);
                break;
            case 5: // Logged user
            case 6:
            case 7:
                // Levels 5 to 7 show the user's menu selector; with the drawer closed
                // "drawergroup" is passed as the extra selector argument.
                if (sDrawerModule.mDrawerOpen) {
                    TcnSelectors.tcnShowSelectedMenu(TcnApplication.mMainActivity, sMainMenuNavView.getMenu(), TcnApplication.LoggedUser.NavMenuSelector, "", "");
                } else {
                    TcnSelectors.tcnShowSelectedMenu(TcnApplication.mMainActivity, sMainMenuNavView.getMenu(), TcnApplication.LoggedUser.NavMenuSelector, "drawergroup", "");
                }
                sMainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setVisible(true);
                break;
        }

        // The login item reads "Login" only at level 4, where no user is logged, and "Logout" at
        // every other level that reaches this point.
        if (TcnApplication.ApplicationLevel != 4) {
            sMainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setTitle("Logout");
        } else {
            sMainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setTitle("Login");
        }

    }

    /**
     * Turns on ghost mode in the sync driver only when the device serial is one of a fixed set of
     * four, the app is not in demo mode, and the customer code does not contain "TEST".
     */
    private void SetGhostMode() {
    String buildSerial;

        buildSerial = sTcnApplication.GetSerialNumber();
        if ((buildSerial.equals("HA0UPXPB") || buildSerial.equals("5200d0d6eacbb400") || buildSerial.equals("KHGKR18A06000845") || buildSerial.equals("R58M651LVJM")) && !TcnApplication.mApplicationDemoStatus && !sPreferenceCustomerCode.contains("TEST")) {
            sClientFormioObj.mDatabaseClient.GetSyncDriver().mGhostMode = true;
        }

    }

    /**
     * A license is present when the license table has at least one record.
     */
    private boolean CheckLicense() {
        if (sTableLicenseData.GetRecordCount()==0) {
            return(false);
        } else {
            return(true);
        }
    }

    /**
     * Compares the code in license record 0 with the code in preferences; any difference fails the
     * check.
     */
    private boolean CheckLicenseCode() {

        if (!sTableLicenseData.GetAsString(0,"fLicenseCode").equals(sPreferenceLicenseCode)) {
            return(false);
        } else {
            return(true);
        }
    }

    /**
     * Stores the day count and marks the license expired past the grace days: a count of 7 still
     * passes, 8 sets level 1 and returns true.
     */
    public boolean CheckLicenseExpired() {
        sLicenseDaysToExpiration = Long.valueOf(TcnDateTimeConversion.tcnTimestampToNowDay(sTableLicenseData.GetAsString(0, "fExpirationTimestamp"))).intValue();
        if (sLicenseDaysToExpiration > LICENSE_EXPIRATION_EXTRADAYS) {
            TcnApplication.ApplicationLevel = 1;
            return(true);
        } else {
            // If the license was expired before (level 1) and is valid again, the whole start-up
            // chain is run again without going to the welcome screen.
            if (TcnApplication.ApplicationLevel==1) {
                PresetApplication(true);
            }
            return(false);
        }
    }

    /**
     * Finds or claims a device record for this hardware and sets the data client's API device id;
     * returns false only when no id could be set.
     */
    private boolean CheckDevice() {
        boolean result = false;
        String ApplicationVersion = "";
        int DeviceStatusPointer = -1;
        int DeviceDataPointer = -1;

        // Called before DTTimestamp is read below for the start timestamps.
        TcnDateTimeConversion.TcnSetDateTime(0);

        // Cleared first so a failed search leaves it empty, which makes the checks below and the
        // return value false.
        sClientFormioObj.mDatabaseClient.mApiDeviceId = "";

        ApplicationVersion = sTcnApplication.GetAppVersion(TcnApplication.mMainActivity);

        // Get sTableDeviceStatus Informations
        DeviceStatusPointer = sTableDeviceStatus.FindRecNo("fBuildSerial", sTcnApplication.GetSerialNumber());

        // Get sTableDeviceData Informations
        DeviceDataPointer = sTableDeviceData.FindRecNo("_id", sTableDeviceStatus.GetAsString("fDeviceId"));

        // Both records must be found: a status record with this build serial and a device data
        // record with the id held in the status table's current fDeviceId.
        if ((DeviceStatusPointer >= 0) && (DeviceDataPointer >= 0)) // SI - Ritrovato
        {
            sClientFormioObj.mDatabaseClient.mApiDeviceId = sTableDeviceStatus.GetAsString(DeviceStatusPointer, "fDeviceId");
        } else {
            // Non ritrovato - Cerco primo libero
            for (int i = 0; i < sTableDeviceData.GetRecordCount(); i++) {
                if (sTableDeviceData.GetAsBoolean(i, "fAssigned")==false) {
                    sClientFormioObj.mDatabaseClient.mApiDeviceId = sTableDeviceData.GetAsString(i, "_id");
                    sTableDeviceData.SetAsBoolean(i, "fAssigned", true, false,true);
                    DeviceDataPointer = i;
                    break;
                }
            }
        }

        if (!sClientFormioObj.mDatabaseClient.mApiDeviceId.equals("")) {
            // Device ritrovato o da inizializzare
            int DeviceIdRecNo = sTableDeviceStatus.FindRecNo("fDeviceId",sClientFormioObj.mDatabaseClient.mApiDeviceId);
            // An existing status record for the id gets the current build details, app version and
            // start timestamp; otherwise a new status record is added with the same fields.
            if (DeviceIdRecNo >= 0) {
                // Ho trovato il device - aggiorno stato
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fBuildBrand", Build.BRAND);
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fBuildManufacturer", Build.MANUFACTURER);
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fBuildModel", Build.MODEL);
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fBuildVersionRelease", Build.VERSION.RELEASE);
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fBuildSerial", sTcnApplication.GetSerialNumber());
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fAppVersion", ApplicationVersion);
                sTableDeviceStatus.SetChange(DeviceIdRecNo, "fLastStartTimestamp", TcnDateTimeConversion.DTTimestamp, true);
            } else {
                // Non ho trovato il device - aggiungo stato
                LinkedTreeMap deviceStatusDataNode = new LinkedTreeMap();
                deviceStatusDataNode.put("fDeviceId", sClientFormioObj.mDatabaseClient.mApiDeviceId);
                deviceStatusDataNode.put("fBuildBrand", Build.BRAND);
                deviceStatusDataNode.put("fBuildManufacturer", Build.MANUFACTURER);
                deviceStatusDataNode.put("fBuildModel", Build.MODEL);
                deviceStatusDataNode.put("fBuildVersionRelease", Build.VERSION.RELEASE);
                deviceStatusDataNode.put("fBuildSerial", sTcnApplication.GetSerialNumber());
                deviceStatusDataNode.put("fAppVersion", ApplicationVersion);
                deviceStatusDataNode.put("fLastStartTimestamp", TcnDateTimeConversion.DTTimestamp);
                sTableDeviceStatus.AddRecord(deviceStatusDataNode,true,true,false);
            }
        }

        if (!sClientFormioObj.mDatabaseClient.mApiDeviceId.equals("")) {
            // Device variables are loaded only when a device data record was found or claimed, and
            // fAssigned is set again for that record.
            if (DeviceDataPointer>=0) {
                //***** Setta le variabili del Device
                sDeviceDataCheckInCounterPrefix = sTableDeviceData.GetAsString(DeviceDataPointer, "fCheckInCounterPrefix", "");
                sDeviceDataCheckInCounterSuffix = sTableDeviceData.GetAsString(DeviceDataPointer, "fCheckInCounterSuffix", "");
                sDeviceDataDescription          = sTableDeviceData.GetAsString(DeviceDataPointer, "fDescription", "");
                sDeviceDataLabel                = sTableDeviceData.GetAsString(DeviceDataPointer, "fLabel", "");
                sDeviceDataId                   = sTableDeviceData.GetAsString(DeviceDataPointer, "_id", "");
                sTableDeviceData.SetAsBoolean(DeviceDataPointer, "fAssigned", true, false,true);
            }
            // Servers are started on every successful check, and StartServers itself skips ports
            // below 8000.
            StartServers();
            result = true;
        }

        return(result);
    }

    /**
     * Needs at least one instance record; if instance status has no record for the current
     * instance id, one is added so later code finds it.
     */
    private boolean CheckInstance() {
        if (sTableInstanceData.GetRecordCount()==0) {
            return(false);
        } else {
            if (sTableInstanceStatus.FindRecNo("fInstanceId",sTableInstanceData.GetAsString("_id"))<0) {
                LinkedTreeMap Data = new LinkedTreeMap();
                Data.put("fInstanceId",sTableInstanceData.GetAsString("_id"));
                sTableInstanceStatus.AddRecord(Data,true,true,false);
            }
            return(true);
        }
    }

    /**
     * Reloads fare details from the tables before the fares object is built, so Initialize sees
     * current data.
     */
    public boolean CheckFares() {
        sClientFormioObj.RefreshFareDetails();
        return(sFaresObj.Initialize());
    }

    /**
     * Looks up the logged user id stored in the status record for this device; a matching user
     * record sets level 5 and loads its profile, otherwise level 4 and an empty name.
     */
    public boolean CheckLoggedUser()
    {
        sAppModuleLoginObj.mLoggedUserIndex  = sTableDeviceStatus.FindGetAsString("fDeviceId","fLoggedUserId",sTableDeviceStatus.mDatabase.mApiDeviceId,"");
        if (sTableUserData.FindRecNo("_id",sAppModuleLoginObj.mLoggedUserIndex)>=0) {
                SharedDoConfigLoggedUser(true,"");
                sTcnApplication.SetApplicationLevel(5);
                sAppModuleLoginObj.GetLoggedUserName();
                return(true);
        } else {
                SharedDoConfigLoggedUser(false,"");
                sTcnApplication.SetApplicationLevel(4);
                sAppModuleLoginObj.mLoggedUserName = "";
                return(false);
        }
    }

    /**
     * Restores the drawer state from device status: the drawer counts as open only when a session
     * index is stored.
     */
    public boolean CheckDrawerUser() {
        sDrawerModule.mDrawerUserIndex = sTableDeviceStatus.GetAsString("fDrawerUserId");
        sDrawerModule.mDrawerSessionIndex = sTableDeviceStatus.GetAsString("fDrawerSessionIndex");
        sTableDrawerSessionDataMaster.FindRecNo("fIndex",sDrawerModule.mDrawerSessionIndex);
        // The detail table file is switched to the session index before DoPreset, so the detail
        // rows loaded belong to that session.
        sTableDrawerSessionDataDetail.FileSetSuffix(sDrawerModule.mDrawerSessionIndex);
        sTableDrawerSessionDataDetail.DoPreset();
        if (sDrawerModule.mDrawerSessionIndex.equals("")) {
            sDrawerModule.mDrawerOpen = false;
        } else {
            sDrawerModule.mDrawerOpen = true;
        }
        return(sDrawerModule.mDrawerOpen);
    }

    /**
     * Handles raw scanner bytes: the barcode is cut at the first carriage return (byte 13), so
     * "AB12" followed by CR and LF gives "AB12"; with no CR the whole payload is used.
     */
    public static void ScannerListener(Object data) {
        byte[] payload = (byte[]) data;
        int activePayloadLength = 0;

        while(activePayloadLength<payload.length && payload[activePayloadLength]!=13) {
            activePayloadLength=activePayloadLength+1;
        }

        String rawData = new String(payload);

        // Unlike the scanner driver hook, the welcome screen here shows check-out before
        // searching, whatever the search result.
        if (sWelcomeModule.mVisible) {
            sCheckOutModule.Show();
            sCheckOutModule.BarcodeSearch(rawData.substring(0,activePayloadLength),0);
        } else if (((CheckOutModuleClass) sCheckOutModule).mVisible) {
            sCheckOutModule.BarcodeSearch(rawData.substring(0,activePayloadLength),0);
        } else if (((ShoppingCartModuleClass) sShoppingCartModule).mVisible) {
            sShoppingCartModule.BarcodeSearch(rawData.substring(0,activePayloadLength));
        }
    }

    /**
     * Writes two welcome lines to the line display for this device; nothing happens until the
     * display driver exists.
     */
    public void WelcomeDisplay() {
    String Line1 = "";
    String Line2 = "";
        if (sTcnDisplayDriver == null) {
            return;
        }
        // Lines come from the display record for this device id, with defaults when none is found;
        // a second line of "DateTime" is replaced by the current date-time.
        Line1 = sTableDisplayData.FindGetAsString("fDeviceId","fWelcomeFirstLine",sTableDisplayData.mDatabase.mApiDeviceId,"Applicazione ParCare");
        Line2 = sTableDisplayData.FindGetAsString("fDeviceId","fWelcomeSecondLine",sTableDisplayData.mDatabase.mApiDeviceId,"DateTime");
        sTcnDisplayDriver.DisplayTxLine(Line1,0,1);
        if (Line2.equals("DateTime")) {
            sTcnDisplayDriver.DisplayTxLine(TcnDateTimeConversion.TcnDateTimeToItaDateTime(new Date()),1,1);
        } else {
            sTcnDisplayDriver.DisplayTxLine(Line2,1,1);
        }
    }

    /**
     * Speaks only when the paired display target is "TTS-DEV"; QUEUE_FLUSH drops any speech still
     * waiting.
     */
    public void SpeechDisplay(String Text) {
        if (!sTableDeviceStatus.GetAsString("fDrivers.fDisplay.fPaired").equals("TTS-DEV")) {
            return;
        }
        sTextToSpeech.speak(Text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Starts the multicast and web API servers only when the device's server port is 8000 or more;
     * the server module is created once and reused, and true is returned either way.
     */
    private boolean StartServers() {
        Integer Port = sTableDeviceData.GetAsInteger("fServerPort",0);
        if (Port>=8000) {
            if (sAppModuleServerObj==null) {
                sAppModuleServerObj = new TcnAppModuleServer(TcnApplication.mMainActivity) {
                    @Override
                    protected void OnCustomBeforeShow() {
                        HideAll();
                    }
                };
            }
            sAppModuleServerObj.StartServerMulticast("230.1.2.3", 4444, 5555, MASTER_WEB_SERVER_TEST_MESSAGE, "ParcareFormioWebServerReady");
            sAppModuleServerObj.StartServerWebApiFormioJson(sClientFormioObj.mDatabaseClient,"00000","fffffff",Port);
        }
        return(true);
    }

    /**
     * Returns false when no server module was ever created; otherwise stops both servers.
     */
    private boolean StopServers() {
        if (sAppModuleServerObj==null) {
            return(false);
        } else {
            sAppModuleServerObj.StopServerMulticast();
            sAppModuleServerObj.StopServerWebApiFormioJson();
        }
        return(true);
    }

    /**
     * Runs the start-up chain: the first failing check sets the level (0 no license, 10 wrong
     * code, 1 expired, 3 no device, 9 no instance or fares), and the drivers are preset whatever
     * the result.
     */
    public void PresetApplication(boolean GoToWelcome) {

        // One-time work done only at level 11, set by the constructor; the level is overwritten
        // below, so later calls skip it.
        if (TcnApplication.ApplicationLevel==11) {
            TcnDebugger.TcnDebuggerLog("Shared","Application Started",true);
            Integer Port = sTableDeviceData.GetAsInteger("fServerPort",0);
            if (Port>=8000) {
                StartServers();
            }
            sWelcomeModule.PresetPieChart();
            sWelcomeModule.SetPieChart(sTableCheckInData.GetRecordCount());
            MainActivity.mainWelcomeTimer.start();
         }

        // The drawer is assumed closed until CheckDrawerUser restores it, so menus and login
        // checks see closed unless a session is stored.
        sDrawerModule.mDrawerOpen = false;

        // Level 5 is set before the checks and stays only if all pass and CheckLoggedUser finds a
        // user; CheckLoggedUser sets 4 otherwise.
        sTcnApplication.SetApplicationLevel(5);
        if (!CheckLicense()) {
            sTcnApplication.SetApplicationLevel(0);
        } else if (!CheckLicenseCode()) {
            sTcnApplication.SetApplicationLevel(10);
        } else if (CheckLicenseExpired()) {
            sTcnApplication.SetApplicationLevel(1);
        } else if (!CheckDevice()) {
            sTcnApplication.SetApplicationLevel(3);
        } else if (!CheckInstance()) {
            sTcnApplication.SetApplicationLevel(9);
        } else if (!CheckFares()) {
            sTcnApplication.SetApplicationLevel(9);
        } else if (CheckLoggedUser()) {
            CheckDrawerUser();
            SharedSetApplicationMenu();
        }

        // Each driver is created only while null, so repeated calls keep the running drivers; the
        // printer is rebuilt if either of its two parts is missing.
        if ((sTcnPrinterDriver==null) || (sParcareDocumentDriver==null))    PresetPrinters();
        if (sTcnDisplayDriver==null)                                        PresetDisplays();
        if (sTcnRegisterDriver==null)                                       PresetRegisters();
        if (sTcnScannerDriver==null)                                        PresetScanners();
        if (mSmsDriver==null)                                               PresetSms();

        // Demo mode is derived from the customer code on every call; it controls the install
        // buttons and ghost mode.
        TcnApplication.mApplicationDemoStatus = sPreferenceCustomerCode.contains("DEMO");

        // Clears detail data keyed by fIndex in the fare and drawer session master tables when
        // those tables exist.
        if (sTableFareDataMaster != null) sTableFareDataMaster.DoDeleteDetails("fIndex");
        if (sTableDrawerSessionDataMaster != null) sTableDrawerSessionDataMaster.DoDeleteDetails("fIndex");

        SetGhostMode();

        if (GoToWelcome) {
            sWelcomeModule.Show();
        }
    }

    /**
     * Asks whether to close a drawer opened by another operator; both answers log in, but only
     * "Yes" closes the drawer, prints its status and re-tests drawer state.
     */
    private static void SharedDoCloseDrawer() {
        new AlertDialog.Builder(TcnApplication.mMainActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ParCare - Login")
                .setMessage("Cassa Aperta da altro operatore Chiudo?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    sAppModuleLoginObj.DoLogin();
                    sDrawerModule.DoClose();
                    sDrawerModule.DoStampaStato("");
                    sAppModuleLoginObj.TestDrawerStatus();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    sAppModuleLoginObj.DoLogin();
                    }
                }).show();
    }

    /**
     * Checks the typed password against the selected user's stored password; an empty or wrong
     * entry shows a toast and stops.
     */
    public static void SharedDoTryLogin(String UserPassword) {
        if (UserPassword.equals("")) {
            Toast.makeText(TcnApplication.mMainActivity, "!!! Password vuota, ripeti LOGIN", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!UserPassword.equals(sTableUserData.FindGetAsString("_id", "fPassword", sAppModuleLoginObj.mLoggedUserIndex, ""))) {
            Toast.makeText(TcnApplication.mMainActivity, "!!! Password errata, ripeti LOGIN", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the drawer is open under a different user id, the close prompt is shown instead of
        // logging in at once.
        if (sDrawerModule.mDrawerOpen && !sTableDeviceStatus.GetAsString("fDrawerUserId").equals(sAppModuleLoginObj.mLoggedUserIndex)) {
            SharedDoCloseDrawer();
        } else {
            sAppModuleLoginObj.DoLogin();
        }
    }

    /**
     * Loads the logged user's selectors from the "fAppParcare" profile node;
     * TcnJsonGetValuesPrefixSplitted picks the values for each prefix, for example "fNMS" for the
     * menu selector.
     */
    private void SharedDoConfigLoggedUser(boolean userLogged,String userIndex) {
        int LoggedUserPointer = 0;
        LinkedTreeMap Profiles;
        String ProfileSelector = "fAppParcare";

        // With no logged user id the pointer keeps its initial 0.
        if (!sAppModuleLoginObj.mLoggedUserIndex.equals("")) {
            LoggedUserPointer = sTableUserData.FindRecNo("_id", sAppModuleLoginObj.mLoggedUserIndex);
        }
        if ((userLogged) && (LoggedUserPointer>=0)) {
            Profiles = (LinkedTreeMap) sTableUserData.GetAsObject(LoggedUserPointer,"fProfiles."+ProfileSelector);
            TcnApplication.LoggedUser.NavMenuSelector            = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fNMS");
            TcnApplication.LoggedUser.SpeedButtonSelector        = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fSBS");
            TcnApplication.LoggedUser.ConfigOperation            = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fCFO");
            TcnApplication.LoggedUser.InfoActions                = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fIFA");
            TcnApplication.LoggedUser.Functions                  = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fFNC");
            TcnApplication.LoggedUser.Archive                    = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fARC");
            TcnApplication.LoggedUser.Profile                    = TncJson.TcnJsonGetValuesPrefixSplitted(Profiles,"fUPF");
        } else {
            // When no user applies, LoggedUser is replaced by a new empty object, clearing every
            // selector.
            TcnApplication.LoggedUser = new TcnApplication.TcnLoggedUser();
        }
    }

    /**
     * Copies network, Bluetooth and driver status into device status, only while the welcome
     * screen is visible; the drivers must already exist, as PresetApplication ensures.
     */
    public void RefreshDriversInfo() {
        if (!sWelcomeModule.mVisible) {
            return;
        }
        if (sTableDeviceStatus == null) {
            return;
        }
        sTableDeviceStatus.SetChange("fDrivers.fNetwork.fIpAddress", TcnNetwork.TcnGetMyLocalIpAddress());
        sTableDeviceStatus.SetChange("fDrivers.fNetwork.fSSId", sTcnApplication.GetCurrentSsid());
        sTableDeviceStatus.SetChange("fDrivers.fNetwork.fType", sTcnApplication.GetDataConnectionType());
        sTableDeviceStatus.SetChange("fDrivers.fNetwork.fStatus", sTcnApplication.GetCurrentNetwork());
        sTableDeviceStatus.SetChange("fDrivers.fBluetooth.fStatus", TcnDeviceSetupActivity.GetStatusBt());
        sTableDeviceStatus.SetChange("fDrivers.fPrinter.fStatus", sTcnPrinterDriver.GetStatusMessage());
        sTableDeviceStatus.SetChange("fDrivers.fDisplay.fStatus", sTcnDisplayDriver.GetStatusMessage());
        sTableDeviceStatus.SetChange("fDrivers.fScanner.fStatus", sTcnScannerDriver.GetStatusMessage());
        // Only the last change passes true, after all the other driver fields are set.
        sTableDeviceStatus.SetChange("fDrivers.fRegister.fStatus", sTcnRegisterDriver.GetStatusMessage(), true);

    }

    /**
     * Handles at most one pending flag per call, in priority order; remaining flags stay set for a
     * later call, and nothing runs unless the welcome screen is visible.
     */
    public void CheckSyncroTables() {
        if (!sWelcomeModule.mVisible) {
            return;
        }

        // A synced device status redraws the drawer and welcome screens and clears its flag.
        if ((sTableDeviceStatus!=null) && sTableDeviceStatus.mSyncronyzed) {
            if (sWelcomeModule.mVisible) {
                UpdateDeviceStatus();
                sTableDeviceStatus.mSyncronyzed = false;
                return;
            }
        }

        if ((sTableCheckInData!=null) && sTableCheckInData.mSyncronyzed) {
            UpdateCheckInData();
            sTableCheckInData.mSyncronyzed = false;
            return;
        }

        // Update Batch Actions
        if ((sTableActionData!=null) && sTableActionData.mSyncronyzed) {
            sTableActionData.mSyncronyzed = false;
            return;
        }

        if ((sTableActionData!=null) && sTableActionData.mPresetted) {
            UpdateBatchActionData();
            sTableActionData.mPresetted = false;
            return;
        }

        // After device data is preset the device is checked again and any pending device command
        // is run; this step does not return early.
        if ((sTableDeviceData!=null) && sTableDeviceData.mPresetted) {
            CheckDevice();
            CheckDeviceCommand();
            sTableDeviceData.mPresetted = false;
        }

    }

    /**
     * Runs the single command stored in the device record's fCommand node, then clears its type
     * and records when it ran; a missing or non-map node returns false.
     */
    private boolean CheckDeviceCommand() {

        if (sTableDeviceData == null) {
            return(false);
        }

        TcnDateTimeConversion.TcnSetDateTime(0);

        Object commandObject = sTableDeviceData.GetAsObject("fCommand");
        if (commandObject == null) {
            return(false);
        }

        if (!(commandObject instanceof LinkedTreeMap)) {
            return(false);
        }

        LinkedTreeMap commandNode = (LinkedTreeMap)commandObject;
        String commandType = TncJson.TcnJsonGetStringValue(commandNode.get("fType"));
        // An empty type means nothing is pending, so it returns true without sending a patch.
        if (commandType.equals("")) {
            return(true);
        }

        // Unknown command types run nothing but are still cleared by the patch below, so they are
        // not seen again.
        if (commandType.equals("DeviceRefreshData")) {
            UpdateApplicationData();
        } else if (commandType.equals("DeviceUpdateApp")) {
            UpdateApplicationApk(true,false);
        } else if (commandType.equals("DeviceClearData")) {
            ClearApplicationData();
        } else if (commandType.equals("DeviceCloseSession")) {
            sDrawerModule.DoClose();
            sWelcomeModule.Show();
        }

        // Patch is keyed by this device's id, sets fCommand.fType to empty and stores the executed
        // timestamp.
        sTableDeviceData.PatchPreset();
        sTableDeviceData.PatchAddKey("_id",sClientFormioObj.mDatabaseClient.mApiDeviceId);
        sTableDeviceData.PatchAddChange("fCommand.fType","");
        sTableDeviceData.PatchAddChange("fCommand.fExecutedTimestamp",TcnDateTimeConversion.DTTimestamp);
        sTableDeviceData.PatchApply(true, false);

        return(true);
    }

    /**
     * Showing the drawer screen and then the welcome screen refreshes both from the new device
     * status.
     */
    private void UpdateDeviceStatus() {
        sDrawerModule.Show();
        sWelcomeModule.Show();
    }

    private void UpdateCheckInData() {
        sWelcomeModule.SetPieChart(sTableCheckInData.GetRecordCount());
    }

    /**
     * Adds this device id to fProcessedList of each listed action record in one patch, so these
     * actions are skipped on later runs.
     */
    private void UpdateBatchActionDone(ArrayList<String> actionsIndexesList) {
        sTableActionData.PatchPreset();
        sTableActionData.PatchAddKey("_id",actionsIndexesList);
        ArrayList<String> processedList = new ArrayList<>();
        processedList.add(sClientFormioObj.mDatabaseClient.mApiDeviceId);
        sTableActionData.PatchAddArrayAdd("fProcessedList",processedList);
        sTableActionData.PatchApply(false,false);
    }

    /**
     * Runs one kind of batch action from records this device has not yet processed; the first
     * command type found decides the kind.
     */
    private void UpdateBatchActionData() {
        if (sUpdateActionDataType != UpdateActionDataType.uadtNone) {
            return;
        }

        String actionType = "";
        int i;
        ArrayList<String> actionIndexesList = new ArrayList<>();
        for (i=0; i<sTableActionData.GetRecordCount(); i++) {
            Object processedListObject = sTableActionData.GetAsObject(i,"fProcessedList");
            ArrayList<String> processedList = new ArrayList<>();
            // A missing or non-list fProcessedList counts as empty, so the record is treated as
            // not yet processed.
            if ((processedListObject!=null) && (processedListObject instanceof ArrayList)) {
                processedList = (ArrayList) processedListObject;
            }
            if (processedList.indexOf(sClientFormioObj.mDatabaseClient.mApiDeviceId) < 0) {
                Object commandObject = sTableActionData.GetAsObject(i,"fCommand");

                if (commandObject != null) {
                    LinkedTreeMap commandNode = (LinkedTreeMap) commandObject;
                    String commandType = commandNode.get("fType").toString();
                    if (actionType.equals("")) {
                        actionType = commandType;
                    }
                    // Only records of the chosen type are collected: with unprocessed types
                    // Refresh, Clear, Refresh, the two Refresh ids are handled now and the Clear
                    // record waits for a later run.
                    if (commandType.equals(actionType)) {
                        actionIndexesList.add(sTableActionData.GetAsString(i,"_id"));
                    }
                }
            }
        }

        // The in-progress marker is set before the action runs, so a new call during it returns at
        // once.
        if (actionType.equals("DevicesClearData")) {
            sUpdateActionDataType = UpdateActionDataType.uadtClearData;
            ClearApplicationData();
        } else if (actionType.equals("DevicesRefreshData")) {
            sUpdateActionDataType = UpdateActionDataType.uadtRefreshData;
            UpdateApplicationData();
        } else if (actionType.equals("DevicesUpdateApp")) {
            sUpdateActionDataType = UpdateActionDataType.uadtUpdateApk;
            UpdateApplicationApk(true,false);
        }

        // Records are marked as processed after the action has been started, and only when any
        // matched.
        if (actionIndexesList.size()>0) {
            UpdateBatchActionDone(actionIndexesList);
        }
    }

    private void UpdateBatchActionDataCheck() {

        switch (sUpdateActionDataType) {
            case uadtUpdateApk:
                break;
        }
    }

    /**
     * Each preference is read only when its test call returns an empty string; otherwise the field
     * keeps its current value.
     */
    private void GetPreferences() {

        if (TcnApplication.mPreferences.testString(PREFERENCE_SERVER_ADDRESS,FORMIO_WEB_CLIENT_DEFAULT_URL,TcnValidate.tcnDataType.tdtHostAddress).equals("")) {
            sPreferenceFormioWebClientUrl = TcnApplication.mPreferences.getString(PREFERENCE_SERVER_ADDRESS,TcnValidate.tcnDataType.tdtHostAddress);
        }

        if (TcnApplication.mPreferences.testInt(PREFERENCE_SERVER_PORT,FORMIO_WEB_CLIENT_DEFAULT_PORT,TcnValidate.tcnDataType.tdtIpPort).equals("")) {
            sPreferenceFormioWebClientPort = TcnApplication.mPreferences.getInt(PREFERENCE_SERVER_PORT,TcnValidate.tcnDataType.tdtIpPort);
        }

        if (TcnApplication.mPreferences.testString(PREFERENCE_CUSTOMER_CODE,CUSTOMER_CODE_DEFAULT,TcnValidate.tcnDataType.tdtString).equals("")) {
            sPreferenceCustomerCode = TcnApplication.mPreferences.getString(PREFERENCE_CUSTOMER_CODE,TcnValidate.tcnDataType.tdtString);
        }

        if (TcnApplication.mPreferences.testString(PREFERENCE_LICENSE_CODE,LICENSE_CODE_DEFAULT,TcnValidate.tcnDataType.tdtString).equals("")) {
            sPreferenceLicenseCode = TcnApplication.mPreferences.getString(PREFERENCE_LICENSE_CODE,TcnValidate.tcnDataType.tdtString);
        }
    }

    //**********************************************************************************************
    public void UpdateApplicationData() {
        // Reloads table data without deleting files: servers stop, tables are preset again, the
        // table driver goes back to initialized and the start-up screen waits for data.
        StopServers();
        sClientFormioObj.mDatabaseClient.TablesDoPreset();
        sClientFormioObj.mTableDriver.SetStatus(TcnDriverTable.TcnDriverTableStatus.tdtsInitialized);
        sStartupModule.Show("Attesa Dati ");
    }

    //**********************************************************************************************
    public void ClearApplicationData() {
        // Wipes local data: preferences are re-read so the client reset uses current values,
        // tables are closed before their files are deleted, then preset again with a fresh sync
        // driver.
        StopServers();
        GetPreferences();
        sClientFormioObj.Reset(sPreferenceFormioWebClientUrl, sPreferenceFormioWebClientPort, sPreferenceCustomerCode);
        sClientFormioObj.mDatabaseClient.TablesClose();
        sClientFormioObj.mDatabaseClient.FilesDeleteAll();
        sClientFormioObj.mDatabaseClient.TablesDoPreset();
        sClientFormioObj.mDatabaseClient.ResetSyncroDriver();
        sClientFormioObj.mTableDriver.SetStatus(TcnDriverTable.TcnDriverTableStatus.tdtsInitialized);
        sStartupModule.Show("Attesa Dati ");
    }

    //**********************************************************************************************
    public void AskClearApplicationData() {
        // Clears data only when the typed text equals the fixed confirmation word, with or without
        // one trailing space; anything else shows a toast and plays a short tone.
        new TcnShowPopUp() {
            @Override
            protected void OnDoIt() {
                if ((StrResult.equals("GRAZIE")) || (StrResult.equals("GRAZIE "))) {
                    ClearApplicationData();
                } else {
                    Toast.makeText(TcnApplication.mMainActivity, "!!! Password errata, ripeti Operazione", Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                    toneG.startTone(44, 150);
                }
            }
        }.TcnTextShowPopUp(TcnApplication.mMainActivity, "PASSWORD DI CONFERMA CANCELLAZIONE DATI" , "", R.drawable.app_icon_user_logged_256x256, false,false,10,false);
    }

    //**********************************************************************************************
    public void UpdateApplicationApk(Boolean Check,Boolean Mandatory) {
    // With Check true, nothing happens when the installed version already equals the license
    // record's fAppVersion; Mandatory is passed on to the dialog.
    String updateUrl = "https://download.vendor.example/Application/Release";

        if (Check) {
            if (sTcnApplication.GetAppVersion(TcnApplication.mMainActivity).equals(sTableLicenseData.GetAsString("fAppVersion"))) {
                return;
            }
        }

        // Closing or confirming the dialog resets the batch marker to uadtNone, so
        // UpdateBatchActionData can run again.
        TcnApplicationUpdateDialog TcnApplicationUpdateDialogObj = new TcnApplicationUpdateDialog() {
            @Override
            protected void OnDoIt() {
                UpdateBatchActionDataCheck();
                sUpdateActionDataType = UpdateActionDataType.uadtNone;
            }
        };

        TcnApplicationUpdateDialogObj.Show(TcnApplication.mMainActivity,"Application Update",R.drawable.app_application_icon_300x300,"Parcare",sTableLicenseData.GetAsString("fAppVersion"),updateUrl,Mandatory);

    }

    public static void MainBottomShowStatusInfo(boolean show) {
        return;
    }

}
