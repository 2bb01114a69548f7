/*
 * Event subclass with no constructor, type or attributes of its own.
 */
package de.ei.eas2.threads.tt;

class TTNullEvent extends TTEvent {
	private static final long serialVersionUID = 1L;
}
