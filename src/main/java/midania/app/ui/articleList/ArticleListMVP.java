/*
 * Contract between the article list screen and its presenter. View lists the screen updates a
 * presenter can make, and UserActionListener lists the user events a presenter must handle.
 */
package midania.app.ui.articleList;

import com.solrenex.lib.base.WaitLoadView;

import java.util.List;

import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import rx.Observable;

public final class ArticleListMVP {
    public interface View extends WaitLoadView {
        void addPostsSummaryList(List<ArticleModel> articlesSummaryList);

        void updateFeatureMediaUrl(long postId, String mediaUrl);

        void updateAuthorDetail(long id, List<AuthorModel> data);

        void navigateToArticleDetails(ArticleModel articlesSummary);

        void showLoadingNextPage(boolean show);

        void setNewPosts(List<ArticleModel> list);

        void showNewPostsProgressLoader(boolean show);

        void toast(String message);

        Observable<String> notificationTitleObservable();

        void scrollToPostWithId(Long postId);
    }

    public interface UserActionListener {

        /**
         * The activity passes the oldest shown item's date-time to onLoadMore and the newest one's
         * to onRefresh.
         */
        void onLoadMore(String timeStamp);

        void onRefresh(String timeStamp);

        void onArticleClicked(ArticleModel articlesSummary);
    }

}
