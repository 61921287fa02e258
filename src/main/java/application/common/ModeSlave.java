/*
 * Runs the device as a slave that synchronises its database with a server through a
 * TcnTableDriverFio. Preset creates the driver, resets shared state, creates any missing
 * peripheral drivers and starts the client. The driver callbacks then set SlaveModeStatusCounter
 * to 0. Execute acts as a step machine on that counter: it runs a one-time setup, then resyncs
 * check-in data periodically.
 */
package application.common;

import java.util.Map;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;
import solraren.library.memdatabase.TcnTableDriverFio;
import solraren.library.utility.TcnNetwork;

public class ModeSlave {

    public TcnTableDriverFio SlaveModeSyncroDriver;

    /**
     * Starts at -1, which no case in Execute matches, so Execute does nothing until
     * OnSyncServerPresetted sets it to 0.
     */
    int SlaveModeStatusCounter = -1;
    int SlaveModeStatusTimer = 0;

    public ModeSlave(){
    }

    public void Preset(){
        SlaveModeSyncroDriver = new TcnTableDriverFio(Shared.mainDatabase,"230.1.2.3",4444,5555,"ParcareFormioWebServerTest",3001){
            @Override
            protected void OnSyncServerConnected(String server) {
                // Stores the server's last octet in row 0; Preset later reads this value back and
                // passes it to StartClient, so the next start reuses the last paired server.
                Shared.TableDataDeviceStatus.SetAsString(0,"PairedServerIp",TcnNetwork.TcnGetLastOctet(server),true,true);

                SlaveModeSyncroDriver.DoSyncFolder("LiveDire/ConfDire");
                SlaveModeSyncroDriver.DoSyncFolder("LiveDire/UserDire");
                SlaveModeSyncroDriver.DoSyncFile(Shared.TableDataCheckIn);
                SlaveModeSyncroDriver.DoSyncFile(Shared.TableDataDeviceStatus);
                SlaveModeSyncroDriver.DoGetMasterInfo();
                super.OnSyncServerConnected(server);
            }

            @Override
            protected void OnSyncServerDisconnected(String server) {
                super.OnSyncServerDisconnected(server);
            }

            @Override
            protected void OnSyncServerPresetted(String server) {
                SlaveModeStatusCounter = 0;
                super.OnSyncServerPresetted(server);
            }

            @Override
            protected void AsyncGetInfoResult(Map<String, String> jField) {
                // CustomerCode is overwritten only when the key is present; the log line below
                // runs either way and may print null.
                if(jField.get("InstanceCustomerCode") != null)  Shared.CustomerCode = jField.get("InstanceCustomerCode");
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncGetInfoResult:"+jField.get("InstanceCustomerCode"));
            }
        };

        // The sync driver is attached to the database before CloseAll.
        Shared.mainDatabase.SetSyncDriver(SlaveModeSyncroDriver);

        Shared.mainDatabase.CloseAll();

        Shared.DrawerOpen = false;
        TcnApplication.ApplicationDemoStatus = false;
        Shared.LicenseDaysToExpiration = -1;

        // Each peripheral driver is created only when null, so calling Preset again keeps the
        // existing drivers.
        if(Shared.mTcnPrinterDriver == null || Shared.mParcareDocumentDriver == null) Shared.PresetPrinters();
        if(Shared.mTcnDisplayDriver == null) Shared.PresetDisplays();
        if(Shared.mTcnRegisterDriver == null) Shared.PresetRegisters();
        if(Shared.mTcnScannerDriver == null) Shared.PresetScanners();
        if(Shared.mSmsDriver == null) Shared.PresetSms();

        // application level of a slave device
        Shared.mTcnApplication.SetApplicationLevel(8);

        // The check-in table's suffix is set before StartClient, because both the connect handler
        // and Execute sync this table.
        Shared.TableDataCheckIn.SetFileSuffix("000000");
        int secondaryServer = Shared.TableDataDeviceStatus.GetAsInteger(0,"PairedServerIp",0);
        SlaveModeSyncroDriver.StartClient(secondaryServer);
    }

    public void Execute(){
        switch (SlaveModeStatusCounter){
            case 0:
                Shared.mainDatabase.CloseAll();
                Shared.CheckFares();
                Shared.CheckDrawer();
                Shared.CheckUser();
                Shared.WelcomeObj.Show();
                SlaveModeStatusCounter++;
                break;

            // Counts calls to Execute and syncs check-in data on every fifth call, for example on
            // calls 5 and 10, and only while connected; while disconnected that tick is skipped
            // and the count starts over.
            case 1:
                SlaveModeStatusTimer++;
                if (SlaveModeStatusTimer >= 5) {
                    SlaveModeStatusTimer = 0;
                    if(SlaveModeSyncroDriver.Connected){
                        TcnDebugger.TcnDebuggerLog("SlaveDeviceClass", "DoSyncFileCheckIn");
                        SlaveModeSyncroDriver.DoSyncFile(Shared.TableDataCheckIn);
                    }
                }
                break;

            // If the counter holds 99, this case restores application level 8 once and moves to
            // 100, which no case matches, so Execute then idles.
            case 99:
                Shared.mTcnApplication.SetApplicationLevel(8);
                SlaveModeStatusCounter++;
                break;
        }
    }
}
