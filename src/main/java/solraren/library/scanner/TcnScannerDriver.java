/*
 * Owns the single scanner model. Preset builds a TcnScannerModelSPISC for a non-empty id and
 * routes each barcode it reads to OnReadBarCode, which subclasses override. Each run() call first
 * lets the scanner test its connection and then runs the base runnable logic.
 */
package solraren.library.scanner;

import android.util.Log;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnRunnable;

public class TcnScannerDriver extends TcnRunnable{

	private boolean isRunning = true;
	public  TcnScannerModelA mScanner = null;
	
	
	public void Preset(TcnApplication aTcnApplication,String aScannerId) {
				
			// An empty id leaves mScanner null, so SetTestConnection and run skip the scanner.
			if (aScannerId.equals(""))
				return;
			
			mScanner = new TcnScannerModelSPISC(aTcnApplication) {
				
				@Override
				protected void OnDeviceReadBarCode(String aBarCode) {
					OnReadBarCode(aBarCode);
				}
				
			};
			
			mScanner.Preset(aScannerId);
						
	}
	
	
	public void SetTestConnection(boolean aValue) {
		
		// Setting true lets the next run() make another connection attempt.
		if (mScanner!=null)
			mScanner.mDoTestConnection=aValue;
		
	}
	
    public void run() {
    	
		if (mScanner!=null) 
			mScanner.TestConnection();

    	Log.d("ScaDriver","Running");
    	
    	super.run();
    	
    }
    
    
    protected void OnReadBarCode(String aBarCode) {
    	
    }


}
