/*
 * Builds a list of downloaded productions each time the view is created. It walks every media
 * download record, and for each finished video download it makes a new production filled from that
 * record and from MediaD's slides and media for the same production id. The list is shown in the
 * shared fragment_client layout through a dataListAdapter. A tap hands the chosen production to
 * the hosting activity, which onAttach requires to implement IDataViews, with type
 * productionDownload and action show.
 */
package tv.onestream.app.views;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.onestream.app.R;
import tv.onestream.app.controllers.MediaD;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.interfaces.IDataViews;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

public class downloadedFragment extends Fragment {
    private IDataViews mListener;
    List<production> productionData;
    /**
     * Backing list for the adapter; the click listener indexes this same list, so a row position
     * maps directly to an entry.
     */
    List<production> pdWithData = new ArrayList<>();

    public downloadedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        productionData = ProductionD.getInstance().getData(null);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_client, container, false);
        ListView mainListView = view.findViewById(R.id.main_listview);


        //TODO: consider that many downloads can be for one production
        this.pdWithData.clear();
        // Only finished video records become rows. Images and unfinished records are skipped. Two
        // finished videos with the same production id give two rows.
        for(mediaDownload md : MediaDownloadD.getInstance().getData())
            if(md.getStatus() == mediaDownload.Status.finished && md.getMediaType() == mediaDownload.MediaType.video){
                    production pd = new production(md.getProductionId(), null);
                    // Title, description and pictures come from the download record, not from
                    // ProductionD.
                    pd.setPartial(false);
                    pd.setIsDownloaded(true);

                    pd.setHasVideo(true); //TODO: check this
                    //SPECIALLY FOR SLIDES
                    pd.setSlides(MediaD.getInstance().getSlides(pd.getId()));
                    pd.setMedia(MediaD.getInstance().getMedia(pd.getId()));

                    pd.setTitle(md.getTitle());
                    pd.setDescription(md.getDescription());

                    pd.setThumbnail(md.getThumbnail());
                    pd.setBackgroundPic(md.getBackground());
                    this.pdWithData.add(pd);
            }

        dataListAdapter adapter = new dataListAdapter(getActivity(), pdWithData, ProductionD.getInstance(), 1);
        mainListView.setAdapter(adapter);
        // The position is valid for pdWithData because the adapter was built on that same list.
        mainListView.setOnItemClickListener((parent, itemview, position, id) -> {
            if (mListener != null) {
                production pd = pdWithData.get(position);
                mListener.OnFragmentInteraction(IDataViews.Type.productionDownload, IDataViews.Action.show, pd);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement IDataViews fails here, and the cast error is rethrown
            // with a clearer message.
            mListener = (IDataViews) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume because other screens may change the orientation and the title.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Downloads");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click that arrives after detaching does nothing, since the listener checks
        // for null.
        mListener = null;
    }
}
