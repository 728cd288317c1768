package ro.soldetix.cm.certRetriever;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A customized implementation of {@link DefaultMutableTreeNode} allowing a
 * user to set the name of each node (which is different from the string
 * representation of the user object in the node).
 * 
 */
public class CustomMutableTreeNode extends DefaultMutableTreeNode{
	
	/** The name which will represent the node in the tree */
	private String nodeVisibleName = null;

	
	/**
	 * Creates a node with the specified user object and visual name.
	 * @param userObject user object of the node
	 * @param allowsChildren true if the node will have child nodes, otherwise false
	 * @param nodeName visual name of the node
	 */
	public CustomMutableTreeNode(Object userObject, boolean allowsChildren, String nodeName) {
		// allowsChildren is passed straight through. A node built with false rejects added
		// children.
		super(userObject, allowsChildren);
		nodeVisibleName = nodeName;
	}
	
	@Override
	public String toString() {
		// JTree renders a node through toString, so the tree shows this name instead of the user
		// object's text. A null nodeName makes the node render from a null string.
		return nodeVisibleName;
	}
	
	/**
	 * Return the name which will represent the node in the tree
	 * @return visual name of the node
	 */
	public String getNodeVisibleName() {
		return nodeVisibleName;
	}
}
