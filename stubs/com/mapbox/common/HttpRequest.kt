// Stand-in for the map SDK's com.mapbox.common.HttpRequest: a URL and its headers.
package com.mapbox.common

class HttpRequest(val url: String, val headers: HashMap<String, String>) {
    fun toBuilder() = Builder().url(url).headers(headers)

    class Builder {
        private var url = ""
        private var headers = HashMap<String, String>()

        fun url(url: String) = apply { this.url = url }

        fun headers(headers: HashMap<String, String>) = apply { this.headers = HashMap(headers) }

        fun build() = HttpRequest(url, headers)
    }
}
