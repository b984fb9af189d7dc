package com.zendelix.sdk.logging

import android.util.Log

/**
 * A logger that keeps its last messages, newest first, and passes each to the system log.
 */
public class StackedLogger : Logger {

    private val messages = ArrayDeque<String>()

    override fun d(tag: String, message: String) {
        keep("$tag: $message")
        Log.d(tag, message)
    }

    override fun e(tag: String, message: String) {
        keep("E $tag: $message")
        Log.e(tag, message)
    }

    override fun isLogEnabled(): Boolean = Log.isLoggable(LOG_TAG, Log.DEBUG)

    private fun keep(line: String) {
        synchronized(messages) {
            messages.addFirst(line)
            if (messages.size > MAX_MESSAGES) messages.removeLast()
        }
    }

    private companion object {
        const val MAX_MESSAGES = 100
        const val LOG_TAG = "OASDK"
    }
}
