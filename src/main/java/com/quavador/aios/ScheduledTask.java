/*
 * Pairs a Runnable with its run time and a sequence number for tie ordering.
 */
package com.quavador.aios;

class ScheduledTask
{
    long time = 0;
    long sequence = 0;
    Runnable task;
    
    public ScheduledTask( long sequence, Runnable task, long time )
    {
        this.sequence = sequence;
        this.task = task;
        this.time = time;
    }
}
