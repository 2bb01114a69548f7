/*
 * Builds a Swing detail panel for one queue transaction and fills it from a Transaction object.
 * The constructor loads localized strings into the status tables and the delivery-status map,
 * creates every label and field, and lays them out with RiverLayout. Some rows are left out
 * depending on server flags read once from GuiMain.getSrvCss(). setValues either clears the
 * widgets (null) or copies and formats the transaction's values, and stores it as
 * currentTransaction. The two inner listeners read that field, so the log and multifile dialogs
 * always act on whatever setValues last stored; callers embed the panel through getContainer.
 */
package de.ei.eas2.gui.queue;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.partners.SimpleInterfaceChooser;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YShowLogButton;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/**
 * Each instance owns its own panel and widgets, but the border title and both status tables are
 * static and reassigned in the constructor, so building another instance replaces them for every
 * instance.
 */
public final class DetailsQueue {




	/**
	 * Base title only; setValues builds an extended copy with the id and interfaces and never
	 * writes back to this field.
	 */
	static String        borderTitle = "";
	/**
	 * Indexed directly by the transaction status when the direction is "S", so only statuses 0 to
	 * 13 have an entry. The "not used" placeholders at 8 and 9 keep the later entries at their
	 * positions; for example, status 10 maps to the NewInf text.
	 */
	static String[]    statusS = null;
	/**
	 * Used for every direction other than "S"; here 7 and 9 are placeholders, while 8 holds the
	 * NotAcked text that the sent table lacks.
	 */
	static String[]    statusR = null;
	
	/**
	 * Created once in the constructor and returned as-is by getContainer, so the caller always
	 * embeds this same panel.
	 */
	private JPanel    panelQEntryDetails = null;
	
	private JLabel    lblPID;
	private JLabel    lblAs2From;
	private JLabel    lblAs2To;
	private JLabel    lblHttpUser;
	private JLabel    lblHttpPwd;
	private JLabel    lblServer;
	private JLabel    lblPort;
	private JLabel    lblURI;
	private JLabel    lblStatus;
	private JLabel    lblDir;
	private JLabel    lblName;
	private JLabel    lblAs2Name;
	private JLabel    lblMsgId;
	private JLabel    lblSize;
	private JLabel    lblDocId;
	private JLabel    lblSubject;
	private JLabel    lblType;
	private JLabel    lblCreated;
	private JLabel    lblChanged;
	private JLabel    lblRestStatusPrimary;
	private JLabel    lblRestStatusSecondary;
	private JLabel    lblRestStatusTertiary;
	private JLabel    lblRestStatusQuaternary;
	private JLabel    lblMic;
	private JLabel    lblMicAlg;
	private JLabel    lblDescr;
	private JLabel    lblRetries;

	private JTextField   fldPID;
	private JTextField   fldAs2From;
	private JTextField   fldAs2To;
	private JTextField   fldHttpUser;
	private JTextField   fldHttpPwd;
	private JTextField   fldServer;
	private JTextField   fldPort;
	private JTextField   fldURI;
	private JTextField   fldStatus;
	private JTextField   fldDir;
	private JCheckBox    fldInProcess;
	private JCheckBox    fldDone;
	private JTextArea    fldName;
	private JTextArea    fldAs2Name;
	private JTextField   fldMsgId;
	private JTextField   fldSize;
	private JTextField   fldDocId;
	private JTextField   fldSubject;
	private JTextField   fldType;
	private JTextField   fldCreated;
	private JTextField   fldChanged;
	private JTextField   fldRestStatusPrimary;
	private JTextField   fldRestStatusSecondary;
	private JTextField   fldRestStatusTertiary;
	private JTextField   fldRestStatusQuaternary;
	private JTextField   fldMic;
	private JTextField   fldMicAlg;
	private JCheckBox    fldSignMdn;
	private JCheckBox    fldMdnSSL;
	private JCheckBox    fldSmtp;
	private JTextArea    fldDescr;
	private JTextField   fldRetries;
	
	
	private JCheckBox    fldError;
	private JCheckBox    fldMdnDone;
	private JCheckBox    fldMdnError;
	
	private JButton btnShowLogMessages = null;

	/**
	 * Set by every setValues call, including to null when the panel is cleared; both inner
	 * listeners read it at event time.
	 */
	protected Transaction currentTransaction;
	
