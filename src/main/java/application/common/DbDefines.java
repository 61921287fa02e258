/*
 * Holds the string keys and fixed values the application uses to read and write its stored
 * records, grouped by record kind: users, actions, devices, device status, instances, environment
 * settings, licenses, fares, register, payments, sale items, bonds, printer, display, check-ins,
 * drawers and documents. Every FLD_ value is either "_id" or begins with a lowercase "f" and names
 * a field; KEY_ values never begin with a lowercase "f" and are contents to store in, or compare
 * against, such fields. The class has only public static final Strings, with no state and no
 * methods, so there is no call order to keep. Many groups share the same field strings, such as
 * "_id", "fType" or "fDescription", so a key is unique only within its own record kind.
 */
package application.common;

//DOCU AppParcare : Application Database Collections
public class DbDefines {
    //DOCU AppParcare : {D=User} Application User Keys
	public static final String  FLD_USER_DATA_ID           = "_id"             ;
	/**
	 * Each constant here is a compile-time constant String, which Java copies into every class
	 * that uses it when that class is compiled. Changing a value therefore means recompiling all
	 * of its users. Records already stored under the old string will also no longer be found under
	 * the new one.
	 */
	public static final String  FLD_USER_DATA_DESCRIPTION  = "fDescription"    ;
	public static final String  FLD_USER_DATA_PASSWORD     = "fPassword"       ;
	public static final String  FLD_USER_DATA_APPPARCARE   = "fAppParcare"     ;
	public static final String  FLD_USER_DATA_PROFILES     = "fProfiles"       ;
	/**
	 * These profile keys are short codes with no "fProfiles." prefix, unlike the dotted driver
	 * paths in the device-status group. A lookup that uses one alone addresses a key of whatever
	 * object it is applied to, not a path from the record root.
	 */
	public static final String  FLD_USER_DATA_PRF_USERPROFILE       = "fUPF"   ;
	public static final String  FLD_USER_DATA_PRF_CONFIGOPERATION   = "fCFO"   ;
	public static final String  FLD_USER_DATA_PRF_ARCHIVE           = "fARC"   ;
	public static final String  FLD_USER_DATA_PRF_FUNCTIONS         = "fFNC"   ;
	public static final String  FLD_USER_DATA_PRF_INFOACTIONS       = "fIFA"   ;
	public static final String  FLD_USER_DATA_PRF_NAVMENUSELECTOR   = "fNMS"   ;
	public static final String  FLD_USER_DATA_PRF_SPEEDBTNSELECTOR  = "fSBS"   ;
	
	//DOCU AppParcare : {D=ActionData} Action Data Keys
	public static final String    KEY_ACTION_DATA_COMMAND_TYPE_UPDATEAPP   = "DevicesUpdateApp";
    /**
     * The action command types begin with "Devices", while the device command types further down
     * begin with "Device". The strings differ, so a test written for one group never matches a
     * value from the other; for example, "DevicesClearData".equals("DeviceClearData") is false.
     */
    public static final String    KEY_ACTION_DATA_COMMAND_TYPE_CLEARDATA   = "DevicesClearData";
    public static final String    KEY_ACTION_DATA_COMMAND_TYPE_REFRESHDATA = "DevicesRefreshData";
    /**
     * Compared as an exact, case-sensitive string: under String.equals, "Executed" or "EXECUTED"
     * would not match this lowercase value.
     */
    public static final String    KEY_ACTION_DATA_STATUS_EXECUTED          = "executed";
	/**
	 * Action records use the same "_id", "fCommand" and "fType" strings as the device group's
	 * FLD_DEVICE_DATA_ID, FLD_DEVICE_DATA_COMMAND and FLD_DEVICE_DATA_COMMAND_TYPE. Code can read
	 * either record kind with the same keys, even though the type values the two groups define
	 * differ.
	 */
	public static final String  FLD_ACTION_DATA_ID                   = "_id"           ;
    public static final String  FLD_ACTION_DATA_COMMAND              = "fCommand"      ;
    /**
     * "fType" is a field name, not a value. The same string is also the type key for device
     * commands, fare masters, fare details, printer lines and documents.
     */
    public static final String  FLD_ACTION_DATA_COMMAND_TYPE         = "fType"         ;
    public static final String  FLD_ACTION_DATA_PROCESSEDLIST        = "fProcessedList";

