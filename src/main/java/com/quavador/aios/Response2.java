package com.quavador.aios;

public class Response2
{
    public byte[] data = null;
    public String text = null;
    
    /**
     * data must not be null; its bytes use the platform default charset.
     */
    public Response2( String data )
    {
        this.data = data.getBytes();
    }
    
    public Response2( byte[] data )
    {
        this.data = data;
    }
    
    public Response2( byte[] data, String text )
    {
        this.data = data;
        this.text = text;
    }
}
