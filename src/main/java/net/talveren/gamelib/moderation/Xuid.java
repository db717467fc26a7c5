package net.talveren.gamelib.moderation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user id and application id that the server links to this app's uuid.
 */
public class Xuid {

    private final String mUserId;
    private final String mApplicationId;

    /**
     * A missing x_uid or x_app_id throws, which request turns into onError, so a Xuid holds both
     * ids.
     */
    Xuid(JSONObject json) throws JSONException {
        mUserId = json.getString("x_uid");
        mApplicationId = json.getString("x_app_id");
    }

    public String getUserId() {
        return mUserId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    /** JSON text with the keys x_uid and x_app_id. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("x_uid", mUserId).put("x_app_id", mApplicationId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
