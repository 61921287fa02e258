/*
 * Drives a printer over mTcnChannel. Tags in a control string become cached three-byte commands,
 * text goes out as UTF-8 lines, and fixed byte sequences end a document or print a 12-byte
 * barcode. Esc21, Esc61 and Esc2D keep the last value sent for each setting, and PrinterTxCTRL
 * transmits only when a tag changes one, so they must match the device's state. PrinterTxEod feeds
 * two line feeds and then sends 0x1B 0x69.
 */
package solraren.library.device;

import android.app.Activity;

import java.nio.charset.Charset;

public class TcnDevice_Printer_CTAPO extends TcnDevice {

    /**
     * Last bit mask sent after 0x1B 0x21. It starts at 0, so clearing tags on a new instance send
     * nothing.
     */
    private byte Esc21 = 0x00;
    private byte Esc61 = 0x00;
    private byte Esc2D = 0x00;

    public TcnDevice_Printer_CTAPO(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
    }

    /**
     * Each pair clears then sets one bit: C is bit 0, B is bit 3, H is bit 4 and W is bit 5. When
     * both tags of a pair are present, the bit ends set. All bit changes for the call go out in at
     * most one 1B 21 command. Example from 0: "[C2][H2]" gives 0x01 | 0x10 = 0x11.
     */
    public void PrinterTxCTRL(String MessageToTx) {
        byte commandBytes[] = new byte[3];

        byte neoEsc21 = Esc21;
        byte neoEsc61 = Esc61;
        byte neoEsc2D = Esc2D;

        if (MessageToTx.contains("[C1]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xFE);
        }
        if (MessageToTx.contains("[C2]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x01);
        }

        if (MessageToTx.contains("[B0]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xF7);
        }
        if (MessageToTx.contains("[B1]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x08);
        }

        if (MessageToTx.contains("[H1]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xEF);
        }
        if (MessageToTx.contains("[H2]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x10);
        }

        if (MessageToTx.contains("[W1]")) {
            neoEsc21 = (byte) (neoEsc21 & 0xDF);
        }
        if (MessageToTx.contains("[W2]")) {
            neoEsc21 = (byte) (neoEsc21 | 0x20);
        }

        if (neoEsc21 != Esc21) {

            commandBytes[0] = 0x1b;
            commandBytes[1] = 0x21;
            commandBytes[2] = neoEsc21;
            Esc21 = neoEsc21;

            mTcnChannel.TxMessage(commandBytes);

        }

        // Later checks win here, so "[J1][J0]" still selects 1.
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
    }

    /**
     * Appends a line feed and encodes as UTF-8, so a non-ASCII character takes more than one byte.
     */
    public void TxMessage(String MessageToTx) {
        byte messageBytes[] = (MessageToTx + "\n").getBytes(Charset.forName("UTF-8"));
        mTcnChannel.TxMessage(messageBytes);
    }

    public void PrinterTxEod() {
        // The same one-byte array goes out twice, giving two line feeds before the two-byte 0x1B
        // 0x69 command.
        byte messageBytes[] = "\n".getBytes(Charset.forName("UTF-8"));
        mTcnChannel.TxMessage(messageBytes);
        mTcnChannel.TxMessage(messageBytes);
        byte commandBytes[] = {0x1B, 0x69};
        mTcnChannel.TxMessage(commandBytes);
    }

    /**
     * Sends four setup commands, then a 16-byte frame that is exactly a four-byte header plus 12
     * text bytes. The header's last byte, 0x0C, equals that count of 12. Text under 12 UTF-8 bytes
     * throws ArrayIndexOutOfBoundsException in the copy loop, and extra bytes are dropped.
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

        // The third byte here is 0x02, where ZQ110 and ZQ210 send 0x03 and BT58M sends 0x08.
        commandBytes[0] = 0x1d;
        commandBytes[1] = 0x77;
        commandBytes[2] = 0x02;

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
