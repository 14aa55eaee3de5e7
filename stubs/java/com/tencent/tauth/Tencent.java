// Stand-in for the QQ open SDK's sign-in (QQ is a sign-in service that this build cannot have).
// login() asks the QQ app for its answer with an activity result; the answer's JSON, in the
// result's "key_response" extra, reaches the listener through onActivityResultData().
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tencent {

    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.open.qq.LOGIN";
    public static final String KEY_RESPONSE = "key_response";

    private final String appId;
    private String accessToken;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).putExtra("client_id", appId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed"));
        }
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** Hands QQ's answer to a login() request to the listener; false for other requests. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode == Activity.RESULT_OK) handleResultData(data, listener);
        else listener.onCancel();
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage()));
        }
    }
}
