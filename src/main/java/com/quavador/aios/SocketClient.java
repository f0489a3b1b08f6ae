/*
 * Client for a framed message protocol over a non-blocking SocketChannel, waiting on a Selector
 * whenever the channel is not ready. connect must succeed first, since it creates the selector,
 * the shared buffer and the log builder the other methods use. Each part is sent as its decimal
 * length, CRLF, its bytes and CRLF, and an empty line ends the message: parts "response" and "ok"
 * become 8 CRLF response CRLF 2 CRLF ok CRLF CRLF. Reads and writes share one buffer and one
 * selection key, so calls must not overlap.
 */
package com.quavador.aios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;

class SocketClient
{
	// Buffer
    private ByteBuffer buffer;
    
    private StringBuilder logBuilder;
     
    // SelectionKey
    private SelectionKey selectionKey;
    
    // Socket 通道
    private SocketChannel channel;
    
    // Socket 连接状态（是否已经连接）
    private boolean connected = false;
    
    /**
     * CRLF ends each length line and each payload, and on its own ends a message.
     */
    private byte[] lineBreak = "\r\n".getBytes();
    
    // 所属哪个类
    private String name;
    
    // Selector
    private Selector selector;
    
    private int bufferSize;
    
    /**
     * A null name becomes "????" and a non-positive size becomes 8192 bytes.
     */
    public SocketClient(String name, int bufferSize) {
        this.name = name == null ? "????" : name;
        this.bufferSize = bufferSize <= 0 ? 8192 : bufferSize;
    }
    
    // 打印日志
	private void logMessage( char ch, MessageBuilder message )
    {
        // Keepalive pings and acks, and VAD speech, volume and pcm publishes, count as
        // high-frequency: they log only at level 1, at verbose under hfLogTag, while other
        // messages log at level 2 or lower under logTag.
        boolean isHighFrequency = false;
        if ( message.size() == 1
            && ( message.getText(0).equals("keepalive") || message.getText(0).equals("keepalive-ack") ))
        {
            isHighFrequency = true;
        }
                
        // 判断VAD的日志
        if (message.size() > 2)
        {
            String first = message.getText(0);
            String second = message.getText(1);

            if(first.equals("publish") 
            		&& ( second.equals("vad.speech") 
            				|| second.equals("vad.volume")
            				|| second.endsWith("pcm")
            				)) {
            	isHighFrequency = true;
            }
        }

        // 日志级别：详细
        if((isHighFrequency && BusClient.logLevel == 1)
        		// 普通
                || (!isHighFrequency && BusClient.logLevel <= 2)) {
        	
        	StringBuilder builder = logBuilder;
            builder.delete( 0, builder.length() );
            
            builder.append( name ).append( "\t" ).append( ch ).append( "\t" );
            for ( int i = 0; i < message.size(); ++i ) {
            	
            	byte[] word = message.getPart( i );
            	 // Parts over 200 bytes are shown by size only, so a 3200-byte audio chunk appears
            	 // as ...#3200.
            	 builder.append( word.length > 200 ? "...#" + word.length : new String(word) ).append( " " );
            }

            if(isHighFrequency) {
            	Logger.verbose(BusClient.hfLogTag, builder.toString());
            } else {
            	Logger.debug(BusClient.logTag, builder.toString());            	
            }
            
            builder.delete( 0, builder.length() );
        }
        
    }
    
