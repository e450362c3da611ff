package midania.app.rest.featuredMedia;

/**
 * The renditions of a media item; a small image has no large one.
 */
public class Sizes {
    public Size large;
    public Size full;
}
