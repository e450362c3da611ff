package midania.app.ui.articleDetail;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.solrenex.lib.base.WaitLoadView;

import java.util.List;

public final class ArticleDetailMVP {
    /**
     * Also the player's listener: the presenter hands it to {@link YouTubePlayer.Provider#initialize}.
     */
    public interface View extends WaitLoadView, YouTubePlayer.OnInitializedListener {
        void showAd(boolean show);

        void setArticle(ArticleModel articleModel);

        void setAuthor(List<AuthorModel> authors);

        void setAuthorProfilePicUrl(String url);

        void setYoutubeVideoViewVisibility(boolean visible);

        void finish();

        /**
         * Receives a failed initialization result so that the screen can show the player's own
         * error dialog.
         */
        void showYoutubeLoadErrorDialog(YouTubeInitializationResult result);

        void showToast(String message);
    }

    /**
     * The presenter's actions are package-private and called by ArticleDetailActivity.
     */
    public interface UserActionListener {
    }
}
