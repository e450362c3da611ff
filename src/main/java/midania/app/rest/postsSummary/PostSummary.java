package midania.app.rest.postsSummary;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A post of the REST API; {@link #content} is only sent when the post is read whole.
 */
public class PostSummary {
    public long id;
    public long author;
    public String date;
    public Rendered title;
    public Rendered content;
    @SerializedName("_links")
    public Links links;

    public static class Rendered {
        public String rendered;
    }

    public static class Links {
        @SerializedName("wp:featuredmedia")
        public List<Link> wpFeaturedmedia;
    }

    public static class Link {
        public String href;
    }
}
