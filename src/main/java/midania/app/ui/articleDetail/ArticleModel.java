package midania.app.ui.articleDetail;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A post as the screens show it; two models of the same post are equal.
 */
public class ArticleModel implements Serializable {
    public long id;
    public String title;
    public String body;
    public String mainImageUrl;
    public List<AuthorModel> authors;
    public DateTime publishedDate;
    public boolean containsVideo;
    public String youtubeVideoId;

    @Override
    public boolean equals(Object o) {
        // Only id counts, so removeAll in the list adapter drops a fetched post that is already
        // shown even if its other fields differ.
        return o instanceof ArticleModel && ((ArticleModel) o).id == id;
    }

    @Override
    public int hashCode() {
        // Same value as Long.hashCode(id), which keeps hashCode consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
