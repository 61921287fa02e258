/*
 * Holds the connection state shared by every printer model and runs the common connection flow,
 * which is gated on Bluetooth. Preset splits the id, then either reports an error or calls the
 * subclass hook DoPreset. TestConnection starts DoConnection only when the model is not
 * connecting, not connected and a test was requested. It clears that request, so each request
 * leads to one attempt. Subclasses report outcomes through DoConnected and DoUnconnected, which
 * also set the application's printer-error flag.
 */
package solraren.library.printer;

import android.util.Log;

import solraren.library.android.generic.TcnApplication;

public abstract
class TcnPrinterModelA
{

  TcnApplication mTcnApplication;

  boolean mNeedBluetooth = false;
  boolean mConnecting = false;
  boolean mConnected = false;
  String mPrinterModel = "";
  String mPrinterAddress = "";
  String mPrinterId = ""; //contain the above two
  boolean mDoTestConnection = true;

  public TcnPrinterModelA(TcnApplication aTcnApplication)
  {
    mTcnApplication = aTcnApplication;
  }

  public void
  Preset(String aPrinterId)
  {
    mPrinterId = aPrinterId;
    // The id is a six-character model prefix followed by the address, e.g. "BT58M-X1" gives model
    // "BT58M-" and address "X1". An id shorter than six characters throws.
    mPrinterModel = aPrinterId.substring(0,6);
    mPrinterAddress = aPrinterId.substring(6);
    if (mNeedBluetooth && !mTcnApplication.IsBluetoothEnabled()) {
      DoUnconnected("NoBT");
    }
    else {
      DoPreset();
    }
  }

  public void
  DoPreset()
  {
    Log.d("PriDriver:", "Presetted");
  }

  void
  DoConnected()
  {
    mConnecting = false;
    mConnected = true;
    mTcnApplication.SetPrinterError(false);
    Log.d("PriDriver:", "Connected");
  }

  void
  DoUnconnected(String aMessage)
  {
    mConnecting = false;
    mConnected = false;
    mTcnApplication.SetPrinterError(true);
    Log.d("PriDriver:Unconnected>", aMessage);
  }

  void
  DoEndPrint()
  {

  }

  public void
  DoConnection()
  {
    mConnecting = true;
  }

  public boolean
  TestConnected()
  {
    return mConnected;
  }

  public void
  TestConnection()
  {
    if (mNeedBluetooth && !mTcnApplication.IsBluetoothEnabled()) {
      DoUnconnected("NoBT");
    }
    else {
      // Clearing mDoTestConnection means another attempt needs SetTestConnection(true) or a
      // subclass setting the flag again.
      if (!mConnecting && !TestConnected() && mDoTestConnection) {
        mDoTestConnection = false;
        Log.d("PriDriver:", "DoTest");
        DoConnection();
      }
    }
  }

  public abstract void
  SendCTRL(String aCtrl);

  public abstract void
  SendLine(String aLine);

  public abstract void
  SendBarcode(String aBarcode);

  public void
  SendEod()
  {

  }



}