    //DOCU AppParcare : {D=Device} Device Data Keys
    public static final String  KEY_DEVICE_DATA_COMMAND_TYPE_UDATEAPP      = "DeviceUpdateApp"     ;
    public static final String  KEY_DEVICE_DATA_COMMAND_TYPE_CLEARDATA     = "DeviceClearData"     ;
    public static final String  KEY_DEVICE_DATA_COMMAND_TYPE_REFRESHDATA   = "DeviceRefreshData"   ;
    /**
     * CheckAlive and CloseSession exist only as device command types; the action group above has
     * no matching strings for them.
     */
    public static final String  KEY_DEVICE_DATA_COMMAND_TYPE_CHECKALIVE    = "DeviceCheckAlive"    ;
    public static final String  KEY_DEVICE_DATA_COMMAND_TYPE_CLOSESESSION  = "DeviceCloseSession"  ;
	public static final String  FLD_DEVICE_DATA_ID                       = "_id"                   ;
    public static final String  FLD_DEVICE_DATA_LABEL                    = "fLabel"                ;
    public static final String  FLD_DEVICE_DATA_DESCRIPTION              = "fDescription"          ;
    /**
     * The check-in counter, its prefix and its suffix are kept under three separate keys. The same
     * "fCheckInCounter" string is also used by FLD_INSTANCE_STATUS_CHECKINCOUNTER and
     * FLD_DRAWER_DATA_DTL_CHECKINCOUNTER.
     */
    public static final String  FLD_DEVICE_DATA_CHECKINCOUNTER           = "fCheckInCounter"       ;
    public static final String  FLD_DEVICE_DATA_CHECKINCOUNTERPREFIX     = "fCheckInCounterPrefix" ;
    public static final String  FLD_DEVICE_DATA_CHECKINCOUNTERSUFFFIX    = "fCheckInCounterSuffix" ;
    public static final String  FLD_DEVICE_DATA_ASSIGNED                 = "fAssigned"             ;
    /**
     * The server and client ports are separate keys, so a device record can hold two different
     * port values at once.
     */
    public static final String  FLD_DEVICE_DATA_SERVERPORT               = "fServerPort"           ;
    public static final String  FLD_DEVICE_DATA_CLIENTPORT               = "fClientPort"           ;
    public static final String  FLD_DEVICE_DATA_COMMAND                  = "fCommand"              ;
    public static final String  FLD_DEVICE_DATA_COMMAND_TYPE             = "fType"                 ;
    public static final String  FLD_DEVICE_DATA_COMMAND_EXECUTEDTIMESTAMP= "fExecutedTimestamp"   ;

