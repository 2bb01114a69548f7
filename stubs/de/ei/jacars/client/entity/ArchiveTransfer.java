/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * the metadata sent with a document to the archive (see DocumentDTORestServiceImpl for the wire
 * format). Built with ArchiveTransferBuilder.
 */
package de.ei.jacars.client.entity;

public class ArchiveTransfer {

    private DirectionDTO direction;
    private String docId;
    private String orgDocId;
    private String sysId;
    private String orgSysId;
    private long procTime;
    private String senderId;
    private String sender;
    private long taId;
    private String virtualName;
    private String archive;
    private String msgId;
    private String orgName;

    public DirectionDTO getDirection() {
        return direction;
    }

    public String getDocId() {
        return docId;
    }

    public String getOrgDocId() {
        return orgDocId;
    }

    public String getSysId() {
        return sysId;
    }

    public String getOrgSysId() {
        return orgSysId;
    }

    /**
     * @return The processing time in milliseconds since the epoch
     */
    public long getProcTime() {
        return procTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSender() {
        return sender;
    }

    public long getTaId() {
        return taId;
    }

    public String getVirtualName() {
        return virtualName;
    }

    public String getArchive() {
        return archive;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getOrgName() {
        return orgName;
    }

    /**
     * Collects the values of an ArchiveTransfer; build() returns a new one holding them.
     */
    public static class ArchiveTransferBuilder {

        private final ArchiveTransfer values = new ArchiveTransfer();

        public ArchiveTransferBuilder setDirection(DirectionDTO direction) {
            values.direction = direction;
            return this;
        }

        public ArchiveTransferBuilder setDocId(String docId) {
            values.docId = docId;
            return this;
        }

        public ArchiveTransferBuilder setOrgDocId(String orgDocId) {
            values.orgDocId = orgDocId;
            return this;
        }

        public ArchiveTransferBuilder setSysId(String sysId) {
            values.sysId = sysId;
            return this;
        }

        public ArchiveTransferBuilder setOrgSysId(String orgSysId) {
            values.orgSysId = orgSysId;
            return this;
        }

        public ArchiveTransferBuilder setProcTime(long procTime) {
            values.procTime = procTime;
            return this;
        }

        public ArchiveTransferBuilder setSenderId(String senderId) {
            values.senderId = senderId;
            return this;
        }

        public ArchiveTransferBuilder setSender(String sender) {
            values.sender = sender;
            return this;
        }

        public ArchiveTransferBuilder setTaId(long taId) {
            values.taId = taId;
            return this;
        }

        public ArchiveTransferBuilder setVirtualName(String virtualName) {
            values.virtualName = virtualName;
            return this;
        }

        public ArchiveTransferBuilder setArchive(String archive) {
            values.archive = archive;
            return this;
        }

        public ArchiveTransferBuilder setMsgId(String msgId) {
            values.msgId = msgId;
            return this;
        }

        public ArchiveTransferBuilder setOrgName(String orgName) {
            values.orgName = orgName;
            return this;
        }

        public ArchiveTransfer build() {
            ArchiveTransfer t = new ArchiveTransfer();
            t.direction = values.direction;
            t.docId = values.docId;
            t.orgDocId = values.orgDocId;
            t.sysId = values.sysId;
            t.orgSysId = values.orgSysId;
            t.procTime = values.procTime;
            t.senderId = values.senderId;
            t.sender = values.sender;
            t.taId = values.taId;
            t.virtualName = values.virtualName;
            t.archive = values.archive;
            t.msgId = values.msgId;
            t.orgName = values.orgName;
            return t;
        }
    }
}
