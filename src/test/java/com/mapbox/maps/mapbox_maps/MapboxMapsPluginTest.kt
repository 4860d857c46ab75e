/*
 * Drives MapboxMapsPlugin over its method channel as the Dart side would, then checks the effect
 * on TileCacheManager and on the interceptor the plugin installs into HttpServiceFactory. Tiles
 * enter the cache by playing an SDK response through that interceptor and are read back by playing
 * an SDK request. An answer with httpResponse means the tile was served from cache; one with
 * httpRequest means it was handed on to the network. TileCacheManager is a process-wide object, so
 * attach points each test at a fresh folder, goes online and re-registers the roads overlay and
 * fonts pattern. The last test checks touch filtering in FlutterMapView.
 */
package com.mapbox.maps.mapbox_maps

import android.os.Looper
import android.view.MotionEvent
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpRequestOrResponse
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpResponseData
import com.mapbox.common.HttpServiceFactory
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.mapbox_maps.http.CustomHttpServiceInterceptor
import com.mapbox.maps.mapbox_maps.http.TileCacheManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapboxMapsPluginTest {
  /**
   * A new folder per test keeps cached files from leaking between tests.
   */
  @get:Rule val folder = TemporaryFolder()
  /**
   * send reaches the plugin's channel handler; onInvoke sees the calls the plugin makes toward
   * Dart.
   */
  private val messenger = BinaryMessenger()
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
  private val plugin = MapboxMapsPlugin()
  private val tile = "https://tiles.test/roads/1.png"
  private val glyph = "https://api.test/fonts/Open/0-255.pbf"

  @Before
  fun attach() {
    plugin.onAttachedToEngine(binding)
    call("tilecache#setCacheBasePath", "path" to folder.root.path)
    call("tilecache#setOfflineMode", "offline" to false)
    // A 60_000 ms max-age, which a served tile reports as max-age=60.
    call("tilecache#registerOverlay", "name" to "roads", "urlPattern" to "/roads/", "policy" to mapOf("maxAgeMs" to 60_000))
    call("tilecache#registerGlyphPattern", "name" to "fonts", "urlPattern" to "/fonts/")
  }

  @After
  fun detach() = plugin.onDetachedFromEngine(binding)

  /** Sends a call as the Dart side would: answers the result, "error:CODE" or "notImplemented". */
  private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
    // Whichever of the three callbacks fires completes the future; errors become "error:CODE" so a
    // test compares a single string.
    val answer = CompletableFuture<Any?>()
    messenger.send(MapboxMapsPlugin.CHANNEL, MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
      override fun success(result: Any?) { answer.complete(result) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer.complete("error:$errorCode") }
      override fun notImplemented() { answer.complete("notImplemented") }
    })
    // The 5 s cap turns a handler that never answers into a failure rather than a hang.
    return answer.get(5, SECONDS)
  }

  /** Plays the map SDK: a response through the installed interceptor, then a request. */
  private fun store(url: String) = HttpServiceFactory.interceptor!!.onResponse(
    HttpResponse(1, HttpRequest(url, hashMapOf()), ExpectedFactory.createValue(HttpResponseData(hashMapOf(), 200, byteArrayOf(7))))) {}

  /**
   * Answers whatever the interceptor hands its continuation, waiting at most 5 s.
   */
  private fun send(url: String) = CompletableFuture<HttpRequestOrResponse>().also {
    HttpServiceFactory.interceptor!!.onRequest(HttpRequest(url, hashMapOf()), it::complete)
  }.get(5, SECONDS)

  @Test
  fun setCacheBasePathKeepsTilesUnderIt() {
    store(tile)
    assertTrue(TileCacheManager.getCachedTilePath(tile)!!.startsWith(folder.root.path))
    assertNotNull(TileCacheManager.getCachedTile(tile))
  }

  @Test
  fun registerOverlayServesWithItsPolicyAndReportsThePathToDart() {
    var accessed: MethodCall? = null
    messenger.onInvoke = { _, call -> accessed = call }
    store(tile)
    assertEquals("max-age=60", send(tile).httpResponse!!.result.value!!.headers["cache-control"])
    // The path reaches accessed only after the main looper runs, so the looper is drained before
    // the check.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(TileCacheManager.getCachedTilePath(tile), accessed?.argument<String>("path"))
  }

  @Test
  fun unregisterOverlayStopsServingIt() {
    store(tile)
    call("tilecache#unregisterOverlay", "name" to "roads")
    // A returned request means the interceptor sent it on to the network instead of serving the
    // stored tile.
    assertNotNull(send(tile).httpRequest)
  }

  @Test
  fun clearCacheDeletesTilesAndGlyphs() {
    store(tile)
    store(glyph)
    // One call empties both the tile and the glyph folders.
    call("tilecache#clearCache")
    assertNull(TileCacheManager.getCachedTile(tile))
    assertNull(TileCacheManager.getCachedGlyph(glyph))
  }

  @Test
  fun clearMapboxAmbientCacheRepliesWhenTheSdkAnswers() = assertNull(call("tilecache#clearMapboxAmbientCache"))

  @Test
  fun registerGlyphPatternServesGlyphs() {
    store(glyph)
    assertEquals("application/x-protobuf", send(glyph).httpResponse!!.result.value!!.headers["content-type"])
  }

  @Test
  fun unregisterGlyphPatternDropsIt() {
    call("tilecache#unregisterGlyphPattern", "name" to "fonts")
    assertNull(TileCacheManager.getGlyphConfigForUrl(glyph))
  }

  @Test
  fun setOfflineModeAnswersMissesEmpty() {
    call("tilecache#setOfflineMode", "offline" to true)
    assertTrue(CustomHttpServiceInterceptor.getInstance().isOfflineMode)
    // No tile was stored in this test, so offline the miss is answered with an empty body instead
    // of going to the network.
    assertEquals(0, send(tile).httpResponse!!.result.value!!.data.size)
  }

  @Test
  fun setOverlayCachePolicyReplacesThePolicy() {
    store(tile)
    // Online with serveCachedWhenOnline false, the stored copy is skipped.
    call("tilecache#setOverlayCachePolicy", "name" to "roads", "policy" to mapOf("serveCachedWhenOnline" to false))
    assertNotNull(send(tile).httpRequest)
  }

  @Test
  fun invalidateOverlayDropsItsTiles() {
    store(tile)
    call("tilecache#invalidateOverlay", "name" to "roads")
    assertNull(TileCacheManager.getCachedTile(tile))
  }

  @Test
  fun deleteTilesDropsTheGivenUrlsOnly() {
    val other = "https://tiles.test/roads/2.png"
    store(tile)
    store(other)
    call("tilecache#deleteTiles", "urls" to listOf(tile))
    assertNull(TileCacheManager.getCachedTile(tile))
    assertNotNull(TileCacheManager.getCachedTile(other))
  }

  @Test
  fun setVerboseLoggingSwitchesLogging() {
    call("tilecache#setVerboseLogging", "enabled" to true)
    assertTrue(TileCacheManager.verboseLogging)
    call("tilecache#setVerboseLogging", "enabled" to false)
    assertFalse(TileCacheManager.verboseLogging)
  }

  @Test
  fun errorAnswers() {
    assertEquals("notImplemented", call("tilecache#nothing"))
    // A missing name is rejected as INVALID_ARGUMENT, and so is a policy call without a policy.
    assertEquals("error:INVALID_ARGUMENT", call("tilecache#unregisterOverlay"))
    assertEquals("error:INVALID_ARGUMENT", call("tilecache#setOverlayCachePolicy", "name" to "roads"))
    // After detach the channel has no handler, so even a known method answers notImplemented.
    plugin.onDetachedFromEngine(binding)
    assertEquals("notImplemented", call("tilecache#clearCache"))
  }

  /**
   * Builds one event at time 0 with pointers numbered from 0, all at the origin.
   */
  private fun event(action: Int, pointers: Int) = MotionEvent.obtain(0, 0, action, pointers,
    Array(pointers) { MotionEvent.PointerProperties().apply { id = it } },
    Array(pointers) { MotionEvent.PointerCoords() }, 0, 0, 1f, 1f, 0, 0, 0, 0)

  @Test
  fun flutterMapViewDropsMovesWithAnotherPointerCount() {
    val view = FlutterMapView(RuntimeEnvironment.getApplication(), MapInitOptions(RuntimeEnvironment.getApplication()))
    assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1)))
    // After a one-pointer down, a two-pointer move is dropped and the next one-pointer move is
    // taken again.
    assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2)))
    assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 1)))
  }
}
