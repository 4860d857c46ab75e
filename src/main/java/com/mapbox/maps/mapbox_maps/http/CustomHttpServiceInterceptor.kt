package com.mapbox.maps.mapbox_maps.http

import android.util.Log
import com.mapbox.bindgen.ExpectedFactory
import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpRequestOrResponse
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpResponseData
import com.mapbox.common.HttpServiceFactory
import com.mapbox.common.HttpServiceInterceptorInterface
import com.mapbox.common.HttpServiceInterceptorRequestContinuation
import com.mapbox.common.HttpServiceInterceptorResponseContinuation
import java.io.File
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Custom HTTP service interceptor for Mapbox Maps SDK.
 *
 * Provides tile caching and custom header injection for HTTP requests
 * from the native Mapbox SDK.
 *
 * Features:
 * - Policy-based tile and glyph caching via [onRequest]/[onResponse]
 * - Custom headers (e.g., custom user-agent) via provider
 * - Offline mode routing (return empty on cache miss)
 */
class CustomHttpServiceInterceptor : HttpServiceInterceptorInterface {
    companion object {
        private const val TAG = "TileCache"

        /**
         * One shared instance. register() mutates it, so calling getInstance() earlier returns the
         * same object that is later installed.
         */
        private var instance: CustomHttpServiceInterceptor? = null

        fun getInstance(): CustomHttpServiceInterceptor {
            if (instance == null) {
                instance = CustomHttpServiceInterceptor()
            }
            return instance!!
        }

        /**
         * Register this interceptor with the HttpServiceFactory.
         * Call this once during plugin initialization.
         */
        fun register(
            pluginVersion: String,
            styleHeadersProvider: ((String) -> Map<String, String>?)?
        ) {
            val inst = getInstance()
            inst.pluginVersion = pluginVersion
            inst.styleHeadersProvider = styleHeadersProvider

            // Version and provider are set before installing, so the first intercepted request
            // already sees them.
            HttpServiceFactory.setHttpServiceInterceptor(inst)
        }
    }

    private var pluginVersion: String? = null
    private var styleHeadersProvider: ((String) -> Map<String, String>?)? = null
    private val customHeaders = mutableMapOf<String, String>()

    /**
     * Whether the app is in offline mode. When true, matching tile and glyph
     * requests are answered from the cache, or with an empty response on a miss.
     */
    var isOfflineMode: Boolean = false

    /**
     * Called before Mapbox makes an HTTP request.
     * We intercept to:
     * 1. Check cache for tiles and glyphs (return cached if available)
     * 2. Self-fetch overlay tiles whose policy caps the max-age
     * 3. Add custom headers for network requests
     */
    override fun onRequest(
        request: HttpRequest,
        continuation: HttpServiceInterceptorRequestContinuation
    ) {
        // Try to serve from cache before making network request
        val cachedResponse = tryGetCachedResponse(request)
        if (cachedResponse != null) {
            continuation.run(cachedResponse)
            return
        }

        // Self-fetch for matching overlay URLs with a max-age policy: we fetch
        // the tile bytes ourselves, cap Cache-Control max-age to the policy
        // value, write the response to our cache, and return a synthesized
        // HttpResponse to Mapbox.
        val url = request.url
        val overlayConfig = TileCacheManager.getOverlayConfigForUrl(url)
        // A null maxAgeMs means no self-fetch. Reaching here means the cache did not serve the
        // request.
        if (overlayConfig != null && overlayConfig.policy.enabled && overlayConfig.policy.maxAgeMs != null) {
            selfFetchWithCappedCacheControl(
                request = request,
                overlayName = overlayConfig.overlayName,
                policySec = overlayConfig.policy.maxAgeMs / 1000,
                continuation = continuation
            )
            // The continuation is resolved asynchronously by the self-fetch, so it must not also
            // run here.
            return
        }

        // No cached response — add custom headers and proceed with network request
        val existingHeaders = HashMap<String, String>(request.headers)

        // Add custom style headers from provider (dynamic)
        styleHeadersProvider?.invoke(request.url)?.let { headers ->
            existingHeaders.putAll(headers)
        }

        // Add plugin version to user-agent
        pluginVersion?.let { version ->
            val ua = existingHeaders["user-agent"] + " Flutter Plugin/" + version
            // Header keys are matched in lowercase only. The result is "<existing user-agent>
            // Flutter Plugin/<version>".
            existingHeaders["user-agent"] = ua
        }

        // Add any static custom headers
        existingHeaders.putAll(customHeaders)

        val requestBuilder = request.toBuilder()
        requestBuilder.headers(existingHeaders)
        val requestWithHeaders = requestBuilder.build()
        continuation.run(HttpRequestOrResponse(requestWithHeaders))
    }

