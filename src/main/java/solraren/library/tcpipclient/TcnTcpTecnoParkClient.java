/*
 * Wraps each outgoing payload in a checksummed frame before handing it to the inherited
 * TcnTcpIpClient send.
 */
package solraren.library.tcpipclient;

public class TcnTcpTecnoParkClient extends TcnTcpIpClient {
    /**
     * XORs all payload bytes and writes the result as two uppercase hex ASCII digits. For payload
     * {0x41,0x4D} the XOR is 0x0C, so the high digit 0 becomes 0x30 and the low digit 12 becomes
     * 0x37+12=0x43. The frame is 0x02, then the payload, then the two digits, then 0x03: four
     * bytes longer than the payload.
     */
    byte[] PackMessage(byte[] PayLoad){
        // message payload do the XOR
        int CheckSum=0;
        for (byte aPayLoad : PayLoad) {
            CheckSum = CheckSum ^ (aPayLoad & 0xFF);
        }
        int ChkSHi=CheckSum/0x10;
        int ChkSLo=CheckSum%0x10;
        if(ChkSHi<10){ChkSHi=0x30+ChkSHi;}
        else{ChkSHi=0x37+ChkSHi;}
        if(ChkSLo<10){ChkSLo=0x30+ChkSLo;}
        else{ChkSLo=0x37+ChkSLo;}
        byte MsgTx[]=new byte[PayLoad.length+4];
        System.arraycopy(PayLoad,0, MsgTx,1, PayLoad.length);
        MsgTx[0]=(byte)0x02;
        MsgTx[0+PayLoad.length+1]=(byte)ChkSHi;
        MsgTx[0+PayLoad.length+2]=(byte)ChkSLo;
        MsgTx[0+PayLoad.length+3]=(byte)0x3;
        return MsgTx;
    }
    @Override
    public boolean TxMessage(byte []MsgToSend){
        return super.TxMessage(PackMessage(MsgToSend));

    }
}
