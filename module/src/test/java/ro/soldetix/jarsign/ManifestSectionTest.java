/*
 * Checks that a signature file section formats to lines of at most 72 bytes, that SectionParser
 * splits the text into main and entry sections without losing bytes, and that an empty entry name
 * is refused.
 */
package ro.soldetix.jarsign;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ro.soldetix.signing.error.InvalidEntryException;

import static org.junit.Assert.*;

public class ManifestSectionTest {

    @Test
    public void writtenSectionsAreReadBackOneByOne() throws Exception {
        // The long entry name forces the name header to wrap onto continuation lines.
        SignatureFileSection section = new SignatureFileSection("a/very/long/path/to/an/entry/of/the/jar/that/needs/wrapping/Entry.class");
        section.addAttribute(SignatureFileSection.SHA1_DIGEST_HEADER, "2jmj7l5rSw0yVb/vlWAYkK/YBwk=");
        String text = "Manifest-Version: 1.0\r\n\r\n" + section.formatSection();
        for (String line : text.split("\r\n")) {
            // The JAR manifest format limits each line to 72 bytes, so the check counts UTF-8
            // bytes, not characters.
            assertTrue(line.getBytes(StandardCharsets.UTF_8).length <= 72);
        }

        final List<String> main = new ArrayList<String>();
        final List<String> sections = new ArrayList<String>();
        // Each callback receives the raw bytes of one section, including the blank line that ends
        // it.
        new SectionParser(true) {
            public void onMainSection(byte[] bytes) {
                main.add(new String(bytes, StandardCharsets.UTF_8));
            }
            public void onSection(byte[] bytes) {
                sections.add(new String(bytes, StandardCharsets.UTF_8));
            }
        }.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

        assertEquals("Manifest-Version: 1.0\r\n\r\n", main.get(0));
        assertEquals(1, sections.size());
        assertEquals(section.formatSection(), sections.get(0));
        // Joining the main and entry sections must give back the input exactly, so nothing is
        // dropped or repeated.
        assertEquals(text, main.get(0) + sections.get(0));
    }

    @Test(expected = InvalidEntryException.class)
    public void emptyEntryNameIsRefused() throws Exception {
        // An empty entry name must raise InvalidEntryException from the constructor.
        new SignatureFileSection("");
    }
}
