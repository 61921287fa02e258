/*
 * Splits a pipe-separated parameter string to count its fields or pick one by index, and replaces
 * one character of a string at a given position.
 */
package solraren.library.utility;

public class TcnUtility 
{

	public static int TcnParamNo( String Param )
	{
		// The pipe is escaped because split takes a regex; trailing empty fields are dropped, so
		// "a|b|" counts 2 and "" counts 1.
		String[] SplitParam = Param.split("\\|");
		
		return SplitParam.length;
	}
		 
    
    public static String TcnGetPara( String Param, int Index )
    {
    	String[] SplitParam = Param.split("\\|");
    	
    	String s;
    	
    	s = "";
    	
    	// ("a|b|c", 1) gives "b", and an index past the end gives ""; Index must not be negative.
    	if( SplitParam.length > Index )
    	{
    		s = SplitParam[Index];
    	}

		return s;
    }
   
    // * *********************************************************************** * //
    //
    // Sostituisce un carattere in una stringa
    //
    // * *********************************************************************** * //

    public static String TcnStringIndexReplace( String Source, int Index, char Letter )
    {
    	if( Source == null )
    		return Source;
    	    
    	// An out-of-range index leaves Source unchanged, while ("abc", 1, 'X') gives "aXc".
    	if( Index>=0 && Index<Source.length() )
    	{
    		char[] characters = Source.toCharArray();
    		characters[Index] = Letter;
    		Source = String.valueOf(characters);
    	}
    	
    	return Source; 
    }
}
