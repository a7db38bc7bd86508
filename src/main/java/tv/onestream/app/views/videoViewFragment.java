/*
 * Plays a production's video or audio next to a slide image in landscape, and switches slides as
 * playback advances. The production and a "stream" flag are read from the activity's intent; the
 * flag chooses remote or local URLs for every load. Once a second, a timer started in onResume and
 * cancelled in onPause shows the slide whose position is the latest one before the current
 * playback second. The back and next buttons take over manual control until stop hands control
 * back to the timer. The seek bar divides the width between the video and the slide, and the save
 * button writes the shown slide as a JPEG into the public Pictures folder.
 */
package tv.onestream.app.views;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.onestream.app.R;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.models.media;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

public class videoViewFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private VideoView videoView;
    private ImageView slideView;
    private View parent;
    /**
     * True selects each download's remote URL, false its local URL, for both slides and video.
     */
    private boolean stream;

    /**
     * Both lists stay null when no production was found, and the images are indexed by
     * mdlPosition.
     */
    private List<mediaDownload> mediaImages = null;
    private List<mediaDownload> mediaVideos = null;

    /**
     * Index in mediaImages of the slide last chosen; volatile because the timer thread writes it
     * while click handlers on the UI thread read and change it.
     */
    private volatile int mdlPosition;
    /**
     * Set by back and next, cleared by stop; while true the timer task returns without changing
     * the slide.
     */
    private volatile boolean manualControl;
    private boolean loop = false;
    /**
     * When true, manual navigation shows the stop button so the user can return to timed slides.
     */
    private boolean timeLine = false;
    Timer timer;

    /**
     * Called from the timer thread as well as click handlers, so the Picasso load is posted to the
     * main looper, where Picasso's into() must run.
     */
    private void setMdl(mediaDownload mdl) {
        final String localUrl = mdl.getLocalUrl();
        final String remoteUrl = mdl.getRemoteUrl();
        Handler handler = new Handler(getActivity().getMainLooper());
        if (stream) {
            handler.post(() -> Picasso.with(getContext()).load(remoteUrl).into(slideView));
        } else {
            handler.post(() -> Picasso.with(getContext()).load(localUrl).into(slideView));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        videoView.start();
        // A daemon timer whose first run is one second after resume and then every second; a new
        // one is made each time because a cancelled Timer cannot be scheduled again.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new task(), 1000, 1000);
    }

    @Override
    public void onPause() {

        // Paused, not released, so the start in onResume goes on from the same place.
        if (videoView.isPlaying()) {
            videoView.pause();
        }

        // Cancelling stops the slide task while paused; purge drops the cancelled task from the
        // queue.
        timer.cancel();
        timer.purge();

        super.onPause();
    }

    /**
     * Chooses the image with the greatest position strictly below the current second. Example:
     * positions 0, 10 and 20 at 15 s pick position 10, index 1; at exactly 10 s position 0 is
     * picked; among equal positions the first is kept.
     */
    private class task extends TimerTask {
        @Override
        public void run() {
            if (manualControl)
                return;

            // find the image media download that is closest to the position but lesser than position.
            int videoPosition = videoView.getCurrentPosition() / 1000;

            mediaDownload mdlNearest = null;
            int imageIndex = 0;
            for (mediaDownload mdl : mediaImages) {
                int p = mdl.getPosition();
                if (p < videoPosition) {
                    if (mdlNearest != null) {
                        if (mdl.getPosition() > mdlNearest.getPosition()) {
                            mdlPosition = imageIndex;
                            mdlNearest = mdl;
                        }
                    }
                    else {
                        mdlPosition = imageIndex;
                        mdlNearest = mdl;
                    }
                }
                imageIndex++;
            }

            if (mdlNearest != null) {
                setMdl(mdlNearest);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        production p;

        // The production comes from the activity's intent under "productionData"; only the first
        // media entry supplies the loop flag, and a production of slides alone has none.
        p = (production) getActivity().getIntent().getExtras().getSerializable("productionData");
        List<media> m = p.getMedia();
        // Loop is taken only from the first media entry.
        loop = m != null && m.get(0).isLoop();
        timeLine = p.getTimeLine();
        stream = getActivity().getIntent().getExtras().getBoolean("stream");

        if (p != null) {
            mediaImages = MediaDownloadD.getInstance().getImages(p.getId());
            mediaVideos = MediaDownloadD.getInstance().getMedia(p.getId());
        }

        View rootView = inflater.inflate(R.layout.video_frag, container, false);

        ImageButton backButton = rootView.findViewById(R.id.button_back);
        ImageButton nextButton = rootView.findViewById(R.id.button_next);
        ImageButton stopButton = rootView.findViewById(R.id.button_stop);

        ImageButton saveButton = rootView.findViewById(R.id.button_save);
        SeekBar seekbar = rootView.findViewById(R.id.ZoomBar);
        videoView = rootView.findViewById(R.id.VideoView);
        slideView = rootView.findViewById(R.id.slide_image);
        // Slides with video or audio keep the default layout; slides alone use a separate image
        // view with save, back and next shown and the seek bar and video hidden; video or audio
        // alone hides slide navigation.
        if (p.getHasSlides() && (p.getHasVideo() || p.getHasAudio())) {

        } else if (p.getHasSlides()) {
            slideView = rootView.findViewById(R.id.only_slide_image);
            saveButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            seekbar.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
        } else if (p.getHasVideo() || p.getHasAudio()) {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        parent = rootView.findViewById(R.id.parent);
        seekbar.setOnSeekBarChangeListener(this);

        // Only a shown drawable can be saved; it is assumed to be a BitmapDrawable. On Android M
        // and later an ungranted permission is requested instead of saving, so the user must press
        // save again after granting.
        saveButton.setOnClickListener(view -> {
            Bitmap bitmap = null;
            if (slideView.getDrawable() != null){
                bitmap = ((BitmapDrawable) slideView.getDrawable()).getBitmap();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermission()) {
                        Log.e("value", "Permission already Granted, Now you can save image.");
                        saveImageToInternalStorage(bitmap, p.getTitle());
                    } else {
                        requestPermission();
                    }
                }
                else {
                    Log.e("value", "Not required for requesting runtime permission");
                    saveImageToInternalStorage(bitmap, p.getTitle());
                }
            }

        });

        stopButton.setOnClickListener(view -> {
            manualControl = false;
            view.setVisibility(View.INVISIBLE);
        });

        backButton.setOnClickListener(view -> {
            // Back stops at index 0 and next at the last image, so mdlPosition stays inside
            // mediaImages.
            if (mdlPosition > 0) {
                manualControl = true;
                mdlPosition -= 1;
                setMdl(mediaImages.get(mdlPosition));

                if (timeLine) {
                    stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        nextButton.setOnClickListener(view -> {
            if (mdlPosition < mediaImages.size() - 1) {
                manualControl = true;
                mdlPosition += 1;
                setMdl(mediaImages.get(mdlPosition));

                if (timeLine) {
                    stopButton.setVisibility(View.VISIBLE);
                }

            }
        });

        // load the first image as default slide.
        if (mediaImages != null && mediaImages.size() > 0) {
            String url;
            if (stream) {
                url = mediaImages.get(0).getRemoteUrl();
                Picasso.with(getContext()).load(url).into(slideView);
            }
            else {
                url = mediaImages.get(0).getLocalUrl();
                Picasso.with(getContext()).load(url).into(slideView);
            }

        } else {
            // With no images the slide is hidden, so the layout listener below gives the video the
            // full parent width.
            slideView.setVisibility(View.GONE);
            seekbar.setVisibility(View.INVISIBLE);
        }

        Log.d("EXTRAS2=", getActivity().getIntent().getExtras().toString());
        if (p.getHasVideo() || p.getHasAudio()) {
            videoView.setMediaController(new MediaController(getActivity()));

            String vidUrl;
            if (stream) {
                // Only the first media download is played.
                vidUrl = mediaVideos.get(0).getRemoteUrl();
            } else {
                vidUrl = mediaVideos.get(0).getLocalUrl();
            }
            videoView.setVideoPath(vidUrl);
            // Images whose position is still 0 are spaced evenly over the duration. Example:
            // 120000 ms and 4 images give 30 s, so positions become 0, 30, 60 and 90; integer
            // division makes 100000 ms over 3 images 33 s.
            videoView.setOnPreparedListener(mp -> {
                if (mp == null) return;
                mp.setLooping(loop);

                // use number of image and sample to find the timestamp of images.
                if (mediaImages.size() > 0) {
                    int sampleSeconds = mp.getDuration() / mediaImages.size() / 1000;
                    for (int sample = 0; sample < mediaImages.size(); sample++) {
                        mediaDownload mdl = mediaImages.get(sample);
                        if (mdl.getPosition() == 0) {
                            mdl.setPosition(sample * sampleSeconds);
                        }
                    }
                }
            });

            // On every layout pass the widths are recomputed from the seek bar, so the split
            // survives rotation and resizing.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (slideView.getVisibility() == View.GONE) {
                    videoView.getLayoutParams().width = parent.getWidth();
                } else {
                    // Progress 0 gives the video 10% of the width; progress 40 gives 50% each;
                    // progress 90 gives the video all of it.
                    double fraction = (seekbar.getProgress() + 10) / 100.0;
                    ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                    layoutParams.width = (int) (parent.getWidth() * fraction);
                    layoutParams = slideView.getLayoutParams();
                    layoutParams.width = (int) (parent.getWidth() * (1.0 - fraction));
                }
            });
        }

        return rootView;
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(getActivity(), "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The result is only logged; saving is not retried here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can save image .");
                } else {
                    Log.e("value", "Permission Denied, You cannot save image.");
                }
                break;
        }
    }

    public void saveImageToInternalStorage(Bitmap image, String productionTitle) {
        // The folder is created one level below the public Pictures directory; the file is named
        // from the production title and current slide index, so saving the same slide again
        // replaces the earlier file.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String filePath = file.getAbsolutePath();
        File dir = new File(filePath + "/Onestream Slides");
        if (!dir.exists()) {
            dir.mkdir();
        }
        String slideName = "Slide_" + productionTitle + "_" + mdlPosition + ".jpg";
        File fileName  = new File(dir, slideName);
        if (fileName.exists()) {
            fileName.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            // JPEG at quality 100; on any exception the trace is printed and no confirmation toast
            // is shown.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            Toast.makeText(getContext(), "Your slide has been saved.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Same split as the layout listener, followed by requestLayout so the new widths are
        // applied immediately while dragging.
        double fraction = (progress + 10) / 100.0;
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = (int) (parent.getWidth() * fraction);
        layoutParams = slideView.getLayoutParams();
        layoutParams.width = (int) (parent.getWidth() * (1.0 - fraction));
        parent.requestLayout();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }
}
