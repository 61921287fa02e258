/*
 * Drives a Bluetooth receipt printer by writing raw command bytes through a Bluetooth service
 * library. It works like the BT58M model but sends UTF-8 text, uses a different barcode setup and
 * adds an end-of-document step. DoConnection creates the service, looks up the device by address
 * and connects. The handler maps state messages onto DoConnected and DoUnconnected. SendCTRL
 * caches the last mode, alignment and underline bytes it wrote and writes only those that change.
 * All send methods need the service that DoConnection creates.
 */
package solraren.library.printer;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

import java.nio.charset.Charset;

import solraren.library.android.generic.TcnApplication;

public
class TcnPrinterModelCTAPO
  extends TcnPrinterModelA
{

  BluetoothService mService = null;
  BluetoothDevice mDevice = null;

  /**
   * Cached command arguments, starting at 0; SendCTRL compares the new values against them.
   */
  private byte Esc21 = 0;
  private byte Esc61 = 0;
  private byte Esc2D = 0;

  private Handler MyHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      switch(msg.what) {
        case 1: // state change
          // Only arg1 == 3 is acted on; other states return true without any change.
          switch(msg.arg1) {
            case 3: // connected
              DoConnected();
              return true;
          }
          break;
        case 3: // write done
          DoEndPrint();
          break;
        case 5: // connection lost
          DoUnconnected("Lost");
          break;
        case 6: // unable to connect
          DoUnconnected("Unable");
          break;
      }

      return true;
    }
  });


  public TcnPrinterModelCTAPO(TcnApplication aTcnApplication)
  {
    super(aTcnApplication);
    mNeedBluetooth = true;
  }

  public void
  DoPreset()
  {
    super.DoPreset();
  }

  public void
  DoConnection()
  {
    if (mService == null) {
      mService = new BluetoothService(mTcnApplication.mActivity, MyHandler);
    }
    if (mDevice == null){
      mDevice = mService.getDevByMac(mPrinterAddress);
    }
    // If the lookup returns null, no connect starts, mConnecting stays false and mDevice stays
    // null, so the next attempt repeats the lookup.
    if (mService != null && mDevice != null) {
      super.DoConnection();
      mService.connect(mDevice);
    }
  }

  public void
  SendCTRL(String aCtrl)
  {
    byte cmd3[] = new byte[3];
    byte LEsc21 = Esc21;
    byte LEsc61 = Esc61;
    byte LEsc2D = Esc2D;

    // Bits of the print-mode byte, e.g. starting from 0x28, "[B0][H2]" gives 0x30 and one command
    // is written.
    if (aCtrl.contains("[C1]")) LEsc21 &= ~0x01;
    if (aCtrl.contains("[C2]")) LEsc21 |=  0x01;

    if (aCtrl.contains("[B0]")) LEsc21 &= ~0x08;
    if (aCtrl.contains("[B1]")) LEsc21 |=  0x08;

    if (aCtrl.contains("[H1]")) LEsc21 &= ~0x10;
    if (aCtrl.contains("[H2]")) LEsc21 |=  0x10;

    if (aCtrl.contains("[W1]")) LEsc21 &= ~0x20;
    if (aCtrl.contains("[W2]")) LEsc21 |=  0x20;

    if (LEsc21 != Esc21) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x21;  // print mode
      cmd3[2] = LEsc21;
      Esc21 = LEsc21;
      mService.write(cmd3);
    }

    // The checks run J0, J1, J2, so the last of them present wins, e.g. "[J2][J0]" gives 0x02.
    if (aCtrl.contains("[J0]")) LEsc61 = 0x00;
    if (aCtrl.contains("[J1]")) LEsc61 = 0x01;
    if (aCtrl.contains("[J2]")) LEsc61 = 0x02;

    if (LEsc61 != Esc61) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x61;  // align
      cmd3[2] = LEsc61;
      Esc61 = LEsc61;
      mService.write(cmd3);
    }

    if (aCtrl.contains("[U0]")) LEsc2D = 0x00;
    if (aCtrl.contains("[U1]")) LEsc2D = 0x01;
    if (aCtrl.contains("[U2]")) LEsc2D = 0x02;

    if (LEsc2D != Esc2D) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x2D;  // underline
      cmd3[2] = LEsc2D;
      Esc2D = LEsc2D;
      mService.write(cmd3);
    }
  }

  public void
  SendLine(String aLine)
  {
    // The text is encoded here as UTF-8 rather than by the library.
    byte[] m = (aLine + "\n").getBytes(Charset.forName("UTF-8"));
    mService.write(m);
  }

  @Override
  public void SendEod() {
    // Two newline writes come before the two-byte command in Taglio, in that order.
    String aLine = "\n";
    byte[] m = aLine.getBytes(Charset.forName("UTF-8"));
    mService.write(m);
    mService.write(m);
    byte[] Taglio = {0x1b, 0x69};
    mService.write(Taglio);
  }



  public void
  SendBarcode(String aBarcode)
  {
    byte cmdh[] = new byte[3];
    // The buffer holds exactly four header bytes plus 12 data bytes, so the whole array is the
    // command.
    byte cmdb[] = new byte[3 + 12 + 1];

    cmdh[0] = 0x1D;
    cmdh[1] = 0x68; //set barcode height
    cmdh[2] = 127;
    mService.write(cmdh);

    cmdh[0] = 0x1D;
    cmdh[1] = 0x66; //text font
    cmdh[2] = 0x00;
    mService.write(cmdh);

    cmdh[0] = 0x1D;
    cmdh[1] = 0x48; //text position
    cmdh[2] = 0x02;
    mService.write(cmdh);

    cmdh[0] = 0x1D;
    cmdh[1] = 0x77; //barcode w
    cmdh[2] = 0x02;
    mService.write(cmdh);

    cmdb[0] = 0x1D;
    cmdb[1] = 0x6B;
    cmdb[2] = 0x46; //barcode type
    cmdb[3] = 0x0C; // my usual lenght

    // aBarcode must encode to at least 12 UTF-8 bytes; any bytes past the twelfth are ignored.
    byte[] byteData = aBarcode.getBytes(Charset.forName("UTF-8"));
    for (int i = 0; i < 12; i++) {
      cmdb[i + 4] = byteData[i];
    }
    mService.write(cmdb);
  }

}
