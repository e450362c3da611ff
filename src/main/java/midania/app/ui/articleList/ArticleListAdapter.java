package midania.app.ui.articleList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

import midania.app.DataTranslator;
import midania.app.R;
import midania.app.ui.articleDetail.ArticleModel;
import midania.app.ui.articleDetail.AuthorModel;

import rx.functions.Action1;

/**
 * The rows of the article list, newest first: title, authors and featured image.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    private final List<ArticleModel> articles;
    private final RequestManager requestManager;
    private final Action1<ArticleModel> clickListener;

    public ArticleListAdapter(Context context, List<ArticleModel> articles, RequestManager requestManager,
                              Action1<ArticleModel> clickListener) {
        this.inflater = LayoutInflater.from(context);
        // The list is copied so later changes never alter the caller's list and so it can grow,
        // since the empty list DataTranslator returns for null is immutable.
        this.articles = new ArrayList<>(articles);
        this.requestManager = requestManager;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_article, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ArticleModel article = articles.get(position);
        // Titles keep their HTML, so they are rendered instead of being shown raw.
        holder.tvTitle.setText(Html.fromHtml(article.title));
        holder.tvAuthors.setText(AuthorModel.joinNames(article.authors));
        // mainImageUrl stays null until updateFeatureMediaUrl fills it in.
        requestManager.load(article.mainImageUrl).into(holder.ivImage);
        // The listener captures the model rather than the position, so a row shifted by later
        // inserts still opens its own post.
        holder.itemView.setOnClickListener(view -> clickListener.call(article));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void appendArticles(List<ArticleModel> articleModels) {
        int start = articles.size();
        articles.addAll(articleModels);
        // Rows are inserted after the old last row: with 10 rows shown and 5 appended, positions
        // 10 to 14 are announced.
        notifyItemRangeInserted(start, articleModels.size());
    }

    /**
     * Puts the posts on top, leaving out those already shown.
     */
    public void setNewPosts(List<ArticleModel> posts) {
        List<ArticleModel> newPosts = new ArrayList<>(posts);
        // removeAll uses ArticleModel.equals, that is, the id. With posts 5 and 4 shown and 7, 6
        // and 5 fetched, 7 and 6 go in at positions 0 and 1, and the shown 5 is kept as it is.
        newPosts.removeAll(articles);
        articles.addAll(0, newPosts);
        notifyItemRangeInserted(0, newPosts.size());
    }

    public void updateFeatureMediaUrl(long postId, String mediaUrl) {
        int position = getItemPositionForId(postId);
        // When the post has no row, the update is ignored.
        if (position != -1) {
            articles.get(position).mainImageUrl = mediaUrl;
            notifyItemChanged(position);
        }
    }

    public void updateAuthor(long postId, List<AuthorModel> authors) {
        int position = getItemPositionForId(postId);
        if (position != -1) {
            // The model is changed in place, so a later click hands the detail screen the post
            // with these authors.
            articles.get(position).authors = authors;
            notifyItemChanged(position);
        }
    }

    /**
     * @return the date of the oldest post shown, null when there is none
     */
    public String getLastItemDateTime() {
        // The last row is the oldest post, because pages are appended in newest-first order.
        return articles.isEmpty() ? null : DataTranslator.toDateString(articles.get(articles.size() - 1).publishedDate);
    }

    /**
     * @return the date of the newest post shown, null when there is none
     */
    public String getLatestItemDateTime() {
        return articles.isEmpty() ? null : DataTranslator.toDateString(articles.get(0).publishedDate);
    }

    /**
     * @return the position of the post, -1 when it is not shown
     */
    public int getItemPositionForId(long postId) {
        // A linear scan over all rows; the first row with the id wins.
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).id == postId) {
                return i;
            }
        }
        return -1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_image) ImageView ivImage;
        @BindView(R.id.tv_title) TextView tvTitle;
        @BindView(R.id.tv_authors) TextView tvAuthors;

        ViewHolder(View itemView) {
            super(itemView);
            // The three views are bound from the row layout once, so binding a row only sets their
            // contents.
            ButterKnife.bind(this, itemView);
        }
    }
}
