/*
 * Checks DataTranslator's date conversion both ways. It also checks that translate finds a YouTube
 * video id in a post's rendered content, using minimal PostSummary objects with only the date,
 * title and content set.
 */
package midania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import midania.app.rest.postsSummary.PostSummary;
import midania.app.ui.articleDetail.ArticleModel;

public class DataTranslatorTest {

    @Test
    public void datesAreTheSitesUtcSecondsBothWays() {
        // 999 ms formats as the epoch itself, so milliseconds below a second are dropped. Parsing
        // one second past the epoch gives 1000 ms.
        assertEquals("1970-01-01T00:00:00", DataTranslator.toDateString(999));
        assertEquals("2026-11-12T09:50:00", DataTranslator.toDateString(DataTranslator.fromDateString("2026-11-12T09:50:00")));
        assertEquals(1000, DataTranslator.fromDateString("1970-01-01T00:00:01").getMillis());
    }

    /**
     * The title object is present but carries no text; only the content holds the given body.
     */
    private static ArticleModel readWhole(String body) {
        PostSummary post = new PostSummary();
        post.date = "2026-11-12T09:50:00";
        post.title = new PostSummary.Rendered();
        post.content = new PostSummary.Rendered();
        post.content.rendered = body;
        return DataTranslator.translate(post);
    }

    @Test
    public void youtubeEmbedWatchAndShortLinksAreFoundInTheBody() {
        // An embed URL with a query string, a watch URL and a short link must each yield the
        // 11-character id.
        assertEquals("M4yorBudg3t", readWhole("<iframe src=\"https://www.youtube.com/embed/M4yorBudg3t?rel=0\"></iframe>").youtubeVideoId);
        assertEquals("Sn0wPa55v1d", readWhole("<a href=\"https://www.youtube.com/watch?v=Sn0wPa55v1d\">watch</a>").youtubeVideoId);
        assertEquals("a-b_c123456", readWhole("<a href=\"https://youtu.be/a-b_c123456\">watch</a>").youtubeVideoId);
        // A link to another video site is not a video: containsVideo is false and the id is null.
        ArticleModel plain = readWhole("<p>No video, only https://vimeo.com/123.</p>");
        assertFalse(plain.containsVideo);
        assertNull(plain.youtubeVideoId);
    }
}
