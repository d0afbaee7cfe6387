/*
 * One PEM block: a type label, optional headers and raw content bytes, which PemWriter turns into
 * text.
 */
package pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject
        implements PemObjectGenerator {
    private static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());

    private String type;
    private List headers;
    private byte[] content;

    public PemObject(String type, byte[] content) {
        this(type, EMPTY_HEADERS, content);
    }

    public PemObject(String type, List headers, byte[] content) {
        this.type = type;
        // Wrapped as an unmodifiable view, so callers cannot change the headers through
        // getHeaders.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    /**
     * Returning itself lets a PemObject be passed straight to PemWriter.writeObject.
     */
    @Override
    public PemObject generate() {
        return this;
    }

    public byte[] getContent() {
        return content;
    }

    public List getHeaders() {
        return headers;
    }

    public String getType() {
        return type;
    }
}
