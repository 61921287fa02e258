/*
 * Builds and queues one Volley string request during construction. The method name is mapped to
 * Volley's constant, with anything unrecognised becoming GET; the request carries the x-jwt-token
 * header and the payload as its body. parseNetworkResponse stores the raw response so that the
 * success listener can pass its headers along with the body string. Errors carrying an HTTP
 * response go to OnRxFail with "(code) message" and the body, other errors go to OnRxNoResponse,
 * and subclasses override these callbacks.
 */
package solraren.library.tcpipclient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import solraren.library.debugger.TcnDebugger;

public class TcnTcpIpHttpClientVolleyRequest {

    /**
     * In expression context the simple name Response refers to this field, so Response.headers
     * reads the stored headers, while Response.Listener in type positions still names Volley's
     * class.
     */
    private NetworkResponse Response;

    public TcnTcpIpHttpClientVolleyRequest(final TcnTcpIpHttpClientVolley aVolley, final String aUrl, final String aMethod, final String aPayload, final String aXjwttoken, final Map <String, String> aHeaders )
    {
        // With no queue, nothing is sent and no callback ever runs.
        if (aVolley == null) return;

        Response.Listener<String> mListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String aResponse) {
                // The URL argument is always passed as an empty string; the headers come from the
                // response stored by parseNetworkResponse.
                OnRxSuccess("", aResponse, Response.headers);
            }
        };
        Response.ErrorListener mErrorListener =  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError aError) {
                String lMessage  = aError.getMessage();
                String lBody     = "";
                int    lCode;
                if (aError.networkResponse != null) {
                    try {
                        // The error body is decoded as UTF-8 and stays empty if decoding fails.
                        lBody = new String( aError.networkResponse.data,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    lCode    = aError.networkResponse.statusCode;

                    TcnDebugger.TcnDebuggerLog(TcnTcpIpHttpClientVolleyRequest.class.getSimpleName(),"OnRxFail:" + lBody);

                    // A 404 error produces a status such as "(404) " followed by the error
                    // message, or by "null" when the message is null.
                    OnRxFail("(" + String.valueOf(lCode) + ") " + lMessage, lBody);
                } else {
                    OnRxNoResponse(lMessage);
                }
            }
        };
        int lMethod;
        // Matched case-insensitively; GET and any unknown name end up as GET.
        if (aMethod.toUpperCase().equals("POST")) {
            lMethod = Request.Method.POST;
        } else
        if (aMethod.toUpperCase().equals("PUT")) {
            lMethod = Request.Method.PUT;
        } else
        if (aMethod.toUpperCase().equals("PATCH")) {
            lMethod = Request.Method.PATCH;
        } else
        if (aMethod.toUpperCase().equals("DELETE")) {
            lMethod = Request.Method.DELETE;
        } else
        if (aMethod.toUpperCase().equals("OPTIONS")) {
            lMethod = Request.Method.OPTIONS;
        } else {
            lMethod = Request.Method.GET;
        }

        StringRequest  mRequest = new StringRequest(lMethod, aUrl, mListener, mErrorListener) {
            @Override
            public Map <String, String> getHeaders() throws AuthFailureError {
                // The caller's map itself is returned with the token added, so aHeaders must be
                // non-null and mutable, and the caller sees the added entry.
                Map <String, String> headers = aHeaders;
                headers.put("x-jwt-token", aXjwttoken);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse aResponse) {
                // Runs on a Volley worker thread before onResponse, so the field is set by the
                // time the success listener reads it.
                Response = aResponse;
                return super.parseNetworkResponse(aResponse);
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The payload is encoded with the platform default charset; aPayload must be
                // non-null.
                return aPayload.getBytes();
            }
        };

        aVolley.AddQueueRequest(mRequest);
    }
    protected void OnRxSuccess(String aUrl, String aData, Map<String, String> aHeader)
    {
        // The default only logs, under TcnTcpIpHttpClientThread's simple class name.
        TcnDebugger.TcnDebuggerLog(TcnTcpIpHttpClientThread.class.getSimpleName(),"OnRxSuccessData" + aData);
    }
    protected void OnRxNoResponse(String aMessage)
    {
    }
    protected void OnRxFail(String aStatus, String aBody)
    {
        TcnDebugger.TcnDebuggerLog(TcnTcpIpHttpClientVolleyRequest.class.getSimpleName(),"OnRxFail:" + aBody);
    }
}
