/*
 * Builds a licence party from an X.500 principal. The principal is rendered in RFC 1779 form with
 * its e-mail attribute labelled EMAILADDRESS, and DnParser splits it into CN, O and EMAILADDRESS
 * values. The first value of each is kept. A null principal or a DnParseException leaves all three
 * getters returning null.
 */
package ro.soldetix.lm.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ro.soldetix.lm.common.exception.DnParseException;
import ro.soldetix.lm.common.util.DnParser;

/**
 * The name, organization and e-mail of a licence party, read from its X.500 name (CN, O and
 * EMAILADDRESS). A missing name gives null values.
 */
public class EntityInformation implements Entity {

    /**
     * Mapping this PKCS #9 e-mail attribute to EMAILADDRESS makes the rendered name use that
     * keyword, which the parser looks for.
     */
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    private String name;

    private String organization;

    private String email;

    public EntityInformation(X500Principal principal) {
        if (principal == null) {
            return;
        }
        String dn = principal.getName(X500Principal.RFC1779, Collections.singletonMap(EMAIL_OID, "EMAILADDRESS"));
        try {
            Map<String, List<String>> components = DnParser.parseComponents(dn,
                    new String[]{"CN", "O", "EMAILADDRESS"}, new String[]{",", ";", "+"});
            name = first(components.get("CN"));
            organization = first(components.get("O"));
            email = first(components.get("EMAILADDRESS"));
        } catch (DnParseException ex) {
            // the values stay null
        }
    }

    /**
     * An attribute absent from the name gives null; of two CN values only the first is kept.
     */
    private static String first(List<String> values) {
        return values == null ? null : values.get(0);
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public String getEmail() {
        return email;
    }
}
