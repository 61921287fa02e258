/*
 * Drives a Bluetooth printer through a vendor printer API, connecting in stages over repeated
 * connection tests. The first DoConnection call only creates the service. The second looks up the
 * device, connects and opens the driver object. Later calls, while both the service and the device
 * exist, only mark the model as connecting. The first two stages set mDoTestConnection again, so
 * the next base TestConnection moves on to the next stage. The handler marks the printer connected
 * only when the driver object exists. A lost connection clears the device, so the second stage
 * runs again. Only SendLine sends output.
 */
package solraren.library.printer;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zj.btsdk.BluetoothService;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.CustomPrinter;
import it.custom.printer.api.android.PrinterFont;

import solraren.library.android.generic.TcnApplication;

public
class TcnPrinterModelCTAPS
    extends TcnPrinterModelA
{

  CustomPrinter mCustomPrinter = null;
  BluetoothService mService = null;
  BluetoothDevice mDevice = null;

  PrinterFont fntPrinterNormal = new PrinterFont();

  public TcnPrinterModelCTAPS(TcnApplication aTcnApplication)
  {
    super(aTcnApplication);
    mNeedBluetooth = true;
  }

  private Handler MyHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      Log.d("CTAPILog", "MyHandler" + msg.what);
      switch (msg.what) {
        case 1: // state change
          switch(msg.arg1) {
            case 3: // connected
              if (mCustomPrinter != null)
                DoConnected();
              Log.d("CTAPILog", "MyHandlerConnected" + msg.what);
              return true;
          }
          break;
        case 3: // write done
          Log.d("CTAPILog", "MyHandleEndPrint" + msg.what);
          break;
        case 5: // connection lost
          // Clearing mDevice sends the next DoConnection back to the lookup-and-connect stage.
          // mCustomPrinter keeps the old driver object until that stage replaces it.
          mDevice = null;
          DoUnconnected("Lost");
          Log.d("CTAPILog", "MyHandlerLost" + msg.what);
          break;
        case 6: // unable to connect
          DoUnconnected("Unable");
          Log.d("CTAPILog", "MyHandlerUnable" + msg.what);
          break;
      }

      return true;
    }
  });

  public void
  DoPreset()
  {
    super.DoPreset();
  }

  public void
  DoConnection()
  {
    Log.d("CTAPILog", "DoConnection");
    if (mService == null) {
      mService = new BluetoothService(mTcnApplication.mActivity, MyHandler);
      mDoTestConnection = true;
      Log.d("CTAPILog", "DoConnection1");
    }
    else if (mDevice == null) {
      mDevice = mService.getDevByMac(mPrinterAddress);
      mService.connect(mDevice);
      try {
        mCustomPrinter = (new CustomAndroidAPI()).getPrinterDriverBT(mDevice);
      } catch (CustomException e) {
        DoUnconnected("");
        e.printStackTrace();
      }
      mDoTestConnection = true;
      Log.d("CTAPILog", "DoConnection2");
    }
    else {
      super.DoConnection();
      Log.d("CTAPILog", "DoConnectionDone");
    }
  }

  @Override
  public boolean TestConnected() {
    // This branch only logs; the result is the base mConnected flag.
    if (!mConnected && mCustomPrinter != null) {
      Log.d("CTAPILog", "Destroyed");
    }
    boolean Result = super.TestConnected();
    if (Result) {
      Log.d("CTAPILog", "TestConnected");
    }
    else {
      Log.d("CTAPILog", "TestUnconnected");
    }
    return Result;
  }

  @Override
  public void SendCTRL(String aCtrl) {

  }

  @Override
  public void SendLine(String aLine) {
    try {
      // printText appends no newline here. It needs the driver object from the second DoConnection
      // stage.
      mCustomPrinter.printText(aLine, this.fntPrinterNormal);
    } catch (CustomException e) {
      DoUnconnected("");
      e.printStackTrace();
    }
  }

  @Override
  public void SendBarcode(String aBarcode) {

  }
}
