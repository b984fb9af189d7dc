package com.zendelix.sdk

import okhttp3.Request

/**
 * Changes an SDK request before it is sent.
 */
public fun interface RequestDelegate {
    public fun rewrite(request: Request): Request
}
