package app.recording;

import com.mapbox.bindgen.Expected;
import com.mapbox.common.EventsServiceError;
import com.mapbox.common.EventsServiceResponseCallback;
import com.mapbox.common.FlushOperationResultCallback;
import com.mapbox.common.location.GoogleLiveTrackingClient;
import com.mapbox.common.location.LocationError;
import com.mapbox.common.location.compat.LocationEngineImpl;
import com.mapbox.maps.MapProvider;
import com.mapbox.maps.module.telemetry.MapTelemetryImpl;

/**
 * One object serving several SDK callback interfaces. Each method passes its argument unchanged to
 * a static handler.
 */
public final class SdkCallbackAdapter implements com.google.android.material.tabs.c.b_2, Expected.Transformer, Expected.Action, FlushOperationResultCallback, EventsServiceResponseCallback {

    @Override
    public final Object invoke(final Object locationError) {
        return GoogleLiveTrackingClient.h((LocationError) locationError);
    }

    @Override
    public final void run(final Expected expected) {
        MapProvider.c(expected);
    }

    @Override
    public final void run(final EventsServiceError eventsServiceError) {
        MapTelemetryImpl.b(eventsServiceError);
    }

    /**
     * Casts to LocationError, so any other argument type throws ClassCastException.
     */
    @Override
    public final void run(final Object locationError) {
        LocationEngineImpl.d((LocationError) locationError);
    }
}
