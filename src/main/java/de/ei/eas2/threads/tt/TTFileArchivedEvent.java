/*
 * Builds an "EAS2_ARCHIVE" event for one archived file, with the insert flag set. The file's name,
 * path, content type and content id go into a single item of the "EAS2_DATA_FILES" array. The
 * archive id and fixed archive markers become top-level attributes, and the transaction's
 * interface usage is added before prepareJSON runs last.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTFileArchivedEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	
	TTFileArchivedEvent(Transaction t, Partner p, MessageSaver.FileInfo fileInfo) {
		super(t, p);

		setInsertFlag(true);
		setType("EAS2_ARCHIVE");

		final ArrayNode items = new ObjectMapper().createArrayNode();
		final ObjectNode item = new ObjectMapper().createObjectNode();
		addGenericAttribute(item, "EAS2_DATA_VNAME", fileInfo.getAs2name());
		addGenericAttribute(item, "EAS2_DATA_FILE_PATH", fileInfo.getPhysfile().toString());
		addGenericAttribute(item, "EAS2_DATA_CONTENT_TYPE", fileInfo.getContType());
		addGenericAttribute(item, "EAS2_DATA_CONTENT_ID", fileInfo.getContId());

		addArchiveInfos(fileInfo);

		items.add(item);
		addGenericAttribute("EAS2_DATA_FILES", items);

		addInterfaceUsageAsGenericAttributes(t);

		prepareJSON();
	}

	/**
	 * These attributes go on the event itself, not on the file item; only ARCHIVE_ID varies, taken
	 * from fileInfo.
	 */
	private void addArchiveInfos(MessageSaver.FileInfo fileInfo) {
		addGenericAttribute("ARCHIVE_AUTO", "true");
		addGenericAttribute("ARCHIVE", "edi");
		addGenericAttribute("ARCHIVE_ID", fileInfo.getArchiveId());
		addGenericAttribute("ARCHIVE_POINT", "Communication");
	}
}
