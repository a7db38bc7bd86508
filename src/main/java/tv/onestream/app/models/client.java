/*
 * Maps a row of the ORMLite "clients" table and serves as the top of the IConference hierarchy. It
 * has no parent, so getParentId returns null, and every capability getter returns false. The child
 * count is not read from a column but asked of EventD for this client's Id on each call. The
 * Events list has no column and lives only on the object.
 */
package tv.onestream.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.UUID;

import tv.onestream.app.controllers.EventD;
import tv.onestream.app.interfaces.IConference;

/**
 * Client as conference
 */
@DatabaseTable(tableName = "clients")
public class client implements IConference {

    /**
     * Name of client
     */
    @DatabaseField
    String Title;

    /**
     * created at date
     */
    @DatabaseField
    String CreatedDate;

    /**
     * the descriptions to client
     */
    @DatabaseField
    String Description;

    /**
     * Id as guid of client
     */
    @DatabaseField(id = true)
    UUID Id;

    /**
     * url to a thumbnail
     */
    @DatabaseField
    String Thumbnail;

    /**
     * url to a background picture
     */
    @DatabaseField
    String Background;

    /**
     * Persisted partial-load flag; a freshly built client starts as false.
     */
    @DatabaseField
    boolean partial = false;

    /**
     * Child item count
     */
    @DatabaseField
    int ChildCount;

    /**
     * List of referenced events
     */
    List<UUID> Events;

    public List<UUID> getEvents(){
        return Events;
    }

    @Override
    public String getBackgroundPic() {
        return Background;
    }

    @Override
    public void setBackgroundPic(String url) {
        Background = url;
    }

    // Default constructor, ORMlite does need it
    @SuppressWarnings("EmptyMethod")
    client() {}

    @Override
    public UUID getId(){
        return Id;
    }

    @Override
    public String getCreatedDate() {
        return CreatedDate;
    }

    @Override
    public String getDescription() {
        return Description;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getThumbnail() {
        return Thumbnail;
    }

    /**
     * Asks EventD's singleton for the count keyed by this client's Id each time, so the result can
     * change between calls; the ChildCount value stored by setChildCount is not consulted here.
     */
    @Override
    public int getChildCount() {
        return EventD.getInstance().getCount(Id);
    }

    @Override
    public void setChildCount(int childCount) {
        ChildCount = childCount;
    }

    @Override
    public String toString() {
        return "Internal ID: " + Id + ", Title: " + Title + ", Description: " + Description + ", Id: " +
                Id + ", Thumbnail: " + Thumbnail + ", Background Img: " + Background + ", Events:" + Events;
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
     * A client carries no media or download settings, so this and the following capability getters
     * all return a constant false.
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
    public boolean getCurrent() {
        return false;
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

    /**
     * A client has no parent id; callers must handle the null.
     */
    @Override
    public UUID getParentId() {
        return null;
    }

    /**
     * Copies nothing; the client keeps all its current values.
     */
    @Override
    public void copyItem(IConference item) {
    }

    public void setCreatedDate(String date) {
        CreatedDate = date;
    }
}
