/*
 * Builds Content-Id values unique per generator from a random UUID and a counter.
 */
package de.ei.eas2.mime;

import java.util.UUID;

/**
 * Generates a unique Content-Id
 *
 */
public class ContentIdGenerator {

	private UUID uuid = UUID.randomUUID();
	private int index = 0;
	
	public String getNextContentId() {
		return "body-part-" + (index++) + "@" + uuid;
	}
	
}
