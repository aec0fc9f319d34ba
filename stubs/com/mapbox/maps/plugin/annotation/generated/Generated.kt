// Stand-in for the Mapbox polyline and circle annotations: options and managers that keep
// what was created.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PolylineAnnotationOptions {
    var points: List<Point> = emptyList()
    var lineColor: String? = null
    var lineWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = ArrayList(points) }
    fun withLineColor(color: String) = apply { lineColor = color }
    fun withLineWidth(width: Double) = apply { lineWidth = width }
}

class CircleAnnotationOptions {
    var point: Point? = null
    var circleColor: String? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withCircleColor(color: String) = apply { circleColor = color }
}

class PolylineAnnotationManager {
    val annotations = mutableListOf<PolylineAnnotationOptions>()

    /**
     * Returns the Boolean from the list's add here, where the Mapbox manager returns the created
     * PolylineAnnotation.
     */
    fun create(options: PolylineAnnotationOptions) = annotations.add(options)
}

class CircleAnnotationManager {
    val annotations = mutableListOf<CircleAnnotationOptions>()

    fun create(options: List<CircleAnnotationOptions>) = annotations.addAll(options)
}

fun AnnotationPlugin.createPolylineAnnotationManager() = PolylineAnnotationManager().also { managers.add(it) }

fun AnnotationPlugin.createCircleAnnotationManager() = CircleAnnotationManager().also { managers.add(it) }
