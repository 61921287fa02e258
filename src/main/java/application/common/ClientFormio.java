/*
 * Configures the Formio HTTP client behind the app's in-memory tables. Each resource is described
 * by a form name, a folder path and a file name, and Preset turns those triples into TcnTableJson
 * objects stored in static fields of Shared. Preset lets the base client handle the connection
 * settings first, then builds every table on mDatabaseClient and staggers the auto-refresh offsets
 * of a few of them. Reset later points the driver at another server without rebuilding tables.
 * RefreshFareDetails pulls per-fare detail files keyed by the master's fIndex values, and the
 * remaining overrides report on or clear the driver's sync buffer.
 */
package application.common;

import solraren.library.android.generic.TcnApplication;
import solraren.library.memdatabase.TcnDriverTable;
import solraren.library.memdatabase.TcnTable;
import solraren.library.memdatabase.TcnTableJson;
import solraren.library.tcpipclient.TcnTcpIpHttpClientFormio;

public class ClientFormio extends TcnTcpIpHttpClientFormio
{
    /**
     * Every resource below is a triple of form name, folder path and file name. Preset passes the
     * path and file name first, then the literal "data", then the form name.
     */
    public static final String RESOURCE_SMS_DATA_NAME = "form-parcare-sms-data";
    public static final String RESOURCE_SMS_DATA_FILEPATH = "ParcareLive/Sms";
    public static final String RESOURCE_SMS_DATA_FILENAME = "Data";

    public static final String RESOURCE_BOND_DATA_NAME = "form-parcare-bond-data";
    public static final String RESOURCE_BOND_DATA_FILEPATH = "ParcareLive/Bond";
    public static final String RESOURCE_BOND_DATA_FILENAME = "Data";

    public static final String RESOURCE_PAYMENT_DATA_NAME = "form-parcare-payment-data";
    public static final String RESOURCE_PAYMENT_DATA_FILEPATH = "ParcareLive/Payment";
    public static final String RESOURCE_PAYMENT_DATA_FILENAME = "Data";

    public static final String RESOURCE_PRINTER_DATA_NAME = "form-parcare-printer-data";
    public static final String RESOURCE_PRINTER_DATA_FILEPATH = "ParcareLive/Printer";
    public static final String RESOURCE_PRINTER_DATA_FILENAME = "Data";

    public static final String RESOURCE_ENVIRONMENT_DATA_NAME = "form-parcare-environment-data";
    public static final String RESOURCE_ENVIRONMENT_DATA_FILEPATH = "ParcareLive/Environment";
    public static final String RESOURCE_ENVIRONMENT_DATA_FILENAME = "Data";

    public static final String RESOURCE_REGISTER_DATA_NAME = "form-parcare-register-data";
    public static final String RESOURCE_REGISTER_DATA_FILEPATH = "ParcareLive/Register";
    public static final String RESOURCE_REGISTER_DATA_FILENAME = "Data";

    public static final String RESOURCE_DISPLAY_DATA_NAME = "form-parcare-display-data";
    public static final String RESOURCE_DISPLAY_DATA_FILEPATH = "ParcareLive/Display";
    public static final String RESOURCE_DISPLAY_DATA_FILENAME = "Data";

    public static final String RESOURCE_CHECKIN_DATA_NAME = "form-parcare-checkin-data";
    public static final String RESOURCE_CHECKIN_DATA_FILEPATH = "ParcareLive/Checkin";
    public static final String RESOURCE_CHECKIN_DATA_FILENAME = "Data";

    public static final String RESOURCE_SALEITEM_DATA_NAME = "form-parcare-saleitem-data";
    public static final String RESOURCE_SALEITEM_DATA_FILEPATH = "ParcareLive/SaleItem";
    public static final String RESOURCE_SALEITEM_DATA_FILENAME = "Data";

    public static final String RESOURCE_FARE_DATA_NAME = "form-parcare-fare-data";
    public static final String RESOURCE_FARE_DATA_FILEPATH = "ParcareLive/Fare";
    public static final String RESOURCE_FARE_DATA_FILENAME = "Data";
    
