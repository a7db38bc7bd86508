package tv.onestream.app.controllers;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.onestream.app.models.client;

/**
 * Singleton controller for client rows. It fetches them from the REST API, stores them with a
 * partial event row for each of their events, and notifies registered listeners.
 */
public class ClientD extends ADataNotifyChange {
    private static ClientD _clientD;

    private ClientD() {
    }

    public static ClientD getInstance() {
        if (_clientD == null) {
            _clientD = new ClientD();
        }
        return _clientD;
    }

    /**
     * Returns every stored client, or null if the query throws SQLException.
     */
    public List<client> getData() {
        try {
            return ApiFactory.getInstance().getDBH().getClientDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the stored client with this id, or null when there is none.
     */
    public client getClient(UUID id) {
        try {
            return ApiFactory.getInstance().getDBH().getClientDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void _load(DatabaseHelper dbh) {
        AsyncTask.execute(() -> load(dbh));
    }

    /**
     * Requests every client from CLIENT_URL and stores them when the response arrives.
     */
    public void load(DatabaseHelper dbh) {
        Log.d("REST:CLIENT", " REQ= " + ApiFactory.CLIENT_URL);
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                ApiFactory.CLIENT_URL,
                response -> {
                    Log.d("REST CLIENT", response);
                    client[] data = new Gson().fromJson(response, client[].class);
                    for (client c : data) {
                        try {
                            dbh.getClientDao().createOrUpdate(c);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        for (UUID eventId : c.getEvents()) {
                            EventD.getInstance().addToDB(dbh, eventId, c.getId());
                        }
                    }
                    callCallbacks();
                },
                error -> Log.d("Error", "Retrieving client info")
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headerData = new HashMap<>();
                headerData.put("Authorization", "Bearer " + ApiFactory.getInstance().getLoginToken());
                return headerData;
            }
        };
        ApiFactory.getInstance().addToRequestQueue(getRequest, "login_req");
    }
}
