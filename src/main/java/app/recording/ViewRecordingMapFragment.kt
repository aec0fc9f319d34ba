package app.recording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.ee.fakeproof.R
import com.ee.fakeproof.ViewRecordingFragment
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import androidx.viewbinding.ViewBindings

class ViewRecordingMapFragment : Fragment() {
    var mapView: MapView? = null

    companion object {
        const val initialIndex = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view.
        val root = inflater.inflate(R.layout.view_recording_map_fragment, container, false)
        // The layout must contain the map view
        if (ViewBindings.findChildViewById<MapView>(root, R.id.map_view) == null) {
            // The resource name makes the exception message readable.
            val resourceName = root.resources.getResourceName(R.id.map_view)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // The layout root must be a LinearLayout, or this cast throws ClassCastException.
        return root as LinearLayout
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Post a runnable to draw the route overlay
        mapView?.post {
            drawRouteOverlay()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mapView = view.findViewById<MapView>(R.id.map_view)
        mapView?.getMapboxMap()?.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v11")
    }

    fun drawRouteOverlay() {
        if (view == null) {
            return
        }

        // The cast requires the parent fragment to be a ViewRecordingFragment.
        val verification = (requireParentFragment() as ViewRecordingFragment).getVerification()

        // Retry every second until the verification has reached state 3
        if (verification.signatureStatus != 3) {
            // If mapView is null, no retry is scheduled and the overlay is never drawn.
            this.mapView?.postDelayed({
                drawRouteOverlay()
            }, 1000)

            return
        }

        // Recorded route points
        val points = verification.locationPoints

        // Get the annotation plugin from the MapView
        val annotationPlugin = mapView?.annotations

        // Null map view or plugin skips each drawing step without error.
        val polylineAnnotationManager = annotationPlugin?.createPolylineAnnotationManager()
        polylineAnnotationManager?.create(
            PolylineAnnotationOptions()
                .withPoints(points)
                // Style the line that will be added to the map.
                .withLineColor("blue")
                .withLineWidth(3.0)
        )

        // Needs at least one point, since first() and last() throw on an empty list; with one
        // point both circles overlap.
        val verticalAnnotationLayer = annotationPlugin?.createCircleAnnotationManager()
        // Mark the start in green and the end in red
        verticalAnnotationLayer?.create(
            listOf(
                CircleAnnotationOptions().withPoint(points.first()).withCircleColor("green"),
                CircleAnnotationOptions().withPoint(points.last()).withCircleColor("red")
            )
        )

        // Center the camera on the start of the route
        mapView?.getMapboxMap()?.setCamera(
            CameraOptions.Builder()
                .center(points.first())
                .zoom(18.0)
                .build()
        )
    }
}
