package com.quavador.aios;

/**
 * request returns a Response and send returns nothing; both may throw any Exception.
 */
public interface RequestHandler
{
    public void send( String topic, byte[]... parts ) throws Exception;
    public Response request( String path, byte[]... parts ) throws Exception;
}
