/*
 * Shows the revoked-certificate entries of a CRL as a three-column table and, when a row is
 * selected, shows that entry's extensions in a panel beneath it. The constructor builds the Swing
 * layout, then fills a RevokedCertsTableModel from each node's children: serial number and
 * revocation date as formatted text in columns 0 and 1, and the extensions node itself in column
 * 2. SelectionHandler reads column 2 of the chosen row to swap the extensions panel in
 * contentPanel, and ToolTipTable reads the same column to list extension names on hover.
 */
package ro.soldetix.cm.certificate.crl;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;

import ro.soldetix.cm.certUtil.Utils;
import ro.soldetix.cm.certificate.CertificateExtensionsPanel;
import ro.soldetix.cert.extension.ExtensionValue;

public class RevokedCertificatesListPanel extends JPanel {

    /**
     * The extensions panel currently shown in contentPanel, or null when none; kept so the
     * selection handler can remove the old panel before adding the next one.
     */
    private CertificateExtensionsPanel extensionsPanel = null;
    private JPanel contentPanel;
    private JScrollPane scrollPane;
    private JTable table;

    /**
     * Creates new form RevokedCertificatesListPanel
     */
    public RevokedCertificatesListPanel(List<CrlTreeNode> revokedNodes) {
        // Must run first because it creates table and contentPanel; with a null list the table
        // keeps its empty zero-row model and no selection listener is added.
        initComponents();
        if (revokedNodes != null) {
            final int revokedCerts = revokedNodes.size();
            // One row per revoked node; a child whose type matches none of the three cases leaves
            // its cell unset.
            RevokedCertsTableModel model = new RevokedCertsTableModel(revokedNodes.size());
            table.setModel(model);
            table.getSelectionModel().addListSelectionListener(new SelectionHandler());
            table.setCursor(new Cursor(Cursor.HAND_CURSOR));
            for (int i = 0; i < revokedCerts; i++) {
                CrlTreeNode certNode = revokedNodes.get(i);
                Enumeration childrenEnum = certNode.children();
                while (childrenEnum.hasMoreElements()) {
                    CrlTreeNode childNode = (CrlTreeNode) childrenEnum.nextElement();
                    switch (childNode.getNodeType()) {
                        case serialNumber: {
                            model.setValueAt(childNode.getFormattedValue(), i, 0);
                            break;
                        }
                        case revocationDate: {
                            model.setValueAt(childNode.getFormattedValue(), i, 1);
                            break;
                        }
                        case extensions: {
                            // The node itself is stored rather than text, so both the selection
                            // handler and the tooltip can read its value as a list of extensions.
                            model.setValueAt(childNode, i, 2);
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Places the panel in the given grid row, spanning two columns with full weight so it shares
     * the leftover space with the table; a null panel adds nothing.
     */
    private void addExtensionsPanel(CertificateExtensionsPanel panel, JPanel parent, int row) {
        if (panel != null) {
            parent.add(panel, new GridBagConstraints(
                    0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        }
    }

    private void removeExtensionsPanel(CertificateExtensionsPanel panel, JPanel parent) {
        if (panel != null) {
            parent.remove(panel);
        }
    }

    /**
     * Builds the layout: the table in a scroll pane at row 0 of the titled contentPanel, which
     * fills this panel; row 1 of contentPanel is left for the extensions panel.
     */
    private void initComponents() {
        contentPanel = new JPanel();
        scrollPane = new JScrollPane();
        table = new ToolTipTable();
        setLayout(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(RevokedCertificatesListPanel.class,"jPanel1.TitleLabel.text")));
        contentPanel.setLayout(new GridBagLayout());
        // Zero-row placeholder model until the constructor installs the filled one.
        table.setModel(new RevokedCertsTableModel(0));
        // Single selection means the minimum selection index read by the handler is the one
        // selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane.setViewportView(table);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.fill = GridBagConstraints.BOTH;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(5, 5, 5, 5);
        contentPanel.add(scrollPane, gridBagConstraints7);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        add(contentPanel, gridBagConstraints1);
    }

    class SelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while the selection is still changing, so the panel is
            // rebuilt once per settled selection.
            if (!e.getValueIsAdjusting()) {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                if (!lsm.isSelectionEmpty()) {
                    int selectedRow = lsm.getMinSelectionIndex();
                    if (selectedRow > -1) {
                        // The old panel is removed first; otherwise each selection would add
                        // another panel to row 1.
                        removeExtensionsPanel(extensionsPanel, contentPanel);
                        extensionsPanel = null;
                        Object objExts = table.getModel().getValueAt(selectedRow, 2);
                        if (objExts instanceof CrlTreeNode) {
                            extensionsPanel = Utils.getExtensionsPanel((List) ((CrlTreeNode) objExts).getValue(), true);
                            addExtensionsPanel(extensionsPanel, contentPanel, 1);
                        }
                        // Re-lays out contentPanel after the add or remove so the change becomes
                        // visible.
                        contentPanel.revalidate();
                        // Both children of contentPanel have vertical weight 1.0, so adding the
                        // panel shrinks the scroll pane; scrolling keeps the selected row in view.
                        Rectangle rect = table.getCellRect(selectedRow, 0, false);
                        if (rect != null) {
                            table.scrollRectToVisible(rect);
                        }
                    }
                }
            }
        }
    }

    class ToolTipTable extends JTable {

        public ToolTipTable() {
            super();
            // Row height is raised to at least the font's line height, so taller fonts are not
            // clipped.
            FontMetrics metrics = getFontMetrics(getFont());
            int minHeight = metrics.getHeight();
            setRowHeight(Math.max(getRowHeight(), minHeight));
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // Each extension name is appended followed by a break tag; for extensions A and B the
            // tip becomes A<br/>B<br/>.
            String tip = "";
            Point pnt = event.getPoint();
            int rowIndex = rowAtPoint(pnt);
            Object objExts = getModel().getValueAt(rowIndex, 2);
            if (objExts instanceof CrlTreeNode) {
                List<ExtensionValue> exts = (List<ExtensionValue>) ((CrlTreeNode) objExts).getValue();
                for (ExtensionValue e : exts) {
                    if (exts.isEmpty()) {
                        tip = e.getName();
                    } else {
                        tip += e.getName() + "<br/>";
                    }
                }
            }
            // With no extension names the table's default tooltip is used; otherwise the names are
            // inserted into the bundle message.
            if (tip == null || tip.isEmpty()) {
                return super.getToolTipText();
            }
            return NbBundle.getMessage(RevokedCertificatesListPanel.class, "RevokedCertificatesListPanel.extensionsToolTip", tip);
        }
    }
}
