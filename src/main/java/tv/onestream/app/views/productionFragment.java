/*
 * Shows the productions of one event as a list over the owning client's background image, and
 * passes a chosen production on. The event comes from the "eventId" fragment argument. Its data
 * comes from the ProductionD singleton into a list that the adapter is given. One DataSetObserver
 * is registered with both ProductionD and MediaDownloadD in onCreateView and removed from both in
 * onDetach. A tap attaches the production's media, records analytics, and then either opens
 * NewsViewActivity or hands the production to the hosting activity through IDataViews, which
 * onAttach requires the host to implement.
 */
package tv.onestream.app.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.onestream.app.R;
import tv.onestream.app.controllers.ClientD;
import tv.onestream.app.controllers.EventD;
import tv.onestream.app.controllers.MediaD;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.interfaces.IDataViews;
import tv.onestream.app.models.client;
import tv.onestream.app.models.event;
import tv.onestream.app.models.production;

public class productionFragment extends Fragment {
    private IDataViews mListener;
    private ListView mainListView;
    /**
     * Read from the fragment arguments in onCreateView; it selects both the production list and
     * the event whose client supplies the background.
     */
    UUID eventId;
    /**
     * The same list object is handed to the adapter, and the observer refills it in place rather
     * than reassigning the field.
     */
    List<production> productionData;
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, so a local target
     * could be collected before the bitmap arrives.
     */
    Target backgroundTarget;

    /**
     * Runs when either controller reports a change: it reloads this event's productions into the
     * existing list and then invalidates the list view so its rows are redrawn with the new
     * contents.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        public synchronized void onChanged() {
            super.onChanged();
            productionData.clear();
            productionData.addAll(ProductionD.getInstance().getData(eventId));
            mainListView.invalidate();
            mainListView.invalidateViews();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The "isNotified" preference picks the up icon: a home icon when set, a back arrow
        // otherwise (default false).
        SharedPreferences sharedPref = this.getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
        boolean isNotified = sharedPref.getBoolean("isNotified", false);
        if (isNotified) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_home_white_24dp);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_keyboard_backspace_white_24dp);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        SharedPreferences sharedPref = this.getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
        boolean isNotified = sharedPref.getBoolean("isNotified", false);
        // When "isNotified" is set, the reload action is hidden from the menu.
        if (menu != null) {
            if (isNotified) {
                MenuItem HomeReloadItem = menu.findItem(R.id.action_reload);
                HomeReloadItem.setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_client, container, false);

        // Sets the loaded bitmap as the background of the topmost view of the hierarchy, not only
        // this fragment's view; a failed load leaves the existing background unchanged.
        backgroundTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                view.getRootView().setBackground(background);
                view.refreshDrawableState();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // The fragment must be created with a serializable UUID under "eventId"; every lookup
        // below depends on it.
        eventId = (UUID) this.getArguments().getSerializable("eventId");
        productionData = ProductionD.getInstance().getData(eventId);
        // Listening to media downloads as well means a finished download also triggers a refresh
        // of the list.
        MediaDownloadD.getInstance().addCallback(dataSetObserver);
        event e = EventD.getInstance().getEvent(eventId);
        // The background image belongs to the client that is the event's parent, found through the
        // event's parent id.
        client c = ClientD.getInstance().getClient(e.getParentId());

        String url = c.getBackgroundPic();
        // Picasso rejects an empty path with an exception but treats a null path as no request, so
        // an empty URL is turned into null.
        if (TextUtils.isEmpty(url)) {
            url = null;
        }

        Picasso.with(getActivity())
                .load(url)
                .into(backgroundTarget);

        mainListView = view.findViewById(R.id.main_listview);
        dataListAdapter adapter = new dataListAdapter(this.getActivity(), productionData, ProductionD.getInstance(), 1);
        mainListView.setAdapter(adapter);

        mainListView.setOnItemClickListener(
        (parent, itemView, position, id) -> {
            // when somebody clicks on a production listview item, run the callback so that the view
            // controller can interact with the controller.
            if (mListener != null) {
                production p = (production) parent.getAdapter().getItem(position);
                // Media are looked up and attached before the production is passed on, so the next
                // screen or the host receives it with its media.
                p.setMedia(MediaD.getInstance().getMedia(p.getId()));

                SharedPreferences sharedPref = getContext().getSharedPreferences("OneStream",Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = sharedPref.edit();
                mEditor.putString("productionName", p.getTitle());
                mEditor.apply();

                // Records "ViewEvent" with user, client and event names read from preferences
                // (empty strings when absent) and starts timing "ViewProduction", so its duration
                // is attached when that event is tracked later.
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), "YOUR_MIXPANEL_TOKEN");
                try {
                    JSONObject props = new JSONObject();
                    String userEmail = sharedPref.getString("email", "");
                    String clientName = sharedPref.getString("clientName", "");
                    String eventName = sharedPref.getString("eventName", "");

                    props.put("UserEmail",userEmail);
                    props.put("ClientName",clientName);
                    props.put("EventName", eventName);
                    mixpanel.track("ViewEvent", props);
                    mixpanel.timeEvent("ViewProduction");
                } catch (JSONException exc) {
                    Log.e("MYAPP", "Unable to add properties to JSONObject", exc);
                }

                // Productions with news open NewsViewActivity with the production serialized under
                // "productionData"; the others go to the host as a productionDownload show action.
                if (p.getHasNews()) {
                    Intent newsViewIntent = new Intent(getActivity(), NewsViewActivity.class);
                    Bundle extrasBundle = new Bundle();
                    extrasBundle.putSerializable("productionData", p);
                    newsViewIntent.putExtras(extrasBundle);
                    startActivity(newsViewIntent);
                } else
                    mListener.OnFragmentInteraction(IDataViews.Type.productionDownload, IDataViews.Action.show, p);
            }
        });

        // register the view and its dataSetObserver as a listener for changes in the connected
        // data. When there is a change in the data, the dataListAdapter and related views will
        // be refreshed.
        ProductionD.getInstance().addCallback(dataSetObserver);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement IDataViews; otherwise attaching fails with a
            // ClassCastException that names the context.
            mListener = (IDataViews) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces portrait each time the fragment resumes, because the video screen switches to
        // landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Productions");
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Both registrations from onCreateView are undone here, so the controllers stop calling
        // into a detached fragment.
        MediaDownloadD.getInstance().removeCallback(dataSetObserver);
        ProductionD.getInstance().removeCallback(dataSetObserver);

        SharedPreferences sharedPref = this.getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
        // Sends "ViewEvent" again on leaving, with the same three properties read from
        // preferences.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), "YOUR_MIXPANEL_TOKEN");
        try {
            JSONObject props = new JSONObject();
            String userEmail = sharedPref.getString("email", "");
            String clientName = sharedPref.getString("clientName", "");
            String eventName = sharedPref.getString("eventName", "");

            props.put("UserEmail", userEmail);
            props.put("ClientName", clientName);
            props.put("EventName", eventName);
            mixpanel.track("ViewEvent", props);
        } catch (JSONException exc) {
            Log.e("MYAPP", "Unable to add properties to JSONObject", exc);
        }
    }
}