    public static final String RESOURCE_LICENSE_DATA_NAME = "form-parcare-license-data";
    public static final String RESOURCE_LICENSE_DATA_FILEPATH = "ParcareLive/License";
    public static final String RESOURCE_LICENSE_DATA_FILENAME = "Data";
    
    /**
     * Device status and device data share the folder ParcareLive/Device and differ only in file
     * name, Status versus Data. The instance pair below follows the same pattern.
     */
    public static final String RESOURCE_DEVICE_STATUS_NAME = "form-parcare-device-status";
    public static final String RESOURCE_DEVICE_STATUS_FILEPATH = "ParcareLive/Device";
    public static final String RESOURCE_DEVICE_STATUS_FILENAME = "Status";

    public static final String RESOURCE_DEVICE_DATA_NAME = "form-parcare-device-data";
    public static final String RESOURCE_DEVICE_DATA_FILEPATH = "ParcareLive/Device";
    public static final String RESOURCE_DEVICE_DATA_FILENAME = "Data";

    public static final String RESOURCE_INSTANCE_STATUS_NAME = "form-parcare-instance-status";
    public static final String RESOURCE_INSTANCE_STATUS_FILEPATH = "ParcareLive/Instance";
    public static final String RESOURCE_INSTANCE_STATUS_FILENAME = "Status";

    public static final String RESOURCE_INSTANCE_DATA_NAME = "form-parcare-instance-data";
    public static final String RESOURCE_INSTANCE_DATA_FILEPATH = "ParcareLive/Instance";
    public static final String RESOURCE_INSTANCE_DATA_FILENAME = "Data";

    /**
     * The action and user resources sit in top-level folders rather than under ParcareLive, and
     * their form names use the form-instance prefix instead of form-parcare.
     */
    public static final String RESOURCE_ACTION_DATA_NAME = "form-instance-action-data";
    public static final String RESOURCE_ACTION_DATA_FILEPATH = "Action";
    public static final String RESOURCE_ACTION_DATA_FILENAME = "Data";

    public static final String RESOURCE_USER_DATA_NAME = "form-instance-user-data";
    public static final String RESOURCE_USER_DATA_FILEPATH = "User";
    public static final String RESOURCE_USER_DATA_FILENAME = "Data";

    /**
     * The three drawer resources live under ParcareHistory. Preset gives only the day and checkout
     * tables the tjttPatch sync type; the session pair uses tjttFileSyncro like the live tables.
     */
    public static final String RESOURCE_DRAWERCHECKOUT_DATA_NAME = "form-parcare-drawercheckout-data";
    public static final String RESOURCE_DRAWERCHECKOUT_DATA_FILEPATH = "ParcareHistory/DrawerCheckOut";
    public static final String RESOURCE_DRAWERCHECKOUT_DATA_FILENAME = "Data";

    public static final String RESOURCE_DRAWERDAY_DATA_NAME = "form-parcare-drawerday-data";
    public static final String RESOURCE_DRAWERDAY_DATA_FILEPATH = "ParcareHistory/DrawerDay";
    public static final String RESOURCE_DRAWERDAY_DATA_FILENAME = "Data";

    public static final String RESOURCE_DRAWERSESSION_DATA_NAME = "form-parcare-drawersession-data";
    public static final String RESOURCE_DRAWERSESSION_DATA_FILEPATH = "ParcareHistory/DrawerSession";
    public static final String RESOURCE_DRAWERSESSION_DATA_FILENAME = "Data";

    public ClientFormio()
    {
          // Hands the base client the activity held in TcnApplication.mMainActivity, so that field
          // must already be assigned when a ClientFormio is created.
          super(TcnApplication.mMainActivity);
    }

