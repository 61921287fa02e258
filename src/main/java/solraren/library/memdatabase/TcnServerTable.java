/*
 * Web server on the given port that keeps the TcnDatabase passed to its constructor in
 * mMemDataBase.
 */
package solraren.library.memdatabase;

import solraren.library.webservernanohttpd.TcnWebServerNanoHTTPD;

public class TcnServerTable extends TcnWebServerNanoHTTPD {
    public static final Boolean DEBUG_TO_FILE = false;
    public TcnDatabase mMemDataBase;
    //******* Constructor *******
    public TcnServerTable(TcnDatabase aDatabase, int port) {
        super(port);
        mMemDataBase=aDatabase;
    }
}
