package ro.soldetix.lm.common;

/**
 * A party named in a licence (its holder or its issuer).
 */
public interface Entity {

    /**
     * May be null when the party's name has no such component.
     */
    String getName();

    String getOrganization();

    String getEmail();
}
