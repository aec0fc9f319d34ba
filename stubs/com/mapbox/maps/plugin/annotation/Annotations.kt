// Stand-in for the Mapbox annotation plugin: it keeps the managers made through it.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin {
    val managers = mutableListOf<Any>()
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
