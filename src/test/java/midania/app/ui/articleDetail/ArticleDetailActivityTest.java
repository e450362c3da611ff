/*
 * Opens articles from the launched list the way a tap does. It takes the intent the list started
 * and starts ArticleDetailActivity with it. It then checks the post's content, whether the ad is
 * shown, the YouTube player and back handling against posts served by WordPressSite. Loading
 * happens in the background, so every check waits with idleUntil first.
 */
package midania.app.ui.articleDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import midania.app.AppTestBase;
import midania.app.R;
import midania.app.ui.articleList.ArticleListActivity;
import wordpress.WordPressSite;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ArticleDetailActivityTest extends AppTestBase {

    /**
     * The article of the list's row, opened as a tap opens it: 0 is a post without video, 1 a
     * video post of over 100 words, 2 a video post of fewer.
     */
    private static ArticleDetailActivity open(int row) throws Exception {
        ArticleListActivity list = launch().get();
        // The holder exists only once the list has loaded and laid out that row.
        idleUntil(() -> rows(list).findViewHolderForAdapterPosition(row) != null);
        rows(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        return start(ArticleDetailActivity.class, shadowOf(list).getNextStartedActivity()).get();
    }

    private static String text(ArticleDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheWholePostItsAuthorAndPicture() throws Exception {
        ArticleDetailActivity activity = open(0);
        // The progress dialog is up as soon as the activity starts, and it must be gone once the
        // author picture has arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        idleUntil(() -> ((ImageView) activity.findViewById(R.id.iv_author)).getDrawable() != null);
        assertEquals("Ferry timetable changes for winter", text(activity, R.id.tv_title));
        assertEquals("The winter timetable starts on Monday with fewer crossings at night.", text(activity, R.id.tv_body).trim());
        assertEquals("Ana Lima", text(activity, R.id.tv_authors));
        assertFalse(progress.isShowing());
    }

    @Test
    public void adIsRemovedOnlyForVideoPostsOf100WordsOrFewer() throws Exception {
        // Row 0 has no video, so it keeps its ad; only row 2, a short video post, loses it.
        int[] expected = {View.VISIBLE, View.VISIBLE, View.GONE};
        for (int row = 0; row < expected.length; row++) {
            ArticleDetailActivity activity = open(row);
            // A non-empty body means the post has been applied, so the ad's visibility has been
            // decided.
            idleUntil(() -> !text(activity, R.id.tv_body).isEmpty());
            assertEquals("row " + row, expected[row], activity.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void videoPostShowsThePlayerWithItsVideoCued() throws Exception {
        ArticleDetailActivity activity = open(1);
        idleUntil(() -> activity.findViewById(R.id.view_youtube).getVisibility() == View.VISIBLE);
        // The player fragment's view is a TextView whose text names the cued video id.
        assertEquals("\u25B6 M4yorBudg3t", player(activity).getText().toString());
    }

    private static TextView player(ArticleDetailActivity activity) {
        return (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_youtube).getView();
    }

    @Test
    public void backLeavesFullscreenFirstThenCloses() throws Exception {
        ArticleDetailActivity activity = open(1);
        idleUntil(() -> activity.findViewById(R.id.view_youtube).getVisibility() == View.VISIBLE);
        // A click on the player view enters fullscreen, which the text's suffix shows.
        player(activity).performClick();
        assertTrue(player(activity).getText().toString().endsWith("(fullscreen)"));

        activity.onBackPressed();
        idleUntil(() -> !player(activity).getText().toString().endsWith("(fullscreen)"));
        // a player given again later (as on recovery) does not replay the earlier press
        ((YouTubePlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_youtube))
                .initialize(ArticleDetailPresenter.YOUTUBE_API_KEY, activity);
        // Idling runs the player's initialization callback before the check that the activity is
        // still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The first back only left fullscreen; this second back must finish the activity.
        idleUntil(activity::isFinishing);
    }

    @Test
    public void backBeforeThePlayerIsReadyCloses() throws Exception {
        ArticleDetailActivity activity = open(0);
        // Row 0 has no video, so its presenter never gets a player; binding it again and pressing
        // back must still finish the activity.
        ArticleDetailPresenter waitingForItsPlayer = activity.getPresenter();
        waitingForItsPlayer.bindView(activity);
        waitingForItsPlayer.onBackPressed();
        idleUntil(activity::isFinishing);
    }

    @Test
    public void failedPostReadDismissesTheProgress() throws Exception {
        ArticleListActivity list = launch().get();
        idleUntil(() -> rows(list).getAdapter().getItemCount() == 5);
        // Stopping the site after the list has loaded makes the detail read fail. The site is
        // restarted in finally so that later tests and stopSite find one running.
        site.stop();
        try {
            rows(list).findViewHolderForAdapterPosition(0).itemView.performClick();
            start(ArticleDetailActivity.class, shadowOf(list).getNextStartedActivity());
            // reduce keeps the last ProgressDialog shown, which is the one this activity opened.
            Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
                    .reduce((first, second) -> second).get();
            idleUntil(() -> !progress.isShowing());
        } finally {
            site = WordPressSite.start();
        }
    }
}
