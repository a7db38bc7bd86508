/*
 * Keeps one download record per production, media id and media type, so a media refresh does not
 * lose download progress. createOrUpdate builds a record from a media item and its production,
 * then merges it with any stored match in _createOrUpdate. If the remote URL is unchanged, the
 * local file, status and download id are carried over. If the URL changed, the download is reset
 * so it can start again. update is the only method here that calls the inherited callCallbacks;
 * the other methods read or write without notifying.
 */
package tv.onestream.app.controllers;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.onestream.app.models.media;
import tv.onestream.app.models.mediaDownload;
import tv.onestream.app.models.production;

public class MediaDownloadD extends ADataNotifyChange{
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static MediaDownloadD _mediaDownloadD;
    private MediaDownloadD(){}

    public static MediaDownloadD getInstance(){
        if(_mediaDownloadD == null)
        {
            _mediaDownloadD = new MediaDownloadD();
        }
        return _mediaDownloadD;

    }

    /**
     * Saves changed status or progress of an existing record and then notifies through
     * callCallbacks.
     */
    public void update(DatabaseHelper dbh, mediaDownload md) {
        try {
            dbh.getMediaDownloadDao().update(md);
            callCallbacks();
        } catch (SQLException  e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate(DatabaseHelper dbh, media m, production prod) {

        _createOrUpdate(dbh, new mediaDownload(m, prod));

    }

    /**
     * All records, or an empty list when the query throws.
     */
    public List<mediaDownload> getData() {
        try{
            return ApiFactory.getInstance().getDBH().getMediaDownloadDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    /**
     * Finds the record by the download id stored on it; first match or null.
     */
    public mediaDownload getData(DatabaseHelper dbh, long downloadId){
        try {
            Map<String,Object> query = new HashMap<>();
            query.put("downloadId", downloadId);
            List<mediaDownload> results  = dbh.getMediaDownloadDao().queryForFieldValues(query);
            if (results != null && results.size() > 0) return results.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // if the table already has the same media, we need to carry over original settings
    // can't use CreateOrUpdate, or we will lose download status, local URL, and etc
    private void _createOrUpdate(DatabaseHelper dbh, mediaDownload newDownload) {

        try {
            // The match key is production id, media id and media type, the same three values the
            // new record was built from.
            mediaDownload oldDownload = findItem_id(
                    newDownload.getProductionId(),
                    newDownload.getMediaId(),
                    newDownload.getMediaType());

            if (oldDownload != null) {
                // it will update if ID is filled in
                newDownload.set_id(oldDownload.get_id());

                // copy over all existing download status, if URL stays the same
                if (!oldDownload.getRemoteUrl().equals(newDownload.getRemoteUrl())) {
                    // Example: stored remote URL a and new URL b, so the status becomes none and
                    // the download id 0. The local URL is not copied and stays as the new record
                    // has it.
                    newDownload.setStatus(mediaDownload.Status.none);
                    newDownload.setDownloadId(0L);
                } else {
                    // copy over download related info
                    newDownload.setLocalUrl(oldDownload.getLocalUrl());
                    newDownload.setStatus(oldDownload.getStatus());
                    newDownload.setDownloadId(oldDownload.getDownloadId());
                }
            }

            // When nothing matched, the new record is inserted with whatever state its constructor
            // gave it.
            dbh.getMediaDownloadDao().createOrUpdate(newDownload);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the helper from ApiFactory rather than a passed one. Returns the first match, or null
     * when there is none or the query throws.
     */
    private mediaDownload findItem_id(UUID productionId, UUID mediaId, mediaDownload.MediaType mediaType){
        try {
            Map<String,Object> query = new HashMap<>();
            query.put("productionId",productionId);
            query.put("mediaId",mediaId);
            query.put("mediaType", mediaType);
            List<mediaDownload> results  = ApiFactory.getInstance().getDBH().getMediaDownloadDao().queryForFieldValues(query);
            if (results != null && results.size() != 0) return results.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<mediaDownload> getImages(UUID prodId) {
        return getMedia(prodId, mediaDownload.MediaType.image);
    }

    public List<mediaDownload> getMedia(UUID prodId) {
        return getMedia(prodId, mediaDownload.MediaType.video);
    }

    /**
     * Returns null, not an empty list, when the query throws.
     */
    private List<mediaDownload> getMedia(UUID prodId, mediaDownload.MediaType type) {
        List<mediaDownload> res = null;
        try{
            Map<String,Object> idQuery = new HashMap<>();
            idQuery.put("productionId",prodId);
            idQuery.put("mediaType",type);
            res = ApiFactory.getInstance().getDBH().getMediaDownloadDao().queryForFieldValues(idQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return res;
    }
}
