/*
 * Stores the media of productions and answers queries about them, with images treated as slides
 * and videos as the main media. loadSlides and loadMedia stamp each media item with its production
 * id and type. createMedia then writes the media row, followed by a matching download record
 * through MediaDownloadD. isDownloadedComplete reads those download records back to decide whether
 * a production is fully available offline. The instance is created lazily on first getInstance.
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

public class MediaD {
    private static MediaD _MediaD;

    private MediaD(){}

    public static MediaD getInstance()
    {
        if(_MediaD == null)
        {
            _MediaD = new MediaD();
        }
        return _MediaD;
    }

    /**
     * Image rows of one production; an empty list when the query throws.
     */
    public List<media> getSlides(UUID prodId) {
        List<media> res = null;
        Map<String, Object> slideQuery = new HashMap<>();
        slideQuery.put("productionId", prodId);
        slideQuery.put("mediaType", mediaDownload.MediaType.image);
        try {
            res = ApiFactory.getInstance().getDBH().getMediaDao().queryForFieldValues(slideQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            res = new LinkedList<>();
        }
        return res;
    }

    /**
     * First video row of the production, or null when there is none or the query throws.
     */
    public media getMedia(UUID prodId) {
        List<media> res = null;
        Map<String, Object> mediaQuery = new HashMap<>();
        mediaQuery.put("productionId", prodId);
        mediaQuery.put("mediaType", mediaDownload.MediaType.video);
        try {
            res = ApiFactory.getInstance().getDBH().getMediaDao().queryForFieldValues(mediaQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (res == null || res.isEmpty()) return null;
        else return res.get(0);
    }

    /**
     * Tags each slide with the production id and the image type so later queries by productionId
     * and mediaType find it.
     */
    public void loadSlides(DatabaseHelper dbh,production prod){

        for(media slide : prod.getSlides())
        {
            slide.setProductionId(prod.getId());
            slide.setMediaType(mediaDownload.MediaType.image);
            createMedia(dbh, slide, prod);
        }
    }

    public void loadMedia(DatabaseHelper dbh,production prod){
        for(media m: prod.getMedia())
        {
            m.setProductionId(prod.getId());
            m.setMediaType(mediaDownload.MediaType.video);
            createMedia(dbh, m, prod);
        }
    }

    /**
     * True only when every image and every video download record of the production is finished. A
     * production with no records at all also counts as complete.
     */
    public boolean isDownloadedComplete(UUID productionId){
        List<mediaDownload> slideDownloads = MediaDownloadD.getInstance().getImages(productionId);
        for (mediaDownload md : slideDownloads) {
            if (md.getStatus() != mediaDownload.Status.finished) return false;
        }

        List<mediaDownload> mediaDownloads = MediaDownloadD.getInstance().getMedia(productionId);
        for (mediaDownload md : mediaDownloads) {
            if (md.getStatus() != mediaDownload.Status.finished) return false;
        }
        return true;
    }

    private void createMedia(DatabaseHelper dbh, media m, production prod){
        try {
            // The media row is written before its download record, which is built from the same
            // media and production.
            dbh.getMediaDao().createOrUpdate(m);
            MediaDownloadD.getInstance().createOrUpdate(dbh, m, prod);
        }
        catch(SQLException e){
            e.printStackTrace();
        }
    }
}
