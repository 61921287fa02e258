/*
 * Holds the parking application's shared state as static fields and sets it up at start-up. The
 * constructor, given the main activity, points the logger and the in-memory database at the app's
 * files directory, creates one table object per configuration or data file, finds the status views
 * and creates the screen objects. PresetApplication then picks master or slave start-up from the
 * device configuration. The master path checks license, instance, users and the device record
 * matching this hardware, writes demo records where they are missing, selects the drawer and user
 * files, and creates the printer, display, register, scanner and SMS drivers once each. Barcodes
 * from a paired scanner or a USB buffer go to whichever of the welcome, check-out or shopping-cart
 * screens is visible.
 */
package application.parcare;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.archive.ArchiveClass;
import application.bonds.BondsClass;
import application.cashflow.CashFlowClass;
import application.checkin.CheckInClass;
import application.checkout.CheckOutClass;
import application.checkout.CheckOutDetail;
import application.cloud.CloudClass;
import application.common.R;
import application.drawer.DrawerClass;
import application.fares.FaresClass;
import application.info.InfoClass;
import application.login.LogInClass;
import application.printers.ParcareDocument;
import application.printers.ParcareDocumentDriver;
import application.shoppingcart.ShoppingCartClass;
import application.slavedevice.SlaveDeviceClass;
import application.sms.SmsDriver;
import application.webserver.WebServerClass;
import application.welcome.WelcomeClass;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.selectors.TcnSelectors;
import solraren.library.debugger.TcnDebugger;
import solraren.library.device.TcnDeviceDriver;
import solraren.library.device.TcnDeviceSetupActivity;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;

/**
 * Every member is static except the constructor and two empty instance methods, so constructing
 * Shared once is what fills the tables, views and screen objects; those fields start null, and the
 * static methods that use them need the constructor to have run first.
 */
public class Shared {

    //
    public  static final int    APPLICATION_LEVEL_NODATA         = 0;
    /**
     * Levels run from 0 (no configuration) to 8. SetApplicationMenu treats 5, 6 and 7 alike as
     * logged-in levels and only 4 as the login state, so any other level gets no menu items after
     * the initial hide-all call.
     */
    public  static final int    APPLICATION_LEVEL_EXPIRED        = 1;
    public  static final int    APPLICATION_LEVEL_NOUSERS        = 2;
    public  static final int    APPLICATION_LEVEL_NODEVICE       = 3;
    public  static final int    APPLICATION_LEVEL_UNLOGGED       = 4;
    public  static final int    APPLICATION_LEVEL_USER_LOGGED    = 5;
    public  static final int    APPLICATION_LEVEL_ADMIN_LOGGED   = 6;
    public  static final int    APPLICATION_LEVEL_SUPERUSER_LOGGED   = 7;
    public  static final int    APPLICATION_LEVEL_SLAVEWAITDATA  = 8;
    /**
     * Within this class it changes only through SetApplicationLevel, which rebuilds the navigation
     * menu each time; the logged-user sync hook compares it with USER_LOGGED to decide whether the
     * login interface is configured as logged in.
     */
    static public  int      ApplicationLevel = APPLICATION_LEVEL_NODATA;

    //
    static public RelativeLayout   MainBottomStatusPanel;
    /**
     * Found in the constructor; SetApplicationMenu dereferences it, so setting a level before
     * construction would fail on a null menu view.
     */
    static public NavigationView   MainMenuNavView;

    /**
     * Set once by the constructor and used as the Context for drivers, intents, file paths and
     * view lookups throughout this class.
     */
    static public MainActivity  mActivity;

    /**
     * Screen and feature objects are created in the constructor; HideAll, barcode routing and
     * master start-up call into them directly, so they are null until construction finishes.
     */
    static public WelcomeClass         WelcomeObj;
    static public CheckInClass         CheckInObj;
    static public CheckOutClass        CheckOutObj;
    static public BondsClass           BondsObj;
    static public ShoppingCartClass    ShoppingCartObj;
    static public CashFlowClass        CashFlowObj;
    static public DrawerClass          DrawerObj;
    static public LogInClass           LogInObj;
    static public InfoClass            InfoObj;
    static public CloudClass           CloudObj;
    static public ArchiveClass         ArchiveObj;
    static public FaresClass           FaresObj;
    static public WebServerClass       WebServerObj;
    static public SlaveDeviceClass     SlaveDeviceObj;


    //
    static public String       LoggedUserName = "";
    /**
     * Reset to false at the start of master start-up and then set by CheckDrawer;
     * SetApplicationMenu reads it to choose between its two logged-in menu calls, the
     * closed-drawer one passing drawergroup.
     */
    static public boolean      DrawerOpen = false;
    /**
     * Drawer session index last read from device status by CheckDrawer; the same value is the file
     * suffix of both drawer session and drawer sale tables.
     */
    static public String       DrawerSession = "";
    static public String       BackupSet = "";


     /**
      * mTcnApplication is created in the constructor and supplies the app version that
      * CheckMainDevices stores; the document and SMS drivers stay null until PresetPrinters and
      * PresetSms run, and master start-up uses that null as its cue to create them.
      */
     public static TcnApplication    mTcnApplication;
     public static ParcareDocumentDriver   mParcareDocumentDriver;
     public static SmsDriver         mSmsDriver;
    //
    public static TcnDebugger  TcnDebuggerObj = new TcnDebugger();

    //
    public static final int     APPLICATION_MODE_MASTER = 0;
    /**
     * Values of DevCnfApplicationMode: PresetApplication runs master start-up for 0 and slave
     * start-up for 1, and starts nothing for any other value.
     */
    public static final int     APPLICATION_MODE_SLAVE = 1;

    //
    public static final int     LICENSE_EXPIRATION_EXTRADAYS    = 7;

    //
    public static String    CustomerCode = "UNKNOWN";
    /**
     * The customer code above starts as UNKNOWN until CheckMainConfig replaces it with the
     * license's value, which also becomes the database API instance and the register driver's
     * buffer instance id.
     */
    public static String    LicenseCode;
    /**
     * Refreshed from the license record's MaxDevices field on every CheckMainLicense call.
     */
    public static int       LicenseMaxDevices = 0;

    //
    public static int       DevCnfApplicationMode = 0;
    /**
     * Prefix and suffix for check-in counters are loaded together with the application mode from
     * the device record CheckMainDevices matches; without a match they keep their earlier values,
     * empty at start.
     */
    public static String    DevCnfCheckInCounterPrefix = "";
    public static String    DevCnfCheckInCounterSuffix = "";

    /**
     * Status icons located in the constructor from the bottom status panel; this class only
     * assigns them.
     */
    static ImageView mBluetoothErrorIcon;
    static ImageView mWifiErrorIcon;
    static ImageView mPrinterErrorIcon;
    static ImageView mDisplayErrorIcon;
    static ImageView mRegisterErrorIcon;
    static ImageView mScannerErrorIcon;
    static public TextView  WelcomeTextViewMain;
    /**
     * Starts true and is recomputed by CheckMainConfig as whether the customer code equals DEMO;
     * master start-up uses it to decide whether a missing device record may be replaced by a demo
     * one and whether the printer and fare tables are rewritten with demo content.
     */
    static public boolean   DemoStatus = true;
    static public String    InfoStatus = "";
    /**
     * Written by the register driver's error callback: cleared on an empty message, otherwise set
     * to a fixed WiFi register connection error text.
     */
    static public String    ErrorStatus = "";
    /**
     * Result of the last CheckMainLicense; it is 0 when the license had no expiration timestamp
     * and one has just been written.
     */
    static public int       LicenseDaysToExpiration = 0;

    /**
     * Created in the constructor; TTSDisplay speaks through it only when the paired display entry
     * is TTS-DEV.
     */
    public static TextToSpeech  textToSpeech;

    // -------------------------------------------------------------
    // FTP
    // -------------------------------------------------------------

    //
    public static final String  FTP_SERVER_ADDRESS_CLOUD = "cloud.ftphost.example";
    /**
     * Two FTP endpoints, cloud and beta, are each given as host, port, remote data folder, user
     * name and password; the cloud entry uses the standard FTP port 21.
     */
    public static final int     FTP_SERVER_PORT_CLOUD = 21;
    public static final String  FTP_DATA_SOURCE_PATH_CLOUD = "/AppAndCloudData/ParCareCloud/data/instances/";
    public static final String  FTP_USERNAME_CLOUD = "ftpuser";
    public static final String  FTP_PASSWORD_CLOUD = "<FTP_PASSWORD>";

    //
    public static final String  FTP_SERVER_ADDRESS_BETA = "beta.ftphost.example";
    /**
     * The beta endpoint differs from the cloud one in host, port and remote data folder; the user
     * name is the same.
     */
    public static final int     FTP_SERVER_PORT_BETA = 11821;
    public static final String  FTP_DATA_SOURCE_PATH_BETA = "/AppAndCloudData/ParCareAlpha/data/instances/";
    public static final String  FTP_USERNAME_BETA = "ftpuser";
    public static final String  FTP_PASSWORD_BETA = "<FTP_PASSWORD>";

    // -------------------------------------------------------------
    // FOLDERS - DEFS
    // -------------------------------------------------------------

    public static final String  DOWLOAD_FOLDER_EXTENSION = "-Download";

