// Stand-in for Flutter's method channels (io.flutter.plugin.common). The engine's codec and
// thread hops are left out: BinaryMessenger hands the host's calls to the handler set for a
// channel's name, and the plugin's calls to the host's listener.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

open class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Receives each call that a plugin invokes on a channel, by channel name. */
    var onInvoke: ((String, MethodCall) -> Unit)? = null

    /** The host's side: sends a call to the channel's handler, or answers not-implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.onInvoke?.invoke(name, MethodCall(method, arguments))
    }
}
