/*
 * Shows ClientD's stored clients in a list. The adapter wraps the same list object that this
 * fragment refills: the observer clears and refills clientData in place, then tells the adapter,
 * so both must keep sharing that one object. The observer is registered when the view is built and
 * removed on detach. Tapping a row saves the client's title and asks the host activity to open
 * that client's events.
 */
package tv.onestream.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import tv.onestream.app.R;
import tv.onestream.app.controllers.ClientD;
import tv.onestream.app.interfaces.IDataViews;
import tv.onestream.app.models.client;

/**
 * Lists every stored client and reloads when ClientD reports a change.
 */
public class clientFragment extends Fragment {
    private IDataViews mListener;
    /**
     * The adapter holds this exact list. Assigning a new list here instead of refilling it would
     * leave the adapter showing the old rows.
     */
    List<client> clientData;
    dataListAdapter adapter;

    /**
     * ClientD calls this through callCallbacks after it stores a fetched batch of clients.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The list is cleared and refilled rather than replaced, which keeps it the object the
            // adapter reads.
            clientData.clear();
            clientData.addAll(ClientD.getInstance().getData());
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client, container, false);
        clientData = ClientD.getInstance().getData();
        // Type 0 makes each row show the client's child count. No controller is passed, so client
        // rows are never filled in through loadPartial.
        adapter = new dataListAdapter(getActivity(), clientData, null, 0);
        ListView mainListView = view.findViewById(R.id.main_listview);
        mainListView.setAdapter(adapter);
        mainListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // mListener is null between onDetach and the next onAttach. Taps in that window are
            // ignored.
            if (mListener != null) {
                client c = (client) parent.getAdapter().getItem(position);
                // The chosen client's title is stored under clientName before the events screen
                // opens.
                getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE).edit()
                        .putString("clientName", c.getTitle()).apply();
                mListener.OnFragmentInteraction(IDataViews.Type.event, IDataViews.Action.show, c);
            }
        });
        // This runs on every onCreateView. The observer set is a CopyOnWriteArraySet, so
        // registering the same observer again adds no second entry.
        ClientD.getInstance().addCallback(dataSetObserver);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IDataViews, or this cast throws ClassCastException.
        mListener = (IDataViews) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Clients");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removing the observer stops later ClientD loads from refilling a fragment that is no
        // longer attached.
        ClientD.getInstance().removeCallback(dataSetObserver);
    }
}
