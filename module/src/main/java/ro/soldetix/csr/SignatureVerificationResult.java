package ro.soldetix.csr;

import java.security.cert.Certificate;
import java.util.LinkedList;
import java.util.List;

import ro.soldetix.csr.JarVerificationIssue.IssueType;

/**
 * Represents the details of a JAR file signature verification.
 */
public class SignatureVerificationResult {

	private static final char NEWLINE = '\n';
	
	
	/**
	 * Possible results of the signature verification action.
	 */
	public enum SignatureStatus {

		/**
		 * The flag marks whether the signature itself checked out, apart from whether the
		 * certificates are trusted.
		 */
		NOT_SIGNED(false),
		NOT_VERIFIED(false),
		/**
		 * Verified even though the certificates are untrusted: isVerified is about the signature
		 * only.
		 */
		VERIFIED_CERTS_NOT_TRUSTED(true),
		VERIFIED_CERTS_TRUSTED(true),
		/**
		 * Unknown counts as not verified.
		 */
		UNKNOWN(false);

		private boolean verified;


		private SignatureStatus(boolean verified) {
			this.verified = verified;
		}


		/**
		 * Whether the jar actually was successfully verified.
		 *
		 * @return <b>boolean</b> - <b>true</b> if the jar actually was successfully verified or <b>false</b> otherwise
		 */
		public boolean isVerified() {
			return verified;
		}
	}

	/**
	 * The status of the verification result.
	 */
	private SignatureStatus status;

	/**
	 * Status detail information.
	 */
	private String statusDetail;

	/**
	 * The report of the verification action.
	 */
	private StringBuilder report;

	/**
	 * The list of issues found in the verified package.
	 */
	private List<JarVerificationIssue> issues;

	/**
	 * The list of the used certificates when signing.
	 */
	private List<Certificate> certificates;


	/**
	 * Default constructor.
	 */
	public SignatureVerificationResult() {
		// Lists and report start empty so add and append calls never meet a null.
		issues = new LinkedList<JarVerificationIssue>();
		certificates = new LinkedList<Certificate>();

		report = new StringBuilder();
	}


	/**
	 * Parametrized constructor.
	 *
	 * @param status - initial verification status
	 */
	public SignatureVerificationResult(SignatureStatus status) {
		// Chains to the default constructor so the collections exist before the status is set.
		this();
		this.status  = status;
	}


	/**
	 * Parametrized constructor.
	 *
	 * @param status - initial verification status
	 * @param statusDetail - initial detail
	 */
	public SignatureVerificationResult(SignatureStatus status, String statusDetail) {
		this();
		this.status  = status;
		this.statusDetail = statusDetail;
	}


	/**
	 * Gives the verification result.
	 *
	 * @return {@link SignatureStatus} - verification result status
	 */
	public SignatureStatus getStatus() {
		return this.status;
	}


	/**
	 * Gives the verification result details': extra information about the status.
	 *
	 * @return {@link String} - the verification result details
	 */
	public String getStatusDetail() {
		return this.statusDetail;
	}


	/**
	 * Gives the verification result report.
	 *
	 * @return {@link String} - the verification result report
	 */
	public String getReport() {
		// Returns a snapshot; later appends do not change a string already returned.
		return this.report.toString();
	}


	/**
	 * Sets the verification status detail.
	 *
	 * @param statusDetail - the status detail to set
	 */
	public void setStatusDetail(String statusDetail) {
		this.statusDetail = statusDetail;
	}


	/**
	 * Gives the list of issues found while verifying the package.
	 *
	 * @return {@link List} - list of {@link JarVerificationIssue} representing
	 *         the issues found while verifying the package
	 */
	public List<JarVerificationIssue> getIssues() {
		// The live list is returned, so callers' changes affect this result.
		return this.issues;
	}


	/**
	 * Gives the list of signing certificates. Normally contains only one certificate, the
	 * leaf one (signing) certificate.
	 *
	 * @return {@link List} - list of signing {@link Certificate}s
	 */
	public List<Certificate> getCertificates() {
		return this.certificates;
	}


	/**
	 * Sets the signature status.
	 *
	 * @param status - the status to set
	 */
	public void setStatus(SignatureStatus status) {
		this.status = status;
	}


	/**
	 * Sets the verification report.
	 *
	 * @param report - the report to set
	 */
	public void setReport(StringBuilder report) {
		// Replaces the builder; a null builder makes later appends and getReport throw.
		this.report = report;
	}


	/**
	 * Adds a certificate to the certificates list.
	 *
	 * @param certificate - {@link Certificate} to add to the certificates list
	 */
	public void addCertificate(Certificate certificate) {
		this.certificates.add(certificate);
	}


	/**
	 * Adds an issue into the issues list. Tries to find if an issue type was already added. If so,
	 * checks if the current entry (manifest file entry) was previously added. If not, adds this entry.
	 * If the issue type is not yet in the list, adds the issue type with the provided entry.
	 *
	 * @param jarEntry - the entry of the jar which the issue is about
	 * @param issueType - {@link IssueType} to add
	 */
	public void addIssue(String jarEntry, IssueType issueType) {

		JarVerificationIssue jarVerificationIssue = null;

		// A null issue type is ignored entirely.
		if (issueType != null) {

			// Issues are grouped by type, so each type appears at most once in the list.
			for (JarVerificationIssue issue : this.issues) {

				if (issue.getIssueType().equals(issueType)) {
					jarVerificationIssue = issue;
					break;
				}
			}
			// The issue is added even when no entry follows, so a type can be recorded with no
			// entries.
			if (jarVerificationIssue == null) {

				jarVerificationIssue = new JarVerificationIssue(issueType);
				this.issues.add(jarVerificationIssue);
			}
			// Null or empty entries are not stored, and an entry already present is not
			// duplicated.
			if ((jarEntry != null) && (jarEntry.length() > 0)) {

				if (jarVerificationIssue.getEntries().contains(jarEntry) == false) {
					jarVerificationIssue.addEntry(jarEntry);
				}
			}
		}
	}


	/**
	 * Appends a sequence of characters to the report, without a newline.
	 *
	 * @param line - the text to be added
	 */
	public void appendLine(String line) {
		// Despite its name, no newline is added.
		this.appendReport(line, false);
	}


	/**
	 * Appends a sequence of characters and, optionally, a newline to the report.
	 *
	 * @param text - the text to be added
	 * @param newLine - whether a new line char to be added after the text
	 */
	public void appendReport(String text, boolean newLine) {

		this.report.append(text);

		if (newLine) {
			this.report.append(NEWLINE);
		}
	}
}
