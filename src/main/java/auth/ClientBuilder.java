/*
 * Builder for SignInClient objects parameterized with ApiOptions; buildClient receives the
 * context, looper, settings and connection callbacks from the Api machinery and casts the generic
 * options argument to ApiOptions.
 */
package auth;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.ApiClient;
import common.ClientSettings;
import signin.SignInClient;

public final class ClientBuilder extends Api.AbstractClientBuilder<SignInClient, ApiOptions> {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings clientSettings, final Api.Options clientOptions, final ApiClient.ConnectionCallbacks connectionCallbacks, final ApiClient.ConnectionFailedListener connectionProgressListener) {
        // The cast requires callers to pass ApiOptions; any other non-null options type fails here
        // with ClassCastException.
        final ApiOptions apiOptions = (ApiOptions) clientOptions;
        throw null;
    }
}