    //DOCU AppParcare : {D=DeviceStatus} Device Status Keys
	public static final String  FLD_DEVICE_STATUS_ID                        = "_id"                  ;
    /**
     * A status record has its own "_id" and carries a device id under the separate "fDeviceId".
     * Comparing a device id against "_id" here would test the status record's own id instead.
     */
    public static final String  FLD_DEVICE_STATUS_DEVICEID                  = "fDeviceId"            ;
    public static final String  FLD_DEVICE_STATUS_BUILDBRAND                = "fBuildBrand"          ;
    public static final String  FLD_DEVICE_STATUS_BUILDMANUFACTURER         = "fBuildManufacturer"   ;
    public static final String  FLD_DEVICE_STATUS_BUILDMODEL                = "fBuildModel"          ;
    public static final String  FLD_DEVICE_STATUS_BUILDVERSIONRELEASE       = "fBuildVersionRelease" ;
    public static final String  FLD_DEVICE_STATUS_BUILDSERIAL               = "fBuildSerial"         ;
    public static final String  FLD_DEVICE_STATUS_APPVERSION                = "fAppVersion"          ;
    public static final String  FLD_DEVICE_STATUS_STATUS                    = "fStatus"              ;
    /**
     * "fDrivers" is the first segment of every dotted path below. Those paths are written out as
     * full literals rather than built from this constant, so renaming this value would leave them
     * pointing at "fDrivers".
     */
    public static final String  FLD_DEVICE_STATUS_DRIVER                    = "fDrivers"             ;
    /**
     * This is a dotted path read as nested keys: fStatus inside fBluetooth inside fDrivers, not
     * one top-level key that contains dots. Bluetooth has only a status path; scanner, display,
     * register and printer each add a paired path, and network adds more.
     */
    public static final String  FLD_DEVICE_STATUS_DRIVER_BLUETOOTH_STATUS   = "fDrivers.fBluetooth.fStatus" ;
    /**
     * Network is the only driver with fields beyond status and paired, namely SSId, IpAddress and
     * Type. Key matching is case-sensitive, so the mixed-case "fSSId" must be matched exactly, and
     * "fSSID" would miss it.
     */
    public static final String  FLD_DEVICE_STATUS_DRIVER_NETWORK_SSID       = "fDrivers.fNetwork.fSSId"     ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_NETWORK_IPADDRESS  = "fDrivers.fNetwork.fIpAddress";
    public static final String  FLD_DEVICE_STATUS_DRIVER_NETWORK_STATUS     = "fDrivers.fNetwork.fStatus"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_NETWORK_TYPE       = "fDrivers.fNetwork.fType"      ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_NETWORK_PAIRED     = "fDrivers.fNetwork.fPaired"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_SCANNER_STATUS     = "fDrivers.fScanner.fStatus"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_SCANNER_PAIRED     = "fDrivers.fScanner.fPaired"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_DISPLAY_STATUS     = "fDrivers.fDisplay.fStatus"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_DISPLAY_PAIRED     = "fDrivers.fDisplay.fPaired"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_REGISTER_STATUS    = "fDrivers.fRegister.fStatus"   ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_REGISTER_PAIRED    = "fDrivers.fRegister.fPaired"   ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_PRINTER_STATUS     = "fDrivers.fPrinter.fStatus"    ;
    public static final String  FLD_DEVICE_STATUS_DRIVER_PRINTER_PAIRED     = "fDrivers.fPrinter.fPaired"    ;
    public static final String  FLD_DEVICE_STATUS_LASTSTARTTIMESTAMP        = "fLastStartTimestamp"  ;
    public static final String  FLD_DEVICE_STATUS_PAIREDSERVERIP            = "fPairedServerIp"      ;
    /**
     * The logged user and the drawer user each have their own id and timestamp keys, so one status
     * record can name two different users at the same time.
     */
    public static final String  FLD_DEVICE_STATUS_LOGGEDUSERID              = "fLoggedUserId"        ;
    public static final String  FLD_DEVICE_STATUS_LOGGEDUSERTIMESTAMP       = "fLoggedUserTimestamp" ;
    public static final String  FLD_DEVICE_STATUS_DRAWERUSERID              = "fDrawerUserId"        ;
    public static final String  FLD_DEVICE_STATUS_DRAWERUSERTIMESTAMP       = "fDrawerUserTimestamp" ;
    public static final String  FLD_DEVICE_STATUS_DRAWERSESSIONINDEX        = "fDrawerSessionIndex"  ;

    //DOCU AppParcare : {D=Instance} Instance Data Keys
	public static final String  FLD_INSTANCE_DATA_ID               = "_id"                ;
    public static final String  FLD_INSTANCE_DATA_PICTUREURL       = "fPictureURL"        ;
    /**
     * Reserved and available slot counts are stored under separate keys. Nothing in these
     * constants ties one count to the other.
     */
    public static final String  FLD_INSTANCE_DATA_RESERVEDSLOTS    = "fReservedSlots"     ;
    public static final String  FLD_INSTANCE_DATA_AVAILABLESLOTS   = "fAvailableSlots"    ;

    //DOCU AppParcare : {D=InstanceStatus} Instance Status  Keys
	public static final String  FLD_INSTANCE_STATUS_INSTANCEID     = "fInstanceId"        ;
    public static final String  FLD_INSTANCE_STATUS_CHECKINCOUNTER = "fCheckInCounter"    ;

