/*
 * Wraps android.util.Log with one fixed tag per instance; create is the only way to get a Logger.
 */
package unified.vpn.sdk

import android.util.Log

class Logger private constructor(private val tag: String) {

    fun verbose(message: String) {
        Log.v(tag, message)
    }

    fun error(t: Throwable, message: String) {
        Log.e(tag, message, t)
    }

    companion object {
        fun create(tag: String) = Logger(tag)
    }
}
