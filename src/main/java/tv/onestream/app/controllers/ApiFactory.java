package tv.onestream.app.controllers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import tv.onestream.app.R;
import tv.onestream.app.models.OAuth2Token;
import tv.onestream.app.views.util.ICallback;

/**
 * Singleton that holds the database, the Volley request queue and the signed-in token. The URLs of
 * the REST API are built from the base_url string resource when the app starts.
 */
public class ApiFactory {
    public static String TOKEN_URL;
    public static String CLIENT_URL;
    public static String EVENT_URL;
    public static String EVENT_URL_PARTIAL;
    public static String PRODUCTION_URL;
    public static String PRODUCTION_URL_PARTIAL;

    private static ApiFactory _apiFactory;
    private final Context context;
    private final DatabaseHelper dbh;
    private final RequestQueue requestQueue;
    private OAuth2Token loginToken;

    private ApiFactory(Context context) {
        this.context = context;
        dbh = new DatabaseHelper(context);
        requestQueue = Volley.newRequestQueue(context);
    }

    public static void init(Context context) {
        String base = context.getString(R.string.base_url);
        TOKEN_URL = base + "token";
        CLIENT_URL = base + "clients";
        EVENT_URL = base + "events/";
        EVENT_URL_PARTIAL = base + "event/";
        PRODUCTION_URL = base + "productions/";
        PRODUCTION_URL_PARTIAL = base + "production/";
        _apiFactory = new ApiFactory(context.getApplicationContext());
    }

    public static ApiFactory getInstance() {
        return _apiFactory;
    }

    public DatabaseHelper getDBH() {
        return dbh;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * The access token of the signed-in user, or null before sign-in.
     */
    public String getLoginToken() {
        return loginToken == null ? null : loginToken.getAccessToken();
    }

    /**
     * Posts the password grant to TOKEN_URL. The token is kept and callback told on success; a
     * failure is shown to the user and the token stays as it was.
     */
    public void login(final String userName, final String password, final ICallback callback) {
        OneStreamClientApp.isLoggingIn = true;
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                TOKEN_URL,
                response -> {
                    OneStreamClientApp.isLoggingIn = false;
                    loginToken = new Gson().fromJson(response, OAuth2Token.class);
                    loginToken.setPassword(password);
                    Log.d("REST LOGIN", loginToken.print());
                    callback.onSuccess();
                },
                error -> {
                    OneStreamClientApp.isLoggingIn = false;
                    Log.d("Error", "Login failed");
                    Toast.makeText(context, R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "password");
                params.put("username", userName);
                params.put("password", password);
                return params;
            }
        };
        addToRequestQueue(postRequest, "login_req");
    }
}
