package com.quavador.aios;

/**
 * request returns a Response and send returns nothing; both may throw any Exception.
 */
public interface RequestHandler
{
    public void send( String first, byte[]... third ) throws Exception;
    public Response request( String first, byte[]... third ) throws Exception;
}
