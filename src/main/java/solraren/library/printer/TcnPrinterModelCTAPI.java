/*
 * Drives a Bluetooth printer through a vendor printer API, using a Bluetooth service only to
 * report connection state. DoConnection creates the adapter, device and service as needed, starts
 * a connect, then opens the printer driver object. The handler marks the printer connected only
 * once that driver object exists. TestConnected is overridden to mean the driver object exists, so
 * the base TestConnection stops starting connections once it is created. Font settings from
 * SendCTRL persist in one PrinterFont that SendLine uses, and every API failure is reported as
 * unconnected.
 */
package solraren.library.printer;

import android.bluetooth.BluetoothAdapter;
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
class TcnPrinterModelCTAPI
  extends TcnPrinterModelA
{
  CustomPrinter mCustomPrinter = null;
  BluetoothAdapter mBluetoothAdapter = null;
  BluetoothDevice mbtDevice = null;
  BluetoothService mbtService = null;
  /**
   * Shared font state: each SendCTRL changes only the properties it names, and every later
   * SendLine prints with them.
   */
  PrinterFont fntPrinterNormal = new PrinterFont();

  public TcnPrinterModelCTAPI(TcnApplication aTcnApplication)
  {
    super(aTcnApplication);
    mNeedBluetooth = true;
  }

  private Handler MyHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      Log.d("CTAPILog", "MyHandler");
      switch(msg.what) {
        case 1: // state change
          switch(msg.arg1) {
            case 3: // connected
              // A connected state without a driver object, because its creation failed, leaves
              // mConnected false.
              if (mCustomPrinter != null)
                DoConnected();
              return true;
          }
          break;
        case 5: // connection lost
          // Dropping the driver object makes TestConnected false again, so a later requested test
          // runs DoConnection again.
          mCustomPrinter = null;
          DoUnconnected("Lost");
          break;
        case 6: // unable to connect
          DoUnconnected("Unable");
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
    if (mBluetoothAdapter == null) {
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    if (mbtDevice == null){
      // getRemoteDevice throws IllegalArgumentException when mPrinterAddress is not a valid
      // Bluetooth address.
      mbtDevice = mBluetoothAdapter.getRemoteDevice(mPrinterAddress);
    }
    if (mbtService == null) {
      mbtService = new BluetoothService(mTcnApplication.mActivity, MyHandler);
    }

    // super.DoConnection is not called, so mConnecting stays false throughout.
    mbtService.connect(mbtDevice);
    if (mCustomPrinter == null) {
      try {
        // On failure mCustomPrinter stays null, so TestConnected stays false and the next
        // requested test tries again.
        mCustomPrinter = (new CustomAndroidAPI()).getPrinterDriverBT(mbtDevice);
        mCustomPrinter.setWriteTimeout(100);
        mCustomPrinter.setReadTimeout(100);
      } catch (CustomException e) {
        DoUnconnected("");
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean TestConnected() {
    Log.d("CTAPILog", "TestConnected1");
    return mCustomPrinter != null;
  }

  @Override
  public void SendCTRL(String aCtrl) {
    try {
    // The tags are applied in order, so for a conflicting pair the later check wins. A
    // CustomException from any setter skips the remaining tags and marks the printer unconnected.
    if (aCtrl.contains("[B0]")) {
      fntPrinterNormal.setEmphasized(false);
    }
    if (aCtrl.contains("[B1]")) {
      fntPrinterNormal.setEmphasized(true);
    }
    if (aCtrl.contains("[J0]")) {
      fntPrinterNormal.setJustification(0);
    }
    if (aCtrl.contains("[J1]")) {
      fntPrinterNormal.setJustification(1);
    }
    if (aCtrl.contains("[J2]")) {
      fntPrinterNormal.setJustification(2);
    }
    if (aCtrl.contains("[W1]")) {
      fntPrinterNormal.setCharWidth(0);
    }
    if (aCtrl.contains("[W2]")) {
      fntPrinterNormal.setCharWidth(1);
    }
    if (aCtrl.contains("[H1]")) {
      fntPrinterNormal.setCharHeight(0);
    }
    if (aCtrl.contains("[H2]")) {
      fntPrinterNormal.setCharHeight(1);
    }
    } catch (CustomException e) {
      DoUnconnected("");
      e.printStackTrace();
    }
  }

  @Override
  public void SendLine(String aLine) {
    try {
      // Needs the driver object from DoConnection; only CustomException is caught here.
      mCustomPrinter.printTextLF(aLine, this.fntPrinterNormal);
    } catch (CustomException e) {
      DoUnconnected("");
      e.printStackTrace();
    }
  }

  @Override
  public void SendBarcode(String aBarcode) {
    PrinterFont fntPrinterBarcodeHRI = new PrinterFont();
    try {
      // The numeric barcode arguments go to the API unchanged. The value is then printed as text
      // below the barcode with justification 1, in a fresh font rather than the shared one.
      mCustomPrinter.printBarcode(aBarcode,
          -4,
          0,
          -1, 2, 150);
      fntPrinterBarcodeHRI.setJustification(1);
      mCustomPrinter.printTextLF(aBarcode, fntPrinterBarcodeHRI);
    } catch (CustomException e) {
      DoUnconnected("");
      e.printStackTrace();
    }
  }

}
