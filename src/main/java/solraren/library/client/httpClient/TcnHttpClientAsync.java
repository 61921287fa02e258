/*
 * Downloads one URL with an HTTP GET on an AsyncTask worker thread and streams the body into
 * mLocalFileName inside mLocalFilePath, creating that directory. The outcome is reported only
 * through the overridable onError and onSuccess hooks, both invoked on the worker thread; the
 * task's own Long result is always null. Error strings carry a step number and exception name,
 * such as "6:IOException", and one failure can yield several onError calls before the task
 * returns.
 */
package solraren.library.client.httpClient;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

// **************************************************************************************************************************
// Http Client
// Asynchronously get files from httpServer
//
// Usage:
// mClientAsync = new TcnHttpClientAsync();
// mClientAsync.mLocalFilePath = "LocalFilePath";
// mClientAsync.mLocalFileName = "LocalFileName";
// mClientAsync.execute("http://ServerAddress/RemoteFilePath/RemoteFileName");
//
// Permission Needs:
// <uses-permission android:name="android.permission.INTERNET" />
// <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
//
// **************************************************************************************************************************
public class TcnHttpClientAsync extends AsyncTask<String, Void, Long> {
    /**
     * Both must be set before execute, as doInBackground reads them on the worker thread.
     */
    public  String mLocalFilePath                   = ""                  ;
    public  String mLocalFileName                   = ""                  ;

    // ------------------------------------------------------------------------
    // Async doInBackground method
    // ------------------------------------------------------------------------
    @Override
    protected Long doInBackground(String... ServerFileName) {

        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {

            try {
                // Only the first execute argument is used.
                url = new URL(ServerFileName[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                onError("1:MalformedURLException");
                return null;
            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                onError("2:IOException");
                return null;
            }
            try {
                // A failure here or at connect is reported but does not end the task; the later
                // null checks on the streams decide whether it returns.
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
                onError("3:ProtocolException");
            }
            urlConnection.setDoOutput(false);
            try {
                urlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                onError("4:IOException");
            }

            // The mkdirs result is ignored; an existing directory is fine, and a directory that
            // cannot be made surfaces as code 5 when the file cannot be opened.
            File file = new File(mLocalFilePath);
            file.mkdirs();
            File outputFile = new File(file, mLocalFileName);
            try {
                // An existing file with the same name is truncated and overwritten.
                fileOutputStream = new FileOutputStream(outputFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                onError("5:FileNotFoundException");
            }

            try {
                inputStream = urlConnection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                onError("6:IOException");
            }

            // When both streams are missing the input check wins, so code 7 is reported rather
            // than 8.
            if (inputStream == null) {
                onError("7:NullPointerException");
                closeQuietly(fileOutputStream);
                return null;
            }
            if (fileOutputStream == null) {
                onError("8:NullPointerException");
                closeQuietly(inputStream);
                urlConnection.disconnect();
                return null;
            }
            // Only bufferLength bytes are written per read because the last chunk is usually
            // short; a 2500-byte body is written as 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            try {
                // isCancelled is checked before each read, so a cancel from the caller ends the
                // copy at a chunk boundary.
                while (!isCancelled() && (bufferLength = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            } catch (IOException e) {
                e.printStackTrace();
                onError("9:IOException");
                closeQuietly(fileOutputStream);
                closeQuietly(inputStream);
                return null;
            }
            try {
                // Close failures are reported as 10 and 11 but do not return, so control still
                // reaches onSuccess.
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                onError("10:IOException");
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                onError("11:IOException");
            }

        } catch (NetworkOnMainThreadException err) {
            // Android raises this when network I/O runs on the main thread under its StrictMode
            // policy, for example if doInBackground is called directly.
            onError("12:NetworkOnMainThreadException");
           return null;
        }
        onSuccess();
        return null;
    }

    // ------------------------------------------------------------------------
    // Async preExecute method
    // ------------------------------------------------------------------------
    @Override
    protected void onPreExecute() {

    }
    // ------------------------------------------------------------------------
    // Progress callback
    // ------------------------------------------------------------------------
    protected void onProgressUpdate(String Progress) {
    }
    // ------------------------------------------------------------------------
    // Download completed callback
    // ------------------------------------------------------------------------
    protected void onSuccess() {
    }
    // ------------------------------------------------------------------------
    // Error callback
    // ------------------------------------------------------------------------
    protected void onError(String Error) {
    }

    /**
     * Null-safe close that logs failures without calling onError, used on paths that have already
     * reported an error.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
