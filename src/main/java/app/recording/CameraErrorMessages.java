/*
 * Maps camera error codes 1 through 5 to readable descriptions in one static map built with
 * Kotlin's mapOf; a code without an entry yields null from get.
 */
package app.recording;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class CameraErrorMessages {

    public static final Map<Integer, String> ERROR_MESSAGES = MapsKt.mapOf(new Pair[]{
            new Pair<>(1, "Camera disabled"),
            new Pair<>(2, "Camera disconnected"),
            new Pair<>(3, "Camera in error state"),
            new Pair<>(4, "Camera in use already"),
            new Pair<>(5, "The system-wide limit for the number of cameras has been reached")
    });
}
