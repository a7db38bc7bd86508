/*
 * Stores productions, each linked to an event, in ORMLite and refreshes them from the REST API, as
 * one lazily created instance. getData lists productions and sets each one's downloaded flag from
 * MediaD. load fetches all productions of an event and stores them with their slides and videos,
 * which go through MediaD into media and download records. _loadPartial fetches one production,
 * stores it and hands it, with its downloaded flag, to the IResolvePartialLoaded callback. A
 * missing background picture falls back to the stored event's, and successful writes call the
 * inherited callCallbacks.
 */
package tv.onestream.app.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.onestream.app.interfaces.IConference;
import tv.onestream.app.interfaces.IModelController;
import tv.onestream.app.interfaces.IResolvePartialLoaded;
import tv.onestream.app.models.event;
import tv.onestream.app.models.production;

public class ProductionD extends ADataNotifyChange implements IModelController {
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static ProductionD _productionD;

    private ProductionD() {
    }

    public static ProductionD getInstance() {
        if (_productionD == null) {
            _productionD = new ProductionD();
        }
        return _productionD;
    }

    /**
     * A null id lists every production; otherwise only those whose eventId matches. The result is
     * reversed, so the last row the query gave comes first. Returns null if the query throws
     * before data is set.
     */
    public List<production> getData(UUID id) {
        List<production> data = null;
        try {
            Map<String, Object> prod = new HashMap<>();
            if (id != null) {
                prod.put("eventId", id);
                data = ApiFactory.getInstance().getDBH().getProductionDao().queryForFieldValues(prod);
            } else {
                data = ApiFactory.getInstance().getDBH().getProductionDao().queryForAll();
            }

            // check download status
            for (production p : data) {
                // Costs two download queries per production: one for images and one for videos.
                p.setIsDownloaded(MediaD.getInstance().isDownloadedComplete(p.getId()));
            }
            Collections.reverse(data);

        } catch (SQLException e) {
            e.printStackTrace();

        }
        return data;
    }


