/*
 * Holds one rendition's image address, read from the source_url key.
 */
package midania.app.rest.featuredMedia;

import com.google.gson.annotations.SerializedName;

public class Size {
    @SerializedName("source_url")
    public String sourceUrl;
}
