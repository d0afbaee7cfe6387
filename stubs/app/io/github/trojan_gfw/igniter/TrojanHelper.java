// Stand-in for the trojan client's config writer (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public class TrojanHelper {
    /** Writes the config as the client's JSON config file at path, replacing what was there. */
    public static void WriteTrojanConfig(TrojanConfig config, String path) throws IOException, JSONException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            writer.write(config.toJSON().toString());
        }
    }
}
