/*
 * Worker thread that runs one request per round for a BusClient. Each round sends the request's
 * part 1 as the path and parts 2 onward as payload through the handler, stores the result in
 * owner.response, hands the owner's pollTask to owner.schedule and then waits on itself until
 * notified.
 */
package com.quavador.aios;

class RequestThread extends Thread
{
	final BusClient owner;
	
    RequestHandler handler = null;
    MessageBuilder request = null;
    
    RequestThread( BusClient client, MessageBuilder request, RequestHandler handler )
    {
        super();
        owner = client;
        
        this.handler = handler;
        this.request = request;
    }
    
    public void setRequest( MessageBuilder request )
    {
        this.request = request;
    }
    
	@Override
    public void run()
    {
        for ( ;; )
        {
            synchronized ( this )
            {
                try
                {
                    try
                    {
                        owner.response = handler.request( request.getText( 1 ), request.getParts( 2, request.size() ) );
                    }
                    catch ( Exception e )
                    {
                        // A failed request is answered with its error, as any other.
                        e.printStackTrace();
                        owner.response = new Response( null, e.toString() );
                    }
                    
					Logger.error(BusClient.logTag,"test result:" + owner.response + "");
                    owner.schedule( owner.pollTask, 0 );
                    // wait releases this thread's monitor so another thread can notify it; unless
                    // setRequest swapped in a new request first, the next round sends the previous
                    // one again.
                    wait();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