    /**
     * Folder names are relative to mainDatabase.RootDataPath, the app's files directory;
     * PresetPrinters and PresetSms join them with a slash, so printer documents live in
     * RootDataPath/PrinDire and SMS files in RootDataPath/SmssDire.
     */
    public static final String  DB_FOLDER_EXEC = "ExecDire";
    public static final String  DB_FOLDER_DVCE = "DvceDire";
    public static final String  DB_FOLDER_MAIN = "MainDire";
    public static final String  DB_FOLDER_LIVE = "LiveDire";
    /**
     * The live configuration, data and storage folders nest under LiveDire, so table paths below
     * may name a nested folder such as LiveDire/ConfDire.
     */
    public static final String  DB_FOLDER_LIVE_CONF = "LiveDire/ConfDire";
    public static final String  DB_FOLDER_LIVE_DATA = "LiveDire/DataDire";
    public static final String  DB_FOLDER_LIVE_STOR = "LiveDire/StorDire";
    public static final String  DB_FOLDER_PDOC = "PrinDire";
    public static final String  DB_FOLDER_PSMS = "SmssDire";
    public static final String  DB_FOLDER_DLOG = "LogfDire";
    public static final String  DB_BATCHPROCEDURESFILE = "BatchProcedures";
    public static final String  DB_SYNCROPROCEDURESFILE = "SyncroProcedures";


    // -------------------------------------------------------------
    // TMU TABLE - DEFS
    // -------------------------------------------------------------

    public static final String  TMU_FLD_FIRSTNAME = "FirstName";
    public static final String  TMU_FLD_LASTNAME = "LastName";
    public static final String  TMU_FLD_PASSWORD = "Password";
    /**
     * These prefixes are joined with a feature name to form user profile flag fields, e.g. NMS
     * plus cashflow gives NMScashflow in DemoUserTablePreset.
     */
    public static final String  TMU_PRF_NAVMENUSELECTOR = "NMS";
    public static final String  TMU_PRF_SPEEDBUTTONSELECTOR = "SBS";
    public static final String  TMU_PRF_INFOACTIONS = "IFA";
    public static final String  TMU_PRF_FUNCTIONS = "FNC";
    public static final String  TMU_PRF_CONFIGOPERATION = "CFO";
    public static final String  TMU_PRF_ARCHIVE = "ARC";
    public static final String  TMU_PRF_USERPROFILE = "UPF";

    /**
     * License record fields: CheckMainConfig reads the customer code, CheckMainLicense reads
     * expiration and max devices and may write both timestamps, and DemoLicenseTablePreset writes
     * every field except URL and AppVersion.
     */
    public static final String  TML_FLD_LICENSECODE = "LicenseCode";
    public static final String  TML_FLD_CUSTOMERCODE = "CustomerCode";
    public static final String  TML_FLD_EXPIRATIONTIMESTAMP = "ExpirationTimestamp";
    public static final String  TML_FLD_MAXUSERS = "MaxUsers";
    public static final String  TML_FLD_MAXDEVICES = "MaxDevices";
    public static final String  TML_FLD_URLCODE = "URL";
    public static final String  TML_FLD_INSTALLTIMESTAMP = "InstallTimestamp";
    public static final String  TML_FLD_APPVERSION = "AppVersion";

    /**
     * Device status fields: CheckUser reads the logged user index, CheckDrawer reads the drawer
     * user index and drawer session, and CheckMainDevices writes AppVersion.
     */
    public static final String  TMD_FLD_LOGGEDUSERINDEX = "LoggedUserIndex";
    public static final String  TMD_FLD_LOGGEDUSERTIMESTAMP = "LoggedUserTimestamp";
    public static final String  TMD_FLD_DRAWERUSERINDEX = "DrawerUserIndex";
    public static final String  TMD_FLD_DRAWERUSERTIMESTAMP = "DrawerUserTimestamp";
    public static final String  TMD_FLD_APPVERSION = "AppVersion";
    public static final String  TMD_FLD_DRAWERSESSION = "DrawerSession";
    public static final String  TMD_FLD_CHECKINCOUNTER = "CheckInCounter";

    // TABLES

    // 00 - MainLicense
    static public final String[] DB_TABLE_PATH_LICENSE = {DB_FOLDER_MAIN,"License"};

    // 01 - ConfInstance
    static public final String[] DB_TABLE_PATH_INSTANCE = {DB_FOLDER_LIVE_CONF, "Instance"};

    // 02 - ConfParameters
    static public final String[] DB_TABLE_PATH_PARAMETERS = {DB_FOLDER_LIVE_CONF, "Parameters"};

    // 03 - ConfDeviceConfig
    static public final String[] DB_TABLE_PATH_DEVICECONFIG = {DB_FOLDER_LIVE_CONF, "DeviceConfig-"};

    // 04 - ConfMobileUsers
    static public final String[] DB_TABLE_PATH_MOBILEUSER = {"LiveDire/UserDire", "MobileUser-"};
    /**
     * Each table path is a folder and file name pair; names ending in a dash are those this class
     * later aims at one file with SetFileSuffix, such as MobileUser- with a user index or 000000.
     * The logged-user and drawer-user tables share the MobileUser- path, while the global user
     * file has no dash.
     */
    static public final String[] DB_TABLE_PATH_MOBILEUSERGLOBAL = {"LiveDire/UserDire", "MobileUserGlobal"};
    /**
     * Single-element arrays named SERV carry a service-side table name in place of a folder and
     * file pair.
     */
    static public final String[] DB_TABLE_SERV_MOBILEUSER = {"mobileUsers"};

    // 05 - ConfLoggedUser
    // 06 - ConfGlobalUser
    // 07 - ConfDrawerUser
    // 08 - ConfFares
    static public final String[] DB_TABLE_PATH_FARE = {DB_FOLDER_LIVE_CONF, "Fare-"};

    // 09 - ConfPrinterMessages
    static public final String[] DB_TABLE_PATH_PRINTER = {DB_FOLDER_LIVE_CONF, "Printer"};

    // 10 - ConfPayment
    static public final String[] DB_TABLE_PATH_PAYMENT = {DB_FOLDER_LIVE_CONF, "Payment"};

    // 11 - ConfRegister
    static public final String[] DB_TABLE_PATH_REGISTER = {DB_FOLDER_LIVE_CONF, "Register"};

    // 12 - ConfDisplay
    static public final String[] DB_TABLE_PATH_DISPLAY = {DB_FOLDER_LIVE_CONF, "Display"};

    // 13 - ConfSms
    static public final String[] DB_TABLE_PATH_SMS = {DB_FOLDER_LIVE_CONF, "Sms-"};

    // 14 - AppMode
    static public final String[] DB_TABLE_PATH_APPMODE = {DB_FOLDER_DVCE,"AppMode"};

    // 16 - SaleItem
    static public final String[] DB_TABLE_PATH_SALEITEM = {"LiveDire/SlitDire","SaleItem-"};


    // 17 - DataCheckIn
    static public final String[] DB_TABLE_PATH_CHECKIN = {DB_FOLDER_LIVE_DATA, "CheckIn-"};
    static public final String[] DB_TABLE_SERV_CHECKIN = {"appCheckin"};

    // 18 - DataSale
    static public final String[] DB_TABLE_PATH_SALE = {DB_FOLDER_LIVE_DATA, "Sale-"};

    // 19 - DataDeviceStatus
    static public final String[] DB_TABLE_PATH_DEVICESTATUS = {DB_FOLDER_LIVE_DATA, "DeviceStatus-"};

    // 20 - DataInstanceStatus
    static public final String[] DB_TABLE_PATH_INSTANCESTATUS = {DB_FOLDER_LIVE_DATA, "InstanceStatus"};

    // 21 - DataDrawerSession
    static public final String[] DB_TABLE_PATH_DRAWERSESSION = {DB_FOLDER_LIVE_STOR, "DrawerSession-"};
    static public final String[] DB_TABLE_SERV_DRAWERSESSION = {"drawerSessionsGroup"};

    // 22 - DataDrawerSale
    static public final String[] DB_TABLE_PATH_DRAWERSALE = {DB_FOLDER_LIVE_STOR, "DrawerSale-"};

    // 23 - ConfBonds
    static public final String[] DB_TABLE_PATH_BOND = {"LiveDire/BondDire", "Bond-"};


    // HEADER/FIELDS
    public static final String  TPA_FLD_CODE = "Code";
    public static final String  TPA_FLD_NAME = "Name";
    public static final String  TPA_FLD_INVOICE = "Invoice";

    /**
     * Display configuration fields: WelcomeDisplay finds the row whose Device equals the current
     * device id and reads the two welcome lines from it.
     */
    public static final String  TPD_FLD_DEVICE = "Device";
    public static final String  TPD_FLD_WELCOMEFIRSTLINE = "WelcomeFirstLine";
    public static final String  TPD_FLD_WELCOMESECONDLINE = "WelcomeSecondLine";
    public static final String  TPD_FLD_PAYMENTFIRSTLINE = "PaymentFirstLine";
    public static final String  TPD_FLD_PAYMENTAMOUNTSUFFIX = "PaymentAmountSuffix";

    public static final String  TDB_FLD_BONDNAME = "Name";
    public static final String  TDB_FLD_STARTDATE = "StartDate";
    public static final String  TDB_FLD_EXPIRATIONDATE = "ExpirationDate";
    public static final String  TDB_FLD_DISCOUNTPERCENT = "DiscountPercent";
    public static final String  TDB_FLD_DISCOUNTAMOUNT = "DiscountAmount";
    public static final String  TDB_FLD_DISCOUNTTIME = "DiscountTime";
    public static final String  TDB_FLD_LINKEDFARE = "LinkedFare";
    public static final String  TDB_FLD_ACTIVE = "Active";

