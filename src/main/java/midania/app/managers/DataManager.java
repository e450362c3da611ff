/*
 * Loads post summaries, post details, featured images and author data from MidaniaService, keeps
 * them in a DataStorage and pushes each result into ArticlesRepository, reporting failures to
 * ErrorManager under a per-operation id. getRecentPosts replays stored posts and then asks for
 * newer ones through getNewPosts; if nothing is stored, it loads the first page through
 * getPostsSummary, which getNextPage also uses, guarded by the loading flag. Each batch of
 * summaries starts fetchAuthor. Each post with a featured-media link starts a media lookup that
 * picks an image URL. getPost and fetchAuthorProfileUrl answer from storage when it holds enough,
 * and fetch otherwise.
 */
package midania.app.managers;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.solrenex.lib.rest.RetrofitException;
import com.solrenex.lib.rest.RxponentialBackoffRetry;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import midania.app.DataTranslator;
import midania.app.R;
import midania.app.persistence.DataStorage;
import midania.app.repository.ArticlesRepository;
import midania.app.rest.IdObject;
import midania.app.rest.MidaniaService;
import midania.app.rest.author.AuthorDetail;
import midania.app.rest.featuredMedia.Size;
import midania.app.rest.featuredMedia.Sizes;
import midania.app.rest.postsSummary.PostSummary;
import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import rx.Observable;
import rx.Scheduler;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DataManager {
  private MidaniaService midaniaService;
  private final ErrorManager errorManager;
  private ArticlesRepository articlesRepository;
  /**
   * Featured-media lookups are subscribed on these three threads, so several posts' images are
   * requested in parallel.
   */
  private Scheduler imageUrlFetcherThreadPool = Schedulers.from(Executors.newFixedThreadPool(3));
  /**
   * Author lookups are subscribed on this single thread, so they start one after another.
   */
  private Scheduler authorDetailsFetcher = Schedulers.from(Executors.newSingleThreadExecutor());

  /**
   * Stops getNextPage from starting a second request. It is cleared when a page's summaries
   * arrive, and in the error handlers of getNextPage, fetchAuthor and getNewPosts.
   */
  private boolean loading = false;

  /**
   * Created here rather than passed in, so each DataManager has its own storage.
   */
  private final DataStorage dataStorage;

  public DataManager(MidaniaService midaniaService,
      ArticlesRepository articlesRepository, ErrorManager errorManager) {
    this.midaniaService = midaniaService;
    this.articlesRepository = articlesRepository;
    this.errorManager = errorManager;
    dataStorage = new DataStorage();
  }

  /**
   * With stored posts, summaries, image URLs and authors are replayed to the repository, then only
   * posts newer than the first stored post's publish date are requested. With none, page 1 ending
   * at the current time is loaded.
   */
  public void getRecentPosts() {
    List<ArticleModel> posts = dataStorage.getPosts();
    if (!posts.isEmpty()) {
      articlesRepository.updateAllPostsSummary(posts);
      for (ArticleModel articleModel : posts) {
        articlesRepository
            .updateFeatureMediaUrl(new IdObject<String>(articleModel.id, articleModel.mainImageUrl));
        articlesRepository
            .updateAuthorDetails(new IdObject<List<AuthorModel>>(articleModel.id, articleModel.authors));
      }
      getNewPosts(DataTranslator.toDateString(posts.get(0).publishedDate.getMillis()));
    } else {
      String now = DataTranslator.toDateString(Calendar.getInstance().getTimeInMillis());
      // The success handler is empty because getPostsSummary delivers every result through its own
      // side effects.
      getPostsSummary(1, now).subscribe(
          idObject -> {
          },
          throwable -> {
            errorManager.publishError(R.id.e_get_posts, throwable);
          }
      );
    }
  }

  /**
   * Requests page `page` of 5 summaries dated before the given time. The pair keeps the raw
   * summaries for the author and media requests, while the translated list goes to repository and
   * storage. For a media href ending in "/42", the last path segment "42" becomes
   * getFeaturedMedia(42). A non-numeric segment makes Long.valueOf throw, and the caller's error
   * handler receives it.
   */
  private Observable<IdObject<String>> getPostsSummary(int page, String lastItemDateTimeForPaging) {
    return midaniaService
        .getPosts(MidaniaService.Context.EMBED.tag(), lastItemDateTimeForPaging, page, 5)
        .map(postSummaries -> new Pair<>(postSummaries, DataTranslator.translate(postSummaries)))
        .doOnNext(pairs -> {
          articlesRepository.updateAllPostsSummary(pairs.second);
          dataStorage.addPosts(pairs.second);
          // Cleared as soon as summaries arrive, before authors or images load, so a next page can
          // start while this page's images are still coming in.
          loading = false;
        })
        .map(pairs -> pairs.first)
        .filter(postSummaries -> postSummaries != null)
        .doOnNext(this::fetchAuthor)
        .flatMap(
            Observable::from
        )
        .filter(postSummary -> (postSummary.links.wpFeaturedmedia != null) && (postSummary.links.wpFeaturedmedia.size() > 0))
        .map(postSummary -> {
          Uri uri = Uri.parse(postSummary.links.wpFeaturedmedia.get(0).href);
          String mediaId = uri.getLastPathSegment();
          return new Pair<>(postSummary.id, mediaId);
        }
        )
        .flatMap(
            postIdMediaIdPair -> midaniaService.getFeaturedMedia(Long.valueOf(postIdMediaIdPair.second))
                .subscribeOn(imageUrlFetcherThreadPool)
                .map(featuredMedia ->
                    new Pair<>(postIdMediaIdPair.first, featuredMedia)
                )
        )
        .filter(postIdfeaturedMediaPair ->
            (postIdfeaturedMediaPair.second != null) && (postIdfeaturedMediaPair.second.mediaDetails != null) && (postIdfeaturedMediaPair.second.mediaDetails.sizes != null)
        )
        .map(postIdfeaturedMediaPair -> {
          Sizes sizes = postIdfeaturedMediaPair.second.mediaDetails.sizes;
          Size large = sizes.large;
          // Prefers the large size and falls back to the full size only when large is null.
          return new IdObject<>(postIdfeaturedMediaPair.first, (large == null ? sizes.full.sourceUrl : large.sourceUrl));
        })
        .doOnNext(featureMediaUrl -> {
          articlesRepository.updateFeatureMediaUrl(featureMediaUrl);
          // Stored as well, so getRecentPosts can replay the image URL without a request.
          dataStorage.setFeatureMedia(featureMediaUrl.getId(), featureMediaUrl.getData());
        });
  }

  public void getNextPage(String lastItemDateTimeForPaging) {
    if (loading) {
      Timber.d("::getNextPage:: In middle of loading return.");
      return;
    }

    // Set before subscribing, so a second call while this request is in flight returns at the
    // check above.
    loading = true;
    // The date already skips the posts shown, so the next page is the first page before it.
    getPostsSummary(1, lastItemDateTimeForPaging)
        .subscribe(
            idObject -> {
            },
            throwable -> {
              errorManager.publishError(R.id.e_get_posts_next_page, throwable);
              loading = false;
            }
        );
  }

  /**
   * A stored entry counts as loaded only when its body is non-null; otherwise the full post is
   * fetched.
   */
  public void getPost(long postId) {
    Timber.d("::getPost::id = [" + postId + "]");
    ArticleModel articleModel = dataStorage.getPost(postId);
    if ((articleModel != null) && (articleModel.body != null)) {
      articlesRepository.updatePostDetail(new IdObject<>(postId, articleModel));
    } else {
      midaniaService.getPost(postId).subscribe(
          postDetail -> {
            // A null response is reported as an unexpected error rather than passed on.
            if (postDetail == null) {
              errorManager
                  .publishError(R.id.e_get_post_detail, RetrofitException.unexpectedError(new RuntimeException()));
            } else {
              ArticleModel translatedArticleModel = DataTranslator.translate(postDetail);
              // Stored so the next call for this id is served from storage.
              dataStorage.addPosts(Collections.singletonList(translatedArticleModel));
              articlesRepository.updatePostDetail(new IdObject<>(postId, translatedArticleModel));
            }
          },
          throwable -> {
            errorManager.publishError(R.id.e_get_post_detail, throwable);
          }
      );
    }
  }

  /**
   * Issues one author-details request per summary, keyed by post id, then stores and publishes the
   * translated author list for that post. One failed request ends the whole subscription, so the
   * batch's remaining authors are not delivered.
   */
  void fetchAuthor(List<PostSummary> postSummaries) {
    Observable
        .from(postSummaries)
        .map(postSummary -> new IdObject<>(postSummary.id, postSummary.author))
        .flatMap(authorIndex ->
            midaniaService.getAuthorDetails(authorIndex.getData())
                .subscribeOn(authorDetailsFetcher)
                .map(authorDetail -> new IdObject<>(authorIndex.getId(), authorDetail)))
        .subscribe(
            authorIndexDetail -> {
              AuthorDetail detail = authorIndexDetail.getData();
              List<AuthorModel> authorModels = DataTranslator.translate(detail);
              dataStorage.setAuthorDetails(authorIndexDetail.getId(), authorModels);
              articlesRepository
                  .updateAuthorDetails(new IdObject<List<AuthorModel>>(authorIndexDetail.getId(), authorModels));
            },
            throwable -> {
              errorManager.publishError(R.id.e_get_author_detail, throwable);
              // Also clears the paging flag, because this runs during page loads.
              loading = false;
            }
        );
  }

  /**
   * Uses the first stored author's profile picture when present. Otherwise it downloads the
   * article page on the io scheduler with a 60-second timeout and takes the src of the first
   * element with class wp-user-avatar. The found URL goes only to the repository, not to storage,
   * so a later call parses the page again.
   */
  public void fetchAuthorProfileUrl(long postId, @NonNull String articleUrl) {
    ArticleModel articleModel = dataStorage.getPost(postId);
    if ((articleModel != null) && (articleModel.authors != null) && !articleModel.authors.isEmpty() && (articleModel.authors.get(0).profilePicUrl != null)) {
      articlesRepository.updateAuthorProfilePicUrl(new IdObject<>(postId, articleModel.authors.get(0).profilePicUrl));
    } else {
      Observable
          .just(new IdObject<>(postId, articleUrl))
          .observeOn(Schedulers.io())
          .map(idObject -> {
            Document document;
            try {
              document = Jsoup.parse(
                  new URL(idObject.getData()),
                  (int) TimeUnit.SECONDS.toMillis(60)
              );
            } catch (IOException e) {
              Timber.e(e, e.getMessage());
              // Wraps the checked IOException so it travels as an error that retryWhen can retry.
              throw Exceptions.propagate(e);
            }

            if (document == null) {
              // Null means no avatar was found; the filter below drops it, so nothing is
              // published.
              return null;
            } else {
              Elements elements = document.getElementsByClass("wp-user-avatar");

              if (!elements.isEmpty()) {
                String profileUrl = elements.get(0).attr("src");
                return new IdObject<>(postId, profileUrl);
              } else {
                return null;
              }
            }
          })
          .retryWhen((new RxponentialBackoffRetry()).getNotificationHandler())
          .filter(urlIdObject -> urlIdObject != null)
          .subscribe(
              urlIdObject -> {
                articlesRepository.updateAuthorProfilePicUrl(urlIdObject);
              },
              throwable -> {
              }
          );
    }
  }

  /**
   * Runs the same image pipeline as getPostsSummary without page or size arguments. New summaries
   * and their image URLs go to the repository's separate new-post methods and are never written to
   * dataStorage.
   */
  public void getNewPosts(String lastSeenItemDateTime) {
    midaniaService
        .getNewPosts(MidaniaService.Context.EMBED.tag(), lastSeenItemDateTime)
        .map(postSummaries -> new Pair<>(postSummaries, DataTranslator.translate(postSummaries)))
        .doOnNext(pairs -> {
          articlesRepository.setNewPostsSummary(pairs.second);
        })
        .map(pairs -> pairs.first)
        .filter(postSummaries -> postSummaries != null)
        .doOnNext(this::fetchAuthor)
        .flatMap(
            Observable::from
        )
        .filter(postSummary -> (postSummary.links.wpFeaturedmedia != null) && (postSummary.links.wpFeaturedmedia.size() > 0))
        .map(postSummary -> {
          Uri uri = Uri.parse(postSummary.links.wpFeaturedmedia.get(0).href);
          String mediaId = uri.getLastPathSegment();
          return new Pair<>(postSummary.id, mediaId);
        }
        )
        .flatMap(
            postIdMediaIdPair -> midaniaService.getFeaturedMedia(Long.valueOf(postIdMediaIdPair.second))
                .subscribeOn(imageUrlFetcherThreadPool)
                .map(featuredMedia ->
                    new Pair<>(postIdMediaIdPair.first, featuredMedia)
                )
        )
        .filter(postIdfeaturedMediaPair ->
            (postIdfeaturedMediaPair.second != null) && (postIdfeaturedMediaPair.second.mediaDetails != null) && (postIdfeaturedMediaPair.second.mediaDetails.sizes != null)
        )
        .map(postIdfeaturedMediaPair -> {
          Sizes sizes = postIdfeaturedMediaPair.second.mediaDetails.sizes;
          Size large = sizes.large;
          return new IdObject<>(postIdfeaturedMediaPair.first, (large == null ? sizes.full.sourceUrl : large.sourceUrl));
        })
        .subscribe(
            featureMediaUrl -> {
              articlesRepository.updateNewPostsFeatureMediaUrl(featureMediaUrl);
            },
            throwable -> {
              errorManager.publishError(R.id.e_get_new_posts, throwable);
              // Clears the paging flag here as well, even though this method never sets it.
              loading = false;
            }
        );
  }
}
