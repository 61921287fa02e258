/*
 * Performs one HTTP request on its own thread with Apache HttpClient and reports the outcome
 * through overridable callbacks. The constructor builds a GET, OPTIONS, POST, PUT or DELETE
 * request, sets the x-jwt-token header and any extra headers, and starts the thread; an
 * unrecognised method returns without starting it. run executes the request under a 10 s watchdog
 * timer, then sorts the response by status code into OnRxSuccess or OnRxFail, or calls
 * OnRxNoResponse when none arrived. Each instance builds its own HttpClient and closes it when run
 * ends.
 */
package solraren.library.tcpipclient;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

import solraren.library.debugger.TcnDebugger;

public class TcnTcpIpHttpClientThread extends Thread {

    /**
     * 10 s to connect and to lease a connection, but only 3 s of socket inactivity, so a silent
     * server usually fails before the 10 s watchdog fires.
     */
    @SuppressWarnings("deprecation")
    private final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(10 * 1000)
            .setConnectionRequestTimeout(10 * 1000)
            .setSocketTimeout(3 * 1000).build();
    /**
     * Retries and redirects are off, so a 3xx reply comes back unchanged and, not being 200, goes
     * to OnRxFail.
     */
    @SuppressWarnings("deprecation")
    private final HttpClient   mHttpClient    = HttpClientBuilder.create()
            .disableAuthCaching()
            .disableAutomaticRetries()
            .disableConnectionState()
            .disableContentCompression()
            .disableCookieManagement()
            .disableRedirectHandling()
            .setDefaultRequestConfig(requestConfig)
            .build();
    /**
     * Only one of the five request fields is set per instance; run executes whichever is non-null.
     */
    HttpResponse    mHttpResponse  = null;
    HttpGet         mHttpGet       = null;
    HttpPost        mHttpPost      = null;
    HttpOptions     mHttpOptions   = null;
    HttpPut         mHttpPut       = null;
    HttpDelete      mHttpDelete    = null;
    String          mUrl           = "";
    /**
     * Volatile because the watchdog sets it on the timer thread and run reads it on the request
     * thread.
     */
    volatile boolean mTimedOut     = false;

    /**
     * Uses an empty token, the library's default body charset and no extra headers.
     */
    public TcnTcpIpHttpClientThread(String aUrl, String aMethod, String aPayload)
    {
        this(aUrl, aMethod, aPayload, "", false);
    }

    public TcnTcpIpHttpClientThread(String aUrl, String aMethod, String aPayload, String aXjwttoken,
                                    boolean aUTF8)
    {
        this(aUrl, aMethod, aPayload, aXjwttoken, aUTF8, null);
    }

