/*
 * Handles a dry-run receive command and acts as if a partner had sent files in. The command tokens
 * give the partner id, a base64 file name and subject, the dry-run flag, the content type, the AS2
 * ids and optional mail address lists. The socket then delivers a primary file and a counted list
 * of extra files, each acknowledged with "GOT FILE". A synthetic inbound transaction is stored,
 * all files are wrapped into one multipart/related MIME message, and that message is saved through
 * MessageSaver; the saved names go back onto the transaction. The client gets "DONE" or the error
 * description, and tracking events are queued.
 */
package de.ei.eas2.config.direct;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Receiver of dry-run messages.
 *  
 * 
 */
public class DryRunReceiver extends ConfigCommandRunner {

    public DryRunReceiver(IOHandler h, String command) 
    {
        super(h, command);
    }

    @Override
    public void run() 
    {
    	// len is reused for every file read, so after the loop it holds the size of the last file
    	// read, and that value is what DryRunTransaction stores as size.
    	int len;
        String pid = this.commandTokens[1];
        String filename = Helper.base64decode(this.commandTokens[2]);
        String subject = Helper.base64decode(this.commandTokens[3]);
        boolean dryRun = Boolean.parseBoolean(this.commandTokens[4]);
        String contentType = this.commandTokens[5];
        String as2From = this.commandTokens[6];
        String as2To = this.commandTokens[7];
        // Tokens 8 to 10 are optional; a shorter command leaves them null, which later skips the
        // matching SMTP address setter.
        String mailTo = this.commandTokens.length > 8 ? this.commandTokens[8] : null;
        String mailCc = this.commandTokens.length > 9 ? this.commandTokens[9] : null;
        String mailReplyTo = this.commandTokens.length > 10 ? this.commandTokens[10] : null;
        
        try {
            // The protocol order is a length as a decimal string, then that many bytes, then the
            // "GOT FILE" acknowledgement before the extra-file count is read.
            len = Integer.parseInt(this.h.readString());
            byte[] fileBytes = this.h.readFile(len);
            this.h.writeString("GOT FILE");
	        
			final List<String> moreFileNames = new ArrayList<>();
			final List<String> moreContentTypes = new ArrayList<>();
			final List<byte[]> moreFiles = new ArrayList<>();
	        // Each extra file arrives as a base64 name, a content type, a length and its bytes; a
	        // count of zero skips the loop.
	        final int additionalFileCount = this.h.readInteger();
	        for (int i = 0; i < additionalFileCount; ++i)
	        {
	        	moreFileNames.add(Helper.base64decode(this.h.readString()));
	        	moreContentTypes.add(this.h.readString());
	        	len = Integer.parseInt(this.h.readString());
	        	moreFiles.add(this.h.readFile(len));
	            this.h.writeString("GOT FILE");
	        }

			// The server id and doc id come before the transaction exists; a server without an id
			// throws IllegalArgumentException, which is not caught here, so no reply is written,
			// though the finally block still resets logging.
			final As2Server as2Server =
				this.db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(),
											eas2s.getLicenseManager().getMyPortNoHttp());
            Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
            String docId = this.db.getNextDocId(serverId);
            final Partner p = this.db.getPartner(pid);
            final Transaction transaction =
            	new DryRunTransaction(p, subject, dryRun, len, docId, contentType, as2From, as2To);
        	// The transaction is stored before processing and updated at the end with the outcome,
        	// so a record exists even when saving fails.
        	this.db.writeTransaction(transaction);
        	try
        	{
	            // Logging context is set per transaction and cleared in the outer finally on every
	            // exit path.
	            Logging.setTransactionParameter(transaction);

	            logger.info("performing dry-run for partner '{}'", transaction.getPid());
                
				// One Mimer is reused: setFileInfo must come before each process call, and the
				// body part is taken right after, before the next file overwrites it.
				final Mimer m = new Mimer();
				m.setFileInfo(new FileTypeCombo(filename, contentType));
				m.process(fileBytes);
				MimeBodyPart sendNextPart = m.getMimeBodyPartForDirectUsage();
				final MimeMultipart multiPart = new MimeMultipart("related");
				multiPart.addBodyPart(sendNextPart);
				for (int i = 0; i < moreFileNames.size(); ++i)
				{
					m.setFileInfo(new FileTypeCombo(moreFileNames.get(i),
													moreContentTypes.get(i)));
					m.process(moreFiles.get(i));
					sendNextPart = m.getMimeBodyPartForDirectUsage();
					multiPart.addBodyPart(sendNextPart);
				}
				// A null session is enough because the message is only built in memory and handed
				// to the saver.
				MimeMessage message = new MimeMessage((Session) null);
				message.setContent(multiPart);
				message.addHeader("Content-Type", "multipart/related");

				List<String> emailList;
				ReceivedMessageAttributes fileSaverMsgAttributes;
				// Partners marked SMTP_NO get plain attributes; any other value gets SMTP
				// attributes carrying the optional address lists.
				if (p.getSmtp() == Partner.SMTP_NO)
				{
		            fileSaverMsgAttributes = new ReceivedMessageAttributes();
				}
				else
				{
		            final ReceivedSmtpMessageAttributes smtpAttributes = new ReceivedSmtpMessageAttributes();

		            if (mailTo != null)
		            {
			            // Spaces are removed before splitting on commas, so "a, b" becomes the
			            // list [a, b].
			            emailList = List.of(mailTo.replaceAll(" ", "").split(","));
			            smtpAttributes.setToAddresses(emailList);
		            }

		            if (mailCc != null)
		            {
			            emailList = List.of(mailCc.replaceAll(" ", "").split(","));
			            smtpAttributes.setCcAddresses(emailList);
		            }

		            if (mailReplyTo != null)
		            {
			            emailList = List.of(mailReplyTo.replaceAll(" ", "").split(","));
			            smtpAttributes.setReplyToAddresses(emailList);
		            }
		
		            fileSaverMsgAttributes = smtpAttributes;
				}
				fileSaverMsgAttributes.setPartner(p);
				fileSaverMsgAttributes.setTransaction(transaction);
	            final MessageSaver messageSaver =
	            	new MessageSaver(fileSaverMsgAttributes, Optional.empty(), dryRun);
	            messageSaver.saveDataToFileSystem(message, Optional.empty());

	            // The code reads usedFileNames[0] before checking the length, so the saver must
	            // report at least one file.
	            MessageSaver.FileInfo[] usedFileNames = messageSaver.getUsedFileNames();
	            transaction.setName(usedFileNames[0].getPhysfile());
	            // With several files the transaction becomes a multifile record: its own name, AS2
	            // name and content type are cleared, old rows for its id are deleted, and one
	            // Multifile row is written per file, so three files give three rows.
	            if (usedFileNames.length > 1)
	            {
	            	transaction.setMultifile(1);
	        		transaction.setName("");
	            	transaction.setAs2Name(null);
	            	transaction.setContType(null);

	            	this.db.delMultifile(transaction.getId());
 
	            	for (MessageSaver.FileInfo fileInfo : usedFileNames)
	            	{
	            		final Multifile multi = new Multifile();
	            		
	            		multi.setTid(transaction.getId());
	            		multi.setName(fileInfo.getPhysfile());
	            		multi.setAs2name(fileInfo.getAs2name());
	            		multi.setContType(fileInfo.getContType());
	            		multi.setContId(fileInfo.getContId());
	            		multi.setSize(fileInfo.getFileSize());
	            		
	            		this.db.writeMultifile(multi);
	            	}
	            }
	            else
	            {
	            	// With a single file the name and AS2 name come straight from that one entry.
	            	transaction.setName(usedFileNames[0].getPhysfile());
	            	transaction.setAs2Name(usedFileNames[0].getAs2name());
	            }

    			// The file-delivered event is queued only when nothing above threw, because any
    			// exception jumps to the catch.
    			final TTEvent event =
    				TTEventFactory.createFileDeliveredEvent(transaction, p, usedFileNames);
    			TTHandler.queueEvent(event);
            }
				catch (Exception e)
			{
				// Processing failures become error 1 with the exception message; the transaction
				// is still updated and answered below.
				transaction.setError(1);
				transaction.setDescr(e.getMessage());
            }

            this.db.updateTransaction(transaction);

            if (transaction.getError() == 0) {
                this.h.writeString("DONE");
            } else {
                this.h.writeString(transaction.getDescr());
            }
            // The dry-run receive event is queued whether the transaction failed or not.
            final TTEvent event = TTEventFactory.createDryRunRcvEvent(transaction, p);
            TTHandler.queueEvent(event);
        } catch (IOException e) {
            throw new ConfigCommandRunner.CommandRunnerException(e);
        }
        finally
        {
            Logging.resetTransactionParameter();
        }
    }
    
    /**
     * Class that stubs Transaction for dry run metadata. 
     */
    private class DryRunTransaction extends Transaction {
    	
    	/**
    	 * AS2 ids are mirrored for an inbound message: as2To becomes our id and as2From the
    	 * partner's. Direction is "R", done and status are 1, and the doc id doubles as the
    	 * original doc id. The smtp flag is 1 for any non-zero partner value, and interface
    	 * settings are copied only when the secondary interface root is active.
    	 */
    	DryRunTransaction(Partner p, String subject, boolean dryrun, int len
    			, String docId, String contentType, String as2From, String as2To) {
	        setDryrun(dryrun ? 1 : 0);
	        setError(0);
	        setDone(1);
	        setStatus(1);
	        setSmtp(p.getSmtp() != 0 ? 1 : 0);
	        setPureHttp(p.getPurehttp());
	        setDescr("test transmission - initiated using dry-run feature");
	        setDir("R");
            setSignmdn(0);
            setMsgid(SendItem.generateMessageId(Optional.empty()));
            setDocid(docId);
            setOrgDocid(docId);
            setMic("none");
            setSize(len);
            setSubject(subject);
            setMyid(as2To);
            setHisid(as2From);
            setContType(contentType);
            setPid(p.getPid());
            if (PropertyReader.isSecondaryInterfaceRootActive())
            {
                setInterfaceRoot(p.getInterfaceRoot());
                setInterfaceUsage(p);
            }
    	}
    }
}