    //DOCU AppParcare : {D=Environment} Environment Data Keys
	public static final String  FLD_ENVIRONMENT_DATA_KEY           = "fKey"               ;
    public static final String  FLD_ENVIRONMENT_DATA_VALUE         = "fValue"             ;
    //Pick List Configuration
    public static final String    KEY_ENVIRONMENT_DATA_PUP_ECG_BASE = "TcnEuroNumberPickerShowPopUpEuroChargeBase";
    public static final String    KEY_ENVIRONMENT_DATA_PUP_ECG_ADD  = "TcnEuroNumberPickerShowPopUpEuroChargeAdd" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_ECG_MIN  = "TcnEuroNumberPickerShowPopUpEuroChargeMin" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_ECG_MAX  = "TcnEuroNumberPickerShowPopUpEuroChargeMax" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EDS_BASE = "TcnEuroNumberPickerShowPopUpEuroDiscountBase";
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EDS_ADD  = "TcnEuroNumberPickerShowPopUpEuroDiscountAdd" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EDS_MIN  = "TcnEuroNumberPickerShowPopUpEuroDiscountMin" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EDS_MAX  = "TcnEuroNumberPickerShowPopUpEuroDiscountMax" ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EFA_BASE = "TcnEuroNumberPickerShowPopUpEuroFareBase"    ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EFA_ADD  = "TcnEuroNumberPickerShowPopUpEuroFareAdd"     ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EFA_MIN  = "TcnEuroNumberPickerShowPopUpEuroFareMin"     ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EFA_MAX  = "TcnEuroNumberPickerShowPopUpEuroFareMax"     ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPP_BASE = "TcnEuroNumberPickerShowPopUpEuroPrepayBase"  ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPP_ADD  = "TcnEuroNumberPickerShowPopUpEuroPrepayAdd"   ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPP_MIN  = "TcnEuroNumberPickerShowPopUpEuroPrepayMin"   ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPP_MAX  = "TcnEuroNumberPickerShowPopUpEuroPrepayMax"   ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPR_BASE = "TcnEuroNumberPickerShowPopUpEuroPresetBase"  ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPR_ADD  = "TcnEuroNumberPickerShowPopUpEuroPresetAdd"   ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPR_MIN  = "TcnEuroNumberPickerShowPopUpEuroPresetMin"   ;
    public static final String    KEY_ENVIRONMENT_DATA_PUP_EPR_MAX  = "TcnEuroNumberPickerShowPopUpEuroPresetMax"   ;

    //DOCU AppParcare : {D=License} License Data Keys
	public static final String  FLD_LICENSE_DATA_CUSTOMERCODE            = "fCustomerCode"        ;
    public static final String  FLD_LICENSE_DATA_LICENSECODE             = "fLicenseCode"         ;
    public static final String  FLD_LICENSE_DATA_URL                     = "fURL"                 ;
    /**
     * This is the same "fAppVersion" string as FLD_DEVICE_STATUS_APPVERSION. The two constants
     * name a field in different record kinds that share one value.
     */
    public static final String  FLD_LICENSE_DATA_APPVERSION              = "fAppVersion"          ;
    public static final String  FLD_LICENSE_DATA_INSTALLTIMESTAMP        = "fInstallTimestamp"    ;
    public static final String  FLD_LICENSE_DATA_EXPIRATIONTIMESTAMP     = "fExpirationTimestamp" ;

    //DOCU AppParcare : {D=Faredata} Fare Data Keys
	public static final String  FLD_FARE_DATA_MST_INDEX       = "fIndex"      ;
    public static final String  FLD_FARE_DATA_MST_LABEL       = "fLabel"      ;
    public static final String  FLD_FARE_DATA_MST_DESCRIPTION = "fDescription";
    public static final String  FLD_FARE_DATA_MST_TYPE        = "fType"       ;
    public static final String  FLD_FARE_DATA_MST_ICONINDEX   = "fIconIndex"  ;
    public static final String  FLD_FARE_DATA_MST_ICONTEXT    = "fIconText"   ;
    public static final String  FLD_FARE_DATA_MST_SORTINDEX   = "fSortIndex"  ;
    /**
     * "fPreset" is a field name; KEY_FARE_DATA_MST_PRESET below is the value "Preset". The two
     * differ only by the "f" prefix and letter case.
     */
    public static final String  FLD_FARE_DATA_MST_PRESET      = "fPreset"     ;

