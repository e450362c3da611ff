/*
 * Keeps the article list in a preference file and edits single articles in it. Every read decodes
 * the stored set into a fresh list sorted newest first by publishedDate; the setters for one
 * article read that list, change the matching entry and save the whole list back.
 */
package midania.app.persistence;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import timber.log.Timber;

/**
 * All posts are stored as one JSON set under the POSTS key in "posts_storage". Every change
 * rewrites the whole set, so changes from the fetcher threads are made one at a time.
 */
public class DataStorage extends BasePref {

    private static final String FILE_POSTS = "posts_storage";

    private enum KEY {
        POSTS
    }


    public DataStorage() {
        super(FILE_POSTS);
    }


    public synchronized void setPosts (List<ArticleModel> articleModels) {
        // The LinkedHashSet drops posts that ArticleModel's equals and hashCode treat as
        // duplicates, keeping the first occurrence in list order.
        final Set<ArticleModel> set = new LinkedHashSet<>(articleModels);
        setPosts(set);
    }

    private void setPosts(Set<ArticleModel> set) {
        Timber.d("::setPosts::");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getPosts already sees the new set.
        editor.putString(KEY.POSTS.name(), toJson(set)).apply();
    }

    public synchronized void addPosts(List<ArticleModel> append) {
        final Set<ArticleModel> posts = new LinkedHashSet<>(getPosts());
        // addAll keeps an existing post when an equal one is appended, so stored entries are not
        // replaced by the appended copies.
        posts.addAll(append);
        editor.putString(KEY.POSTS.name(), toJson(posts)).apply();
    }

    public synchronized boolean setFeatureMedia(long id, String url) {
        final List<ArticleModel> posts = getPosts();
        boolean isPostUpdated = false;
        for (ArticleModel post : posts){
            if (post.id == id) {
                post.mainImageUrl = url;
                isPostUpdated = true;
                break;
            }
        }
        if (isPostUpdated) {
            // posts is a List here, so this goes through the synchronized public overload, whose
            // lock this thread already holds.
            setPosts(posts);
        }
        return isPostUpdated;
    }

    @NonNull
    public List<ArticleModel> getPosts() {
        Type listType = new TypeToken<Set<ArticleModel>>() {
        }.getType();
        final Set<ArticleModel> posts =  (Set<ArticleModel>)fromJson(listType, KEY.POSTS.name());
        final List<ArticleModel> sortedByDate = new ArrayList<>(
                posts == null? Collections.emptyList() : posts);
        // Descending order: o2 is compared to o1, so the latest article comes first.
        Collections.sort(sortedByDate, (o1, o2) -> o2.publishedDate.compareTo(o1.publishedDate));
        return sortedByDate;
    }

    @Nullable
    public ArticleModel getPost(long id) {
        // Linear search over the sorted list; when ids repeat, the newest match is returned.
        final List<ArticleModel> posts = getPosts();
        for (ArticleModel model : posts) {
            if (model.id == id) {
                return model;
            }
        }
        return null;
    }

    public synchronized boolean setAuthorDetails(long id, List<AuthorModel> authors) {
        final List<ArticleModel> posts = getPosts();
        boolean isPostUpdated = false;
        for (ArticleModel post : posts){
            if (post.id == id) {
                post.authors = authors;
                isPostUpdated = true;
                break;
            }
        }
        if (isPostUpdated) {
            setPosts(posts);
        }
        return isPostUpdated;
    }
}
