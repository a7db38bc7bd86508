/*
 * Maps a row of the ORMLite "production" table, the level of the IConference hierarchy that sits
 * under an event through eventId. Text, images and capability flags are persisted columns. Media,
 * Slides and isDownloaded have no column and exist only in memory. copyItem pulls every field the
 * IConference interface exposes from another item into this one.
 */
package tv.onestream.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tv.onestream.app.interfaces.IConference;

@DatabaseTable(tableName = "production")
public class production implements IConference {

    @DatabaseField
    String Title;

    @DatabaseField
    String CreatedDate;

    @DatabaseField
    String Description;

    @DatabaseField(id = true)
    UUID Id;

    @DatabaseField
    String Thumbnail;

    @DatabaseField
    String Background;

    @DatabaseField
    int ChildCount;

    /**
     * Backs both getDownload and getCurrent, so those two getters always agree.
     */
    @DatabaseField
    boolean DownloadAble;

    @DatabaseField
    private boolean HasVideo;

    @DatabaseField
    private boolean HasAudio;

    @DatabaseField
    private boolean HasSlides;

    /**
     * Not part of IConference, so copyItem leaves it unchanged.
     */
    @DatabaseField
    private boolean TimeLine;

    @DatabaseField
    private boolean HasNews;

    @DatabaseField
    boolean EnforceLatestContent;

    /**
     * Backs getStream.
     */
    @DatabaseField
    boolean AvailableOnDemand;

    @DatabaseField
    boolean partial = false;

    /**
     * Parent event id, returned by getParentId and overwritten by copyItem with the source's
     * parent id.
     */
    @DatabaseField
    UUID eventId;

    private media Media;

    private List<media> Slides;

    private boolean isDownloaded;

    public List<media> getSlides(){
        return Slides;
    }

    public void setSlides(List<media> slides){Slides = slides;}

    /**
     * Wraps the single Media object in a new one-element list and returns null, not an empty list,
     * when none is set, so callers must check for null. Adding to or removing from the returned
     * list does not change Media.
     */
    public List<media> getMedia(){
        if(Media == null)
            return null;
        List<media> retVal = new ArrayList<>();
        retVal.add(Media);
        return retVal;
    }

    public void setMedia(media vd){
        Media = vd;
    }

    // Default constructor, ORMlite does need it
    @SuppressWarnings("EmptyMethod")
    production(){}

    /**
     * Builds a stub that knows only its own id and its parent event id and is flagged partial.
     * copyItem later overwrites the flag with the source's value.
     */
    public production(UUID id, UUID parentId){
        Id = id;
        eventId = parentId;
        partial = true;
    }

    public void setEventId(UUID eventId) {
        this.eventId = eventId;
    }

    @Override
    public boolean getDownload(){
        return DownloadAble;
    }

    @Override
    public boolean getStream(){
        return AvailableOnDemand;
    }

    @Override
    public boolean getCurrent(){
        return DownloadAble;
    }

    @Override
    public String toString(){
        return Title + ": " + Id;
    }

    public boolean getIsDownloaded(){
        return isDownloaded;
    }

    public void setIsDownloaded(boolean downloaded){
        isDownloaded = downloaded;
    }

    /**
     * Status reflects the in-memory downloaded flag, which is lost when the object is reloaded
     * from the database.
     */
    @Override
    public boolean getStatus() {
        return isDownloaded;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getCreatedDate() {
        return CreatedDate;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    public boolean getTimeLine(){
        return TimeLine;
    }

    public void setTimeLine(boolean timeLine) {
        TimeLine = timeLine;
    }

    @Override
    public boolean getHasSlides(){
        return HasSlides;
    }

    public void setHasSlides(boolean hasSlides) {
        HasSlides = hasSlides;
    }

    @Override
    public boolean getHasVideo() {
        return HasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        HasVideo = hasVideo;
    }

    @Override
    public boolean getHasAudio(){
        return HasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        HasAudio = hasAudio;
    }

    @Override
    public boolean getHasNews(){
        return HasNews;
    }

    public void setHasNews(boolean hasNews) {
        HasNews = hasNews;
    }

    @Override
    public UUID getId() {
        return Id;
    }

    @Override
    public UUID getParentId() {
        return eventId;
    }

    @Override
    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    @Override
    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    /**
     * Always reports one child, whatever ChildCount holds.
     */
    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }

    @Override
    public String getBackgroundPic() {
        return Background;
    }

    @Override
    public void setBackgroundPic(String url) {
        Background = url;
    }

    @Override
    public boolean getPartial() {
        return partial;
    }

    @Override
    public void setPartial(boolean value) {
        partial = value;
    }

    /**
     * Overwrites this production's Id, parent id, text, images, partial flag, ChildCount and
     * capability flags with the values from the item's interface getters; a null item throws
     * NullPointerException. TimeLine, EnforceLatestContent, Media, Slides and isDownloaded keep
     * their current values. For example, copying from a client sets eventId to null, every flag to
     * false and ChildCount to whatever EventD returns for that client's Id.
     */
    @Override
    public void copyItem(IConference item) {
        this.Id = item.getId();
        this.partial = item.getPartial();
        this.eventId = item.getParentId();
        this.Title = item.getTitle();
        this.CreatedDate = item.getCreatedDate();
        this.ChildCount = item.getChildCount();
        this.Thumbnail = item.getThumbnail();
        this.Description = item.getDescription();
        this.Background = item.getBackgroundPic();
        this.DownloadAble = item.getDownload();
        this.AvailableOnDemand = item.getStream();
        this.HasSlides = item.getHasSlides();
        this.HasVideo = item.getHasVideo();
        this.HasAudio = item.getHasAudio();
        this.HasNews = item.getHasNews();
    }
}
