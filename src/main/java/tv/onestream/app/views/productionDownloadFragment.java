/*
 * Shows one production, passed as a Serializable "productionData" argument, with buttons to
 * download, stream or play it. Its image and video download records come from MediaDownloadD. Both
 * a DataSetObserver on that store and onResume refresh the lists or buttons through setupButtons.
 * setupButtons derives a state from the records and shows the download button, progress bar, play
 * button or stream button to match. Pressing download marks each unstarted record inProgress and
 * queues it with DownloadFileMgr. The stream, slides and play buttons launch VideoViewActivity,
 * and onDetach unregisters the observer and sends a "ViewProduction" event to Mixpanel.
 */
package tv.onestream.app.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.onestream.app.R;
import tv.onestream.app.controllers.DownloadFileMgr;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

public class productionDownloadFragment extends Fragment {
    private View mView;
    private production prod;
    private List<mediaDownload> mediaImages,mediaVideos;
    /**
     * Button state: 0 when nothing is running and not everything is finished, 1 when any record is
     * inProgress, 2 when every record is finished. setupButtons recomputes it from the records.
     */
    private int downloading;

    public productionDownloadFragment() {
        this.mediaImages = null;
        this.mediaVideos = null;
        this.downloading = 0;
    }

    /**
     * Refills the lists in place, so they must already be non-null; the constructor leaves them
     * null, and the observer is registered only after onCreateView assigns them.
     */
    DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public synchronized void onChanged() {
            super.onChanged();
            mediaImages.clear();
            mediaImages.addAll(MediaDownloadD.getInstance().getImages(prod.getId()));
            mediaVideos.clear();
            mediaVideos.addAll(MediaDownloadD.getInstance().getMedia(prod.getId()));

            setupButtons();
        }
    };

    private void setupButtons(){
        // The two checks cannot both be true for the same records. Example: one finished image and
        // one inProgress video give complete false and in progress true, so the state is 1:
        // progress shows, while download and play hide. With both lists empty,
        // isDownloadedComplete returns true, so the state becomes 2.
        downloading = 0;
        Button downloadBtn = mView.findViewById(R.id.downloadBtn);
        Button streamBtn = mView.findViewById(R.id.streamBtn);
        if(isDownloadedComplete()) {
            downloading = 2;
            downloadBtn.setClickable(true);
        }
        if(isDownloadInProgress()) {
            downloading = 1;
            downloadBtn.setClickable(false);
        }
        // Download is offered only in the idle state, and only when the production allows
        // downloading.
        showView(R.id.downloadBtn, (downloading == 0 && prod.getDownload()) ? View.VISIBLE : View.GONE);
        // The later streamBtn call overrides this one: the button shows while the state is not 2
        // and onCreateView gave it a click handler (streaming or slides alone).
        showView(R.id.streamBtn, prod.getStream() ? View.VISIBLE : View.GONE);
        showView(R.id.download_progress, (downloading == 1) ? View.VISIBLE : View.GONE);
        showView(R.id.playBtn, (downloading == 2) ? View.VISIBLE : View.GONE);
        // once the download has finished the play button replaces the stream button
        showView(R.id.streamBtn, (downloading != 2 && streamBtn.hasOnClickListeners()) ? View.VISIBLE : View.GONE);
    }

    private void showView(int id ,int visibility) {
        // The lookup goes through mView, so it also works while the view is not attached.
        View v = mView.findViewById(id);
        v.setVisibility(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The argument is cast directly, so a missing or wrong "productionData" fails here.
        prod = (production) getArguments().getSerializable("productionData");
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.to_download_frag, container, false);

        //List of Media Downloads available
        mediaImages = MediaDownloadD.getInstance().getImages(prod.getId());
        mediaVideos = MediaDownloadD.getInstance().getMedia(prod.getId());
        // Registered after inflating, because onChanged calls setupButtons, which reads mView.
        MediaDownloadD.getInstance().addCallback(dataSetObserver);

        // The picture is the first image record's remote URL. Otherwise it is the thumbnail for
        // video or audio productions. Otherwise the layout's default stays.
        if(mediaImages != null && mediaImages.size() > 0 ) {
            Picasso.with(getActivity()).load(mediaImages.get(0).getRemoteUrl()).into((ImageView) mView.findViewById(R.id.slide_image));
        }else if(prod.getHasVideo() || prod.getHasAudio())
            Picasso.with(getActivity()).load(TextUtils.isEmpty(prod.getThumbnail()) ? null : prod.getThumbnail()).into((ImageView) mView.findViewById(R.id.slide_image));

        String bg =  prod.getBackgroundPic();
        // Empty is mapped to null because Picasso rejects an empty path.
        Picasso.with(getActivity()).load(TextUtils.isEmpty(bg) ? null : bg).into((ImageView) mView.findViewById(R.id.bgpic));
        ((TextView) mView.findViewById(R.id.titleText)).setText(prod.getTitle());
        ((TextView) mView.findViewById(R.id.descText)).setText(prod.getDescription());

        Button downloadBtn = mView.findViewById(R.id.downloadBtn);

        // The clicked view is the button itself, and View.findViewById returns the view itself
        // when its id matches, so downloadClick finds the same button.
        downloadBtn.setOnClickListener(view -> downloadClick(view,prod));

        Button streamBtn = mView.findViewById(R.id.streamBtn);
        // Only a slides-only production relabels the button "Slides". Both branches start
        // VideoViewActivity with "stream" set to true. Without either branch the button gets no
        // listener, so setupButtons keeps it hidden.
        if(prod.getHasSlides() && !prod.getHasAudio() && !prod.getHasVideo()){ //SPECIAL FOR SLIDES
            streamBtn.setVisibility(View.VISIBLE);
            streamBtn.setText("Slides");
            streamBtn.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("productionData", prod);
                extras.putBoolean("stream",true);
                intent.putExtras(extras);
                startActivity(intent);
            });
        }else if(prod.getStream()){
            streamBtn.setVisibility(View.VISIBLE);
            streamBtn.setOnClickListener(view -> {
                Log.d("myLogs","Check production "+new Gson().toJson(prod));
                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                Bundle extras = new Bundle();
                extras.putSerializable("productionData", prod);
                extras.putBoolean("stream",true);
                intent.putExtras(extras);
                startActivity(intent);
            });
        }

        // Unlike the stream button, this puts no "stream" extra.
        mView.findViewById(R.id.playBtn).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("productionData", prod);
            intent.putExtras(extras);
            startActivity(intent);
        });

        return mView;

    }

    public void downloadClick(View view, production prod )
    {
        Button downloadBtn = view.findViewById(R.id.downloadBtn);
        // Disabled first so a second tap cannot queue the same records again.
        downloadBtn.setClickable(false);

        //check status for all MediaDownloads and start downloading
        List<mediaDownload> mediaDownloads = new ArrayList<>();
        downloading = 1;
        // Only records with status none are queued; inProgress and finished ones are skipped.
        // Example: images none and finished plus one video none queue two downloads. The status
        // changes before queueing, so setupButtons below sees them and gives state 1.
        for(mediaDownload mi: mediaImages) {
            if(mi.getStatus().equals(mediaDownload.Status.none)) {
                mediaDownloads.add(mi);
                mi.setStatus(mediaDownload.Status.inProgress); // add this for UI to detect we've started downloading
            }
        }
        for(mediaDownload mv: mediaVideos) {
            if(mv.getStatus().equals(mediaDownload.Status.none)) {
                mediaDownloads.add(mv);
                mv.setStatus(mediaDownload.Status.inProgress); // add this for UI to detect we've started downloading
            }
        }
        // Download the files
        for(mediaDownload mediaDownload: mediaDownloads){
            startDownloading(prod, mediaDownload);
        }
        setupButtons();
    }

    private void startDownloading(production prod, mediaDownload mediaDownload){
        Log.d("productionDownloadFrag", mediaDownload.getRemoteUrl());
        //prepare external download folder
        File f = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + mediaDownload.getLocalUrl());
        if(f.exists())
            f.delete();
        // The Wi-Fi restriction comes from the "DownloadViaWifi" preference, which defaults to
        // false.
        DownloadFileMgr.getInstance().addDownload(prod, mediaDownload,  PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getBoolean("DownloadViaWifi",false));
    }

    /**
     * True only when every image and video record is finished; empty lists give true.
     */
    private boolean isDownloadedComplete() {
        for(mediaDownload mi: mediaImages)
            if(!mi.getStatus().equals(mediaDownload.Status.finished))
                return false;
        for(mediaDownload mv: mediaVideos)
            if(!mv.getStatus().equals(mediaDownload.Status.finished))
                return false;
        return true;
    }

    /**
     * True as soon as one record is inProgress.
     */
    private boolean isDownloadInProgress() {
        for(mediaDownload mi: mediaImages)
            if(mi.getStatus().equals(mediaDownload.Status.inProgress))
                return true;
        for(mediaDownload mv: mediaVideos)
            if(mv.getStatus().equals(mediaDownload.Status.inProgress))
                return true;
        return  false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        SharedPreferences prefs = getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
        // The "isNotified" preference decides the up indicator: the home icon when it is true,
        // otherwise the back arrow.
        if(prefs.getBoolean("isNotified",false))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_home_white_24dp);
        else
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_keyboard_backspace_white_24dp);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //unregister
        MediaDownloadD.getInstance().removeCallback(dataSetObserver);
        //add data to Mixpanel
        SharedPreferences prefs = getContext().getSharedPreferences("OneStream", Context.MODE_PRIVATE);
        // The properties come from the "OneStream" preferences, with an empty string for any
        // missing key. If building the JSON fails, nothing is tracked and only a log line is
        // written. After tracking, the "ViewEvent" timer is started again.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(getContext(), "YOUR_MIXPANEL_TOKEN");
        try {
            JSONObject props = new JSONObject();
            props.put("UserEmail", prefs.getString("email",""));
            props.put( "ClientName", prefs.getString("clientName",""));
            props.put( "EventName", prefs.getString("eventName",""));
            props.put("ProductionName", prefs.getString("productionName",""));
            mixpanel.track("ViewProduction", props);
            mixpanel.timeEvent("ViewEvent");
        } catch (JSONException e) {
            Log.e("MYAPP", "Unable to add properties to JSONObject", e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the buttons reflect download progress made while another
        // screen, such as the player, was in front.
        setupButtons();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Production Details");
    }
}
