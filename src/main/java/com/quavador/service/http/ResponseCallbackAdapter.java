/*
 * Base callback with empty onStart and onFinish that passes success and error on to two abstract
 * handlers, so subclasses implement only those two.
 */
package com.quavador.service.http;

public abstract class ResponseCallbackAdapter<T> implements ResponseCallback<T> {
    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(T t) {
        handleSuccess(t);
    }

    @Override
    public void onError(String message, int errCode) {
        handleError(message, errCode);
    }

    @Override
    public void onFinish() {

    }

    protected abstract void handleSuccess(T t);

    protected abstract void handleError(String message, int errCode);

}
