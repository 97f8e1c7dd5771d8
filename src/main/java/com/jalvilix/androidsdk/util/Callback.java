/*
 * A one-method hook; HttpFetcher's asynchronous fetch hands its result to one.
 */
package com.jalvilix.androidsdk.util;

/**
 * A piece of work handed to another part (a fetch, a timer, a wait), called with its input.
 */
public interface Callback {
    Object call(Object args);
}
