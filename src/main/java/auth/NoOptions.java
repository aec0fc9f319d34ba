/*
 * Options value with no settings, shared through INSTANCE: any two NoOptions objects compare equal
 * and all of them hash alike, so they are interchangeable as keys.
 */
package auth;

import api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class NoOptions implements Api.Options {

    public static final NoOptions INSTANCE = new NoOptions();

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NoOptions)) {
            return false;
        }
        // Every Objects.equal(null, null) here is true, so any NoOptions argument ends up equal.
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null)
                && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The array holds only constants, so every instance gets one fixed hash, consistent with
        // equals.
        return Arrays.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }
}
