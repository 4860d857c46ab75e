package com.mapbox.maps.mapbox_maps.http

/**
 * Pure decision logic for cache-first serve behaviour.
 */
internal enum class CacheDecision {
  /** Fresh cached file exists and may be served — serve immediately. */
  SERVE_CACHED,

  /** Cached file exists but is stale — serve it (offline, or online within the grace period). */
  SERVE_STALE,

  /** No cache + offline mode. */
  OFFLINE_EMPTY,

  /** Fresh cache exists but cached entries are not reused online. */
  BYPASS,

  /** No applicable rule — go to network. */
  PASSTHROUGH;

  companion object {
    private const val GRACE_PERIOD_MS = 30_000L // grace cap for longer TTLs
    private const val SHORT_TTL_GRACE_FRACTION = 0.25

    /**
     * Decide how to handle a request.
     *
     * @param hit         whether a cache entry exists
     * @param fresh       whether the cached file is within its TTL
     * @param isOffline   offline mode flag
     * @param reuseOnline whether cached entries may be served while online
     * @param ageMs       age of the cached file in ms (for grace period)
     * @param maxAgeMs    max age in ms (for grace period)
     */
    fun decide(
      hit: Boolean,
      fresh: Boolean,
      isOffline: Boolean,
      reuseOnline: Boolean,
      ageMs: Long? = null,
      maxAgeMs: Long? = null,
    ): CacheDecision = when {
      // Cache hit + fresh + (offline or reuse online) → serve from cache
      hit && fresh && (isOffline || reuseOnline) -> SERVE_CACHED

      // Cache hit + offline + stale → serve rather than fail
      hit && !fresh && isOffline -> SERVE_STALE

      // Cache hit + online + stale → grace period, then passthrough
      hit && !fresh && !isOffline && reuseOnline -> {
        // Without a known age and a positive TTL there is no grace window, so a stale entry goes
        // to the network.
        if (ageMs != null && maxAgeMs != null && maxAgeMs > 0) {
          // TTLs up to 30 s get a quarter of the TTL as grace, longer ones a flat 30 s. A maxAge
          // of 20000 allows 5000, and 600000 allows 30000.
          val grace = if (maxAgeMs <= GRACE_PERIOD_MS) {
            (maxAgeMs * SHORT_TTL_GRACE_FRACTION).toLong()
          } else {
            GRACE_PERIOD_MS
          }
          // The bound is inclusive. With maxAge 20000, an entry aged exactly 25000 is still
          // served.
          if (ageMs <= maxAgeMs + grace) SERVE_STALE else PASSTHROUGH
        } else {
          PASSTHROUGH
        }
      }

      // No cache + offline → offline empty
      !hit && isOffline -> OFFLINE_EMPTY

      // Cache hit + fresh + no online reuse → bypass
      hit && fresh && !reuseOnline -> BYPASS

      // Otherwise → passthrough
      else -> PASSTHROUGH
    }
  }
}
