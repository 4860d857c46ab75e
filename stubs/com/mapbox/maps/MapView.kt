// Stand-in for the map SDK's renderer view (com.mapbox.maps). It renders nothing: it is a view
// that takes every touch event it is given.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class MapInitOptions(val context: Context)

open class MapView : View {
    constructor(context: Context, mapInitOptions: MapInitOptions) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