    public static final String  TDI_FLD_CHECKINCOUNTER = "CheckInCounter";

    public static final String  TKI_REC_FARESUFFIX = "FareSuffix";
    public static final String  TKI_REC_FAREDESCRIPTION = "FareDescription";
    public static final String  TKI_REC_CHECKINCOUNTER = "CheckInCounter";
    public static final String  TKI_REC_CHECKINHIDDENCODE = "CheckInHiddenCode";
    public static final String  TKI_REC_CARPLATE = "CarPlate";
    public static final String  TKI_REC_CARTARGET = "CarTarget";
    public static final String  TKI_REC_PREPAYAMOUNT = "PrepayAmount";
    public static final String  TKI_REC_PRESETAMOUNT = "PresetAmount";
    public static final String  TKI_REC_TIMESTAMP = "Timestamp";
    public static final String  TKI_REC_BARCODE = "Barcode";
    public static final String  TKI_REC_SMSPHONENO = "SmsPhoneNo";

    public static final String  TKS_REC_BARCODE = "Barcode";
    public static final String  TKS_REC_TIMESTAMP = "Timestamp";
    public static final String  TKS_REC_TOPAYAMOUNT = "TopayAmount";
    public static final String  TKS_REC_ITEMSUFFIX = "ItemSuffix";
    public static final String  TKS_REC_ITEMDESCRIPTION = "ItemDescription";

    //
    public static final String  TDS_REC_SOURCEDEVICE = "SourceDevice";
    public static final String  TDS_REC_SESSION = "Session";
    public static final String  TDS_REC_CHECKINCOUNTER = "CheckInCounter";
    public static final String  TDS_REC_CHECKINHIDDENCODE = "CheckInHiddenCode";

    /**
     * Values for the field named by TDS_REC_TRANSACTIONTYPE below.
     */
    public static final String  TDS_TYP_PREPAY = "Prepay";
    public static final String  TDS_TYP_CHECKOUT = "CheckOut";
    public static final String  TDS_TYP_SALE = "Sale";

    public static final String  TDS_REC_TRANSACTIONTYPE = "TransactionType";

    public static final String  TDS_REC_CARPLATE = "CarPlate";
    public static final String  TDS_REC_CARTARGET = "CarTarget";
    public static final String  TDS_REC_PRESETAMOUNT = "PresetAmount";
    public static final String  TDS_REC_CHECKINTIMESTAMP = "CheckInTimestamp";
    public static final String  TDS_REC_CHECKOUTTIMESTAMP = "CheckOutTimestamp";
    public static final String  TDS_REC_FARECODE = "FareCode";
    public static final String  TDS_REC_FAREDESCRIPTION = "FareDescription";
    public static final String  TDS_REC_FARESUFFIX = "FareSuffix";
    public static final String  TDS_REC_FARECHANGED = "FareChanged";
    public static final String  TDS_REC_BONDAMOUNT = "BondAmount";
    public static final String  TDS_REC_PAYMENTNAME = "PaymentName";
    public static final String  TDS_REC_PAYMENTCODE = "PaymentCode";
    public static final String  TDS_REC_USER = "User";
    public static final String  TDS_REC_TIMESTAMP = "Timestamp";
    public static final String  TDS_REC_BARCODE = "Barcode";
    public static final String  TDS_REC_TIMESPENT = "TimeSpent";

    public static final String  TDS_REC_FAREAMOUNT = "FareAmount";
    public static final String  TDS_REC_CHARGEAMOUNT = "ChargeAmount";
    public static final String  TDS_REC_DISCOUNTAMOUNT = "DiscountAmount";
    public static final String  TDS_REC_INVOICEAMOUNT = "InvoiceAmount";
    public static final String  TDS_REC_PREPAYAMOUNT = "PrepayAmount";
    public static final String  TDS_REC_SALESAMOUNT = "SalesAmount";
    public static final String  TDS_REC_TOPAYAMOUNT = "TopayAmount";

    //
    public static final String  TPR_FLD_ACCOUNTCODE = "AccountCode";
    public static final String  TPR_FLD_AMOUNTCODE = "AmountCode";
    public static final String  TPR_FLD_DESCRIPTION = "Description";

    //
    public static final String  TCD_FLD_APPLICATIONMODE = "ApplicationMode";
    /**
     * Device configuration fields: CheckMainDevices matches BuildSerial against Build.SERIAL and
     * then loads mode, prefix and suffix, while DemoDeviceTablePreset fills the five Build fields
     * from this hardware.
     */
    public static final String  TCD_FLD_CHECKINCOUNTERPREFIX = "CheckInCounterPrefix";
    public static final String  TCD_FLD_CHECKINCOUNTERSUFFIX = "CheckInCounterSuffix";
    public static final String  TCD_FLD_BUILDBRAND = "BuildBrand";
    public static final String  TCD_FLD_BUILDMANUFACTURER = "BuildManufacturer";
    public static final String  TCD_FLD_BUILDMODEL = "BuildModel";
    public static final String  TCD_FLD_BUILDVERSIONRELEASE = "BuildVersionRelease";
    public static final String  TCD_FLD_BUILDSERIAL = "BuildSerial";

    public static final String  TSI_FLD_NAME = "Name";
    public static final String  TSI_FLD_NOTE = "Note";
    public static final String  TSI_FLD_PRICE = "Price";

    //
    public static final String  TCP_FLD_TENPSPUECS = "TcnEuroNumberPickerShowPopUpEuroChargeStep";
    public static final String  TCP_FLD_TENPSPUEDS = "TcnEuroNumberPickerShowPopUpEuroDiscountStep";
    public static final String  TCP_FLD_TENPSPUEFS = "TcnEuroNumberPickerShowPopUpEuroFareStep";
    public static final String  TCP_FLD_TENPSPUEPS = "TcnEuroNumberPickerShowPopUpEuroPrepayStep";
    public static final String  TCP_FLD_TENPSPUECSAS = "TcnEuroNumberPickerShowPopUpEuroChargeSubAddStep";
    public static final String  TCP_FLD_TENPSPUEDSAS = "TcnEuroNumberPickerShowPopUpEuroDiscountSubAddStep";
    public static final String  TCP_FLD_TENPSPUEFSAS = "TcnEuroNumberPickerShowPopUpEuroFareSubAddStep";
    public static final String  TCP_FLD_TENPSPUEPSAS = "TcnEuroNumberPickerShowPopUpEuroPrepaySubAddStep";
    public static final String  TCP_FLD_TENPSPUECSAM = "TcnEuroNumberPickerShowPopUpEuroChargeMax";
    public static final String  TCP_FLD_TENPSPUEDSAM = "TcnEuroNumberPickerShowPopUpEuroDiscountMax";

    //
    public static final String  TCP_FLD_TENPSPUEPSAM = "TcnEuroNumberPickerShowPopUpEuroPrepayMax";
    public static final String  TCP_FLD_TENPSPUEFM = "TcnEuroNumberPickerShowPopUpEuroFareMax";


    public static final String  TCI_FLD_AVAILABLESLOTS = "AvailableSlots";
    public static final String  TCI_FLD_RESERVEDSLOTS = "ReservedSlots";
    public static final String  TCI_FLD_AUTOSYNCROPRESCALER = "AutoSyncroPrescaler";

    // VARS

    public static final String  VAR_OUTDATETIME = "OutDateTime";
    /**
     * Variable names that ParcareDocument placeholder helpers embed in printer template lines, as
     * DemoPrinterTablePreset does for dates, amounts and drawer totals.
     */
    public static final String  VAR_INDATETIME = "InDateTime";
    public static final String  VAR_CARPLATE = "CarPlate";

    public static final String  VAR_CARTARGET = "CarTarget";
    public static final String  VAR_BARCODE = "Barcode";
    public static final String  VAR_FAREAMOUNT = "FareAmount";
    public static final String  VAR_CHARGEAMOUNT = "ChargeAmount";
    public static final String  VAR_DISCOUNTAMOUNT = "DiscountAmount";
    public static final String  VAR_BONDAMOUNT = "BondAmount";
    public static final String  VAR_TOPAYAMOUNT = "TopayAmount";
    public static final String  VAR_PREPAYAMOUNT = "PrepayAmount";
    public static final String  VAR_SALESAMOUNT = "SalesAmount";
    public static final String  VAR_HIDDENCODE = "HiddenCode";
    public static final String  VAR_PARKINGTIME = "ParkingTime";
    public static final String  VAR_CHECKINCOUNTER = "CheckInCounter";
    public static final String  VAR_FARECODE = "FareCode";
    public static final String  VAR_SMSPHONENO = "SmsPhoneNo";

    public static final String  VAR_DOCDATETIME = "DocDateTime";
    public static final String  VAR_DRAWERSESSID = "DrawerSessId";
    public static final String  VAR_DRAWEROPEN = "DrawerOpen";
    public static final String  VAR_DRAWERCLOSE = "DrawerClose";
    public static final String  VAR_DRAWERSALES = "DrawerSales";
    public static final String  VAR_DRAWERFARES = "DrawerFares";
    public static final String  VAR_DRAWERCARSIN = "DrawerCarsIn";
    public static final String  VAR_DRAWERCOUNT = "DrawerCount";
    public static final String  VAR_DRAWERTOTAL = "DrawerTotal";
    public static final String  VAR_DRAWERUSER = "DrawerUser";
    public static final String  VAR_SALEITEMDESCRIPTION = "SaleItemDescription";

    // CONFIG SWITCH

