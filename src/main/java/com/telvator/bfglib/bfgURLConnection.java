/*
 * Runs one HTTP request on an AsyncTask worker thread and reports the outcome to a
 * bfgURLConnectionListener. A body set through setHTTPBody turns the request into a form-encoded
 * POST; otherwise it is a plain GET. doInBackground fills either mData or mErrorMessage.
 * onPostExecute then hands exactly one of them to the listener on the main thread, unless
 * cancelConnection set mCancelled first. The status code is reported earlier, from the worker
 * thread, as soon as it is known.
 */
package com.telvator.bfglib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class bfgURLConnection  extends AsyncTask <URL, Void, Void> implements bfgURLConnectionInterface
{
    private static final String TAG = "bfgURLConnection";

    /**
     * Address opened by doInBackground; set only by the constructor.
     */
    private String mStrUrl;
    /**
     * Null means GET; any non-null value makes the request a POST.
     */
    private String mPostBody;
    private bfgURLConnectionListener mListener;
    private byte[] mData;
    private String mErrorMessage;
    /**
     * Only suppresses listener callbacks; it does not stop a request already under way.
     */
    private boolean mCancelled;


    public bfgURLConnection(String strUrl, bfgURLConnectionListener listener)
    {
        mStrUrl = strUrl;
        mPostBody = null;
        mListener = listener;
    }

    //------------------------------------------------
    // implementation of bfgURLConnectionInterface
    //------------------------------------------------


    public void setHTTPBody(String httpBody)
    {
        mPostBody = httpBody;
    }

    /**
     * An AsyncTask executes only once, so each instance serves a single start or startSynchronous
     * call; a second call throws IllegalStateException.
     */
    public void start()
    {
        execute();
    }

    public void startSynchronous()
    {
        try {
            // Blocks the caller for up to 5000 ms. On timeout the task keeps running and its
            // callbacks still fire later; all three failures are only logged.
            execute().get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            Log.d(TAG, "Timeout during synchronous bfgURLConnection");
            e.printStackTrace();
        }
    }

    public void cancelConnection()
    {
        // Checked after the status arrives and again in onPostExecute, so a cancel that lands
        // before either point silences the matching callbacks.
        mCancelled = true;
    }

    //------------------------------------------------
    //------------------------------------------------


    public String urlEncodeUTF8(String toBeEncoded) throws UnsupportedEncodingException
    {
        // replace all ampersands '&' with separator tokens, and all equals signs '=' with a
        // delimiter token. this preserves the structure of a key values pairs list in a query
        // string and prevents it from being re-encoded and thereby altered.
        String stringToBeEncoded = toBeEncoded.replace("&", "__KV_SEPARATOR__");
        // The tokens survive encoding because URLEncoder leaves letters and underscores unchanged;
        // for example "a=b c&d=e" is encoded as "a__KV_DELIM__b+c__KV_SEPARATOR__d__KV_DELIM__e"
        // and restored below as "a=b+c&d=e".
        stringToBeEncoded = stringToBeEncoded.replace("=", "__KV_DELIM__");

        // then, we perform the encoding
        String encodedString = URLEncoder.encode(stringToBeEncoded, "UTF-8");

        // after which, we restore the separator and delimiter characters
        encodedString = encodedString.replace("__KV_SEPARATOR__", "&");
        encodedString = encodedString.replace("__KV_DELIM__", "=");

        // return the encoded string
        return encodedString;
    }


    protected Void doInBackground(URL... urls)
    {
        URL url = null;
        HttpURLConnection urlConnection = null;
        mErrorMessage = null; // clear the error message


        try
        {
            url = new URL(mStrUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            if(mPostBody != null)
            {
                urlConnection.setDoOutput(true);
                // Zero selects the default chunk size, so the body is streamed chunked instead of
                // with a Content-Length header.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");


                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                // encode the posted content that will go over the wire
                out.write(urlEncodeUTF8(mPostBody).getBytes("UTF-8"));
                out.flush();
            }
            // Reading the status sends the request if it has not gone out yet and blocks until the
            // server answers, so the body must be written before this line.
            int iResponseCode = urlConnection.getResponseCode();

            if (mCancelled)
            {
                return null;
            }

            // Runs on the worker thread, before any body is read, and fires for every status
            // including error codes.
            mListener.connection(this, iResponseCode);

            // A non-200 status leaves mErrorMessage null and mData unset, so onPostExecute takes
            // its data branch.
            if(iResponseCode != HttpURLConnection.HTTP_OK)
            {
                Log.d(TAG, "Expected HTTP response "+HttpURLConnection.HTTP_OK+", received: "+ iResponseCode);

                return null;
            }

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

            // Reads the whole response into memory; a null result is only logged and is still
            // passed to the listener as data.
            mData = bfgUtils.dataFromInputStream(in);

            if (mData == null)
            {
                Log.d(TAG, "doInBackground: Null data read from URL connection input stream");
            }

            in.close();

        }
        catch (IOException ioEx) {
            // A malformed address also lands here, since MalformedURLException is an IOException;
            // urlConnection is then still null and this message stands.
            mErrorMessage = "Unspecified error: " + ioEx.toString();

            if ( urlConnection != null)
            {
                try {
                    // Without a reason phrase the message above stays, so the error is still reported.
                    String responseMessage = urlConnection.getResponseMessage();
                    if (responseMessage != null) {
                        mErrorMessage = responseMessage;
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

        }
        catch (Exception ex) {
            // Covers runtime failures such as a null listener, or a non-HTTP scheme failing the
            // HttpURLConnection cast.
            mErrorMessage = "Unspecified non-IO error: " + ex.toString();
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        // Runs on the main thread after doInBackground; cancellation drops both the error and the
        // success callbacks.
        if (!mCancelled)
        {
            if (mErrorMessage != null)
            {
                mListener.connection(this, mErrorMessage);
            }
            else
            {
                mListener.connection(this, mData);
                mListener.connectionDidFinishLoading(this);
            }
        }
    }
}
