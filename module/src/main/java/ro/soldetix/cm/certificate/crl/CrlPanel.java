/*
 * Shows an X.509 CRL as a tree of its fields on the left of a split pane, with the details of the
 * selected tree node on the right. Each public constructor leads to the private one, which lays
 * out the components and checks and stores the CRL through showCrl; buildTree then fills the tree
 * model and selects the root. Every selection clears the right panel, and addNodeDetails walks the
 * chosen node, handing each field to addNodeField, which picks a text field, a warning, an issuer
 * panel, a revoked-entry list or a toggle button. The toggles add and remove embedded ASN.1 and
 * extension panels by shifting GridBagLayout rows with openRow and closeRow, and buttonNodes and
 * nestedPanel hold state that is reset on each selection. Most load and parse failures are shown
 * in error dialogs and then rethrown.
 */
package ro.soldetix.cm.certificate.crl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.cm.certUtil.DNDetailsPanel;
import ro.soldetix.cm.certUtil.Utils;
import ro.soldetix.cm.certificate.CertificateExtensionsPanel;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.cert.extension.CrlUtils;
import ro.soldetix.cm.UrlUtils;
import ro.soldetix.guiutil.SplitChildPanel;

public class CrlPanel extends SplitChildPanel {
  
  /**
   * Used only when rendering the CRL as ASN.1 text fails in buildTree.
   */
  private static final Logger logger = Logger.getLogger(CrlPanel.class.getName());
  
  /**
   * Help context id, registered on construction and removed again in close.
   */
  private static final String HELP_ID = "ro.soldetix.cm.certificate.crl.details";
  
  /**
   * Set only in showCrl, and only to an X509CRL after the type check has passed.
   */
  private X509CRL crl;
  /**
   * Null when the panel was built from a CRL object; then no tooltip or border is set, and
   * getDisplayName falls back to the dialog title.
   */
  private String url;

  /**
   * Reads the "url" key that writeProperties stores, so a saved panel is recreated by loading from
   * the same location again.
   */
  public CrlPanel(Properties props) throws IOException, CertificateException, InvalidCertificateException, CRLException {
    this(props.getProperty("url"));
  }

  /**
   * The file becomes a URL string, and that same string is used both to load the CRL and as the
   * location for the tooltip, border and tab name.
   */
  public CrlPanel(File crlFile) throws MalformedURLException, IOException, InvalidCertificateException, CertificateException, CRLException,
          IllegalArgumentException {
    this(loadCrl(crlFile.toURI().toURL().toString()), crlFile.toURI().toURL().toString());
  }

  /**
   * Any load failure has already been reported in a dialog by loadCrl before it propagates from
   * here.
   */
  public CrlPanel(String url) throws InvalidCertificateException, CRLException, IOException, CertificateException {
    this(loadCrl(url), url);
  }

  /**
   * No location is known here, so no tooltip or border title is set and the tab name falls back to
   * getDialogTitle.
   */
  public CrlPanel(CRL crl) throws InvalidCertificateException, CRLException {
    this(crl, null);
  }

