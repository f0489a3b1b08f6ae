/*
 * Creates elements of E; PriorityMessageQueue calls it for each emergency stop token.
 */
package com.quavador.aios.storage;

public interface ElementFactory<E> {
	public E create();
}
