// Stand-in for the map SDK's clear-cache entry (com.mapbox.maps). The renderer keeps no ambient
// cache here, so clearing it always succeeds, at once.
package com.mapbox.maps

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.ExpectedFactory

object MapboxMap {
    fun clearData(callback: (Expected<String, Unit>) -> Unit) = callback(ExpectedFactory.createValue(Unit))
}