    public static final String  CONFIG_CHKI_CARPLATE = "checkincarplate";
    /**
     * Keys for check-in options; the CHKO keys below cover check-out and the DRAW key the drawer
     * close.
     */
    public static final String  CONFIG_CHKI_CARTARGT = "checkincartarget";
    public static final String  CONFIG_CHKI_SMS = "checkinsms";
    public static final String  CONFIG_CHKI_RECEIPT = "checkinreceipt";
    public static final String  CONFIG_CHKI_CONFIRM = "checkinconfirm";
    public static final String  CONFIG_CHKI_PREPAY = "checkinprepay";
    public static final String  CONFIG_CHKI_PRINTALL = "checkinprintall";
    public static final String  CONFIG_CHKI_REPRINT = "checkinreprint";
    public static final String  CONFIG_CHKI_ATTACHME = "checkinattachments";
    public static final String  CONFIG_CHKI_INTERNALTICKET = "checkininternalticket";

    public static final String  CONFIG_CHKO_CHNGFARE = "checkoutchngfare";
    public static final String  CONFIG_CHKO_DISCOUNT = "checkoutdiscount";
    public static final String  CONFIG_CHKO_CHARGE = "checkoutcharge";
    public static final String  CONFIG_CHKO_BOND = "checkoutbond";
    public static final String  CONFIG_CHKO_PRINTALL = "checkoutprintall";
    public static final String  CONFIG_CHKO_CARPLATE = "checkoutcarplate";
    public static final String  CONFIG_CHKO_CARTARGT = "checkoutcartarget";
    public static final String  CONFIG_CHKO_SMS = "checkoutsms";
    public static final String  CONFIG_CHKO_RECEIPT = "checkoutreceipt";
    public static final String  CONFIG_CHKO_ATTACHME = "checkoutattachments";
    public static final String  CONFIG_CHKO_ASKRECEIPT = "checkoutaskreceipt";
    public static final String  CONFIG_CHKO_CONFIRM = "checkoutconfirm";
    public static final String  CONFIG_CHKO_WHITHOUTIN = "checkoutwithoutin";
    public static final String  CONFIG_CHKO_SHOPPINGCART = "checkoutshoppingcart";

    public static final String  CONFIG_DRAW_CLOSEASKPRINT = "drawercloseaskprint";

    //

    public static boolean       GhostMode = false;

    //
    public static TcnDeviceDriver   mTcnPrinterDriver = null;
    /**
     * Device drivers stay null until their Preset method runs; master start-up creates each one
     * only while it is null, so a later start-up such as the one after ClearAllData reuses the
     * drivers already running.
     */
    public static TcnDeviceDriver   mTcnDisplayDriver = null;
    public static TcnDeviceDriver   mTcnRegisterDriver = null;
    public static TcnDeviceDriver   mTcnScannerDriver = null;
    /**
     * Created on the first barcode scanned while the check-out detail is showing and reused for
     * every later scan.
     */
    private static ToneGenerator    mScanToneGenerator = null;

    // ---------------------------------------------------------------------------------------------
    // DATABASES
    // ---------------------------------------------------------------------------------------------
    static public TcnMemDatabase         mainDatabase = new TcnMemDatabase("", "http://api.datahost.example/api/dataTablesService");


    // 00 - MainLicense
    static public TcnMemDatabase.TcnMemTable    TableMainLicense = null;

    // 01 - ConfInstance
    static public TcnMemDatabase.TcnMemTable    TableConfInstance = null;

    // 02 - ConfParameters
    static public TcnMemDatabase.TcnMemTable    TableConfParameters = null;

    // 03 - ConfDeviceConfig
    static public TcnMemDatabase.TcnMemTable    TableConfDeviceConfig = null;

    // 05 - ConfLoggedUser
    static public TcnMemDatabase.TcnMemTable    TableConfLoggedUser = null;

    // 06 - ConfGlobalUser
    static public TcnMemDatabase.TcnMemTable    TableConfGlobalUser = null;

    // 07 - ConfDrawerUser
    static public TcnMemDatabase.TcnMemTable    TableConfDrawerUser = null;

    // 08 - ConfFares
    static public TcnMemDatabase.TcnMemTable    TableConfFare = null;

    // 23 - ConfBonds
    static public TcnMemDatabase.TcnMemTable    TableConfBond = null;

    // 09 - ConfPrinterMessages
    static public TcnMemDatabase.TcnMemTable    TableConfPrinter = null;

    // 10 - ConfPayment
    static public TcnMemDatabase.TcnMemTable    TableConfPayment = null;

    // 11 - ConfRegister
    static public TcnMemDatabase.TcnMemTable    TableConfRegister = null;

    // 12 - ConfDisplay
    static public TcnMemDatabase.TcnMemTable    TableConfDisplay = null;

    // 13 - ConfSms
    static public TcnMemDatabase.TcnMemTable    TableConfSms = null;

    // 17 - DataCheckIn
    static public TcnMemDatabase.TcnMemTable    TableDataCheckIn = null;

    // 18 - DataSale
    static public TcnMemDatabase.TcnMemTable    TableDataSale = null;

    // 21 - DataDrawerSession
    static public TcnMemDatabase.TcnMemTable    TableDataDrawerSession = null;

    // 22 - DataDrawerSale
    static public TcnMemDatabase.TcnMemTable    TableDataDrawerSale = null;

    // 19 - DataDeviceStatus
    static public TcnMemDatabase.TcnMemTable    TableDataDeviceStatus = null;

    // 20 - DataInstanceStatus
    static public TcnMemDatabase.TcnMemTable    TableDataInstanceStatus = null;

    // WEB SERV
    public static final String XmlExternalBackupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ParCare/Backup";

    // ---------------------------------------------------------------------------------------------
    // main activity
    // ---------------------------------------------------------------------------------------------
    static public void HideAll(){

        // Hides the twelve screen objects listed here; BondsObj and FaresObj are not part of this
        // list.
        WelcomeObj.Hide();
        CheckInObj.Hide();
        CheckOutObj.Hide();
        CashFlowObj.Hide();
        LogInObj.Hide();
        DrawerObj.Hide();
        InfoObj.Hide();
        CloudObj.Hide();
        ShoppingCartObj.Hide();
        ArchiveObj.Hide();
        WebServerObj.Hide();
        SlaveDeviceObj.Hide();

        MainBottomShowStatusInfo(false);

    }

