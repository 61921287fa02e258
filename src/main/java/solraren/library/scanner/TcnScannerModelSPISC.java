/*
 * Connects a scanner through a BluetoothService and turns its messages into state changes and
 * barcodes. DoConnection creates the service and looks up the device by mScannerAddress once, then
 * reuses both. It marks the scanner as connecting and connects only when both exist. The handler
 * marks the scanner connected on what 1 with arg1 3 and on each data message. It cuts the data at
 * the first carriage return for OnDeviceReadBarCode; what 5 and 6 mark the scanner unconnected.
 */
package solraren.library.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import com.zj.btsdk.BluetoothService;

import solraren.library.android.generic.TcnApplication;

public class TcnScannerModelSPISC extends TcnScannerModelA {

	BluetoothService mSPISC = null;
    BluetoothDevice mDevice = null;

    
    /*
  	 * Inline test the device thru an handler, so it does not need polling
  	 */
    private Handler MyHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
		
			switch (msg.what) {
			case 1:

				switch (msg.arg1) {
					
				case 3:
					DoConnected();
					break;
					
				}

				break;

			case 2:
				// Each data message also calls DoConnected, so a received barcode sets mConnected
				// and clears the scanner error.
				DoConnected();
				
				byte[] Buffer = (byte[]) msg.obj;
				
				int i = 0;
				
				// the barcode ends at the first carriage return
				for (i = 0; i < Buffer.length; i++) {
					if (Buffer[i] == 0x0D)
						break;
				}
				
				// With no 0x0D present, i ends at the buffer length and the whole buffer is used.
				// For example the bytes "123\r" give "123". The platform default charset decodes
				// them.
				String BufferStr = new String(Buffer, 0, i);

				OnDeviceReadBarCode(BufferStr);

				break;

			case 5:

				DoUnconnected("Lost");
				
				break;

			case 6:

				DoUnconnected("Unable");
				
				break;
				
			}
			
			// Every message counts as handled, including what values not listed.
			return true;
		}
	});
    

    
    public TcnScannerModelSPISC(TcnApplication aTcnApplication) {
        super(aTcnApplication);
        
        mNeedBluetooth = true;
        
    }       
    
   
    public void DoPreset() {
   		super.DoPreset();		
   		
    }
    

	public void DoConnection() {
				
        if (mSPISC == null) {
        	mSPISC = new BluetoothService(mTcnApplication.mActivity, MyHandler);
        }
    	
        if (mDevice == null) {
        	mDevice = mSPISC.getDevByMac(mScannerAddress);
        }
        
        // If no device is found, mConnecting stays false. Since TestConnection has already cleared
        // mDoTestConnection, no retry happens until that flag is set again.
        if (mSPISC!=null && mDevice!=null) {
        		
        	super.DoConnection();

        	mSPISC.connect(mDevice);
        		        
        }
    
	}
	
    
    /**
     * Empty here; TcnScannerDriver supplies an override that forwards the barcode.
     */
    protected void OnDeviceReadBarCode(String aBarCode) {
    	
    }

	
}
