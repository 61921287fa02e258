/*
 * Base class for scanners, holding connection state that subclasses share. Preset splits the id
 * into model and address, then either reports missing Bluetooth or calls DoPreset. TestConnection,
 * called repeatedly, starts DoConnection only when the scanner is not connecting, not connected
 * and mDoTestConnection is set. It clears that flag, so one attempt is made until the flag is set
 * again. DoConnected and DoUnconnected update the flags and the application's scanner error.
 */
package solraren.library.scanner;

import android.util.Log;

import solraren.library.android.generic.TcnApplication;

public abstract class TcnScannerModelA {

	TcnApplication mTcnApplication = null;
	
	boolean mNeedBluetooth = false;
	
	boolean mConnecting=false;
	boolean mConnected=false;

	String mScannerModel = "";
	String mScannerAddress = "";
	String mScannerId = "";

	/**
	 * Starts true, so the first TestConnection after construction tries to connect.
	 */
	boolean mDoTestConnection=true;
	
    public TcnScannerModelA(TcnApplication aTcnApplication) {
        mTcnApplication = aTcnApplication;
    }   		


	public void Preset(String aId) {
		
		mScannerId = aId;

		// The first six characters are the model and the rest is the address. For example
		// "ABCDEF12" gives model "ABCDEF" and address "12". An id shorter than six characters
		// throws StringIndexOutOfBoundsException.
		mScannerModel = mScannerId.substring(0,0+6);
		mScannerAddress = mScannerId.substring(0+6);

		if (mNeedBluetooth && !mTcnApplication.IsBluetoothEnabled()) {
									
           	DoUnconnected("NoBT");
		         
		} else {
			
			DoPreset();
		
		}
		
    }
	
	public void DoPreset() {
						    	
		Log.d("ScaDriver:","Presetted");

	}
	
	
	void DoConnected() {
			
        mConnecting = false;
        mConnected = true;
        
        mTcnApplication.SetScannerError(false);

        Log.d("ScaDriver:","Connected");

	}
    

	void DoUnconnected(String aMessage) {

        mConnecting = false;
        mConnected = false;
        
        mTcnApplication.SetScannerError(true);

        Log.d("ScaDriver:Unconnected>",aMessage);
                    
	}


	public void DoConnection() {
					        		
		// While this is true, TestConnection starts no new attempt. Only DoConnected or
		// DoUnconnected clear it.
		mConnecting=true;
						                        
    }
	
	
	public boolean TestConnected() {
		
		return mConnected;
		
	}
	
	
	public void TestConnection() {

    	// Missing Bluetooth is reported on every call, so the scanner error stays set until
    	// Bluetooth is back.
    	if (mNeedBluetooth && !mTcnApplication.IsBluetoothEnabled()) {
			
           	 DoUnconnected("NoBT");
            
    	} else

		if (!mConnecting) {
    		
    		if (!TestConnected() && mDoTestConnection) {
					    	
    			Log.d("ScaDriver:","DoTest");
    			// Cleared before connecting, so a failed attempt is not repeated by the next call.
    			mDoTestConnection=false;
    			
            	DoConnection();
            	
        	}
			
		}

	}


	protected abstract void OnDeviceReadBarCode(String aBarCode);
	
	
}
