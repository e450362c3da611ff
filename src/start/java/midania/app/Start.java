/*
 * Launches the app's launcher activity under Robolectric with native graphics on a 360x640dp xhdpi
 * screen. It waits until the article list has rows, prints each row, and then draws the window
 * into a PNG. AppTestBase supplies the site, the launching, the waiting and the row reading, and
 * after the test it ends the activity and resets the repository.
 */
package midania.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import midania.app.ui.articleList.ArticleListActivity;

/**
 * The start (README): the app in Robolectric as Android runs it, the Application and the launcher
 * activity of the manifest, against the site stand-in. Prints the rows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        ArticleListActivity activity = launch().get();
        System.out.println("Application " + activity.getApplication().getClass().getName()
                + ", launcher " + activity.getClass().getName());
        // idleUntil drains the main looper until the adapter reports at least one row, and fails
        // after fifteen seconds.
        idleUntil(() -> rows(activity).getAdapter().getItemCount() > 0);
        // then a little longer for the authors and images
        for (int i = 0; i < 20; i++) {
            // The real sleep lets background loads finish, and idleFor moves the looper's clock
            // forward so posted and delayed callbacks run. Twenty rounds give about two seconds of
            // each.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < rows(activity).getAdapter().getItemCount(); i++) {
            System.out.println(row(activity, i));
        }

        View root = activity.getWindow().getDecorView();
        // At xhdpi density 2, the qualifiers' 360x640dp screen is 720x1280 pixels, and the bitmap
        // takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File out = new File("target", "start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