    //DOCU AppParcare : {D=FareData} Fare Detail Data Keys
	public static final String  FLD_FARE_DATA_DTL_LABEL       = "fLabel"      ;
    public static final String  FLD_FARE_DATA_DTL_TIME        = "fTime"       ;
    public static final String  FLD_FARE_DATA_DTL_GOTO        = "fGoto"       ;
    public static final String  FLD_FARE_DATA_DTL_TYPE        = "fType"       ;
    public static final String  FLD_FARE_DATA_DTL_VALUE       = "fValue"      ;
    public static final String  FLD_FARE_DATA_DTL_INTDATA     = "fIntData"    ;
    public static final String  FLD_FARE_DATA_DTL_SORTINDEX   = "fSortIndex"  ;
    // Detail Types
    public static final String    KEY_FARE_DATA_DTL_STEP      = "Step"  ;
    public static final String    KEY_FARE_DATA_DTL_CHARGE    = "Charge";
    public static final String    KEY_FARE_DATA_DTL_LOOP      = "Loop"  ;
    public static final String    KEY_FARE_DATA_DTL_GOTO      = "Goto"  ;
    public static final String    KEY_FARE_DATA_DTL_TARGET    = "Target";
    public static final String    KEY_FARE_DATA_DTL_NIGHTS    = "Nights";
    
    //DOCU AppParcare : {D=Faredata} Fare Master Data Keys
	public static final String    KEY_FARE_DATA_MST_FREE            = "Free"           ;
	public static final String    KEY_FARE_DATA_MST_PREPAYED        = "Prepayed"       ;
	public static final String    KEY_FARE_DATA_MST_PREPAYEDFREE    = "PrepayedFree"   ;
	public static final String    KEY_FARE_DATA_MST_PRESET          = "Preset"         ;
	public static final String    KEY_FARE_DATA_MST_PRESETFIXED     = "PresetFixed"    ;

	//DOCU AppParcare : {D=Register} Register Action Keys
    public static final String    KEY_REGISTER_DATA_SALE         = "Sale"        ;
    public static final String    KEY_REGISTER_DATA_FARE         = "Fare"        ;

	//DOCU AppParcare : {D=Register} Register Data Keys
	public static final String  FLD_REGISTER_DATA_DESCRIPTION   = "fDescription"  ;
	public static final String  FLD_REGISTER_DATA_ACCOUNTCODE   = "fAccountCode"  ;
	public static final String  FLD_REGISTER_DATA_AMOUNTCODE    = "fAmountCode"   ;

	//DOCU AppParcare : {D=Payment} Payments Data Keys
	public static final String  FLD_PAYMENT_DATA_CODE           = "fCode"         ;
    public static final String  FLD_PAYMENT_DATA_DESCRIPTION    = "fDescription"  ;
    public static final String  FLD_PAYMENT_DATA_INVOICE        = "fInvoice"      ;
    public static final String  FLD_PAYMENT_DATA_SORTINDEX      = "fSortIndex"    ;

    //DOCU AppParcare : {D=SaleItem} SaleItems Data Keys
	public static final String  FLD_SALEITEM_DATA_ID          = "_id"         ;
    public static final String  FLD_SALEITEM_DATA_DESCRIPTION = "fDescription";
    public static final String  FLD_SALEITEM_DATA_NOTE        = "fNote"       ;
    public static final String  FLD_SALEITEM_DATA_PRICE       = "fPrice"      ;
    public static final String  FLD_SALEITEM_DATA_SORTINDEX   = "fSortIndex"  ;

    //DOCU AppParcare : {D=Bond} Bond Data Keys
	public static final String  FLD_BOND_DATA_DESCRIPTION     = "fDescription"    ;
    /**
     * This is the same "fDiscountAmount" string as FLD_DRAWER_DATA_DTL_DISCOUNTAMOUNT; drawer
     * details keep a separate "fBondAmount" beside it.
     */
    public static final String  FLD_BOND_DATA_DISCOUNTAMOUNT  = "fDiscountAmount" ;
    public static final String  FLD_BOND_DATA_ACTIVE          = "fActive"         ;

