package ro.soldetix.cm.certificate.crl;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.openide.util.NbBundle;

import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.certs.SerialNumberFormatter;

/**
 * One field of a CRL in the tree of the CRL window: its kind, its value and how the detail view
 * shows it.
 */
public class CrlTreeNode extends DefaultMutableTreeNode {

    /**
     * The CRL fields; the label of each is localized.
     */
    public enum CrlFields {

        root, type, version, thisDate, nextUpdate, sigAlg, issuer, extensions, asn1, revokedCertsList, revokedCertItem,
        serialNumber, revocationDate;

        @Override
        public String toString() {
            // The bundle key is this prefix plus the constant's name, e.g.
            // "CrlTreeNode.CrlFields.issuer", so renaming a constant needs a matching bundle
            // entry.
            return NbBundle.getMessage(CrlTreeNode.class, "CrlTreeNode.CrlFields." + name());
        }
    }

    /**
     * What the detail view shows of a selected node: its own value, its value and its children, or
     * only its children.
     */
    public enum NodeProcessingOptions {

        nodeValueOnly, nodeValueAndChildren, childrenOnly
    }

    private final CrlFields nodeType;
    private final NodeProcessingOptions nodeProcessingOption;

    /**
     * @param valueClass the type of the value, as the tree builder knows it; the value itself
     * decides how it is formatted
     */
    public CrlTreeNode(CrlFields nodeType, Class valueClass, Object value, boolean allowsChildren,
            NodeProcessingOptions nodeProcessingOption) {
        super(value, allowsChildren);
        this.nodeType = nodeType;
        this.nodeProcessingOption = nodeProcessingOption;
    }

    public CrlFields getNodeType() {
        return nodeType;
    }

    public Object getValue() {
        return getUserObject();
    }

    public NodeProcessingOptions getNodeProcessingOption() {
        return nodeProcessingOption;
    }

    /**
     * Raw, as before Java 9, so that the CRL view reads the children as CrlTreeNodes.
     */
    @Override
    public Enumeration children() {
        return super.children();
    }

    /**
     * @return the value as shown in the detail view: dates in the certificate views' format, serial
     * numbers in hex
     */
    public String getFormattedValue() {
        Object value = getValue();
        // Date is checked before BigInteger, and any BigInteger value gets hex form, not only
        // serial numbers.
        if (value instanceof Date) {
            return CertificateUtils.formatDate((Date) value, CertificateUtils.DATE_FORMAT);
        }
        if (value instanceof BigInteger) {
            return "0x" + SerialNumberFormatter.format((BigInteger) value);
        }
        // A null value yields the text "null" rather than an exception.
        return String.valueOf(value);
    }

    /**
     * The tree label: the root shows its value (the CRL name), a revoked certificate its serial
     * number, every other node its field label.
     */
    @Override
    public String toString() {
        if (nodeType == CrlFields.root) {
            return String.valueOf(getValue());
        }
        if (nodeType == CrlFields.revokedCertItem) {
            // The label comes from the first serialNumber child; a revoked item without one falls
            // through to its field label.
            Enumeration children = children();
            while (children.hasMoreElements()) {
                CrlTreeNode child = (CrlTreeNode) children.nextElement();
                if (child.getNodeType() == CrlFields.serialNumber) {
                    return child.getFormattedValue();
                }
            }
        }
        return nodeType.toString();
    }
}
