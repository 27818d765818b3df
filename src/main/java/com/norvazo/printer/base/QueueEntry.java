package com.norvazo.printer.base;

/**
 * An entry of a port's command queue.
 */
public final class QueueEntry {

	public final Object payload;

	/**
	 * Transport.write always queues a CommandBlock here as the payload.
	 */
	public QueueEntry(Object payload) {
		this.payload = payload;
	}
}
