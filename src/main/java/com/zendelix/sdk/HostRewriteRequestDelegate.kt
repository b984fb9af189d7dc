package com.zendelix.sdk

import okhttp3.Request

/**
 * Sends requests to another host, keeping scheme, port, path and query.
 */
public class HostRewriteRequestDelegate(private val hostname: String) : RequestDelegate {

    override fun rewrite(request: Request): Request =
        request.newBuilder().url(request.url.newBuilder().host(hostname).build()).build()
}
