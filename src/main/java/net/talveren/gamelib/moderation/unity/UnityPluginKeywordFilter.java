/*
 * Bridges calls from Unity scripts to a single KeywordFilter and reports asynchronous outcomes
 * back through UnityMessageSender. getInstance hands out one lazily created instance, and
 * initialize must run on it first. Until then mKeywordFilter is null, so every other method logs
 * or returns early: value-returning methods give null or false, and no Unity callback is sent.
 * Query-style methods return the filter's value directly. Request-style methods pass a listener
 * whose callbacks turn the outcome into an OK or NG message for a fixed Unity method name.
 */
package net.talveren.gamelib.moderation.unity;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import net.talveren.gamelib.moderation.FilteringResultListener;
import net.talveren.gamelib.moderation.KeywordFilter;
import net.talveren.gamelib.moderation.KeywordFilterListener;
import net.talveren.gamelib.moderation.Xuid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * UnityのスクリプトからGGLKまどんな機能を使う為に用意しているクラス。<br>
 * <br>
 * Unity側からはJSONフォーマットで与えられた引数からKeywordFilterの呼び出しを行う。<br>
 * 
 */
public class UnityPluginKeywordFilter {

    private static final String TAG = "UnityPluginKeywordFilter";

    // ログ出力
    public static boolean LOG_ENABLE = false;

    /**
     * Shared instance created by getInstance on first use; nothing in this class clears it.
     */
    private static UnityPluginKeywordFilter sUnityPluginKeywordFilter = null;

    /**
     * Set once by initialize from KeywordFilter.getInstance(). While it is null, every other
     * method treats the plugin as not initialized.
     */
    private KeywordFilter mKeywordFilter = null;

