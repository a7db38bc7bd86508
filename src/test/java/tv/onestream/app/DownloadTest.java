/*
 * Tests downloading a production's media through the device's DownloadManager, as seen through
 * Robolectric's shadow of it. download() signs in, opens the keynote, takes download id 0 with an
 * unrelated request and taps Download. finish() then plays the device for one request by setting
 * its status and broadcasting ACTION_DOWNLOAD_COMPLETE. The mediaDownload rows read back through
 * rows() show what the app stored. The last two tests call the controllers directly on this test's
 * database, to check how reloading slides merges with a stored download and when a production
 * counts as downloaded.
 */
package tv.onestream.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import tv.onestream.app.controllers.ApiFactory;
import tv.onestream.app.controllers.DatabaseHelper;
import tv.onestream.app.controllers.MediaD;
import tv.onestream.app.controllers.MediaDownloadD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;
import tv.onestream.app.views.MainActivity;

public class DownloadTest extends AppTest {
    /**
     * The production id whose rows the tests read after tapping "Opening keynote"; the merge test
     * also uses it as the slide's id.
     */
    static final UUID KEYNOTE = UUID.fromString("c0000000-0000-4000-8000-000000000001");

    /**
     * Image rows first, then media rows, copied into a fresh list. Tests index into it in that
     * order, so index 0 is the first image.
     */
    static List<mediaDownload> rows(UUID production) {
        List<mediaDownload> rows = new ArrayList<>(MediaDownloadD.getInstance().getImages(production));
        rows.addAll(MediaDownloadD.getInstance().getMedia(production));
        return rows;
    }

