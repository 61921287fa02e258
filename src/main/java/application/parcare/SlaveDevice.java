/*
 * Runs this device as a sync client of a server and drives its startup sequence from a timer. The
 * constructor registers the sync driver with the shared database, resets shared state and presets
 * any peripheral driver that is still null. Start then connects using the server counter stored in
 * the config table. When the server connects, the last part of its address is saved and three
 * folders are synced. Once sync is presetted, the status counter drops to 0, so the next Timer
 * call reloads tables, runs the checks and shows the welcome screen.
 */
package application.parcare;

import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.memdatabase.TcnTableDriverFio;

public class SlaveDevice {


    //region Members
    int SlaveDeviceStatusCounter = -1;
    TcnTableDriverFio SyncroDriver = new TcnTableDriverFio(Shared.mainDatabase) {
        @Override
        protected void OnSyncServerConnected(String aAddress) {
            // split takes a regex, so the dot must be escaped. A dotted IPv4 address gives four
            // parts, and the fourth is what Start later reads back as an integer.
            String[] lAd = aAddress.split("\\.");
            // Addresses with fewer than four dot-separated parts leave the stored counter
            // unchanged.
            if (lAd.length > 3) {
                Shared.TableConfAppMode.SetAsString(0, "ServerIpCounter", lAd[3], true, true);
            }
            this.DoSyncFolder("LiveDire/ConfDire");
            this.DoSyncFolder("LiveDire/UserDire");
            this.DoSyncFolder("LiveDire/DataDire");
        }

        @Override
        protected void OnSyncServerDisconnected(String aAddress) {
        }

        @Override
        protected void OnSyncPresetted(String aAddress) {
            // Arms Timer's step 0 on its next tick.
            SlaveDeviceStatusCounter = 0;
        }
    };
    //endregion

    //region Constructor
    public SlaveDevice() {
        Shared.mainDatabase.SetSyncDriver(SyncroDriver);
        TcnMemDatabase.DeviceId = "999999";
        Shared.mainDatabase.CloseAll();
        Shared.DrawerOpen = false;
        Shared.DemoStatus = false;
        Shared.LicenseDaysToExpiration = -1;

        if (Shared.mTcnPrinterDriver == null || Shared.mParcareDocumentDriver == null)
            Shared.PresetPrinters();
        if (Shared.mTcnDisplayDriver == null)
            Shared.PresetDisplays();
        if (Shared.mTcnRegisterDriver == null)
            Shared.PresetRegisters();
        if (Shared.mTcnScannerDriver == null)
            Shared.PresetScanners();
        if (Shared.mSmsDriver == null)
            Shared.PresetSms();

        Shared.SetApplicationLevel(8);
    }
    //endregion

    //region Controls
    public void Start() {
        Shared.TableDataCheckIn.SetFileSuffix("000000");
        // Falls back to 0 when no ServerIpCounter has been stored yet.
        SyncroDriver.StartClient(Shared.TableConfAppMode.GetAsInteger(0, "ServerIpCounter", 0));
    }

    void Timer() {
        switch (SlaveDeviceStatusCounter) {
            case 0:
                Shared.mainDatabase.CloseAll();
                // Check results are not acted upon
                Shared.CheckFares();
                Shared.CheckDrawer();
                Shared.CheckUser();
                Shared.WelcomeObj.Show();
                SlaveDeviceStatusCounter++;
                break;
            case 99:
                Shared.SetApplicationLevel(8);
                SlaveDeviceStatusCounter++;
                break;
        }

    }

    //endregion


    public static void SlaveCheckinTablePreset() {
        // Resets the config table to a single ApplicationMode record with value 2 and saves it.
        Shared.TableConfAppMode.ClearRecords(false);
        Shared.TableConfAppMode.AddRecord("ApplicationMode", String.valueOf(2), true);
        Shared.TableConfAppMode.Save();
    }


}
