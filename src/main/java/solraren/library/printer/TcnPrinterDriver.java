/*
 * Picks a printer model from an id prefix and lets a runnable drive that model's connection check.
 * Preset must be called first: it builds the model that matches the id. run then asks that model
 * to test its connection before calling the base run. CanPrint and SetTestConnection read and
 * write the model's shared flags. CanPrint returns false and the other two do nothing when no
 * model was built.
 */
package solraren.library.printer;

import android.util.Log;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnRunnable;

public
class TcnPrinterDriver
  extends TcnRunnable
{

  private boolean isRunning = true;

  public TcnPrinterModelA mPrinter = null;

  public void
  Preset(TcnApplication aTcnApplication, String aPrinterId)
  {
    // An empty id, or an id matching none of the four prefixes, leaves mPrinter as it was (null on
    // the first call). contains matches the prefix anywhere, but the model's Preset splits the id
    // at six characters, so the prefix must lead the id.
    if (!aPrinterId.equals("")) {
      if (aPrinterId.contains("ZQ110-")) {
        mPrinter = new TcnPrinterModelZQ110(aTcnApplication);
        mPrinter.Preset(aPrinterId);
      }
      else if (aPrinterId.contains("MYPRI-")) {
        mPrinter = new TcnPrinterModelCTAPI(aTcnApplication);
        mPrinter.Preset(aPrinterId);
      }
      else if (aPrinterId.contains("BT58M-")) {
        mPrinter = new TcnPrinterModelBT58M(aTcnApplication);
        mPrinter.Preset(aPrinterId);
      }
      else if (aPrinterId.contains("CPQ3X-")) {
        mPrinter = new TcnPrinterModelCTAPO(aTcnApplication);
        mPrinter.Preset(aPrinterId);
      }
    }
  }


  public boolean
  CanPrint()
  {
    return
        (mPrinter == null ? false : mPrinter.mConnected);
  }

  public void
  SetTestConnection(boolean aValue)
  {
    if (mPrinter != null) {
      mPrinter.mDoTestConnection = aValue;
    }
  }

  @Override
  public void
  run()
  {
    if (mPrinter != null) {
      mPrinter.TestConnection();
    }
    Log.d("PriDriver", "Running");
    super.run();
  }
}
