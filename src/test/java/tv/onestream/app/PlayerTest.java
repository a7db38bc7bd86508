/*
 * Tests the video and slide player started from a production's screen. player() taps a button on
 * MainActivity and builds VideoViewActivity from the intent that tap started, keeping its
 * controller in shown so the @After can pause it and tests can pause and resume it. Slides are
 * told apart by the width of the bitmap shown, since the stub's slides differ in width, and
 * showsSlide waits until the wanted one has loaded. The tests cover streaming with manual
 * stepping, playing downloaded files, a production with only slides, saving a slide, and slides
 * picked by the playing position.
 */
package tv.onestream.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import tv.onestream.app.controllers.ApiFactory;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.views.MainActivity;
import tv.onestream.app.views.VideoViewActivity;

public class PlayerTest extends AppTest {

    /**
     * Set by player() and cleared after each test; null while no player was opened.
     */
    static ActivityController<VideoViewActivity> shown;

    static Activity player(MainActivity main, int button) {
        main.findViewById(button).performClick();
        shown = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return shown.get();
    }

    /** The user leaves the player, which stops its slide timer. */
    @After
    public void leavePlayer() {
        if (shown != null) shown.pause();
        shown = null;
    }

    /** The width of the slide shown; the stub's slides are 40, 60, 80 and 100 pixels wide. */
    static int slide(Activity player, int view) {
        Drawable shown = ((ImageView) player.findViewById(view)).getDrawable();
        // 0 while no bitmap is set, e.g. before the image has loaded, so showsSlide keeps waiting.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
    }

    static void showsSlide(Activity player, int view, int width) {
        idleUntil("slide " + width, () -> slide(player, view) == width);
    }

    static String video(Activity player) {
        // The path the activity gave its VideoView, read back from the shadow.
        return shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoPath();
    }

    static Activity keynote() {
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit", "Opening keynote");
        return player(main, R.id.streamBtn);
    }

    /**
     * The keynote streams its video from the stub server's URL and starts on the 40-pixel slide.
     */
    @Test
    public void streamPlaysTheVideoAndStepsThroughTheSlides() {
        Activity player = keynote();
        assertEquals("http://localhost:8080/files/talk.mp4", video(player));
        showsSlide(player, R.id.slide_image, 40);
        View next = player.findViewById(R.id.button_next), back = player.findViewById(R.id.button_back);
        next.performClick();
        showsSlide(player, R.id.slide_image, 60);
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_stop).getVisibility());
        // Two taps from the 60 slide must end on 80, and three back taps from there on 40, so
        // stepping stops at the last and first slide.
        next.performClick();
        next.performClick();
        showsSlide(player, R.id.slide_image, 80);
        back.performClick();
        back.performClick();
        back.performClick();
        showsSlide(player, R.id.slide_image, 40);
        player.findViewById(R.id.button_stop).performClick();
        // Stop hides its own button, INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.button_stop).getVisibility());

        // A brief pause keeps the player, and resuming plays on.
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.VideoView));
        shown.pause();
        assertEquals(ShadowVideoView.PAUSE, videoView.getCurrentVideoState());
        shown.resume();
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }

    @Test
    public void playAfterDownloadUsesTheLocalFiles() throws Exception {
        MainActivity main = DownloadTest.download();
        for (long id = 1; id <= 4; id++) DownloadTest.finish(id, DownloadManager.STATUS_SUCCESSFUL);
        idleUntil("play", () -> main.findViewById(R.id.playBtn).getVisibility() == View.VISIBLE);
        // The device's part: the downloaded files are the stub server's.
        for (mediaDownload md : DownloadTest.rows(DownloadTest.KEYNOTE)) {
            // Each file is found in the stub's folder by the last segment of its remote URL and
            // placed at the path of its row's localUrl.
            Files.copy(Paths.get("stubs/data/files", Uri.parse(md.getRemoteUrl()).getLastPathSegment()),
                    Paths.get(Uri.parse(md.getLocalUrl()).getPath()));
        }
        Activity player = player(main, R.id.playBtn);
        // The video must come from the media row's localUrl, a file: URI, not from the server.
        assertEquals(MediaDownloadD.getInstance().getMedia(DownloadTest.KEYNOTE).get(0).getLocalUrl(), video(player));
        assertTrue(video(player).startsWith("file:"));
        showsSlide(player, R.id.slide_image, 40);
    }

    /**
     * The workshop handout has no video: its stream button reads Slides and the slides take the
     * full width.
     */
    @Test
    public void slidesAloneShowFullWidthWithSaveBackAndNext() {
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit", "Workshop handout");
        assertEquals("Slides", ((Button) main.findViewById(R.id.streamBtn)).getText().toString());
        Activity player = player(main, R.id.streamBtn);
        // Here the first slide is 100 wide and the next one 80.
        showsSlide(player, R.id.only_slide_image, 100);
        for (int shown : new int[]{R.id.button_save, R.id.button_back, R.id.button_next}) {
            assertEquals(View.VISIBLE, player.findViewById(shown).getVisibility());
        }
        assertEquals(View.GONE, player.findViewById(R.id.VideoView).getVisibility());
        player.findViewById(R.id.button_next).performClick();
        showsSlide(player, R.id.only_slide_image, 80);
    }

    @Test
    public void saveWritesTheSlideShown() {
        // The permission is granted up front and the Pictures folder made, so the save can write
        // its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs(); // the device has its Pictures folder
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit", "Workshop handout");
        Activity player = player(main, R.id.streamBtn);
        player.findViewById(R.id.button_next).performClick();
        showsSlide(player, R.id.only_slide_image, 80);
        player.findViewById(R.id.button_save).performClick();
        // After one tap on Next the slide index is 1, so the file is Slide_Workshop handout_1.jpg
        // under Onestream Slides.
        assertTrue(new File(pictures, "Onestream Slides/Slide_Workshop handout_1.jpg").length() > 0);
        assertEquals("Your slide has been saved.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Positions are in milliseconds; each seek must make the timer show the last slide whose
     * position is at or before it.
     */
    @Test
    public void timerShowsTheLastSlideBeforeThePlayingPosition() {
        Activity player = keynote();
        showsSlide(player, R.id.slide_image, 40);
        VideoView videoView = player.findViewById(R.id.VideoView);
        videoView.seekTo(15000);
        showsSlide(player, R.id.slide_image, 60);
        videoView.seekTo(21000);
        showsSlide(player, R.id.slide_image, 80);
    }

    /**
     * Sets every slide position to 0, unset, so the player must place the slides itself once it
     * knows the video's length.
     */
    @Test
    public void preparedVideoSpreadsUnsetSlidePositionsOverItsLength() {
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit", "Opening keynote");
        for (mediaDownload md : MediaDownloadD.getInstance().getImages(DownloadTest.KEYNOTE)) {
            md.setPosition(0);
            MediaDownloadD.getInstance().update(ApiFactory.getInstance().getDBH(), md);
        }
        Activity player = player(main, R.id.streamBtn);
        VideoView videoView = player.findViewById(R.id.VideoView);
        // The test calls the prepared listener the activity registered, with a player that reports
        // 300000 ms.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getDuration() {
                return 300000;
            }
        });
        // At 150000 ms, halfway through, the second slide is expected.
        videoView.seekTo(150000);
        showsSlide(player, R.id.slide_image, 60);
    }
}
