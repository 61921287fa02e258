package it.custom.printer.api.android.bitbuffer;

import java.util.Arrays;

public class BitBuffer {
	
	// The bit buffer
	public int bits [] = null;
	
	// Current pointer position
	public int offset = -1;
	
	/**
	 * Initialize the bit buffer
	 * 
	 * @param size
	 */
	public BitBuffer (int size)
	{
		// Allocate the array
		bits = new int [size];
		
		Arrays.fill (bits, 0);
	}
	
	/**
	 * Shift right the bitmap items. Remember that atm is only possible
	 * shift  item for each bit list: 
	 * 
	 * 11110000
	 * 00101010
	 * 
	 * is possible: 
	 * 
	 * 11110000
	 * 11110000
	 * 00101010
	 * 
	 * @param shift_bits
	 */
	public void shift (int shift_bits)
	{
		
		// Calculate the shift bit
		int shift_bytes = shift_bits/8;
		// Each item counts as 8 bits, so a shift of 20 gives 2 whole items and a remainder of 4.
		int shift_bit = shift_bits%8;
		
		// Check the offset
		if (shift_bit == 0)
		{
			// Shift by item
			for (int i=0; i < (bits.length - shift_bytes); i++)
			{
				// Copying from the last index down reads each source before it is overwritten; the
				// first shift_bytes items keep their old values.
				bits[bits.length -1 - i] = bits [(bits.length - 1 - i) - shift_bytes];
			}
			
			// If we have an offset pointer, shift the offset
			if (offset != -1)
				offset += shift_bytes;
			
		}
		else
		{
			// Bits within an item are not shifted; only whole items move
			for (int i=0; i < (bits.length - shift_bytes); i++)
			{
				bits[bits.length -1 - i] = bits [(bits.length - 1 - i) - shift_bytes];
			}
			
			// If we have an offset pointer, shift the offset
			if (offset != -1)
				offset += shift_bytes;
		}
		
	
		
	}

}
