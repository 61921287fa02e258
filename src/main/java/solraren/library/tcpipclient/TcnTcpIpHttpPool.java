/*
 * Pools HTTP connections with a total cap of 100, and exposes a client builder already bound to
 * this pool so that every client built from it shares these connections.
 */
package solraren.library.tcpipclient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class TcnTcpIpHttpPool extends PoolingHttpClientConnectionManager{
    public HttpClientBuilder ClientBuilder=null;

    public TcnTcpIpHttpPool(){
        this.setMaxTotal(100);
        this.ClientBuilder=HttpClients.custom().setConnectionManager(this);
    }

}