    /**
     * Called after Mapbox receives an HTTP response.
     * Writes responses matching a cache policy to the tile cache
     * so subsequent requests can be served locally.
     */
    override fun onResponse(
        response: HttpResponse,
        continuation: HttpServiceInterceptorResponseContinuation
    ) {
        // Forward to Mapbox first, then write to cache
        continuation.run(response)
        try {
            // An error result has no HttpResponseData, so the safe cast yields null and nothing is
            // written.
            val responseData = response.result.value as? HttpResponseData
            if (responseData != null) {
                TileCacheManager.writeFromResponseIfMatching(
                    response.request.url,
                    responseData.code,
                    responseData.data,
                    responseData.headers
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "write cache hook failed: $e")
        }
    }

    /**
     * Set custom headers that should be added to all HTTP requests.
     */
    fun setCustomHeaders(headers: Map<String, String>) {
        // Replaces the whole set rather than merging.
        customHeaders.clear()
        customHeaders.putAll(headers)
    }

    /**
     * Try to get a cached response for the request.
     * Checks both tile and glyph caches, applies policy-based freshness.
     */
    private fun tryGetCachedResponse(request: HttpRequest): HttpRequestOrResponse? {
        val url = request.url

        // Try tile cache
        val overlayConfig = TileCacheManager.getOverlayConfigForUrl(url)
        // The tile cache is checked before the glyph cache. A URL matching both is served from
        // tiles when possible.
        if (overlayConfig != null) {
            val tilePath = TileCacheManager.getCachedTilePath(url)
            val cachedResponse = decideCachedResponse(
                request, "tile", overlayConfig.overlayName,
                overlayConfig.policy, tilePath
            ) { TileCacheManager.getCachedTile(url) }
            if (cachedResponse != null) return cachedResponse
        }

        // Try glyph cache
        val glyphConfig = TileCacheManager.getGlyphConfigForUrl(url)
        if (glyphConfig != null) {
            val glyphPath = TileCacheManager.getCachedGlyphPath(url)
            val cachedResponse = decideCachedResponse(
                request, "glyph", glyphConfig.overlayName,
                glyphConfig.policy, glyphPath
            ) { TileCacheManager.getCachedGlyph(url) }
            if (cachedResponse != null) return cachedResponse
        }

        return null
    }

    /**
     * Decide whether a cached tile/glyph should serve, should fall through
     * to the network, or should return an empty offline response. Verbose
     * logging emits the freshness fields (ageMs, effectiveMaxAgeMs, mtime,
     * fresh, exists).
     */
    private fun decideCachedResponse(
        request: HttpRequest,
        type: String,
        overlayName: String,
        policy: TileCacheManager.TileCachePolicy,
        path: String?,
        readBytes: () -> ByteArray?
    ): HttpRequestOrResponse? {
        // Disabled policy + online: fall through (don't even log).
        if (!policy.enabled && !isOfflineMode) return null

        // Reached with a disabled policy only in offline mode, so cached bytes can still be
        // served, or an empty response returned on a miss.
        val cachedBytes: ByteArray? = readBytes()
        val isCacheHit = cachedBytes != null

        // Freshness from the file's mtime and the effective max-age
        // (policy, optionally combined with the HTTP sidecar value).
        val ageMs: Long?
        val isFresh: Boolean
        val effectiveMaxAgeMs: Long?
        if (path == null) {
            if (TileCacheManager.verboseLogging) {
                Log.d(TAG, "FRESHNESS: path=null \u2192 fresh=true | $overlayName")
            }
            ageMs = null
            isFresh = true
            effectiveMaxAgeMs = null
        } else {
            // File.lastModified() returns 0 for a missing file, so a null `path` and a missing
            // file are handled differently: the missing file's age becomes the current epoch time
            // in ms, which exceeds any non-null max-age.
            val file = File(path)
            val mtime = file.lastModified()
            val age = System.currentTimeMillis() - mtime
            ageMs = age
            val httpMaxAgeMs = if (policy.respectHttpCacheControl) TileCacheManager.readSidecar(path) else null
            val maxAge = TileCacheManager.combineMaxAge(policy.maxAgeMs, httpMaxAgeMs, policy.respectHttpCacheControl)
            effectiveMaxAgeMs = maxAge
            // A null max-age means no expiry. The bound is inclusive, so a file whose age equals
            // the max-age still counts as fresh.
            isFresh = maxAge == null || age <= maxAge
            if (isCacheHit && TileCacheManager.verboseLogging) {
                val shortUrl = request.url.substringAfterLast("/2dtiles/").substringBefore("?")
                Log.d(TAG, "FRESHNESS: ageMs=$age effectiveMaxAgeMs=$maxAge " +
                    "policyMs=${policy.maxAgeMs} httpMs=$httpMaxAgeMs mtime=$mtime " +
                    "fresh=$isFresh " +
                    "exists=${file.exists()} | $overlayName | $shortUrl")
            }
        }

        val decision = CacheDecision.decide(
            isCacheHit,
            isFresh,
            isOfflineMode,
            policy.serveCachedWhenOnline,
            ageMs,
            effectiveMaxAgeMs
        )

        return when (decision) {
            CacheDecision.SERVE_CACHED -> {
                // Synthesize Cache-Control max-age from the policy for the served copy.
                val maxAgeSec = synthesizedMaxAgeSec(policy)
                if (TileCacheManager.verboseLogging && policy.suppressBackgroundRevalidation) {
                    val shortUrl = request.url.substringAfterLast("/2dtiles/").substringBefore("?")
                    Log.d(TAG, "CACHE FRESH-SUPPRESS ($type, maxAge=${maxAgeSec}s to suppress revalidation): " +
                        "ageMs=$ageMs | $overlayName | $shortUrl")
                }
                // `!!` throws if the decision is SERVE_CACHED without a cache hit.
                val response = createCachedResponse(request, cachedBytes!!, type, maxAgeSec)
                // Only copies actually served with a known path are reported as accessed.
                if (path != null) TileCacheManager.dispatchOnTileAccessed(path)
                response
            }
            CacheDecision.SERVE_STALE -> {
                // Stale but within grace — serve from disk.
                val maxAgeSec = synthesizedMaxAgeSec(policy)
                if (TileCacheManager.verboseLogging) {
                    val shortUrl = request.url.substringAfterLast("/2dtiles/").substringBefore("?")
                    Log.d(TAG, "CACHE STALE-GRACE ($type, serving within grace, maxAge=${maxAgeSec}s): " +
                        "ageMs=$ageMs maxAgeMs=$effectiveMaxAgeMs | $overlayName | $shortUrl")
                }
                val response = createCachedResponse(request, cachedBytes!!, "$type-stale", maxAgeSec)
                if (path != null) TileCacheManager.dispatchOnTileAccessed(path)
                response
            }
            CacheDecision.OFFLINE_EMPTY -> {
                if (TileCacheManager.verboseLogging) {
                    Log.d(TAG, "CACHE MISS ($type), OFFLINE BLOCK: ${request.url}")
                }
                // Short synthesized max-age (1s) on the empty response so
                // it isn't kept as a long-lived cache entry.
                createCachedResponse(request, ByteArray(0), "$type-offline-empty", 1L)
            }
            CacheDecision.BYPASS -> {
                if (TileCacheManager.verboseLogging) {
                    Log.d(TAG, "CACHE BYPASS ($type, online + opted-out): ${request.url}")
                }
                null
            }
            CacheDecision.PASSTHROUGH -> {
                if (TileCacheManager.verboseLogging) {
                    if (!isCacheHit) {
                        Log.d(TAG, "CACHE MISS ($type, cold): ${request.url}")
                    } else {
                        // Stale-and-online: pass through to network. Mapbox
                        // will re-fetch and write a fresh copy via onResponse.
                        Log.d(TAG, "CACHE STALE ($type, refetch from network): ${request.url}")
                    }
                }
                // Returning null makes tryGetCachedResponse try the glyph cache next, and then
                // onRequest continues to the network.
                null  // Pass through to network
            }
        }
    }

    /**
     * Self-fetch path: fetch the URL ourselves via our own OkHttpClient,
     * rewrite Cache-Control to cap max-age to the policy value, write the
     * response to our cache, and resolve Mapbox's request with the capped
     * response.
     *
     * Routing: on success, continue with our synthesized `HttpResponse`;
     * on error or oversize body, continue with the ORIGINAL request so
     * Mapbox's own pipeline runs as a fallback.
     */
    private fun selfFetchWithCappedCacheControl(
        request: HttpRequest,
        overlayName: String,
        policySec: Long,
        continuation: HttpServiceInterceptorRequestContinuation
    ) {
        val url = request.url

        // Coalesce concurrent requests for the same URL — first request fetches,
        // others attach their continuations and receive the same result.
        if (!TileCacheManager.registerInFlight(url, continuation)) {
            return  // Another request is in flight; this continuation will be called with the result
        }

        val shortUrl = url.substringAfterLast("/2dtiles/").substringBefore("?")
        if (TileCacheManager.verboseLogging) {
            Log.d(TAG, "[SelfFetch] START overlay=$overlayName policySec=$policySec | $shortUrl")
        }

        // Build OkHttp request preserving Mapbox's headers plus our custom
        // headers; empty values are skipped.
        val headers = HashMap<String, String>(request.headers)
        // Static custom headers override Mapbox's on equal keys. The style header provider and the
        // user-agent suffix are not applied on this path.
        headers.putAll(customHeaders)
        val okRequest = Request.Builder().url(url).apply {
            headers.forEach { (name, value) ->
                if (!value.isNullOrEmpty()) header(name, value)
            }
        }.build()
        val startNs = System.nanoTime()

        TileCacheManager.selfFetchClient.newCall(okRequest)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val elapsedMs = (System.nanoTime() - startNs) / 1_000_000
                    Log.w(TAG, "[SelfFetch] FAILED: ${e.message} (${elapsedMs}ms) | $shortUrl")
                    // On every exit, this callback and onResponse below call completeInFlight
                    // exactly once. Failure paths hand back the original request, so every waiter
                    // falls back to Mapbox's own networking.
                    TileCacheManager.completeInFlight(url, HttpRequestOrResponse(request))
                }

                override fun onResponse(call: Call, response: Response) {
                    // `use` closes the response, and with it the body, on every return path.
                    response.use {
                        val elapsedMs = (System.nanoTime() - startNs) / 1_000_000
                        val body = response.body

                        if (body == null) {
                            Log.w(TAG, "[SelfFetch] FAILED: no body (${elapsedMs}ms) | $shortUrl")
                            TileCacheManager.completeInFlight(url, HttpRequestOrResponse(request))
                            return
                        }

                        // Hard cap on response body size (4 MiB) so a
                        // misbehaving host can't OOM us.
                        val contentLength = body.contentLength()
                        // contentLength() is -1 when the length is unknown, so this check passes.
                        // The post-read size check below covers that case. 4_194_304 is 4 × 1024 ×
                        // 1024.
                        if (contentLength > 4_194_304L) {
                            Log.w(TAG, "[SelfFetch] BODY TOO LARGE: $contentLength bytes > 4194304 | $shortUrl")
                            TileCacheManager.completeInFlight(url, HttpRequestOrResponse(request))
                            return
                        }
                        // A read that fails mid-stream would escape to OkHttp, which then calls
                        // neither callback again, so it goes to onFailure above.
                        val bodyBytes = try {
                            body.bytes()
                        } catch (e: IOException) {
                            onFailure(call, e)
                            return
                        }
                        if (bodyBytes.size > 4_194_304L) {
                            Log.w(TAG, "[SelfFetch] BODY TOO LARGE (post-read): ${bodyBytes.size} bytes | $shortUrl")
                            TileCacheManager.completeInFlight(url, HttpRequestOrResponse(request))
                            return
                        }

                        // Capture the upstream Cache-Control.
                        val originalCc = response.header("Cache-Control")
                            ?: response.header("cache-control")
                            ?: "NONE"

                        if (TileCacheManager.verboseLogging) {
                            Log.d(TAG, "[SelfFetch] OK: ${bodyBytes.size}B ${elapsedMs}ms " +
                                "status=${response.code} originalCC='$originalCc' " +
                                "-> max-age=$policySec | $shortUrl")
                        }

                        // Lowercase all response header names (locale-independent).
                        val responseHeaders = HashMap<String, String>()
                        for (name in response.headers.names()) {
                            // header(name) returns the last value of a repeated header. Names that
                            // differ only by case collapse into one lowercase key.
                            responseHeaders[name.lowercase(Locale.ROOT)] = response.header(name) ?: ""
                        }
                        // Cap max-age to the policy value and mark the
                        // response as coming from the tile cache.
                        responseHeaders["cache-control"] = "max-age=$policySec"
                        // Overwrites any upstream values for these two keys after lowercasing.
                        responseHeaders["x-mapsdk-tilecache-source"] = "1"

                        // Write to disk with the ORIGINAL upstream
                        // Cache-Control rather than the capped one.
                        val diskHeaders = HashMap<String, String>(responseHeaders)
                        if (originalCc != "NONE") {
                            diskHeaders["cache-control"] = originalCc
                        }
                        // Called for any status code; writeFromResponseIfMatching decides whether
                        // anything is stored.
                        TileCacheManager.writeFromResponseIfMatching(
                            url, response.code, bodyBytes, diskHeaders
                        )

                        // Build the capped HttpResponse to hand back to Mapbox.
                        val result = ExpectedFactory.createValue(
                            HttpResponseData(responseHeaders, response.code, bodyBytes)
                        )
                        val synthesized = HttpResponse(
                            System.currentTimeMillis(),
                            request,
                            result
                        )
                        // Resolve all waiting requests with the synthesized response.
                        TileCacheManager.completeInFlight(url, HttpRequestOrResponse(synthesized))
                    }
                }
            })
    }

    /**
     * Cache-Control `max-age` (in seconds) to synthesize for cached
     * responses: the policy max-age, but at least one second.
     */
    private fun synthesizedMaxAgeSec(policy: TileCacheManager.TileCachePolicy): Long {
        // `maxAgeMs` null → 1 s, 1500 ms → 1 s, 600_000 ms → 600 s.
        return ((policy.maxAgeMs ?: 0L) / 1000L).coerceAtLeast(1L)
    }

    /**
     * Create a synthesized HTTP response from cached data.
     *
     * The response carries a `Cache-Control: max-age=<maxAgeSec>`
     * header so Mapbox's cache treats it as cacheable within the
     * max-age window. Content-type is derived from the URL extension,
     * or sniffed from the leading bytes.
     */
    private fun createCachedResponse(
        request: HttpRequest,
        cachedBytes: ByteArray,
        type: String,
        maxAgeSec: Long
    ): HttpRequestOrResponse {
        if (TileCacheManager.verboseLogging) {
            Log.d(TAG, "CACHE HIT ($type, ${cachedBytes.size} bytes): ${request.url}")
        }

        val headers = HashMap<String, String>()
        val urlLower = request.url.lowercase().substringBefore("?")
        when {
            // Order matters. `contains("pbf")` matches "pbf" anywhere in the path and is tested
            // first, so it wins over the later extension checks.
            urlLower.endsWith(".pbf") || urlLower.contains("pbf") ->
                headers["content-type"] = "application/x-protobuf"
            urlLower.endsWith(".mvt") ->
                headers["content-type"] = "application/vnd.mapbox-vector-tile"
            urlLower.endsWith(".png") ->
                headers["content-type"] = "image/png"
            urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") ->
                headers["content-type"] = "image/jpeg"
            urlLower.endsWith(".webp") ->
                headers["content-type"] = "image/webp"
            // Sniffing runs only when no extension matched. If neither matches, no content-type
            // header is set.
            cachedBytes.size >= 2 -> {
                // Sniff the image format from the magic bytes.
                val first = cachedBytes[0].toInt() and 0xff
                val second = cachedBytes[1].toInt() and 0xff
                when {
                    first == 0xFF && second == 0xD8 ->
                        headers["content-type"] = "image/jpeg"
                    first == 0x89 && second == 0x50 ->
                        headers["content-type"] = "image/png"
                    first == 0x52 && second == 0x49 ->
                        headers["content-type"] = "image/webp"
                }
            }
        }

        // Cache-Control max-age lets Mapbox's cache absorb
        // re-accesses within the window.
        headers["cache-control"] = "max-age="+maxAgeSec
        // Mark the response as served from the tile cache.
        headers["x-mapsdk-tilecache-source"] = "1"

        val responseData = HttpResponseData(
            headers,
            200,
            cachedBytes
        )

        val result = ExpectedFactory.createValue(responseData)
        val response = HttpResponse(
            System.currentTimeMillis(),
            request,
            result
        )

        return HttpRequestOrResponse(response)
    }

}
