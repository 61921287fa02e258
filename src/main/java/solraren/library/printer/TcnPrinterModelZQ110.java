/*
 * Drives a printer through a ZQ110 object. The constructor creates and initializes that object
 * with MyHandler, DoConnection reconnects it to mPrinterAddress, and the handler turns its
 * messages into calls to DoConnected or DoUnconnected. SendCTRL turns bracketed tags into static
 * alignment and size values, which SendLine passes with every printed line. Because those values
 * are static, all instances share them, and they stay in force until a later tag changes them.
 */
package solraren.library.printer;

import android.os.Handler;
import android.os.Message;

import com.zebra.zq110.ZQ110;

import solraren.library.android.generic.TcnApplication;

public class TcnPrinterModelZQ110 extends TcnPrinterModelA {
	
	ZQ110 mZQ110 = null;


	/*
	 * Inline test the device thru an handler, so it does not need polling
	 */
    private final Handler MyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The return value tells the Handler whether the message was consumed. It stays false
			// only for the early exit below and for what values the switch does not list.
			boolean tRetValue = false;
			
			// A message with arg1 0 and arg2 -1 clears mConnecting and is reported as unhandled,
			// whatever its what value, before the switch is reached.
			if (msg.arg1==0 && msg.arg2==-1) {
				mConnecting = false;
				return false;
			}

			switch(msg.what) {

			case 1:

				// Under what 1, arg1 2 reports a connection and arg1 0 reports it lost. Any other
				// arg1 changes no state but is still marked handled.
				switch (msg.arg1) {

				case 2:

					DoConnected();

					tRetValue=true;
					break;

				case 0:

					DoUnconnected("Lost");

					tRetValue=true;
					break;

				}

				tRetValue=true;
				break;

			case 2:
				tRetValue=true;
				break;

		   	case 3:

				// Under what 3, arg1 10 and 11 both query the stored image key codes, and 12
				// closes the link.
				switch(msg.arg1) {

				case 10:

					mZQ110.getDefinedNvImageKeyCodes();

					tRetValue=true;
					break;

				case 11:

					mZQ110.getDefinedNvImageKeyCodes();

					tRetValue=true;
					break;

				case 12:

					mZQ110.disconnect();

					tRetValue=true;
					break;

				}

				tRetValue=true;
				break;

			case 4:
				tRetValue=true;
				break;

			case 5:

				// what 5 is treated as a lost connection, the same as what 1 with arg1 0.
				DoUnconnected("Lost");
				
				tRetValue=true;
				break;

			case 7:

				if (msg.obj==null)
					;

				tRetValue=true;
				break;

			case 8:
				tRetValue=true;
				break;

			case 10:

				if (msg.obj==null)
					;

				tRetValue=true;
				break;

			case 12:

				if (msg.obj==null)
					;

				tRetValue=true;
				break;

			case 13:
				tRetValue=true;
				break;

			case 14:
				tRetValue=true;
				break;

			case 15:
				tRetValue=true;
				break;

			}

			return tRetValue;
		}
	});	
    
    
	public TcnPrinterModelZQ110(TcnApplication aTcnApplication) {
		super(aTcnApplication);
		
		// MyHandler is a field initializer, so it already exists when it is handed to the ZQ110
		// here.
		mZQ110 = new ZQ110(mTcnApplication.mActivity,MyHandler,null);
		mZQ110.initialize();

		mNeedBluetooth = true;
	}
	
    
    public void DoPreset() {
   		super.DoPreset();		
    }
    
    public void DoConnection() {
   		super.DoConnection();

		// Disconnect runs before connect on every call, so calling DoConnection again restarts the
		// link to the current mPrinterAddress.
		mZQ110.disconnect();
		mZQ110.connect(mPrinterAddress);
    }

	/**
	 * Static and package-visible, so these settings are shared by every printer instance.
	 * LineAttribute is never assigned in this class and keeps its default of 0 unless something
	 * else sets it.
	 */
	static int LineAlignment;
	static int LineAttribute;
	static int LineSize;

	/**
	 * Each tag is tested on its own, so in one string the later check in code order wins. For
	 * example "[J0][J2]" leaves alignment 2. W tags assign LineSize and H tags OR into it, so
	 * "[W2][H2]" gives 16 | 1 = 17. "[H1]" ORs in zero and leaves LineSize unchanged.
	 */
	public void SendCTRL(String aCtrl) {
    	
        if (aCtrl.contains("[J0]")) {
        	LineAlignment=0;
        }
        
        if (aCtrl.contains("[J1]")) {
        	LineAlignment=1;
        }
        
        if (aCtrl.contains("[J2]")) {
        	LineAlignment=2;
        }
        
        if (aCtrl.contains("[W1]")) {
			LineSize = 0;
        }
        
        if (aCtrl.contains("[W2]")) {
			LineSize = 16;
        }
        
		if (aCtrl.contains("[H1]")) {
			LineSize |= 0;
        }
        
        if (aCtrl.contains("[H2]")) {
			LineSize |= 1;
        }   		
    	
    }
    
    
    public void SendLine(String aLine) {
    	
    	// A newline is appended, so each call prints exactly one line using the settings from the
    	// last SendCTRL.
    	mZQ110.printText(aLine+"\n", LineAlignment, LineAttribute, LineSize, true);
    	
    }
    
    
    public void SendBarcode(String aBarcode) 
    {
    	
    	// All numeric arguments are fixed, so every barcode prints with identical settings
    	// whatever its content.
    	mZQ110.print1dBarcode(aBarcode, 67, 
                1, 3, 162, 
                1, true);
    	
    }


}
