/*
 * Runs one HTTP request on a worker thread for a shared HttpHelper. It opens the connection
 * through IMProxy with the helper's URL, body and headers, and copies the status and response
 * headers into helper.responseHeaders. It then streams the body either into helper.outStream or
 * onto helper.response. helper.elapsed is reset after connecting and after each chunk, and
 * helper.finished is set true on success or failure, so a caller can poll both fields.
 */
package mellevex.http;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

class RemoteCommandThread implements Runnable {

    HttpHelper helper;

    RemoteCommandThread(HttpHelper helper) {
        this.helper = helper;
    }

    public void run() {

        HttpURLConnection connection = null;

        try {

            connection = (HttpURLConnection) IMProxy.openConnection(helper.url, helper.postData, helper.multipartRequest, helper.requestHeaders);
            helper.elapsed = 0;

            if (helper.responseHeaders != null) {
                try {
                    helper.responseHeaders.setProperty("HTTP_RESPONSE_CODE", String.valueOf(connection.getResponseCode()));
                    helper.responseHeaders.setProperty("HTTP_RESPONSE_MESSAGE", String.valueOf(connection.getResponseMessage()));
                } catch (Throwable e) {
                }
                // Header index 0 is skipped because HttpURLConnection keeps the status line there
                // with a null key, which would also stop the loop at once.
                int index = 1;
                String key = null, value = null;
                while (null != (key = connection.getHeaderFieldKey(index))) {
                    value = connection.getHeaderField(index);
                    if (value != null) {
                        helper.responseHeaders.setProperty(key, value);
                    }
                    index++;
                }
            }
            
            // A non-200 code is only logged; reading goes on, and getInputStream may then throw,
            // which leads to the catch block.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Helper.ERRORLOG("IMRemoteHttpCommand", "HTTP request returned " + connection.getResponseCode() + " response code for " + helper.url);
            }

            InputStream inputStream = connection.getInputStream();
            byte[] data = new byte[1024]; // buffer of 1 kB
            int len = 0, time = 0;
            while ((len = inputStream.read(data)) > 0) {
                helper.elapsed = 0;
                if (helper.outStream == null) {
                    if (helper.response == null) {
                        helper.response = "";
                    }
                    // ISO-8859-1 maps each byte to exactly one char, so every byte value survives
                    // unchanged in the string.
                    helper.response += new String(data, 0, len, "ISO-8859-1");
                } else {
                    helper.outStream.write(data, 0, len);
                }
            }
            inputStream.close();
            if (helper.outStream != null) {
                helper.outStream.close();
            }
            connection.disconnect();

        } catch (Throwable e) {
            if (connection != null) {
                connection.disconnect();
            }
            // Discards any partial body so callers see null rather than truncated data.
            helper.response = null;
            try {
                Helper.ERRORLOG("IMRemoteHttpCommand", "An exception has been caught while requesting " + helper.url + ": " + Helper.throwable2String(e));
            } catch (Throwable e1) {
            }
            if (helper.outStream != null) {
                try {
                    helper.outStream.close();
                } catch (IOException e1) {
                }
                helper.outStream = null;
            }
        }
        // Set last, after streams are closed, so a poller never reads a half-written result.
        helper.finished = true;
    }
}
