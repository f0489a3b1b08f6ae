package com.quavador.aios;

/**
 * Runnable whose run method is empty; running it has no effect.
 */
class IdleTask implements Runnable
{
	final BusClient owner;
	
    IdleTask( BusClient opType )
    {
        super();
        owner = opType;
    }
    
	@Override
	public void run() {
	}
}
