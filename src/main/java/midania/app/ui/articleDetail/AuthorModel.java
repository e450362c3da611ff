package midania.app.ui.articleDetail;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An author: the name shown, the author's page and the picture found on it.
 */
public class AuthorModel implements Serializable {
    public String name;
    public String link;
    public String profilePicUrl;

    /**
     * The names as one line, e.g. "Ana Lima, Ben Ode"; empty when there are no authors yet.
     */
    public static String joinNames(List<AuthorModel> authors) {
        List<String> names = new ArrayList<>();
        // Null means the authors are not loaded yet and yields an empty string instead of an
        // exception.
        if (authors != null) {
            for (AuthorModel author : authors) {
                names.add(author.name);
            }
        }
        return TextUtils.join(", ", names);
    }
}
