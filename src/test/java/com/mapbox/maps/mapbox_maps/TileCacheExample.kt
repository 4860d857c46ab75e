/*
 * Prints a walk-through of the tile cache plugin against a MockWebServer, playing both the Flutter
 * engine and the map SDK's HTTP service. It registers overlays and a glyph pattern over the
 * channel, then fetches tiles through the installed interceptor. It falls back to OkHttp only when
 * the interceptor hands the request back, and feeds each network answer into onResponse as the SDK
 * would. It then fetches an uncached tile offline, drains the calls posted to Dart, deletes and
 * clears tiles and makes two failing calls. It ends with four touch events on a FlutterMapView.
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
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter engine and the map SDK's HTTP service around the tile cache plugin. */
@RunWith(RobolectricTestRunner::class)
class TileCacheExample {
  private val messenger = BinaryMessenger()

  private fun call(method: String, vararg args: Pair<String, Any?>) {
    messenger.send(MapboxMapsPlugin.CHANNEL, MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
      override fun success(result: Any?) = println("$method -> success($result)")
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode: $errorMessage")
      override fun notImplemented() = println("$method -> not implemented")
    })
  }

  /** What the map SDK does for one request: the interceptor first, the network only if it hands the request back. */
  private fun fetch(url: String) {
    // Set only once the plugin is attached, which run does before the first fetch.
    val interceptor = HttpServiceFactory.interceptor!!
    val answer = CompletableFuture<HttpRequestOrResponse>()
    interceptor.onRequest(HttpRequest(url, hashMapOf("user-agent" to "MapSDK")), answer::complete)
    // A null request means the interceptor answered the request itself.
    val request = answer.get().httpRequest
    if (request == null) {
      val data = answer.get().httpResponse!!.result.value!!
      println("GET $url -> answered by the interceptor: ${data.code}, ${String(data.data)}, ${data.headers}")
      return
    }
    // Copies the headers of the request handed back, so the printout shows what the interceptor
    // made of the MapSDK user-agent.
    val network = Request.Builder().url(url).apply { request.headers.forEach { (k, v) -> header(k, v) } }.build()
    OkHttpClient().newCall(network).execute().use { response ->
      val data = HttpResponseData(hashMapOf("cache-control" to (response.header("Cache-Control") ?: "")), response.code, response.body!!.bytes())
      interceptor.onResponse(HttpResponse(1, request, ExpectedFactory.createValue(data))) {}
      println("GET $url -> from the network (user-agent '${request.headers["user-agent"]}'): ${data.code}, ${String(data.data)}")
    }
  }

  @Test
  fun run() {
    val server = MockWebServer()
    // The server answers in queue order with tile-0, tile-1 and tile-2, each allowing 3600 s.
    repeat(3) { server.enqueue(MockResponse().setBody("tile-$it").addHeader("Cache-Control", "max-age=3600")) }
    MapboxMapsPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    messenger.onInvoke = { _, call -> println("to Dart: ${call.method} ${call.arguments}") }
    call("tilecache#setCacheBasePath", "path" to Files.createTempDirectory("tiles").toString())
    call("tilecache#registerOverlay", "name" to "roads", "urlPattern" to "/roads/")
    // Weather gets a 60 s max-age, while roads keeps the default policy.
    call("tilecache#registerOverlay", "name" to "weather", "urlPattern" to "/weather/", "policy" to mapOf("maxAgeMs" to 60_000))
    call("tilecache#registerGlyphPattern", "name" to "fonts", "urlPattern" to "/fonts/")
    val road = server.url("/roads/1/2/3.png").toString()
    fetch(road)
    // The same URL again shows whether the stored copy is served instead of the next queued body.
    fetch(road)
    fetch(server.url("/weather/1/2/3.png").toString())
    call("tilecache#setOfflineMode", "offline" to true)
    // This tile is offline and was never stored, so the interceptor answers it without the
    // network.
    fetch(server.url("/roads/9/9/9.png").toString())
    // Runs the tile-access calls posted toward Dart so they get printed.
    shadowOf(Looper.getMainLooper()).idle()
    call("tilecache#deleteTiles", "urls" to listOf(road))
    call("tilecache#clearCache")
    // With no name an error is printed; the unknown method after it prints not implemented.
    call("tilecache#unregisterOverlay")
    call("tilecache#unknown")
    server.shutdown()

    val view = FlutterMapView(RuntimeEnvironment.getApplication(), MapInitOptions(RuntimeEnvironment.getApplication()))
    // Down, a one-pointer move, a two-pointer move, then up; the printout shows which events reach
    // the map view.
    for ((action, pointers) in listOf(MotionEvent.ACTION_DOWN to 1, MotionEvent.ACTION_MOVE to 1, MotionEvent.ACTION_MOVE to 2, MotionEvent.ACTION_UP to 1)) {
      val event = MotionEvent.obtain(0, 0, action, pointers, Array(pointers) { MotionEvent.PointerProperties().apply { id = it } },
        Array(pointers) { MotionEvent.PointerCoords() }, 0, 0, 1f, 1f, 0, 0, 0, 0)
      println("${MotionEvent.actionToString(action)} with $pointers pointer(s) -> ${if (view.onTouchEvent(event)) "to MapView" else "dropped"}")
    }
  }
}
