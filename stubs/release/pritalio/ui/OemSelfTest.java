// Stand-in for the console application's pritalio.jar (another product, not rebuilt here). It is
// only the plain text settings editor that the OEM creator starts with --home H --oem-settings.
package pritalio.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Loads config.properties from the --home directory if present, applies typed key=value lines
 * until a blank line or end of input, then stores all settings back to that file.
 */
public final class OemSelfTest {
    private OemSelfTest() {}

    public static void main(String[] arguments) throws IOException {
        if (arguments.length != 3 || !arguments[0].equals("--home") || !arguments[2].equals("--oem-settings")) {
            System.err.println("Usage: java -jar pritalio.jar --home DIRECTORY --oem-settings");
            System.exit(2);
        }
        Path config = Path.of(arguments[1], "config.properties");
        Properties settings = new Properties();
        if (Files.exists(config)) {
            try (InputStream input = Files.newInputStream(config)) {
                settings.load(input);
            }
        }
        BufferedReader terminal = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Settings editor: enter key=value lines, a blank line saves.");
        while (true) {
            System.out.print("setting: ");
            System.out.flush();
            String line = terminal.readLine();
            if (line == null || line.isBlank()) {
                break;
            }
            int split = line.indexOf('=');
            if (split <= 0) {
                System.out.println("Use key=value.");
                continue;
            }
            settings.setProperty(line.substring(0, split).strip(), line.substring(split + 1).strip());
        }
        try (OutputStream output = Files.newOutputStream(config)) {
            settings.store(output, "WII-UU settings");
        }
        System.out.println("Saved " + config);
    }
}
