// Stand-in for the map SDK's HTTP service hooks (com.mapbox.common). The SDK's HTTP service calls
// the installed interceptor before each request and after each response; the host (a test or an
// example) plays that service through HttpServiceFactory.interceptor.
package com.mapbox.common

fun interface HttpServiceInterceptorRequestContinuation {
    fun run(requestOrResponse: HttpRequestOrResponse)
}

fun interface HttpServiceInterceptorResponseContinuation {
    fun run(response: HttpResponse)
}

interface HttpServiceInterceptorInterface {
    fun onRequest(request: HttpRequest, continuation: HttpServiceInterceptorRequestContinuation)

    fun onResponse(response: HttpResponse, continuation: HttpServiceInterceptorResponseContinuation)
}

object HttpServiceFactory {
    @Volatile
    var interceptor: HttpServiceInterceptorInterface? = null
        private set

    fun setHttpServiceInterceptor(interceptor: HttpServiceInterceptorInterface?) {
        this.interceptor = interceptor
    }
}
