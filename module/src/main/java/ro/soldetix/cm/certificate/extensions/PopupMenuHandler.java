/*
 * Builds the right-click menu for the extension tree and carries out the chosen action through the
 * ExtensionCreatorHandler. createPopupMenu reads the selected tree path and offers one add item
 * per allowed child element. It also offers a delete-all item at the root, a critical-flag toggle
 * on extension nodes and a delete item on any other node. The listeners read the selected or root
 * path from the handler when clicked, not when the menu was built. Some add actions fill fields
 * from the collaborators given to the setters: key identifiers from the issuer certificate or the
 * public-key listener, and names and serial numbers from the certificate-info listener. Those
 * setters must therefore run before such items are clicked.
 */
package ro.soldetix.cm.certificate.extensions;

import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.openide.util.NbBundle;

import ro.soldetix.cm.certificate.extensions.util.Utils;
import ro.soldetix.cm.certificate.extensions.util.ValidationErrorsHandler;
import ro.soldetix.cm.certificates.extensions.util.SchemaElementWrapper;
import ro.soldetix.cm.certificates.extensions.util.StringSplitter;

public class PopupMenuHandler {
    
    /**
     * Row limit before the menu switches to a grid. Above it the column count is ceil(count / 20);
     * for example, 41 items give ceil(2.05) = 3 columns.
     */
    public static final int MAX_ROWS = 20;

    private ExtensionCreatorHandler extensionCreatorHandler;
    
    /**
     * Supplies the public key for key identifiers when there is no issuer certificate or the item
     * is a subject key identifier.
     */
    private Utils.PublicKeyGenerationVerificationListener publicKeyListener;
    
    /**
     * Optional. While null, authority key identifiers take their key from publicKeyListener
     * instead.
     */
    private X509Certificate issuerCertificate;
    
    /**
     * Source of the DN map and serial number used when Name and CertificateSerialNumber items are
     * added.
     */
    private Utils.CertificateFieldsVerificationListener certInfoListener;
    
    /**
     * Asked to validate after most additions; the serial-number path does not call it.
     */
    private ValidationErrorsHandler.ValidationRequestListener validationRequestListener;
    
    public PopupMenuHandler(ExtensionCreatorHandler extensionCreatorHandler) {
        this.extensionCreatorHandler = extensionCreatorHandler;
    }
    
    public void setPublicKeyVerificationListener(Utils.PublicKeyGenerationVerificationListener listener) {
        publicKeyListener = listener;
    }
    
    public void setIssuerCertificate(X509Certificate cert) {
        issuerCertificate = cert;
    }

    public void setCertInfoListener(Utils.CertificateFieldsVerificationListener certInfoListener) {
        this.certInfoListener = certInfoListener;
    }

    public void setValidationRequestListener(ValidationErrorsHandler.ValidationRequestListener validationRequestListener) {
        this.validationRequestListener = validationRequestListener;
    }
    
    public JPopupMenu createPopupMenu() {
        JPopupMenu popupMenu = new JPopupMenu();
        // The selected node must be a CustomTreeNode, and its allowed children decide which add
        // items appear.
        CustomTreeNode treeNode = (CustomTreeNode)extensionCreatorHandler.getSelectedTreePath().getLastPathComponent();
        List<SchemaElementWrapper> possibleChildren = extensionCreatorHandler.getPossibleChildren(treeNode);
        
        int possibleChildrenSize = possibleChildren.size();
        if (possibleChildrenSize > 0) {
            if (possibleChildrenSize > MAX_ROWS) {
                int noColumns = (int) Math.ceil(possibleChildrenSize/(double)MAX_ROWS);
                // Zero rows lets GridLayout add as many rows as it needs, so only the column count
                // is fixed.
                popupMenu.setLayout(new GridLayout(0, noColumns));
            }
            for (SchemaElementWrapper item : possibleChildren) {
                String readableName = item.getElementDeclaration().getName();
                // The schema element name is turned into a label by looking it up under the
                // ExtensionItemsReadableName prefix, with the raw name also passed in.
                readableName = Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + readableName, readableName);
                JMenuItem menuItem =
                        new JMenuItem(
                            NbBundle.getMessage(PopupMenuHandler.class, "PopupMenuHandler.add") + " " + readableName);
                // Each item gets its own listener bound to that schema element.
                menuItem.addActionListener(new AddExtensionListener(item));
                popupMenu.add(menuItem);
            }
        }

