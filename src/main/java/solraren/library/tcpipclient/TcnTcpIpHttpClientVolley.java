/*
 * Holds one Volley request queue created from the Activity; AddQueueRequest hands requests to it,
 * and Volley sends them and calls their listeners.
 */
package solraren.library.tcpipclient;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class TcnTcpIpHttpClientVolley {

    private Activity        mActivity;
    private RequestQueue    mRequestQueue;

    public TcnTcpIpHttpClientVolley(Activity aActivity)
    {
        mActivity       = aActivity;
        mRequestQueue   = Volley.newRequestQueue(aActivity);
    }
    public void AddQueueRequest(StringRequest aRequest)
    {
        mRequestQueue.add(aRequest);
    }
}
