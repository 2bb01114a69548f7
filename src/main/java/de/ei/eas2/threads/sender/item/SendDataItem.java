package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/*
 * SendDataItem.java - outgoing data transfer item
 */
public class SendDataItem extends SendItem {

    /*
     * connect version is running in full multiprovider mode
     */
    private static final boolean connectVersionIsRunningInFullMultiProviderMode =
            PropertyReader.isConnectVersion() &&
            InterfaceLogic.isFullMultiProviderModeForSend();

    /**
     * constructor for new data file to process
     *
     * @param db  database connection
     * @param f   data file
     * @param realFilepath  real filename
     * @param providerId  provider id overriding the pid, may be null
     */
    protected SendDataItem(Database db, Path f, final Path realFilepath, String providerId) {
        super(db);

        // Lets the finally block tell the cluster case apart, since it skips writing the
        // transaction only then.
        boolean clusterModeSynchronisationExceptionDetected = false;
        try {
            try {
                createNewSendTransaction(f, realFilepath);
            }
            catch( NoSuchFileException e) {
                // In the cluster edition a vanished file is taken as another node having picked it
                // up, not as an error.
                if( eas2s.isClusterEdition() ) {
                    throw new ClusterNodeSynchronisationException(e);
                }
                else {
                    throw e;
                }
            }

            // set the pid from the filename (i.e. the directory)
            String pid = f.getParent().toFile().getName();
            transaction.setPid(pid);

            // if a path id has been delivered during a  provider interface call this will be
            // the pid for the transaction (similiar to the transaction type, an override option for
            // connect version)
            if( providerId != null ) {
                // A provider id given by the caller overrides the pid taken from the parent
                // directory name.
                transaction.setPid(providerId);
            }

            // get a new document id
            String docId = db.getNextDocId(serverId);
            transaction.setDocid(docId);
            transaction.setOrgDocid(docId);
            // Marks that the original document id was issued here.
            orgDocIdGenerated = true;

            // set new logging context key from transaction
            Logging.setTransactionParameter(transaction);

            //get sndPermission as send Object
            this.waitForPermission();

            // in "full multiprovider mode" ...
            if( connectVersionIsRunningInFullMultiProviderMode && providerId != null ) {
                // ... we link the pid directly by setting it also to hisid of the transaction and the partner data set
                transaction.setHisid(pid);
                sendPartner.getPartner().setHisid(transaction.getHisid());
            }
        }
        catch( ClusterNodeSynchronisationException e ) {
            logger.warn( "ClusterNodeSynchronisationException detected:", e.getCause() );
            clusterModeSynchronisationExceptionDetected = true;
            ok = false;
            return;
        }
        catch (SendPartner.UnknownPartnerException | IOException e) {
            handleErrorAllowRetry(f, f.getFileName() + ": " + e.getClass().getSimpleName() + " (" + e.getMessage() + ")" );
            // The stopped status is set after the error handling and before the finally block
            // writes the transaction.
            transaction.setStatus(Transaction.ST_STPD);
            ok = false;
            return;
        }
        catch( Dispatcher.ServerStopRequestedException e) {
            handleErrorAllowRetry(workFilePath, e.getMessage());
            ok = false;
            return;
        }
        finally {
            // A return in finally ends the constructor here, so neither the write nor the closing
            // log happen for the cluster case.
            if( clusterModeSynchronisationExceptionDetected ) {
                return;
            }
            // Runs on success and on the other errors, so a failed item is still stored with its
            // status.
            transaction.setServerId(serverId);
            db.writeTransaction(transaction);
            Logging.setTransactionParameter(transaction);
            logger.trace("MARK TRANSACTION");
        }

        logger.info( "new file '{}' belongs to partner '{}'", f.getFileName(), transaction.getPid() );

    }

    /*
     * constructor for old file to process (retry handling)
     * created submit an already created transaction object
     *
     * @param candidate the candidat transaction object
     */
    protected SendDataItem(RetryCandidate candidate) {

        // Takes over the candidate's transaction, work file and sub-items instead of building new
        // ones.
        super(candidate.db);

        // hand final transaction over
        transaction = candidate.transaction;

        // save workFilePath
        workFilePath = candidate.workFilePath;

        // subitems
        subItemList = candidate.subItemList;

        try {

            // Clears the previous attempt's outcome and marks the transaction as being processed
            // before permission is awaited.
            transaction.setStatus(0);
            transaction.setError(0);
            transaction.setDescr("");
            transaction.setInprocess(1);
            // Saved before waitForPermission so the hisid in the stored record is put back after
            // the partner is loaded.
            String hisIdFromRepeatableTransaction = transaction.getHisid();

            // get sndPermission as send Object
            this.waitForPermission();

            // different behaviour respecting of InterfaceLogic full multiprovider mode.
            if( connectVersionIsRunningInFullMultiProviderMode ) {
                // Never change the pid, a pid is provided for each file, the
                // transactions pid is always known. For setting the hisid in current
                // mode use the hisid set into transactions and reload partner data according to it.
                // Note: In full multiprovider mode the partner id can change during retries and
                // the send thread also needs this record.
                transaction.setHisid(hisIdFromRepeatableTransaction);
                sendPartner.getPartner().setHisid(transaction.getHisid());
            }
        } catch (SendPartner.UnknownPartnerException e) {
            // An unknown partner is not retried, unlike a server stop request.
            handleErrorNoRetry(workFilePath, e.getMessage());
            ok = false;
            return;
        }
        catch( Dispatcher.ServerStopRequestedException e) {
            handleErrorAllowRetry(workFilePath, e.getMessage());
            ok = false;
            return;
        }
        finally {
            // Written back in every case, including after the error handlers.
            db.updateTransaction(transaction);
        }

        logger.info( "file(s) for partner '{}', retry no. {} ({})",
                        new Object[] {transaction.getPid(), transaction.getRetries(), transaction.getRetryPattern()});

    }

}
