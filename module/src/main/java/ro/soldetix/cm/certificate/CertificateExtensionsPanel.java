/*
 * Builds a two-part view of a list of extension values: a read-only table with one row per
 * extension, and below it an HTML pane that shows the value of the selected row. The constructor
 * lays out the widgets first, then fills the table model from the list, and then selects row 0 so
 * the pane is not blank when it opens. Selecting a row goes through the selection listener to
 * showValue, which reads the same list by index, so table rows and list positions must stay in
 * step.
 */
package ro.soldetix.cm.certificate;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.openide.util.NbBundle;

import ro.soldetix.cert.extension.ExtensionValue;

/**
 * The extensions of a certificate, a CRL or a CRL entry: one table row per extension (name, OID,
 * critical) and, below, the value of the selected one.
 */
public class CertificateExtensionsPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(CertificateExtensionsPanel.class.getName());

    /**
     * Kept for the panel's lifetime and indexed by table row in showValue; the table model holds
     * only the display strings, not the values themselves.
     */
    private final List<ExtensionValue> extensions;
    private final JTable table = new JTable();
    private final JEditorPane valuePane = new JEditorPane();

    /**
     * @param crlEntryExtensions true for the extensions of a revoked certificate entry, which only
     * changes the title
     */
    public CertificateExtensionsPanel(List<ExtensionValue> extensions, boolean crlEntryExtensions) {
        this.extensions = extensions;
        // Must run before the model is read: initComponents replaces the table's model, so a model
        // fetched earlier would be filled and then dropped.
        initComponents(crlEntryExtensions);
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        for (ExtensionValue extension : extensions) {
            model.addRow(new Object[] {extension.getName(), extension.getOid(), NbBundle.getMessage(CertificateExtensionsPanel.class,
                extension.isCritical() ? "CertificateExtensionsPanel.critical.yes" : "CertificateExtensionsPanel.critical.no")});
        }
        if (!extensions.isEmpty()) {
            // Selecting row 0 fires the selection listener, which calls showValue(0); an empty
            // list gets no selection and leaves the value pane empty.
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    private void showValue(int row) {
        String html;
        try {
            // A value that cannot be rendered is logged and replaced by a fixed message, so
            // selecting its row still shows something instead of failing.
            html = extensions.get(row).getHtmlValue();
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            html = NbBundle.getMessage(CertificateExtensionsPanel.class, "CertificateExtensionsPanel.valueNotAvailable");
        }
        // The fragment is wrapped as a whole HTML document because the pane's content type is
        // text/html; the caret is reset so a long value opens scrolled to its top.
        valuePane.setText("<html><body>" + html + "</body></html>");
        valuePane.setCaretPosition(0);
    }

    private void initComponents(boolean crlEntryExtensions) {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(CertificateExtensionsPanel.class,
                crlEntryExtensions ? "CertificateExtensionsPanel.entryTitle" : "CertificateExtensionsPanel.title")));

        table.setModel(new DefaultTableModel(new Object[] {
            NbBundle.getMessage(CertificateExtensionsPanel.class, "CertificateExtensionsPanel.column.name"),
            NbBundle.getMessage(CertificateExtensionsPanel.class, "CertificateExtensionsPanel.column.oid"),
            NbBundle.getMessage(CertificateExtensionsPanel.class, "CertificateExtensionsPanel.column.critical")
        }, 0) {

            @Override
            public boolean isCellEditable(int row, int column) {
                // Cells are for display only; an edit would change the shown text without touching
                // the extension list.
                return false;
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a selection is being dragged, and the -1 case
                // when the selection is cleared.
                if (!e.getValueIsAdjusting() && table.getSelectedRow() != -1) {
                    showValue(table.getSelectedRow());
                }
            }
        });
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(400, 120));
        // Weights 0.4 here and 0.6 for the value pane give the value the larger share of any extra
        // height.
        add(tableScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.4, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        valuePane.setContentType("text/html");
        valuePane.setEditable(false);
        JScrollPane valueScroll = new JScrollPane(valuePane);
        valueScroll.setPreferredSize(new Dimension(400, 120));
        add(valueScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.6, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }
}
