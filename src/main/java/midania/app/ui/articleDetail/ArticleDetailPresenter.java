/*
 * Presenter for the article detail screen: binding it loads the post detail, decides whether an ad
 * is shown, and fills the view with the article and its authors. It also applies author and
 * profile-picture updates tagged with this article's id. Two behavior subjects join the post's
 * video id and the player handed in by the YouTube init callback, and the video is cued once both
 * are present. Back presses pass through a publish subject, so a press during fullscreen leaves
 * fullscreen instead of finishing. The player's fullscreen callback keeps that flag current.
 */
package midania.app.ui.articleDetail;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.solrenex.lib.base.mvp.BasePresenter;

import java.util.List;

import org.jsoup.Jsoup;

import midania.app.R;
import midania.app.ResProvider;
import midania.app.managers.DataManager;
import midania.app.managers.ErrorManager;
import midania.app.repository.ArticlesRepository;
import midania.app.rest.IdObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

class ArticleDetailPresenter extends BasePresenter<ArticleDetailMVP.View> implements ArticleDetailMVP.UserActionListener, YouTubePlayer.OnFullscreenListener {

    /**
     * A post with a video shows no ad unless its body has more than this many words: 100 words
     * hides the ad, 101 shows it.
     */
    public static final int WORD_COUNT_FOR_ADS = 100;
    static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    private final ArticleModel articleModel;
    private final ResProvider resProvider;

    private final ArticlesRepository articlesRepository;
    private final DataManager dataManager;
    private final ErrorManager errorManager;

    /**
     * Behavior subjects replay their latest value, so a video id or player emitted before a later
     * emission of the other still meets it in combineLatest.
     */
    private final BehaviorSubject<String> mVideoIdObservable = BehaviorSubject.create();
    private final BehaviorSubject<PlayerWithRestoreStatus> mYouTubePlayerObservable = BehaviorSubject.create();

    private final PublishSubject<Void> mOnBackPressedObservable = PublishSubject.create();

    private boolean isVideoInFullScreen;

    /**
     * Kept so that onYoutubeVideoRecovered can run initialization again with the same provider.
     */
    private YouTubePlayer.Provider mProvider;

    ArticleDetailPresenter(ArticleModel articleModel, ResProvider resProvider, ArticlesRepository articlesRepository,
                           DataManager dataManager, ErrorManager errorManager) {
        this.articleModel = articleModel;
        this.resProvider = resProvider;
        this.articlesRepository = articlesRepository;
        this.dataManager = dataManager;
        this.errorManager = errorManager;

        // The profile-picture fetch for the first author starts before any view is bound; the
        // result arrives through authorProfilePicUrl.
        extractProfilePicUrl(articleModel.authors);
    }

    @Override
    public void bindView(ArticleDetailMVP.View view) {
        super.bindView(view);

        view().showProgress(resProvider.loadingArticle(), true);

        // Progress is dismissed in doOnNext, so it clears on each emission before the view is
        // filled.
        sub.add(articlesRepository.postDetail(articleModel.id)
                .doOnNext(model -> view().dismissProgress())
                .subscribe(postDetail -> {
                    // Posts without a video always show an ad; for video posts the second branch
                    // passes false, so only long bodies show one.
                    if (!postDetail.containsVideo || getBodyWordCount(postDetail.body) > WORD_COUNT_FOR_ADS) {
                        view().showAd(true);
                    } else {
                        view().showAd(!postDetail.containsVideo);
                    }

                    // Posts without a video still emit here, but an empty id is filtered out
                    // before pairing, so the video view stays hidden.
                    mVideoIdObservable.onNext(postDetail.youtubeVideoId);
                    view().setArticle(postDetail);
                    if (articleModel.authors != null) view().setAuthor(articleModel.authors);
                })
        );

        sub.add(articlesRepository.authorProfilePicUrl()
                .filter(ArticleDetailPresenter.this::isMyId)
                .subscribe(urlIdObject -> view().setAuthorProfilePicUrl(urlIdObject.getData()))
        );

        // Author lists that arrive later replace the shown authors and start a new profile-picture
        // fetch for their first entry.
        sub.add(articlesRepository.authors()
                .filter(ArticleDetailPresenter.this::isMyId)
                .map(IdObject::getData)
                .filter(authors -> authors != null)
                .subscribe(authors -> {
                    view().setAuthor(authors);
                    extractProfilePicUrl(authors);
                })
        );

        sub.add(articlesRepository.authorProfilePicUrl()
                .filter(ArticleDetailPresenter.this::isMyId)
                .subscribe(urlIdObject -> view().setAuthorProfilePicUrl(urlIdObject.getData())));

        sub.add(errorManager.errorObservable().subscribe(this::handleError));


        // Emits once both a non-empty id and a non-null player exist, and again when either
        // changes; results are handled on the main thread.
        sub.add(Observable.combineLatest(
                mVideoIdObservable.filter(s -> !TextUtils.isEmpty(s)),
                mYouTubePlayerObservable.filter(youTubePlayer -> youTubePlayer.mYouTubePlayer != null),
                Pair::new)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stringYouTubePlayerPair -> {
                    view().setYoutubeVideoViewVisibility(true);
                    PlayerWithRestoreStatus playerWithRestoreState = stringYouTubePlayerPair.second;
                    // A restored player keeps its own state, so cueing again would reset it.
                    if (!playerWithRestoreState.mWasRestored) {
                        playerWithRestoreState.mYouTubePlayer.cueVideo(stringYouTubePlayerPair.first);
                    }

                }, throwable -> throwable.printStackTrace()));

