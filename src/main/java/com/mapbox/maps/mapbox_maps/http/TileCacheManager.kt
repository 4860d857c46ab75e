package com.mapbox.maps.mapbox_maps.http

import com.mapbox.common.HttpRequestOrResponse
import com.mapbox.common.HttpServiceInterceptorRequestContinuation
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient

/**
 * The tile and glyph cache: registered overlays and glyph patterns with their policies, and the
 * cached files under the base path, one folder per overlay or glyph name. Beside each cached file
 * a sidecar (".maxage") keeps the upstream Cache-Control max-age in ms.
 */
object TileCacheManager {
  data class TileCachePolicy(
    val enabled: Boolean = true,
    val serveCachedWhenOnline: Boolean = true,
    val maxAgeMs: Long? = null,
    val respectHttpCacheControl: Boolean = false,
    val suppressBackgroundRevalidation: Boolean = true,
  )

  /** A named overlay or glyph source: URLs that the regular expression [urlPattern] finds. */
  data class OverlayConfig(val overlayName: String, val urlPattern: String, val policy: TileCachePolicy) {
    private val regex = Regex(urlPattern)

    fun matches(url: String) = regex.containsMatchIn(url)
  }

  private const val TILES = "tiles"
  private const val GLYPHS = "glyphs"
  private val MAX_AGE = Regex("max-age=(\\d+)")

  @Volatile private var basePath: String? = null
  // Replaced whole on each change, so lookups from the HTTP threads see a consistent map.
  @Volatile private var overlays = mapOf<String, OverlayConfig>()
  @Volatile private var glyphs = mapOf<String, OverlayConfig>()
  private val inFlight = HashMap<String, MutableList<HttpServiceInterceptorRequestContinuation>>()

  @Volatile var verboseLogging = false

  /** Receives the path of each cached file that is served. */
  @Volatile var onTileAccessed: ((String) -> Unit)? = null

  val selfFetchClient: OkHttpClient by lazy { OkHttpClient() }

  fun setCacheBasePath(path: String) {
    basePath = path
  }

  fun registerOverlay(name: String, urlPattern: String, policy: TileCachePolicy) {
    overlays = overlays + (name to OverlayConfig(name, urlPattern, policy))
  }

  fun unregisterOverlay(name: String) {
    overlays = overlays - name
  }

  fun registerGlyphPattern(name: String, urlPattern: String, policy: TileCachePolicy) {
    glyphs = glyphs + (name to OverlayConfig(name, urlPattern, policy))
  }

  fun unregisterGlyphPattern(name: String) {
    glyphs = glyphs - name
  }

  /** Replaces a registered overlay's policy; an unknown name changes nothing. */
  fun setOverlayPolicy(name: String, policy: TileCachePolicy) {
    overlays[name]?.let { overlays = overlays + (name to it.copy(policy = policy)) }
  }

  fun getOverlayConfigForUrl(url: String) = overlays.values.firstOrNull { it.matches(url) }

  fun getGlyphConfigForUrl(url: String) = glyphs.values.firstOrNull { it.matches(url) }

  fun getCachedTilePath(url: String) = cachedPath(TILES, getOverlayConfigForUrl(url), url)

  fun getCachedGlyphPath(url: String) = cachedPath(GLYPHS, getGlyphConfigForUrl(url), url)

  fun getCachedTile(url: String) = getCachedTilePath(url)?.let(::readBytes)

  fun getCachedGlyph(url: String) = getCachedGlyphPath(url)?.let(::readBytes)

  /** The upstream max-age in ms kept beside a cached file, or null when none was sent. */
  fun readSidecar(path: String): Long? = sidecar(path).takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()

  /** The policy's max-age unless HTTP Cache-Control is respected and known: then the smaller. */
  fun combineMaxAge(policyMs: Long?, httpMs: Long?, respectHttpCacheControl: Boolean): Long? = when {
    !respectHttpCacheControl || httpMs == null -> policyMs
    policyMs == null -> httpMs
    else -> minOf(policyMs, httpMs)
  }

  /** Stores a 200 with a body whose URL an enabled overlay or glyph pattern matches. */
  fun writeFromResponseIfMatching(url: String, code: Int, data: ByteArray, headers: Map<String, String>) {
    if (code != 200 || data.isEmpty()) return
    val cacheControl = headers.entries.firstOrNull { it.key.equals("cache-control", ignoreCase = true) }?.value
    val maxAgeMs = cacheControl?.let { MAX_AGE.find(it) }?.groupValues?.get(1)?.toLongOrNull()?.times(1000)
    for ((kind, config) in listOf(TILES to getOverlayConfigForUrl(url), GLYPHS to getGlyphConfigForUrl(url))) {
      if (config == null || !config.policy.enabled) continue
      val file = File(cachedPath(kind, config, url) ?: return)
      file.parentFile?.mkdirs()
      file.writeBytes(data)
      if (maxAgeMs != null) sidecar(file.path).writeText(maxAgeMs.toString()) else sidecar(file.path).delete()
    }
  }

  /** Deletes every cached tile and glyph. */
  fun clearCache() {
    basePath?.let { base -> listOf(TILES, GLYPHS).forEach { File(base, it).deleteRecursively() } }
  }

  /** Drops an overlay's cached tiles, so its next requests go to the network. */
  fun invalidateOverlay(name: String) {
    basePath?.let { File(File(it, TILES), name).deleteRecursively() }
  }

  fun deleteTiles(urls: List<String>) {
    for (url in urls) {
      val path = getCachedTilePath(url) ?: continue
      File(path).delete()
      sidecar(path).delete()
    }
  }

  /** True for the first request of a URL, which fetches; later continuations wait for its result. */
  fun registerInFlight(url: String, continuation: HttpServiceInterceptorRequestContinuation): Boolean =
    synchronized(inFlight) {
      val waiting = inFlight[url]
      if (waiting != null) waiting.add(continuation) else inFlight[url] = mutableListOf(continuation)
      waiting == null
    }

  /** Hands the one result to every continuation waiting on the URL, once. */
  fun completeInFlight(url: String, result: HttpRequestOrResponse) {
    val waiting = synchronized(inFlight) { inFlight.remove(url) } ?: return
    waiting.forEach { it.run(result) }
  }

  fun dispatchOnTileAccessed(path: String) {
    onTileAccessed?.invoke(path)
  }

  private fun cachedPath(kind: String, config: OverlayConfig?, url: String): String? {
    val base = basePath ?: return null
    if (config == null) return null
    val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    return File(File(File(base, kind), config.overlayName), name).path
  }

  private fun readBytes(path: String) = File(path).takeIf { it.isFile }?.readBytes()

  private fun sidecar(path: String) = File("$path.maxage")
}
