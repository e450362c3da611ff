/*
 * Shows a scrollable article list with a navigation drawer and a banner ad, and sends user actions
 * to an ArticleListPresenter, which updates the screen through the View methods. Scrolling to the
 * bottom asks the presenter for the page after the adapter's last item, and pull-to-refresh asks
 * for items newer than its latest one. A title found in the launch intent or a later intent is
 * pushed into a subject that the presenter can observe. scrollToPostWithId then moves the list to
 * a matching post.
 */
package midania.app.ui.articleList;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solrenex.lib.base.mvp.BaseMVPActivity;
import com.solrenex.lib.util.AppUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import midania.app.App;
import midania.app.R;
import midania.app.ResProviderImpl;
import midania.app.repository.ArticlesRepository;
import midania.app.ui.aboutus.AboutUsActivity;
import midania.app.ui.articleDetail.ArticleDetailActivity;
import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ArticleListActivity extends BaseMVPActivity<ArticleListPresenter> implements ArticleListMVP.View {
    /**
     * Extra key that the notification start intent writes and extractExtras reads back.
     */
    private static final String KEY_NOTIFICATION_ARTICLE_TITLE = "article_title";
    @BindView(R.id.rv_articles) RecyclerView rvArticles;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.view_loading_next_page) View viewLoadingNextPage;
    @BindView(R.id.drawer_layout) DrawerLayout drawerLayout;
    @BindView(R.id.tv_version) TextView tvVersion;
    @BindView(R.id.navigation) NavigationView viewNavigation;
    @BindView(R.id.adView) AdView adView;

    private ArticleListAdapter articleListAdapter;
    /**
     * True while a further page may be requested. The scroll listener clears it when it calls
     * onLoadMore, and hiding the next-page loader (a page arrived or its request failed) sets it
     * back, so at most one page request is in flight.
     */
    private boolean loading = true;
    /**
     * Snapshot of the layout manager's child count, item count and first visible position,
     * refreshed on each downward scroll.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * A PublishSubject emits only to observers already subscribed, so a title pushed before anyone
     * subscribes is not replayed later.
     */
    private final PublishSubject<String> notificationTitleObservable = PublishSubject.create();
    /**
     * Title from the most recent intent extras. It is null when no such extra was present.
     */
    private String notificationArticleTitle;
    final AppUtils appUtils = new AppUtils(App.getInstance());
    private ActionBarDrawerToggle drawerToggle;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ArticleListActivity.class);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from the application context. FLAG_ACTIVITY_CLEAR_TOP
     * reuses an instance already in the task and clears the activities above it, instead of
     * stacking a new list on top.
     */
    public static Intent getStartIntent(App appContext, String newsArticleTitle) {
        Intent startIntent = getStartIntent(appContext);
        startIntent.putExtra(KEY_NOTIFICATION_ARTICLE_TITLE, newsArticleTitle);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return startIntent;
    }

    @Override
    public ViewBindPriority getViewBindPriority() {
        return ViewBindPriority.ON_CREATE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_article_list);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        // The adapter starts empty. Pages arrive through addPostsSummaryList and refresh results
        // through setNewPosts, and each item click goes straight to presenter.onArticleClicked.
        List<ArticleModel> list = Collections.emptyList();
        articleListAdapter = new ArticleListAdapter(
                this, list, Glide.with(this), this.presenter::onArticleClicked);
        rvArticles.setAdapter(articleListAdapter);
        rvArticles.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvArticles.setLayoutManager(layoutManager);
        rvArticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward or zero scrolls (dy <= 0) never trigger paging.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 6 children visible from position 14 in a list of 20 gives 6 +
                        // 14 = 20 >= 20. The last item is on screen, so the next page is requested
                        // with the last item's date-time.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            presenter.onLoadMore(articleListAdapter.getLastItemDateTime());
                        }
                    }
                }
            }
        });
        // Refresh passes the newest item's date-time. The presenter answers through setNewPosts
        // and showNewPostsProgressLoader.
        swipeRefreshLayout.setOnRefreshListener(() ->
                presenter.onRefresh(articleListAdapter.getLatestItemDateTime()));

        setupDrawer();

        // Drawer items reuse the options-menu handler, so both paths share one switch.
        viewNavigation.setNavigationItemSelectedListener(this::onOptionsItemSelected);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void setupDrawer() {
        // The toggle ties the drawer to the action bar's home button. Configuration changes and
        // onPostCreate must keep it in sync.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);

        // setSupportActionBar has already run in onCreate, so the bar should exist. The assertion
        // throws if it does not.
        Assert.assertNotNull(getSupportActionBar());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Example: a version name of "2.1" is displayed as "v 2.1".
        tvVersion.setText(String.format(Locale.ENGLISH, "v %s", appUtils.getAppVersionName()));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState makes the home indicator match the drawer's restored open or closed state. The
        // title is emitted here rather than in extractExtras, so it goes out only after onCreate
        // has finished.
        drawerToggle.syncState();
        if (notificationArticleTitle != null) {
            notificationTitleObservable.onNext(notificationArticleTitle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a fresh presenter from a new repository and the app-wide data, error and resource
     * providers.
     */
    @Override
    protected ArticleListPresenter getPresenter() {
        return new ArticleListPresenter(
                ArticlesRepository.create(),
                App.getInstance().getDataManager(),
                App.getInstance().getErrorManager(),
                ResProviderImpl.getInstance());
    }

    @Override
    protected void extractExtras(Bundle bundle) {
        Timber.d("::extractExtras::bundle = [" + bundle + "]");
        if (bundle != null) {
            // Passing null as the default keeps the title null when the extra is missing.
            notificationArticleTitle = bundle.getString(KEY_NOTIFICATION_ARTICLE_TITLE, null);
            Timber.d("::extractExtras:: title: %s", notificationArticleTitle);
        }
    }

    @Override
    public void addPostsSummaryList(List<ArticleModel> articlesSummaryList) {
        // Adding a page reopens paging. It sets loading and hides the loader, so the next
        // bottom-reach can request another page.
        Assert.assertNotNull(articleListAdapter);
        articleListAdapter.appendArticles(articlesSummaryList);
        loading = true;
        showLoadingNextPage(false);
    }

    @Override
    public void updateFeatureMediaUrl(long postId, String mediaUrl) {
        // Media URLs can arrive while the adapter does not exist yet. In that case the update is
        // dropped.
        if(articleListAdapter != null)
            articleListAdapter.updateFeatureMediaUrl(postId, mediaUrl);
    }

    @Override
    public void navigateToArticleDetails(ArticleModel articlesSummary) {
        startActivity(ArticleDetailActivity.getStartIntent(this, articlesSummary));
    }

    @Override
    public void showLoadingNextPage(boolean show) {
        if (show) show(viewLoadingNextPage);
        else {
            remove(viewLoadingNextPage);
            loading = true;
        }
    }

    /**
     * A null or empty refresh result leaves the list and its scroll position untouched. Otherwise
     * the list is replaced and scrolled to the top so the new posts are visible.
     */
    @Override
    public void setNewPosts(List<ArticleModel> posts) {
        if (posts != null && !posts.isEmpty()) {
            articleListAdapter.setNewPosts(posts);
            rvArticles.smoothScrollToPosition(0);
        }
    }

    @Override
    public void showNewPostsProgressLoader(boolean show) {
        swipeRefreshLayout.setRefreshing(show);
    }

    @Override
    public void updateAuthorDetail(long id, List<AuthorModel> data) {
        if(articleListAdapter != null)
            articleListAdapter.updateAuthor(id, data);
    }

    @Override
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Observable<String> notificationTitleObservable() {
        return notificationTitleObservable;
    }

    @Override
    public void scrollToPostWithId(Long postId) {
        Timber.d("::scrollToPostWithId::postId = [" + postId + "]");
        // The adapter returns -1 when no item has this id, and then the list does not move.
        int position = articleListAdapter.getItemPositionForId(postId);
        if(position != -1){
            rvArticles.smoothScrollToPosition(position);
        }
    }

    /**
     * Returns true for every item, so the menu event is always consumed. When the toggle handles
     * the home button nothing else happens. Otherwise the item id picks an action and the drawer
     * is closed, even for ids not listed in the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
        } else {
            switch (item.getItemId()) {
                case R.id.menu_about_us:
                    startActivity(AboutUsActivity.getStartIntent(this));
                    break;

                case R.id.menu_contact_us:
                    appUtils.launchEmailClient(App.Constants.CONTACT_EMAIL_SEND_TO, App.Constants.CONTACT_EMAIL_CC);
                    break;

                case R.id.menu_rate_app:
                    // The Play Store listing is opened by this hard-coded package name.
                    new AppUtils(this).openPlayStoreDescription("midania.app");
                    break;

                case R.id.menu_share_app:
                    new AppUtils(this).share(getString(R.string.share_app_text));
                    break;
            }

            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // extractExtras changes the title only when extras are present. An intent without extras
        // therefore re-emits the previous title, while extras lacking the key reset it to null and
        // nothing is emitted.
        Timber.d("::onNewIntent::");
        super.onNewIntent(intent);
        extractExtras(intent.getExtras());
        if (notificationArticleTitle != null) {
            notificationTitleObservable.onNext(notificationArticleTitle);
        }
    }
}
