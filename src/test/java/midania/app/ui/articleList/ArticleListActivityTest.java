/*
 * Drives ArticleListActivity under Robolectric against the local WordPress site held in the
 * inherited site field, and checks what the list shows and which intents it starts. Each test
 * launches the activity through AppTestBase, then calls idleUntil with a condition on the adapter
 * or the dialogs, because posts, authors and images arrive asynchronously. Rows are compared as
 * the text row() gives, of the form "title | author". Tests that stop the site start it again. The
 * restart helper trims the shared cache and runs App.onCreate once more, so the next launch
 * behaves as a second start.
 */
package midania.app.ui.articleList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import midania.app.App;
import midania.app.AppTestBase;
import midania.app.R;
import midania.app.persistence.DataStorage;
import midania.app.ui.aboutus.AboutUsActivity;
import midania.app.ui.articleDetail.ArticleDetailActivity;
import midania.app.ui.articleDetail.ArticleModel;
import wordpress.WordPressSite;

@RunWith(RobolectricTestRunner.class)
public class ArticleListActivityTest extends AppTestBase {

    @Test
    public void firstRunShowsPageOneWithAuthorsAndImages() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        ArticleListActivity activity = launch().get();
        // This is read right after launch, before any idling, when the progress dialog is already
        // the latest one. The same object must be hidden at the end, once the rows have loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        // The count alone is not enough. The wait also needs the fifth row to carry its author and
        // the first row's image to be set, so the checks below see finished rows.
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5 && row(activity, 4).endsWith("Cleo Marr")
                && ((ImageView) rows(activity).getChildAt(0).findViewById(R.id.iv_image)).getDrawable() != null);
        assertEquals("Ferry timetable changes for winter | Ana Lima", row(activity, 0));
        assertEquals("Rain & sun for the harvest | Cleo Marr", row(activity, 4));
        assertFalse(progress.isShowing());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        ArticleListActivity activity = launch().get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5);

        // Ten thousand pixels goes past the last of five rows. The loading view must be visible at
        // once, before idling lets the next page arrive and takes the count from 5 to 10.
        rows(activity).scrollBy(0, 10000);
        View loadingNextPage = activity.findViewById(R.id.view_loading_next_page);
        assertEquals(View.VISIBLE, loadingNextPage.getVisibility());
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 10);
        assertTrue(row(activity, 5).startsWith("Storm warning for the weekend"));
        assertTrue(row(activity, 9).startsWith("Night buses on the east line"));
        assertEquals(View.GONE, loadingNextPage.getVisibility());
    }

    @Test
    public void secondStartShowsTheCachedPostsThenOnlyNewerOnes() throws Exception {
        // With the site up, the launch shows the three cached posts and adds only the two newer
        // ones on top. Waiting for row 0 to end in its author makes sure that newest post is
        // complete.
        restartWithTheNewestTwoPostsUncached(true);
        ArticleListActivity activity = launch().get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5 && row(activity, 0).endsWith("Ana Lima"));
        assertTrue(row(activity, 0).startsWith("Ferry timetable"));
        assertTrue(row(activity, 1).startsWith("Interview: the mayor"));
        assertEquals("Watch: the first snow on the pass | Ben Ode", row(activity, 2));
        assertTrue(row(activity, 4).startsWith("Rain & sun"));
    }

    @Test
    public void pullToRefreshPutsNewerPostsOnTopAfterAnOfflineStart() throws Exception {
        // With the site down, the launch can show only the three cached posts. The site is started
        // afterwards so that the refresh can fetch the two missing ones.
        restartWithTheNewestTwoPostsUncached(false);
        ArticleListActivity activity = launch().get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 3);
        site = WordPressSite.start();

        // the listener that the layout calls once the pull ends
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5);
        assertTrue(row(activity, 0).startsWith("Ferry timetable"));
        assertTrue(row(activity, 2).startsWith("Watch: the first snow"));
    }

    /**
     * Waits until the first run has cached page 1 whole, then starts the App again as a new
     * process would, with the two newest posts left out of the cache, and the site up or down.
     */
    private void restartWithTheNewestTwoPostsUncached(boolean siteUp) throws Exception {
        // A separate DataStorage must see what the running app saved, because the wait below reads
        // the posts that the first launch cached.
        DataStorage storage = new DataStorage();
        idleUntil(() -> {
            List<ArticleModel> posts = storage.getPosts();
            return posts.size() == 5 && posts.stream().allMatch(post -> post.authors != null && post.mainImageUrl != null);
        });
        // The stored list is newest first, so subList(2, 5) keeps indices 2 to 4, the three oldest
        // of the five, and drops the two newest. For example, "Watch: the first snow" becomes the
        // newest cached post.
        storage.setPosts(storage.getPosts().subList(2, 5));
        if (!siteUp) {
            site.stop();
        }
        // endProcess runs before onCreate so that the App starts again as a new process would,
        // with the trimmed cache and the site in its chosen state.
        endProcess();
        App.getInstance().onCreate();
    }

    @Test
    public void tappingARowOpensItsArticle() throws Exception {
        ArticleListActivity activity = launch().get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5);
        // Clicks the second row. Its article, with id 12, must reach the detail screen as the
        // serializable extra "article".
        rows(activity).findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, ((ArticleModel) intent.getSerializableExtra("article")).id);
    }

    @Test
    public void returningToTheListDoesNotRepeatItsRows() throws Exception {
        ActivityController<ArticleListActivity> controller = launch();
        idleUntil(() -> rows(controller.get()).getAdapter().getItemCount() == 5);
        // Leaving and returning runs stop, restart and resume. After idling, the count must still
        // be 5, so rows already shown are not appended a second time.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndIntents() throws Exception {
        ArticleListActivity activity = launch().get();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals("v 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        navigation.getMenu().performIdentifierAction(R.id.menu_about_us, 0);
        // Robolectric records a started intent but does not open the activity, so the About screen
        // is built here from the intent that the menu action started.
        AboutUsActivity about = start(AboutUsActivity.class, nextIntent()).get();
        assertEquals(activity.getString(R.string.about_us_text),
                ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        navigation.getMenu().performIdentifierAction(R.id.menu_contact_us, 0);
        Intent email = nextIntent();
        assertEquals("mailto:" + App.Constants.CONTACT_EMAIL_SEND_TO, email.getDataString());
        assertEquals(App.Constants.CONTACT_EMAIL_CC, email.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        navigation.getMenu().performIdentifierAction(R.id.menu_rate_app, 0);
        assertEquals("market://details?id=midania.app", nextIntent().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.menu_share_app, 0);
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does, so the
        // text is read from the inner intent.
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent nextIntent() {
        // Takes the next recorded intent out of Robolectric's list, so each action's intent is
        // read only once. It gives null when no activity was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensTheListScrolledToItsPost() throws Exception {
        // with no title the list stays at its top; "first snow" is in the title of the third row
        assertEquals(0, listAfterNotification(new JSONObject()).findFirstVisibleItemPosition());
        assertEquals(2, listAfterNotification(new JSONObject().put("a_t", "first snow")).findLastCompletelyVisibleItemPosition());
    }

    /**
     * OneSignal hands the opened notification to the App's handler, whose intent starts the list.
     */
    private LinearLayoutManager listAfterNotification(JSONObject additionalData) throws Exception {
        // Builds the raw payload that OneSignal receives. Its custom field is itself a JSON
        // string, holding the notification id under i and the additional data under a.
        JSONObject push = new JSONObject().put("alert", "News")
                .put("custom", new JSONObject().put("i", "n-1").put("a", additionalData).toString());
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new JSONArray().put(push), false, "n-1");
        Intent intent = nextIntent();
        // The flags must be exactly these two. NEW_TASK is needed because the intent starts from
        // outside an activity, and CLEAR_TOP closes screens above an existing list.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        ArticleListActivity activity = start(ArticleListActivity.class, intent).get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() >= 5);
        // Advances the main looper by two seconds, so any work the activity posts with a delay up
        // to that long has run before the layout manager's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (LinearLayoutManager) rows(activity).getLayoutManager();
    }

    @Test
    public void lostConnectionShowsTheNetworkErrorDialog() throws Exception {
        ArticleListActivity activity = launch().get();
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 5);
        site.stop();
        try {
            rows(activity).scrollBy(0, 10000);
            idleUntil(() -> activity.findViewById(R.id.view_loading_next_page).getVisibility() == View.GONE);
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; the wait
            // is for the showing error dialog.
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.network_error), message.getText().toString());
        } finally {
            // The site is restarted in finally, so the server runs again for the rest of this test
            // even when an assertion above fails.
            site = WordPressSite.start();
        }
        // once the site is back, scrolling to the end again loads the next page
        rows(activity).scrollBy(0, -100);
        rows(activity).scrollBy(0, 10000);
        idleUntil(() -> rows(activity).getAdapter().getItemCount() == 10);
    }
}
