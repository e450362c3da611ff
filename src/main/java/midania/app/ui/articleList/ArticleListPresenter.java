/*
 * Drives the article list screen. bindView subscribes to the repository streams for post
 * summaries, new posts, feature media URLs and authors, and to the error stream, and forwards each
 * result to the bound view. All these subscriptions are kept in sub. User actions show a loading
 * state and ask DataManager to fetch. Their results return through the repository streams
 * subscribed here, and failures return through errorManager, where handleError clears the matching
 * loader.
 */
package midania.app.ui.articleList;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.solrenex.lib.base.mvp.BasePresenter;

import java.util.List;

import org.jsoup.Jsoup;

import midania.app.R;
import midania.app.ResProvider;
import midania.app.managers.DataManager;
import midania.app.managers.ErrorManager;
import midania.app.repository.ArticlesRepository;
import midania.app.rest.IdObject;
import midania.app.ui.articleDetail.ArticleModel;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ArticleListPresenter extends BasePresenter<ArticleListMVP.View> implements ArticleListMVP.UserActionListener {
    private ArticlesRepository articlesRepository;
    private DataManager dataManager;
    private ErrorManager errorManager;
    private ResProvider resProvider;

    ArticleListPresenter(ArticlesRepository articlesRepository, DataManager dataManager, ErrorManager errorManager,
                         ResProvider resProvider) {
        this.articlesRepository = articlesRepository;
        this.dataManager = dataManager;
        this.errorManager = errorManager;
        this.resProvider = resProvider;
    }

    @Override
    public void bindView(ArticleListMVP.View view) {
        super.bindView(view);
        // The progress shown here is dismissed by the first emission of allPostsSummary, or by an
        // error mapped to e_get_posts.
        view().showProgress(resProvider.loadingPosts(), false);
        sub.add(articlesRepository.allPostsSummary().subscribe(posts -> {
            view().dismissProgress();
            view().showNewPostsProgressLoader(false);
            view().addPostsSummaryList(posts);
        }));

        // Scroll once to the post whose title contains the title of the notification that opened the screen
        sub.add(Observable.combineLatest(articlesRepository.allPostsSummary(),
                view().notificationTitleObservable(), (articleModels, s) -> new Pair<>(s,
                        articleModels)).take(1).filter(stringListPair -> stringListPair.first != null &&
                stringListPair.second != null).map(stringListPair -> {
            // take(1) comes before the null filter, so only the first combined pair is checked; if
            // that pair holds a null, this bind never scrolls.
            List<ArticleModel> articleModels = stringListPair.second;
            for (ArticleModel articleModel : articleModels) {
                // Titles may hold HTML markup, so they are reduced to plain text before the
                // substring match with the notification title.
                String title = Jsoup.parse(articleModel.title).text();
                if (title == null) continue;
                if (title.contains(stringListPair.first)) {
                    return articleModel.id;
                }
            }
            // The first matching article wins, and a null result is filtered out below, so no
            // match means no scroll.
            return null;
        }).filter(aLong -> aLong != null).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> view().scrollToPostWithId
                (aLong), throwable -> {
        }));

        sub.add(articlesRepository.featureMediaUrl().subscribe(longStringIdObject ->
                view().updateFeatureMediaUrl(longStringIdObject.getId(), longStringIdObject.getData())));

        // Each mapped error goes to handleError, which turns off the loader belonging to the
        // failed request.
        sub.add(errorManager.errorObservable().subscribe(o -> handleError(o)));

        // Results of onRefresh with a date arrive here, and their loader is hidden once they are
        // handed to the view.
        sub.add(articlesRepository.newPostsSummary().subscribe(articleModels -> {
            view().setNewPosts(articleModels);
            view().showNewPostsProgressLoader(false);
        }));
        sub.add(articlesRepository.newPostsfeatureMediaUrl().subscribe(longStringIdObject -> {
            view().updateFeatureMediaUrl(longStringIdObject.getId(), longStringIdObject.getData());
        }));
        sub.add(articlesRepository.authors().subscribe(idObjectListIdObject -> {
            view().updateAuthorDetail(idObjectListIdObject.getId(), idObjectListIdObject.getData());
        }));

    }

    /**
     * Only the three request ids below hide a loader; any other id skips the switch, and every
     * throwable is still passed on to handleError(Throwable).
     */
    private void handleError(ErrorManager.MappedException e) {
        switch (e.exceptionId) {
            case R.id.e_get_posts:
                view().dismissProgress();
                break;
            case R.id.e_get_posts_next_page:
                view().showLoadingNextPage(false);
                break;
            case R.id.e_get_new_posts:
                view().showNewPostsProgressLoader(false);
                break;
        }
        handleError(e.throwable);
    }

    @Override
    public void onArticleClicked(ArticleModel articlesSummary) {
        Timber.d("::onArticleClicked::articlesSummary = [" + articlesSummary + "]");
        view().navigateToArticleDetails(articlesSummary);
        // The screen is opened first, and the full post is then requested by its id.
        dataManager.getPost(articlesSummary.id);
    }

    @Override
    public void onLoadMore(String lastItemDateTime) {
        // On failure this loader is hidden by handleError under e_get_posts_next_page.
        view().showLoadingNextPage(true);
        dataManager.getNextPage(lastItemDateTime);
    }

    @Override
    public void onRefresh(@Nullable String lastItemDate) {
        Timber.d("::onRefresh::lastItemDate = [" + lastItemDate + "]");
        // With a date, only posts newer than it are fetched and delivered through newPostsSummary;
        // with null, for example on an empty list, recent posts are loaded instead.
        if (lastItemDate != null) dataManager.getNewPosts(lastItemDate);
        else dataManager.getRecentPosts();
    }
}