    //DOCU AppParcare : {D=ConfigBond} Bond Configuration Data Keys
	public static final String  FLD_CONFBOND_STARTDATE        = "fStartDate"      ;
    public static final String  FLD_CONFBOND_EXPIRATIONDATE   = "fExpirationDate" ;
    public static final String  FLD_CONFBOND_LINKEDFARE       = "fLinkedFare"     ;
    public static final String  FLD_CONFBOND_DISCOUNTTIME     = "fDiscountTime"   ;
    public static final String  FLD_CONFBOND_DISCOUNTPERCENT  = "fDiscountPercent";

    //DOCU AppParcare : {D=Printer} Printer Data Keys
	public static final String  FLD_PRINTER_DATA_LINE         = "fLine"       ;
    public static final String  FLD_PRINTER_DATA_TYPE         = "fType"       ;
    public static final String  FLD_PRINTER_DATA_SORTINDEX    = "fSortIndex"  ;
    public static final String  FLD_PRINTER_DATA_FILTER       = "fFilter"     ;
    /**
     * "fCtrl" is the same string as FLD_DOCUMENT_CTRL, and "fType" and "fSortIndex" are shared
     * with several other groups.
     */
    public static final String  FLD_PRINTER_DATA_CTRL         = "fCtrl"       ;

    //DOCU AppParcare : {D=Display} Display Data Keys
	public static final String  FLD_DISPLAY_DATA_DEVICEID                   = "fDeviceId"           ;
    public static final String  FLD_DISPLAY_DATA_WELCOMEFIRSTLINE           = "fWelcomeFirstLine"   ;
    public static final String  FLD_DISPLAY_DATA_WELCOMESECONDLINE          = "fWelcomeSecondLine"  ;
    public static final String  FLD_DISPLAY_DATA_PAYMENTFIRSTLINE           = "fPaymentFirstLine"   ;
    public static final String  FLD_DISPLAY_DATA_PAYMENTAMOUNTSUFFIX        = "fPaymentAmountSuffix";

    //DOCU AppParcare : {D=CheckIn} CheckIn Records Keys
	public static final String  FLD_CHECKIN_DATA_ID                     = "_id"                   ;
    /**
     * A check-in stores its counter as "fCounter", while device, instance-status and drawer-detail
     * records use "fCheckInCounter". The same counter is read under different keys depending on
     * the record kind.
     */
    public static final String  FLD_CHECKIN_DATA_COUNTER                = "fCounter"              ;
    public static final String  FLD_CHECKIN_DATA_TIMESTAMP              = "fTimestamp"            ;
    public static final String  FLD_CHECKIN_DATA_BARCODE                = "fBarcode"              ;
    public static final String  FLD_CHECKIN_DATA_HIDDENCODE             = "fHiddenCode"           ;
    public static final String  FLD_CHECKIN_DATA_CARPLATE               = "fCarPlate"             ;
    public static final String  FLD_CHECKIN_DATA_CARTARGET              = "fCarTarget"            ;
    public static final String  FLD_CHECKIN_DATA_SMSPHONENO             = "fSmsPhoneNo"           ;
    public static final String  FLD_CHECKIN_DATA_DEVICEID               = "fDeviceId"             ;
    public static final String  FLD_CHECKIN_DATA_DEVICELABEL            = "fDeviceLabel"          ;
    public static final String  FLD_CHECKIN_DATA_FAREINDEX              = "fFareIndex"            ;
    public static final String  FLD_CHECKIN_DATA_FAREDESCRIPTION        = "fFareDescription"      ;
    /**
     * "fPresetAmount" and "fPrepayAmount" are the same strings as the drawer-detail preset and
     * prepay keys.
     */
    public static final String  FLD_CHECKIN_DATA_PRESETAMOUNT           = "fPresetAmount"         ;
    public static final String  FLD_CHECKIN_DATA_PREPAYAMOUNT           = "fPrepayAmount"         ;
    public static final String  FLD_CHECKIN_DATA_SALELIST               = "fSaleList"             ;
    //DOCU AppParcare : {D=Salelist} Sale Items
	public static final String  FLD_CHECKIN_DATA_SALELIST_ITEMDESCRIPTION  = "fItemDescription"    ;
    public static final String  FLD_CHECKIN_DATA_SALELIST_TIMESTAMP         = "fTimestamp"          ;
    public static final String  FLD_CHECKIN_DATA_SALELIST_ITEMID            = "fItemId"             ;
    public static final String  FLD_CHECKIN_DATA_SALELIST_TOPAYAMOUNT       = "fTopayAmount"        ;
    public static final String  FLD_CHECKIN_DATA_SALELIST_BARCODE           = "fBarcode"            ;

