package app.recording;

import java.util.Map;

import collections.CollectionUtils;
import tuple.KeyValuePair;

public final class CameraErrorMessages {

    /**
     * Error codes 1 through 5 map to readable messages, and any other code has no entry.
     */
    public static final Map<Integer, String> ERROR_MESSAGES = CollectionUtils.mapOf(new KeyValuePair[]{
            new KeyValuePair<>(1, "Camera disabled"),
            new KeyValuePair<>(2, "Camera disconnected"),
            new KeyValuePair<>(3, "Camera in error state"),
            new KeyValuePair<>(4, "Camera in use already"),
            new KeyValuePair<>(5, "The system-wide limit for the number of cameras has been reached")
    });
}
