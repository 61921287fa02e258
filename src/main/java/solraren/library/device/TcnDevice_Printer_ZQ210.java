/*
 * Drives a printer over mTcnChannel with a different tag mapping from the other printer classes. J
 * and U tags are cached and sent on change as 0x1B 0x61 and 0x1B 0x2D. C and B tags send 0x1B 0x4D
 * and 0x1B 0x45 on every call that holds them. H and W tags set bits 0 and 4 of a value sent after
 * 0x1D 0x21 and cached in Esc21. Text goes out as UTF-8 lines, PrinterTxEod feeds two line feeds,
 * and PrinterTxBarcode sends a 12-byte barcode frame.
 */
package solraren.library.device;

import android.app.Activity;

import java.nio.charset.Charset;

public class TcnDevice_Printer_ZQ210 extends TcnDevice {

    /**
     * Holds the value last sent after 0x1D 0x21, with bit 0 for H tags and bit 4 for W tags.
     */
    private byte Esc21 = 0x00;
    private byte Esc61 = 0x00;
    private byte Esc2D = 0x00;

    public TcnDevice_Printer_ZQ210(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
    }

    /**
     * Commands go out in a fixed order: alignment, underline, the C and B commands, then one 1D 21
     * command for H and W.
     */
    public void PrinterTxCTRL(String MessageToTx) {
        byte commandBytes[] = new byte[3];

        byte neoEsc21 = Esc21;
        byte neoEsc61 = Esc61;
        byte neoEsc2D = Esc2D;

        if (MessageToTx.contains("[J0]")) {
            neoEsc61 = 0;
        }
        if (MessageToTx.contains("[J1]")) {
            neoEsc61 = 1;
        }
        if (MessageToTx.contains("[J2]")) {
            neoEsc61 = 2;
        }

        if (neoEsc61 != Esc61) {

            commandBytes[0] = 0x1B;
            commandBytes[1] = 0x61;
            commandBytes[2] = neoEsc61;
            Esc61 = neoEsc61;

            mTcnChannel.TxMessage(commandBytes);

        }

        if (MessageToTx.contains("[U0]")) {
            neoEsc2D = 0;
        }
        if (MessageToTx.contains("[U1]")) {
            neoEsc2D = 1;
        }
        if (MessageToTx.contains("[U2]")) {
            neoEsc2D = 2;
        }

        if (neoEsc2D != Esc2D) {

            commandBytes[0] = 0x1B;
            commandBytes[1] = 0x2D;
            commandBytes[2] = neoEsc2D;
            Esc2D = neoEsc2D;

            mTcnChannel.TxMessage(commandBytes);

        }

        // Not cached, so each call carrying [C1] or [C2] sends the command again. With both tags
        // present, the else-if makes [C1] win.
        if (MessageToTx.contains("[C1]")) {
            commandBytes[0] = 0x1b;
            commandBytes[1] = 0x4D;
            commandBytes[2] = 0x00;

            mTcnChannel.TxMessage(commandBytes);

        } else if (MessageToTx.contains("[C2]")) {
            commandBytes[0] = 0x1b;
            commandBytes[1] = 0x4D;
            commandBytes[2] = 0x01;

            mTcnChannel.TxMessage(commandBytes);

        }

        // Like the C tags, these are sent each time, and [B0] wins over [B1].
        if (MessageToTx.contains("[B0]")) {
            commandBytes[0] = 0x1b;
            commandBytes[1] = 0x45;
            commandBytes[2] = 0x00;

            mTcnChannel.TxMessage(commandBytes);

        } else if (MessageToTx.contains("[B1]")) {
            commandBytes[0] = 0x1b;
            commandBytes[1] = 0x45;
            commandBytes[2] = 0x01;

            mTcnChannel.TxMessage(commandBytes);
        }

        // Both pairs use else-if, so the clearing tag wins when both appear. Example from 0:
        // "[H2][W2]" gives 0x01 | 0x10 = 0x11 and sends 1D 21 11. A later "[H1]" gives 0x10 and
        // sends 1D 21 10.
        if (MessageToTx.contains("[H1]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xFE);
        } else if (MessageToTx.contains("[H2]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x01);
        }

        if (MessageToTx.contains("[W1]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xEF);
        } else if (MessageToTx.contains("[W2]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x10);
        }

        if (neoEsc21 != Esc21) {
            commandBytes[0] = 0x1d;
            commandBytes[1] = 0x21;
            commandBytes[2] = neoEsc21;
            Esc21 = neoEsc21;

            mTcnChannel.TxMessage(commandBytes);

        }
    }

    public void TxMessage(String MessageToTx) {
        byte messageBytes[] = (MessageToTx + "\n").getBytes(Charset.forName("UTF-8"));
        mTcnChannel.TxMessage(messageBytes);
    }

    /**
     * One line feed array sent twice, with nothing after it.
     */
    public void PrinterTxEod() {
        byte messageBytes[] = "\n".getBytes(Charset.forName("UTF-8"));
        mTcnChannel.TxMessage(messageBytes);
        mTcnChannel.TxMessage(messageBytes);
    }

    /**
     * Sends four setup commands, then a 16-byte frame made of a four-byte header, where 0x0C is
     * 12, and the first 12 UTF-8 bytes of the text. Shorter text throws
     * ArrayIndexOutOfBoundsException in the copy loop.
     */
    public void PrinterTxBarcode(String MessageToTx) {
        byte commandBytes[] = {0x1D, 0x68, 0x7F};
        byte barcodeBytes[] = new byte[16];

        mTcnChannel.TxMessage(commandBytes);

        commandBytes[0] = 0x1D;
        commandBytes[1] = 0x66;
        commandBytes[2] = 0x00;

        mTcnChannel.TxMessage(commandBytes);

        commandBytes[0] = 0x1D;
        commandBytes[1] = 0x48;
        commandBytes[2] = 0x02;

        mTcnChannel.TxMessage(commandBytes);

        commandBytes[0] = 0x1d;
        commandBytes[1] = 0x77;
        commandBytes[2] = 0x03;

        mTcnChannel.TxMessage(commandBytes);

        barcodeBytes[0] = 0x1D;
        barcodeBytes[1] = 0x6B;
        barcodeBytes[2] = 0x46;
        barcodeBytes[3] = 0x0C;

        byte messageBytes[] = MessageToTx.getBytes(Charset.forName("UTF-8"));

        for (int i = 0; i < 12; i++) {
            barcodeBytes[i + 4] = messageBytes[i];
        }

        mTcnChannel.TxMessage(barcodeBytes);
    }

}
