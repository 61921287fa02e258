/*
 * Shows the slave-device screen and runs a sync client that keeps the shared main database in step
 * with a paired server. Preset builds the sync driver, resets shared state and creates any missing
 * peripheral drivers. Start uses that driver, so Preset must run first; Start reads the stored
 * paired-server value and starts the client. When the driver's connect callback fires, it requests
 * the configuration and user folders, the check-in and device-status tables and the master info.
 * The presetted callback arms Timer, a small state machine that does one-time setup and then
 * re-syncs the check-in table periodically.
 */
package application.slavedevice;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.util.Map;

import solraren.library.debugger.TcnDebugger;
import solraren.library.memdatabase.TcnTableDriverFio;
import solraren.library.utility.TcnNetwork;

public class SlaveDeviceClass
{
    /**
     * State of the Timer machine. While it is -1, no case matches and Timer does nothing.
     * OnSyncServerPresetted sets it to 0, case 0 moves it to 1, and case 99 moves it to 100, which
     * again matches no case.
     */
    int SlaveDeviceStatusCounter = -1;
    /**
     * Counts Timer calls while in state 1 and is reset to 0 on reaching 5.
     */
    int SlaveDeviceStatusTimer = 0;

    RelativeLayout LayoutMain;
    /**
     * Null until Preset assigns it. Start and Timer dereference it, so calling either before
     * Preset throws a NullPointerException.
     */
    public TcnTableDriverFio SyncroDriver;


    public SlaveDeviceClass() //constructor
    {
        LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.slavedevice_Layout_Main);
        LayoutMain.setVisibility(View.GONE);

        Button button = (Button)Shared.mActivity.findViewById(R.id.slavedevice_Button_SwitchOnWiFi);
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Only looks up the id of a configured network by that name and logs it;
                        // Wi-Fi state is not changed.
                        int number = TcnNetwork.TcnGetExistingNetworkID(Shared.mActivity.getApplicationContext(),"ELLETI");
                        Log.d("NetId", String.valueOf(number)) ;
                    }
                }
        );

        button = (Button)Shared.mActivity.findViewById(R.id.slavedevice_Button_SwitchOffWiFi);
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                }
        );
    } //EOM SlaveDeviceClass


    public void Hide()
    {
        LayoutMain.setVisibility(View.GONE);
    } //EOM Hide


    public void Show()
    {
        // Hides every other screen first, so only this layout remains visible.
        Shared.HideAll();

        LayoutMain.setVisibility(View.VISIBLE);
    } //EOM Show


    public void Preset() {

        SyncroDriver = new TcnTableDriverFio(Shared.mainDatabase) {
            @Override
            protected void OnSyncServerConnected(String serverIp)
            {
                // Saves the value TcnGetLastOctet returns for the server address in row 0 of the
                // device-status table. Start later reads the same cell back as an integer to
                // reconnect.
                Shared.TableDataDeviceStatus.SetAsString(0, "PairedServerIp", TcnNetwork.TcnGetLastOctet(serverIp), true, true);

                // All sync requests are issued in this order before the base handler runs.
                SyncroDriver.DoSyncFolder("LiveDire/ConfDire");

                SyncroDriver.DoSyncFolder("LiveDire/UserDire");

                SyncroDriver.DoSyncFile(Shared.TableDataCheckIn);

                SyncroDriver.DoSyncFile(Shared.TableDataDeviceStatus);

                SyncroDriver.DoGetMasterInfo();

                super.OnSyncServerConnected(serverIp);
            }

            @Override
            protected void OnSyncServerDisconnected(String serverIp)
            {
                super.OnSyncServerDisconnected(serverIp);
            }

            @Override
            protected void OnSyncServerPresetted(String serverIp) {

                // Arms the state machine, so the next Timer call runs the one-time setup in case
                // 0.
                SlaveDeviceStatusCounter = 0;

                super.OnSyncServerPresetted(serverIp);
            }

            @Override
            protected void AsyncGetInfoResult(Map<String, String> mapInfos) {
                // The guard keeps a reply without the key from overwriting CustomerCode with null.
                // The log line below still records the value, even when it is null.
                if(mapInfos.get("InstanceCustomerCode") != null)
                {
                    Shared.CustomerCode = mapInfos.get("InstanceCustomerCode");
                }

                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio", "AsyncGetInfoResult:"+mapInfos.get("InstanceCustomerCode"));
            }
        };

        // The driver is registered with the database before CloseAll runs.
        Shared.mainDatabase.SetSyncDriver(SyncroDriver);

        Shared.mainDatabase.CloseAll();

        Shared.DrawerOpen = false;

        Shared.DemoStatus = false;
        Shared.LicenseDaysToExpiration = -1;

        // Each preset runs only while its driver is still null, so repeated Preset calls keep
        // drivers that already exist. Printers are rebuilt if either of the two printer drivers is
        // missing.
        if(Shared.mTcnPrinterDriver == null || Shared.mParcareDocumentDriver == null)
        {
            Shared.PresetPrinters();
        }

        if(Shared.mTcnDisplayDriver == null)
        {
            Shared.PresetDisplays();
        }

        if(Shared.mTcnRegisterDriver == null)
        {
            Shared.PresetRegisters();
        }

        if(Shared.mTcnScannerDriver == null)
        {
            Shared.PresetScanners();
        }

        if(Shared.mSmsDriver == null)
        {
            Shared.PresetSms();
        }

        Shared.SetApplicationLevel(8);

    } //EOM Preset


    public void Start()
    {

        Shared.TableDataCheckIn.SetFileSuffix("000000");

        // Falls back to 0 when the cell holds no value.
        int pairedServerIp = Shared.TableDataDeviceStatus.GetAsInteger(0, "PairedServerIp", 0);

        SyncroDriver.StartClient(pairedServerIp);

    } //EOM Start


    public void Timer()
    {

        switch(SlaveDeviceStatusCounter)
        {
            case 0:
                // Runs once, because the counter is incremented at the end of this case.
                Shared.mainDatabase.CloseAll();

                Shared.CheckFares();
                Shared.CheckDrawer();
                Shared.CheckUser();

                Shared.WelcomeObj.Show();

                SlaveDeviceStatusCounter++;
                break;

            case 1:
                SlaveDeviceStatusTimer++;
                // With the reset below, the check-in table is synced on every fifth call in this
                // state, e.g. calls 5, 10 and 15.
                if(SlaveDeviceStatusTimer >= 5) {
                    SlaveDeviceStatusTimer = 0;

                    // While disconnected, the tick is skipped, and the next attempt comes five
                    // calls later.
                    if (SyncroDriver.Connected == true)
                    {
                        TcnDebugger.TcnDebuggerLog("SlaveDeviceClass", "DoSyncFileCheckIn");

                        SyncroDriver.DoSyncFile(Shared.TableDataCheckIn);
                    }

                }
                break;

            // No code in this class sets the counter to 99.
            case 99:
                Shared.SetApplicationLevel(8);
                SlaveDeviceStatusCounter++;
                break;
        }

    } //EOM Timer


} //EOC SlaveDeviceClass
