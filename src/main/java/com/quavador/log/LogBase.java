/*
 * Base class that shares the platform line separator with log subclasses.
 */
package com.quavador.log;

public abstract class LogBase {
    protected static final String lineSeparator = System.getProperty("line.separator");
}
