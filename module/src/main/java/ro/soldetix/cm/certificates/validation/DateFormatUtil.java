package ro.soldetix.cm.certificates.validation;

import java.util.Date;

import ro.soldetix.security.Provider2;

/**
 * Holds the trust path validation options read from the preferences.
 */
public final class DateFormatUtil {

    /** Utility classes should not have a public or default constructor. */
    private DateFormatUtil() {
    }

    /**
     * The PKIX validation options: policy flags, revocation and policy qualifier checks, the date
     * to validate at (null: now), the longest path allowed (-1: no limit) and the provider.
     */
    public static class Builder {

        private final boolean inhibitAnyPolicy;
        private final boolean requireExplicitPolicy;
        private final boolean inhibitPolicyMapping;
        private final boolean enablePolicyQualifierChecks;
        private final boolean enableCRLChecks;
        private final Date date;
        private final int pathLength;
        private final Provider2 provider;

        /**
         * Values are stored exactly as given, without any checks. The Date is kept by reference,
         * so later changes to it by the caller show through.
         */
        public Builder(boolean inhibitAnyPolicy, boolean requireExplicitPolicy, boolean inhibitPolicyMapping,
                boolean enablePolicyQualifierChecks, boolean enableCRLChecks, Date date, int pathLength, Provider2 provider) {
            this.inhibitAnyPolicy = inhibitAnyPolicy;
            this.requireExplicitPolicy = requireExplicitPolicy;
            this.inhibitPolicyMapping = inhibitPolicyMapping;
            this.enablePolicyQualifierChecks = enablePolicyQualifierChecks;
            this.enableCRLChecks = enableCRLChecks;
            this.date = date;
            this.pathLength = pathLength;
            this.provider = provider;
        }
    }
}
