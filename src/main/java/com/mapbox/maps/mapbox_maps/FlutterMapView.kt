/*
 * Tracks how many pointers the current gesture should have from its down and up events, and
 * rejects move events that disagree before the map's own touch handling sees them. The filter
 * check runs before the tracking step, so a move event never changes the tracked count.
 */
package com.mapbox.maps.mapbox_maps

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

/**
 * FlutterMapView extends MapView to drop move events whose pointer count
 * doesn't match the tracked touch sequence.
 */
class FlutterMapView : MapView {
    /**
     * Zero means no gesture is tracked, which turns the filter off: after ACTION_UP, every move
     * passes.
     */
    private var expectedPointerCount = 0

    constructor(context: Context, mapInitOptions: MapInitOptions) : super(context, mapInitOptions)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val actionName = MotionEvent.actionToString(event.action)
        val pointerCount = event.pointerCount

        // Filter move events with an unexpected pointer count
        if (action == MotionEvent.ACTION_MOVE) {
            // For example, after a second finger goes down the count is 2, so a move that still
            // reports 1 pointer is dropped.
            if (expectedPointerCount > 0 && pointerCount != expectedPointerCount) {
                Log.d("NativeView", "✗ Filtered: $actionName, Expected: $expectedPointerCount, Got: $pointerCount, Time: ${event.eventTime}")
                // Returning false keeps the event from MapView and leaves the tracked count
                // unchanged.
                return false
            }
        }

        // Track pointer count
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                expectedPointerCount = 1
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                expectedPointerCount = pointerCount
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // During ACTION_POINTER_UP, pointerCount still includes the lifting pointer, so 3
                // fingers minus one leaves 2.
                expectedPointerCount = pointerCount - 1
            }
            MotionEvent.ACTION_UP -> {
                expectedPointerCount = 0
            }
        }

        return super.onTouchEvent(event)
    }
}
