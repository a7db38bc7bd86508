/*
 * Stores events in the local ORMLite database and refreshes them from the REST API, as one lazily
 * created instance shared by all callers. The read methods query the event DAO of ApiFactory's
 * database helper and return null or 0 when SQLException is thrown. load fetches every event of a
 * client and _loadPartial fetches one event. Each parsed event gets its client id, a fallback
 * background picture and a child count, is marked not partial and stored, and its production ids
 * are handed to ProductionD as stub rows. Each successful write through addToDB or updateEvent
 * then calls the inherited callCallbacks.
 */
package tv.onestream.app.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

public class EventD extends ADataNotifyChange implements IModelController {
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static EventD _eventD;

    private EventD(){}

    public static EventD getInstance()
    {
        if(_eventD == null)
        {
            _eventD = new EventD();
        }
        return _eventD;
    }


    /**
     * Returns null rather than an empty list when the query throws, so callers must check for
     * null.
     */
    public  List<event> getData(){
        try{
            return ApiFactory.getInstance().getDBH().getEventDao().queryForAll();
        }catch (SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    public List<event> getData(UUID client) {
        try{
            Map<String,Object> clientQuery = new HashMap<>();
            // Matches rows whose clientId column equals the given UUID; null on SQLException.
            clientQuery.put("clientId",client);
            return ApiFactory.getInstance().getDBH().getEventDao().queryForFieldValues(clientQuery);
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After the reverse, get(0) is the last row the query produced. Returns null when no row has
     * this Id or on SQLException.
     */
    public event getEvent(UUID id)
    {
        try {
            QueryBuilder<event,UUID> queryBuilder = ApiFactory.getInstance().getDBH().getEventDao().queryBuilder();
            queryBuilder.where().eq("Id",id);
            List<event> ev = queryBuilder.query();
            Log.d("EVENTLIST:",ev.toString());
            Collections.reverse(ev);

            return ev.isEmpty() ? null : ev.get(0);
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the events of one client with raw SQL on the events table, with the id placed inside
     * double quotes. queryRaw gives rows of strings: the single row's first column holds the
     * count, so "3" becomes 3. Returns 0 on SQLException.
     */
    public int getCount(UUID id){
        try {
            String query = "select count(*) from events where clientId =\""+ id + "\";";
            GenericRawResults <String[]> rawResults =
                    ApiFactory.getInstance().getDBH().getEventDao().queryRaw(query);
            List<String[]> resList = rawResults.getResults();
            return Integer.valueOf(resList.get(0)[0]);
        }
        catch(SQLException e){
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * createIfNotExists inserts only when no row has this event id, so a stored event keeps its
     * fields. The new object carries just the two ids, and the full details must follow through
     * updateEvent. callCallbacks runs whether or not a row was inserted.
     */
    public void addToDB(DatabaseHelper dbh,UUID eventId, UUID clientId){
        try {
            event obj = new event(eventId,clientId);
            dbh.getEventDao().createIfNotExists(obj);
            callCallbacks();
        }
        catch(SQLException e){
            e.printStackTrace();
        }
    }


    /**
     * update writes by id and changes nothing when no row has that id. That is why load calls
     * addToDB first, and why a partial load only refreshes an event that is already stored.
     */
    public void updateEvent(DatabaseHelper dbh,event ev){
        try{
            dbh.getEventDao().update(ev);
            callCallbacks();
        }
        catch(SQLException e){
            e.printStackTrace();
        }


    }


    /**
     * Moves the request building onto AsyncTask's background executor. The response itself is
     * handled later by the Volley listener.
     */
    public void _load(DatabaseHelper dbh, UUID id, UUID param) {
        AsyncTask.execute(() -> load(dbh, id, param));
    }


    public void load(DatabaseHelper dbh, UUID id, UUID params){

        // id is the client id, appended to the list URL.
        String url = ApiFactory.EVENT_URL+id;
        Log.d("REST:EVENT"," REQ= "+ url);
        StringRequest postRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("REST EVENT",response);
                        Gson gson = new Gson();
                        // The response must be a JSON array of events.
                        event[] data = gson.fromJson(response,event[].class);
                        for(event ev: data)
                        {
                            // The client id is set from the request, so every stored event links
                            // to the client that was asked for.
                            ev.setClientId(id);
                            // An empty or missing background picture falls back to the client's.
                            if(TextUtils.isEmpty(ev.getBackgroundPic()))
                            {
                                ev.setBackgroundPic(ClientD.getInstance().getClient(id).getBackgroundPic());
                            }
                            // The child count is the number of production ids, so an event listing
                            // 3 productions gets 3.
                            ev.setChildCount(ev.getProductions().size());
                            // Marks the event as fully loaded.
                            ev.setPartial(false);
                            // The stub row must exist before the update, otherwise the first load
                            // of a new event would store nothing. Each of the two calls fires
                            // callCallbacks.
                            addToDB(dbh, ev.getId(), id);
                            updateEvent(dbh, ev);

                            for(UUID productionId : ev.getProductions())
                            {
                                // Only production stub rows are linked here; their details arrive
                                // through ProductionD.load.
                                ProductionD.getInstance().addToDB(dbh,productionId, ev.getId());
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", "Retrieving event info");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the token is the one
                // current at send time, not at creation.
                Map<String,String> headerData = new HashMap<>();
                String auth = "Bearer " + ApiFactory.getInstance().getLoginToken();
                Log.d("Event Headers","Authorization header set");
                headerData.put("Authorization",auth);

                return headerData;
            }
        };
        // Every request from this controller and from ProductionD shares this tag.
        ApiFactory.getInstance().addToRequestQueue(postRequest, "login_req");
    }

    /**
     * Entry point from IModelController; the item, view, position, callback and parent are all
     * passed to _loadPartial on a background thread.
     */
    @Override
    public void loadPartial(IConference item, View view, int position,
                            IResolvePartialLoaded partialLoadedCallback,ViewGroup parent){
        AsyncTask.execute(() -> _loadPartial(item,view,position,partialLoadedCallback,parent));
    }



    private void _loadPartial(final IConference item, final View view, final int position,
                              final IResolvePartialLoaded partialLoadedCallback, final ViewGroup parent)
    {
        final DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        // item's id is the event id, and item's parent id is used as the client id below.
        String url = ApiFactory.EVENT_URL_PARTIAL+item.getId();
        Log.d("REST:EVENT"," REQ= "+ url);
        StringRequest postRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("REST EVENT",response);
                        Gson gson = new Gson();
                        // Here the response is a single event object, not an array.
                        event data = gson.fromJson(response,event.class);
                        data.setClientId(item.getParentId());
                        // An empty or missing picture falls back to the client's.
                        if(TextUtils.isEmpty(data.getBackgroundPic()))
                        {
                            data.setBackgroundPic(ClientD.getInstance().getClient(item.getParentId()).getBackgroundPic());
                        }
                        data.setChildCount(data.getProductions().size());
                        data.setPartial(false);
                        // Only updates, so nothing is written unless the event row already exists.
                        updateEvent(dbh,data);
                        for(UUID productionId : data.getProductions())
                        {
                            ProductionD.getInstance().addToDB(dbh,productionId, data.getId());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only a log line is written and nothing else runs.
                        Log.d("Error", "Retrieving event info");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headerData = new HashMap<>();
                String auth = "Bearer " + ApiFactory.getInstance().getLoginToken();
                Log.d("Event Headers","Authorization header set");
                headerData.put("Authorization",auth);

                return headerData;
            }
        };
        ApiFactory.getInstance().addToRequestQueue(postRequest, "login_req");
    }
}