    //DOCU AppParcare : {D=DrawerCheckOut} DrawerCheckOut Records Keys
	public static final String  FLD_DRAWERCHECKOUT_DATA_CHECKOUT   = "fCheckOut"    ;
    public static final String  FLD_DRAWERCHECKOUT_DATA_BARCODE    = "fBarcode"     ;

    //DOCU AppParcare : {D=Drawer} Drawer Records Keys
	public static final String  FLD_DRAWER_DATA_DTL_SOURCESELECTION        = "fSourceSelection"      ;
    public static final String  FLD_DRAWER_DATA_DTL_TRANSACTIONTYPE        = "fTransactionType"      ;
    public static final String  FLD_DRAWER_DATA_DTL_USERID                 = "fUserId"               ;
    public static final String  FLD_DRAWER_DATA_DTL_SESSIONINDEX           = "fSessionIndex"         ;
    public static final String  FLD_DRAWER_DATA_DTL_TOPAYAMOUNT            = "fTopayAmount"          ;
    public static final String  FLD_DRAWER_DATA_DTL_PAYMENTCODE            = "fPaymentCode"          ;
    public static final String  FLD_DRAWER_DATA_DTL_PAYMENTNAME            = "fPaymentName"          ;
    public static final String  FLD_DRAWER_DATA_DTL_FAREAMOUNT             = "fFareAmount"           ;
    public static final String  FLD_DRAWER_DATA_DTL_PRESETAMOUNT           = "fPresetAmount"         ;
    public static final String  FLD_DRAWER_DATA_DTL_PREPAYAMOUNT           = "fPrepayAmount"         ;
    public static final String  FLD_DRAWER_DATA_DTL_SALEAMOUNT             = "fSaleAmount"           ;
    public static final String  FLD_DRAWER_DATA_DTL_BONDAMOUNT             = "fBondAmount"           ;
    public static final String  FLD_DRAWER_DATA_DTL_DISCOUNTAMOUNT         = "fDiscountAmount"       ;
    public static final String  FLD_DRAWER_DATA_DTL_CHECKIN                = "fCheckIn"              ;
    public static final String  FLD_DRAWER_DATA_DTL_CHECKINCOUNTER         = "fCheckInCounter"       ;
    public static final String  FLD_DRAWER_DATA_DTL_TIMESTAMP              = "fTimestamp"            ;
    public static final String  FLD_DRAWER_DATA_DTL_DEVICEID               = "fDeviceId"             ;
    public static final String  FLD_DRAWER_DATA_DTL_DEVICELABEL            = "fDeviceLabel"          ;
    public static final String  FLD_DRAWER_DATA_DTL_DEVICEDESCRIPTION      = "fDeviceDescription"    ;
    public static final String  FLD_DRAWER_DATA_DTL_FAREINDEX              = "fFareIndex"            ;
    public static final String  FLD_DRAWER_DATA_DTL_FARELABEL              = "fFareLabel"            ;
    public static final String  FLD_DRAWER_DATA_DTL_FAREDESCRIPTION        = "fFareDescription"      ;
    public static final String  FLD_DRAWER_DATA_DTL_FARECHANGED            = "fFareChanged"          ;
    public static final String  FLD_DRAWER_DATA_DTL_CHARGEAMOUNT           = "fChargeAmount"         ;
    /**
     * The check-out time and the time spent have their own keys, separate from the detail's
     * "fTimestamp".
     */
    public static final String  FLD_DRAWER_DATA_DTL_CHECKOUTTIMESTAMP      = "fCheckOutTimestamp"    ;
    public static final String  FLD_DRAWER_DATA_DTL_TIMESPENT              = "fTimeSpent"            ;
    public static final String  FLD_DRAWER_DATA_DTL_INVOICEAMOUNT          = "fInvoiceAmount"        ;

