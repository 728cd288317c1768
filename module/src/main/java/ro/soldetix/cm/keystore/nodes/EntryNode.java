package ro.soldetix.cm.keystore.nodes;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.apache.commons.lang.ArrayUtils;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.utils.Utils;

/**
 * Represents a generic keytore entry node
 */
public abstract class EntryNode extends AbstractNode
{
    private static final Logger logger = Logger.getLogger(EntryNode.class.getName());
    
    protected EntryKey entryKey;
    protected PropertiesNotifier propertiesNotifier;

    /**
     * Constructs a new instance of a entry node
     */
    public EntryNode(Children children, EntryKey entryKey, PropertiesNotifier propertiesNotifier)
    {
        // The entry key is the node's only lookup content, which is how actions reach the key
        // store and alias.
        super(children, Lookups.singleton(entryKey));
        this.entryKey = entryKey;
        this.propertiesNotifier = propertiesNotifier;
        setDisplayName(entryKey.getAlias());
    }


    @Override
    public Action[] getActions(boolean context)
    {
        // EntryNode is the base class for all keystore entries (trusted certificate, private key, etc.)
        // Custom actions registered under the "Actions/EntryNode/" folder are appended to the common ones.

        return (Action[])ArrayUtils.addAll       (
                                                  new Action[] {
                                                                SystemAction.get(CutAction.class),
                                                                SystemAction.get(CopyAction.class),
                                                                SystemAction.get(PasteAction.class),
                                                                null
                                                               },
                                                  Utilities.actionsForPath("Actions/EntryNode/").toArray(new Action[0])
                                                 );
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * cut into clipboard. Returns true by default.
     */
    @Override
    public boolean canCut()
    {
        return true;
    }

    /**
     * Returns true, indicating that an entry can be destroyed.
     */
    @Override
    public boolean canDestroy()
    {
        return true;
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * copied into clipboard. Returns true by default.
     */
    @Override
    public boolean canCopy()
    {
        return true;
    }

    /**
     * Delete the entry from the key store
     * @throws IOException on error when deleting node
     */
    @Override
    public void destroy() throws IOException
    {
        try
        {
            // Only the entry in the loaded KeyStore object is removed. A KeyStoreException is
            // logged and rethrown as IOException, the only checked type destroy may throw.
            entryKey.getKeyStore().deleteEntry(entryKey.getAlias());
        }
        catch (KeyStoreException kse)
        {
            logger.log(Level.INFO, kse.getMessage(), kse);
            throw new IOException(kse);
        }
    }

    /**
     * Overrides method from Node class to add the PasteType(s) for the specified
     * Transferable to the end of the specified List. For the detailed 
     * description of this method see the javadoc from the parent class.
     *
     * @param t the transferable on which the paste action was invoked
     * @param ls the list of the inserted PasteType(s)
     */
    @Override
    protected void createPasteTypes(Transferable t, List ls)
    {
        // Copy paste types are added before cut ones, and both come before whatever the superclass
        // adds. This order is the order offered to the user.
        addPasteTypes(t, ls, NodeTransfer.CLIPBOARD_COPY);
        addPasteTypes(t, ls, NodeTransfer.CLIPBOARD_CUT);

        super.createPasteTypes(t, ls);
    }

    /**
     * Add the PasteTypes into list with a certain action
     *
     * @param transferable Transferable on where properties are located
     * @param list list with inserted PasteType(s).
     * @param pasteType type of paste to be done
     */
    private void addPasteTypes(final Transferable transferable, List list, final int pasteType)
    {

        // The parent must be a KeyStoreNode, or the cast throws. A node with no parent offers no
        // paste types.
        final KeyStoreNode keyStoreNode = (KeyStoreNode)getParentNode();
        if (keyStoreNode == null)
        {
            return;
        }

        // The nodes are taken from the clipboard now. The target key store and data object are
        // read from the parent's factory only when the paste runs.
        final Node[] nodes = NodeTransfer.nodes(transferable, pasteType);
        if (Utils.containsEntryNodes(nodes))
        {
            list.add(    new PasteType()
                         {
                             @Override
                             public Transferable paste() throws IOException
                             {
                               KeyStore keyStore = keyStoreNode.getFactory().getKeyStore();
                               KeyStoreDataObject dataObject = keyStoreNode.getFactory().getDataObject();
                               return Utils.pasteKeystoreEntries(nodes, pasteType, keyStore, dataObject, propertiesNotifier);
                             }
                         }
                    );
        }
    }

    /**
     * Overrides the methods in the parent class. It does this in order
     * to create a properties sheet with a sheet set.
     */
    @Override
    @SuppressWarnings(value = "unchecked")
    public Sheet createSheet()
    {
        // A new sheet is built on each call, so the validity text below reflects the state at that
        // moment.
        return createPropertySheet(entryKey);
    }

    /**
     * Creates properties sheet for the entry key
     *
     * @param entryKey The EntryKey
     */
    public static Sheet createPropertySheet(EntryKey entryKey)
    {
        // Create the properties sheet
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();

        // Add the properties
        try
        {
            // Common properties
            Property prop = new PropertySupport.Reflection(entryKey, String.class, "getAlias", null);
            // The TTV attributes mark the alias as the tree column and as the sortable, comparable
            // column. Only the alias property carries the tree and sorting flags.
            prop.setValue("TreeColumnTTV", Boolean.TRUE);
            prop.setValue("ComparableColumnTTV", Boolean.TRUE);
            prop.setValue("SortingColumnTTV", Boolean.TRUE);
            set.put(prop);

            // A null setter makes each property read-only. Each getter name must match a public
            // no-argument method of EntryKey, or a NoSuchMethodException is thrown.
            prop = new PropertySupport.Reflection(entryKey, String.class, "getKeyType", null);
            prop.setName(NbBundle.getMessage(EntryNode.class, "EntryNode.keyType"));
            prop.setShortDescription(null);
            prop.setValue("ComparableColumnTTV", Boolean.TRUE);
            prop.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(prop);

            // Certificate properties
            prop = new PropertySupport.Reflection(entryKey, String.class, "getExpirationDate", null);
            prop.setName(NbBundle.getMessage(EntryNode.class, "EntryNode.expireDate"));
            prop.setValue("ComparableColumnTTV", Boolean.TRUE);
            prop.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(prop);

            prop = new PropertySupport.Reflection(entryKey, String.class, "getCreationDate", null);
            prop.setName(NbBundle.getMessage(EntryNode.class, "EntryNode.creationDate"));
            prop.setValue("ComparableColumnTTV", Boolean.TRUE);
            prop.setValue("suppressCustomEditor", Boolean.TRUE);
            set.put(prop);

            prop = new PropertySupport.Reflection(entryKey, String.class, "getValidityStatusHTMLString", null);
            prop.setName(NbBundle.getMessage(EntryNode.class, "EntryNode.validity"));
            prop.setValue("ComparableColumnTTV", Boolean.TRUE);
            prop.setValue("suppressCustomEditor", Boolean.TRUE);
            // This HTML value is computed once when the sheet is built and does not follow later
            // validity changes until the sheet is recreated.
            prop.setValue("htmlDisplayValue", String.valueOf(entryKey.getValidityStatusString()));

            set.put(prop);            
        }
        catch (NoSuchMethodException nsmex)
        {
        // Should never happen
          logger.log(Level.INFO,nsmex.getMessage(),nsmex);
        }

        // If a getter is missing, the properties added before it are kept and the sheet is still
        // returned.
        sheet.put(set);
        
        return sheet;
    }

    /**
     * Returns the associated with the node EntryKey
     */
    public EntryKey getEntryKey()
    {
        return entryKey;
    }

    /**
     * Returns HTML formatted node's display name taking into account certificate expiration
     *
     * @return The HTML formatted node's display name
     */
    public String getHtmlDisplayName()
    {
        String retVal = null;
        byte validity = entryKey.getValidityStatus();
        String displayName = getDisplayName();
        // Each bundle message receives the plain display name as its single argument. Any unlisted
        // value falls through to the unknown-validity message.
        switch (validity)
        {
          case EntryKey.VALIDITY_VALID:
            retVal = NbBundle.getMessage(getClass(), "EntryNode.htmlDisplayName.validityValid", new Object[] {displayName});
          break;
          case EntryKey.VALIDITY_ABOUT_TO_EXPIRE:
            retVal =  NbBundle.getMessage(getClass(), "EntryNode.htmlDisplayName.validityAboutToExpire", new Object[] {displayName});
          break;
          case EntryKey.VALIDITY_EXPIRED:
            retVal =  NbBundle.getMessage(getClass(), "EntryNode.htmlDisplayName.validityExpired", new Object[] {displayName});
          break;
          default:
          case EntryKey.VALIDITY_UNKNOWN:
            retVal = NbBundle.getMessage(getClass(), "EntryNode.htmlDisplayName.validityUnknown", new Object[] {displayName});
        }
        return retVal;
    }

    /**
     * Refresh the icon of the node
     */
    public void refreshNodeIcon()
    {
        fireIconChange();
    }

}
