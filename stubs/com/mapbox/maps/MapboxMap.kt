// Stand-in for the map SDK's clear-cache entry (com.mapbox.maps). The renderer keeps no ambient
// cache here, so clearing it always succeeds; the answer comes on the SDK's own thread.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory

object MapboxMap {
    fun clearData(callback: (Expected<String, Unit>) -> Unit) {
        Thread { callback(ExpectedFactory.createValue(Unit)) }.start()
    }
}