        // Each back press reads the player subject's latest value, so it acts on the current
        // player once; until any player has been emitted, a press finishes.
        sub.add(mOnBackPressedObservable.map(ignored -> mYouTubePlayerObservable.getValue())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(youTubePlayer -> {
                    if (isVideoInFullScreen && youTubePlayer != null && youTubePlayer.mYouTubePlayer != null) {
                        youTubePlayer.mYouTubePlayer.setFullscreen(false);
                    } else {
                        view().finish();
                    }
                }));
    }

    /**
     * Tags are stripped, then the text is split on single spaces: "<p>Hello big world</p>" gives
     * 3, and an empty body gives 1.
     */
    private int getBodyWordCount(String body) {
        String htmlUnscaped = Jsoup.parse(body).text();
        return htmlUnscaped != null ? htmlUnscaped.split(" ").length : 0;
    }

    @Override
    public void unbindView() {
        super.unbindView();
        // A status with no player makes later back presses finish, and the pairing filter drops
        // it, so no stale player is cued.
        mYouTubePlayerObservable.onNext(new PlayerWithRestoreStatus(false, null));
    }

    private void handleError(ErrorManager.MappedException exception) {
        // Only the post-detail error also clears progress; every mapped error then goes to the
        // throwable overload.
        switch (exception.exceptionId) {
            case R.id.e_get_post_detail:
                view().dismissProgress();
                break;
        }
        handleError(exception.throwable);
    }

    final boolean isMyId(IdObject<?> idObject) {
        // Drops repository emissions tagged with a different article's id.
        return idObject.getId() == articleModel.id;
    }

    private void extractProfilePicUrl(List<AuthorModel> authors) {
        if (authors != null && !authors.isEmpty()) {
            // Only the first author's link is used for the picture.
            dataManager.fetchAuthorProfileUrl(articleModel.id, authors.get(0).link);
        }
    }

    void onYoutubePlayerInitializeSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        mProvider = provider;
        // The listener is set before the player is published, so fullscreen changes are tracked
        // from the start.
        youTubePlayer.setOnFullscreenListener(this);
        mYouTubePlayerObservable.onNext(new PlayerWithRestoreStatus(wasRestored, youTubePlayer));
    }

    void onYoutubePlayerInitializeFailure(YouTubeInitializationResult errorReason) {
        // Recoverable errors get the player's dialog; others get a toast with the result's text
        // formatted into the error string.
        if (errorReason.isUserRecoverableError()) {
            view().showYoutubeLoadErrorDialog(errorReason);
        } else {
            String errorMessage = String.format(resProvider.getString(R.string.error_player), errorReason.toString());
            view().showToast(errorMessage);
        }
    }

    void onYoutubeVideoRecovered() {
        if (mProvider != null) {
            // The view is passed as the initialization listener, so success and failure go back
            // through it.
            mProvider.initialize(YOUTUBE_API_KEY, view());
        }
    }

    void onBackPressed() {
        mOnBackPressedObservable.onNext(null);
    }

    @Override public void onFullscreen(boolean fullScreen) {
        isVideoInFullScreen = fullScreen;
    }

    static class PlayerWithRestoreStatus {

        final boolean mWasRestored;
        final YouTubePlayer mYouTubePlayer;

        PlayerWithRestoreStatus(boolean wasRestored, YouTubePlayer youTubePlayer) {
            mWasRestored = wasRestored;
            mYouTubePlayer = youTubePlayer;
        }
    }
}
