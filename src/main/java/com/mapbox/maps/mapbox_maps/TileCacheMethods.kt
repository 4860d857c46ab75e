/*
 * Lists every tile cache call the plugin accepts, each with the exact method name sent over the
 * channel. onMethodCall picks the first entry whose key equals the incoming method, so keys must
 * stay distinct and match the sender's names.
 */
package com.mapbox.maps.mapbox_maps

internal enum class TileCacheMethods(val key: String) {
  SET_CACHE_BASE_PATH("tilecache#setCacheBasePath"),
  REGISTER_OVERLAY("tilecache#registerOverlay"),
  UNREGISTER_OVERLAY("tilecache#unregisterOverlay"),
  CLEAR_CACHE("tilecache#clearCache"),
  CLEAR_MAPBOX_AMBIENT_CACHE("tilecache#clearMapboxAmbientCache"),
  REGISTER_GLYPH_PATTERN("tilecache#registerGlyphPattern"),
  UNREGISTER_GLYPH_PATTERN("tilecache#unregisterGlyphPattern"),
  SET_OFFLINE_MODE("tilecache#setOfflineMode"),
  SET_OVERLAY_CACHE_POLICY("tilecache#setOverlayCachePolicy"),
  INVALIDATE_OVERLAY("tilecache#invalidateOverlay"),
  DELETE_TILES("tilecache#deleteTiles"),
  SET_VERBOSE_LOGGING("tilecache#setVerboseLogging"),
}
