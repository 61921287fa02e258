package solraren.library.webservernanohttpd;

import fi.iki.elonen.NanoHTTPD;

/**
 * The library's HTTP server base: NanoHTTPD under the library's name.
 */
public abstract class TcnNanoHTTPD extends NanoHTTPD {

    public TcnNanoHTTPD(int port) {
        super(port);
    }
}
