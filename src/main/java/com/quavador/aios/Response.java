/*
 * Holds a request's result as raw bytes, optional text, or both; the String constructor keeps
 * default-charset bytes.
 */
package com.quavador.aios;

public class Response
{
    public byte[] data = null;
    public String text = null;
    
    public Response( String data )
    {
        this.data = data.getBytes();
    }
    
    public Response( byte[] data )
    {
        this.data = data;
    }
    
    public Response( byte[] data, String text )
    {
        this.data = data;
        this.text = text;
    }
}
