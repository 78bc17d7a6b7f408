// Stand-in for the Facebook SDK's GraphRequest (the Graph API is not reached here): the /me request
// answers, on the main looper, with the id, name and email of the run's account the token carries.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final JSONObject yo = new JSONObject();
        try {
            yo.put("id", token.getUserId());
            yo.put("name", token.nombre);
            // Como en Facebook, el correo sólo viene si se pidió en "fields"
            if (parameters.getString("fields", "").contains("email") && token.email != null) {
                yo.put("email", token.email);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(yo, new GraphResponse());
            }
        });
    }
}