    // ---------------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------
    public Shared(MainActivity mactivity) {

        // save main activity reference
        mActivity = mactivity;

        // define logfile directory
        TcnDebuggerObj.APPLICATION_LOGGER_PATH = mActivity.getFilesDir().toString() + "/" +  DB_FOLDER_DLOG;
        // The logger path is assigned before these first log calls so they use the LogfDire folder
        // under the files directory.
        TcnDebugger.TcnDebuggerLog("Shared","*******************",true);
        TcnDebugger.TcnDebuggerLog("Shared","Application Started",true);
        TcnDebugger.TcnDebuggerLog("Shared","*******************",true);

        // instantiate main table set
        mainDatabase.RootDataPath = mActivity.getFilesDir().toString();
        // device ID used for stored/loaded web and cloud data
        mainDatabase.mApiDeviceId = Build.DEVICE + ">" + Build.SERIAL;
        // preset main driver database
        mainDatabase.SetMainDriver(1);

        // configuration tables preset
        TableConfInstance = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_INSTANCE, false);
        // Tables are created only after the database root path, API device id and main driver are
        // set; the device id joins Build.DEVICE and Build.SERIAL with a greater-than sign, e.g.
        // device x with serial y gives x>y.
        TableConfParameters = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_PARAMETERS, false);
        TableMainLicense = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_LICENSE, false);
        TableConfDeviceConfig = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_DEVICECONFIG, false);
        TableConfGlobalUser = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_MOBILEUSERGLOBAL, false);
        // After each sync the logged-user table reruns the login interface setup, passing true
        // when ApplicationLevel is USER_LOGGED or higher, which covers levels 5 to 8 including
        // slave-wait. LogInObj is assigned further down in this constructor.
        TableConfLoggedUser = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_MOBILEUSER, false) {
            @Override
            protected void OnAfterSyncronized() {

                // do the same that are in logged user configuration
                LogInObj.DoConfigLoggedUser((ApplicationLevel >= APPLICATION_LEVEL_USER_LOGGED), "TableConfLoggedUser");
                // continue inherited
                super.OnAfterSyncronized();
            }
        };
        // The drawer user table reads the same MobileUser- files as the logged-user table;
        // CheckDrawer points it at the drawer user's index and CheckUser points the logged-user
        // table at the logged user's index, so the two can select different files.
        TableConfDrawerUser = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_MOBILEUSER, false) {
            @Override
            protected void OnAfterSyncronized() {

                // continue inherited
                super.OnAfterSyncronized();
            }
        };
        TableConfFare = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_FARE, false);
        TableConfBond = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_BOND, false);
        TableConfPrinter = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_PRINTER, false);
        TableConfPayment = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_PAYMENT, false);
        TableConfRegister = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_REGISTER, false);
        TableConfDisplay = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_DISPLAY, false);
        TableConfSms = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_SMS, false);

        // data tables preset
        TableDataCheckIn = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_CHECKIN,true) {
            @Override
            protected void OnAfterSyncronized() {
                super.OnAfterSyncronized();
            }
        };

        //
        TableDataSale = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_SALE,false);

        //
        TableDataDrawerSession = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_DRAWERSESSION,false) {
            @Override
            protected void OnAfterSyncronized() {
                // continue inherited
                super.OnAfterSyncronized();
            }
        };

        //
        TableDataDrawerSale = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_DRAWERSALE,false);

        //
        TableDataDeviceStatus = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_DEVICESTATUS,true);

        //
        TableDataInstanceStatus = new TcnMemDatabase.TcnMemTable(mainDatabase, DB_TABLE_PATH_INSTANCESTATUS,false);

        // get objects reference

        // bottom bar lights
        MainBottomStatusPanel = (RelativeLayout) mActivity.findViewById(R.id.main_layout_bottom_stato);
        // Each lookup needs the main layout already set as the activity's content view; otherwise
        // these fields stay null.
        mBluetoothErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_bluetooth);
        mWifiErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_wifi);
        mPrinterErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_printer);
        mDisplayErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_display);
        mRegisterErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_register);
        mScannerErrorIcon = (ImageView) mActivity.findViewById(R.id.main_layout_stato_scanner);


        // create necessary tcn classes' instances

        // application data manager
        mTcnApplication = new TcnApplication(mActivity);

        // create staff instances
        FaresObj = new FaresClass();
        // These objects must exist before PresetApplication, whose master path calls into
        // LogInObj, WebServerObj, FaresObj and BondsObj, and whose slave path calls
        // SlaveDeviceObj.
        CheckInObj = new CheckInClass();
        CheckOutObj = new CheckOutClass();
        BondsObj = new BondsClass();
        ShoppingCartObj = new ShoppingCartClass();
        CashFlowObj = new CashFlowClass();
        DrawerObj = new DrawerClass();
        LogInObj = new LogInClass();
        WelcomeObj = new WelcomeClass();
        InfoObj = new InfoClass();
        CloudObj = new CloudClass();
        ArchiveObj = new ArchiveClass();
        WebServerObj = new WebServerClass();
        SlaveDeviceObj = new SlaveDeviceClass();

        // preset sound manager
        textToSpeech = new TextToSpeech(mActivity.getApplicationContext(), new TextToSpeech.OnInitListener() {
            // onInit receives the engine status; any value other than ERROR is treated as ready
            // and the language is set to Italian.
            @Override
            public void onInit(int i) {
                if (i != TextToSpeech.ERROR){
                    textToSpeech.setLanguage(Locale.ITALY);
                }
            }
        });


        // preset navigation menu
        MainMenuNavView = (NavigationView) mActivity.findViewById(R.id.nav_view);

        // preset all devices status icons
        TcnDeviceSetupActivity.TcnDeviceSetupActivityPreset(mTcnApplication,TableDataDeviceStatus);

    }

    // ---------------------------------------------------------------------------------------------
    //
    // ---------------------------------------------------------------------------------------------
    public void PresetWebServer(){

    }

    // ---------------------------------------------------------------------------------------------
    // Printers
    // ---------------------------------------------------------------------------------------------
    public static void PresetPrinters(){

        // preset print driver
        mTcnPrinterDriver = new TcnDeviceDriver();
        // The paired printer comes from the device status table, which CheckMainDevices has
        // pointed at this device's file, so this runs after device selection as master start-up
        // does.
        mTcnPrinterDriver.Preset(mActivity,TableDataDeviceStatus.GetAsString("PairedPrinter"));
        mTcnPrinterDriver.Start(mActivity,4100);

        // preset document driver
        mParcareDocumentDriver = new ParcareDocumentDriver(mTcnPrinterDriver, mainDatabase.RootDataPath + "/" + DB_FOLDER_PDOC);
        // The document driver wraps the printer driver created just above and keeps its files in
        // PrinDire under the data root, so the printer driver must exist first.
        mParcareDocumentDriver.Start(mActivity);

    }

    // ---------------------------------------------------------------------------------------------
    // Displays
    // ---------------------------------------------------------------------------------------------
    public static void PresetDisplays(){

        // preset display driver
        mTcnDisplayDriver = new TcnDeviceDriver();
        // The display is chosen by the PairedDisplay entry in device status; WelcomeDisplay writes
        // through this driver, while TTSDisplay reads the same entry directly to decide whether to
        // speak.
        mTcnDisplayDriver.Preset(mActivity,TableDataDeviceStatus.GetAsString("PairedDisplay"));
        mTcnDisplayDriver.Start(mActivity,4500);

    }

    // ---------------------------------------------------------------------------------------------
    // Registers
    // ---------------------------------------------------------------------------------------------
    public static void PresetRegisters(){

        // preset register driver
        mTcnRegisterDriver = new TcnDeviceDriver(){
            // The override turns the driver's sync error callback into ErrorStatus: an empty
            // message clears the text, anything else sets the fixed WiFi register error.
            @Override
            protected void SyncroErrorNotify(String syncroerrormessage){
                if (syncroerrormessage.equals("")){
                    ErrorStatus = "";
                }else{
                    ErrorStatus = "Errore Connessione WIFI Registratore di Cassa";
                }
            }
        };
        // The register is chosen by its PairedRegister entry in the selected device status file.
        mTcnRegisterDriver.Preset(mActivity,TableDataDeviceStatus.GetAsString("PairedRegister"));
        mTcnRegisterDriver.Start(mActivity,4300);
        // Buffer settings are assigned after Start; the instance id is the customer code read by
        // CheckMainConfig, and the device id 000000 matches the shared suffix given to the
        // check-in and sale tables.
        mTcnRegisterDriver.mBufferRootDataPath = mainDatabase.RootDataPath;
        mTcnRegisterDriver.mBufferInstanceId = CustomerCode;
        mTcnRegisterDriver.mBufferDeviceId = "000000";
        mTcnRegisterDriver.mBufferDeviceType = "Register";

    }

    // ---------------------------------------------------------------------------------------------
    // Scanners
    // ---------------------------------------------------------------------------------------------
    public static void PresetScanners(){

        // preset scanner driver
        mTcnScannerDriver = new TcnDeviceDriver(){
            // Routes each received barcode by what is on screen: while the check-out detail is
            // showing it beeps and brings that activity forward with a rescan flag; otherwise the
            // first visible screen among welcome, check-out and shopping cart, checked in that
            // order, gets the code, and with none visible the code is dropped.
            @Override
            public void OnRxMessage(String msganswer){
                // manage received barcode
                if (CheckOutObj.CheckOutDetailShow){
                    // emit short sound
                    if (mScanToneGenerator == null){
                        // Built lazily on the first such scan and kept in the static field, so
                        // later scans reuse the same generator.
                        mScanToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 1000);
                    }
                    ToneGenerator toneG = mScanToneGenerator;
                    // The second argument is the tone duration in milliseconds, here 500.
                    toneG.startTone(92, 500);
                    // start a second activity
                    Intent intent = new Intent(mActivity.getApplicationContext(), CheckOutDetail.class);
                    // SINGLE_TOP reuses a CheckOutDetail already on top of the stack instead of
                    // stacking a new one, and the rescan extra tells it to search again once
                    // visible.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // force the barcode to be searched as soon as the detail activity will be visibile
                    intent.putExtra("rescan",true);
                    mActivity.startActivity(intent);
                }else{
                    if (WelcomeObj.Visible){
                        // From the welcome screen the search result decides whether check-out
                        // opens: results of -1 or more show it, anything below -1 leaves the
                        // welcome screen in place.
                        if (CheckOutObj.BarcodeSearch(msganswer,0) >= -1){
                            CheckOutObj.Show();
                        }
                    }else if (CheckOutObj.Visible){
                        // On the check-out screen the search runs whatever its result, since that
                        // screen is already visible.
                        CheckOutObj.BarcodeSearch(msganswer,0);
                    }else if (ShoppingCartObj.Visible) {
                        ShoppingCartObj.BarcodeSearch(msganswer);
                    }
                }
            }
        };
        mTcnScannerDriver.Preset(mActivity,TableDataDeviceStatus.GetAsString("PairedScanner"));
        mTcnScannerDriver.Start(mActivity,5000);

    }

    // ---------------------------------------------------------------------------------------------
    // Sms
    // ---------------------------------------------------------------------------------------------
    public static void PresetSms(){

        // preset sms driver
        mSmsDriver = new SmsDriver();
        // The SMS folder path is handed to Preset before Start, the same preset-then-start order
        // used by the other drivers.
        mSmsDriver.Preset(mainDatabase.RootDataPath + "/" + DB_FOLDER_PSMS);
        mSmsDriver.Start(mActivity);

    }

    // ---------------------------------------------------------------------------------------------
    // preset parcare in master mode
    // ---------------------------------------------------------------------------------------------
    public static void PresetApplicationMasterMode(boolean logappstart){
            
        // close all opened data files
        mainDatabase.CloseAll();

        // no drawer open
        DrawerOpen = false;

        // check whether main configuration is present (license and instance) or preset
        if (!CheckMainConfig()) {
        

            // reload license and configuration
            DemoLicenseTablePreset();
            // When license or instance records are missing, a demo license (customer DEMO, one
            // user, one device) and demo instance are written and the check repeats; the rerun of
            // CheckMainConfig then sets DemoStatus true because the customer code is now DEMO.
            DemoConfigTablePreset();

            // check again
            if (!CheckMainConfig()){
        

                // no more actions to do
                SetApplicationLevel(APPLICATION_LEVEL_NODATA);
                // If the records are still missing, start-up stops at NODATA before users, devices
                // or drivers are touched.
                return;

            }

        }

        // check if expiration
        if (!CheckMainLicense()) {
            
            // license expired
            SetApplicationLevel(APPLICATION_LEVEL_EXPIRED);
            // An expired license stops start-up before users, devices or drivers are checked.
            return;

        }

        // check if at least one user is present
        if (!CheckMainUsers()){
                   
            // reload default users
            DemoUserTablePreset();

            // check again
            if (!CheckMainUsers()){

                // The user check counts MobileUser- files, so the demo user file with suffix
                // 000000 satisfies it once DemoUserTablePreset has saved it.
                SetApplicationLevel(APPLICATION_LEVEL_NOUSERS);
                return;

            }

        }

        // check if at least one device is present
        if (!CheckMainDevices()){
            
            // if already demo then application permanently lock
            if (!DemoStatus){
                // yes - lock application
                 SetApplicationLevel(APPLICATION_LEVEL_NODEVICE);
                // A non-demo instance without a device record for this hardware is locked at once;
                // only a demo instance gets a device record created from this hardware.
                return;
            }

            // reload default device
            DemoDeviceTablePreset();

            // check again
            if (!CheckMainDevices()) {

                // application lock
                 SetApplicationLevel(APPLICATION_LEVEL_NODEVICE);
                // If even the demo device record cannot be matched, start-up stops at NODEVICE.
                return;
            }
        }

        // check if opened drawer informations
        CheckDrawer();

        // check if device user logged
        CheckUser();

        // if demo then preset printer messages and fare table
        
        if (DemoStatus) {

            
            // CheckDrawer ran before CheckUser above because CheckUser's level change rebuilds the
            // menu from DrawerOpen; for demo instances the printer template and fare table are
            // then rewritten on every master start-up.
            DemoPrinterTablePreset();
            // This also repoints TableConfFare at suffix 000000 before CheckFares runs below.
            DemotFareTablePreset();

        }

        // preset printers
        if ((mTcnPrinterDriver == null) || (mParcareDocumentDriver == null)){
            // Drivers come after device selection because each reads its paired device from the
            // selected status file; the printer branch recreates both printer and document drivers
            // if either is missing.
            PresetPrinters();
        }

        // preset displays
        if (mTcnDisplayDriver == null){
            PresetDisplays();
        }
        
        // preset registers
        if (mTcnRegisterDriver == null){
            PresetRegisters();
        }

        // preset scanners
        if (mTcnScannerDriver == null){
            PresetScanners();
        }

        // preset sms
        if (mSmsDriver == null){
            PresetSms();
        }

        // check fares and bonds in order to preset all indexing data
        CheckFares();
        // Fares and bonds are initialized after any demo fare rewrite above so their indexes are
        // built from the saved table.
        CheckBonds();

        // start timers and internal servers
        if (logappstart){
            // Servers and the welcome timer start only when logappstart is true; ClearAllData
            // passes false, so a reset does not start them again.
            TcnDebugger.TcnDebuggerLog("Shared","Application Started as MASTER",true);
            WebServerObj.StartServers();
            mActivity.WelInfoTimer.start();
        }

    }

    // ---------------------------------------------------------------------------------------------
    // preset parcare in slave mode
    // ---------------------------------------------------------------------------------------------
    public static void PresetApplicationSlaveMode(boolean logappstart){

        // Slave start-up does nothing unless logappstart is true; then it logs, starts the welcome
        // timer and presets and starts SlaveDeviceObj, without any license, user or driver checks.
        if (logappstart) {

            // log application start
            TcnDebugger.TcnDebuggerLog("Shared", "Application Started as SLAVE", true);

            // start welcome screen info timer
            mActivity.WelInfoTimer.start();

            // preset and start shared documents driver
            SlaveDeviceObj.Preset();
            // Preset is called before Start, the same order the master-mode drivers follow.
            SlaveDeviceObj.Start();

        }

    }

    // ---------------------------------------------------------------------------------------------
    // preset parcare
    // ---------------------------------------------------------------------------------------------
    public static void PresetApplication(boolean logappstart){

        // no configured device matches this hardware
        if ((logappstart) && (!CheckMainDevices())){
            // load saved mode in configuration
            DevCnfApplicationMode = TableConfDeviceConfig.GetAsInteger(0,TCD_FLD_APPLICATIONMODE,APPLICATION_MODE_MASTER);
            // Reached only on the logged start when no device record matches this hardware: the
            // mode is read from record 0 of whichever device config file the scan left selected,
            // defaulting to master, and the start is logged as DEMO. When a record matches,
            // CheckMainDevices has already loaded the mode.
            TcnDebugger.TcnDebuggerLog("Shared","Application Started as DEMO",true);
        }

        // With logappstart false the mode from the previous run is reused, so after ClearAllData a
        // slave device stays slave and its start-up then does nothing.
        if (DevCnfApplicationMode == APPLICATION_MODE_MASTER){

            // autoexec fired once
            PresetApplicationMasterMode(logappstart);

        }else if (DevCnfApplicationMode == APPLICATION_MODE_SLAVE){

            // autoexec fired once
             PresetApplicationSlaveMode(logappstart);

        }

    }

    // ---------------------------------------------------------------------------------------------
    // status info panel (no operation)
    // ---------------------------------------------------------------------------------------------
    static public void MainBottomShowStatusInfo(boolean ishown){
    }

    // ---------------------------------------------------------------------------------------------
    // license check
    // ---------------------------------------------------------------------------------------------
    static boolean CheckMainConfig(){

        // check if license table has valid record
        TableMainLicense.Close();
        // Each table is closed before its record count is read; an empty license table fails
        // first, so the instance table is not examined.
        if (TableMainLicense.GetRecordCount() == 0){
            return false;
        }

        // check if instance table has valid record
        TableConfInstance.Close();
        // Reached only when the license table holds at least one record.
        if(TableConfInstance.GetRecordCount() == 0){
            return false;
        }

        // get customer code and build API path
        CustomerCode = TableMainLicense.GetAsString(application.parcare.Shared.TML_FLD_CUSTOMERCODE);
        // The customer code becomes the database API instance and decides DemoStatus below;
        // PresetRegisters later reads CustomerCode, so this must succeed before the register
        // driver is preset.
        mainDatabase.mApiInstance = CustomerCode;

        // define if demo instance
        DemoStatus = CustomerCode.equals("DEMO");

        //
        return true;

    }

    /**
     * Delegates to FaresObj.Initialize and returns its result; FaresObj must have been created by
     * the constructor.
     */
    static public boolean CheckFares(){

        //
        return FaresObj.Initialize();

    }
    /**
     * Delegates to BondsObj.Initialize and returns its result; master start-up calls it right
     * after CheckFares.
     */
    static boolean CheckBonds(){

        //
        return BondsObj.Initialize();

    }

    /**
     * Turns the license expiration timestamp into LicenseDaysToExpiration with
     * tcnTimestampToNowDay. With no timestamp it writes the value produced by TcnSetDateTime(0) as
     * both install and expiration timestamp and counts 0 days, which passes. Returns true while
     * the day count is at most LICENSE_EXPIRATION_EXTRADAYS: 7 passes, 8 fails.
     */
    static boolean CheckMainLicense(){

        // get expiration and convert to timestamp
        String currenttimestamp = TableMainLicense.GetAsString(application.parcare.Shared.TML_FLD_EXPIRATIONTIMESTAMP);
        // LicenseMaxDevices is refreshed on every call, even when the license then fails.
        LicenseMaxDevices = TableMainLicense.GetAsInteger(TML_FLD_MAXDEVICES);

        // convert date to days to expire and check also formatting
        if (currenttimestamp.equals("")){
                    // no date present - save today as install and expiration date
                    TcnDateTimeConversion.TcnSetDateTime(0);
                    TableMainLicense.SetAsString(application.parcare.Shared.TML_FLD_INSTALLTIMESTAMP,TcnDateTimeConversion.DTTimestamp,false,false);
                    TcnDateTimeConversion.TcnSetDateTime(0);
                    // Only the expiration write passes true for both flags; the install write
                    // above passes false for both.
                    TableMainLicense.SetAsString(application.parcare.Shared.TML_FLD_EXPIRATIONTIMESTAMP,TcnDateTimeConversion.DTTimestamp,true,true);
                    // save the license as valid # days from expiration is zero
                    LicenseDaysToExpiration = 0;
        }else {
                    // convert to days
                    LicenseDaysToExpiration = (int) TcnDateTimeConversion.tcnTimestampToNowDay(currenttimestamp);
        }

        // license actually expired ?
        return ((LicenseDaysToExpiration > LICENSE_EXPIRATION_EXTRADAYS)?false:true);

    }
    /**
     * True when the check-in data folder, LiveDire/DataDire under the data root, exists and is a
     * directory; a plain file with that name gives false.
     */
    static boolean CheckData(){

        // data are present ?
        File dbf = new File(mainDatabase.RootDataPath + "/" + DB_TABLE_PATH_CHECKIN[0]);
        return (dbf.exists() &&dbf.isDirectory());

    }
    /**
     * Lists the MobileUser- files in LiveDire/UserDire through the license table object and passes
     * when at least one exists; file contents are not inspected.
     */
    static boolean CheckMainUsers(){

        // return true if the mobile user list has at least one element
        return(TableMainLicense.GetTableList(DB_TABLE_PATH_MOBILEUSER[0], DB_TABLE_PATH_MOBILEUSER[1], false).size() != 0);

    }
    /**
     * Walks the device config files, pointing the table at each id in turn, and stops at the first
     * whose BuildSerial equals Build.SERIAL. The global TcnMemDatabase.DeviceId is overwritten at
     * every step, so after a failed scan it holds the last id tried; with no files the loop is
     * skipped and false is returned.
     */
    static public boolean CheckMainDevices(){

        // get number of device present an scan for current device
        for(String devicefileid : TableConfDeviceConfig.GetTableList(true)) {
            // select current device to read
            TcnMemDatabase.DeviceId = devicefileid;
            TableConfDeviceConfig.SetFileSuffix(TcnMemDatabase.DeviceId);
            // The serial match is exact and case-sensitive, via String.equals.
            if (TableConfDeviceConfig.GetAsString(TCD_FLD_BUILDSERIAL).equals(Build.SERIAL) ){

                // found - select operative non-configuration tables for current device id
                TableDataDeviceStatus.SetFileSuffix(TcnMemDatabase.DeviceId);

                // store app version
                TableDataDeviceStatus.SetAsString(TMD_FLD_APPVERSION, mTcnApplication.GetAppVersion(mActivity),true,true);

                // shared check-in and sale files
                TableDataCheckIn.SetFileSuffix("000000");
                // Check-in and sale files use the fixed suffix 000000 whichever device matched, so
                // every device shares the same files, while device status is kept per device.
                TableDataSale.SetFileSuffix("000000");

                // load required information
                DevCnfApplicationMode = TableConfDeviceConfig.GetAsInteger(0,TCD_FLD_APPLICATIONMODE,application.parcare.Shared.APPLICATION_MODE_MASTER);
                // Mode, prefix and suffix come from record 0 of the matched file, with master and
                // empty strings as the defaults passed to the getters.
                DevCnfCheckInCounterPrefix = TableConfDeviceConfig.GetAsString(0, application.parcare.Shared.TCD_FLD_CHECKINCOUNTERPREFIX, "");
                DevCnfCheckInCounterSuffix = TableConfDeviceConfig.GetAsString(0,application.parcare.Shared.TCD_FLD_CHECKINCOUNTERSUFFIX,"");

                //
                return true;

            }

        }

        //
        return false;

    }
    /**
     * Joins first and last name with one space, e.g. Nome and Cognome give Nome Cognome, and
     * caches the result in LoggedUserName.
     */
    static public String GetLoggedUserName(){

        //
        LoggedUserName = TableConfLoggedUser.GetAsString(TMU_FLD_FIRSTNAME) + " " + TableConfLoggedUser.GetAsString(TMU_FLD_LASTNAME);

        //
        return LoggedUserName;

    }
    /**
     * Points the logged-user table at the file named by the device's LoggedUserIndex and treats a
     * file with at least one record as a logged-in user. Either way it configures the login
     * interface and sets the level, which rebuilds the menu; CheckMainDevices must have selected
     * this device's status file first.
     */
    static public boolean CheckUser(){

        // get current logged user index
        String loggeduserindex = TableDataDeviceStatus.GetAsString(TMD_FLD_LOGGEDUSERINDEX);

        // set to operative user file name
        TableConfLoggedUser.SetFileSuffix(loggeduserindex);

        //
        if (TableConfLoggedUser.GetRecordCount() > 0){

                // apply interface based on user profile
                LogInObj.DoConfigLoggedUser(true,"");

                // set application level
                SetApplicationLevel(APPLICATION_LEVEL_USER_LOGGED);
                // The name is read after the level is set, from the same logged-user file just
                // selected.
                GetLoggedUserName();

                //
                return true;

        }

        // apply interface based on user profile
        LogInObj.DoConfigLoggedUser(false,"");

        //
        SetApplicationLevel(APPLICATION_LEVEL_UNLOGGED);
        LoggedUserName = "";
        return false;

    }
    /**
     * Selects the drawer user file and both drawer session files from device status, then reports
     * the drawer open only when a drawer user index is present and the session file exists. An
     * empty DrawerUserIndex gives false even if a session file is found, and a user index with no
     * session file also gives false.
     */
    static public boolean CheckDrawer(){

        // get current drawer user index
        String drawersession;
        String drawerusername = TableDataDeviceStatus.GetAsString(TMD_FLD_DRAWERUSERINDEX);

        // set to drawer operative user file name
        TableConfDrawerUser.SetFileSuffix(drawerusername);

        // get current drawer session index
        drawersession = TableDataDeviceStatus.GetAsString(TMD_FLD_DRAWERSESSION);

        // select drawer session data files
        TableDataDrawerSession.SetFileSuffix(drawersession);
        // Drawer sessions and drawer sales share one suffix, the session index, so both files
        // belong to the same session.
        TableDataDrawerSale.SetFileSuffix(drawersession);

        // DrawerSession mirrors the index even when the drawer turns out closed.
        DrawerSession = drawersession;

        //
        DrawerOpen = !(drawerusername.equals("") || !TableDataDrawerSession.TestFileExists());
        return DrawerOpen;

    }

    // ---------------------------------------------------------------------------------------------
    // level manager
    // ---------------------------------------------------------------------------------------------
    static public void SetApplicationLevel(int appstate){

        //
        ApplicationLevel = appstate;

        // enforce preset of the menu accornding to the application state
        SetApplicationMenu();

    }

    // ---------------------------------------------------------------------------------------------
    // select menu items and titles
    // ---------------------------------------------------------------------------------------------
    static public void SetApplicationMenu(){

        // hide all menu items
        TcnSelectors.tcnShowSelectedMenu(mActivity,MainMenuNavView.getMenu(),"","","");

        // if not in demo state chose appropriate menu items
        switch(ApplicationLevel){

            // The three logged-in levels share one branch: menu items come from the user's
            // navigation selector, with drawergroup passed as an extra argument only while the
            // drawer is closed.
            case APPLICATION_LEVEL_USER_LOGGED:
            case APPLICATION_LEVEL_ADMIN_LOGGED:
            case APPLICATION_LEVEL_SUPERUSER_LOGGED:

                // show user selected menu items
                if (DrawerOpen) {
                    TcnSelectors.tcnShowSelectedMenu(mActivity, MainMenuNavView.getMenu(), LogInObj.LoggedUserNavMenuSelector, "", "");
                }else{
                    TcnSelectors.tcnShowSelectedMenu(mActivity, MainMenuNavView.getMenu(), LogInObj.LoggedUserNavMenuSelector, "drawergroup", "");
                }

                // show always logout menu item
                MainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setVisible(true);
                break;

            // An unlogged device shows only the login/logout item; every other level (no data,
            // expired, no users, no device, slave waiting) keeps the menu as the first call left
            // it.
            case APPLICATION_LEVEL_UNLOGGED:
                // show login menu item
                MainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setVisible(true);
                break;

        }

        // no title change when no data
        if (ApplicationLevel == APPLICATION_LEVEL_UNLOGGED){
            // The item's title becomes Login for unlogged, is left unchanged for no data, and
            // becomes Logout for every other level, including expired and no-device.
            MainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setTitle("Login");
        }else if (ApplicationLevel != APPLICATION_LEVEL_NODATA){
            MainMenuNavView.getMenu().findItem(R.id.nav_TagSelIDloginoutTagSelDOloginout).setTitle("Logout");
        }

    }

    // ---------------------------------------------------------------------------------------------
    // SCANNER
    // ---------------------------------------------------------------------------------------------
    static public void ScannerListener(Object bufferobject){

        // usb scanner
        byte[] buffer = (byte[]) bufferobject;

        // barcode ends at the first carriage return or at the buffer end
        int stringlen = buffer.length;
        // Scans for the first carriage return and cuts there: bytes A, B, 1, 2, CR, LF give length
        // 4 and barcode AB12, while a buffer with no CR is used whole.
        for (int i=0; i < buffer.length; i++){
            if (buffer[i] == '\r'){
                stringlen = i;
                // The break keeps the first carriage return, so anything after it, such as a
                // trailing line feed, is excluded.
                break;
            }
        }
        String bcdstringa = new String(buffer);

        // manage received barcode
        if ( WelcomeObj.Visible ) {
            // From the welcome screen check-out is shown before searching, unlike the
            // paired-scanner path in PresetScanners, which searches first and opens check-out only
            // for results of -1 or more.
            CheckOutObj.Show();
            CheckOutObj.BarcodeSearch(bcdstringa.substring(0, stringlen), 0);
        }else if (CheckOutObj.Visible){
            CheckOutObj.BarcodeSearch(bcdstringa.substring(0, stringlen), 0);
        }else if (ShoppingCartObj.Visible){
            // When none of the three screens is visible the barcode is discarded.
            ShoppingCartObj.BarcodeSearch(bcdstringa.substring(0, stringlen));
        }

    }

    // ---------------------------------------------------------------------------------------------
    // erase all saved data
    // ---------------------------------------------------------------------------------------------
    public static void ClearAllData(){

        // delete all records when requested
        mainDatabase.CloseAll();
        // Deletes every database file after closing the open ones, then reruns start-up with
        // logappstart false; in master mode this recreates the demo license, instance, user and
        // device records and reselects files, but keeps existing drivers and leaves servers and
        // timer alone.
        mainDatabase.DeleteAllFiles();

        // reset..start from beginning
        PresetApplication(false);

    }

    // ---------------------------------------------------------------------------------------------
    // WELCOME DISPLAY
    // ---------------------------------------------------------------------------------------------
    public static void WelcomeDisplay(){

        //
        if (mTcnDisplayDriver == null){
            // Without a display driver the method returns before any table lookup.
            return;
        }

        //
        String todisplayfirst = TableConfDisplay.FindAsString(TPD_FLD_DEVICE, TPD_FLD_WELCOMEFIRSTLINE,TcnMemDatabase.DeviceId,"Applicazione ParCare");
        // Both lines are looked up by this device's id in the display table; the second defaults
        // to the word DateTime, which below means the current date and time formatted by
        // TcnDateTimeToItaDateTime instead of fixed text.
        String todisplaysecond = TableConfDisplay.FindAsString(TPD_FLD_DEVICE, TPD_FLD_WELCOMESECONDLINE,TcnMemDatabase.DeviceId,"DateTime");

        //
        mTcnDisplayDriver.DisplayTxLine(todisplayfirst,0,1);
        if (todisplaysecond.equals("DateTime")) {
            mTcnDisplayDriver.DisplayTxLine(TcnDateTimeConversion.TcnDateTimeToItaDateTime(new Date()),1,1);
        }else{
            mTcnDisplayDriver.DisplayTxLine(todisplaysecond,1,1);
        }

    }

    // ---------------------------------------------------------------------------------------------
    // local DB install hook
    // ---------------------------------------------------------------------------------------------
    void DoInstallation(){

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    private static void DemoPrinterTablePreset(){

        // clear and overwrite printer configurations
        TableConfPrinter.ClearRecords(false);
        // Clears the printer template and adds rows of Type, Line and Ctrl: Type is All, TicketIn,
        // TicketOut or Drawer, Line is fixed text or text around ParcareDocument placeholders, and
        // Ctrl holds bracketed codes kept with the line. Every add passes false and one Save at
        // the end writes the table.
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "ParCare","[C1][J1][H2][W2][B1][U0]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "Sistema Demo", "[H1][W1][B0]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "Via Demostene, 3", ""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "Demodossola", ""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "Tel. 0123.456789", ""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", ParcareDocument.GetVarTargetString(VAR_DOCDATETIME),"[H2][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "", ""},false);
        // Car plate and car target each get two rows, one with a label and value after the
        // GetVarIfString marker and one with the marker alone.
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString(VAR_CARPLATE) + "Targa: " + ParcareDocument.GetVarTargetString(VAR_CARPLATE), "[H1][W1][B1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString(VAR_CARPLATE),"[H1][W1][B1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString(VAR_CARTARGET) + "CarTarget: " + ParcareDocument.GetVarTargetString(VAR_CARTARGET), "[H1][W1][B1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetVarIfString(VAR_CARTARGET),"[H1][W1][B1]"},false);
        // The barcode row uses GetBarTargetString instead of GetVarTargetString.
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", ParcareDocument.GetBarTargetString(VAR_BARCODE),""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "AL TERMINE","[H1][W1][B1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "DELLA SOSTA",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "UTILIZZARE PER",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketIn", "IL PAGAMENTO",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Ricevuta di Pagamento", "[H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Ingresso:  " +ParcareDocument.GetVarTargetString(VAR_INDATETIME), "[J0][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Uscita:    " +ParcareDocument.GetVarTargetString(VAR_OUTDATETIME),"[J0][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Sosta:     " +ParcareDocument.GetVarTargetString(VAR_PARKINGTIME),"[J0][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "Pagato:    " + ParcareDocument.GetVarTargetString(VAR_TOPAYAMOUNT) + " EURO","[J0][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"TicketOut", "ARRIVEDERCI", "[J1][H2][W2]"},false);
        // The Drawer rows open with a literal DRAWER-TABLE line and then pair labels with values
        // filled from the drawer variables.
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "[DRAWER-TABLE]","[J0][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Data Apertura","[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString(VAR_DRAWEROPEN),"[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Operatore","[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString(VAR_DRAWERUSER),"[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "   Numero Operazioni: " + ParcareDocument.GetVarTargetString(VAR_DRAWERCOUNT), "[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Autoveicoli Presenti: " + ParcareDocument.GetVarTargetString(VAR_DRAWERCARSIN), "[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "     Numero Sessione: " + ParcareDocument.GetVarTargetString(VAR_DRAWERSESSID), "[J1][H1][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", "Importo Totale", "[J1][H2][W1]"},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"Drawer", ParcareDocument.GetVarTargetString(VAR_DRAWERTOTAL) + " EURO","[J1][H2][W1]"},false);
        // Three blank All rows close the template.
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "",""},false);
        TableConfPrinter.AddRecord(new String[]{"Type","Line","Ctrl"}, new String[]{"All", "",""},false);
        TableConfPrinter.Save();

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    private static void DemotFareTablePreset(){

        // clear and overwrite fare configurations
        TableConfFare.SetFileSuffix("000000");
        // The demo fare goes to the Fare- file with suffix 000000 with a FareType header of
        // Standard and two rows, a Step row labelled START and a Goto:START row.
        TableConfFare.ClearRecords(false);
        TableConfFare.HeaderSetAsString("FareType","Standard",false);
        TableConfFare.AddRecord(new String[] {"Type", "Time", "Value", "Label", "Note"}, new String[] {"Step","1","3","START"},false);
        TableConfFare.AddRecord(new String[] {"Type", "Time", "Value", "Label", "Note"}, new String[] {"Goto:START","0","0",""},false);
        TableConfFare.Save();

    }

    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    public static void DemoDeviceTablePreset(){

        // Clear and overwrite configuration
        TableConfDeviceConfig.SetFileSuffix("000000");
        // Writes one device record with this hardware's brand, manufacturer, model, Android
        // release and serial, so the following CheckMainDevices finds a BuildSerial equal to
        // Build.SERIAL; no ApplicationMode field is written, so the mode read falls back to the
        // master default.
        TableConfDeviceConfig.ClearRecords(false);
        TableConfDeviceConfig.AddRecord(new String[]{TCD_FLD_BUILDBRAND,TCD_FLD_BUILDMANUFACTURER,TCD_FLD_BUILDMODEL,TCD_FLD_BUILDVERSIONRELEASE,TCD_FLD_BUILDSERIAL},
                                            new String[]{Build.BRAND,Build.MANUFACTURER,Build.MODEL,Build.VERSION.RELEASE,Build.SERIAL},false);
        TableConfDeviceConfig.Save();

    }

    // ---------------------------------------------------------------------------------------------
    // create demo tables
    // ---------------------------------------------------------------------------------------------
    private static void DemoLicenseTablePreset(){

        // clear table in memory
        TableMainLicense.ClearRecords(false);

        // insert demo data
        TcnDateTimeConversion.TcnSetDateTime(0);
        // Install and expiration timestamps come from TcnSetDateTime called with 0 and then 24;
        // DTTimestamp is read right after each call because the next call replaces it.
        String installtimestamp = TcnDateTimeConversion.DTTimestamp;
        TcnDateTimeConversion.TcnSetDateTime(24);
        String expirationtimestamp = TcnDateTimeConversion.DTTimestamp;
        // The demo record allows one user and one device and uses DEMO as both customer and
        // license code, which CheckMainConfig then reads as demo status.
        TableMainLicense.AddRecord(new String[] {TML_FLD_CUSTOMERCODE,TML_FLD_LICENSECODE,TML_FLD_INSTALLTIMESTAMP,TML_FLD_EXPIRATIONTIMESTAMP,TML_FLD_MAXUSERS,TML_FLD_MAXDEVICES},new String[] {"DEMO","DEMO",installtimestamp,expirationtimestamp,"1","1"},false);
        TableMainLicense.Save();

    }
    private static void DemoConfigTablePreset(){

        // clear table in memory
        TableConfInstance.ClearRecords(false);

        // create head with instance name
        TableConfInstance.AddRecord(new String[] {"Index","Value"},new String[] {"CustomerName","DEMO"},false);
        // A single Index/Value row naming the customer DEMO is enough for CheckMainConfig, which
        // only counts records.
        TableConfInstance.Save();

    }
    /**
     * Creates one demo user whose profile fields are built from the TMU_PRF_ prefixes, e.g. SBS
     * plus checkout gives SBScheckout, all set to true: two menu entries (cashflow, drawer), two
     * speed buttons (check-in, check-out) and two info actions (install and delete all data).
     */
    private static void DemoUserTablePreset(){

        // clear table in memory
        TableConfLoggedUser.SetFileSuffix("000000");
        // The demo user goes to the MobileUser- file with suffix 000000, the file CheckMainUsers
        // then finds.
        TableConfLoggedUser.ClearRecords(false);

        // insert demo data
        TableConfLoggedUser.AddRecord(new String[] {TMU_FLD_FIRSTNAME,TMU_FLD_LASTNAME,TMU_FLD_PASSWORD,TMU_PRF_NAVMENUSELECTOR + "cashflow",TMU_PRF_NAVMENUSELECTOR + "drawer",TMU_PRF_SPEEDBUTTONSELECTOR + "checkin",TMU_PRF_SPEEDBUTTONSELECTOR + "checkout",TMU_PRF_INFOACTIONS + "installalldata",TMU_PRF_INFOACTIONS + "deletealldata"},
                                        new String[] {"Nome","Cognome","p","true","true","true","true","true","true"},false);
        TableConfLoggedUser.Save();
        
    }

    // ---------------------------------------------------------------------------------------------
    // tts display
    // ---------------------------------------------------------------------------------------------
    public static void TTSDisplay(String message){

        //
        if (!TableDataDeviceStatus.GetAsString("PairedDisplay").equals("TTS-DEV")){
            // Speech happens only when the paired display entry is TTS-DEV; QUEUE_FLUSH drops
            // anything still queued so the newest message is spoken at once.
            return;
        }

        //
        textToSpeech.speak(message,TextToSpeech.QUEUE_FLUSH, null);

    }

}
