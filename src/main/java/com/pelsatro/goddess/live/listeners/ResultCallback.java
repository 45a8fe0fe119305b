/*
 * Receives an operation's outcome: an exception, a typed result, or a message.
 */
package com.pelsatro.goddess.live.listeners;

public interface ResultCallback<T> {
    void onError(Exception e);
    void onSuccess(T result);
    void onMessage(String message);
}
