/*
 * Runnable bound to a BusClient whose run method does nothing.
 */
package com.quavador.aios;

class IdleTask implements Runnable
{
	final BusClient owner;
	
    IdleTask( BusClient client )
    {
        super();
        owner = client;
    }
    
	@Override
	public void run() {
	}
}
