/*
 * Lists the events of one client, whose UUID arrives in the fragment arguments under "clientId".
 * Creating the view loads the client's background picture through Picasso into a Target that
 * paints the root view, and fills the shared list layout from EventD. One DataSetObserver is
 * registered with both EventD and ProductionD, so a change in either store reloads the events.
 * onDetach unregisters it and restores a white background. Tapping an event stores its title in
 * the "OneStream" preferences, starts a Mixpanel timer for "ViewEvent" and hands the event to the
 * host through IDataViews.
 */
package tv.onestream.app.views;

import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.UUID;

import tv.onestream.app.R;
import tv.onestream.app.controllers.ClientD;
import tv.onestream.app.controllers.EventD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.interfaces.IDataViews;
import tv.onestream.app.models.client;
import tv.onestream.app.models.event;

public class eventFragment extends Fragment {
    private IDataViews mListener;
    List<event> eventData;
    UUID clientId;
    client parentClient;
    private View mView;

    /**
     * Refills eventData in place; it is the same list object the adapter holds, so the adapter
     * sees the new rows without being replaced. It uses mainListView, which is assigned before the
     * observer is registered in onCreateView.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public synchronized void onChanged() {
            super.onChanged();
            eventData.clear();
            eventData.addAll(EventD.getInstance().getData(clientId));
            mainListView.invalidate();
            mainListView.invalidateViews();
        }
    };
    private ListView mainListView;

    public eventFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The Target is kept in a field because Picasso holds targets only weakly; without that
        // reference it could be collected before the bitmap arrives. Failure and prepare do
        // nothing, so the current background stays.
        backgroundTarget = new Target() {
            @Override
            public void onBitmapFailed(Drawable arg0) { }

            @Override
            public void onBitmapLoaded(Bitmap photo, Picasso.LoadedFrom arg1) {
                Drawable background = new BitmapDrawable(getResources(), photo);
                // This paints the root of the whole view hierarchy, not only this fragment, which
                // is why onDetach resets it.
                mView.getRootView().setBackground(background);
                mView.refreshDrawableState();
            }

            @Override
            public void onPrepareLoad(Drawable arg0) { }

        };

        // getArguments returns null when no bundle was set, so the fragment must be created with a
        // UUID under "clientId".
        clientId =  (UUID) getArguments().getSerializable("clientId");
        eventData = EventD.getInstance().getData(clientId);
        parentClient = ClientD.getInstance().getClient(clientId);


        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_client, container, false);
        String bg = parentClient.getBackgroundPic();
        // An empty string is turned into null because Picasso rejects an empty path but accepts
        // null as no image.
        Picasso.with(getActivity()).load(TextUtils.isEmpty(bg) ? null : bg).into(backgroundTarget);


        mainListView = mView.findViewById(R.id.main_listview);

        dataListAdapter adapter = new dataListAdapter(getActivity(), eventData, EventD.getInstance(),0);
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener((parent,itemView,position,id)->{

            if (mListener != null) {
                // The event is read from the adapter. This local shadows the eventData field.
                event eventData = (event) parent.getAdapter().getItem(position);

                //add data to Mixpanel Preferences
                SharedPreferences prefs = getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("eventName", eventData.getTitle());
                ed.apply();
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), "YOUR_MIXPANEL_TOKEN");
                // timeEvent starts Mixpanel's timer, so a later track of "ViewEvent" carries the
                // elapsed time.
                mixpanel.timeEvent("ViewEvent");

                mListener.OnFragmentInteraction(IDataViews.Type.production, IDataViews.Action.show, eventData);
            }
        });

        // Register observer
        EventD.getInstance().addCallback(dataSetObserver);
        ProductionD.getInstance().addCallback(dataSetObserver);

        return mView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (IDataViews) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_keyboard_backspace_white_24dp);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Events");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // The background was set on the shared root view, which outlives this fragment, so the
        // client picture is replaced with white. This needs mView, so onCreateView must have run.
        mView.getRootView().setBackgroundResource(android.R.color.white);
        mView.refreshDrawableState();

        //un-register observer
        EventD.getInstance().removeCallback(dataSetObserver);
        ProductionD.getInstance().removeCallback(dataSetObserver);
    }

    Target backgroundTarget;

}
