/*
 * Wraps plugin results in JSON and delivers them to Unity through UnityPlayer.UnitySendMessage,
 * always addressed to the game object named by CALLBACK_OBJECT. Each public method picks a RESULT
 * value (OK or NG) and may nest a payload under DATA via combineResultAndParam. It then hands the
 * JSON text to sendMessage, using the caller's method name as the Unity method to invoke.
 */
package net.talveren.gamelib.moderation.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UnityPlayer.UnitySendMessage()を呼び出すクラス。
 */
public class UnityMessageSender {

    private static final boolean IS_DEBUG = false;
    private static final String TAG = "UnityMessageSender";
    /**
     * Name of the Unity game object whose methods receive every callback sent from this class.
     */
    private static final String CALLBACK_OBJECT = "GGLKReceiver";

    private static final String KEY_RESULT = "RESULT";
    private static final String KEY_SUCCESS = "OK";
    private static final String KEY_FAIL = "NG";
    private static final String KEY_DATA = "DATA";
    private static final String KEY_CODE = "code";
    private static final String KEY_DESCRIPTION = "description";
    
    /**
     * 成功時にUnityMessageSenderのCallbackメソッドを呼び出すためのメソッド。
     */
    public static void sendSuccessMessage(String method, JSONObject data) {
        sendMessage(CALLBACK_OBJECT, method, combineResultAndParam(KEY_SUCCESS, data));
    }

    /**
     * 失敗時にUnityMessageSenderのCallbackメソッドを呼び出すためのメソッド。
     */
    public static void sendFailureMessage(String method, int statusCode, String errorBody) {
        JSONObject errorObject = new JSONObject();
        try {
            // The status code is stored as text, so a 404 arrives in Unity as DATA.code "404" next
            // to DATA.description holding the error body.
            errorObject.put(KEY_CODE, String.valueOf(statusCode));
            errorObject.put(KEY_DESCRIPTION, errorBody);
        } catch (JSONException e) {
        }
        sendMessage(CALLBACK_OBJECT, method, combineResultAndParam(KEY_FAIL, errorObject));
    }

    /**
     * キャンセル時にUnityMessageSenderのCallbackメソッドを呼び出すためのメソッド。
     */
    public static void sendCancelMessage(String method, String errorBody) {
        // A cancel is reported as a plain NG with no DATA member, so Unity sees the same RESULT as
        // a failure but with no code or description.
        sendMessage(CALLBACK_OBJECT, method, combineResultAndParam(KEY_FAIL, null));
    }

    /**
     * UnityPlayer.UnitySendMessageを呼び出す。
     */
    private static void sendMessage(String gameObjectName, String methodName, JSONObject result) {
        // A null or empty object name, or a null JSON from a failed combineResultAndParam, only
        // logs an error, and Unity then receives no callback at all.
        if(gameObjectName == null || gameObjectName.length() == 0) {
            Log.e(TAG, "sendMessage failed. Invalid gameObjectName.");
        } else if (result == null) {
            Log.e(TAG, "sendMessage failed. No result found.");
        } else {
            UnityPlayer.UnitySendMessage(gameObjectName, methodName, result.toString());
        }
    }
    
    /**
     * リクエストを受けた結果取得できたデータをJSONフォーマットに変換する。
     */
    private static JSONObject combineResultAndParam(final String result, final JSONObject object) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // A null payload leaves DATA out entirely rather than writing a JSON null, so
            // callbacks without data carry only RESULT.
            if(object != null) {
                json.put(KEY_DATA, object);
            }
            json.put(KEY_RESULT, result);
        } catch (final JSONException e) {
            Log.e(TAG, "Illegal JSON format.");
            // Returning null makes sendMessage log and skip delivery.
            json = null;
        }
        return json;
    }
}
