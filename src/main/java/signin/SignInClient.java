package signin;

import api.Api;

/**
 * The sign-in API's client.
 */
public interface SignInClient extends Api.Client {
}
