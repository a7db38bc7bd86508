package tv.onestream.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.UUID;

import tv.onestream.app.interfaces.IConference;

/**
 * An event belongs to one client through clientId and groups productions.
 */
@DatabaseTable(tableName = "events")
public class event implements IConference {

    /**
     * Title of event
     */
    @DatabaseField
    String Title;

    /**
     * created at date
     */
    @DatabaseField
    String CreatedDate;

    /**
     * Id as guid of event
     */
    @DatabaseField(id = true)
    UUID Id;

    /**
     * Url to a thumbnail
     */
    @DatabaseField
    String Thumbnail;

    /**
     * url to a background picture
     */
    @DatabaseField
    String Background;

    /**
     * Description of an event
     */
    @DatabaseField
    String Description;

    /**
     * Column that links this event to its client. getParentId returns it.
     */
    @DatabaseField
    UUID clientId;

    @DatabaseField
    boolean partial = false;

    /**
     * Child item count
     */
    @DatabaseField
    int ChildCount;

    /**
     * List of associated productions
     */
    List<UUID> Productions;

    public List<UUID> getProductions(){
        return Productions;
    }

    // Default constructor, ORMlite does need it
    @SuppressWarnings("EmptyMethod")
    event() {}

    /**
     * Constructor for an empty event with id and clientId
     * @param id Id of event
     * @param parentId Id of associated client
     */
    public event(UUID id, UUID parentId){
        // Builds a stub that knows only its own id and its client. partial stays true until the
        // details are loaded.
        Id = id;
        clientId = parentId;
        partial = true;
    }

    /**
     * Method to relate this item to a client
     * @param client client to relate
     */
    public void setClientId(UUID client){
        this.clientId = client;
    }

    @Override
    public String getBackgroundPic() {
        return Background;
    }

    /**
     * Sets the background image url
     * @param url the image url
     */
    public void setBackgroundPic(String url){
        Background = url;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getCreatedDate() {
        return CreatedDate;
    }

    @Override
    public UUID getId(){return Id;}

    @Override
    public String getDescription(){return Description;}

    @Override
    public String getThumbnail(){return Thumbnail;}

    @Override
    public UUID getParentId(){return clientId;}

    /**
     * Unlike client, this returns the stored ChildCount as set by setChildCount.
     */
    @Override
    public int getChildCount() {return ChildCount;}

    @Override
    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }

    public void setCreatedDate(String createdDate) {
        CreatedDate = createdDate;
    }

    @Override
    public String toString(){
        return Title + ": " + Id;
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
     * Copying into an event leaves all of its fields as they were.
     */
    @Override
    public void copyItem(IConference item) {
        //nothing to do currently
    }

    /**
     * Events carry no download, stream or media flags, so all of these report false.
     */
    @Override
    public boolean getDownload() {
        return false;
    }

    @Override
    public boolean getStream() {
        return false;
    }

    @Override
    public boolean getCurrent() { return false;
    }

    @Override
    public boolean getStatus() {
        return false;
    }

    @Override
    public boolean getHasNews() {
        return false;
    }

    @Override
    public boolean getHasSlides() {
        return false;
    }

    @Override
    public boolean getHasVideo() {
        return false;
    }

    @Override
    public boolean getHasAudio() {
        return false;
    }
}
