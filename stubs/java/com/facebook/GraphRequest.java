// Stand-in for the Facebook SDK (not used over the network here): Graph requests for "/me". The answer is computed
// from the request's access token (its profile data) and the requested fields, and is posted to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Unlike the SDK, which runs the request off the calling thread, this builds the answer on the
     * caller's thread and posts only the callback to the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        String path = graphPath == null ? "" : graphPath;
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Any path other than me gives a response with null JSON and no error object, where the
        // SDK's response would carry a FacebookRequestError.
        if (!"me".equals(path)) {
            return new GraphResponse(null);
        }
        if (accessToken == null || accessToken.getToken() == null || accessToken.getToken().isEmpty()) {
            return new GraphResponse(null);
        }
        Set<String> fields = new LinkedHashSet<>();
        for (String pair : query.split("&")) {
            if (pair.startsWith("fields=")) {
                addFields(fields, pair.substring("fields=".length()));
            }
        }
        addFields(fields, parameters.getString("fields"));
        if (fields.isEmpty()) {
            fields.add("id");
            fields.add("name");
        }
        String name = accessToken.getName();
        JSONObject json = new JSONObject();
        try {
            for (String field : fields) {
                switch (field) {
                    case "id":
                        json.putOpt("id", accessToken.getUserId());
                        break;
                    case "name":
                        json.putOpt("name", name);
                        break;
                    case "first_name":
                        json.putOpt("first_name", name == null ? null : name.trim().split("\\s+")[0]);
                        break;
                    case "last_name":
                        if (name != null && name.trim().contains(" ")) {
                            json.put("last_name", name.trim().substring(name.trim().lastIndexOf(' ') + 1));
                        }
                        break;
                    case "email":
                        json.putOpt("email", accessToken.getEmail());
                        break;
                    case "token_for_business":
                        json.putOpt("token_for_business", accessToken.getTokenForBusiness());
                        break;
                    // Unknown fields are dropped silently here, while the Graph API rejects a
                    // request that names a field that does not exist.
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null);
        }
        return new GraphResponse(json);
    }

    private static void addFields(Set<String> fields, String list) {
        if (list == null) {
            return;
        }
        for (String f : list.split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim());
            }
        }
    }
}
