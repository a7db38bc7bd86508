/*
 * Common contract for the client, event and production items. It covers an item's id, parent id,
 * display text and image URLs, a partial-load flag, a child count and capability flags, and
 * copyItem fills one item from another.
 */
package tv.onestream.app.interfaces;

import java.io.Serializable;
import java.util.UUID;

public interface IConference extends Serializable{

    UUID getId();
    String getCreatedDate();
    String getTitle();
    String getDescription();
    String getThumbnail();
    String getBackgroundPic();
    int getChildCount();
    void setBackgroundPic(String url);
    boolean getPartial();
    void setPartial(boolean value);

    void setChildCount(int value);

    boolean getDownload();
    boolean getStream();
    boolean getCurrent();
    boolean getStatus();
    boolean getHasNews();
    boolean getHasSlides();
    boolean getHasVideo();
    boolean getHasAudio();
    UUID getParentId();
    void copyItem(IConference item);
}
