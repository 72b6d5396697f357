/*
 * Sends one HTTPS request off the main thread and hands the response text back to a listener,
 * together with a type tag chosen by the caller. doInBackground takes the first data object and
 * opens the connection with TlsSocketFactory. It writes the request body and reads the whole reply
 * as text. On any exception, the exception message is returned in place of the body. onPostExecute
 * then passes that string and webserviceType to the listener on the UI thread, so success and
 * failure arrive through the same callback.
 */
package com.payu.socketverification.core;

import app.util.DebugLog;

import app.ssl.TlsSocketFactory;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.PayUNetworkConstant;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, String, String> {

    /**
     * Must be set, through the two-argument constructor, before the task finishes, because
     * onPostExecute calls it without a null check.
     */
    public PayuNetworkAsyncTaskInterface listener;
    public String webserviceType;

    public PayUNetworkAsyncTask() {
    }

    public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface listener, String webserviceType) {
        this.listener = listener;
        this.webserviceType = webserviceType;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(PayUNetworkAsyncTaskData... postData) {
        // Only the first data object is used. It must be present, because this read happens before
        // the try and is not caught.
        PayUNetworkAsyncTaskData postObject = postData[0];
        try {
            URL url = new URL(postObject.getUrl());
            DebugLog.logVerbose("URL Verify UPI " + url);
            // The cast needs an https URL. A plain http URL throws ClassCastException, which the
            // catch turns into the returned message.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod(postObject.getHttpMethod());
            httpsURLConnection.setDoOutput(true);

            httpsURLConnection.setSSLSocketFactory(new TlsSocketFactory());
            // 2 * 60 * 1000 = 120000 ms, for the connect and the read phases.
            httpsURLConnection.setConnectTimeout(PayUNetworkConstant.VERIFY_HTTP_TIMEOUT);
            httpsURLConnection.setReadTimeout(PayUNetworkConstant.VERIFY_HTTP_TIMEOUT);
            httpsURLConnection.setRequestProperty("Content-Type", postObject.getContentType());
            // Null post data sends an empty body with a Content-Length of 0. The bytes use the
            // platform default charset.
            byte[] byteText = postObject.getPostData() != null ? postObject.getPostData().getBytes() : new byte[0];
            httpsURLConnection.setRequestProperty("Content-Length", "" + byteText.length);
            DebugLog.logVerbose("Request Data Verify: " + postObject.getPostData());
            httpsURLConnection.getOutputStream().write(byteText);
            // For HTTP error statuses, this call throws instead of returning a stream, so the
            // caller gets the exception message and not the server's error body.
            InputStream inputStream = httpsURLConnection.getInputStream();
            StringBuffer stringBuffer = new StringBuffer();
            int n;
            char[] buff = new char[1024];
            // Decoded with the default charset as one stream, so no character is split between reads.
            InputStreamReader reader = new InputStreamReader(inputStream);
            while ((n = reader.read(buff)) != -1)
                stringBuffer.append(buff, 0, n);
            inputStream.close();
            httpsURLConnection.disconnect();
            DebugLog.logVerbose("VPA Verify Response " + stringBuffer.toString());
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logVerbose(" Verify Error " + e.getMessage());
            // getMessage can be null, so the listener may receive a null result.
            return e.getMessage();
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread, after doInBackground has returned.
        listener.onPayuNetworkAsyncTaskResponse(result, webserviceType);
    }
}
