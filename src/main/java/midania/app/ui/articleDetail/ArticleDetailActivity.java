package midania.app.ui.articleDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.solrenex.lib.base.mvp.BaseMVPActivity;

import java.util.List;

import midania.app.App;
import midania.app.R;
import midania.app.ResProviderImpl;
import midania.app.repository.ArticlesRepository;

/**
 * One post read whole: title, authors with the first one's picture, the video player when the
 * body embeds a video, the body and the banner ad.
 */
public class ArticleDetailActivity extends BaseMVPActivity<ArticleDetailPresenter> implements ArticleDetailMVP.View {
    private static final String KEY_ARTICLE = "article";
    /**
     * Request code of the YouTube error dialog; onActivityResult uses it to recognise the recovery
     * result.
     */
    private static final int REQUEST_YOUTUBE_RECOVERY = 1;

    @BindView(R.id.tv_title) TextView tvTitle;
    @BindView(R.id.tv_authors) TextView tvAuthors;
    @BindView(R.id.iv_author) ImageView ivAuthor;
    @BindView(R.id.view_youtube) View viewYoutube;
    @BindView(R.id.tv_body) TextView tvBody;
    @BindView(R.id.adView) AdView adView;

    /**
     * getPresenter reads this field, so it has to be set from the extras first.
     */
    private ArticleModel articleModel;

    public static Intent getStartIntent(Context context, ArticleModel articleModel) {
        return new Intent(context, ArticleDetailActivity.class).putExtra(KEY_ARTICLE, articleModel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_article_detail);
        // Binding has to follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        setupActionBar(getSupportActionBar());
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onStart() {
        // The fragment's initialize reports back through onInitializationSuccess or
        // onInitializationFailure below, which pass the player or the error to the presenter.
        super.onStart();
        // The presenter drops its player when unbound, so each start hands it a new one.
        ((YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_youtube))
                .initialize(ArticleDetailPresenter.YOUTUBE_API_KEY, this);
    }

    @Override
    protected void extractExtras(Bundle extras) {
        // The article arrives serialized, so this is a copy rather than the sender's object.
        articleModel = (ArticleModel) extras.getSerializable(KEY_ARTICLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the start extra, so the article is kept across recreation.
        outState.putSerializable(KEY_ARTICLE, articleModel);
    }

    @Override
    protected ArticleDetailPresenter getPresenter() {
        return new ArticleDetailPresenter(articleModel, ResProviderImpl.getInstance(), ArticlesRepository.create(),
                App.getInstance().getDataManager(), App.getInstance().getErrorManager());
    }

    @Override
    public void showAd(boolean show) {
        if (show) show(adView);
        else remove(adView);
    }

    @Override
    public void setArticle(ArticleModel articleModel) {
        // Titles and bodies keep their HTML from the REST API, so both are rendered instead of
        // being shown as markup.
        tvTitle.setText(Html.fromHtml(articleModel.title));
        tvBody.setText(Html.fromHtml(articleModel.body));
    }

    @Override
    public void setAuthor(List<AuthorModel> authors) {
        // An empty or null author list shows an empty line.
        tvAuthors.setText(AuthorModel.joinNames(authors));
    }

    @Override
    public void setAuthorProfilePicUrl(String url) {
        // Glide ties the load to this activity's lifecycle.
        Glide.with(this).load(url).into(ivAuthor);
    }

    @Override
    public void setYoutubeVideoViewVisibility(boolean visible) {
        if (visible) show(viewYoutube);
        else remove(viewYoutube);
    }

    @Override
    public void showYoutubeLoadErrorDialog(YouTubeInitializationResult result) {
        // The dialog lets the user repair the player, e.g. by updating the YouTube app, and its
        // result comes back under REQUEST_YOUTUBE_RECOVERY.
        result.getErrorDialog(this, REQUEST_YOUTUBE_RECOVERY).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_YOUTUBE_RECOVERY) {
            // The result code is not checked, so the presenter is told on any return from the
            // dialog.
            presenter.onYoutubeVideoRecovered();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        presenter.onYoutubePlayerInitializeSuccess(provider, player, wasRestored);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        presenter.onYoutubePlayerInitializeFailure(result);
    }

    /**
     * The presenter leaves fullscreen first, else finishes.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the activity closes only when the presenter calls finish() on
        // the view.
        presenter.onBackPressed();
    }
}
