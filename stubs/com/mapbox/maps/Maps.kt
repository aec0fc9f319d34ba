// Stand-in for the Mapbox Maps SDK (a map renderer, not served): a MapView that draws nothing
// and keeps the style, camera and annotations it is given, so that a run can read them.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = MapboxMap()
    val annotationPlugin = AnnotationPlugin()

    fun getMapboxMap(): MapboxMap = map
}

class MapboxMap {
    var styleUri: String? = null
        private set
    var camera: CameraOptions? = null
        private set

    fun loadStyleUri(uri: String) {
        styleUri = uri
    }

    fun setCamera(options: CameraOptions) {
        camera = options
    }
}

class CameraOptions(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(point: Point?) = apply { center = point }
        fun zoom(level: Double?) = apply { zoom = level }
        fun build() = CameraOptions(center, zoom)
    }
}
