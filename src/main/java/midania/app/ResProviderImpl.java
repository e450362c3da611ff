/*
 * Resolves presenter texts through one shared instance, which looks each string up in the App
 * instance's resources on every call, so nothing is cached.
 */
package midania.app;

/**
 * Reads the texts from the running App's resources.
 */
public class ResProviderImpl implements ResProvider {
    private static final ResProviderImpl instance = new ResProviderImpl();

    private ResProviderImpl() {
    }

    public static ResProviderImpl getInstance() {
        return instance;
    }

    @Override
    public String loadingPosts() {
        return getString(R.string.loading_posts);
    }

    @Override
    public String loadingArticle() {
        return getString(R.string.loading_article);
    }

    @Override
    public String getString(int resId) {
        // Both named text methods pass through here.
        return App.getInstance().getString(resId);
    }
}
