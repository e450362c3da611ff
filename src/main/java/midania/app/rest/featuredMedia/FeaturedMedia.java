package midania.app.rest.featuredMedia;

import com.google.gson.annotations.SerializedName;

/**
 * A media item of the REST API.
 */
public class FeaturedMedia {
    @SerializedName("media_details")
    public MediaDetails mediaDetails;

    public static class MediaDetails {
        public Sizes sizes;
    }
}
