/*
 * Runs a pre-dispatch hook for each request, then routes it by HTTP method to one overridable
 * handler and always returns a response. Subclasses pass the port to the base class and override
 * only the handlers they support. Any handler left alone answers 501 Not Implemented. A static
 * helper reads one query parameter from a session.
 */
package solraren.library.webservernanohttpd;

import java.util.Map;

//We extends the nanolibrary
public abstract class TcnWebServerNanoHTTPD extends TcnNanoHTTPD {
    private Object HttpUtils;

    public TcnWebServerNanoHTTPD(int port) {
        super(port);
    }


    /**
     * OnNewServe runs before the method is read, so the hook sees every request, including ones
     * that end up unhandled.
     */
    @Override
    public Response serve(IHTTPSession session){
            //Hook called before every request is dispatched
            OnNewServe(session);

            //Get the method of the request
            Method method = session.getMethod();
            Response response = null;

            // Putting the constant first keeps a null method from throwing. A null method, or any
            // method outside these six branches, leaves response null.
            if (Method.GET.equals(method)) {

                response = OnGETRequest(session);

            }
            else if (Method.OPTIONS.equals(method)) {

                response =OnOPTIONSRequest(session);
            }
            else if (Method.POST.equals(method)) {

                response = OnPOSTRequest(session);
            }
            else if (Method.PUT.equals(method)) {

                response =OnPUTRequest(session);
            }
            else if (Method.DELETE.equals(method)) {

                response = OnDELETERequest(session);
            }
            else if (Method.CONNECT.equals(method)) {

                response =OnCONNECTRequest(session);
            }

            /////Return a response
            if(response == null)
                response = newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                        "Not Implemented");

            // An override that returns null was turned into 501 Not Implemented above, so callers
            // never receive null.
            return response;

    }

    /**
     * Each default handler answers 501, so a subclass only overrides the methods it serves; the
     * five handlers below follow the same pattern.
     */
    protected Response OnGETRequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    protected Response OnOPTIONSRequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    protected Response OnPOSTRequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    protected Response OnPUTRequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    protected Response OnDELETERequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    protected Response OnCONNECTRequest(IHTTPSession session) {

        return newFixedLengthResponse(Response.Status.NOT_IMPLEMENTED, "text/plain",
                "Not Implemented");
    }

    /**
     * Empty by default; an override runs before the handler for every request.
     */
    protected void OnNewServe(IHTTPSession session) {

    }






    /**
     * Get the associated value with the given parameters
     *
     * Example : host.example?user=toto&password=titi
     * Calling getUriParameter(session,"user") returns toto
     *
     * @param session
     * @param parameters
     * @return associated string
     */
    public static String getUriParameter(IHTTPSession session, String parameters) {
        // For host.example?user=toto, asking for "password" finds no key in the map, so null comes
        // back.
        Map<String, String> params = session.getParms();
        return params.get(parameters);
    }

}