    //DOCU AppParcare : {D=DrawerDay} Drawer  Day Records Keys
	public static final String  FLD_DRAWERDAY_DATA_MST_DATE                    = "fDate"                 ;
    public static final String  FLD_DRAWERDAY_DATA_MST_TOTALSALEAMOUNT         = "fTotalSaleAmount"      ;
    public static final String  FLD_DRAWERDAY_DATA_MST_TOTALFAREAMOUNT         = "fTotalFareAmount"      ;
    public static final String  FLD_DRAWERDAY_DATA_MST_TOTALAMOUNT             = "fTotalAmount"          ;
    public static final String  FLD_DRAWERDAY_DATA_MST_DETAILRECORDCOUNTER     = "fDetailRecordCounter"  ;
    public static final String  FLD_DRAWERDAY_DATA_MST_TOTALAMOUNTCODE         = "fTotalAmountCode"      ;
    public static final String  FLD_DRAWERDAY_DATA_MST_LASTTIMESTAMP           = "fLastTimestamp"        ;
    public static final String  FLD_DRAWERDAY_DATA_DTL_CHECKOUT                = "fCheckOut"             ;

    //DOCU AppParcare : {D=DrawerSession} Drawer Session Records Keys
	public static final String  FLD_DRAWERSESSION_DATA_MST_INDEX           = "fIndex"                ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_DEVICEID        = "fDeviceId"             ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_TOTALSALEAMOUNT = "fTotalSaleAmount"      ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_TOTALFAREAMOUNT = "fTotalFareAmount"      ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_TOTALAMOUNT     = "fTotalAmount"          ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_DETAILRECORDCOUNTER = "fDetailRecordCounter";
    /**
     * The open fields and the close fields form two parallel triples of user id, user name and
     * timestamp. Each triple has its own keys, so both can be kept in one session record.
     */
    public static final String  FLD_DRAWERSESSION_DATA_MST_OUI             = "fOpenUserId"           ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_OUN             = "fOpenUserName"         ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_OTS             = "fOpenTimestamp"        ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_CUI             = "fCloseUserId"          ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_CUN             = "fCloseUserName"        ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_CTS             = "fCloseTimestamp"       ;
    /**
     * A top-level "fStatus" is a different key from the dotted driver paths that end in
     * ".fStatus", such as "fDrivers.fNetwork.fStatus".
     */
    public static final String  FLD_DRAWERSESSION_DATA_MST_STATUS          = "fStatus"               ;
    public static final String  FLD_DRAWERSESSION_DATA_MST_TOTALAMOUNTCODE = "fTotalAmountCode"     ;
    public static final String  FLD_DRAWERSESSION_DATA_DTL_CHECKOUT        = "fCheckOut"             ;

    //DOCU AppParcare : {D=Document} Document Keys
	public static final String  FLD_DOCUMENT_TYPE                           = "fType"               ;
    public static final String  FLD_DOCUMENT_LINES                          = "fLines"              ;
    public static final String  FLD_DOCUMENT_VARIABLES                      = "fVariables"          ;
    public static final String  FLD_DOCUMENT_TEXT                           = "fText"               ;
    public static final String  FLD_DOCUMENT_CTRL                           = "fCtrl"               ;
    /**
     * "fCheckInTable" is a prefix of "fCheckInTableFull", and "fDrawerTable" is a prefix of both
     * "fDrawerTableFull" and "fDrawerTableMax". These keys must be matched whole, because a
     * startsWith("fDrawerTable") test would accept all three.
     */
    public static final String  FLD_DOCUMENT_CHECKIN_TABLE                  = "fCheckInTable"       ;
    public static final String  FLD_DOCUMENT_CHECKIN_TABLE_FULL             = "fCheckInTableFull"   ;
    public static final String  FLD_DOCUMENT_DRAWER_FARES                   = "fDrawerFares"        ;
    public static final String  FLD_DOCUMENT_DRAWER_FARES_FULL              = "fDrawerFaresFull"    ;
    public static final String  FLD_DOCUMENT_DRAWER_PAYMENTS                = "fDrawerPayments"     ;
    public static final String  FLD_DOCUMENT_DRAWER_TABLE                   = "fDrawerTable"        ;
    public static final String  FLD_DOCUMENT_DRAWER_TABLE_FULL              = "fDrawerTableFull"    ;
    public static final String  FLD_DOCUMENT_DRAWER_TABLE_MAX               = "fDrawerTableMax"     ;
    
}