    /**
     * UnityPluginのインスタンスを取得する。
     * 
     * @return インスタンス
     */
    public static UnityPluginKeywordFilter getInstance() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#getInstance");
        }
        // Lazily creates the instance on the first call; later calls return the same object.
        if (sUnityPluginKeywordFilter == null) {
            sUnityPluginKeywordFilter = new UnityPluginKeywordFilter();
        }
        return sUnityPluginKeywordFilter;
    }

    public void initialize(Activity activity, String appId, String appSecret,
            Map<String, String> configuration) {
        if (LOG_ENABLE) {
            // The secret is replaced by "***" so it never reaches the log, and configuration is
            // read here only for the log line.
            Log.e(TAG, ">> UnityPluginKeywordFiltert#initialize("
                    + appId + ", "
                    + "***" + ", "
                    + configuration.get("serverUrlSuffix") + ")");
        }

        // Only the first initialize does real work. Later calls, even with a different appId,
        // secret or configuration, leave the existing filter untouched.
        if (mKeywordFilter == null) {
            Log.e(TAG, "if (mKeywordFilter == null)");
            // The static initialize runs before getInstance, and the instance obtained afterwards
            // is kept for all later calls.
            KeywordFilter.initialize(activity, appId, appSecret, configuration);
            Log.e(TAG, "KeywordFilter.initialize()");
            mKeywordFilter = KeywordFilter.getInstance();
        }
        if (LOG_ENABLE) {
            Log.e(TAG, "<< UnityPluginKeywordFilter#initialize");
        }
    }

    /**
     * アプリ認証処理。<br>
     * 
     * @param digest 認証に使うペイロード
     */
    public void authorize(String digest) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#authorize");
        }
        if (mKeywordFilter == null) {
            if (LOG_ENABLE) {
                Log.e(TAG, "KeywordFilter is null.");
            }
            return;
        }
        // The result arrives later through the listener, and Unity learns it through the
        // keywordfilter_authorize callback rather than a return value.
        mKeywordFilter.authorize(digest, new KeywordFilterListener<Void>() {
            @Override
            public void onSuccess(final Void data) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "authorize#onSuccess response : null");
                }
                // No payload, so Unity receives only RESULT OK.
                UnityMessageSender.sendSuccessMessage("keywordfilter_authorize", null);
            }

            @Override
            public void onError(final int statusCode, final String errorBody) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "authorize#onError response : " + errorBody);
                }
                // The listener's status code and body pass straight through and become DATA.code
                // (as text) and DATA.description.
                UnityMessageSender.sendFailureMessage("keywordfilter_authorize", statusCode,
                        errorBody);
            }
        });
    }

    /**
     * uidとx_app_idの関連付け処理を行う。
     * 
     * @param uid uid
     * @param xAppId x_app_id
     */
    public void registerXuid(String uid, String xAppId) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#registerXuid");
        }
        if (mKeywordFilter == null) {
            if (LOG_ENABLE) {
                Log.e(TAG, "KeywordFilter is null.");
            }
            return;
        }
        // Follows the same pattern as authorize, reported under keywordfilter_registerXUID.
        mKeywordFilter.registerXuid(uid, xAppId, new KeywordFilterListener<Void>() {
            @Override
            public void onSuccess(final Void data) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "registerXuid#onSuccess response : null");
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_registerXUID", null);
            }

            @Override
            public void onError(final int statusCode, final String errorBody) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "registerXuid#onError response : " + errorBody);
                }
                UnityMessageSender.sendFailureMessage("keywordfilter_registerXUID", statusCode,
                        errorBody);
            }
        });
    }

    public String getUuid() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#getUuid");
        }
        // Null is returned when initialize has not run, so null means unavailable rather than an
        // empty id.
        String data = null;
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            data = mKeywordFilter.getUuid();
        }
        return data;
    }

    public void queryXuid() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#queryXuid");
        }
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
            return;
        }
        // Reported under keywordfilter_queryXUID, the same Unity method the retry overload uses,
        // so Unity cannot tell which variant answered.
        mKeywordFilter.queryXuid(new KeywordFilterListener<Xuid>() {
            @Override
            public void onSuccess(final Xuid data) {
                JSONObject result = null;
                try {
                    // The Xuid becomes JSON by parsing its toString() text, so success depends on
                    // that text being a JSON object. Otherwise Unity gets NG with code "0" and
                    // description "Illegal data."
                    result = new JSONObject(data.toString());
                } catch (JSONException e) {
                    if (LOG_ENABLE) {
                        Log.e(TAG, "queryXuid#onError");
                    }
                    UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", 0,
                            "Illegal data.");
                    return;
                }
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryXuid#onSuccess");
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_queryXUID", result);
            }

            @Override
            public void onError(final int statusCode, final String errorBody) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryXuid#onError response : " + errorBody);
                }
                UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", statusCode,
                        errorBody);
            }
        });
    }

    public boolean isAuthorized() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#isAuthorized");
        }
        // False is returned both when not authorized and when initialize has not run.
        boolean data = false;
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            data = mKeywordFilter.isAuthorized();
        }
        return data;
    }

    public void resetAuthorization() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#resetAuthorization");
        }
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            mKeywordFilter.resetAuthorization();
        }
    }

    public String sign(String message) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#sign");
        }
        // Null here means either no signature or an uninitialized plugin.
        String data = null;
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            data = mKeywordFilter.sign(message);
        }
        return data;
    }

    public void queryXuid(int retryCount) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#queryXuid with retry");
        }
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
            return;
        }
        // Unlike the plain overload, this one builds the payload field by field, so on success
        // DATA holds exactly x_uid and x_app_id, whatever Xuid.toString() returns.
        mKeywordFilter.queryXuid(retryCount, new KeywordFilterListener<Xuid>() {
            @Override
            public void onSuccess(final Xuid data) {
                JSONObject result = null;
                try {
                    if (LOG_ENABLE) {
                        Log.e(TAG, "queryXuid [" + data.toString() + "]");
                    }
                    result = new JSONObject();
                    result.put("x_uid", data.getUserId());
                    result.put("x_app_id", data.getApplicationId());
                } catch (JSONException e) {
                    if (LOG_ENABLE) {
                        Log.e(TAG, "queryXuid#onError(retry) [" + data.toString() + "]");
                    }
                    // Status 0 marks this local conversion failure, as opposed to a status from
                    // the filter's own error path.
                    UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", 0,
                            "Illegal data.");
                    return;
                }
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryXuid#onSuccess(retry)");
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_queryXUID", result);
            }

            @Override
            public void onError(final int statusCode, final String errorBody) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryXuid#onError(retry) response : " + errorBody);
                }
                UnityMessageSender.sendFailureMessage("keywordfilter_queryXUID", statusCode,
                        errorBody);
            }
        });
    }

    public void queryKeywordList() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#queryKeywordList");
        }
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
            return;
        }
        // Both outcomes are reported as keywordfilter_updateKeywordList, not queryKeywordList, so
        // the Unity receiver must listen under that name.
        mKeywordFilter.queryKeywordList(new KeywordFilterListener<Void>() {
            @Override
            public void onSuccess(final Void data) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryKeywordList#onSuccess response : null");
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_updateKeywordList", null);
            }

            @Override
            public void onError(final int statusCode, final String errorBody) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryKeywordList#onError response : " + errorBody);
                }
                UnityMessageSender.sendFailureMessage("keywordfilter_updateKeywordList", statusCode,
                        errorBody);
            }
        });
    }

    public boolean isReady() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#isReady");
        }
        // False is returned both when not ready and when initialize has not run.
        boolean data = false;
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            data = mKeywordFilter.isReady();
        }
        return data;
    }

    public void setCacheEnabled(boolean isEnabled) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#setCacheEnabled[" + isEnabled + "]");
        }
        // Before initialize the setting is dropped apart from the log.
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            mKeywordFilter.setCacheEnabled(isEnabled);
        }
    }

    public void clearCache() {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#clearCache");
        }
        // Before initialize nothing is cleared; only the log is written.
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
        } else {
            mKeywordFilter.clearCache();
        }
    }

    public void filter(final String body) {
        if (LOG_ENABLE) {
            Log.e(TAG, "UnityPluginKeywordFilter#filter[" + body + "]");
        }
        if (mKeywordFilter == null) {
            Log.e(TAG, "KeywordFilter is null.");
            return;
        }
        // The listener has only onCompleted, so filtering never sends NG. The outcome travels as
        // the integer in DATA.filter_status; for example, onCompleted(1) sends RESULT OK with DATA
        // {"filter_status":1} to keywordfilter_filter, and Unity must interpret that number
        // itself.
        mKeywordFilter.filter(body, new FilteringResultListener() {
            @Override
            public void onCompleted(final int statusCode) {
                if (LOG_ENABLE) {
                    Log.e(TAG, "queryKeywordList#onCompleted response : " + statusCode);
                }
                JSONObject result = new JSONObject();
                try {
                    // If put threw, the message would still be sent, with an empty DATA object.
                    result.put("filter_status", statusCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityMessageSender.sendSuccessMessage("keywordfilter_filter", result);
            }
        });
    }
}
