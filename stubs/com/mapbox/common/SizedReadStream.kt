// Stand-in for the map SDK's com.mapbox.common.SizedReadStream. Each read writes from the start of
// the buffer's data and answers the number of bytes written, or an error.
package com.mapbox.common

import com.mapbox.bindgen.Expected

interface SizedReadStream {
    /** The total size in bytes, or null when unknown. */
    val totalSize: Long?

    fun isExhausted(): Boolean

    fun read(buffer: Buffer): Expected<String, Long>
}