    /**
     * The shadow gives the request count and each request by its id, which is how the tests see
     * what the app enqueued.
     */
    static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Opens the keynote and taps Download; the device's own ids start at 1, so 0 is taken first. */
    static MainActivity download() {
        ((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(android.net.Uri.parse("http://localhost:8080/files/other")));
        MainActivity main = start();
        tap(main, "Acme Conferences", "Spring Summit", "Opening keynote");
        main.findViewById(R.id.downloadBtn).performClick();
        // Five requests are the one taken above plus the keynote's four items, so the app's
        // requests carry ids 1 to 4.
        idleUntil("the downloads", () -> downloads().getRequestCount() == 5);
        return main;
    }

    /** Plays the device: ends download id with this DownloadManager status and says so. */
    static void finish(long id, int status) {
        // The status is set before the broadcast, so it is already in place when the broadcast is
        // handled.
        shadowOf(downloads().getRequest(id)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * Each row must be in progress and tied by its download id to a request from its remote URL
     * into the app's external Downloads folder.
     */
    @Test
    public void downloadEnqueuesEveryMediaItem() {
        MainActivity main = download();
        File folder = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        for (mediaDownload md : rows(KEYNOTE)) {
            assertEquals(mediaDownload.Status.inProgress, md.getStatus());
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(md.getDownloadId()));
            assertEquals(md.getRemoteUrl(), request.getUri().toString());
            // At this stage localUrl is only a file name inside that folder; once the download
            // finishes it becomes the full destination.
            assertEquals(new File(folder, md.getLocalUrl()).getAbsolutePath(), request.getDestination().getPath());
        }
        assertEquals(4, rows(KEYNOTE).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.download_progress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.downloadBtn).getVisibility());
    }

    /**
     * Ids 1 to 4 are the keynote's own requests, because id 0 went to the unrelated request in
     * download().
     */
    @Test
    public void completedDownloadsPointAtTheFilesAndShowPlay() {
        MainActivity main = download();
        for (long id = 1; id <= 4; id++) finish(id, DownloadManager.STATUS_SUCCESSFUL);
        idleUntil("play", () -> main.findViewById(R.id.playBtn).getVisibility() == View.VISIBLE);
        for (mediaDownload md : rows(KEYNOTE)) {
            assertEquals(mediaDownload.Status.finished, md.getStatus());
            // After success, localUrl holds the request's destination as a URI string, no longer a
            // bare name.
            assertEquals(shadowOf(downloads().getRequest(md.getDownloadId())).getDestination().toString(), md.getLocalUrl());
        }
        assertEquals(View.GONE, main.findViewById(R.id.download_progress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.streamBtn).getVisibility());
    }

    /**
     * The downloads end while the settings screen covers the production. Going back must still
     * show Play.
     */
    @Test
    public void downloadFinishedBehindAnotherScreenShowsPlayOnReturn() {
        MainActivity main = download();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        idleUntil("the settings", () -> BrowseTest.shown(main).getView() instanceof CheckBox);
        for (long id = 1; id <= 4; id++) finish(id, DownloadManager.STATUS_SUCCESSFUL);
        // Waiting on the stored rows first shows that they finished before the production screen
        // is back.
        idleUntil("the finished rows", () -> MediaD.getInstance().isDownloadedComplete(KEYNOTE));
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The button may be missing until the production screen has been shown again, hence the
        // null check.
        idleUntil("play", () -> main.findViewById(R.id.playBtn) != null && main.findViewById(R.id.playBtn).getVisibility() == View.VISIBLE);
    }

    /**
     * Only the first request fails. The test expects the first row, an image, to hold id 1, since
     * it was enqueued first.
     */
    @Test
    public void failedDownloadIsMarkedFailed() {
        MainActivity main = download();
        finish(1, DownloadManager.STATUS_FAILED);
        idleUntil("the failure", () -> rows(KEYNOTE).get(0).getStatus() == mediaDownload.Status.failed);
        // The other three are still in progress, so Play stays hidden and the production is not
        // complete.
        assertEquals(View.GONE, main.findViewById(R.id.playBtn).getVisibility());
        assertFalse(MediaD.getInstance().isDownloadedComplete(KEYNOTE));
    }

    /**
     * The downloads list has one entry for the keynote, not one per file: four files, count 1.
     */
    @Test
    public void downloadsListsFinishedVideosAndOpensThemWithPlay() {
        MainActivity main = download();
        for (long id = 1; id <= 4; id++) finish(id, DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        idleUntil("the downloads", () -> row(list(main), "Opening keynote") >= 0);
        assertEquals(1, list(main).getAdapter().getCount());
        tap(main, "Opening keynote");
        idleUntil("play", () -> main.findViewById(R.id.playBtn).getVisibility() == View.VISIBLE);
    }

    /**
     * Without the extra request of download(), the app's first request here gets id 0 and only
     * four are counted.
     */
    @Test
    public void wifiSettingMakesTheNextDownloadsWifiOnly() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        idleUntil("the settings", () -> BrowseTest.shown(main).getView() instanceof CheckBox);
        // Tapping the settings checkbox must store DownloadViaWifi as true.
        BrowseTest.shown(main).getView().performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("DownloadViaWifi", false));
        shadowOf(main).clickMenuItem(android.R.id.home);
        tap(main, "Acme Conferences", "Spring Summit", "Opening keynote");
        main.findViewById(R.id.downloadBtn).performClick();
        idleUntil("the downloads", () -> downloads().getRequestCount() == 4);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(downloads().getRequest(0)).getAllowedNetworkTypes());
    }

    /**
     * Loads one slide, marks its row finished by hand, then reloads twice: first with the same
     * URL, then with another.
     */
    @Test
    public void mergeKeepsTheDownloadStateOnlyForTheSameUrl() {
        DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        // The slide's id is KEYNOTE too, and %s becomes the file name at the end of its URL.
        String json = "{\"Id\":\"" + KEYNOTE + "\",\"Title\":\"Keynote\",\"Slides\":[{\"Id\":\"" + KEYNOTE
                + "\",\"Url\":\"http://localhost:8080/files/%s\"}]}";
        MediaD.getInstance().loadSlides(dbh, new Gson().fromJson(String.format(json, "slide1.png"), production.class));
        mediaDownload md = rows(KEYNOTE).get(0);
        md.setStatus(mediaDownload.Status.finished);
        md.setLocalUrl("file:///downloaded/slide1.png");
        md.setDownloadId(7);
        MediaDownloadD.getInstance().update(dbh, md);

        // The same URL again must keep the stored status, local file and download id 7.
        MediaD.getInstance().loadSlides(dbh, new Gson().fromJson(String.format(json, "slide1.png"), production.class));
        md = rows(KEYNOTE).get(0);
        assertEquals(mediaDownload.Status.finished, md.getStatus());
        assertEquals("file:///downloaded/slide1.png", md.getLocalUrl());
        assertEquals(7, md.getDownloadId());

        // A new URL replaces the row (still one row) and resets it: status none, download id 0.
        MediaD.getInstance().loadSlides(dbh, new Gson().fromJson(String.format(json, "slide2.png"), production.class));
        assertEquals(1, rows(KEYNOTE).size());
        md = rows(KEYNOTE).get(0);
        assertEquals(mediaDownload.Status.none, md.getStatus());
        assertEquals(0, md.getDownloadId());
        // A new local name is the prefix image, both ids (here both KEYNOTE), a dash and the URL's
        // file name, e.g. "image" + KEYNOTE + KEYNOTE + "-slide2.png".
        assertEquals("image" + KEYNOTE + KEYNOTE + "-slide2.png", md.getLocalUrl());
    }

    @Test
    public void productionCountsAsDownloadedOnlyWhenEveryItemFinished() throws Exception {
        DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        UUID event = UUID.randomUUID();
        production p = new Gson().fromJson("{\"Id\":\"" + KEYNOTE + "\",\"Slides\":[{\"Id\":\"" + UUID.randomUUID()
                + "\",\"Url\":\"http://localhost/a.png\"}],\"Media\":{\"Id\":\"" + UUID.randomUUID()
                + "\",\"Url\":\"http://localhost/a.mp4\"}}", production.class);
        // With no rows stored for the production, it already counts as complete.
        assertTrue(MediaD.getInstance().isDownloadedComplete(KEYNOTE));
        ProductionD.getInstance().addToDB(dbh, KEYNOTE, event);
        MediaD.getInstance().loadSlides(dbh, p);
        MediaD.getInstance().loadMedia(dbh, p);
        // Both rows start unfinished, so the production's status is false.
        assertFalse(ProductionD.getInstance().getData(event).get(0).getStatus());

        List<mediaDownload> rows = rows(KEYNOTE);
        rows.get(0).setStatus(mediaDownload.Status.finished);
        MediaDownloadD.getInstance().update(dbh, rows.get(0));
        // One of two finished is not enough; the status turns true only after the second update.
        assertFalse(ProductionD.getInstance().getData(event).get(0).getStatus());
        rows.get(1).setStatus(mediaDownload.Status.finished);
        MediaDownloadD.getInstance().update(dbh, rows.get(1));
        assertTrue(ProductionD.getInstance().getData(event).get(0).getStatus());
    }
}
