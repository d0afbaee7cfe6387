/*
 * A name and value pair from a PEM header block, with null-safe equality and hashing over both
 * fields.
 */
package pem;

public class PemHeader {
    private String name;
    private String value;

    public boolean equals(Object o) {
        if (!(o instanceof PemHeader)) {
            return false;
        }

        PemHeader other = (PemHeader) o;

        return other == this
                || (equalStrings(name, other.name) && equalStrings(value, other.value));
    }

    /**
     * Null maps to 1, so a header with both fields null hashes to 1 + 31 × 1 = 32.
     */
    private int hashPart(String s) {
        if (s == null) {
            return 1;
        } else {
            return s.hashCode();
        }
    }

    /**
     * Two nulls count as equal; one null never equals a non-null string.
     */
    private boolean equalStrings(String a, String b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int hashCode() {
        return hashPart(name) + 31 * hashPart(value);
    }
}
