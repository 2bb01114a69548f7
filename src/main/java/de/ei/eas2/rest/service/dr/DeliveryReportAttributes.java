/*
 * Lists the keys of a delivery report attribute map, plus nested names for the per-file keys, and
 * tests strings against either set.
 */
package de.ei.eas2.rest.service.dr;

import java.util.Arrays;

public enum DeliveryReportAttributes {

	TRANS_ID,
	CREATED,
	REPORTED,
	P_INT_ID,
	SUBJECT,
	DOC_ID,
	ORG_DOC_ID,
	STATUS,
	ERROR,
	DESCRIPTION,
	FILES,
	MDN;

	/**
	 * True only for an exact, case-sensitive name match; FILES and MDN never count, so "FILES"
	 * gives false.
	 */
	static boolean contains(final String value) {

		return Arrays.asList(values()).stream().filter(attribute -> attribute.name().equals(value) && attribute != FILES && attribute != MDN).count() > 0;
	}

	static boolean containsFileAttribute(final String value) {

		return Arrays.asList(FileAttributes.values()).stream().filter(attribute -> attribute.name().equals(value)).count() > 0;
	}

	public enum FileAttributes {

		FILENAME,
		AS2NAME
	}
}
