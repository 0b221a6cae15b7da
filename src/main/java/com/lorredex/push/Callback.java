/*
 * Reports an asynchronous result, or the Throwable that stopped it.
 */
package com.lorredex.push;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable e);
}
