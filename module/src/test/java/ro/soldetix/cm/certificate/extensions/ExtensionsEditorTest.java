/*
 * Drives the extensions editor built from the schema resource. ExtensionCreatorHandler holds the
 * JTree and the XML document, PopupMenuHandler builds the tree's menu for the node currently
 * selected in the handler, and ExtensionsConfigurablePanel edits one node's values. The popup and
 * each panel share one ValidationRequestListener, which validates the handler's document against
 * the schema and keeps the first error in lastProblem. The first test adds two extensions, edits
 * them, saves the XML, loads it into a new handler and then enters an invalid number. The second
 * test walks getPossibleChildren and createExtensionFieldNode through sequence, list, enumeration
 * and choice elements.
 */
package ro.soldetix.cm.certificate.extensions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ro.soldetix.cm.certificate.extensions.util.ValidationErrorsHandler;
import ro.soldetix.cm.certificates.extensions.XSDStructureParser;
import ro.soldetix.cm.certificates.extensions.util.SchemaElementWrapper;

import static org.junit.Assert.*;

/**
 * The certificate extensions editor over CertificateExtensions.xsd, driven the way its parts join:
 * the tree's popup menu adds extensions, the configurable panel edits their values, and each
 * change asks for validation.
 */
public class ExtensionsEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the last validation asked for by the editor found wrong, null when the XML was valid. */
    private String lastProblem;

    @Test
    public void twoExtensionsAreEditedSavedAndReadBackAndAnInvalidValueIsReported() throws Exception {
        final ExtensionCreatorHandler handler = newHandler();
        // The listener reads the handler's live document on each request, so it always validates
        // the latest edit.
        ValidationErrorsHandler.ValidationRequestListener validation = new ValidationErrorsHandler.ValidationRequestListener() {
            @Override
            public void requestValidation() {
                lastProblem = validate(handler.getXmlModel().getDocument());
            }
        };
        PopupMenuHandler popup = new PopupMenuHandler(handler);
        popup.setValidationRequestListener(validation);

        // The root is selected so the menu offers the extensions to add; adding one leaves the new
        // node selected, and selectedNode reads it.
        handler.setSelectedTreePath(handler.getRootNodeTreePath());
        click(popup.createPopupMenu(), "Add Inhibit Any Policy");
        CustomTreeNode inhibitAnyPolicy = selectedNode(handler);
        // The root is selected again, because adding Inhibit Any Policy left that new node
        // selected.
        handler.setSelectedTreePath(handler.getRootNodeTreePath());
        click(popup.createPopupMenu(), "Add Key Usage");
        CustomTreeNode keyUsage = selectedNode(handler);
        // a new key usage has no bit set yet
        assertNotNull(lastProblem);

        ExtensionsConfigurablePanel keyUsagePanel = panel(keyUsage, handler, validation);
        // Two bits are checked; the saved element then holds their names separated by a space.
        for (JComponent checkBox : keyUsagePanel.getComponents(JCheckBox.class)) {
            String text = ((JCheckBox) checkBox).getText();
            if (text.equals("digitalSignature") || text.equals("keyCertSign")) {
                ((JCheckBox) checkBox).doClick(0);
            }
        }
        // The menu is built while Key Usage is still selected from its addition, so Critical marks
        // that node and gives it critical="true".
        click(popup.createPopupMenu(), "Critical");
        ExtensionsConfigurablePanel inhibitPanel = panel(inhibitAnyPolicy, handler, validation);
        JTextField skipCerts = (JTextField) inhibitPanel.getComponents(JTextField.class).get(0);
        skipCerts.setText("2");
        // The Set button commits the typed "2"; validation then runs on the updated document.
        setButton(inhibitPanel).doClick(0);
        // Null means the key usage now has bits and the number is valid.
        assertNull(lastProblem);

        // the XML follows the schema order, not the order of adding
        String xml = toXml(handler.getXmlModel().getDocument());
        // endsWith skips the XML declaration. KeyUsage comes first even though it was added
        // second.
        assertTrue(xml, xml.endsWith("<Extensions><KeyUsage critical=\"true\">digitalSignature keyCertSign</KeyUsage><InhibitAnyPolicy>2</InhibitAnyPolicy></Extensions>"));

        File file = tmp.newFile("extensions.xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        ExtensionCreatorHandler loaded = newHandler();
        // Loading rebuilds a fresh handler's tree from the saved file, so the assertions below
        // read only what was saved.
        loaded.loadExtensionsFromXml(file);
        CustomTreeNode root = (CustomTreeNode) loaded.getRootNodeTreePath().getLastPathComponent();
        assertEquals(2, root.getChildCount());
        CustomTreeNode loadedKeyUsage = (CustomTreeNode) root.getChildAt(0);
        assertTrue(loaded.isCriticalExtension(loadedKeyUsage));
        // The node label gains " (critical)" when the extension is marked critical.
        assertEquals("Key Usage (critical)", loadedKeyUsage.toString());
        List<String> selected = new ArrayList<String>();
        for (ConfigurablePanelModel.CheckBoxHandler checkBox : loadedKeyUsage.getConfigurablePanelModel().getCheckBoxFields()) {
            if (checkBox.isSelected()) {
                selected.add(checkBox.getValue());
            }
        }
        assertEquals(Arrays.asList("digitalSignature", "keyCertSign"), selected);
        CustomTreeNode loadedInhibit = (CustomTreeNode) root.getChildAt(1);
        assertEquals("2", loadedInhibit.getConfigurablePanelModel().getTextFields().get(0).getValue());

        // The first handler's panel is reused, so this validates that handler's document and not
        // the loaded one.
        skipCerts.setText("two");
        setButton(inhibitPanel).doClick(0);
        // The schema error quotes the bad value and names the integer type.
        assertTrue(lastProblem, lastProblem.contains("'two'") && lastProblem.contains("integer"));
    }

    @Test
    public void offeredChildrenFollowTheSchemaStructure() throws Exception {
        ExtensionCreatorHandler handler = newHandler();
        CustomTreeNode root = (CustomTreeNode) handler.getRootNodeTreePath().getLastPathComponent();
        // An empty root offers six extensions.
        assertEquals(6, handler.getPossibleChildren(root).size());

        // sequence: each optional element once, the extension itself once
        CustomTreeNode basicConstraints = handler.createExtensionFieldNode(child(handler, root, "BasicConstraints"), root, false);
        assertEquals(5, handler.getPossibleChildren(root).size());
        handler.createExtensionFieldNode(child(handler, basicConstraints, "cA"), basicConstraints, false);
        // Once cA exists it is no longer offered; only pathLenConstraint remains.
        assertEquals(names(handler.getPossibleChildren(basicConstraints)), Arrays.asList("pathLenConstraint"));

        // list (SEQUENCE OF): more of the same; mandatory children are made, optional ones are not
        CustomTreeNode access = handler.createExtensionFieldNode(child(handler, root, "AuthorityInformationAccess"), root, false);
        CustomTreeNode description = handler.createExtensionFieldNode(child(handler, access, "AccessDescription"), access, false);
        // A list keeps offering AccessDescription after one has been added.
        assertEquals(names(handler.getPossibleChildren(access)), Arrays.asList("AccessDescription"));
        for (SchemaElementWrapper item : handler.getPossibleChildren(description)) {
            // Only mandatory children are created, which gives the two children checked next.
            handler.addMandatoryChildren(item, description);
        }
        assertEquals(2, description.getChildCount());
        // an enumeration with index 3 is a radio list
        CustomTreeNode accessMethod = (CustomTreeNode) description.getChildAt(0);
        // The radio group is keyed by its type name, and its values keep schema order.
        assertEquals(Arrays.asList("ocsp", "caIssuers"),
                names(accessMethod.getConfigurablePanelModel().getRadioButtonGroupsAndFields().get("AIAAccessMethod")));
        // choice: one alternative only
        CustomTreeNode accessLocation = (CustomTreeNode) description.getChildAt(1);
        assertEquals(names(handler.getPossibleChildren(accessLocation)), Arrays.asList("directoryName", "uniformResourceIdentifier"));
        handler.createExtensionFieldNode(child(handler, accessLocation, "uniformResourceIdentifier"), accessLocation, false);
        // A choice with one alternative made offers nothing more.
        assertTrue(handler.getPossibleChildren(accessLocation).isEmpty());
    }

    private static ExtensionCreatorHandler newHandler() throws Exception {
        // Each handler gets its own JTree and parser, so the two handlers in the first test share
        // no state.
        return new ExtensionCreatorHandler(new JTree(), new XSDStructureParser(ExtensionCreatorHandler.getXsdResource()));
    }

    /** Validates as a host would on the editor's request: the first schema error, or null. */
    private static String validate(Document document) {
        try {
            // A new Schema is built on each call. An IOException means the resource could not be
            // read, and it fails the test instead of counting as a validation problem.
            Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(ExtensionCreatorHandler.getXsdResource()).newValidator();
            validator.validate(new DOMSource(document));
            return null;
        } catch (SAXException e) {
            return e.getMessage();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static ExtensionsConfigurablePanel panel(CustomTreeNode node, ExtensionCreatorHandler handler, ValidationErrorsHandler.ValidationRequestListener validation) {
        // The panel edits the node's own model; the listener is added so Set requests validation.
        ExtensionsConfigurablePanel panel = new ExtensionsConfigurablePanel(node, node.getConfigurablePanelModel(), handler);
        panel.addValidationRequestListener(validation);
        return panel;
    }

    /**
     * The first JButton among the panel's direct children is taken to be the Set button.
     */
    private static JButton setButton(ExtensionsConfigurablePanel panel) {
        for (Component component : panel.getComponents()) {
            if (component instanceof JButton) {
                return (JButton) component;
            }
        }
        throw new AssertionError("no set button");
    }

    /**
     * Clicks the first menu item whose text matches exactly, and fails if none does.
     */
    private static void click(JPopupMenu menu, String text) {
        for (Component component : menu.getComponents()) {
            if ((component instanceof AbstractButton) && text.equals(((AbstractButton) component).getText())) {
                ((AbstractButton) component).doClick(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static CustomTreeNode selectedNode(ExtensionCreatorHandler handler) {
        TreePath path = handler.getSelectedTreePath();
        return (CustomTreeNode) path.getLastPathComponent();
    }

    private static SchemaElementWrapper child(ExtensionCreatorHandler handler, CustomTreeNode parent, String name) {
        for (SchemaElementWrapper item : handler.getPossibleChildren(parent)) {
            if (item.getElementDeclaration().getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /**
     * The list may mix schema elements and radio buttons; each gives its element name or its
     * value.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            names.add(item instanceof SchemaElementWrapper ? ((SchemaElementWrapper) item).getElementDeclaration().getName()
                    : ((ConfigurablePanelModel.RadioButtonHandler) item).getValue());
        }
        return names;
    }

    private static String toXml(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // No indentation keeps the output free of added whitespace, so the exact endsWith match
        // holds.
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
