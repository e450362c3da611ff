package midania.app.rest;

import java.util.List;
import java.util.Locale;

import midania.app.rest.author.AuthorDetail;
import midania.app.rest.featuredMedia.FeaturedMedia;
import midania.app.rest.postsSummary.PostSummary;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The site's WordPress REST API, v2.
 */
public interface MidaniaService {

    /**
     * The {@code context} parameter: {@link #EMBED} leaves the post body out.
     */
    enum Context {
        EMBED;

        public String tag() {
            // EMBED gives "embed"; Locale.ROOT keeps the lowercasing the same in every device
            // locale, e.g. Turkish.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Newest first, published before the given date.
     */
    @GET("wp-json/wp/v2/posts")
    Observable<List<PostSummary>> getPosts(@Query("context") String context, @Query("before") String before,
                                           @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Newest first, published after the given date.
     */
    @GET("wp-json/wp/v2/posts")
    Observable<List<PostSummary>> getNewPosts(@Query("context") String context, @Query("after") String after);

    @GET("wp-json/wp/v2/posts/{id}")
    Observable<PostSummary> getPost(@Path("id") long id);

    @GET("wp-json/wp/v2/media/{id}")
    Observable<FeaturedMedia> getFeaturedMedia(@Path("id") long id);

    @GET("wp-json/wp/v2/users/{id}")
    Observable<AuthorDetail> getAuthorDetails(@Path("id") long authorId);
}
