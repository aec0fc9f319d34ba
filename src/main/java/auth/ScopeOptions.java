package auth;

import api.Api;

/**
 * Options of the scoped sign-in API.
 */
public final class ScopeOptions implements Api.Options {
}
