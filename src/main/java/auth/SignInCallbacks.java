/*
 * Api client contract that is told when sign-in connects with an account or disconnects.
 */
package auth;

import api.Api;
import signin.SignInAccount;

public interface SignInCallbacks extends Api.Client {
    void onConnected(final SignInAccount signInAccount);

    void onDisconnected();
}
