/*
 * Builds an "EAS2_FILE_DELIVERED" event with the insert flag set. Delivered files are listed in
 * the "EAS2_DATA_FILES" array, and the transaction's interface usage is added before prepareJSON
 * runs last.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTFileDeliveredEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTFileDeliveredEvent(Transaction t, Partner p, MessageSaver.FileInfo usedFileNames[]) {
		super(t, p);

		setInsertFlag(true);
		setType("EAS2_FILE_DELIVERED");

		final ArrayNode items = new ObjectMapper().createArrayNode();
		// With two or more FileInfo entries, each becomes its own item that includes the content
		// id. With one or none, a single item is built from the transaction instead, so the values
		// of a lone FileInfo are not used.
		if (usedFileNames.length > 1) {
			for (MessageSaver.FileInfo fi : usedFileNames) { 
				final ObjectNode item = new ObjectMapper().createObjectNode();
				addGenericAttribute(item, "EAS2_DATA_VNAME", fi.getAs2name());
				addGenericAttribute(item, "EAS2_DATA_FILE_PATH", fi.getPhysfile().toString());
				addGenericAttribute(item, "EAS2_DATA_CONTENT_TYPE", fi.getContType());
				addGenericAttribute(item, "EAS2_DATA_CONTENT_ID", fi.getContId());

				items.add(item);
			}
		} else {
			final ObjectNode item = new ObjectMapper().createObjectNode();
			addGenericAttribute(item, "EAS2_DATA_VNAME", t.getAs2Name());
			addGenericAttribute(item, "EAS2_DATA_FILE_PATH", t.getName());
			addGenericAttribute(item, "EAS2_DATA_CONTENT_TYPE", t.getContType());

			items.add(item);
		}
		addGenericAttribute("EAS2_DATA_FILES", items);

		addInterfaceUsageAsGenericAttributes(t);

		prepareJSON();
	}
}
