/*
 * Maps a row of the ORMLite "media" table that describes one media entry attached to a production.
 * The row holds a title, a type, a position in seconds, a URL and a loop flag. Its only
 * constructor is private and takes no arguments, so code outside the class cannot build instances
 * with new. It is Serializable, so it can travel with a production.
 */
package tv.onestream.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable(tableName = "media")
public class media implements Serializable {

    /**
     * The uuid of media
     */
    @DatabaseField(id = true)
    UUID Id;

    @DatabaseField
    private String Title;

    /**
     * Type enum declared in mediaDownload; setMediaType replaces it after loading.
     */
    @DatabaseField
    private mediaDownload.MediaType mediaType;

    /**
     * Position in seconds, exposed through getPosition rather than a getter named after the field.
     */
    @DatabaseField
    private float Seconds;

    @DatabaseField
    private String Url;

    @DatabaseField
    private boolean Loop;

    /**
     * Id of the owning production; setProductionId attaches this entry to another production.
     */
    @DatabaseField
    private UUID productionId;

    public UUID getId(){
        return Id;
    }

    public UUID getProductionId(){
        return productionId;
    }

    public void setProductionId(UUID id){
        productionId = id;
    }

    public float getPosition(){
        return Seconds;
    }

    public String getUrl(){
        return Url;
    }

    public mediaDownload.MediaType getMediaType(){return mediaType;}

    public void setMediaType(mediaDownload.MediaType type){mediaType = type;}

    // Default constructor, ORMlite does need it
    @SuppressWarnings("EmptyMethod")
    private media(){}

    @Override
    public String toString(){
        return Title + ": " + Id;
    }

    public boolean isLoop(){
        return Loop;
    }
}
