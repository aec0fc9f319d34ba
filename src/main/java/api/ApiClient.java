package api;

/**
 * Callbacks of a client's connection.
 */
public final class ApiClient {

    public interface ConnectionCallbacks {
    }

    public interface ConnectionFailedListener {
    }
}
