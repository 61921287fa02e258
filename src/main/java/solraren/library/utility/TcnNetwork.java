/*
 * Static helpers that parse and check network text and read the device's network state, with no
 * state shared between calls. The two colon-splitting getters feed TcnIsValidIpAddressPort, which
 * pairs the address half with the IPv4 literal check. The other methods look up a saved Wi-Fi
 * network, scan local interfaces for an address, or cut one octet from IPv4 text.
 */
package solraren.library.utility;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TcnNetwork {

    public static int TcnGetPortFromAddressPort( String Address, int DefaultPort )
    {
        String[] ss = Address.split(":");

        if( ss.length < 2 )
            return DefaultPort;

        try
        {
            return Integer.parseInt(ss[1]);
        } catch ( Exception e )
        {
            return DefaultPort;
        }
    }

    public static String TcnGetAddressFromAddressPort( String Address )
    {
        String[] ss = Address.split(":");

        // Splitting ":" alone yields an empty array, so this guard returns the input unchanged;
        // otherwise the text before the first colon comes back.
        if( ss.length < 1 )
            return Address;

        return ss[0];

    }

    public static boolean TcnIsValidBtAddress( String Address )
    {
        // [ XX:XX:XX:XX:XX:XX ]

        int c;

        // Only the shape is tested, 17 characters with five colons; the other characters are not
        // checked as hex digits.
        if( Address.length() != 17 )
            return false;

        c = StringUtils.countMatches(Address, ":");
        if( c != 5 )
            return false;

        return true;
    }    
    
    
	// * *********************************************************************** * //
	//
	// Validazione Indirizzo IP
	//
	// * *********************************************************************** * //	    
    
    public static boolean TcnIsValidIpAddress(String ip) 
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

    public static boolean TcnIsValidIpAddressPort( String Address )
    {
        boolean b;
        int p;

        b = TcnIsValidIpAddress(TcnGetAddressFromAddressPort( Address ));

        p = TcnGetPortFromAddressPort( Address, 0 );

        return ( b && ( p>0 ) && (p<65536) );
    }

    public static int TcnGetExistingNetworkID(Context context, String SSID) 
    {
        WifiManager wm;
        List<WifiConfiguration> list;

        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        list = wm.getConfiguredNetworks();

        if( list == null )
            return -1;

        for (WifiConfiguration i : list) 
        {
            // The comparison is exact, so SSID must match the form the configuration stores; the
            // first match wins, and no match or a null list gives -1.
            if( i.SSID != null && i.SSID.equals(SSID)) 
            {
            	return i.networkId;
            }
        }
        
        return -1;
    }

    public static String TcnGetMyLocalIpAddress() 
    {
    	String Address;
    	
    	Address = "";
    	
        Enumeration<NetworkInterface> interfaces;
        
        try 
        {
			interfaces = NetworkInterface.getNetworkInterfaces();
			
		} 
        catch (SocketException e) 
        {
			e.printStackTrace();
			return "";
		}        
        
        while( interfaces.hasMoreElements() ) 
        {
        	InetAddress Addr;
            Enumeration<InetAddress> addrs;
            
            NetworkInterface i = interfaces.nextElement();
            
            addrs = i.getInetAddresses();
            
            while (addrs.hasMoreElements()) 
            {
                Addr = addrs.nextElement();
                
                String ss = Addr.getHostAddress();
                
                // Each matching address overwrites the previous one, so the last "192." or "172."
                // address in enumeration order wins, or "" if none matches.
                if ( ss.startsWith("192.") || ss.startsWith("172.")) 
                {
                       Address = ss;                                     
                }
                   
            }
        } 
        
        return Address;          
    }

    public static String TcnGetLastOctet( String IpAddr )
    {
    	String[] ss = IpAddr.split("\\.");
 
    	if( ss.length < 4 )
    		return "";
    	
    	return( ss[3] );
    }
 
}
