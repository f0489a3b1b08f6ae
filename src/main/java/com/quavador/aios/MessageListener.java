/*
 * Callback interface receiving one message as a String per call.
 */
package com.quavador.aios;

public interface MessageListener
{
    public void onMessage( String message );
}