        // A path of one element means the root itself is selected. Only a delete-all item is
        // offered there, and only when the root has children.
        if (extensionCreatorHandler.getSelectedTreePath().getPathCount() <= 1) {
            TreeNode rootNode = (TreeNode) extensionCreatorHandler.getRootNodeTreePath().getLastPathComponent();
            if (rootNode.getChildCount() > 0) {
                // getSubElements counts menu items but not separators, so the separator appears
                // only when add items come before it.
                if (popupMenu.getSubElements().length > 0) {
                    popupMenu.addSeparator();
                }
                JMenuItem menuItem = new JMenuItem(
                        NbBundle.getMessage(PopupMenuHandler.class, "PopupMenuHandler.deleteAllMenuItem"));
                menuItem.addActionListener(new DeleteAllListener());
                popupMenu.add(menuItem);
            }
        } else {
            // No separator is added when the menu uses the grid layout.
            if (popupMenu.getSubElements().length > 0 && possibleChildrenSize <= MAX_ROWS) {
                popupMenu.addSeparator();
            }
            int selectionPathCount = extensionCreatorHandler.getSelectedTreePath().getPathCount();
            // A path of two elements is a direct child of the root, an extension. The checkbox
            // starts checked when the handler reports that extension as critical.
            if (selectionPathCount == 2) { // level 1 -> Extension node
                CustomTreeNode node = (CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent();
                JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(
                        NbBundle.getMessage(PopupMenuHandler.class, "PopupMenuHandler.markAsCriticalItem"), extensionCreatorHandler.isCriticalExtension(node));
                checkBoxMenuItem.addActionListener(new CriticalToggleListener());
                popupMenu.add(checkBoxMenuItem);
                popupMenu.addSeparator();
            }
            String elementName = ((CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent()).
                    getXSElementDeclaration().getElementDeclaration().getName();
            String readableName = null;
            JMenuItem menuItem = null;
            // A null element name gives a delete item with no name appended.
            if (elementName == null) {
                menuItem = new JMenuItem(NbBundle.getMessage(PopupMenuHandler.class, "PopupMenuHandler.deleteMenuItem"));
            } else {
                readableName = Utils.resolveName(ExtensionCreatorHandler.class, "ExtensionItemsReadableName." + elementName, elementName);
                menuItem = new JMenuItem(
                        NbBundle.getMessage(PopupMenuHandler.class, "PopupMenuHandler.deleteMenuItem") + " " +readableName);
            }
            menuItem.addActionListener(new DeleteNodeListener());
            popupMenu.add(menuItem);
        }
        
        return popupMenu;
    }
    
    class EmptyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        }
    }
    
    class CriticalToggleListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The current state is read from the handler each time, so repeated clicks keep
            // toggling.
            CustomTreeNode node = (CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent();
            boolean critical = extensionCreatorHandler.isCriticalExtension(node);
            // The XML attribute and the node flag are both set to the negated value so they agree.
            // nodeChanged then makes the tree repaint that node, which requires the model to be a
            // DefaultTreeModel.
            extensionCreatorHandler.addCriticalExtensionAttribute(node, !critical);
            node.setCritical(!critical);
            ((DefaultTreeModel) extensionCreatorHandler.getTree().getModel()).nodeChanged(node);
        }
    }
    
    class DeleteNodeListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Removes whatever is selected at click time, which createPopupMenu offers for any
            // non-root node.
            extensionCreatorHandler.removeNode(extensionCreatorHandler.getSelectedTreePath());
        }
    }
    
    class DeleteAllListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Clears every child of the root while keeping the root.
            extensionCreatorHandler.removeAllChildNodes(extensionCreatorHandler.getRootNodeTreePath());
        }
    }
    
    class AddExtensionListener implements ActionListener {
        SchemaElementWrapper item;
        
        public AddExtensionListener(SchemaElementWrapper item) {
            this.item = item;
        }
        
        public void actionPerformed(ActionEvent e) {
            // Key identifier items only hand over key info here. They then fall through to the
            // common path at the end, which creates the node and requests validation.
            if (StringSplitter.matches(item, "KeyIdentifier")) {
               PublicKey publicKey = null;
               // Any key identifier except a subject key identifier takes the issuer's key when an
               // issuer certificate is set. Otherwise the key comes from publicKeyListener, which
               // must have been set.
               if (!"SubjectKeyIdentifier".equals(item.getTypeDefinition().getName()) && issuerCertificate != null ) {
                    // add authority key id  from issuer cert
                    publicKey = issuerCertificate.getPublicKey();
                } else {
                    publicKey = publicKeyListener.getPublicKey();
                }
                
                // With no key available nothing is handed over, but the node is still created by
                // the common path.
                if (publicKey != null) {
                    byte[] publicKeyEncoded = publicKey.getEncoded();
                    // The key's encoded form is parsed back as an ASN.1 sequence into a
                    // SubjectPublicKeyInfo.
                    SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publicKeyEncoded));
                            
                    // hand the subject public key info to the extension handler
                    extensionCreatorHandler.setSubjectPublicKeyInfo(spki);
                }
            } else if ("Name".equals(item.getTypeDefinition().getName())) {
                // The Name node is created directly, and its children come from the DN map instead
                // of addAutoChildren.
                CustomTreeNode curentNode =
                        extensionCreatorHandler.createExtensionFieldNode(item,
                            (CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent(), true);
                List<SchemaElementWrapper> possibleChildren = extensionCreatorHandler.getPossibleChildren(curentNode);
                
                // get DN fields from certificate info panel
                Map<String, String> dnMap = certInfoListener.getDn();
                // Only children whose element name has a non-empty value in the DN map get a node.
                // A map with one non-empty matching entry yields exactly one child.
                for (SchemaElementWrapper childItem : possibleChildren) {
                    String value = dnMap.get(childItem.getElementDeclaration().getName());
                    if (value != null && !value.isEmpty()) {
                        CustomTreeNode pastWithValueTreeNode = extensionCreatorHandler.createExtensionFieldNode(childItem, curentNode, false);
                        List<ConfigurablePanelModel.TextFieldHandler> textFieldsList = pastWithValueTreeNode.getConfigurablePanelModel().getTextFields();
                        // set the values into tree model
                        if (textFieldsList.size() == 1) {
                            ConfigurablePanelModel.TextFieldHandler tf = textFieldsList.get(0);
                            tf.setValue(value);
                        }  
                        // This runs whether or not a value was copied into the model, since the
                        // copy needs exactly one text field.
                        extensionCreatorHandler.setModelValueToXmlNode(
                                pastWithValueTreeNode.getXmlNode(),
                                pastWithValueTreeNode.getConfigurablePanelModel());
                    }
                }
                
                TreePath addedNodeTrePath = new TreePath(curentNode.getPath());
                extensionCreatorHandler.expandTree(addedNodeTrePath);
                
                // Validation is requested once, after all DN children exist, and the return skips
                // the common path.
                validationRequestListener.requestValidation();
                return;
            } else if ("CertificateSerialNumber".equals(item.getTypeDefinition().getName())) {
                String serialNumberAsString = certInfoListener.getSerial();
                // The node is created even when the serial is null or empty; it is just left
                // unfilled.
                CustomTreeNode pastWithValueTreeNode = extensionCreatorHandler.createExtensionFieldNode(item,
                        (CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent(), false);
                if (serialNumberAsString != null && !serialNumberAsString.isEmpty()) {
                    List<ConfigurablePanelModel.TextFieldHandler> textFieldsList = pastWithValueTreeNode.getConfigurablePanelModel().getTextFields();
                    // set the values into tree model
                    if (textFieldsList.size() == 1) {
                        ConfigurablePanelModel.TextFieldHandler tf = textFieldsList.get(0);
                        tf.setValue(serialNumberAsString);
                        // Unlike the Name branch, the model is written to XML only when a value
                        // was actually set.
                        extensionCreatorHandler.setModelValueToXmlNode(
                                pastWithValueTreeNode.getXmlNode(),
                                pastWithValueTreeNode.getConfigurablePanelModel());
                    }
                }
                
                TreePath serialNumberExtensionNodeTreePath = new TreePath(pastWithValueTreeNode.getPath());
                // The new node becomes the selection, and the branch returns without requesting
                // validation.
                extensionCreatorHandler.setSelectedTreePath(serialNumberExtensionNodeTreePath);

                return;
            }
            // Every item not handled by the Name or serial-number branch arrives here, including
            // key identifiers after their key info is set.
            addAutoChildren(item);
            validationRequestListener.requestValidation();
        }
        
        /**
         * Creates a node for the element under the currently selected node, then looks at what the
         * new node allows. With one allowed child it recurses. With several it adds the mandatory
         * ones and offers the rest in a fresh popup. With none it stops.
         */
        private void addAutoChildren(SchemaElementWrapper curentSchemaElement) {
            CustomTreeNode curentNode =
                extensionCreatorHandler.createExtensionFieldNode(curentSchemaElement,
                    (CustomTreeNode) extensionCreatorHandler.getSelectedTreePath().getLastPathComponent(), true);
            List<SchemaElementWrapper> possibleChildren = extensionCreatorHandler.getPossibleChildren(curentNode);
            
            if (possibleChildren.size() == 1) {
                // The recursive call attaches its node under whatever node the handler reports as
                // selected at that moment.
                addAutoChildren(possibleChildren.get(0));
            } else if (possibleChildren.size() > 1) {
                for (SchemaElementWrapper item : possibleChildren) {
                    extensionCreatorHandler.addMandatoryChildren(item, curentNode);
                }

                TreePath addedNodeTrePath = new TreePath(curentNode.getPath());
                extensionCreatorHandler.expandTree(addedNodeTrePath);

                // createPopupMenu reads the handler's current selection, so this menu lists what
                // that node allows.
                JPopupMenu popupMenu = createPopupMenu();
                // The menu is shown only when it has more than one item, that is, a real choice.
                if (popupMenu.getSubElements().length > 1) {
                    JTree tree = extensionCreatorHandler.getTree();
                    // The path is scrolled into view before its bounds are read, so the menu is
                    // placed at the centre of a visible row.
                    tree.scrollPathToVisible(addedNodeTrePath);
                    Rectangle rect = tree.getUI().getPathBounds(tree, addedNodeTrePath);
                    popupMenu.show(tree, (int) rect.getCenterX(), (int) rect.getCenterY());
                }
            }
        }
    }
    
    /**
     * Prints the column count for 41 children: 41 / 20 = 2.05, rounded up to 3.
     */
    public static void main(String[] args) {
        int possibleChildrenSize = 41;
        int noColumns = (int) Math.ceil(possibleChildrenSize/(double)MAX_ROWS);
        System.out.println("cols:" + noColumns);
    }

}
