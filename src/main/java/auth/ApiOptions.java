/*
 * Options type that ClientBuilder is parameterized with and casts its options to.
 */
package auth;

import api.Api;

public final class ApiOptions implements Api.Options {
    @Override
    public final boolean equals(final Object o) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
