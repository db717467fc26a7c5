package net.talveren.gamelib.moderation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the keyword-filter server. Requests run one after another on a worker thread, in the
 * order they were made, and each listener is called once on that thread. Every request is a POST
 * of a JSON body that carries app_id, and uuid once authorized, signed in the X-Signature header.
 */
public class KeywordFilter {

    /** filter status: the body holds no keyword. */
    public static final int FILTER_CLEAN = 0;
    /** filter status: the body holds a keyword. */
    public static final int FILTER_KEYWORD_FOUND = 1;
    /** filter status: no keyword list is ready yet. */
    public static final int FILTER_NOT_READY = 2;

    /**
     * The file name of the SharedPreferences that hold the uuid and the stored keyword list.
     */
    private static final String PREFERENCES = "net.talveren.gamelib.moderation";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_KEYWORDS = "keywords";

    /**
     * Replaced by every initialize call; getInstance gives null until the first one.
     */
    private static KeywordFilter sInstance;

    private final SharedPreferences mPreferences;
    private final String mAppId;
    private final String mAppSecret;
    private final String mServerUrl;
    /**
     * One thread, so requests and filter calls run in the order they were made, and a call queued
     * after authorize or queryKeywordList sees its result. Each instance has its own thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Written on the worker thread and read from the caller's, hence volatile; null means
     * FILTER_NOT_READY.
     */
    private volatile List<String> mKeywords;
    private volatile boolean mCacheEnabled = true;

    private KeywordFilter(Activity activity, String appId, String appSecret,
            Map<String, String> configuration) {
        mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mAppId = appId;
        mAppSecret = appSecret;
        String suffix = configuration.get("serverUrlSuffix");
        mServerUrl = configuration.get("serverUrl") + (suffix == null ? "" : suffix);
        String cached = mPreferences.getString(KEY_KEYWORDS, null);
        if (cached != null) {
            try {
                mKeywords = toList(new JSONArray(cached));
            } catch (JSONException e) {
                // An unreadable stored list is dropped, so the instance starts not ready.
                clearCache();
            }
        }
    }

    /**
     * Creates the instance that getInstance returns. configuration: serverUrl, the server's
     * address, and serverUrlSuffix, appended to it.
     */
    public static void initialize(Activity activity, String appId, String appSecret,
            Map<String, String> configuration) {
        sInstance = new KeywordFilter(activity, appId, appSecret, configuration);
    }

    public static KeywordFilter getInstance() {
        return sInstance;
    }

    /** HMAC-SHA256 of the message keyed with the app secret, in Base64. */
    public String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mAppSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps line breaks out of the header value.
            return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the digest; the uuid that the server answers is kept until resetAuthorization. */
    public void authorize(String digest, KeywordFilterListener<Void> listener) {
        request("/authorize", 0, answer -> {
            // apply() updates the preferences in memory at once, so the next request on the worker
            // thread already sends this uuid. An answer without uuid ends in onError with "Illegal
            // data".
            mPreferences.edit().putString(KEY_UUID, answer.getString("uuid")).apply();
            return null;
        }, listener, "digest", digest);
    }

    public String getUuid() {
        return mPreferences.getString(KEY_UUID, null);
    }

    public boolean isAuthorized() {
        return getUuid() != null;
    }

    public void resetAuthorization() {
        // Requests made after this are sent without uuid.
        mPreferences.edit().remove(KEY_UUID).apply();
    }

    /** Links this app's uuid to uid and xAppId on the server. */
    public void registerXuid(String uid, String xAppId, KeywordFilterListener<Void> listener) {
        // The answer is only checked to be a JSON object.
        request("/xuid/register", 0, answer -> null, listener, "x_uid", uid, "x_app_id", xAppId);
    }

    public void queryXuid(KeywordFilterListener<Xuid> listener) {
        queryXuid(0, listener);
    }

