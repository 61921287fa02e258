/*
 * Routes each incoming NanoHTTPD request to an overridable handler chosen by its HTTP method, and
 * answers 501 Not Implemented when no handler produces a response. Subclasses override only the
 * verbs they support, while serve does the dispatch and the fallback, and the constructor binds
 * the server to port 3001.
 */
package solraren.library.webservernanohttpd;

import fi.iki.elonen.NanoHTTPD;

public abstract class WebServerNanoHTTPD extends NanoHTTPD
{
    private Object HttpUtils;

    public WebServerNanoHTTPD()
    {
        // The port is fixed here, so subclasses using this constructor cannot choose another one.
        super(3001);
    }

    public Response serve(IHTTPSession aSession) {
        NanoHTTPD.Response mResponse = null;
        Method method = aSession.getMethod();

        // Methods not tested in this chain, such as HEAD or PATCH, leave mResponse null.
        if (Method.GET.equals(method)) { mResponse = OnGETRequest(aSession); } else
        if (Method.OPTIONS.equals(method)) { mResponse = OnOPTIONSRequest(aSession); } else
        if (Method.POST.equals(method)) { mResponse = OnPOSTRequest(aSession); } else
        if (Method.PUT.equals(method)) { mResponse = OnPUTRequest(aSession); } else
        if (Method.DELETE.equals(method)) { mResponse = OnDELETERequest(aSession); } else
        if (Method.CONNECT.equals(method)) { mResponse = OnCONNECTRequest(aSession); }

        // This also catches a handler override that returns null, so the client always receives a
        // response.
        if (mResponse == null) { // General Not Implemented
            mResponse = newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, MIME_PLAINTEXT, "Not Implemented");
        }

        return mResponse;
    }

    /**
     * Default for every verb handler: a 501 plain-text reply matching the fallback in serve.
     */
    protected Response OnGETRequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

    protected Response OnOPTIONSRequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

    protected Response OnPOSTRequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

    protected Response OnPUTRequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

    protected Response OnDELETERequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

    protected Response OnCONNECTRequest(IHTTPSession aSession) {
        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain", "Not Implemented");
    }

}
