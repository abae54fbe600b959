/*
 * Sends one POST with a text body and returns the reply text. The access token goes on the URL as
 * a query parameter.
 */
package studio.elrono.babylooks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 带access_token的POST请求
 */

public class HttpUtil {
    public static String post(String url, String accessToken, String contentType, String body)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "?access_token=" + accessToken)
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // Waits up to 15 seconds to connect and 30 seconds per read before throwing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws with its code and message, so callers only get
            // success bodies.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            //读取返回内容
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks to the end of the stream, then decodes the whole body as UTF-8
            // at once. This keeps multi-byte characters that straddle chunks intact.
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // Released whether the call returns or throws.
            connection.disconnect();
        }
    }
}