    /**
     * Returns null when no row has this Id or on SQLException.
     */
    public production getProduction(UUID id) {
        try {
            QueryBuilder<production, UUID> queryBuilder = ApiFactory.getInstance().getDBH().getProductionDao().queryBuilder();
            queryBuilder.where().eq("Id", id);
            List<production> pr = queryBuilder.query();

            return pr.isEmpty() ? null : pr.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Inserts a row with only the two ids when none exists. The finally block then links the
     * stored row, details kept, to eventId through updateProduction. That call also notifies
     * listeners, even after a failed insert.
     */
    public void addToDB(DatabaseHelper dbh, UUID id, UUID eventId) {
        production p = new production(id, eventId);
        try {
            p = dbh.getProductionDao().createIfNotExists(p);
            p.setEventId(eventId);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            updateProduction(dbh, p);
        }
    }


    /**
     * Updates by id, so nothing is written when no row has that id; callCallbacks runs after a
     * successful call.
     */
    public void updateProduction(DatabaseHelper dbh, production prod) {
        try {
            dbh.getProductionDao().update(prod);
            callCallbacks();
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Counts the productions of one event with raw SQL on the production table. It runs through
     * the event DAO, which works because the raw query names its own table. A result row of "2"
     * gives 2, and SQLException gives 0.
     */
    public int getCount(UUID id) {


        try {
            String query = "select count(*) from production where eventId =\"" + id + "\";";
            GenericRawResults<String[]> rawResults =
                    ApiFactory.getInstance().getDBH().getEventDao().queryRaw(query);
            List<String[]> resList = rawResults.getResults();
            return Integer.valueOf(resList.get(0)[0]);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Runs load on AsyncTask's background executor.
     */
    public void _load(final DatabaseHelper dbh, final UUID id, final UUID param) {
        AsyncTask.execute(() -> load(dbh, id, param));
    }

    public void load(final DatabaseHelper dbh, final UUID id, final UUID p) {
        // id is the event id, appended to the production list URL.
        String url = ApiFactory.PRODUCTION_URL + id;
        Log.d("REST:PRODUCTION", " REQ= " + url);
        StringRequest postRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    Log.d("REST Production", response);
                    Gson gson = new Gson();
                    // The response must be a JSON array of productions.
                    production[] data = gson.fromJson(response, production[].class);
                    for (production prod : data) {
                        prod.setEventId(id);
                        // An empty or missing picture falls back to the event's. That fallback
                        // needs the event to be stored, because getEvent returns null when no row
                        // matches.
                        if (TextUtils.isEmpty(prod.getBackgroundPic())) {
                            event e = EventD.getInstance().getEvent(id);
                            prod.setBackgroundPic(e.getBackgroundPic());
                        }

                        prod.setPartial(false);
                        // addToDB makes sure a row exists and links it to the event. The following
                        // update then overwrites it with the full parsed details, so reversing the
                        // two calls would lose a new production's details.
                        addToDB(dbh, prod.getId(), id);
                        updateProduction(dbh, prod);

                        // Slides or media may be missing from the JSON, so only lists that are
                        // present are stored.
                        if (prod.getSlides() != null)
                            MediaD.getInstance().loadSlides(dbh, prod);

                        if (prod.getMedia() != null)
                            MediaD.getInstance().loadMedia(dbh, prod);

                    }

                    // One more notification after the whole batch, in addition to those fired by
                    // each write.
                    callCallbacks();
                },
                error -> Log.d("Error", "Retrieving event info")
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerData = new HashMap<>();
                String auth = "Bearer " + ApiFactory.getInstance().getLoginToken();
                Log.d("Production Headers", "Authorization header set");
                headerData.put("Authorization", auth);

                return headerData;
            }
        };
        ApiFactory.getInstance().addToRequestQueue(postRequest, "login_req");
    }


    @Override
    public void loadPartial(final IConference item, final View view, final int position,
                            final IResolvePartialLoaded partialLoadedCallback, final ViewGroup parent) {
        AsyncTask.execute(() -> _loadPartial(item, view, position, partialLoadedCallback, parent));
    }


    private void _loadPartial(final IConference item, final View view, final int position,
                              final IResolvePartialLoaded partialLoadedCallback, final ViewGroup parent) {
        final DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        // item's id is the production id, and item's parent id is the event id.
        String url = ApiFactory.PRODUCTION_URL_PARTIAL + item.getId();
        Log.d("REST:PRODUCTION", " REQ= " + url);
        StringRequest postRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    Log.d("REST Production", response);
                    Gson gson = new Gson();
                    production data = gson.fromJson(response, production.class);
                    data.setEventId(item.getParentId());
                    // An empty or missing picture falls back to the event's, as in load.
                    if (TextUtils.isEmpty(data.getBackgroundPic())) {
                        event e = EventD.getInstance().getEvent(item.getParentId());
                        data.setBackgroundPic(e.getBackgroundPic());
                    }
                    data.setPartial(false);
                    // Only updates, so a production not already stored is not saved here, although
                    // its media still are.
                    updateProduction(dbh, data);

                    if (data.getSlides() != null)
                        MediaD.getInstance().loadSlides(dbh, data);

                    if (data.getMedia() != null)
                        MediaD.getInstance().loadMedia(dbh, data);

                    // check download status
                    data.setIsDownloaded(MediaD.getInstance().isDownloadedComplete(data.getId()));

                    // The callback gets the fully loaded production with the same view, position
                    // and parent given to loadPartial. On a request error only a log line is
                    // written and the callback is not called.
                    partialLoadedCallback.ResolvePartialLoaded(data, view, position, parent);
                },
                error -> Log.d("Error", "Retrieving event info")
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerData = new HashMap<>();
                String auth = "Bearer " + ApiFactory.getInstance().getLoginToken();
                Log.d("Production Headers", "Authorization header set");
                headerData.put("Authorization", auth);

                return headerData;
            }
        };
        ApiFactory.getInstance().addToRequestQueue(postRequest, "login_req");
    }
}
