package com.quavador.service.http;

/**
 * http 请求返回基本方法
 * @param <T>
 */
public interface ResponseCallback<T> {
    /**
     * 开始请求
     */
    void onStart();

    /**
     * http 请求成功
     * @param t
     */
    void onSuccess(T t);

    /**
     * http  请求失败
     * @param message
     * @param errCode 错误码
     */
    void onError(String message, int errCode);

    /**
     * 请求结束
     */
    void onFinish();
}
