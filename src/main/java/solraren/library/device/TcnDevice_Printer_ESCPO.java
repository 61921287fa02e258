/*
 * Turns tags in a control string into cached three-byte commands, and sends text lines, a barcode
 * frame and an end-of-document sequence over mTcnChannel. Esc21, Esc61 and Esc2D record the last
 * value sent for each setting. PrinterTxCTRL compares each new value with its record and transmits
 * only on change, so these fields must match the device. TxMessage and PrinterTxEod pass Strings
 * to the channel, and the barcode and tag commands pass bytes.
 */
package solraren.library.device;

import android.app.Activity;

public class TcnDevice_Printer_ESCPO extends TcnDevice {

    /**
     * Last bit mask sent after 0x1B 0x21. It starts at 0, so a clearing tag on a new instance
     * sends nothing.
     */
    private byte Esc21 = 0x00;
    private byte Esc61 = 0x00;
    private byte Esc2D = 0x00;

    public TcnDevice_Printer_ESCPO(Activity activity, TcnDeviceDriver driver) {
        super(activity, driver);
    }

    /**
     * Adds a carriage return and leaves any encoding of the String to mTcnChannel.
     */
    public void TxMessage(String MessageToTx) {
        mTcnChannel.TxMessage(MessageToTx + "\r");
    }

    /**
     * Tag pairs clear then set single bits: C is bit 0, B is bit 3, H is bit 4 and W is bit 5.
     * With both tags of a pair present, the set wins. Example from 0: "[W2]" gives 0x20 and sends
     * 1B 21 20; repeating "[W2]" sends nothing.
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

        // The last J tag checked wins, and with no J tag the cached alignment value stays.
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
     * Sends only two setup commands, then a 20-byte frame: four header bytes, where 0x0C is 12,
     * then 12 text bytes, with bytes 16 to 19 left zero and sent. Text shorter than 12 bytes
     * throws ArrayIndexOutOfBoundsException in the copy loop.
     */
    public void PrinterTxBarcode(String MessageToTx) {
        byte commandBytes[] = {0x1D, 0x68, 0x7F};
        byte barcodeBytes[] = new byte[20];

        mTcnChannel.TxMessage(commandBytes);

        commandBytes[0] = 0x1D;
        commandBytes[1] = 0x48;
        commandBytes[2] = 0x02;

        mTcnChannel.TxMessage(commandBytes);

        barcodeBytes[0] = 0x1D;
        barcodeBytes[1] = 0x6B;
        barcodeBytes[2] = 0x46;
        barcodeBytes[3] = 0x0C;

        // With no argument, getBytes() uses the platform default charset.
        byte messageBytes[] = MessageToTx.getBytes();

        for (int i = 0; i < 12; i++) {
            barcodeBytes[i + 4] = messageBytes[i];
        }

        mTcnChannel.TxMessage(barcodeBytes);

    }

    /**
     * Sends two Strings, each a space and a line feed, then the two-byte 0x1B 0x69 command.
     */
    public void PrinterTxEod() {
        mTcnChannel.TxMessage(" \n");
        mTcnChannel.TxMessage(" \n");
        byte commandBytes[] = {0x1B, 0x69};
        mTcnChannel.TxMessage(commandBytes);
    }
}
