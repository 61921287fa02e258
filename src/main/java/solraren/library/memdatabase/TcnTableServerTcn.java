/*
 * Runs the NanoHTTPD-based web server on the given port and keeps a link to the database it
 * serves.
 */
package solraren.library.memdatabase;

import solraren.library.webservernanohttpd.TcnWebServerNanoHTTPD;

public class TcnTableServerTcn extends TcnWebServerNanoHTTPD {
    public TcnMemDatabase mMemDataBase;
    public TcnTableServerTcn(TcnMemDatabase owner,int Port){
        super(Port);
        mMemDataBase=owner;
    }
}
