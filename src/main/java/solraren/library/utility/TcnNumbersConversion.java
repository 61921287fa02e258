/*
 * Static conversions between text, numbers, booleans and single bits. Most of them return a
 * default or zero instead of throwing on unparsable input. The float parsers accept a comma as
 * decimal separator, the format helpers pad numbers to a fixed width, and TcnWordToBooleanFloat
 * builds on the bit test in TcnWordToBoolean.
 */
package solraren.library.utility;

public class TcnNumbersConversion {
	
	
	// * *********************************************************************** * //
	//
	// Converte String in Float (gestendo la virgola)
	//
	// * *********************************************************************** * //	
	
	public static Float TcnStrToFloatDef(String value, Float defaultValue) 
	{
		Float value1;
		
		value1 = defaultValue;
		
    	// Every comma becomes a dot, so "3,14" gives 3.14, while "1.234,5" becomes "1.234.5",
    	// fails and returns defaultValue. A null value throws here, outside the try.
    	value = value.replace(",", ".");

    	try 
    	{
    		value1 = Float.parseFloat(value); 
    	} catch(NumberFormatException nfe) 
	    {
    		
	    }
    	return value1;
	}

	public static Float TcnStrToFloatDef(String value) 
	{
		return TcnStrToFloatDef( value, 0.0f );
	}
    
    
	// * *********************************************************************** * //
	//
	// Converte String in Integer
	//
	// * *********************************************************************** * //
    
	public static int TcnStrToIntDef(String value, int defaultValue) 
	{
    	try 
    	{
    		// Integer.parseInt throws NumberFormatException for null as well, so null also returns
    		// the default.
    		defaultValue = Integer.parseInt(value);    	    
	    } catch(NumberFormatException nfe) 
	    {
	    }
    	return defaultValue;
	}
    
	public static int TcnStrToIntDef(String value) 
	{
		return TcnStrToIntDef( value, 0 );
	}

    public static Long TcnStrToLongDef(String value, Long defaultValue) 
    {
    	try 
    	{
    		defaultValue = Long.parseLong(value);    	    
	    } catch(NumberFormatException nfe) 
	    {
	    }
    	return defaultValue;
	}
    

	// * *********************************************************************** * //
	//
	// Converte String in Boolean
	//
	// * *********************************************************************** * //
    
	public static boolean TcnStrToBoolean(String value) 
	{
		// Case is ignored, so "SI" and "Yes" give true; any other text, empty included, gives
		// false.
		if( value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("si") )
			return true;
		
		return false;
		
	}

    public static int TcnBooToInt(Boolean value)
    {
    	int i;
    	
    	i = 0;
    	
    	// A null Boolean throws on unboxing.
    	if( value.booleanValue() )
    		i++;
    	
    	return( i );
    }
    
    
    // * *********************************************************************** * //
    //
    // Converte numero HEX unsigned in Ascii HEX
    //
    // * *********************************************************************** * //
    
    public static String TcnIntToHexAscii( int Value, int Digit )
    {
    	String s;
    	
    	// Digit is a minimum width with zero padding: (255, 4) gives "00FF", wider values are not
    	// cut, and -1 prints as "FFFFFFFF". Digit must be at least 1 for the pattern to be valid.
    	s = "%0" + Digit + "X";
    	
    	return( String.format( s, Value) );
    }

    public static String TcnIntToDecAscii( int Value, int Digit )
    {
    	String s;
    	
    	s = "%0" + Digit + "d";
    	
    	return( String.format( s, Value) );
    }


	/**
	 * TcnStringToFloat
	 * Function to convert String to float, returns 0 if the conversion fails
	 * @param	String_to_float
	 * @return	float
	 */
	public static float TcnStringToFloat( String String_to_float )
	{
		float result;

		// This runs before the try, so null input throws instead of giving 0.
		String_to_float = String_to_float.replaceAll(",", ".");

		try
		{
			result = Float.parseFloat(String_to_float);
		}
		catch( Exception e)
		{
			result =0;
		}

		return result;
	}

	public static float TcnWordToBooleanFloat( int Word, int Bit )
	{
		if( TcnWordToBoolean( Word, Bit ) )
			return 1.0f;
		else
			return 0.0f;
	}

	public static int TcnHexStringToInt( String Value )
	{
		try 
		{
			// The "0x" prefix makes decode read hex, so "FF" gives 255. Empty text, a sign, or a
			// value above 7FFFFFFF such as "FFFFFFFF" fails and returns 0.
			return Integer.decode("0x" + Value);
		} 
		catch( Exception e )
		{
			return 0;
		}
	}

	/**
	 * TcnFullDebugString
	 * Function to Debug way easier: Convert a byte buffer to an ASCII String representing with HEX values.
	 * @param	Data
	 * @return	String
	 */
	public static String TcnFullDebugString( byte[] Data )
	{
		String S0;



		S0 = "";

		for( byte b : Data )
		{
			// Each byte becomes two hex digits in brackets, and negative bytes print unsigned:
			// {0x41, -1} gives "[41][FF]".
			S0 += "[" +	String.format( "%02X", b ) + "]";
		}

		return S0;
	}

	public static String TcnFullDebugString( String Data )
	{
		// getBytes uses the platform default charset, so a non-ASCII character may show as several
		// bytes.
		return TcnFullDebugString( Data.getBytes() );
	}

	// * *********************************************************************** * //
	//
	// Verifica il valore di un bit in una Word
	//
	// * *********************************************************************** * //	
	
	public static boolean TcnWordToBoolean( int Value, int WhichBit )
	{
		int b;
		
		// Java masks the shift distance to five bits, so WhichBit 32 tests bit 0. With Value 10
		// (binary 1010), bit 1 gives true and bit 0 gives false.
		b = (1 << (WhichBit));
		
		return (( Value & b ) != 0);
	}
	
	
	
	
	
   
    
}
