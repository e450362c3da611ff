package midania.app;

import android.support.annotation.StringRes;

/**
 * Texts for the presenters, which hold no Context.
 */
public interface ResProvider {
    String loadingPosts();

    String loadingArticle();

    String getString(@StringRes int resId);
}
