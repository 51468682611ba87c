// Stand-in for the SDK's servers (user agreement, ts control, notice reports): one small HTTP
// server on loopback. HttpUtil reaches it when the system property zk.server names url().
// Signed requests are checked with ServiceInfo's sign; answers come from server-data.json.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zk.xg.huawei.utils.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** The answers by name ("agreement", "ts"); a test may replace them. */
    public final JSONObject data;
    /** The params of each notice report received, oldest first. */
    public final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final HttpServer mServer;

    public StandInServer() throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/server-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/notice/report")) {
            reports.add(params);
            answer = "{\"ret\":1}";
        } else if (!signed(params)) {
            answer = "{\"ret\":0,\"msg\":\"sign error\"}";
        } else if (path.endsWith("/agreement/get")) {
            answer = data.optString("agreement");
        } else if (path.endsWith("/ts/control")) {
            answer = data.optString("ts");
        } else {
            answer = "{\"ret\":0,\"msg\":\"not found\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean signed(Map<String, Object> params) {
        Object sign = params.remove("sign");
        return sign != null && sign.equals(ServiceInfo.getSign(params));
    }
}
