/*
 * Tests CustomHttpServiceInterceptor, TileCacheManager and CacheDecision directly, without the
 * method channel. Requests go through the interceptor singleton, and its answer tells a tile
 * served from cache from one handed to the network. The cache is seeded either through onResponse
 * or by writing a file and backdating its last-modified time. Both objects keep state across
 * tests, so setUp resets the base path, the offline flag and the glyph pattern. Each test
 * registers the roads overlay with the policy it needs.
 */
package com.mapbox.maps.mapbox_maps.http

import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpRequestOrResponse
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpResponseData
import com.mapbox.maps.mapbox_maps.http.CacheDecision.Companion.decide
import com.mapbox.maps.mapbox_maps.http.TileCacheManager.TileCachePolicy
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TileCacheTest {
  @get:Rule val folder = TemporaryFolder()
  private val interceptor = CustomHttpServiceInterceptor.getInstance()
  private val server = MockWebServer()
  private val tile = "https://tiles.test/roads/1/2/3.png"
  private val bytes = byteArrayOf(1, 2, 3)

  @Before
  fun setUp() {
    // Each test's temporary folder becomes the cache root, so files from earlier tests are out of
    // reach.
    TileCacheManager.setCacheBasePath(folder.root.path)
    // Drops a glyph pattern another test may have left, so glyph URLs match nothing unless
    // registered again.
    TileCacheManager.unregisterGlyphPattern("fonts")
    interceptor.isOfflineMode = false
  }

  @After
  fun tearDown() = server.shutdown()

  /**
   * Registering under the same name replaces the previous roads policy.
   */
  private fun roads(policy: TileCachePolicy) = TileCacheManager.registerOverlay("roads", "/roads/", policy)

  private fun sendAsync(url: String) = CompletableFuture<HttpRequestOrResponse>().also {
    interceptor.onRequest(HttpRequest(url, hashMapOf("user-agent" to "sdk")), it::complete)
  }

  private fun send(url: String) = sendAsync(url).get(5, SECONDS)

  /**
   * Stores without headers, so no sidecar is written, then backdates the file by ageMs so its age
   * reads as that value.
   */
  private fun cache(url: String, ageMs: Long) {
    TileCacheManager.writeFromResponseIfMatching(url, 200, bytes, mapOf())
    File(TileCacheManager.getCachedTilePath(url)!!).setLastModified(System.currentTimeMillis() - ageMs)
  }

  private val HttpRequestOrResponse.data get() = httpResponse!!.result.value!!

  @Test
  fun onResponseStoresAndTheNextRequestIsServedFresh() {
    roads(TileCachePolicy(maxAgeMs = 60_000))
    val data = HttpResponseData(hashMapOf("cache-control" to "max-age=600"), 200, bytes)
    interceptor.onResponse(HttpResponse(1, HttpRequest(tile, hashMapOf()), ExpectedFactory.createValue(data))) {}
    val served = send(tile).data
    assertEquals(200, served.code)
    // respectHttpCacheControl is false, so the 600 s from HTTP is ignored and the policy's 60_000
    // ms shows as 60 s.
    assertEquals("max-age=60", served.headers["cache-control"])
    assertEquals("image/png", served.headers["content-type"])
    assertArrayEquals(bytes, served.data)
  }

  @Test
  fun staleTileIsServedWithinGraceOnly() {
    roads(TileCachePolicy(maxAgeMs = 20_000))
    // With a 20 s max-age, a 24 s old copy is still served, while a 26 s old one is passed to the
    // network.
    cache(tile, 24_000)
    assertArrayEquals(bytes, send(tile).data.data)
    cache(tile, 26_000)
    assertEquals(tile, send(tile).httpRequest!!.url)
  }

  @Test
  fun offlineMissAnswersAnEmpty200() {
    roads(TileCachePolicy())
    interceptor.isOfflineMode = true
    val served = send(tile).data
    assertEquals(200, served.code)
    assertEquals(0, served.data.size)
  }

  @Test
  fun optedOutOnlineGoesToTheNetworkDespiteAFreshCopy() {
    roads(TileCachePolicy(serveCachedWhenOnline = false))
    // The copy is 0 ms old, so only the policy flag sends the request to the network.
    cache(tile, 0)
    assertEquals(tile, send(tile).httpRequest!!.url)
  }

  @Test
  fun selfFetchCapsCacheControlStoresTheTileAndFetchesOnce() {
    roads(TileCachePolicy(maxAgeMs = 60_000, respectHttpCacheControl = true))
    // The 300 ms header delay keeps the first fetch in flight when the second request arrives, so
    // the second waits on the first.
    server.enqueue(MockResponse().setBody("tile").addHeader("Cache-Control", "max-age=3600").setHeadersDelay(300, MILLISECONDS))
    val url = server.url("/roads/1.png").toString()
    val first = sendAsync(url)
    val second = sendAsync(url)
    for (answer in listOf(first, second)) {
      // Both answers are capped to min(60_000, 3_600_000) ms, because the HTTP max-age is
      // respected.
      assertEquals("max-age=60", answer.get(5, SECONDS).data.headers["cache-control"])
    }
    // Two requests led to a single upstream fetch.
    assertEquals(1, server.requestCount)
    assertEquals("tile", String(TileCacheManager.getCachedTile(url)!!))
    // The sidecar keeps the upstream 3600 s in ms, not the capped value.
    assertEquals(3_600_000L, TileCacheManager.readSidecar(TileCacheManager.getCachedTilePath(url)!!))
  }

  @Test
  fun failedSelfFetchHandsBackTheOriginalRequest() {
    roads(TileCachePolicy(maxAgeMs = 60_000))
    // A body cut off midway fails the fetch, and the original request comes back to go to the
    // network.
    server.enqueue(MockResponse().setBody("tile body").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
    val dropped = server.url("/roads/2.png").toString()
    assertEquals(dropped, send(dropped).httpRequest!!.url)
    val url = server.url("/roads/1.png").toString()
    // With the server down the connection fails, and the same fallback applies.
    server.shutdown()
    assertEquals(url, send(url).httpRequest!!.url)
  }

  @Test
  fun networkRequestsCarryVersionStyleAndCustomHeaders() {
    // The header provider receives the request URL, and the map it returns joins the outgoing
    // headers.
    CustomHttpServiceInterceptor.register("1.2.3") { url -> mapOf("x-style" to url) }
    interceptor.setCustomHeaders(mapOf("x-app" to "demo"))
    val headers = send("https://api.test/style.json").httpRequest!!.headers
    // The sent user-agent "sdk" gets the plugin suffix and the registered version appended.
    assertEquals("sdk Flutter Plugin/1.2.3", headers["user-agent"])
    assertEquals("https://api.test/style.json", headers["x-style"])
    assertEquals("demo", headers["x-app"])
  }

  @Test
  fun cacheDecisionBranchesAndGraceBound() {
    assertEquals(CacheDecision.SERVE_CACHED, decide(true, true, false, true))
    assertEquals(CacheDecision.SERVE_STALE, decide(true, false, true, false))
    assertEquals(CacheDecision.OFFLINE_EMPTY, decide(false, false, true, true))
    assertEquals(CacheDecision.BYPASS, decide(true, true, false, false))
    assertEquals(CacheDecision.PASSTHROUGH, decide(false, false, false, true))
    assertEquals(CacheDecision.PASSTHROUGH, decide(true, false, false, true))
    // The flags are the same and only the ages differ: 25_000 is the last age still served as
    // stale for 20_000, and 630_000 for 600_000.
    assertEquals(CacheDecision.SERVE_STALE, decide(true, false, false, true, 25_000, 20_000))
    assertEquals(CacheDecision.PASSTHROUGH, decide(true, false, false, true, 25_001, 20_000))
    assertEquals(CacheDecision.SERVE_STALE, decide(true, false, false, true, 630_000, 600_000))
    assertEquals(CacheDecision.PASSTHROUGH, decide(true, false, false, true, 630_001, 600_000))
  }

  @Test
  fun combineMaxAgeTakesThePolicyUnlessHttpIsRespectedAndKnown() {
    // HTTP is ignored when not respected or absent; otherwise the smaller value wins, or HTTP
    // alone when the policy has none.
    assertEquals(60_000L, TileCacheManager.combineMaxAge(60_000, 30_000, false))
    assertEquals(60_000L, TileCacheManager.combineMaxAge(60_000, null, true))
    assertEquals(30_000L, TileCacheManager.combineMaxAge(60_000, 30_000, true))
    assertEquals(30_000L, TileCacheManager.combineMaxAge(null, 30_000, true))
  }

  @Test
  fun onlyMatchingEnabled200sAreStoredWithTheirSidecar() {
    TileCacheManager.registerGlyphPattern("fonts", "/fonts/", TileCachePolicy())
    val glyph = "https://api.test/fonts/Open/0-255.pbf"
    TileCacheManager.writeFromResponseIfMatching(glyph, 404, bytes, mapOf())
    assertNull(TileCacheManager.getCachedGlyph(glyph))
    // Header names match in any case, and max-age=10 is kept as 10_000 ms.
    TileCacheManager.writeFromResponseIfMatching(glyph, 200, bytes, mapOf("CACHE-Control" to "public, max-age=10"))
    val path = TileCacheManager.getCachedGlyphPath(glyph)!!
    assertEquals(10_000L, TileCacheManager.readSidecar(path))
    // Storing again without Cache-Control removes the old sidecar.
    TileCacheManager.writeFromResponseIfMatching(glyph, 200, bytes, mapOf())
    assertNull(TileCacheManager.readSidecar(path))
    // A disabled overlay still matches the URL but stores nothing.
    roads(TileCachePolicy(enabled = false))
    TileCacheManager.writeFromResponseIfMatching(tile, 200, bytes, mapOf())
    assertNull(TileCacheManager.getCachedTile(tile))
    // No overlay matches this URL, so there is no path at all.
    assertNull(TileCacheManager.getCachedTilePath("https://tiles.test/other/1.png"))
  }
}
