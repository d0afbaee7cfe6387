/*
 * Writes PEM blocks as text: a BEGIN line with the type, any "name: value" header lines followed
 * by a blank line, the content passed through ab.a_2.a and split into lines, and an END line.
 * Output is buffered, so the caller has to flush or close the writer.
 */
package pem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class PemWriter
        extends
        BufferedWriter {
    private char[] buffer = new char[64];

    private final int newLineSize;

    public PemWriter(Writer out) {
        super(out);

        String nl = System.getProperty("line.separator");
        if (nl != null) {
            newLineSize = nl.length();
        } else {
            newLineSize = 2;
        }
    }

    // writes the encoded content in lines of at most buffer.length characters
    private void writeEncoded(byte[] bytes) throws IOException {
        bytes = ab.a_2.a(bytes);

        // Each transformed byte becomes one char, so 150 bytes give lines of 64, 64 and 22 chars,
        // each ended by newLine, and an empty array writes no lines.
        for (int i = 0; i < bytes.length; i += buffer.length) {
            int index = 0;

            while (index != buffer.length) {
                if ((i + index) >= bytes.length) {
                    break;
                }
                buffer[index] = (char) bytes[i + index];
                index++;
            }
            this.write(buffer, 0, index);
            this.newLine();
        }
    }

    private void writeEnd(String type) throws IOException {
        this.write("-----END " + type + "-----");
        this.newLine();
    }

    private void writeBegin(String type) throws IOException {
        this.write("-----BEGIN " + type + "-----");
        this.newLine();
    }

    public void writeObject(PemObjectGenerator objGen) throws IOException {
        PemObject obj = objGen.generate();
        this.writeBegin(obj.getType());
        if (!obj.getHeaders().isEmpty()) {
            for (Iterator it = obj.getHeaders().iterator(); it.hasNext(); ) {
                PemHeader hdr = (PemHeader) it.next();

                this.write(hdr.getName());
                this.write(": ");
                this.write(hdr.getValue());
                this.newLine();
            }
            // The blank line separates the header block from the content.
            this.newLine();
        }
        this.writeEncoded(obj.getContent());
        this.writeEnd(obj.getType());
    }
}
