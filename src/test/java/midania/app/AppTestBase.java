/*
 * Base for the app tests. It provides the class-wide WordPressSite, launches activities through
 * the manifest, waits on the main looper and reads list rows. Every started controller goes into a
 * static list and is ended after each test. Then ArticlesRepository's static instance is replaced
 * through reflection with a freshly constructed one, so nothing one test caches reaches the next.
 * Tests call launch or start, then idleUntil, before reading rows.
 */
package midania.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import midania.app.repository.ArticlesRepository;
import midania.app.ui.articleList.ArticleListActivity;
import wordpress.WordPressSite;

/**
 * The site stand-in runs for the class, from before the first App starts; each test ends as the
 * process would, so the next App starts with a new repository.
 */
public abstract class AppTestBase {
    /**
     * Static and protected so that subclasses can stop and restart it, as the failed-read test
     * does.
     */
    protected static WordPressSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = WordPressSite.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    /**
     * Static because launch and start are static; it is emptied after every test.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void endProcess() throws Exception {
        for (ActivityController<?> controller : started) {
            // The controllers were set up to the resumed state, so they are paused before being
            // stopped and destroyed.
            controller.pause().stop().destroy();
        }
        started.clear();
        // The repository keeps its singleton in a private static field named instance and has a
        // private no-argument constructor; replacing the singleton drops anything it loaded.
        Field instance = ArticlesRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Constructor<ArticlesRepository> constructor = ArticlesRepository.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms in real time for up to 15 seconds and runs main-looper tasks each
        // round. Results that background threads post back are therefore applied before the
        // condition is checked.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * The activity that the manifest's launcher intent names: the list.
     */
    protected static ActivityController<ArticleListActivity> launch() throws ClassNotFoundException {
        // Asks the package manager for the launcher activity the manifest declares and starts it
        // with that same intent. A launcher that is not an ArticleListActivity makes asSubclass
        // throw ClassCastException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(Class.forName(launcher.getComponent().getClassName()).asSubclass(ArticleListActivity.class), launcher);
    }

    /**
     * Started activities end with the test, as they would with its process.
     */
    protected static <A extends Activity> ActivityController<A> start(Class<A> activityClass, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller;
    }

    protected static RecyclerView rows(ArticleListActivity activity) {
        return activity.findViewById(R.id.rv_articles);
    }

    /**
     * The row's title and authors, e.g. "Ferry timetable changes for winter | Ana Lima".
     */
    protected static String row(ArticleListActivity activity, int position) {
        RecyclerView rows = rows(activity);
        // Binds a fresh holder of view type 0 instead of reading an on-screen one, so rows outside
        // the visible area can be read as well.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_title)).getText() + " | "
                + ((TextView) holder.itemView.findViewById(R.id.tv_authors)).getText();
    }
}