	/**
	 * Read once in the constructor. When true, setValues lists the used interfaces in the border
	 * and collects the REST delivery states.
	 */
	protected boolean secondaryInterfaceActive = false;
	/**
	 * Decides whether the REST status panel is built at all, and whether setValues shows or hides
	 * its rows.
	 */
	protected boolean clusterEdition = false;
	protected MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	
	/**
	 * Keys 0, 1 and 2 map to localized delivery-status texts. A delivered value outside that range
	 * yields null from get, and that null is what the REST field receives.
	 */
	private final Map<Integer, String> restDeliveryStatusMap = new HashMap<>();
	
	

	/**
	 * Opens the log dialog for the transaction currently shown. The button stays disabled until
	 * setValues receives a non-null transaction.
	 */
	protected class LogActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			DialogShowLog sld = new DialogShowLog(currentTransaction);
			sld.showDialog();
		}
	}


	/**
	 * Only clicks are handled; the other mouse events are required by the interface and are left
	 * empty.
	 */
	protected class MyMouseListener implements MouseListener {
		@Override
		public void mousePressed(MouseEvent e) {		
		}

		@Override
		public void mouseExited(MouseEvent e) {	
		}

		@Override
		public void mouseReleased(MouseEvent e) {	
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Clicking the cleared panel does nothing.
			if (currentTransaction == null) {
				return;
			}
			// A non-multifile transaction already shows its real file names, so there is no dialog
			// to open.
			if (currentTransaction.getMultifile() == 0) {
				return;
			}
			DialogMultifile mfd = new DialogMultifile(currentTransaction);
			mfd.showDialog();
		}

		@Override
		public void mouseEntered(MouseEvent e) {	
		}
	}


	/**
	 * Localized strings and server flags are loaded first, because the widget and layout code
	 * below reads borderTitle and the server flags.
	 */
	public DetailsQueue() {
		borderTitle = msg.getString("Gui.DetailsQueue.Title");
		
		statusS = new String[] {msg.getString("Gui.DetailsQueue.New"),
				msg.getString("Gui.DetailsQueue.Sent"),
				msg.getString("Gui.DetailsQueue.Acked"),
				msg.getString("Gui.DetailsQueue.MDNReceived"),
				msg.getString("Gui.DetailsQueue.Released"),
				msg.getString("Gui.DetailsQueue.Stopped"),
				msg.getString("Gui.DetailsQueue.Frozen"),
				msg.getString("Gui.DetailsQueue.Split"),
				"not used",
				"not used",
				msg.getString("Gui.DetailsQueue.NewInf"),
				msg.getString("Gui.DetailsQueue.NewMdn"),
				msg.getString("Gui.DetailsQueue.MDNReleased"),
				msg.getString("Gui.DetailsQueue.Reparse")
		};		
		statusR = new String[] {msg.getString("Gui.DetailsQueue.New"),
				msg.getString("Gui.DetailsQueue.Received"),
				msg.getString("Gui.DetailsQueue.Acked"),
				msg.getString("Gui.DetailsQueue.MDNSent"),
				msg.getString("Gui.DetailsQueue.Released"),
				msg.getString("Gui.DetailsQueue.Stopped"),
				msg.getString("Gui.DetailsQueue.Frozen"),
				"not used",
				msg.getString("Gui.DetailsQueue.NotAcked"),
				"not used",				
				msg.getString("Gui.DetailsQueue.NewInf"),
				msg.getString("Gui.DetailsQueue.NewMdn"),
				msg.getString("Gui.DetailsQueue.MDNReleased"),
				msg.getString("Gui.DetailsQueue.Reparse")
		};		

		// Both flags are read only here, so a later change on the server is not reflected in an
		// existing panel.
		secondaryInterfaceActive = GuiMain.getSrvCss().isSecondaryInterfaceActive();
		clusterEdition = GuiMain.getSrvCss().isClusterEdition();
		
		// Fills keys 0, 1 and 2; for example, key 1 takes the text for
		// "Gui.DetailsQueue.Interface.DeliveryStatus_1".
		IntStream.range(0, 3).forEach(status -> restDeliveryStatusMap.put(status, msg.getString("Gui.DetailsQueue.Interface.DeliveryStatus_" + status)));


		lblPID            = new JLabel(msg.getString("Gui.DetailsQueue.PartnerID"));
		lblAs2From        = new JLabel(msg.getString("Gui.DetailsQueue.AS2From"));
		lblAs2To          = new JLabel(msg.getString("Gui.DetailsQueue.AS2To"));
		lblHttpUser       = new JLabel(msg.getString("Gui.DetailsQueue.HttpUser"));
		lblHttpPwd        = new JLabel(msg.getString("Gui.DetailsQueue.HttpPwd"));
		lblServer         = new JLabel(msg.getString("Gui.DetailsQueue.Server"));
		lblPort           = new JLabel(msg.getString("Gui.DetailsQueue.Port"));
		lblURI            = new JLabel(msg.getString("Gui.DetailsQueue.URI"));
		lblStatus         = new JLabel(msg.getString("Gui.DetailsQueue.Status"));
		lblDir            = new JLabel(msg.getString("Gui.DetailsQueue.Dir"));
		lblName           = new JLabel(msg.getString("Gui.DetailsQueue.FileName"));
		lblAs2Name        = new JLabel(msg.getString("Gui.DetailsQueue.As2Name"));
		lblMsgId          = new JLabel(msg.getString("Gui.DetailsQueue.MsgID"));
		lblSize           = new JLabel(msg.getString("Gui.DetailsQueue.FileSize"));
		lblDocId          = new JLabel(msg.getString("Gui.DetailsQueue.DocID"));
		lblSubject        = new JLabel(msg.getString("Gui.DetailsQueue.Subject"));
		lblType           = new JLabel(msg.getString("Gui.DetailsQueue.FileType"));
		lblCreated        = new JLabel(msg.getString("Gui.DetailsQueue.Created"));
		lblChanged        = new JLabel(msg.getString("Gui.DetailsQueue.Changed"));
		// The REST labels start without text and hidden; setValues gives them formatted interface
		// names and shows them only when there is something to display.
		lblRestStatusPrimary      = new JLabel();
		lblRestStatusSecondary    = new JLabel();
		lblRestStatusTertiary     = new JLabel();
		lblRestStatusQuaternary   = new JLabel();
		lblRestStatusPrimary.setVisible(false);
		lblRestStatusSecondary.setVisible(false);
		lblRestStatusTertiary.setVisible(false);
		lblRestStatusQuaternary.setVisible(false);
		lblMic            = new JLabel(msg.getString("Gui.DetailsQueue.MIC"));
		lblMicAlg         = new JLabel(msg.getString("Gui.DetailsQueue.Algo"));
		lblDescr          = new JLabel(msg.getString("Gui.DetailsQueue.Descr"));
		lblRetries        = new JLabel(msg.getString("Gui.DetailsQueue.Retries"));
		                                                   
		fldPID            = new YTextField(18, false);
		fldAs2From        = new YTextField(18, false);
		fldAs2To          = new YTextField(18, false);
		fldHttpUser       = new YTextField(5, false);
		fldHttpPwd        = new YTextField(8, false);
		fldServer         = new YTextField(18, false);
		fldPort           = new YTextField( 4, false);
		fldURI            = new YTextField(8, false);
		fldStatus         = new YTextField(10, false);
		fldDir            = new YTextField( 3, false);
		fldInProcess      = new YCheckBox(msg.getString("Gui.DetailsQueue.InProcess"), false);
		fldDone           = new YCheckBox(msg.getString("Gui.DetailsQueue.Done"), false);
		fldName           = new YTextArea( 1, 18, false);
		fldAs2Name        = new YTextArea( 1, 18, false);

		// One listener is shared by both name areas, so clicking either one opens the same
		// multifile dialog.
		MouseListener ml  = new MyMouseListener();
		fldName.addMouseListener(ml);
		fldAs2Name.addMouseListener(ml);

		fldMsgId          = new YTextField(18, false);
		fldSize           = new YTextField(10, false);
		fldDocId          = new YTextField(18, false);
		fldSubject        = new YTextField(18, false);
		fldType           = new YTextField(18, false);
		fldCreated        = new YTextField(18, false);
		fldChanged        = new YTextField(18, false);
		fldRestStatusPrimary      = new YTextField(18, false);
		fldRestStatusSecondary    = new YTextField(18, false);
		fldRestStatusTertiary     = new YTextField(18, false);
		fldRestStatusQuaternary   = new YTextField(18, false);
		fldRestStatusPrimary.setVisible(false);
		fldRestStatusSecondary.setVisible(false);
		fldRestStatusTertiary.setVisible(false);
		fldRestStatusQuaternary.setVisible(false);
		fldMic            = new YTextField(18, false);
		fldMicAlg         = new YTextField(18, false);
		fldError          = new YCheckBox(msg.getString("Gui.DetailsQueue.Error"), false);
		fldSignMdn        = new YCheckBox(msg.getString("Gui.DetailsQueue.SignMDN"), false);
		fldMdnSSL         = new YCheckBox(msg.getString("Gui.DetailsQueue.MDNSSL"), false);
		fldSmtp           = new YCheckBox(msg.getString("Gui.DetailsQueue.Smtp"), false);
		fldMdnDone        = new YCheckBox(msg.getString("Gui.DetailsQueue.MdnDone"), false);
		fldMdnError       = new YCheckBox(msg.getString("Gui.DetailsQueue.MdnError"), false);
		fldDescr          = new YTextArea(3 , 18, false);
		// The scroll pane, not the text area itself, is what gets added to the layout at the end
		// of the constructor.
		JScrollPane spDescr = new JScrollPane(fldDescr);
		fldRetries        = new YTextField(18, false);


		btnShowLogMessages = new YShowLogButton();
		btnShowLogMessages.addActionListener(new LogActionListener());
		// Disabled until a transaction is shown, so the log dialog is not opened with a null
		// transaction from a fresh panel.
		btnShowLogMessages.setEnabled(false);

		
		panelQEntryDetails = new JPanel(new RiverLayout());
		panelQEntryDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));


		// RiverLayout constraints: "left" and "br" start a row, "tab" moves to the next tab stop,
		// and "hfill" stretches the component horizontally.
		panelQEntryDetails.add("left",lblPID);
		panelQEntryDetails.add("tab" ,fldPID);
		panelQEntryDetails.add("tab" ,lblServer);
		panelQEntryDetails.add("tab" ,fldServer);
		panelQEntryDetails.add("tab" ,lblStatus);
		panelQEntryDetails.add("tab hfill" ,fldStatus);


		panelQEntryDetails.add("br"  ,lblAs2From);
		panelQEntryDetails.add("tab" ,fldAs2From);
		panelQEntryDetails.add("tab" ,lblPort);


		// Port and URI are grouped in one sub-panel so they take a single tab column in this row.
		JPanel portUriPanel = new YSubPanel();
		portUriPanel.add("left" ,fldPort);
		portUriPanel.add("tab" ,lblURI);
		portUriPanel.add("tab hfill" ,fldURI);
		panelQEntryDetails.add("tab" ,portUriPanel);
		
		
		panelQEntryDetails.add("tab" ,lblDir);
		panelQEntryDetails.add("tab hfill" ,fldDir);
	
		
		panelQEntryDetails.add("br"     ,lblAs2To);
		panelQEntryDetails.add("tab"   ,fldAs2To);

		
		
		// In the connect version, two empty labels take the place of the HTTP user/password cells,
		// keeping the in-process and done boxes in the same columns. setValues still writes the
		// HTTP fields even though they are not added here.
		if (GuiMain.getSrvCss().isConnectVersion()) {
			panelQEntryDetails.add("tab"   ,new JLabel(""));
			panelQEntryDetails.add("tab"   ,new JLabel(""));
		} else {
			panelQEntryDetails.add("tab"   ,lblHttpUser);

			JPanel basicAuthPanel = new YSubPanel();
			basicAuthPanel.add("left" ,fldHttpUser);
			basicAuthPanel.add("tab" ,lblHttpPwd);
			basicAuthPanel.add("tab hfill" ,fldHttpPwd);
			panelQEntryDetails.add("tab",basicAuthPanel);
		}
		
		
		panelQEntryDetails.add("tab"   ,fldInProcess);
		panelQEntryDetails.add("tab"   ,fldDone);
		panelQEntryDetails.add("br"     ,lblName);
		panelQEntryDetails.add("tab hfill" ,fldName);
		panelQEntryDetails.add("br"     ,lblAs2Name);
		panelQEntryDetails.add("tab"    ,fldAs2Name);
		panelQEntryDetails.add("tab"    ,lblMsgId);
		panelQEntryDetails.add("tab"    ,fldMsgId);
		panelQEntryDetails.add("tab"    ,lblSize);
		panelQEntryDetails.add("tab hfill" ,fldSize);
		// This doc id/subject/type row is omitted in the connect version, but setValues still
		// fills those fields.
		if (!GuiMain.getSrvCss().isConnectVersion()) {
			panelQEntryDetails.add("br"     ,lblDocId);
			panelQEntryDetails.add("tab"    ,fldDocId);
			panelQEntryDetails.add("tab"    ,lblSubject);
			panelQEntryDetails.add("tab"    ,fldSubject);
			panelQEntryDetails.add("tab"    ,lblType);
			panelQEntryDetails.add("tab hfill"    ,fldType);
		}
		panelQEntryDetails.add("br"     ,lblCreated);
		panelQEntryDetails.add("tab"    ,fldCreated);
		panelQEntryDetails.add("tab"    ,lblMic);
		panelQEntryDetails.add("tab"    ,fldMic);
		panelQEntryDetails.add("tab"    ,fldError);
		panelQEntryDetails.add("tab"    ,fldSignMdn);
		panelQEntryDetails.add("br"     ,lblChanged);
		panelQEntryDetails.add("tab"    ,fldChanged);
		panelQEntryDetails.add("tab"    ,lblMicAlg);
		panelQEntryDetails.add("tab"    ,fldMicAlg);
		panelQEntryDetails.add("tab"    ,fldMdnError);
		panelQEntryDetails.add("tab"    ,fldMdnDone);
		
		// Two rows of empty labels act as spacing before the retries row.
		panelQEntryDetails.add("br"     ,new JLabel(""));
		panelQEntryDetails.add("tab"     ,new JLabel(""));
		panelQEntryDetails.add("br"     ,new JLabel(""));
		panelQEntryDetails.add("tab"     ,new JLabel(""));
		
		
		panelQEntryDetails.add("tab"    ,lblRetries);
		panelQEntryDetails.add("tab"    ,fldRetries);
		
		// In the connect version, empty labels take the place of the SMTP and MDN-SSL boxes.
		if (!GuiMain.getSrvCss().isConnectVersion()) {
			panelQEntryDetails.add("tab"    ,fldSmtp);
			panelQEntryDetails.add("tab"    ,fldMdnSSL);
		} else {
			panelQEntryDetails.add("tab"    , new JLabel());
			panelQEntryDetails.add("tab"    , new JLabel());

		}
		
		
		// Built only for the cluster edition: two rows of two label/field pairs, with an extra
		// 5-pixel bottom inset.
		if (clusterEdition) {
			RiverLayout layout = new RiverLayout();
			layout.setExtraInsets(new Insets(0,0,5,0));
			JPanel panelRestStatus = new JPanel(layout);
			panelRestStatus.add("left", lblRestStatusPrimary);
			panelRestStatus.add("tab", fldRestStatusPrimary);		
			panelRestStatus.add("tab", lblRestStatusSecondary);
			panelRestStatus.add("tab", fldRestStatusSecondary);
			panelRestStatus.add("br", lblRestStatusTertiary);
			panelRestStatus.add("tab", fldRestStatusTertiary);		
			panelRestStatus.add("tab", lblRestStatusQuaternary);
			panelRestStatus.add("tab", fldRestStatusQuaternary);
			panelQEntryDetails.add("br" ,panelRestStatus);
		}
		JPanel labelAndButtonPanel = new YSubPanel();
		labelAndButtonPanel.add("left" ,lblDescr);
		// The log button is not added in the connect version, although setValues still enables it.
		if (!GuiMain.getSrvCss().isConnectVersion()) {
			labelAndButtonPanel.add("br center"  ,btnShowLogMessages);
		}
		panelQEntryDetails.add("br"    ,labelAndButtonPanel);
		panelQEntryDetails.add("tab hfill",spDescr);
	}


	public Container getContainer() {
		return (panelQEntryDetails);
	}


	/**
	 * A null argument clears the panel; any other transaction is shown.
	 */
	public void setValues(Transaction t) {

		this.currentTransaction = t;

		// The border falls back to the plain title. The REST rows are hidden only in the cluster
		// edition, since only there are they part of the layout; their previous texts stay set but
		// are no longer visible.
		if (t == null) {
			panelQEntryDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));
			fldPID           .setText("");
			fldAs2From       .setText("");
			fldAs2To         .setText("");
			fldHttpUser      .setText("");
			fldHttpPwd       .setText("");
			fldServer        .setText("");
			fldPort          .setText("");
			fldURI           .setText("");			
			fldStatus        .setText("");
			fldDir           .setText("");
			fldInProcess   .setSelected(false);
			fldDone        .setSelected(false);
			fldName          .setText("");
			fldAs2Name       .setText("");
			fldMsgId         .setText("");
			fldSize          .setText("");
			fldDocId         .setText("");
			fldSubject       .setText("");
			fldType          .setText("");
			fldCreated       .setText("");
			fldChanged       .setText("");
			fldMic           .setText("");
			fldMicAlg        .setText("");
			fldError       .setSelected(false);
			fldSignMdn     .setSelected(false);
			fldMdnSSL      .setSelected(false);
			fldSmtp        .setSelected(false);
			fldMdnError    .setSelected(false);
			fldMdnDone     .setSelected(false);
			fldRetries       .setText("");
			fldDescr         .setText("");
			btnShowLogMessages.setEnabled(false);
			if (clusterEdition) {
				fldRestStatusPrimary.setVisible(false);
				fldRestStatusSecondary.setVisible(false);
				fldRestStatusTertiary.setVisible(false);
				fldRestStatusQuaternary.setVisible(false);
				lblRestStatusPrimary.setVisible(false);
				lblRestStatusSecondary.setVisible(false);
				lblRestStatusTertiary.setVisible(false);
				lblRestStatusQuaternary.setVisible(false);
			}
		} else {

			// Holds label/status pairs in primary, secondary, tertiary, quaternary order, only for
			// interfaces actually used. A pair's list position decides which REST row shows it: if
			// only the secondary and quaternary interfaces are used, they appear in the first and
			// second rows.
			List<Map.Entry<String, Integer>> restDeliveryStates = new ArrayList<>();
			
			// For id 42 this gives the title followed by " [42]". When secondary interfaces are
			// active, three spaces and the used interface names, joined through Helper with ", "
			// and wrapped in angle brackets, are appended.
			String extendedBorderTitle = borderTitle + " [" + t.getId() + "]";
			if (secondaryInterfaceActive) {
				Collection<String> usedInterfaces = new ArrayList<>();
				if (t.getPrimaryInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nPrimary());
				}
				if (t.getSecondaryInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nSecondary());
				}
				// " DR" only for sent messages with a delivery request; it is the second format
				// argument of each REST status label.
				String dr = t.getDir().equals("S") && t.getRequestdr() != 0 ? " DR" : "";
				if (t.getPrimaryRestInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nPrimaryRest());
					restDeliveryStates.add(new AbstractMap.SimpleImmutableEntry<>(
							String.format(msg.getString("Gui.DetailsQueue.Interface.PrimaryRestStatus"), SimpleInterfaceChooser.getI18nPrimaryRest(), dr), 
							t.getPrimaryRestInterfaceDelivered()));
				}
				if (t.getSecondaryRestInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nSecondaryRest());
					restDeliveryStates.add(new AbstractMap.SimpleImmutableEntry<>(
							String.format(msg.getString("Gui.DetailsQueue.Interface.SecondaryRestStatus"), SimpleInterfaceChooser.getI18nSecondaryRest(), dr), 
							t.getSecondaryRestInterfaceDelivered()));
				}
				if (t.getTertiaryRestInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nTertiaryRest());
					restDeliveryStates.add(new AbstractMap.SimpleImmutableEntry<>(
							String.format(msg.getString("Gui.DetailsQueue.Interface.TertiaryRestStatus"), SimpleInterfaceChooser.getI18nTertiaryRest(), dr), 
							t.getTertiaryRestInterfaceDelivered()));
				}
				if (t.getQuaternaryRestInterfaceUsed() > 0) {
					usedInterfaces.add(SimpleInterfaceChooser.getI18nQuaternaryRest());
					restDeliveryStates.add(new AbstractMap.SimpleImmutableEntry<>(
							String.format(msg.getString("Gui.DetailsQueue.Interface.QuaternaryRestStatus"), SimpleInterfaceChooser.getI18nQuaternaryRest(), dr), 
							t.getQuaternaryRestInterfaceDelivered()));
				}
				extendedBorderTitle = extendedBorderTitle + "   <" + Helper.collectionToDelimitedString(usedInterfaces, ", ") + ">";
			}
			panelQEntryDetails.setBorder(BorderFactory.createTitledBorder(extendedBorderTitle));

			fldPID           .setText(t.getPid());
			fldAs2From       .setText(t.getMyid());
			fldAs2To         .setText(buildToAddrText(t));
			fldHttpUser      .setText(t.getHttpuser());
			fldHttpPwd       .setText(t.getHttppasswd());
			fldServer        .setText(t.getServer());
			fldPort          .setText(String.valueOf(t.getPortno()));
			fldURI           .setText(t.getUri());			

		
	
			
			// The direction picks the table and the status is its index; for example, status 8
			// shows "not used" for a sent message but the NotAcked text for a received one.
			if (t.getDir().equals("S")) {
				fldStatus     .setText(statusS[t.getStatus()]);
			} else {
				fldStatus     .setText(statusR[t.getStatus()]);
			}	

			
			fldDir           .setText(t.getDir());
			
			// The integer flags are shown as checked whenever they are non-zero.
			fldInProcess   .setSelected((t.getInprocess() != 0) ? true : false);
			fldDone        .setSelected((t.getDone() != 0) ? true : false);

			// A multifile transaction shows the click-me hint in both name areas, which matches
			// the check in MyMouseListener.
			if (t.getMultifile() != 0) {
				String msgMultifile = msg.getString("Gui.DetailsQueue.Multifile.ClickMe");
				fldName    .setText(msgMultifile);
				fldAs2Name .setText(msgMultifile);
			} else {
				fldName    .setText(t.getName());
				fldAs2Name .setText(t.getAs2Name());
			}
			
			fldMsgId         .setText(t.getMsgid());
			// A negative size is shown as "?" rather than as a number.
			if (t.getSize() < 0) {
				fldSize          .setText("?");
			} else {
				fldSize          .setText(String.valueOf(t.getSize()));
			}
			fldDocId         .setText(buildDocIdText(t));
			fldSubject       .setText(t.getSubject());
			fldType          .setText(t.getContType());

			// Cleared first, so a missing timestamp does not leave the previous transaction's
			// value on screen; only the first 19 characters of the string form are shown.
			fldCreated       .setText("");
			fldChanged       .setText("");
			if (t.getCreated() != null) {
				fldCreated     .setText(t.getCreated().toString().substring(0, 19));
			}
			if (t.getChanged() != null) {
				fldChanged     .setText(t.getChanged().toString().substring(0, 19));
			}
			fldMic           .setText(t.getMic());
			fldMicAlg        .setText(t.getMicalg());
			fldError       .setSelected(t.getError() != 0 ? true : false);
			fldSignMdn     .setSelected((t.getSignmdn() != 0) ? true : false);
			fldMdnSSL      .setSelected((t.getMdnssl() != 0) ? true : false);
			fldSmtp        .setSelected((t.getSmtp() != 0) ? true : false);
			fldMdnError    .setSelected(t.getMdnerror() != 0 ? true : false);
			fldMdnDone     .setSelected(t.getMdndone() != 0 ? true : false);

			// A null pattern is replaced by the localized "no retries configured" text. For
			// example, 2 retries with pattern P shows "2 (P)", while a negative count shows only
			// the "retries suppressed" text.
			String retryPattern = t.getRetryPattern();
			if (retryPattern == null) {
				retryPattern = msg.getString("Gui.DetailsQueue.NoRetriesConfigured");
			}
			if (t.getRetries() >= 0) {
				fldRetries      .setText(t.getRetries() + " (" + retryPattern + ")");
			} else {
				fldRetries      .setText(msg.getString("Gui.DetailsQueue.RetriesSuppressed"));
			}
			
			// All four rows are hidden first, so rows left over from a transaction with more REST
			// interfaces do not stay visible.
			if (clusterEdition) {
				fldRestStatusPrimary.setVisible(false);
				fldRestStatusSecondary.setVisible(false);
				fldRestStatusTertiary.setVisible(false);
				fldRestStatusQuaternary.setVisible(false);
				lblRestStatusPrimary.setVisible(false);
				lblRestStatusSecondary.setVisible(false);
				lblRestStatusTertiary.setVisible(false);
				lblRestStatusQuaternary.setVisible(false);				
				// REST delivery status is shown for received messages and for sent ones with a delivery request
				boolean restStatusEnabled =  (t.getDir().equals("S") && t.getRequestdr() != 0) || t.getDir().equals("R");
				
				// Rows are filled in list order, and their visibility follows restStatusEnabled. A
				// sent message without a delivery request therefore gets the texts set but keeps
				// the rows hidden.
				if (restDeliveryStates.size() > 0) {
					fldRestStatusPrimary.setVisible(restStatusEnabled);
				    lblRestStatusPrimary.setVisible(restStatusEnabled);
				    lblRestStatusPrimary.setText(restDeliveryStates.get(0).getKey());
					fldRestStatusPrimary.setText(restDeliveryStatusMap.get((restDeliveryStates.get(0).getValue())));
				}
				if (restDeliveryStates.size() > 1) {
					fldRestStatusSecondary.setVisible(restStatusEnabled);
					lblRestStatusSecondary.setVisible(restStatusEnabled);
					lblRestStatusSecondary.setText(restDeliveryStates.get(1).getKey());
					fldRestStatusSecondary.setText(restDeliveryStatusMap.get((restDeliveryStates.get(1).getValue())));
				}
				if (restDeliveryStates.size() > 2) {
					fldRestStatusTertiary.setVisible(restStatusEnabled);
					lblRestStatusTertiary.setVisible(restStatusEnabled);
					lblRestStatusTertiary.setText(restDeliveryStates.get(2).getKey());
					fldRestStatusTertiary.setText(restDeliveryStatusMap.get((restDeliveryStates.get(2).getValue())));
				}
				if (restDeliveryStates.size() > 3) {
					fldRestStatusQuaternary.setVisible(restStatusEnabled);
					lblRestStatusQuaternary.setVisible(restStatusEnabled);
					lblRestStatusQuaternary.setText(restDeliveryStates.get(3).getKey());
					fldRestStatusQuaternary.setText(restDeliveryStatusMap.get((restDeliveryStates.get(3).getValue())));
				}
			}
			
		
			
			// The forwarded-from note goes after a "<br>" when a description exists. For example,
			// description D and sender X give D, then "<br>", then the localized label, a space
			// and X.
			String descr = t.getDescr();
			String fwdfrom = t.getForwardedFrom();
			if (fwdfrom != null) {
				if (descr == null) {
					descr = "";
				} else {
					descr += "<br>";
				}
				descr += msg.getString("Gui.DetailsQueue.ForwardedFrom") + " " + fwdfrom;
			}
			// The MDN wait note is added only for sent messages with a positive timeout that are
			// neither done nor in error. A positive remaining value shows as "(n text)"; otherwise
			// the expired text appears in parentheses. If no part applies, descr can stay null and
			// is passed to setText as null.
			int mdntimeout = t.getMdntimeout();
			if (mdntimeout > 0) {
				if (t.getDir().equals("S") && t.getDone() == 0 && t.getError() == 0) {
					if (descr == null) {
						descr = "";
					} else {
						descr += " ";
					}
					int remaining = t.mdnWaitRemaining();
					if (remaining > 0) {
						descr += "(" + remaining + " " + msg.getString("Gui.DetailsQueue.MdnWaitRemaining") + ")";
					} else {
						descr += "(" + msg.getString("Gui.DetailsQueue.MdnWaitExpired") + ")";
					}
				}
			}
			fldDescr         .setText(descr);
			
			// Enabled only here, once a transaction is actually shown.
			btnShowLogMessages.setEnabled(true);
			
			
			// MIC and MDN options are disabled for SMTP transfers
			setControlsEnabled(fldSmtp.isSelected());			
		}
	}



	/**
	 * Returns the partner id, followed by a parenthesized list only when at least one mail address
	 * exists. With CC a, no BCC and Reply-To r, the result is the id plus " (CC: a, Reply-To: r)";
	 * with none of the three, it is just the id.
	 */
	private String buildToAddrText(Transaction t) {
		String leftBracket     = "";
		String ccLabel         = "";
		String ccadr           = "";
		String firstKomma      = "";
		String bccLabel        = "";
		String bccadr          = "";
		String secondKomma     = "";
		String replyLabel      = "";
		String reply           = "";
		String rightBracket    = "";

		boolean atLeastOneAddressAvailable = false;

		if (t.getM_ccadr() != null) {
			ccLabel = "CC";
			ccadr   = ccLabel + ": " + t.getM_ccadr();
			atLeastOneAddressAvailable = true;
		}

		if (t.getM_bccadr() != null) {
			// A separator is added only when an earlier part was written, so there is never a
			// leading comma.
			if (atLeastOneAddressAvailable) {
				firstKomma = ", ";
			}
			bccLabel = "BCC";
			bccadr   = bccLabel + ": " + t.getM_bccadr();
			atLeastOneAddressAvailable = true;
		}

		if (t.getM_reply() != null) {
			if (atLeastOneAddressAvailable) {
				secondKomma = ", ";
			}
			replyLabel = "Reply-To";
			reply      = replyLabel + ": " + t.getM_reply();
			atLeastOneAddressAvailable = true;
		}

		if (atLeastOneAddressAvailable) {
			leftBracket  = " (";
			rightBracket = ")";
		}

		return(t.getHisid() + leftBracket + ccadr + firstKomma + bccadr + secondKomma + reply + rightBracket);
	}


	/**
	 * Received messages return the original doc id alone, which may be null. Any other direction
	 * gives "orig (docid)" with "-" for a missing value; for example, a null original id and docid
	 * D give "- (D)".
	 */
	private String buildDocIdText(Transaction t) {
		String docid = t.getDocid();
		String orgdocid = t.getOrgDocid();
		
		if (t.getDir().equals("R")) {
			return (t.getOrgDocid());
		}
		
		String docidText = (orgdocid == null) ? "-" : orgdocid;
		docidText += " (";
		docidText += (docid == null) ? "-" : docid;
		docidText +=  ")";
		return docidText;
	}

	/**
	 * Disables the MIC and algorithm widgets and the sign-MDN and MDN-SSL boxes when smtp is true,
	 * and enables them otherwise. It is called only for non-null transactions, so clearing the
	 * panel keeps the last enabled state.
	 */
	private void setControlsEnabled(boolean smtp) {
		lblMic             .setEnabled(!smtp);
		fldMic             .setEnabled(!smtp);
		lblMicAlg          .setEnabled(!smtp);
		fldMicAlg          .setEnabled(!smtp);
		fldSignMdn         .setEnabled(!smtp);
		fldMdnSSL          .setEnabled(!smtp);
	}
	
	
}
