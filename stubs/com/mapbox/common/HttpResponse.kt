// Stand-in for the map SDK's com.mapbox.common HTTP response types.
package com.mapbox.common

import com.mapbox.bindgen.Expected

class HttpResponseData(val headers: HashMap<String, String>, val code: Int, val data: ByteArray)

class HttpResponse(val requestId: Long, val request: HttpRequest, val result: Expected<String, HttpResponseData>)

/** Either the request to send on or the response that answers it. */
class HttpRequestOrResponse private constructor(val httpRequest: HttpRequest?, val httpResponse: HttpResponse?) {
    constructor(request: HttpRequest) : this(request, null)

    constructor(response: HttpResponse) : this(null, response)
}