    @Override
    public void Preset(String pServerAddress, String pServerFixedAddress,String pServerPort,String pApiInstance)
    {
        // Passes the connection settings to the base Preset before any table is created on the
        // inherited mDatabaseClient. Every table below is built only after that call returns.
        super.Preset(pServerAddress, pServerFixedAddress, pServerPort,pApiInstance);
        // Each table is stored in a static field of Shared, so code reaching Shared sees the
        // tables built by the latest Preset. Calling Preset again replaces every one of them with
        // a new object.
        Shared.sTableUserData = new TcnTableJson(mDatabaseClient, RESOURCE_USER_DATA_FILEPATH,RESOURCE_USER_DATA_FILENAME, "data", RESOURCE_USER_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableActionData = new TcnTableJson(mDatabaseClient, RESOURCE_ACTION_DATA_FILEPATH,RESOURCE_ACTION_DATA_FILENAME, "data", RESOURCE_ACTION_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableLicenseData = new TcnTableJson(mDatabaseClient, RESOURCE_LICENSE_DATA_FILEPATH,RESOURCE_LICENSE_DATA_FILENAME, "data", RESOURCE_LICENSE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableInstanceData = new TcnTableJson(mDatabaseClient, RESOURCE_INSTANCE_DATA_FILEPATH,RESOURCE_INSTANCE_DATA_FILENAME, "data", RESOURCE_INSTANCE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableInstanceStatus = new TcnTableJson(mDatabaseClient, RESOURCE_INSTANCE_STATUS_FILEPATH,RESOURCE_INSTANCE_STATUS_FILENAME, "data", RESOURCE_INSTANCE_STATUS_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableDeviceData = new TcnTableJson(mDatabaseClient, RESOURCE_DEVICE_DATA_FILEPATH,RESOURCE_DEVICE_DATA_FILENAME, "data", RESOURCE_DEVICE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableDeviceStatus = new TcnTableJson(mDatabaseClient, RESOURCE_DEVICE_STATUS_FILEPATH,RESOURCE_DEVICE_STATUS_FILENAME, "data", RESOURCE_DEVICE_STATUS_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);

        // Master and detail are two separate objects built with identical arguments: the fare
        // path, file name and form name. RefreshFareDetails reads its records from the master one.
        Shared.sTableFareDataMaster = new TcnTableJson(mDatabaseClient, RESOURCE_FARE_DATA_FILEPATH,RESOURCE_FARE_DATA_FILENAME, "data", RESOURCE_FARE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableFareDataDetail = new TcnTableJson(mDatabaseClient, RESOURCE_FARE_DATA_FILEPATH,RESOURCE_FARE_DATA_FILENAME, "data", RESOURCE_FARE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);

        Shared.sTablePrinterData = new TcnTableJson(mDatabaseClient, RESOURCE_PRINTER_DATA_FILEPATH,RESOURCE_PRINTER_DATA_FILENAME, "data", RESOURCE_PRINTER_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableSmsData = new TcnTableJson(mDatabaseClient, RESOURCE_SMS_DATA_FILEPATH, RESOURCE_SMS_DATA_FILENAME, "data", RESOURCE_SMS_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableEnvironmentData = new TcnTableJson(mDatabaseClient, RESOURCE_ENVIRONMENT_DATA_FILEPATH,RESOURCE_ENVIRONMENT_DATA_FILENAME, "data", RESOURCE_ENVIRONMENT_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTablePaymentData = new TcnTableJson(mDatabaseClient, RESOURCE_PAYMENT_DATA_FILEPATH,RESOURCE_PAYMENT_DATA_FILENAME, "data", RESOURCE_PAYMENT_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableRegisterData = new TcnTableJson(mDatabaseClient, RESOURCE_REGISTER_DATA_FILEPATH,RESOURCE_REGISTER_DATA_FILENAME, "data", RESOURCE_REGISTER_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableDisplayData = new TcnTableJson(mDatabaseClient, RESOURCE_DISPLAY_DATA_FILEPATH,RESOURCE_DISPLAY_DATA_FILENAME, "data", RESOURCE_DISPLAY_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableSaleItemData = new TcnTableJson(mDatabaseClient, RESOURCE_SALEITEM_DATA_FILEPATH,RESOURCE_SALEITEM_DATA_FILENAME, "data", RESOURCE_SALEITEM_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableBondData = new TcnTableJson(mDatabaseClient, RESOURCE_BOND_DATA_FILEPATH,RESOURCE_BOND_DATA_FILENAME, "data", RESOURCE_BOND_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableCheckInData = new TcnTableJson(mDatabaseClient, RESOURCE_CHECKIN_DATA_FILEPATH,RESOURCE_CHECKIN_DATA_FILENAME, "data", RESOURCE_CHECKIN_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);

        // Drawer sessions use the same master and detail pattern, still synced as tjttFileSyncro.
        Shared.sTableDrawerSessionDataMaster = new TcnTableJson(mDatabaseClient, RESOURCE_DRAWERSESSION_DATA_FILEPATH,RESOURCE_DRAWERSESSION_DATA_FILENAME, "data", RESOURCE_DRAWERSESSION_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
        Shared.sTableDrawerSessionDataDetail = new TcnTableJson(mDatabaseClient, RESOURCE_DRAWERSESSION_DATA_FILEPATH,RESOURCE_DRAWERSESSION_DATA_FILENAME, "data", RESOURCE_DRAWERSESSION_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);

        // Drawer day and drawer checkout history use tjttPatch. ShowRecord prints lines only for
        // tjttFileSyncro and tjttSyncro tables, so tables of this type get no line of their own
        // there.
        Shared.sTableDrawerDayDataMaster = new TcnTableJson(mDatabaseClient, RESOURCE_DRAWERDAY_DATA_FILEPATH,RESOURCE_DRAWERDAY_DATA_FILENAME, "data", RESOURCE_DRAWERDAY_DATA_NAME, TcnTable.TcnSyncroTableType.tjttPatch);
        Shared.sTableDrawerDayDataDetail = new TcnTableJson(mDatabaseClient, RESOURCE_DRAWERDAY_DATA_FILEPATH,RESOURCE_DRAWERDAY_DATA_FILENAME, "data", RESOURCE_DRAWERDAY_DATA_NAME, TcnTable.TcnSyncroTableType.tjttPatch);
        Shared.sTableDrawerCheckOutData = new TcnTableJson(mDatabaseClient, RESOURCE_DRAWERCHECKOUT_DATA_FILEPATH,RESOURCE_DRAWERCHECKOUT_DATA_FILENAME, "data", RESOURCE_DRAWERCHECKOUT_DATA_NAME, TcnTable.TcnSyncroTableType.tjttPatch);

        // Tempi di aggiornamento automatico scaglionati di 4 secondi
        int wSyncroDelaySec=4;
        // Traced through, check-in gets 4, action 8, check-in 12, license 16, check-in 20 and
        // device data 24. Check-in therefore holds three offsets in its own list (4, 12 and 20
        // seconds), while the other three tables get one each.
        Shared.sTableCheckInData.mAutoRefreshTimeList.add(wSyncroDelaySec);
        wSyncroDelaySec=wSyncroDelaySec+4;
        Shared.sTableActionData.mAutoRefreshTimeList.add(wSyncroDelaySec);
        wSyncroDelaySec=wSyncroDelaySec+4;
        Shared.sTableCheckInData.mAutoRefreshTimeList.add(wSyncroDelaySec);
        wSyncroDelaySec=wSyncroDelaySec+4;
        Shared.sTableLicenseData.mAutoRefreshTimeList.add(wSyncroDelaySec);
        wSyncroDelaySec=wSyncroDelaySec+4;
        Shared.sTableCheckInData.mAutoRefreshTimeList.add(wSyncroDelaySec);
        wSyncroDelaySec=wSyncroDelaySec+4;
        Shared.sTableDeviceData.mAutoRefreshTimeList.add(wSyncroDelaySec);

        // The limit is the last value the counter reached, 24 here. Because it reads the running
        // counter, inserting another +4 step and add call above moves the limit along with it.
        mTableDriver.mTimeAutoRefreshLimit = wSyncroDelaySec;
    }

    /**
     * Unlike Preset, Reset does not call the base class or rebuild tables; it only rewrites the
     * driver's target and the API instance, so the Shared tables built by Preset stay as they are.
     * The port arrives here as an Integer, not the String that Preset takes.
     */
    public void Reset(String pServerAddress, Integer pServerPort,String pApiInstance)
    {
        mTableDriver.mSyncServerAddress = pServerAddress;
        // The fixed address gets the same value as the address, since Reset has no separate
        // parameter for it.
        mTableDriver.mSyncServerFixedAddress = pServerAddress;
        mTableDriver.mSyncServerPort = pServerPort;
        mDatabaseClient.mApiInstance = pApiInstance;
    }

    public void RefreshFareDetails()
    {
        TcnTableJson wTcnTableJson;
        // Aggiorna il dettaglio di ogni tariffa presente nella tabella master
        for (int i = 0; i< Shared.sTableFareDataMaster.GetRecordCount(); i++)
        {
            // Builds one throwaway table per master record, using the fare resource with a file
            // suffix taken from that record's fIndex field. For a master of three records with
            // fIndex 1, 2 and 3, three tables with suffixes 1, 2 and 3 are created and refreshed
            // in turn. An empty master makes the loop do nothing, and the record count is read
            // again on every pass.
            wTcnTableJson=new TcnTableJson(mDatabaseClient, RESOURCE_FARE_DATA_FILEPATH,RESOURCE_FARE_DATA_FILENAME, "data", RESOURCE_FARE_DATA_NAME, TcnTable.TcnSyncroTableType.tjttFileSyncro);
            wTcnTableJson.FileSetSuffix(Shared.sTableFareDataMaster.GetAsString(i,"fIndex"));
            // The flag is set before DoRefresh so it is in place when the refresh runs. The local
            // table is dropped at the end of each iteration.
            wTcnTableJson.mRemoveAfterSyncro=true;
            wTcnTableJson.DoRefresh();
        }
    }

    @Override
    public String ShowRecord()
    {
        String wInfo;

        // The header shows the server address, port and welcome message only when the driver
        // status tests as tdtsPresetted; otherwise it is a single Unconnected line.
        wInfo=(mTableDriver.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted)?"TcnDriverFormio Connected: "+mTableDriver.mSyncServerAddress+":"+mTableDriver.mSyncServerPort+"\n"+mTableDriver.mSyncServerWelcomeMessage+"\n":"TcnDriverFormio Unconnected\n");
        // This is the same buffer count that GetBufferCounter returns.
        wInfo+="Database Client Buffer: "+String.valueOf(mTableDriver.AsyncTestSyncroBufferFile())+"\n";
        wInfo+="Table List Counter: "+Integer.toString(mDatabaseClient.mMainTableList.size())+"\n";

        for(int i=0;i<mDatabaseClient.mMainTableList.size();i++)
        {
            // Only tables of type tjttFileSyncro or tjttSyncro get a line, so the Table List
            // Counter above can exceed the number of lines listed.
            if (mDatabaseClient.mMainTableList.get(i).mSyncroTableType == TcnTableJson.TcnSyncroTableType.tjttFileSyncro || mDatabaseClient.mMainTableList.get(i).mSyncroTableType == TcnTableJson.TcnSyncroTableType.tjttSyncro )
            {
                // Each line gives the query path, the record count in brackets, mRecordIndex in
                // parentheses and the file suffix in braces. A table holding 12 records,
                // positioned at index 3, with suffix 7 prints as its path followed by [12] (3)
                // {7}.
                wInfo+=mDatabaseClient.mMainTableList.get(i).mFormioQueryPath+" ["+Integer.toString(mDatabaseClient.mMainTableList.get(i).GetRecordCount())+"] ("+mDatabaseClient.mMainTableList.get(i).mRecordIndex+") {"+mDatabaseClient.mMainTableList.get(i).FileGetSuffix()+"}"+"\n";
            }
        }
        return wInfo;
    }

    @Override
    public int GetBufferCounter()
    {
        return mTableDriver.AsyncTestSyncroBufferFile();
    }
    @Override
    public void DeleteBufferFiles()
    {
        // Deletion goes through the table driver and does not touch the Shared table objects
        // themselves.
        mTableDriver.AsyncDeleteSyncroBufferFiles();
    }
}
