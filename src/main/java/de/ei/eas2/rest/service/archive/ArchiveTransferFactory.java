/*
 * Builds the jacars ArchiveTransfer that describes a received AS2 transaction for archiving.
 * Document and system ids are split out of the transaction's docid and orgDocid at the first '@'.
 * The processing time is the current time, and the original name is the last path segment of the
 * AS2 name. Only static helpers are offered, and the private constructor prevents instances.
 */
package de.ei.eas2.rest.service.archive;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DirectionDTO;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory for ArchiveTransfers
 */
public class ArchiveTransferFactory {

	private ArchiveTransferFactory() {
		// avoid initialization
	}

	public static ArchiveTransfer createArchiveTransferReceivedTransaction(@Nonnull final MessageSaver.FileInfo fileInfo,
																		   @Nonnull final Transaction transaction,
																		   @Nullable final Partner partner) {
		ArchiveTransfer.ArchiveTransferBuilder archiveTransferBuilder = new ArchiveTransfer.ArchiveTransferBuilder();

		// set direction
		archiveTransferBuilder.setDirection(DirectionDTO.RECEIVE);

		// set docId
		archiveTransferBuilder.setDocId(extractDocId(transaction.getDocid()));

		// set orgDocId
		archiveTransferBuilder.setOrgDocId(extractDocId(transaction.getOrgDocid()));

		// set sysId
		archiveTransferBuilder.setSysId(extractSysId(transaction.getDocid()));

		// set orgSysId
		archiveTransferBuilder.setOrgSysId(extractSysId(transaction.getOrgDocid()));

		// set procTime
		archiveTransferBuilder.setProcTime(new Date().getTime());

		// set senderId
		if (partner != null) archiveTransferBuilder.setSenderId(partner.getCustNo());
		// senderId is set only when a partner is known, while sender is always the transaction's
		// pid.
		archiveTransferBuilder.setSender(transaction.getPid());

		// set taId
		archiveTransferBuilder.setTaId(transaction.getId());

		// set virtual name
		archiveTransferBuilder.setVirtualName(transaction.getName());


		// set archive
		archiveTransferBuilder.setArchive(PropertyReader.getJacarsArchive());

		// set msgId as transaction id
		archiveTransferBuilder.setMsgId(String.valueOf(transaction.getId()));

		// set orgName
		archiveTransferBuilder.setOrgName(extractLastPartOfPath(transaction.getAs2Name() != null ? transaction.getAs2Name() : fileInfo.getAs2name()));

		return archiveTransferBuilder.build();
	}

	private static String extractLastPartOfPath(String path) {
		if (path == null) return null;
		// Keeps the text after the last slash, so "in/dir/file.edi" gives "file.edi" and a
		// trailing slash yields an empty string.
		return path.contains("/") ? path.substring(path.lastIndexOf("/") + 1) : path;
	}

	private static String extractDocId(String docId) {
		return splitDocId(docId, 0);
	}

	private static String extractSysId(String docId) {
		return splitDocId(docId, 1);
	}

	private static String splitDocId(String docId, int x) {
		// Splits at the first '@' only: "123@SYS" gives "123" for index 0 and "SYS" for index 1,
		// and "1@2@3" gives "1" and "2@3". Without an '@', both extractors return the whole input,
		// and null stays null because trimToEmpty guards the check.
		if (StringUtils.trimToEmpty(docId).contains("@")) return docId.split("@", 2)[x];
		return docId;
	}
}
