/*
 * Process-wide hub that fetchers push article data into and screens subscribe to, with one Rx
 * subject per kind of data. Summary lists and media URLs are handed to the main thread before they
 * are emitted; author data is emitted on the caller's thread and moved to the main thread on the
 * subscriber side. Replay subjects give new subscribers every past value, behavior subjects only
 * the latest one. Article details live in an LRU cache of per-article behavior subjects, so a
 * screen can subscribe before the detail arrives.
 */
package midania.app.repository;

import android.util.LruCache;

import java.util.List;

import midania.app.rest.IdObject;
import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.ReplaySubject;

public class ArticlesRepository {

    /**
     * LruCache's default sizeOf counts each entry as 1, so this allows up to 4,194,304 cached
     * article subjects.
     */
    private static final int POST_DETAIL_CACHE_SIZE =  1024 * 1024 * 4;
    /**
     * Created eagerly when the class loads; create always returns this same object.
     */
    private static ArticlesRepository instance = new ArticlesRepository();
    private final Scheduler mainThreadScheduler;


    /**
     * Replays every summary list ever emitted, so a late subscriber receives the older lists
     * before the newest one.
     */
    private ReplaySubject<List<ArticleModel>> allPostSummarySubject;
    private BehaviorSubject<IdObject<String>> featureMediaUrlSubject;

    private ReplaySubject<List<ArticleModel>> newPostsSummarySubject;
    private BehaviorSubject<IdObject<String>> newPostsFeatureMediaUrlSubject;

    private ReplaySubject<IdObject<List<AuthorModel>>> allPostsAuthorsSubject;
    private ReplaySubject<IdObject<String>> authorProfilePicUrl;


    private LruCache<Long, BehaviorSubject<ArticleModel>> postDetailLruCache;

    private ArticlesRepository() {
        mainThreadScheduler = AndroidSchedulers.mainThread();
        allPostSummarySubject = ReplaySubject.create();
        featureMediaUrlSubject = BehaviorSubject.create();
        newPostsSummarySubject = ReplaySubject.create();
        newPostsFeatureMediaUrlSubject = BehaviorSubject.create();
        allPostsAuthorsSubject = ReplaySubject.create();
        postDetailLruCache = new LruCache<>(POST_DETAIL_CACHE_SIZE);
        authorProfilePicUrl = ReplaySubject.create();
    }

    public static ArticlesRepository create() {
        return instance;
    }

    public void updateAllPostsSummary(List<ArticleModel> postSummaryList) {
        // Routing through observeOn makes every onNext happen on the main thread, one at a time,
        // whatever thread the caller is on.
        Observable.just(postSummaryList)
                .observeOn(mainThreadScheduler)
                .subscribe( posts -> {
                    allPostSummarySubject.onNext(posts);
                });
    }

    public Observable<List<ArticleModel>> allPostsSummary() {
        return allPostSummarySubject.filter(postSummaries -> postSummaries != null);
    }

    public void updateFeatureMediaUrl(IdObject<String> featureMediaUrl) {
        Observable.just(featureMediaUrl)
                .observeOn(mainThreadScheduler)
                .subscribe( urls -> {
                    featureMediaUrlSubject.onNext(featureMediaUrl);
                });
    }

    public Observable<IdObject<String>> featureMediaUrl() {
        return featureMediaUrlSubject.filter(urls -> urls != null);
    }

    public void setNewPostsSummary(List<ArticleModel> posts) {
        Observable.just(posts)
                .observeOn(mainThreadScheduler)
                .subscribe(p -> {
                    newPostsSummarySubject.onNext(posts);
                });
    }

    public Observable<List<ArticleModel>> newPostsSummary() {
        // No null filter or observeOn here, since setNewPostsSummary already emits on the main
        // thread.
        return newPostsSummarySubject;
    }

    public void updateNewPostsFeatureMediaUrl(IdObject<String> featureMediaUrl) {
        Observable.just(featureMediaUrl)
                .observeOn(mainThreadScheduler)
                .subscribe( urls -> {
                    newPostsFeatureMediaUrlSubject.onNext(featureMediaUrl);
                });
    }

    public Observable<IdObject<String>> newPostsfeatureMediaUrl() {
        return newPostsFeatureMediaUrlSubject.filter(urls -> urls != null);
    }

    public synchronized void updatePostDetail(IdObject<ArticleModel> postDetail) {
        final BehaviorSubject<ArticleModel> postDetailObservable =
                postDetailLruCache.get(postDetail.getId());
        // An existing subject, possibly created empty by postDetail, pushes the new value to its
        // current subscribers.
        if (postDetailObservable != null) {
            postDetailObservable.onNext(postDetail.getData());
        } else {
            // A new subject seeded with the detail, so the first subscriber gets it at once.
            postDetailLruCache.put(postDetail.getId(), BehaviorSubject.create(postDetail.getData()));
        }
    }

    public synchronized Observable<ArticleModel> postDetail(long postId) {
        BehaviorSubject<ArticleModel> postDetailBehaviorSubject = postDetailLruCache.get(postId);
        // Creating an empty subject when none is cached lets updatePostDetail later reach this
        // subscriber instead of creating a separate one.
        if (postDetailBehaviorSubject == null) {
            postDetailBehaviorSubject = BehaviorSubject.create();
            postDetailLruCache.put(postId, postDetailBehaviorSubject);
        }
        return postDetailBehaviorSubject.observeOn(mainThreadScheduler).filter(postDetail -> postDetail != null);

    }

    public Observable<IdObject<List<AuthorModel>>> authors() {
        return allPostsAuthorsSubject
                .observeOn(mainThreadScheduler)
                .filter(authorModelIdObject -> authorModelIdObject != null);
    }

    public void updateAuthorDetails(IdObject<List<AuthorModel>> author) {
        // Called directly, so the replay buffer is filled on the caller's thread; authors() shifts
        // delivery to the main thread.
        allPostsAuthorsSubject.onNext(author);
    }

    public void updateAuthorProfilePicUrl(IdObject<String> urlIdObject) {
        authorProfilePicUrl.onNext(urlIdObject);
    }

    public Observable<IdObject<String>> authorProfilePicUrl() {
        return authorProfilePicUrl
                .observeOn(mainThreadScheduler)
                .filter(stringIdObject -> stringIdObject != null);
    }
}
