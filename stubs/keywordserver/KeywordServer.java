package keywordserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the keyword-filter server, which can't be had here: a small working replacement
 * on 127.0.0.1, for the example and the tests, serving one app (id and secret) and one keyword
 * list under the path SUFFIX. Each request is a POST of JSON with app_id (and uuid), signed in
 * X-Signature with HMAC-SHA256 of the body keyed with the app's secret; a wrong one gets 401.
 */
public class KeywordServer {

    /** The path the server answers under, which the client passes as serverUrlSuffix. */
    public static final String SUFFIX = "/v1";

    private final HttpServer mServer;
    private final String mAppId;
    private final String mSecret;
    private final List<String> mKeywords;
    /** digest to uuid: the same digest gets the same uuid. */
    private final Map<String, String> mUuids = new ConcurrentHashMap<>();
    /** uuid to its link, {x_uid, x_app_id}. */
    private final Map<String, JSONObject> mLinks = new ConcurrentHashMap<>();

    public KeywordServer(String appId, String secret, List<String> keywords) throws IOException {
        mAppId = appId;
        mSecret = secret;
        mKeywords = keywords;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(SUFFIX + "/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            JSONObject request = new JSONObject(body);
            String uuid = request.optString("uuid", null);
            if (!mAppId.equals(request.optString("app_id")) || signature == null
                    || !MessageDigest.isEqual(sign(body), signature.getBytes(StandardCharsets.UTF_8))) {
                status = 401;
                answer = "Wrong signature.";
            } else if (path.equals(SUFFIX + "/authorize")) {
                answer = new JSONObject().put("uuid", mUuids.computeIfAbsent(
                        request.getString("digest"), digest -> UUID.randomUUID().toString()));
            } else if (path.equals(SUFFIX + "/keywords")) {
                answer = new JSONObject().put("keywords", new JSONArray(mKeywords));
            } else if (uuid == null || !mUuids.containsValue(uuid)) {
                status = 403;
                answer = "Unknown uuid.";
            } else if (path.equals(SUFFIX + "/xuid/register")) {
                mLinks.put(uuid, new JSONObject().put("x_uid", request.getString("x_uid"))
                        .put("x_app_id", request.getString("x_app_id")));
                answer = new JSONObject();
            } else if (path.equals(SUFFIX + "/xuid")) {
                answer = mLinks.get(uuid);
                if (answer == null) {
                    status = 404;
                    answer = "No xuid for this uuid.";
                }
            } else {
                status = 404;
                answer = "No such path.";
            }
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private byte[] sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encode(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
