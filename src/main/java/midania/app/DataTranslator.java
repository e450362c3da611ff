/*
 * Maps REST objects one way, into screen models, and converts dates both ways through one UTC
 * formatter. The single-post translation reuses the list translation and adds what only a post
 * read whole has.
 */
package midania.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import midania.app.rest.author.AuthorDetail;
import midania.app.rest.postsSummary.PostSummary;
import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

/**
 * Turns the REST API's objects into the models the screens show, and dates into the site's
 * format (UTC, to the second).
 */
public final class DataTranslator {
    /**
     * The pattern has no fraction or zone: toDateString(0) gives "1970-01-01T00:00:00", and
     * parsing a string with an offset or milliseconds throws IllegalArgumentException.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();
    /**
     * The 11-character id of a YouTube embed, watch or short link.
     */
    private static final Pattern YOUTUBE_VIDEO_ID =
            Pattern.compile("(?:youtube\\.com/(?:embed/|watch\\?v=)|youtu\\.be/)([\\w-]{11})");

    private DataTranslator() {
    }

    public static String toDateString(long millis) {
        return DATE_FORMAT.print(millis);
    }

    public static String toDateString(DateTime dateTime) {
        return DATE_FORMAT.print(dateTime);
    }

    public static DateTime fromDateString(String date) {
        return DATE_FORMAT.parseDateTime(date);
    }

    /**
     * Summaries keep the title as given, HTML and all, and no body.
     */
    public static List<ArticleModel> translate(List<PostSummary> postSummaries) {
        if (postSummaries == null) {
            // A null list becomes an empty, immutable list, not an exception.
            return Collections.emptyList();
        }
        List<ArticleModel> articleModels = new ArrayList<>(postSummaries.size());
        for (PostSummary postSummary : postSummaries) {
            ArticleModel articleModel = new ArticleModel();
            articleModel.id = postSummary.id;
            articleModel.title = postSummary.title.rendered;
            articleModel.publishedDate = fromDateString(postSummary.date);
            articleModels.add(articleModel);
        }
        return articleModels;
    }

    /**
     * A post read whole: the summary's fields, the body and the YouTube video it embeds, if any.
     */
    public static ArticleModel translate(PostSummary post) {
        // Wrapping the post in a one-element list reuses the summary mapping, so id, title and
        // date are set the same way.
        ArticleModel articleModel = translate(Collections.singletonList(post)).get(0);
        articleModel.body = post.content.rendered;
        Matcher matcher = YOUTUBE_VIDEO_ID.matcher(articleModel.body);
        // Only the first match counts, so a body with several videos yields the first video's id.
        articleModel.containsVideo = matcher.find();
        articleModel.youtubeVideoId = articleModel.containsVideo ? matcher.group(1) : null;
        return articleModel;
    }

    public static List<AuthorModel> translate(AuthorDetail authorDetail) {
        // profilePicUrl is left null here.
        AuthorModel authorModel = new AuthorModel();
        authorModel.name = authorDetail.name;
        authorModel.link = authorDetail.link;
        return Collections.singletonList(authorModel);
    }
}
