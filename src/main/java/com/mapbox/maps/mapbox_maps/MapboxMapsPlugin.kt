package com.mapbox.maps.mapbox_maps

import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.plugin.common.MethodCall

/**
 * With no "policy" map this returns null. Missing or wrongly typed fields fall back to the
 * defaults below.
 */
private fun readPolicy(call: MethodCall): TileCacheManager.TileCachePolicy? {
  val policyMap = call.argument<Map<*, *>>("policy") ?: return null
  val enabled = policyMap["enabled"] as? Boolean ?: true
  val serveCachedWhenOnline = policyMap["serveCachedWhenOnline"] as? Boolean ?: true
  // Flutter's codec sends small integers as Int and large ones as Long. Any other value means no
  // max age.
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
