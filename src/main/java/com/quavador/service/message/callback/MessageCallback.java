package com.quavador.service.message.callback;

/**
 * Has no methods. MessageProcessor keeps one as its listener.
 */
public interface MessageCallback {

}
