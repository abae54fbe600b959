/*
 * Fetches an OAuth access token for the face service with a client-credentials GET request and
 * stores it in the static accessToken field for other code to read. The request runs on a new
 * thread, so fetchAccessToken returns at once. accessToken stays null, or keeps an earlier value,
 * until the reply is parsed, and readers must allow for that gap. A failed request only prints to
 * stderr and leaves the field as it was.
 */
package studio.elrono.babylooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ApiConfig {
    private static final String AK = "YOUR_API_KEY";

    private static final String SK = "YOUR_SECRET_KEY";

    /**
     * Written by the fetch thread once a token arrives; each successful call to fetchAccessToken
     * overwrites it.
     */
    static String accessToken;

    /**
     * Base of every face service request; the system property babylooks.api.base points it at
     * another host.
     */
    static String baseUrl() {
        return System.getProperty("babylooks.api.base", "https://aip.baidubce.com");
    }

    static void fetchAccessToken() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // 官网获取的 API Key 更新为你注册的
                String clientId = AK;
                // 官网获取的 Secret Key 更新为你注册的
                String clientSecret = SK;
                // The key and secret are appended as plain query parameters, and baseUrl() chooses
                // the host.
                String getAccessTokenUrl = baseUrl() + "/oauth/2.0/token?"
                        // 1. grant_type为固定参数
                        + "grant_type=client_credentials"
                        // 2. 官网获取的 API Key
                        + "&client_id=" + clientId
                        // 3. 官网获取的 Secret Key
                        + "&client_secret=" + clientSecret;

                try {
                    URL realUrl = new URL(getAccessTokenUrl);
                    // 打开和URL之间的连接
                    HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    // Every response header is printed to stderr before the body is read.
                    Map<String, List<String>> map = connection.getHeaderFields();
                    // 遍历所有的响应头字段
                    for (String key : map.keySet()) {
                        System.err.println(key + "--->" + map.get(key));
                    }
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    // Lines are joined without separators, which the JSON body does not need.
                    String result = "";
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                    connection.disconnect();
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws when access_token is absent, as in an error reply, and the
                    // catch below handles that.
                    accessToken = jsonObject.getString("access_token");
                } catch (Exception e) {
                    System.err.printf("获取token失败！");
                    e.printStackTrace(System.err);
                }
            }
        };

        new Thread(runnable).start();
    }

}
