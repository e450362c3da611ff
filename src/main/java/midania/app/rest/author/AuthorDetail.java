package midania.app.rest.author;

/**
 * A user of the REST API; {@link #link} is the author's page.
 */
public class AuthorDetail {
    public String name;
    public String link;
}
