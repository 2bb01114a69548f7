/*
 * Builds an "EAS2_FILE_PICKED_UP" event for a send item and lists the picked-up files under
 * "EAS2_DATA_FILES". The insert flag follows whether the original doc ids were generated. Files
 * come from the item's multifile sub-items or, if it has none, from its transaction and data file.
 * Interface usage is added before prepareJSON runs last.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.db.Multifile;
import de.ei.eas2.threads.sender.item.MultifileSubItem;
import de.ei.eas2.threads.sender.item.SendItem;

class TTFilePickedUpEvent extends TTSendItemRelatedEvent {
	private static final long serialVersionUID = 1L;

	TTFilePickedUpEvent(SendItem sendItem) {
		super(sendItem);

		setInsertFlag(sendItem.orgDocIdsWasGenerated()); // insert only if the original doc ids were generated
		setType("EAS2_FILE_PICKED_UP");

		final ArrayNode items = new ObjectMapper().createArrayNode();
		final MultifileSubItem[] subItems = sendItem.getSubItems();

		// A non-null but empty sub-item array yields an empty file list, not the fallback item.
		if (subItems != null) {
			for (MultifileSubItem msi : subItems) {
				final ObjectNode item = new ObjectMapper().createObjectNode();
				final Multifile mf = msi.getMultifile();
				addGenericAttribute(item, "EAS2_DATA_VNAME", mf.getAs2name());
				addGenericAttribute(item, "EAS2_DATA_FILE_PATH", mf.getName());
				addGenericAttribute(item, "EAS2_DATA_CONTENT_TYPE", mf.getContType());
				items.add(item);
			}
		} else {
			// The fallback item takes its virtual name and content type from the transaction but
			// its path from the item's data file.
			final ObjectNode item = new ObjectMapper().createObjectNode();
			addGenericAttribute(item, "EAS2_DATA_VNAME", sendItem.getTransaction().getAs2Name());
			addGenericAttribute(item, "EAS2_DATA_FILE_PATH", sendItem.getDataFile().toString());
			addGenericAttribute(item, "EAS2_DATA_CONTENT_TYPE", sendItem.getTransaction().getContType());

			items.add(item);
		}

		addGenericAttribute("EAS2_DATA_FILES", items);

		addInterfaceUsageAsGenericAttributes(sendItem.getTransaction());

		prepareJSON();
	}
}
