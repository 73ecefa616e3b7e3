/*
 * Callback pair for one result: onSuccess gets the response, and onFailure gets the error.
 */
package com.calnerel.network2;

public interface ResultListener {
    void onSuccess(Object response);

    void onFailure(Object error);
}
