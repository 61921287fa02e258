/*
 * Web server base class that keeps a reference to the in-memory database its subclasses serve over
 * HTTP.
 */
package solraren.library.memdatabase;

import solraren.library.webservernanohttpd.WebServerNanoHTTPD;

public class TcnTableServer  extends WebServerNanoHTTPD {

    //region Members
    public TcnMemDatabase mMemDataBase;
    //endregion

    //region Constructor
    public TcnTableServer(TcnMemDatabase aMemDataBase) {
        super();
        mMemDataBase = aMemDataBase;
    }
    //endregion

}
