/*
 * Connects the Flutter engine to the native tile cache. On attach, it registers the HTTP
 * interceptor, opens the method channel and sends tile access notices back over that channel.
 * Incoming calls are matched by method name to TileCacheMethods and passed to TileCacheManager or
 * the interceptor. Detach clears both the handler and the access callback, so the manager keeps no
 * reference to the channel. A missing argument becomes an INVALID_ARGUMENT error, and an unknown
 * name gets notImplemented.
 */
package com.mapbox.maps.mapbox_maps

import android.os.Handler
import android.os.Looper
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.mapbox_maps.http.CustomHttpServiceInterceptor
import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The class the Flutter engine creates and attaches: it installs the HTTP interceptor and answers
 * the tile cache calls of [TileCacheMethods] on the channel [CHANNEL].
 */
class MapboxMapsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  companion object {
    const val CHANNEL = "plugins.flutter.io/mapbox_maps/tilecache"
    const val PLUGIN_VERSION = "1.0.0"
  }

  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    CustomHttpServiceInterceptor.register(PLUGIN_VERSION, null)
    val channel = MethodChannel(binding.binaryMessenger, CHANNEL)
    channel.setMethodCallHandler(this)
    this.channel = channel
    // Each notice is posted to the main looper, so invokeMethod runs on the platform thread
    // whichever thread reports the access.
    val mainHandler = Handler(Looper.getMainLooper())
    // The lambda captures the local channel rather than the nullable field.
    TileCacheManager.onTileAccessed = { path ->
      mainHandler.post { channel.invokeMethod("tilecache#onTileAccessed", mapOf("path" to path)) }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
    TileCacheManager.onTileAccessed = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      // A method name with no matching key yields null and reaches the notImplemented branch.
      when (TileCacheMethods.entries.firstOrNull { it.key == call.method }) {
        TileCacheMethods.SET_CACHE_BASE_PATH -> TileCacheManager.setCacheBasePath(call.required("path"))
        TileCacheMethods.REGISTER_OVERLAY -> TileCacheManager.registerOverlay(
          call.required("name"), call.required("urlPattern"), readPolicy(call) ?: TileCacheManager.TileCachePolicy())
        TileCacheMethods.UNREGISTER_OVERLAY -> TileCacheManager.unregisterOverlay(call.required("name"))
        TileCacheMethods.CLEAR_CACHE -> TileCacheManager.clearCache()
        TileCacheMethods.CLEAR_MAPBOX_AMBIENT_CACHE -> {
          // This call answers later, from the clearData callback, so it returns early to skip the
          // shared success below; each result is answered exactly once.
          MapboxMap.clearData { answer ->
            val error = answer.error
            if (error != null) result.error("CLEAR_FAILED", error, null) else result.success(null)
          }
          return
        }
        TileCacheMethods.REGISTER_GLYPH_PATTERN -> TileCacheManager.registerGlyphPattern(
          call.required("name"), call.required("urlPattern"), readPolicy(call) ?: TileCacheManager.TileCachePolicy())
        TileCacheMethods.UNREGISTER_GLYPH_PATTERN -> TileCacheManager.unregisterGlyphPattern(call.required("name"))
        TileCacheMethods.SET_OFFLINE_MODE ->
          CustomHttpServiceInterceptor.getInstance().isOfflineMode = call.required("offline")
        TileCacheMethods.SET_OVERLAY_CACHE_POLICY -> TileCacheManager.setOverlayPolicy(
          call.required("name"), readPolicy(call) ?: throw IllegalArgumentException("Missing argument: policy"))
        TileCacheMethods.INVALIDATE_OVERLAY -> TileCacheManager.invalidateOverlay(call.required("name"))
        TileCacheMethods.DELETE_TILES -> TileCacheManager.deleteTiles(call.required("urls"))
        TileCacheMethods.SET_VERBOSE_LOGGING -> TileCacheManager.verboseLogging = call.required("enabled")
        null -> {
          result.notImplemented()
          return
        }
      }
      // This is the single success answer for every branch that finishes synchronously.
      result.success(null)
    } catch (e: IllegalArgumentException) {
      result.error("INVALID_ARGUMENT", e.message, null)
    }
  }
}

/**
 * An absent or null argument throws with the key in its message, and onMethodCall reports that as
 * INVALID_ARGUMENT.
 */
private fun <T> MethodCall.required(key: String): T =
  argument<T>(key) ?: throw IllegalArgumentException("Missing argument: $key")

/**
 * Returns null only when there is no policy map at all. A missing or wrongly typed field falls
 * back to a default: true for enabled, serveCachedWhenOnline and suppressBackgroundRevalidation,
 * and false for respectHttpCacheControl.
 */
private fun readPolicy(call: MethodCall): TileCacheManager.TileCachePolicy? {
  val policyMap = call.argument<Map<*, *>>("policy") ?: return null
  val enabled = policyMap["enabled"] as? Boolean ?: true
  val serveCachedWhenOnline = policyMap["serveCachedWhenOnline"] as? Boolean ?: true
  // The Flutter codec sends an integer as Int or as Long depending on its size, so both are
  // accepted. For example, 60000 arrives as Int and widens to 60000L; any other type, such as a
  // Double, leaves no maximum age.
  val maxAgeMs = when (val rawMaxAge = policyMap["maxAgeMs"]) {
    is Long -> rawMaxAge
    is Int -> rawMaxAge.toLong()
    else -> null
  }
  val respectHttpCacheControl = policyMap["respectHttpCacheControl"] as? Boolean ?: false
  val suppressBackgroundRevalidation = policyMap["suppressBackgroundRevalidation"] as? Boolean ?: true
  return TileCacheManager.TileCachePolicy(
    enabled = enabled,
    serveCachedWhenOnline = serveCachedWhenOnline,
    maxAgeMs = maxAgeMs,
    respectHttpCacheControl = respectHttpCacheControl,
    suppressBackgroundRevalidation = suppressBackgroundRevalidation,
  )
}