    /** Asks for the uid linked to this uuid, tried again up to retryCount more times while it fails. */
    public void queryXuid(int retryCount, KeywordFilterListener<Xuid> listener) {
        // Xuid's constructor reads the answer; a missing x_uid or x_app_id gives onError with
        // "Illegal data".
        request("/xuid", retryCount, Xuid::new, listener);
    }

    /** Fetches the keyword list, and stores it while the cache is enabled. */
    public void queryKeywordList(KeywordFilterListener<Void> listener) {
        request("/keywords", 0, answer -> {
            JSONArray keywords = answer.getJSONArray("keywords");
            // The list in memory is replaced even while caching is off; a failed request keeps the
            // previous list.
            mKeywords = toList(keywords);
            if (mCacheEnabled) {
                mPreferences.edit().putString(KEY_KEYWORDS, keywords.toString()).apply();
            }
            return null;
        }, listener);
    }

    public boolean isReady() {
        return mKeywords != null;
    }

    public void setCacheEnabled(boolean isEnabled) {
        // Turning it off leaves an already stored list in place; clearCache removes it.
        mCacheEnabled = isEnabled;
    }

    public void clearCache() {
        // Only the stored copy: the list in memory stays, so isReady keeps its answer until a new
        // instance is made.
        mPreferences.edit().remove(KEY_KEYWORDS).apply();
    }

    /** Answers FILTER_CLEAN, FILTER_KEYWORD_FOUND or FILTER_NOT_READY for the body. */
    public void filter(final String body, final FilteringResultListener listener) {
        // Queued behind pending requests, so a filter call made after queryKeywordList waits for
        // the new list.
        mExecutor.execute(() -> {
            List<String> keywords = mKeywords;
            int status = FILTER_NOT_READY;
            if (keywords != null) {
                status = FILTER_CLEAN;
                for (String keyword : keywords) {
                    // Case-sensitive substring match over every keyword; an empty list gives
                    // FILTER_CLEAN.
                    if (body.contains(keyword)) {
                        status = FILTER_KEYWORD_FOUND;
                    }
                }
            }
            // Called on the worker thread, not the caller's.
            listener.onCompleted(status);
        });
    }

    private interface Answer<T> {
        T read(JSONObject answer) throws JSONException;
    }

    /** The server's HTTP status and body, or status 0 and the reason when no answer came. */
    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** fields: names and values of the body, in pairs; app_id and uuid are added when it is sent. */
    private <T> void request(final String path, final int retryCount, final Answer<T> answer,
            final KeywordFilterListener<T> listener, final String... fields) {
        mExecutor.execute(() -> {
            Response response = post(path, fields);
            // retryCount extra attempts, so 2 means at most 3 posts; any status but 200, including
            // 0 for no answer, is tried again. Zero or less posts once.
            for (int i = 0; i < retryCount && response.status != HttpURLConnection.HTTP_OK; i++) {
                response = post(path, fields);
            }
            if (response.status != HttpURLConnection.HTTP_OK) {
                listener.onError(response.status, response.body);
                return;
            }
            T data;
            try {
                // The body must be a JSON object even where the answer reads nothing from it.
                data = answer.read(new JSONObject(response.body));
            } catch (JSONException e) {
                listener.onError(response.status, "Illegal data: " + response.body);
                return;
            }
            listener.onSuccess(data);
        });
    }

    private Response post(String path, String... fields) {
        HttpURLConnection connection = null;
        try {
            // A null uuid leaves the key out, so a request before authorization carries only
            // app_id and the fields.
            JSONObject body = new JSONObject().put("app_id", mAppId).put("uuid", getUuid());
            for (int i = 0; i < fields.length; i += 2) {
                // fields must come in name, value pairs.
                body.put(fields[i], fields[i + 1]);
            }
            String text = body.toString();
            connection = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The signature covers exactly the text written below; the body can't change after
            // this.
            connection.setRequestProperty("X-Signature", sign(text));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Bodies of statuses from 400 come from the error stream, which may be null; the body
            // is then empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                read.write(buffer, 0, n);
            }
            return new Response(status, read.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // Status 0 tells the listener that no HTTP answer came; the body holds the exception
            // text.
            return new Response(0, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
