/*
 * Creates tracking events through one static method per event kind, each guarded by
 * TTHandler.isTtHandlerRunning(). When the handler runs, the matching event class is built, which
 * reads the transaction, partner and configuration and renders its JSON; otherwise a TTNullEvent
 * is returned and none of that work happens. Each method returns a new object in both branches, so
 * callers never receive null and can handle the result the same way whether tracking is active or
 * not. The running state is checked only at creation time.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.in.TransactionReceiveAttributes;
import de.ei.eas2.rest.service.out.TransactionSendAttribute;
import de.ei.eas2.rest.service.out.mdn.TransactionMdnDocument;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;

import java.util.Map;

public class TTEventFactory {

    //-----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================
    public static TTEvent createMsgRcvEvent(Transaction t, Partner p) {
        // An event created while the handler runs stays a real event even if the handler stops
        // before it is sent.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTMsgRcvEvent(t, p);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createArchiveEvent(Transaction t, Partner p, MessageSaver.FileInfo fileInfo) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTFileArchivedEvent(t, p, fileInfo);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createMdnRcvEvent(Transaction t, Partner p, String disposition, String origmsgid) {
        // The MDN disposition and original message id are handed straight to the event constructor
        // along with the transaction and partner.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTMdnRcvEvent(t, p, disposition, origmsgid);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createFileDeliveredEvent(Transaction t, Partner p, MessageSaver.FileInfo[] usedFileNames) {
        // The array of saved file infos goes to the event as it is, without checking for null or
        // empty.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTFileDeliveredEvent(t, p, usedFileNames);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createMsgSndEvent(SendItem sendItem) {
        // Send-side events are built from the send item alone, without a separate transaction or
        // partner argument.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTMsgSndEvent(sendItem);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createFilePickedUpEvent(SendItem sendItem) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTFilePickedUpEvent(sendItem);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createRestApiRcvEvent(Map<TransactionReceiveAttributes, Object> transactionRecvAttributes) {
        // The REST receive and send events take a map of attribute values keyed by an enum instead
        // of a transaction object.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTRestApiRcvEvent(transactionRecvAttributes);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createRestApiSndEvent(Map<TransactionSendAttribute, Object> transactionSendAttributes) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTRestApiSndEvent(transactionSendAttributes);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createRestApiSndMdnEvent(TransactionMdnDocument transactionMdnDocument) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTRestApiSndMdnEvent(transactionMdnDocument);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createReleaseTransEvent(Transaction t) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTReleaseTransEvent(t);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createStopTransEvent(Transaction t) {
        if (TTHandler.isTtHandlerRunning()) {
            return new TTStopTransEvent(t);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createDryRunRcvEvent(Transaction t, Partner p) {
        // The dry-run variant renders its JSON with the insert flag set to "false".
        if (TTHandler.isTtHandlerRunning()) {
            return new TTDryRunRcvEvent(t, p);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createMsgReparseEvent(Transaction t, Partner p) {
        // The reparse event takes the same transaction and partner arguments as the receive event.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTMsgReparseEvent(t, p);
        } else {
            return new TTNullEvent();
        }
    }

    //=================================================================================================================
    public static TTEvent createDeliveredDrNotRequestedEvent(Transaction t) {
        // No partner is passed, so this event never carries a customerId or partner-dependent
        // data.
        if (TTHandler.isTtHandlerRunning()) {
            return new TTDeliveredDrNotRequestedEvent(t);
        } else {
            return new TTNullEvent();
        }
    }

} // class TTEventFactory
