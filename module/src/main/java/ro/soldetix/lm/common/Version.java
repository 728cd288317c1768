/*
 * Parses version text into up to four integer parts and compares versions part by part, treating
 * missing parts as 0. Because compareTo, equals and hashCode all ignore trailing zeros, 1.2 and
 * 1.2.0 are equal and hash alike. toString prints only the parts that were parsed, so 1.2 stays
 * "1.2".
 */
package ro.soldetix.lm.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.soldetix.lm.common.exceptions.InvalidOptionException;

/**
 * A product version: a number followed by up to three ".number" parts; the rest of the text is
 * ignored. Missing parts count as 0, so 1.0 equals 1.0.0.
 */
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+){0,3}");

    private final int[] parts;

    public Version(String version) throws InvalidOptionException {
        if (version == null) {
            throw new InvalidOptionException("The version is missing.");
        }
        Matcher matcher = VERSION_PATTERN.matcher(version);
        // lookingAt anchors the match only at the start. "2.5.1-beta" parses as 2.5.1, "v2" is
        // rejected, and "1.2.3.4.5" keeps 1.2.3.4.
        if (!matcher.lookingAt()) {
            throw new InvalidOptionException("The version " + version + " is not valid.");
        }
        String[] numbers = matcher.group().split("\\.");
        parts = new int[numbers.length];
        try {
            for (int i = 0; i < numbers.length; i++) {
                parts[i] = Integer.parseInt(numbers[i]);
            }
        } catch (NumberFormatException ex) {
            throw new InvalidOptionException("The version " + version + " is not valid.");
        }
    }

    public Version(Version version) {
        parts = version.parts.clone();
    }

    /**
     * @return -1, 0 or 1 as this version is lower than, equal to or higher than the other.
     */
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version) other) == 0;
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        // Trims trailing zeros so equal versions hash alike: 1.2.0 and 1.2 both hash [1, 2]. At
        // least one part is kept, so 0.0 hashes [0].
        while (length > 1 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append('.');
            }
            text.append(parts[i]);
        }
        return text.toString();
    }
}
