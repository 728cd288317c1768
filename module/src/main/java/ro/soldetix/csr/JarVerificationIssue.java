package ro.soldetix.csr;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an issue (problem) found during the verification of a jar file.
 */
public class JarVerificationIssue {

	/**
	 * Possible issue types.
	 */
	public enum IssueType {

		JAR_ENTRY_NOT_IN_MANIFEST,
		JAR_ENTRY_NOT_SIGNED,
		CERTIFICATE_NOT_IN_KEYSTORE,
		CERTIFICATE_BAD_USAGE,
		CERTIFICATE_PERIOD_INVALID,
		CERTIFICATE_NOT_SUPPORTED
	}

	/**
	 * The issue type.
	 */
	private IssueType issueType;

	/**
	 * The list of sources which the issue applies to.
	 */
	private List<String> entries;


	/**
	 * Constructor with the issue type. Creates an entries list by default.
	 *
	 * @param issueType - {@link IssueType} for this issue
	 */
	public JarVerificationIssue(IssueType issueType) {
		// The two-argument constructor first stores null, then a fresh list replaces it so
		// addEntry works.
		this(issueType, null);
		this.entries = new ArrayList<String>();
	}


	/**
	 * Parametrized constructor. Capable of creating instances using a previously created
	 * sources list (usually empty).
	 *
	 * @param issueType - {@link IssueType} form this issue
	 * @param entries - a previously created {@link List} of sources
	 */
	public JarVerificationIssue(IssueType issueType, List<String> entries) {
		this.issueType = issueType;
		// The given list is kept as is, not copied; a null list makes addEntry throw.
		this.entries = entries;
	}


	/**
	 * Gives the issue type instance.
	 *
	 * @return {@link IssueType} - the issue type of this instance
	 */
	public IssueType getIssueType() {
		return this.issueType;
	}


	/**
	 * Gives the list of sources which the issue applies to.
	 *
	 * @return {@link List} - list of sources which the issue applies to
	 */
	public List<String> getEntries() {
		return this.entries;
	}


	/**
	 * Adds a new source to the list of sources of this issue.
	 *
	 * @param entry - the source to add to the list
	 */
	public void addEntry(String entry) {
		this.entries.add(entry);
	}
}
