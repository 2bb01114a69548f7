/*
 * Builds the certificate tab: a split pane with the certificate list on the left and a button
 * panel on the right, placed above a details panel. The tab owns the list widget and its model.
 * Each action method reads the list's current index, has the model do the work for that row, and
 * then sets the list selection again so the user stays on a sensible row. An index below zero
 * means nothing is selected, and most actions then return without doing anything. The button set
 * that is built depends on whether the server connection reports the connect version.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeysDontMatchException;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.partners.TabPartners;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public final class TabCerts
{
  /**
   * Root vertical box returned by getContainer; it holds the titled list and button panel above
   * the details panel.
   */
  private Box boxCerts = null;
	private ListCerts clist = null;
	private ModelCerts clistModel = null;
	private ButtonsCertsBase cbuttons = null;
	private DetailsCerts cdetails = null;

	/**
	 * @return the clist
	 */
	public ListCerts getClist()
	{
		return clist;
	}


	/**
	 * @return the clistModel
	 */
	public ModelCerts getClistModel()
	{
		return clistModel;
	}


	/**
	 * @return the cbuttons
	 */
	public ButtonsCertsBase getCbuttons()
	{
		return cbuttons;
	}


	/**
	 * @return the cdetails
	 */
	public DetailsCerts getCdetails()
	{
		return cdetails;
	}


	/**
	 * If the model cannot be created, the stack trace is printed and the process exits, so the
	 * constructor never returns a tab without a model.
	 */
	public TabCerts()
  {
	  final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	  try 
	  {
      clistModel = new ModelCerts();		
    }
    catch (Exception e)
    {
	    e.printStackTrace();
			System.exit(1);
    }

	  // Every other case gets the enterprise button set, so only a connect-version server gets
	  // ButtonsCertsConnect.
	  if(GuiMain.getSrvCss().isConnectVersion())
		{
			cbuttons = new ButtonsCertsConnect(this);
		}
		else // EAS2_ENTERPRISE_VERSION
		{
			cbuttons = new ButtonsCertsEnterprise(this);
		}

		cdetails = new DetailsCerts();
		clist = new ListCerts(this);
		
		// create panel with cert list & buttons
		final JSplitPane splitCertList = new JSplitPane();
		splitCertList.setContinuousLayout(true);
		splitCertList.setLeftComponent(clist.getContainer());
		splitCertList.setRightComponent(cbuttons.getContainer());
		final int width = GuiMain.getMainApp().getWidth();
		// The divider starts at half the main window width; for example, a 1000 px window gives
		// the list 500 px.
		splitCertList.setDividerLocation(width / 2);
		final JPanel panelCertTop = new JPanel(new BorderLayout());
		panelCertTop.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabCerts.Title")));
		panelCertTop.add(splitCertList);
		boxCerts = Box.createVerticalBox();
		boxCerts.add(panelCertTop);
		boxCerts.add(cdetails.getContainer());

  }
	
	/**
	 * Remembers the selected row by alias rather than by index, because a reload can reorder the
	 * rows or change their count. If the alias was at index 3 and a row above it disappears,
	 * getIndexForAlias finds it at 2. When nothing was selected, nothing is selected afterwards.
	 * The mode is passed to the model unchanged.
	 */
	public void refreshList(final int mode) throws IOException, DbObject.LoadObjectException
	{
		String alias = null;
		int idx = clist.getCurrentIndex();
		if (idx >= 0)
			alias = clistModel.getValueAt(idx).getAlias();
		clistModel.refreshList(mode);
		if (idx >= 0)
		{
			idx = clistModel.getIndexForAlias(alias);
			clist.setSelection(idx);
		}
	}
	
	/**
	 * Same alias-preserving reload as the variant above, using the model's refresh without a mode.
	 */
	public void refreshList() throws IOException, DbObject.LoadObjectException
	{
		String alias = null;
		int idx = clist.getCurrentIndex();
		if (idx >= 0)
			alias = clistModel.getValueAt(idx).getAlias();
		clistModel.refreshList();
		if (idx >= 0)
		{
			idx = clistModel.getIndexForAlias(alias);
			clist.setSelection(idx);
		}
	}
	
	/**
	 * Runs only when file, alias and password are all non-null. The finally selects the index the
	 * model returns, or the previous selection if the import throws.
	 */
	public void importPrivKey(final Path f, final String alias, final String pwd) throws IOException, DbObject.LoadObjectException
	{
		if (f != null && alias != null && pwd != null)
		{
			int idx = clist.getCurrentIndex();
			try 
			{
				idx = clistModel.importPrivKey(f, alias, pwd);
			}
			finally
			{
				clist.setSelection(idx);
			}
		}
	}

	/**
	 * On a duplicate key the list is reloaded before the exception is rethrown, so it shows the
	 * stored state. Because idx was not updated, the previous row is selected again.
	 */
	public void importPrivKey(final KeyStore ks, final String alias)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException,IOException, DbObject.LoadObjectException 
	{
		if (ks == null)
			return;
			
	  int idx = clist.getCurrentIndex();
		try {
		  idx = clistModel.importPrivKey(ks, alias);
		} catch (DuplicateKeyException duplicateKeyException) {
			refreshList();
			throw duplicateKeyException;
		} finally {
			clist.setSelection(idx);
		}
	}

	/**
	 * Only the file is checked here; the alias is passed to the model even when null.
	 */
	public void importPubKey(final Path f, final String alias)
			throws PubKeyHandler.ReadPubKeyException, IOException, KeysDontMatchException, DbObject.LoadObjectException
	{
		if (f != null)
		{
			int idx = clist.getCurrentIndex();
			try
			{
				idx = clistModel.importPubKey(f, alias);
			}
			finally
			{
				clist.setSelection(idx);
			}
		}
	}

	/**
	 * A certificate reply applies to the selected row, so the method needs both a selection and a
	 * file. The same index is selected again afterwards.
	 */
	public void importCertReply(final Path f) throws PubKeyHandler.ReadPubKeyException, IOException, KeysDontMatchException, DbObject.LoadObjectException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;
		if (f != null)
		{
			clistModel.importCertReply(f, idx);
			clist.setSelection(idx);
		}
	}

	/**
	 * The model returns the index to select after deletion. Both the clear and the set run in the
	 * finally, so on failure the old index is selected again.
	 */
	public void deleteCurrentKey() throws IOException, SQLException, DbObject.LoadObjectException
	{
		int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		try
		{
			idx = clistModel.deleteKey(idx);
		}
		catch (OptimisticLockingException oe)
		{
			throw oe;
		}
		finally
		{
			clist.clearSelection();
			clist.setSelection(idx);
		}
	}

	/**
	 * Writes mail and comment to the selected row, then selects that row again even if the write
	 * fails.
	 */
	public void setAs2Cert(final String mail, final String comment) throws IOException, SQLException, DbObject.LoadObjectException
	{
		int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		try
		{
			clistModel.setAs2Cert(idx, mail, comment);
		}
		catch (OptimisticLockingException oe)
		{
			throw oe;
		}
		finally
		{
			clist.clearSelection();
			clist.setSelection(idx);
		}
	}
	
	/**
	 * Returns null when no row is selected.
	 */
	public As2Cert getCurrentKey()
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return null;

		return clistModel.getValueAt(idx);
	}
	
	/**
	 * Marks the selected row as default. The selection is cleared and set again whether the model
	 * call succeeds or not.
	 */
	public void setCurrentKeyDefault() throws IOException, DbObject.LoadObjectException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		try
		{
			clistModel.setDefaultKey(idx);
		}
		catch (OptimisticLockingException ex)
		{
			throw ex;
		}
		finally
		{
			clist.clearSelection();
			clist.setSelection(idx);
		}
	}

	/**
	 * Same as setCurrentKeyDefault, but for the second default.
	 */
	public void setCurrentKey2ndDefault() throws IOException, DbObject.LoadObjectException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		try
		{
			clistModel.set2ndDefaultKey(idx);
		}
		catch (OptimisticLockingException oe)
		{
			throw oe;
		}
		finally
		{
			clist.clearSelection();
			clist.setSelection(idx);
		}
	}
	
	/**
	 * Needs a selection and a non-null file. The password is passed to the model as given.
	 */
	public void exportCurrentPrivKey(final Path f, final String password) throws IOException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		if (f != null)
		{
			clistModel.exportPrivKey(idx, f, password);
		}
	}
	
	public void exportCurrentPubKey(final Path f) throws IOException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		if (f != null)
		{
			clistModel.exportPubKey(idx, f);
		}
	}

	public void exportCertReqForCurrentKey(final Path f) throws IOException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;

		if (f != null)
		{
			clistModel.exportCertReq(idx, f);
		}
	}
	
	/**
	 * Has the partner tab list the partners for the selected certificate's alias, then switches to
	 * tab index 0.
	 */
	public void selectPartnersReferencingCurrentKey() throws IOException, DbObject.LoadObjectException
	{
		final int idx = clist.getCurrentIndex();
		if (idx < 0)
			return;
		
		final As2Cert c = clistModel.getValueAt(idx);
		
		final TabPartners ptab = GuiMain.getPtab();
		ptab.refreshListForCertSelect(c.getAlias());
		GuiMain.getTabs().setSelectedIndex(0); // switch to partner tab
	}

  public Container getContainer()
  {
	  return boxCerts;
  }
}
