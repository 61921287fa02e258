/*
 * Drives a Bluetooth receipt printer through a Bluetooth service library by writing raw command
 * bytes. DoConnection creates the service, looks up the device by address and starts connecting.
 * The handler turns the service's state messages into DoConnected or DoUnconnected. SendCTRL keeps
 * the last mode, alignment and underline bytes it wrote and sends only the commands whose value
 * changes. All send methods need the service that DoConnection creates.
 */
package solraren.library.printer;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

import solraren.library.android.generic.TcnApplication;

public
class TcnPrinterModelBT58M
    extends TcnPrinterModelA
{

  BluetoothService mBT58M = null;
  BluetoothDevice mDevice = null;

  /**
   * Last arguments written for print mode, alignment and underline, starting at 0. SendCTRL
   * compares new values against them, so unchanged settings are not sent again.
   */
  private byte Esc21 = 0;
  private byte Esc61 = 0;
  private byte Esc2D = 0;

  private Handler MyHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      switch(msg.what) {
        case 1: // state change
          // Only arg1 == 3 is acted on; other state changes reach return true without any action.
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

  public TcnPrinterModelBT58M(TcnApplication aTcnApplication)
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
    if (mBT58M == null) {
      mBT58M = new BluetoothService(mTcnApplication.mActivity, MyHandler);
    }
    if (mDevice == null){
      mDevice = mBT58M.getDevByMac(mPrinterAddress);
    }
    // mBT58M is non-null here. If the address lookup returns null, no connect starts, mConnecting
    // stays false and the next attempt repeats the lookup.
    if (mBT58M != null && mDevice != null) {
      super.DoConnection();
      mBT58M.connect(mDevice);
    }
  }


  public void
  SendCTRL(String aCtrl)
  {
    byte cmd3[] = new byte[3];
    byte LEsc21 = Esc21;
    byte LEsc61 = Esc61;
    byte LEsc2D = Esc2D;

    // Each tag pair sets or clears one bit of the print-mode byte. When both tags of a pair
    // appear, the later check wins, e.g. "[B0][B1]" leaves bit 0x08 set.
    if (aCtrl.contains("[C1]")) LEsc21 &= ~0x01;
    if (aCtrl.contains("[C2]")) LEsc21 |=  0x01;

    if (aCtrl.contains("[B0]")) LEsc21 &= ~0x08;
    if (aCtrl.contains("[B1]")) LEsc21 |=  0x08;

    if (aCtrl.contains("[H1]")) LEsc21 &= ~0x10;
    if (aCtrl.contains("[H2]")) LEsc21 |=  0x10;

    if (aCtrl.contains("[W1]")) LEsc21 &= ~0x20;
    if (aCtrl.contains("[W2]")) LEsc21 |=  0x20;

    // The command is written only when the byte changed, e.g. with Esc21 at 0x00, "[B1][W2]" makes
    // LEsc21 0x28 and sends one 3-byte command.
    if (LEsc21 != Esc21) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x21;  // print mode
      cmd3[2] = LEsc21;
      Esc21 = LEsc21;
      mBT58M.write(cmd3);
    }

    // Alignment and underline take whole values. The checks run in order 0, 1, 2, so the highest
    // tag present wins.
    if (aCtrl.contains("[J0]")) LEsc61 = 0x00;
    if (aCtrl.contains("[J1]")) LEsc61 = 0x01;
    if (aCtrl.contains("[J2]")) LEsc61 = 0x02;

    if (LEsc61 != Esc61) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x61;  // align
      cmd3[2] = LEsc61;
      Esc61 = LEsc61;
      mBT58M.write(cmd3);
    }

    if (aCtrl.contains("[U0]")) LEsc2D = 0x00;
    if (aCtrl.contains("[U1]")) LEsc2D = 0x01;
    if (aCtrl.contains("[U2]")) LEsc2D = 0x02;

    if (LEsc2D != Esc2D) {
      cmd3[0] = 0x1B;
      cmd3[1] = 0x2D;  // underline
      cmd3[2] = LEsc2D;
      Esc2D = LEsc2D;
      mBT58M.write(cmd3);
    }
  }

  public void
  SendLine(String aLine)
  {
    // The library encodes the text with the GBK charset, and a newline is appended.
    mBT58M.sendMessage(aLine + "\n", "GBK");
  }

  public void
  SendBarcode(String aBarcode)
  {
    byte cmdh[] = new byte[3];
    byte cmdb[] = new byte[3 + 16 + 1];

    cmdh[0] = 0x1D;
    cmdh[1] = 0x68; //set barcode height
    cmdh[2] = 127;
    mBT58M.write(cmdh);

    cmdh[0] = 0x1D;
    cmdh[1] = 0x48; //text position
    cmdh[2] = 0x02;
    mBT58M.write(cmdh);

    cmdh[0] = 0x1D;
    cmdh[1] = 0x77; //barcode w
    cmdh[2] = 0x05;
    mBT58M.write(cmdh);

    cmdb[0] = 0x1D;
    cmdb[1] = 0x6B;
    cmdb[2] = 0x46; //barcode type
    cmdb[3] = 0x0C; // my usual lenght

    // Uses the platform default charset. aBarcode must yield at least 12 bytes, because exactly 12
    // are copied after the four header bytes.
    byte[] byteData = aBarcode.getBytes();
    for (int i = 0; i < 12; i++) {
      cmdb[i + 4] = byteData[i];
    }
    mBT58M.write(cmdb);
  }

}
