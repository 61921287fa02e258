/*
 * Ties a JSON in-memory database to a table sync driver for an Activity. Preset creates the
 * database client from the token and password, roots its files in the app's private "database"
 * directory, and builds a driver from the host and port split out of aAddressPort, with 8080 as
 * the second argument to the port lookup. The driver is attached to the database and started; when
 * it reports a sync server connection, the anonymous subclass asks the database to run its table
 * presets. DeleteBufferFiles does nothing, GetBufferCounter returns 0 and ShowRecord returns an
 * empty string.
 */
package solraren.library.tcpipclient;

import android.app.Activity;
import android.content.Context;

import solraren.library.memdatabase.TcnDatabaseJson;
import solraren.library.memdatabase.TcnDriverTableJsonFormio;
import solraren.library.utility.TcnNetwork;

public class TcnTcpIpHttpClientFormio {

    public Activity mActivity;
    public TcnDriverTableJsonFormio mTableDriver;
    public TcnDatabaseJson          mDatabaseClient;

    public void DeleteBufferFiles()
    {
    }
    public int GetBufferCounter()
    {
        return 0;
    }
    public String ShowRecord()
    {
        String lReturn = "";
        return lReturn;
    }
    public TcnTcpIpHttpClientFormio(Activity aActivity)
    {
        mActivity = aActivity;
    }

    public void Preset(String aAddressPort, String aToken, String aUserPassword, String aUserName)
    {
        mDatabaseClient = new TcnDatabaseJson(aToken, aUserPassword);
        // The database files go under the application's private storage, obtained through the
        // Activity passed to the constructor.
        mDatabaseClient.mFilesRootPath = mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mTableDriver  = new TcnDriverTableJsonFormio(
                mDatabaseClient,
                TcnNetwork.TcnGetAddressFromAddressPort(aAddressPort),
                TcnNetwork.TcnGetPortFromAddressPort(aAddressPort, 8080),
                "",
                aUserName)
        {
            @Override
            protected void OnSyncServerConnected(String aTableId) {
                super.OnSyncServerConnected(aTableId);
                // The outer instance's database is used here, reached through the qualified this.
                TcnTcpIpHttpClientFormio.this.mDatabaseClient.TablesDoPreset();
            }

            @Override
            protected void OnSyncServerPresetted(String aTableId) {
                super.OnSyncServerPresetted(aTableId);
            }

            @Override
            protected void OnSyncServerDisconnected(String aTableId) {
                super.OnSyncServerDisconnected(aTableId);
            }
        };

        // The driver is attached to the database before StartClient, so it is in place before the
        // client starts.
        mDatabaseClient.SetSyncDriver(mTableDriver);
        mTableDriver.StartClient(1);

    }

}
