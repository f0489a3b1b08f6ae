/*
 * Collects a message as an ordered list of byte-array parts, the unit SocketClient frames on the
 * wire. The add methods return the builder for chaining and turn null entries into empty arrays,
 * so every stored part is non-null; strings use the platform default charset.
 */
package com.quavador.aios;

import java.util.ArrayList;
import java.util.List;

public class MessageBuilder
{
    ArrayList<byte[]> parts = new ArrayList<byte[]>();
    
    public int size()
    {
        return parts.size();
    }
    
    public MessageBuilder addStringList( List<String> strings )
    {
        for ( String string : strings )
        {
            parts.add( string == null ? "".getBytes() : string.getBytes() );
        }
        
        return this;
    }
    
    public MessageBuilder addStrings( String... strings )
    {
        for ( String string : strings )
        {
            parts.add( string == null ? "".getBytes() : string.getBytes() );
        }
        
        return this;
    }
    
    public MessageBuilder addParts( byte[]... parts )
    {
        for ( byte[] part : parts )
        {
            this.parts.add( part == null ? "".getBytes() : part );
        }
        
        return this;
    }
    
    public byte[] getPart( int index )
    {
        // Indexes past the end give null, but negative ones throw.
        return index >= parts.size() ? null : parts.get( index );
    }
    
    public byte[][] getParts( int start, int end )
    {
        // Half-open range: with four parts, getParts(2, 4) returns parts 2 and 3.
        return parts.subList( start, end ).toArray( new byte[0][] );
    }
    
    public String getText( int index )
    {
        return index >= parts.size() ? null : new String( parts.get( index ) );
    }
    
}
