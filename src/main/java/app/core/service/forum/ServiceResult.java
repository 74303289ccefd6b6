package app.core.service.forum;

/** The outcome of a forum server call: the data on success, the server's message otherwise. */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;

    public ServiceResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }
}
