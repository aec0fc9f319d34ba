package api;

import android.content.Context;
import android.os.Looper;

import common.ClientSettings;

/**
 * An API's options, its client and the builder that makes the client.
 */
public final class Api {

    public interface Options {
    }

    public interface Client {
    }

    public abstract static class AbstractClientBuilder<T extends Client, O extends Options> {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Options clientOptions, ApiClient.ConnectionCallbacks connectionCallbacks, ApiClient.ConnectionFailedListener connectionFailedListener);
    }
}