    /**
     * Reads exactly length bytes in chunks no larger than the buffer, with the limit set to the
     * chunk so nothing past the part leaves the socket; 20000 bytes with an 8192-byte buffer take
     * chunks of 8192, 8192 and 3616.
     */
    private byte[] readBytes( int length ) throws IOException
    {
        if ( length < 0 ) {
            throw new IOException( "invalid length " + length );
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( Math.min( length, buffer.capacity() ) );
        
        while ( length > 0 )
        {
            int readCount = length > buffer.capacity() ? buffer.capacity() : length;
            buffer.clear();
            buffer.limit( readCount );

            for ( ;; )
            {
                if ( channel.read( buffer ) == -1 ) {
                    throw new IOException( "EOF" );
                }
                if ( buffer.position() == readCount ) {
                    break;
                }
                // A partial read waits until the channel is readable again; EOF at any point
                // throws.
                waitReadable(-1);
            }
            
            buffer.flip();
            byte[] chunk = new byte[readCount];
            buffer.get( chunk );
            bytes.write( chunk, 0, readCount );
            length -= readCount;
        }
        
        buffer.clear();
        
        return bytes.toByteArray();
    }
    
    /**
     * Reads one byte per call so nothing beyond the line feed is consumed, then drops the last two
     * bytes as CRLF: "12" CRLF leaves position 4 and returns "12". A line longer than the buffer
     * makes limit() throw IllegalArgumentException.
     */
    private String readLine() throws IOException
    {
        buffer.clear();

        for ( ;; ) {
            buffer.limit( buffer.position() + 1 );
            int readCount = channel.read( buffer );
            
            if ( readCount == -1 ) {
                throw new IOException( "EOF" );
            }
            
            else if ( readCount == 0 ){
                waitReadable(-1);
            }
            
            else if ( buffer.get( buffer.position() - 1 ) == 10 )
            {
                byte[] line = new byte[buffer.position() - 2];
                buffer.flip();
                buffer.get( line );
                buffer.clear();
                
                return new String( line );
            }
        }
    }
    
    /**
     * Each length line is followed by its payload and that payload's CRLF, which the second
     * readLine consumes and discards; an empty line ends the message. A non-numeric length line
     * throws NumberFormatException.
     */
    public MessageBuilder readMessage() throws IOException
    {
        MessageBuilder message = new MessageBuilder();
        
        for ( ;; ) {

            String line = readLine();

            if ( line.length() == 0 ) {
                break;
            }
            
            int length = Integer.parseInt( line );
            
            message.addParts( readBytes( length ) );
            
            readLine();
        }
        
        if ( BusClient.logLevel <= 2 )
            logMessage( '>', message );
        
        return message;
    }
    
    public void writeMessage( MessageBuilder message ) throws IOException
    {
        // Clearing first drops any bytes an earlier unflushed writeBytes call left in the buffer.
        buffer.clear();

        for ( int i = 0; i < message.size(); ++i ) {

        	byte[] part = message.getPart( i );
            
            writeBytes( String.valueOf( part.length ).getBytes(), false );
            writeBytes( lineBreak, false );
            writeBytes( part, false );
            writeBytes( lineBreak, false );
        }

        // Only the closing line break flushes, so a message goes out in as few buffer-sized writes
        // as its length allows.
        writeBytes( lineBreak, true );
        
        if ( BusClient.logLevel <= 2 )
            logMessage( '<', message );
    }

    public void connect( String address ) throws IOException,TimeoutException
    {
        // address must be host:port; without a colon tokens[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        String[] tokens = address.split(":");
        String host = tokens[0];
        int port = Integer.parseInt(tokens[1]);
    	
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.socket().setKeepAlive(true);
        channel.socket().setTcpNoDelay(true);
        channel.socket().setReuseAddress(true);
        channel.socket().setSoTimeout(3000);
        
        selector = Selector.open();
        
        // A non-blocking connect can finish at once; otherwise it waits up to 3000 ms for the
        // connect event and completes it with finishConnect.
        connected = channel.connect(new InetSocketAddress(host, port));
        selectionKey = channel.register(selector, SelectionKey.OP_CONNECT);
        if (!connected) {
            selector.select( 3000 );
            if ( selectionKey.isValid() && selectionKey.isConnectable() && channel.finishConnect() )
            {
                connected = true;
            }
        }
        
        if (!connected) {
        	throw new IOException( "not available" );
        }
        
        buffer = ByteBuffer.allocate( bufferSize );
        
        logBuilder = new StringBuilder();
    }
    
    /**
     * Copies bytes into the buffer, using allCount - length as the source offset, and drains the
     * buffer each time it fills; with 100 bytes already buffered in 8192, writing 10000 sends 8192
     * and leaves 1908 buffered.
     */
    public void writeBytes( byte[] bytes, boolean flush ) throws IOException
    {
        int allCount = bytes.length;
        int length = bytes.length;

        while ( length > 0 )
        {
            int count = length > buffer.remaining() ? buffer.remaining() : length;
            
            buffer.put( bytes, allCount - length, count );

            if ( !buffer.hasRemaining() )
            {
                buffer.flip();

                while ( buffer.hasRemaining() )
                {
                    waitWritable(-1);
                    
                    channel.write( buffer );
                }
                
                buffer.clear();
            }
            
            length -= count;
        }
        
        // With flush false, bytes may stay in the buffer until a later flush.
        if ( flush )
        {
            buffer.flip();
            while ( buffer.hasRemaining() )
            {
                waitWritable(-1);
                channel.write( buffer );
            }
            
            buffer.clear();
        }
    }
    
    /**
     * Sets the key's interest to reading only, then waits: 0 polls, -1 blocks until ready or
     * wakeup(), any other value is a timeout in milliseconds. Removing the key from the selected
     * set lets the next select report fresh readiness.
     */
    public boolean waitReadable( long time ) throws IOException
    {
    	
        selectionKey.interestOps(SelectionKey.OP_READ);
        
        int count = 0;
        
        if ( time == 0 )
        {
            count = selector.selectNow();
        }

        else if ( time == -1 )
        {
            count = selector.select(0);            
        }

        else
        {
            count = selector.select(time);
        }
        
        if ( count > 0 ) {
            selector.selectedKeys().remove( selectionKey );
        }
        
        return count > 0;
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Same wait rules as waitReadable, but for writability.
     */
    public boolean waitWritable( long time ) throws IOException
    {
    	selectionKey.interestOps(SelectionKey.OP_WRITE);
        
        int count = 0;

        if ( time == 0 ) {
            count = selector.selectNow();
        }
        
        else if ( time == -1 ) {
            count = selector.select( 0 );
        }
        
        else {
            count = selector.select( time );
        }

        if ( count > 0 ) {
            selector.selectedKeys().remove( selectionKey );
        }

        return count > 0;
    }
    
    /**
     * Non-blocking check for readable data, leaving the interest set to reading.
     */
    public boolean pollReadable() throws IOException
    {
        selectionKey.interestOps( SelectionKey.OP_READ );
        int count = selector.selectNow();

        if ( count > 0 ) {
            selector.selectedKeys().remove( selectionKey );
        }

        return count > 0;
    }
    
    /**
     * Makes a blocked select return early, so waitReadable or waitWritable then returns false.
     */
    public void wakeup() {
        selector.wakeup();
    }

    /**
     * Closes the channel, then the selector, skipping null fields and ignoring errors.
     */
    public void close()
    {
        try
        {
            if ( channel != null ) {
                channel.close();
            }

            if ( selector != null ) {
            	selector.close();
            }
        }
        catch ( RuntimeException ignored ) {
        }
        catch ( IOException ignored ) {}
    }
}
