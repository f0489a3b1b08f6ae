/*
 * Routes log lines to android.util.Log when that class can be loaded, and to standard output
 * otherwise. The static block looks up the v, d, i, w and e methods once by reflection. Each
 * public level method hands its Method to print, which invokes it statically or, when the lookup
 * left it null, prints only the message without the tag. Every failure, in lookup or in the call,
 * is swallowed.
 */
package com.quavador.aios;

import java.lang.reflect.Method;

class Logger {
	
    private static Method verboseMethod = null;
    private static Method debugMethod = null;
    private static Method infoMethod = null;
    private static Method warnMethod = null;
    private static Method errorMethod = null;
    
    static
    {
        try
        {
            Class logClass = Class.forName( "android.util.Log" );
            if ( logClass != null )
            {
                verboseMethod = logClass.getMethod( "v", String.class, String.class );
                debugMethod = logClass.getMethod( "d", String.class, String.class );
                infoMethod = logClass.getMethod( "i", String.class, String.class );
                warnMethod = logClass.getMethod( "w", String.class, String.class );
                errorMethod = logClass.getMethod( "e", String.class, String.class );
            }
        }
        catch ( Exception ignored ) {}
    }
    
    public static void verbose( String tag, String msg ) {
        print( verboseMethod, tag, msg );
    }
    
    public static void print( Method method, String tag, String msg )
    {
	    try
	    {
	        if ( method != null )
	        {
	        	// At log level 1 the line gets a seconds prefix from System.nanoTime, so
	        	// 12345678900000 ns prints as roughly 12345.679 followed by a tab.
	        	if(BusClient.logLevel == 1) {
	        		 method.invoke( null, tag, System.nanoTime() / 1000000000f + "\t" + msg );	        		
	        	} else {
	        		method.invoke( null, tag, msg );	        		
	        	}
	        }
	        else
	        {
	            System.out.println( msg );
	        }
	    }
	    catch ( Exception ignored ) {}
    }
    
    public static void debug(String tag, String msg) {
    	print(debugMethod, tag, msg);
    }
    
    public static void info(String tag, String msg) {
    	print(infoMethod, tag, msg);
    }
    
    public static void warn(String tag, String msg) {
    	print(warnMethod, tag, msg);
    }
    
    public static void error(String tag, String msg) {
    	print(errorMethod, tag, msg);
    }
}
