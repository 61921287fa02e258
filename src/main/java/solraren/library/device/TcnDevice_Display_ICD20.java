/*
 * Drives a two-row customer display over the device channel, fitting each line to 20 characters,
 * sending a row-select command before the text, and skipping lines whose text is unchanged.
 */
package solraren.library.device;

import android.app.Activity;

import org.apache.commons.lang3.StringUtils;

public class TcnDevice_Display_ICD20 extends TcnDevice {

	public TcnDevice_Display_ICD20(Activity aContext, TcnDeviceDriver aTcnDeviceDriver) {
		super(aContext, aTcnDeviceDriver);
	}
	@Override
	public void TxMessage(String aMessage) {
		
		mTcnChannel.TxMessage(aMessage);		
	}

	String LcdRow1 = "";
	String LcdRow2 = "";
	
	@Override
	public void DisplayTxLine(String aMessage, int aRowNumber, int aMode) {
		
		// ESC + row selector
		byte[] bLcdPos = {0x1B, 0};   
		switch (aMode) {
		
		case (0):
			aMessage = StringUtils.left(aMessage, 20);
			break;
			
		case (1):
			aMessage = StringUtils.center(aMessage, 20);
			break;
			
		case (2):
			aMessage = StringUtils.right(aMessage, 20);
			break;
		}
		
		// Unchanged text is not resent, so writing "TOTAL" twice to row 0 sends it once; rows
		// other than 0 and 1 keep selector 0 and are sent without caching.
		if (aRowNumber == 0) {
			if (LcdRow1.equals(aMessage)) return;
			bLcdPos[1] = 85;
			LcdRow1 = aMessage;
		}
		else if (aRowNumber == 1) {
			if (LcdRow2.equals(aMessage)) return;
			bLcdPos[1] = 68;
			LcdRow2 = aMessage;
		}
		mTcnChannel.TxMessage(bLcdPos);
		mTcnChannel.TxMessage(aMessage);
	}
	@Override
	public void DisplayTxClear() {
		// Both caches are reset so the next lines are sent even if they match earlier text.
		LcdRow1 = "";
		LcdRow2 = "";
		byte[] bLcdPos = {0x1B, 0x40};   
		mTcnChannel.TxMessage(bLcdPos);
	}
}
