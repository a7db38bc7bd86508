/*
 * init must run before getInstance is used. It builds the single instance on the application
 * context and registers the completion receiver. addDownload enqueues a system download and saves
 * the mediaDownload row as inProgress with the id DownloadManager returns. When the system
 * broadcasts a completion, the receiver finds the row by that id, asks DownloadManager for the
 * outcome and saves the row again. Both paths write through MediaDownloadD to the database held by
 * ApiFactory, so ApiFactory must be initialised as well.
 */
package tv.onestream.app.controllers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

/**
 * Hands media files to Android's DownloadManager and records in each mediaDownload row how its
 * download ended.
 */
public class DownloadFileMgr {
    private static DownloadFileMgr _downloadFileMgr;
    private final Context context;
    private final DownloadManager downloadManager;

    private DownloadFileMgr(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static void init(Context context) {
        // The application context ties the instance and its receiver to the app's lifetime rather
        // than to any one activity.
        _downloadFileMgr = new DownloadFileMgr(context.getApplicationContext());
        _downloadFileMgr.context.registerReceiver(_downloadFileMgr.onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static DownloadFileMgr getInstance() {
        return _downloadFileMgr;
    }

    /**
     * Enqueues the remote file into the app's external Download folder under its localUrl and
     * stores the row as in progress with the DownloadManager id.
     */
    public void addDownload(production prod, mediaDownload md, boolean viaWifiOnly) {
        // setDestinationInExternalFilesDir puts the file under the app's own external files
        // directory, and the row's localUrl serves as the file name inside Download there.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(md.getRemoteUrl()))
                .setTitle(prod.getTitle())
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, md.getLocalUrl());
        // Without this call DownloadManager may use any network type.
        if (viaWifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        // The completion broadcast carries only this id, so storing it on the row is what lets
        // onComplete match the broadcast to its row.
        md.setDownloadId(downloadManager.enqueue(request));
        md.setStatus(mediaDownload.Status.inProgress);
        MediaDownloadD.getInstance().update(ApiFactory.getInstance().getDBH(), md);
    }

    /**
     * A finished download points its row at the downloaded file; any other outcome marks it
     * failed.
     */
    private final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The id falls back to -1 when the extra is missing. No stored row is expected to have
            // that id, so such a broadcast ends at the null check.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
            mediaDownload md = MediaDownloadD.getInstance().getData(dbh, id);
            // Completions whose id has no stored row are ignored.
            if (md == null) return;

            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            // moveToFirst returns false when DownloadManager no longer knows the id. That case
            // falls to the else branch and is recorded as failed.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                // COLUMN_LOCAL_URI holds a URI string, which replaces the plain file name that was
                // stored when the download was enqueued.
                md.setLocalUrl(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                md.setStatus(mediaDownload.Status.finished);
            } else {
                md.setStatus(mediaDownload.Status.failed);
            }
            // The cursor is closed on both branches before the row is written.
            cursor.close();
            MediaDownloadD.getInstance().update(dbh, md);
        }
    };
}
