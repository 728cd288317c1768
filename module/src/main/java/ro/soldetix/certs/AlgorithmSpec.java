package ro.soldetix.certs;

import ro.soldetix.security.Provider2;
import ro.soldetix.security.algorithm.KeyAlgorithm;

/**
 * Each constant pairs a JCA signature algorithm name with the providers listed for it and the key
 * family it signs with.
 */
public enum AlgorithmSpec {

    /** algorithm specifications */
    // RSA
    MD2_WITH_RSA("MD2WithRSA",new Provider2[] {Provider2.DEFAULT, Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    MD5_WITH_RSA("MD5WithRSA",new Provider2[] {Provider2.DEFAULT, Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    SHA1_WITH_RSA("SHA1WithRSA",new Provider2[] {Provider2.DEFAULT, Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    RIPEMD128WITHRSA("RIPEMD128WITHRSA", new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    RIPEMD160WITHRSA("RIPEMD160WITHRSA", new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    RIPEMD256WITHRSA("RIPEMD256WITHRSA", new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.RSA),
    
    // DSA
    SHA1_WITH_DSA("SHA1WithDSA",new Provider2[] {Provider2.DEFAULT, Provider2.BC}, KeyAlgorithm.Algorithm.DSA),
    SHA224_WITH_DSA("SHA224WithDSA",new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.DSA),
    SHA256_WITH_DSA("SHA256WithDSA",new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.DSA),
    SHA384_WITH_DSA("SHA384WithDSA",new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.DSA),
    SHA512_WITH_DSA("SHA512WithDSA",new Provider2[] {Provider2.BC}, KeyAlgorithm.Algorithm.DSA);


    private String name; //the name of the algorithm
    private Provider2[] providers; //the providers that have this algorithm
    private KeyAlgorithm.Algorithm family; //the key family that has this algorithm

    AlgorithmSpec(String name, Provider2[] providers, KeyAlgorithm.Algorithm family) {
        this.name = name;
        this.providers = providers;
        this.family = family;
    }

    @Override
    public String toString() {
        // Returns the JCA name, e.g. "SHA1WithRSA", so a constant can be passed straight to code
        // that expects that name.
        return this.name;
    }

    /**
     * Determines whether a given provider supports the algorithm.
     * @param p provider to check for
     * @return whether the provider supports the algorithm
     */
    public boolean supportsProvider(Provider2 p) {
        if (p == null) {
            return false;
        }
        boolean retval = false;
        // Providers are compared by reference.
        for (Provider2 p2 : this.providers) {
            if (p == p2) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Determines whether a given family of keys supports the algorithm
     * @param f family to check for
     * @return whether the family of keys supports the algorithm
     */
    public boolean supportsFamily(KeyAlgorithm.Algorithm f) {
        if (f == null) {
            return false;
        }

        boolean retval = false;
        // Each algorithm belongs to exactly one family.
        if (f == this.family) {
            retval = true;
        }
        return retval;
    }

    /**
     * @return the algorithms that sign with RSA keys
     */
    public static AlgorithmSpec[] getRsaAlgorithms() {
        return getAlgorithms(KeyAlgorithm.Algorithm.RSA);
    }

    /**
     * @return the algorithms that sign with DSA keys
     */
    public static AlgorithmSpec[] getDsaAlgorithms() {
        return getAlgorithms(KeyAlgorithm.Algorithm.DSA);
    }

    private static AlgorithmSpec[] getAlgorithms(KeyAlgorithm.Algorithm f) {
        java.util.List<AlgorithmSpec> list = new java.util.ArrayList<AlgorithmSpec>();
        // Declaration order is kept: six RSA entries starting with MD2_WITH_RSA, and five DSA
        // entries starting with SHA1_WITH_DSA.
        for (AlgorithmSpec spec : values()) {
            if (spec.supportsFamily(f)) {
                list.add(spec);
            }
        }
        return list.toArray(new AlgorithmSpec[list.size()]);
    }

}