  /**
   * initComponents must run first, because setUrl sets the border of detailPanel and buildTree
   * installs its model on tree, and both are created there. If showCrl throws, the exception
   * leaves the constructor and no panel is returned.
   */
  private CrlPanel(CRL crl, String url) throws InvalidCertificateException, CRLException {
    initComponents();

    // A row height of zero or less makes JTree ask the cell renderer for each row's height instead
    // of using a fixed one.
    tree.setRowHeight(0);

    // Each unit step of the detail scroll bar moves the view by 16 pixels.
    detailScroll.getVerticalScrollBar().setUnitIncrement(16);

    showCrl(crl, url);

    // The proportional divider position is computed from the split pane's current size, so it is
    // applied on a later turn of the event queue, after the panel has had a chance to be laid out;
    // the tree then gets about a quarter of the width.
    SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            splitPane.setDividerLocation(0.25);
          }
        });

    HelpCtx.setHelpIDString(this, HELP_ID);
  }

  /**
   * Removes the help id before the superclass close runs, undoing the registration made in the
   * constructor.
   */
  @Override
  public void close() {
    HelpCtx.setHelpIDString(this, null);

    super.close();
  }
  
  // Maps each extensions toggle button to the tree node whose extensions it shows.
  private Map<AbstractButton, CrlTreeNode> buttonNodes = null;

  // Section panel that holds the toggle buttons of the currently displayed node.
  private JPanel nestedPanel = null;

  /**
   * Builds a new root and replaces the tree model. Each optional CRL field becomes a leaf only
   * when the CRL has it, so child indexes are not fixed: with type, version and this update
   * present, a CRL without a next update puts the signature algorithm at index 3 instead of 4. The
   * root uses childrenOnly, so selecting it lists its children directly in the detail panel.
   */
  private void buildTree() throws CRLException {
    // The map must exist before the root is selected below, because that selection runs
    // showSelectedNode, which clears it.
    buttonNodes = new HashMap<AbstractButton, CrlTreeNode>();

    CrlTreeNode root = new CrlTreeNode(CrlTreeNode.CrlFields.root, Object.class, UrlUtils.getShortName(url), true,
            CrlTreeNode.NodeProcessingOptions.childrenOnly);

    String type = this.crl.getType();
    if (type != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.type, String.class, type, false,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    int version = this.crl.getVersion();
    if (version > 0) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.version, Integer.class, version, false,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    Date thisUpdate = this.crl.getThisUpdate();
    if (thisUpdate != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.thisDate, Date.class, thisUpdate, false,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    Date nextUpdate = this.crl.getNextUpdate();
    if (nextUpdate != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.nextUpdate, Date.class, nextUpdate, false,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    String sigAlgName = this.crl.getSigAlgName();
    if (sigAlgName != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.sigAlg, String.class, sigAlgName, false,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    // Wraps the JCA CRL in a Bouncy Castle holder so the issuer comes back as an X500Name and the
    // revoked entries as X509CRLEntryHolder objects for the nodes below.
    JcaX509CRLHolder holder = new JcaX509CRLHolder(crl);

    X500Name issuerDN = holder.getIssuer();
    if (issuerDN != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.issuer, X500Name.class, issuerDN, false, CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    List crlExtensions = CrlUtils.getExtensions(holder);
    // An empty extension list adds no node, so the detail view then has no extensions toggle for
    // the CRL itself.
    if (crlExtensions.size() > 0) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.extensions, List.class, crlExtensions, false, CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    String crlHex = null;
    try {
      crlHex = CrlUtils.toAsn1Text(holder);
    } catch (IOException ex) {
      // A failed ASN.1 rendering does not abort the tree: the error is logged and shown in a
      // dialog, and the same localized message becomes the node text, so the ASN.1 node still
      // appears and displays the error.
      logger.log(Level.INFO, ex.getMessage(), ex);
      showMessage(NbBundle.getMessage(CrlPanel.class, "CrlPanel.asn1ParsingError"));
      crlHex = NbBundle.getMessage(CrlPanel.class, "CrlPanel.asn1ParsingError");
    }

    // The node is left out only if toAsn1Text returns null without throwing.
    if (crlHex != null) {
      root.add(new CrlTreeNode(CrlTreeNode.CrlFields.asn1, String.class, crlHex, false, CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
    }

    Collection<X509CRLEntryHolder> revokedCertificates = holder.getRevokedCertificates();

    // The list node holds the entry count as its value and is nodeValueOnly, so addNodeField hands
    // its children to one list panel instead of recursing into them.
    if (!revokedCertificates.isEmpty()) {
      CrlTreeNode revokedCertsNode = new CrlTreeNode(CrlTreeNode.CrlFields.revokedCertsList, List.class, revokedCertificates.size(), true,
              CrlTreeNode.NodeProcessingOptions.nodeValueOnly);
      for (X509CRLEntryHolder entry : revokedCertificates) {
        // Entry nodes carry no value of their own; with childrenOnly, their details are the serial
        // number, the revocation date and, if present, the entry extensions.
        CrlTreeNode entryNode = new CrlTreeNode(CrlTreeNode.CrlFields.revokedCertItem, X509CRLEntryHolder.class, null, true,
                CrlTreeNode.NodeProcessingOptions.childrenOnly);

        entryNode.add(new CrlTreeNode(CrlTreeNode.CrlFields.serialNumber, BigInteger.class, entry.getSerialNumber(), false,
                CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
        entryNode.add(new CrlTreeNode(CrlTreeNode.CrlFields.revocationDate, Date.class, entry.getRevocationDate(), false,
                CrlTreeNode.NodeProcessingOptions.nodeValueOnly));

        // Extensions are looked up per entry; an entry with none gets only the two children above.
        List revokedExtensions = CrlUtils.getEntryExtensions(entry);
        if (revokedExtensions.size() > 0) {
          entryNode.add(new CrlTreeNode(CrlTreeNode.CrlFields.extensions, List.class, revokedExtensions, false,
                  CrlTreeNode.NodeProcessingOptions.nodeValueOnly));
        }

        revokedCertsNode.add(entryNode);
      }
      root.add(revokedCertsNode);
    }

    DefaultTreeModel treeModel = new DefaultTreeModel(root);
    tree.setModel(treeModel);
    // Selecting the root fills the detail panel with the root's children.
    tree.getSelectionModel().setSelectionPath(new TreePath(root.getPath()));
  }

  /**
   * setUrl runs before the type check, so the tooltip and border are set even when the CRL is
   * rejected. A null or non-X509 CRL gets a dialog and an InvalidCertificateException naming its
   * type (null for a null CRL); a CRLException from buildTree gets a parsing dialog and is
   * rethrown unchanged.
   */
  private void showCrl(CRL crl, String url) throws InvalidCertificateException, CRLException {
    setUrl(url);

    try {
      if (!(crl instanceof X509CRL)) {
        showLocalizedError("CrlPanel.crlTypeNotSupported", null);
        String type = null;
        if (crl != null) {
          type = crl.getType();
        }
        throw new InvalidCertificateException("The CRL type is not supported: " + type);
      } else {
        this.crl = (X509CRL) crl;
        buildTree();
      }

    } catch (CRLException ex) {
      showLocalizedError("CrlPanel.crlParsingError", null);
      throw ex;
    }
  }

  public String getUrl() {
    return url;
  }

  /**
   * A null url leaves the tooltip and border as they were. A location starting with "ldap", in any
   * letter case, gets a fixed localized border title; any other location shows its short name from
   * UrlUtils.
   */
  private void setUrl(String url) {
    this.url = url;
    if (this.url != null) {
      this.setToolTipText(this.url);
      if (StringUtils.startsWithIgnoreCase(this.url.toString(), "ldap")) {
        detailPanel.setBorder(new TitledBorder(NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlPanelBorderTitle.text")));
      } else {
        detailPanel.setBorder(new TitledBorder(UrlUtils.getShortName(this.url)));
      }
    }
  }

  /**
   * Updates only the stored location, tooltip and border; the CRL is not reloaded, and the tree
   * root keeps the name it got in buildTree.
   */
  public void changeUrl(String originalUrl) {
    this.setUrl(originalUrl);
  }

  public CRL getCRL() {
    return this.crl;
  }

  /**
   * Each failure kind gets its own localized dialog, with the location added when inStr is not
   * null, and is then rethrown. A MissingParameterException is not rethrown: after its dialog the
   * method returns null, and showCrl then rejects that null with a second dialog and an
   * InvalidCertificateException.
   */
  private static CRL loadCrl(String inStr) throws InvalidCertificateException, IOException, CertificateException, CRLException {

    CRL crl = null;
    try {
      crl = CrlUtils.loadCrl(inStr);
      // If CrlUtils.loadCrl returns null without throwing, this counts as undecodable input. The message
      // names the location when one is known.
      if (crl == null) {
        if (inStr == null) {
          showLocalizedError("CrlPanel.crlParsingError", null);
        } else {
          showLocalizedError("CrlPanel.crlParsingErrorWithLocation", UrlUtils.getLocation(inStr));
        }
        throw new InvalidCertificateException("CRL could not be decoded or file corrupt.");
      }
    } catch (CertificateException ex) {
      // Certificate errors use the crlParseError keys, which are separate from the crlParsingError
      // keys used for CRL decoding errors.
      if (inStr == null) {
        showLocalizedError("CrlPanel.crlParseError", null);
      } else {
        showLocalizedError("CrlPanel.crlParseErrorWithLocation", UrlUtils.getLocation(inStr));
      }

      throw ex;
    } catch (FileNotFoundException ex) {
      // This handler must come before the IOException one because FileNotFoundException is a
      // subclass of it; a missing file gets a not-found message instead of the generic I/O text.
      String s = null;
      if (inStr == null) {
        s = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlFileNotFoundError");
      } else {
        s = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlFileNotFoundErrorWithLocation", UrlUtils.getLocation(inStr));
      }
      showMessage(s);
      throw ex;
    } catch (IOException ex) {
      String s = null;
      if (inStr == null) {
        s = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlIOError");
      } else {
        s = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlIOErrorWithLocation", UrlUtils.getLocation(inStr));
      }
      // Only the I/O case shows the exception's own text: the text of the errorDetails key and
      // then the exception's localized message are appended to the I/O message.
      s += NbBundle.getMessage(CrlPanel.class, "CrlPanel.errorDetails") + ex.getLocalizedMessage();

      showMessage(s);
      throw ex;
    } catch (CRLException ex) {
      if (inStr == null) {
        showLocalizedError("CrlPanel.crlParsingError", null);
      } else {
        showLocalizedError("CrlPanel.crlParsingErrorWithLocation", UrlUtils.getLocation(inStr));
      }
      throw ex;
    } catch (MissingParameterException ex) {
      showLocalizedError("CrlPanel.openCRLError", null);
    }

    return crl;
  }

  /**
   * LDAP locations all get the same localized tab title instead of a name taken from the location;
   * without a location, the dialog title is used.
   */
  public String getDisplayName() {
    if (url != null) {
      if (StringUtils.startsWithIgnoreCase(url.toString(), "ldap")) {
        return NbBundle.getMessage(CrlPanel.class, "CrlPanel.tabTitle.text");
      } else {
        return UrlUtils.getShortName(url);
      }
    }

    return getDialogTitle();
  }

  public String getDialogTitle() {
    return NbBundle.getMessage(CrlPanel.class, "CrlPanel.dialogTitle");
  }

  /**
   * Stores the location under the key that the Properties constructor reads back.
   */
  public void writeProperties(Properties property) {
    property.setProperty("url", this.url);
  }

  /**
   * A null or empty objectofInterest selects the message without a parameter; otherwise it fills
   * the message's first placeholder. The result is that of showMessage, which no caller uses.
   */
  private static boolean showLocalizedError(String messageName, String objectofInterest) {
    String errorMessage = null;
    if ((objectofInterest == null) || (objectofInterest.length() == 0)) {
      errorMessage = NbBundle.getMessage(CrlPanel.class, messageName);
    } else {
      errorMessage = NbBundle.getMessage(CrlPanel.class, messageName, objectofInterest);
    }

    return showMessage(errorMessage);
  }

  /**
   * Shows an error-type message through the platform's DialogDisplayer and reports whether the
   * user closed it with OK.
   */
  private static boolean showMessage(String message) {
    NotifyDescriptor mes = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
    if (DialogDisplayer.getDefault().notify(mes) == NotifyDescriptor.OK_OPTION) {
      return true;
    }
    return false;
  }

  /**
   * The toolbar sits at row 0 and stretches across; the content panel at row 1 takes all extra
   * space in both directions, and the split pane inside it does the same.
   */
  private void initComponents() {
    toolBar = new JToolBar();
    contentPanel = new JPanel();
    splitPane = new JSplitPane();
    treeScroll = new JScrollPane();
    tree = new JTree();
    detailScroll = new JScrollPane();
    detailPanel = new JPanel();

    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    setLayout(new GridBagLayout());

    toolBar.setBorder(BorderFactory.createEtchedBorder());
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    add(toolBar, gridBagConstraints);

    contentPanel.setLayout(new GridBagLayout());

    // Gives the tree a quarter of any extra width when the split pane is resized.
    splitPane.setResizeWeight(0.25);

    // The tree stays empty until buildTree installs a model.
    tree.setModel(null);
    // Expanding does nothing, but collapsing a node selects it, so the detail panel then shows the
    // collapsed node.
    tree.addTreeExpansionListener(new TreeExpansionListener() {
      @Override
      public void treeExpanded(TreeExpansionEvent evt) {
      }

      @Override
      public void treeCollapsed(TreeExpansionEvent evt) {
        selectExpandedPath(evt);
      }
    });
    // Each selection change rebuilds the detail panel.
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent evt) {
        showSelectedNode(evt);
      }
    });
    treeScroll.setViewportView(tree);

    splitPane.setLeftComponent(treeScroll);

    detailPanel.setLayout(new GridBagLayout());
    detailScroll.setViewportView(detailPanel);

    splitPane.setRightComponent(detailScroll);

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;
    gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.weighty = 1.0;
    contentPanel.add(splitPane, gridBagConstraints2);

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 1;
    gridBagConstraints3.fill = GridBagConstraints.BOTH;
    gridBagConstraints3.weightx = 1.0;
    gridBagConstraints3.weighty = 1.0;
    add(contentPanel, gridBagConstraints3);

  }

  /**
   * Redraws the detail panel for the new lead node each time the tree selection changes.
   */
  private void showSelectedNode(TreeSelectionEvent evt) {
    // With no lead selection path, for example after the selected node is deselected, the current
    // detail view is kept as it is.
    TreePath leadPath = evt.getNewLeadSelectionPath();
    if (leadPath == null) {
      return;
    }

    // The old toggle buttons and section panel go away with detailPanel's contents, so the map is
    // emptied and nestedPanel is dropped; placeSection then creates a new section instead of
    // reusing one that is no longer on screen.
    buttonNodes.clear();
    nestedPanel = null;

    // buildTree always selects the root right after the model is set, so the first event has a
    // lead selection path.
    CrlTreeNode node = (CrlTreeNode) leadPath.getLastPathComponent();

    // The node is laid out from row 0, and the glue goes one row below the last row used.
    detailPanel.removeAll();
    addNodeDetails(node, detailPanel, 0);
    addBottomGlue(detailPanel);
    // The add methods only revalidate, so the repaint makes the cleared area redraw.
    detailPanel.repaint();
  }

  /**
   * Called on collapse, where the event path is the node that was collapsed.
   */
  private void selectExpandedPath(TreeExpansionEvent evt) {
    tree.setSelectionPath(evt.getPath());
  }

  /**
   * Places one node at row index of parentPanel and recurses for its children.
   * nodeValueAndChildren shows the node's own field at index and then falls into the childrenOnly
   * case one row lower. Children of a non-root node go in a titled sub-panel spanning two columns,
   * while the root's children go straight into parentPanel.
   */
  private void addNodeDetails(CrlTreeNode parentNode, JPanel parentPanel, int index) {
    int i = index;

    switch (parentNode.getNodeProcessingOption()) {
      case nodeValueOnly:
        addNodeField(i, parentPanel, parentNode);
        break;

      case nodeValueAndChildren:
        addNodeField(i, parentPanel, parentNode);
        i++;
        // falls through to also show the children

      case childrenOnly:
        JPanel container = null;

        // For example, selecting a revoked entry puts a box titled with its field name at row 0,
        // holding the serial number at row 0, the revocation date at row 1 and the extensions at
        // row 2 of the box.
        if (parentNode.getNodeType() != CrlTreeNode.CrlFields.root) {
          GridBagConstraints gbc = new GridBagConstraints(0, i, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                  new Insets(5, 5, 5, 5), 0, 0);
          container = new JPanel(new GridBagLayout());
          container.setBorder(new TitledBorder(parentNode.getNodeType().toString()));
          parentPanel.add(container, gbc);
        } else {
          container = parentPanel;
        }

        // Rows restart at 0 inside each container, whatever row the parent was given, because each
        // container has its own grid.
        int childCount = parentNode.getChildCount();
        for (int index2 = 0; index2 < childCount; index2++) {
          addNodeDetails((CrlTreeNode) parentNode.getChildAt(index2), container, index2);
        }
        break;
    }
  }

  /**
   * Chooses a widget by the node's field type. For extensions and asn1 the row decides the form:
   * row 0, where the node lands when it is itself the selected node, embeds the full panel; a
   * later row, as when it is one child among others, gets a toggle button in a shared section
   * instead.
   */
  private void addNodeField(int i, JPanel parentPanel, CrlTreeNode node) {
    CrlTreeNode.CrlFields type = node.getNodeType();

    switch (type) {
      case nextUpdate:
        // A next update that is already past gets the exceeded warning, one equal to the current
        // millisecond gets the reached warning, and a later date shows as a plain field.
        Date expirationDate = (Date) node.getValue();
        Date today = new Date(System.currentTimeMillis());
        if (today.after(expirationDate)) {
          String message = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlFields.nextUpdateDetails.dateExceeded");
          addFieldWithWarning(i, parentPanel, type.toString(), String.valueOf(node.getFormattedValue()), message);
        } else if (today.equals(expirationDate)) {
          String message = NbBundle.getMessage(CrlPanel.class, "CrlPanel.crlFields.nextUpdateDetails.dateReached");
          addFieldWithWarning(i, parentPanel, type.toString(), String.valueOf(node.getFormattedValue()), message);
        } else {
          addLabeledField(i, parentPanel, type.toString(), String.valueOf(node.getFormattedValue()));
        }
        break;
      case issuer:
        X500Name sn = (X500Name) node.getValue();
        addIssuerPanel(i, parentPanel, sn);
        break;
      // The children are the entry nodes built in buildTree, and all of them go into one list
      // panel at this row.
      case revokedCertsList:
        Enumeration<CrlTreeNode> items = node.children();
        addRevokedList(i, parentPanel, items);
        break;
      case extensions:
        // With the root selected, extensions at row 6 and asn1 at row 7, the extensions call
        // creates the section at row 6. The asn1 call finds it already there and puts it back two
        // rows high, so both buttons share row 1 of the section: ASN.1 on the left in column 0 and
        // extensions on the right in column 2.
        if (i > 0) {
          nestedPanel = placeSection(parentPanel, i, nestedPanel);
          addExtensionsToggle(1, nestedPanel, node);
        } else {
          // The parent's type decides whether the panel is built for entry extensions or for
          // CRL-level extensions.
          CrlTreeNode parent = (CrlTreeNode) node.getParent();
          
          boolean isRevokedCerts = (parent != null) && (parent.getNodeType() == CrlTreeNode.CrlFields.revokedCertItem); 

          CertificateExtensionsPanel panel = Utils.getExtensionsPanel((List) node.getValue(), isRevokedCerts);
          addPanelAt(panel, parentPanel, 0, true);
        }
        break;
      case asn1:
        if (i > 0) {
          nestedPanel = placeSection(parentPanel, i, nestedPanel);
          addAsn1Toggle(1, nestedPanel, node);
        } else {
          Asn1DisplayPanel panel = new Asn1DisplayPanel((String) node.getValue());
          addPanelAt(panel, parentPanel, 0, true);
        }
        break;
      default:
        // Other fields, such as the type, version, this update, signature algorithm, serial number
        // and revocation date, show the node's formatted value as a labeled text field.
        addLabeledField(i, parentPanel, type.toString(), String.valueOf(node.getFormattedValue()));
        break;
    }
  }

  /**
   * The label in column 0 keeps its natural width, and the text field in column 1 takes the row's
   * extra width; both use row i, so each field needs its own row.
   */
  private void addLabeledField(int i, JPanel parentPanel, String label, String value) {
    GridBagConstraints gbc = new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5),
            0, 0);
    parentPanel.add(new JLabel(label), gbc);
    gbc.gridx = 1;
    gbc.gridy = i;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    JTextField field = new JTextField(String.valueOf(value));
    parentPanel.add(field, gbc);
    parentPanel.revalidate();
  }

  /**
   * Stacks the text field and a red warning label in a sub-panel in column 1; the label is
   * anchored to the top left so it is not centered against the taller stack.
   */
  private void addFieldWithWarning(int i, JPanel parentPanel, String label, String value, String warning) {
    JTextField temp = new JTextField(String.valueOf(value));
    int descent = temp.getFontMetrics(temp.getFont()).getDescent();
    GridBagConstraints gbc = new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0);
    JLabel l = new JLabel(label);
    // lower the label so it lines up with the text field's baseline
    if (descent > 0) {
      gbc.insets.top += descent;
    }

    parentPanel.add(l, gbc);
    // The same constraints object is reused for the sub-panel, so the top inset goes back to 5
    // after the label's extra descent.
    gbc.insets.top = 5;

    JPanel container = new JPanel(new GridBagLayout());
    GridBagConstraints gbcCont = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0);
    container.add(temp, gbcCont);

    JLabel warningLabel = new JLabel(warning);
    warningLabel.setForeground(Color.red);
    gbcCont.gridy = 1;
    gbcCont.weightx = 0.0;
    gbcCont.fill = GridBagConstraints.NONE;
    // Leaves a 2-pixel gap between the text field and the warning.
    gbcCont.insets.top += 2;
    container.add(warningLabel, gbcCont);

    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    parentPanel.add(container, gbc);

    parentPanel.revalidate();
  }

  /**
   * The DN details panel spans both columns of row i and stretches horizontally.
   */
  private void addIssuerPanel(int i, JPanel parentPanel, X500Name issuer) {
    parentPanel.add(new DNDetailsPanel(issuer, NbBundle.getMessage(CrlPanel.class, "IssuerDetailsPanel.issuerLabel.text")), new GridBagConstraints(0, i,
            2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    parentPanel.revalidate();
  }

  /**
   * The weighty of 1.0 with BOTH fill gives the list most of the extra height, compared with the
   * 0.1 of the bottom glue.
   */
  private void addRevokedList(int i, JPanel parentPanel, Enumeration<CrlTreeNode> items) {
    if (items != null) {
      ArrayList<CrlTreeNode> entries = Collections.list(items);
      parentPanel.add(new RevokedCertificatesListPanel(entries), new GridBagConstraints(0, i, 2, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
              GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      parentPanel.revalidate();
    }
  }

  /**
   * Each listener keeps its own panel, so unselecting removes exactly the panel it added, and a
   * new panel is built on every selection. The panel goes one row below the button and spans three
   * columns; openRow first pushes that row and everything under it down.
   */
  private void addAsn1Toggle(int i, final JPanel parentPanel, final CrlTreeNode node) {
    final AbstractButton button = new JToggleButton(NbBundle.getMessage(CrlPanel.class, "CrlPanel.asn1Button.text"));
    button.addActionListener(new ActionListener() {
          Asn1DisplayPanel panel = null;

          @Override
          public void actionPerformed(ActionEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();
            if (b.getModel().isSelected()) {
              LayoutManager lm = parentPanel.getLayout();
              // GridBagLayout returns a copy of the constraints, so changing gridy here does not
              // move the button itself.
              GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(b);

              panel = new Asn1DisplayPanel((String) node.getValue());

              // show the ASN.1 panel in the row below the button
              constraints.gridy++;
              constraints.gridx = 0;
              constraints.gridwidth = 3;
              constraints.weightx = 1.0;
              constraints.fill = GridBagConstraints.HORIZONTAL;

              addPanel(panel, parentPanel, true, constraints);

              parentPanel.revalidate();

            } else {
              if (panel != null) {
                removePanel(panel, parentPanel, true);
                parentPanel.revalidate();
                panel = null;
              }
            }
          }
        });

    parentPanel.add(button, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,
            0));
  }

  /**
   * The button is recorded in buttonNodes, and the listener looks up its node there on each press.
   * The panel goes one row above the button: with the button at row 1, the panel is inserted at
   * row 0 and openRow pushes both buttons to row 2; unselecting removes the panel, and closeRow
   * moves them back to row 1.
   */
  private void addExtensionsToggle(int i, final JPanel parentPanel, CrlTreeNode node) {
    AbstractButton button = new JToggleButton(NbBundle.getMessage(CrlPanel.class, "RevokedCertificate.extensionsButton.text"));
    buttonNodes.put(button, node);
    button.addActionListener(new ActionListener() {
          CertificateExtensionsPanel panel = null;

          @Override
          public void actionPerformed(ActionEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();
            if (b.getModel().isSelected()) {
              CrlTreeNode corespondingNode = buttonNodes.get(b);
              
              
            CrlTreeNode parent = (CrlTreeNode) corespondingNode.getParent();
            
            // As in addNodeField, the parent node chooses between entry-extension and
            // CRL-extension display.
            boolean isRevokedCerts = (parent != null) && (parent.getNodeType() == CrlTreeNode.CrlFields.revokedCertItem); 
            
            List items = (List) corespondingNode.getValue();
              
              panel = Utils.getExtensionsPanel(items, isRevokedCerts);
              LayoutManager lm = parentPanel.getLayout();
              GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(b);

              // show the extensions panel in the row above the button
              constraints.gridy--;
              constraints.gridx = 0;
              constraints.gridwidth = 3;
              constraints.weightx = 1.0;
              constraints.fill = GridBagConstraints.HORIZONTAL;

              addPanel(panel, parentPanel, true, constraints);

              parentPanel.revalidate();

            } else {
              if (panel != null) {
                removePanel(panel, parentPanel, true);
                parentPanel.revalidate();
                panel = null;
              }
            }
          }
        });

    parentPanel.add(button, new GridBagConstraints(2, i, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,
            0));
  }

  // Reuses the existing section panel if it is already on the parent, otherwise creates a new one.
  private JPanel placeSection(JPanel parentPanel, int i, JPanel tempPanel) {
    JPanel panel = null;
    GridBagConstraints constraints = null;

    // A null tempPanel, or one no longer on parentPanel, gives a new section at row i spanning
    // three columns. Otherwise the existing section is taken off, closing its row, and put back at
    // its old row with gridheight 2, so it also covers the next row.
    if ((parentPanel == null) || (parentPanel.getComponentZOrder(tempPanel) == -1)) {
      panel = new JPanel(new GridBagLayout());
      constraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,
              0);
    } else {
      panel = tempPanel;
      LayoutManager lm = parentPanel.getLayout();
      constraints = ((GridBagLayout) lm).getConstraints(panel);
      constraints.gridheight = 2;
      removePanel(panel, parentPanel, true);
    }

    // In both cases addPanel first opens the row, moving any component at that row or below down
    // by one.
    addPanel(panel, parentPanel, true, constraints);
    return panel;
  }

  /**
   * Does nothing if either panel is null. With openRow set, components at the target row and below
   * move down one row before the panel is added, so it does not land on top of them.
   */
  private void addPanel(JPanel panel, JPanel parentPanel, boolean openRow, GridBagConstraints constraints) {

    if ((panel == null) || (parentPanel == null)) {
      return;
    }

    if (openRow) {
      openRow(parentPanel, constraints.gridy);
    }

    parentPanel.add(panel, constraints);
    parentPanel.revalidate();
  }

  /**
   * Full-width placement over columns 0 and 1, filling both directions with weight 1.0; used when
   * an extensions or ASN.1 node is itself selected.
   */
  private void addPanelAt(JPanel panel, JPanel parentPanel, int row, boolean openRow) {
    addPanel(panel, parentPanel, openRow, new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
  }

  /**
   * The panel's row is read before it is removed, and closeRow then pulls everything below that
   * row up by one, undoing the shift that addPanel made.
   */
  private void removePanel(JPanel panel, JPanel parentPanel, boolean closeRow) {
    if ((panel == null) || (parentPanel == null)) {
      return;
    }

    if (closeRow) {
      LayoutManager lm = parentPanel.getLayout();
      GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(panel);
      closeRow(parentPanel, constraints.gridy);
    }

    parentPanel.remove(panel);
    parentPanel.revalidate();
  }

  // Moves every component at or below the given row one row down.
  private JPanel openRow(JPanel parentPanel, int gridy) {
    if (parentPanel != null) {
      // Each shifted component is removed and added back with its changed copy of the constraints,
      // since editing the copy alone would not move it. With components at rows 0, 1 and 2 and
      // gridy 1, they end up at rows 0, 2 and 3, leaving row 1 free.
      for (Component c : parentPanel.getComponents()) {
        LayoutManager lm = parentPanel.getLayout();
        GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(c);
        if (constraints.gridy >= gridy) {
          parentPanel.remove(c);
          constraints.gridy++;
          parentPanel.add(c, constraints);
        }
      }
    }
    return parentPanel;
  }

  // Moves every component below the given row one row up.
  private JPanel closeRow(JPanel parentPanel, int gridy) {
    // Negative rows are ignored. With components at rows 0, 2 and 3 and gridy 1, they end up at
    // rows 0, 1 and 2; a component still at row gridy itself is not moved.
    if ((parentPanel != null) && (gridy >= 0)) {
      for (Component c : parentPanel.getComponents()) {
        LayoutManager lm = parentPanel.getLayout();
        GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(c);
        if (constraints.gridy > gridy) {
          parentPanel.remove(c);
          constraints.gridy--;
          parentPanel.add(c, constraints);
        }
      }
    }
    return parentPanel;
  }

  /**
   * Finds the largest row in use (-1 for an empty panel, which puts the glue at row 0) and adds
   * glue one row below it. A gridheight of 0 is GridBagConstraints.REMAINDER, and the small
   * weighty takes up spare height so the fields stay at the top instead of being centered
   * vertically.
   */
  private void addBottomGlue(JPanel parentPanel) {
    if (parentPanel == null) {
      return;
    }

    int maxY = -1;
    for (Component c : parentPanel.getComponents()) {
      LayoutManager lm = parentPanel.getLayout();
      GridBagConstraints constraints = ((GridBagLayout) lm).getConstraints(c);

      if (maxY < constraints.gridy) {
        maxY = constraints.gridy;
      }
    }

    GridBagConstraints glueConstraint = new GridBagConstraints(0, maxY + 1, 2, 0, 1.0, 0.1, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0);
    parentPanel.add(Box.createGlue(), glueConstraint);
  }

  /**
   * Holds the split pane in the row below the toolbar.
   */
  private JPanel contentPanel;

  private JTree tree;
  /**
   * Rebuilt on each selection; its titled border comes from setUrl.
   */
  private JPanel detailPanel;
  private JScrollPane treeScroll;
  private JScrollPane detailScroll;
  private JSplitPane splitPane;
  private JToolBar toolBar;
}
