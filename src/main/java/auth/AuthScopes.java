/*
 * Exposes one shared ScopeOptions; class loading also builds a ClientBuilder and the profile and
 * email Scopes.
 */
package auth;

import com.google.android.gms.common.api.Scope;

public final class AuthScopes {

    public static final ScopeOptions options = new ScopeOptions();

    static {
        new ClientBuilder();
        new Scope("profile");
        new Scope("email");
    }
}
