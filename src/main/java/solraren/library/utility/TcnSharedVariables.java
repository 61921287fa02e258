/*
 * Holds the multicast group and the receive and transmit ports used by the multicast server.
 */
package solraren.library.utility;

public class TcnSharedVariables
{

    public static String  MulticastGroupAddress="230.1.2.3";
    public static int     MulticastServerRxPort=4444;
    public static int     MulticastServerTxPort=5555;
} //EOC TcnSharedVariables