    public TcnTcpIpHttpClientThread(String aUrl, String aMethod, String aPayload, String aXjwttoken,
                                    boolean aUTF8, Map<String, String> aHeader)
    {
        this.mUrl = aUrl;
        // The method name is matched case-insensitively; any other name, such as PATCH, falls to
        // default.
        switch (aMethod.toUpperCase()) {
            case "GET":
                mHttpGet = new HttpGet(aUrl);
                mHttpGet.setHeader("x-jwt-token", aXjwttoken);
                if (aHeader != null)
                    for (String key : aHeader.keySet()) {
                        // Extra headers are applied after x-jwt-token, and setHeader replaces by
                        // name, so aHeader can override the token.
                        mHttpGet.setHeader(key, aHeader.get(key));
                    }

                break;
            case "OPTIONS":
                mHttpOptions = new HttpOptions(aUrl);
                mHttpOptions.setHeader("x-jwt-token", aXjwttoken);
                if (aHeader != null)
                    for (String key : aHeader.keySet()) {
                        mHttpOptions.setHeader(key, aHeader.get(key));
                    }
                break;
            case "POST":
                mHttpPost = new HttpPost(aUrl);
                // The JSON headers are set before the aHeader loop, so a caller can still replace
                // Content-type.
                mHttpPost.setHeader("Accept", "application/json");
                mHttpPost.setHeader("Content-type", "application/json");
                mHttpPost.setHeader("x-jwt-token", aXjwttoken);
                try {
                    if (aUTF8) {
                        mHttpPost.setEntity(new StringEntity(aPayload, "UTF-8"));
                    } else {
                        mHttpPost.setEntity(new StringEntity(aPayload));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (aHeader != null)
                    for (String key : aHeader.keySet()) {
                        mHttpPost.setHeader(key, aHeader.get(key));
                    }
                break;
            case "PUT":
                mHttpPut = new HttpPut(aUrl);
                mHttpPut.setHeader("Accept", "application/json");
                mHttpPut.setHeader("Content-type", "application/json");
                mHttpPut.setHeader("x-jwt-token", aXjwttoken);
                try {
                    if (aUTF8) {
                        mHttpPut.setEntity(new StringEntity(aPayload, "UTF-8"));
                    } else {
                        mHttpPut.setEntity(new StringEntity(aPayload));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (aHeader != null)
                    for (String key : aHeader.keySet()) {
                        mHttpPut.setHeader(key, aHeader.get(key));
                    }
                break;
            case "DELETE":
                mHttpDelete = new HttpDelete(aUrl);
                mHttpDelete.setHeader("x-jwt-token", aXjwttoken);
                if (aHeader != null)
                    for (String key : aHeader.keySet()) {
                        mHttpDelete.setHeader(key, aHeader.get(key));
                    }
                break;
            default:
                // No thread is started, so none of the callbacks will ever run.
                return;
        }
        this.start();
    }

    public void run()
    {
        try {
            Timer lTimer = new Timer();
            // A 10 s watchdog aborts the request and reports OnRxTimeOut itself; the exception the
            // abort makes execute throw is then not reported again.
            lTimer.schedule(new timeOutTask(), 10 * 1000);
            try {
                if (mHttpGet != null) {
                    mHttpResponse = mHttpClient.execute(mHttpGet);
                } else if (mHttpPost != null) {
                    mHttpResponse = mHttpClient.execute(mHttpPost);
                } else if (mHttpPut != null) {
                    mHttpResponse = mHttpClient.execute(mHttpPut);
                } else if (mHttpDelete != null) {
                    mHttpResponse = mHttpClient.execute(mHttpDelete);
                } else if (mHttpOptions != null) {
                    mHttpResponse = mHttpClient.execute(mHttpOptions);
                }
            } catch (Exception e) {
                // Any failure, including connect and 3 s read timeouts, is reported as a time-out
                // unless the watchdog already did so; mHttpResponse stays null, so OnRxNoResponse
                // follows as well.
                if (!mTimedOut) OnRxTimeOut();
            }
            // The watchdog is cancelled once execute returns, so the body read below is not
            // covered by it.
            lTimer.cancel();

            if (mHttpResponse == null) {
                OnRxNoResponse(mUrl);
            } else {
                org.apache.http.HttpEntity entity = mHttpResponse.getEntity();
                int lCode = mHttpResponse.getStatusLine().getStatusCode();
                Map<String, String> lHeader = new HashMap<>();
                if (entity != null) {
                    String retSrc;
                    try {
                        retSrc = org.apache.http.util.EntityUtils.toString(entity);
                    } catch (Exception e) {
                        // A failed body read is also reported as a time-out, and no other callback
                        // follows.
                        OnRxTimeOut();
                        return;
                    }
                    // Only 200 counts as success; a 201 or 204 reply goes to OnRxFail with its
                    // body.
                    if (lCode == HttpStatus.SC_OK) {
                        // Headers are collected only on success; when a name repeats, the last
                        // value wins.
                        for (Header header : mHttpResponse.getAllHeaders()) {
                            lHeader.put(header.getName(), header.getValue());
                        }
                        OnRxSuccess(mHttpResponse.getStatusLine(), retSrc, lHeader);
                    } else {
                        OnRxFail(mHttpResponse.getStatusLine(), retSrc);
                    }
                } else {
                    if (lCode == HttpStatus.SC_OK) {
                        OnRxSuccess(mHttpResponse.getStatusLine(), "", lHeader);
                    } else {
                        OnRxFail(mHttpResponse.getStatusLine(), "");
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The client belongs to this instance alone, so it is closed after the single request.
            if (mHttpClient instanceof Closeable) {
                try {
                    ((Closeable) mHttpClient).close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Called on the request thread, not the caller's thread; aHeader holds the response headers.
     */
    protected void OnRxSuccess(StatusLine aStatus, String aData, Map<String, String> aHeader)
    {
    }

    protected void OnRxFail(StatusLine aStatus, String aBody)
    {
    }

    protected void OnRxNoResponse(String aUrl)
    {
    }

    /**
     * May run on the watchdog's timer thread or on the request thread, depending on which one
     * detects the failure.
     */
    protected void OnRxTimeOut()
    {
    }

    /**
     * Fires once after 10 s. It sets mTimedOut before aborting so that run skips its own report;
     * it aborts whichever request exists, then calls OnRxTimeOut on the timer thread.
     */
    public class timeOutTask extends TimerTask {
        @Override
        public void run()
        {
            TcnDebugger.TcnDebuggerLog(TcnTcpIpHttpClientThread.class.getSimpleName(),
                    "TimedOut", true);
            mTimedOut = true;
            if (mHttpGet != null) mHttpGet.abort();
            if (mHttpPost != null) mHttpPost.abort();
            if (mHttpOptions != null) mHttpOptions.abort();
            if (mHttpPut != null) mHttpPut.abort();
            if (mHttpDelete != null) mHttpDelete.abort();
            OnRxTimeOut();
            cancel();
        }
    }
}
