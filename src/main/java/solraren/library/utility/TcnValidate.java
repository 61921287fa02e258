/*
 * Checks text against a declared data type and returns an error message, or "" when the value is
 * acceptable. TcnValidate dispatches on tcnDataType to the integer, IPv4 and domain-name checks
 * below, and TcnCheckURL stands apart from that dispatch.
 */
package solraren.library.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcnValidate 
{		
    /**
     * Anchored at both ends, the pattern wants one or more labels of 1 to 63 letters, digits or
     * hyphens, each not starting or ending with a hyphen and followed by a dot, then 2 to 6
     * letters. "example.com" matches; "localhost" does not.
     */
    private static final String DOMAIN_NAME_PATTERN = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
    private static Pattern pDomainNameOnly = Pattern.compile( DOMAIN_NAME_PATTERN );
		
    public enum tcnDataType {tdtString, tdtInteger, tdtIpPort, tdtHostAddress};    
		
    // * *********************************************************************** * //
    //
    // Verifica interi 
    // 
    // * *********************************************************************** * //

	public static String TcnValidateInt( String Value )
	{
		try 
		{
		    // null also throws NumberFormatException here, so it gets the error message too.
		    Integer.parseInt(Value);
		}
		catch( NumberFormatException e )
		{
			return "!! Errore Conversione Intero !!";
		}        
        return "";
	}
	
	// * *********************************************************************** * //
	//
	// Verifica Tipo di Dato generato Preferenza
	// 
	// * *********************************************************************** * //	
	
	public static String TcnValidate( String Value, tcnDataType pdt)
	{
		String s;

		boolean a,t;
		int port;
		
		s = "";

		switch( pdt )
	    {
	    	case tdtHostAddress:
	    		a = TcnValidate.TcnCheckIPv4( Value );
	    		t = TcnValidate.TcnCheckDomainName( Value );

	    		// A host passes as either a literal IPv4 address or a name matching the domain
	    		// pattern.
	    		if( !a && !t )
	    			s = "!! Invalid IP Address";

	    		break;
	    		
	    	case tdtString:
	    		break;
	    		
	    	case tdtInteger:
	    		s = TcnValidateInt( Value );
	    		
	    		break;
	    		
	    	case tdtIpPort:	    		
	    		s = TcnValidateInt( Value );
	    		
	    		if( s.equals("") )
	    		{
		    		// This parse cannot throw, since TcnValidateInt just accepted Value. The range
		    		// is 0 to 65535 inclusive, so "70000" gets the range message.
		    		port = Integer.parseInt(Value); 
		    		
	    			if( port<0 || port>65535 )
	    				s = "!! Errore Range !!";
	    		}
	    		
	    		break;
	    	
	    	default:
	    		break;
	    }
	    
	    return s;
	}	
	
	public static final boolean TcnCheckIPv4(String ip) 
	{  
        boolean retval = false;
        
        try 
        {
            InetAddress address = InetAddress.getByName(ip);
        	if (address.getHostAddress().equals(ip)  && address instanceof Inet4Address) {
                retval = true;
            }
       
        } 
        catch (UnknownHostException e)
        {
        }
        return retval;
    }	
	
	
	
	
	public static boolean TcnCheckURL( String S )
	{		
		try 
		{
			// The URL constructor rejects text without a known protocol, such as "example.com",
			// and toURI rejects text that breaks URI syntax; either exception gives false.
			new URL(S).toURI();
			return true; 
		} catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean TcnCheckDomainName( String DomainName )
	{		
		Matcher m = pDomainNameOnly.matcher( DomainName );
		// The pattern carries its own anchors, so find succeeds only when the whole string
		// matches.
		return (m.find());		
	}
}
