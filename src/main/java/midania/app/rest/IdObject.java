package midania.app.rest;

/**
 * A value tagged with the id of the post it belongs to.
 */
public class IdObject<T> {
    private final long id;
    private final T data;

    public IdObject(long id, T data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public T getData() {
        return data;
    }
}
