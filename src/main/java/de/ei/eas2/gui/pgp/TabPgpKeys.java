/*
 * Builds the PGP key tab, a titled split pane with the key table on the left and the buttons on
 * the right, placed above the details panel, and passes key operations from the UI to
 * ModelPgpKeys. Each operation notes the selected key's e-mail, calls the model and then selects
 * that e-mail again in the reloaded list, clearing the details when the key is gone. Construction
 * order matters: the model is created first, and the buttons and details come before the list,
 * whose constructor reads the model.
 */
package de.ei.eas2.gui.pgp;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * Container for widgets to display and manage PGP keys.
 */
public final class TabPgpKeys {

	private Box            		boxKeys = null;
	private ListPgpKeys    		klist = null;
	private ModelPgpKeys   		klistModel = null;
	private ButtonsPgpKeys  	kbuttons = null;
	private DetailsPgpKeys 		kdetails = null;

	public ListPgpKeys getKlist() {
		return klist;
	}

	public ModelPgpKeys getKlistModel() {
		return klistModel;
	}

	public ButtonsPgpKeys getKbuttons() {
		return kbuttons;
	}

	public DetailsPgpKeys getKdetails() {
		return kdetails;
	}


	/**
	 * Constructor.
	 */
	public TabPgpKeys() {
		MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
		try {
			// Any failure while loading the key list ends the process with status 1.
			klistModel = new ModelPgpKeys();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		kbuttons   = new ButtonsPgpKeys(this);
		kdetails   = new DetailsPgpKeys();
		// ListPgpKeys reads the model in its constructor, and its selection listener calls the
		// buttons and details panels.
		klist      = new ListPgpKeys(this);       // depends on kbuttons and kdetails
		
		JSplitPane splitPgpList = new JSplitPane();
		splitPgpList.setContinuousLayout(true);
		splitPgpList.setLeftComponent(klist.getContainer());
		splitPgpList.setRightComponent(kbuttons.getContainer());
		int width = GuiMain.getMainApp().getWidth();
		// The divider starts at half the main window's width.
		splitPgpList.setDividerLocation(width/2);
		
		JPanel panelPgpTop = new JPanel(new BorderLayout());
		panelPgpTop.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabPgp.Title")));
		panelPgpTop.add(splitPgpList);
		boxKeys = Box.createVerticalBox();
		boxKeys.add(panelPgpTop);
		boxKeys.add(kdetails.getContainer());
	}

	
	
	public HashSet<String> getKeyUIDs() {
		return klistModel.getKeyUIDs();
	}
	
	public void uploadKeyRings(final String uid, final PGPPublicKeyRing pubRing, final PGPSecretKeyRing secRing)
	throws IOException, KeyRingManager.KeyManagementException, DbObject.LoadObjectException {
		// The e-mail is noted before uploading because the model reloads and re-sorts the list,
		// which shifts indexes.
		String currentUserId = klistModel.getUIDForIndex(klist.getCurrentIndex()).orElse("");
		try {
			klistModel.uploadKeyRings(pubRing, secRing);
		} catch (OptimisticLockingException oe) {
			// The model has already reloaded the list after the conflict; the previous key is
			// found again by e-mail, and a -1 result clears the details.
			int idx = klistModel.getIndexForUID(currentUserId);
			klist.setSelection(idx);
			if (idx < 0) {
				kdetails.setValues(null);
			}
			throw oe;
		}
		// On success the uploaded key is selected by the uid passed in.
		klist.setSelection(klistModel.getIndexForUID(uid));
	}
	
	
	public void importPubKey(final Path f) throws FileNotFoundException, IOException, DbObject.LoadObjectException,
			KeyRingManager.KeyManagementException {
		if (f != null) {
			String uid = klistModel.getUIDForIndex(klist.getCurrentIndex()).orElse("");
			try {
				// The model returns the imported key's index in the reloaded list.
				int idx = klistModel.importPubKey(f);
				klist.setSelection(idx);
			} catch (OptimisticLockingException oe) {
				int index = klistModel.getIndexForUID(uid);
				if (index < 0) {
					kdetails.setValues(null);
				}
				klist.setSelection(index);
				throw oe;
			}
		}
	}
	
	public void deleteCurrentKey() throws IOException, KeyRingManager.KeyManagementException, DbObject.LoadObjectException {
		final int idx = klist.getCurrentIndex();
		// The e-mail is taken before deletion so the finally block can look the key up again.
		String uid = klistModel.getUIDForIndex(idx).orElse("");
		if (idx < 0) {
			return;
		}
		try {
			klistModel.deleteKey(idx);
		} catch (OptimisticLockingException oe) {
			// The exception passes on unchanged while the finally block still resets the
			// selection.
			throw oe;
		} finally {
			klist.clearSelection();
			// After a successful delete the e-mail is no longer in the list, giving -1, so the
			// details are cleared.
			int index = klistModel.getIndexForUID(uid);
			if (index < 0) {
				kdetails.setValues(null);
			}
			klist.setSelection(index);
		}
	}

	public void refreshList() throws IOException, DbObject.LoadObjectException {
		int idx = klist.getCurrentIndex();
		String uid = klistModel.getUIDForIndex(idx).orElse("");
		// A reload can reorder rows, so the selection is restored by e-mail.
		klistModel.refreshList();
		int index = klistModel.getIndexForUID(uid);
		if (index < 0) {
			kdetails.setValues(null);
		}
		klist.setSelection(index);
	}

	public void exportCurrentPubKey(final Path f) throws IOException, KeyRingManager.KeyManagementException {
		final int idx = klist.getCurrentIndex();
		if (idx < 0) {
			return;
		}
		// A null path exports nothing.
		if (f != null) {
			klistModel.exportPubKey(idx, f);
		}
	}

	public PgpKey getCurrentKey() {
		final int idx = klist.getCurrentIndex();
		if (idx < 0) {
			return null;
		}
		return klistModel.getValueAt(idx);
	}

	public Container getContainer() {
		return boxKeys;
	}
}
