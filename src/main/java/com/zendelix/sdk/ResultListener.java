package com.zendelix.sdk;

/**
 * Receives the result of an asynchronous SDK call; null when it failed.
 */
public interface ResultListener<T> {
    void onResult(T result);
}
