package com.zendelix.sdk.logging

import android.util.Log

/**
 * A logger that keeps its last messages, newest first, and passes each to the system log.
 */
public class StackedLogger : Logger {

    private val messages = ArrayDeque<String>()

    override fun d(tag: String, message: String) {
        synchronized(messages) {
            messages.addFirst("$tag: $message")
            if (messages.size > MAX_MESSAGES) messages.removeLast()
        }
        Log.d(tag, message)
    }

    private companion object {
        const val MAX_MESSAGES = 100
    }
}
