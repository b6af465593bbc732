/*
 * Tests the built creator JAR (target/oem.jar) and the deployment JAR it writes by launching each
 * as a separate java process, mostly inside a pseudo-terminal, and driving its prompts. Terminal
 * does the driving: a daemon thread copies all child output into a shared buffer, await scans
 * forward from a cursor, and answer waits for "prompt: " before typing a line. Answers must
 * therefore follow the exact order in which the tool prompts. The release ZIP and the deployment
 * JAR are built lazily on first use and cached in static fields, so every test that needs them
 * shares one build whatever the run order. All generated files go under target/it.
 */
package pritalio.oem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Runs the packaged JARs as their users do, in a pseudo-terminal made by script. */
class OemToolIT {
    /**
     * Absolute because these paths are typed into the tools and matched against their output, such
     * as "Created " + output, so the text must have one fixed form.
     */
    private static final Path WORK = Path.of("target", "it").toAbsolutePath();
    /**
     * Uses the running JVM's own java, so children run on the same Java as the tests rather than
     * whatever is on PATH.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Null until release() first succeeds; read and written only inside synchronized static
     * methods.
     */
    private static Path release;
    private static Path deployment;

    @Test
    void helpAndRefusalWithoutTerminal() throws Exception {
        // Plain ProcessBuilder gives the child pipes, not a terminal; --help must still print to
        // stdout and exit 0.
        Process help = new ProcessBuilder(JAVA, "-jar", "target/oem.jar", "--help").start();
        assertEquals("Run this JAR in a terminal with an extracted WII-UU build available.", read(help.getInputStream()).strip());
        assertEquals(0, help.waitFor());
        Process refused = new ProcessBuilder(JAVA, "-jar", "target/oem.jar").start();
        // Closing input gives the child end of input at once, so it cannot block if it reads;
        // without a terminal it must refuse on stderr with exit 1.
        refused.getOutputStream().close();
        assertEquals("OEM: Run java -jar from an interactive terminal.", read(refused.getErrorStream()).strip());
        assertEquals(1, refused.waitFor());
    }

    @Test
    void creatorWritesDeploymentJar() throws Exception {
        // deployment() may first build the JAR through a whole creator session.
        try (JarFile jar = new JarFile(deployment().toFile())) {
            Properties model = properties(jar, "oem/model.properties");
            assertEquals("Arcade One", model.getProperty("model"));
            assertEquals("kiosk", model.getProperty("admin"));
            assertEquals("WII-UU-0.0-standin/", model.getProperty("prefix"));
            Properties defaults = properties(jar, "oem/defaults.properties");
            assertEquals("dark", defaults.getProperty("ui.theme"));
            assertEquals("Enter", defaults.getProperty("keys.p1.START"));
            // shop.token was typed into the settings editor during deployment(), yet must be
            // absent from the packed defaults.
            assertFalse(defaults.containsKey("shop.token"));
            // These two keys were never typed, so the creator must add them itself.
            assertEquals("Arcade One", defaults.getProperty("oem.model"));
            assertEquals("true", defaults.getProperty("ui.setupNext"));
            // Delivered files keep their paths under oem/files; the tool's own class must also be
            // packed, which the --help run below exercises.
            for (String name : new String[] {"oem/files/roms/game.bin", "oem/files/themes/blue.txt", "oem/release.zip", "oem/secret",
                    "oem/provision.sh", "pritalio/oem/OemTool.class"}) {
                assertNotNull(jar.getEntry(name), name);
            }
        }
        // The same JAR code prints a different help line here, showing the written JAR starts in
        // its deploying role.
        Process help = new ProcessBuilder(JAVA, "-jar", deployment().toString(), "--help").start();
        assertEquals("Run this JAR in a terminal to deploy over SSH.", read(help.getInputStream()).strip());
    }

    @Test
    void creatorRefusesAndShowsTheMenuAgain() throws Exception {
        Path dir = Files.createDirectories(WORK.resolve("refusals"));
        // install.sh exists only inside a subfolder here, not at the ZIP root.
        Path noInstaller = zip(dir.resolve("no-installer.zip"), "WII-UU-1/pritalio.jar");
        // zip() writes empty entries, so this pritalio.jar holds no classes at all.
        Path noSelfTest = zip(dir.resolve("no-self-test.zip"), "install.sh", "console/pritalio-console", "pritalio.jar");
        Path content = Files.createDirectories(dir.resolve("content"));
        Files.createDirectories(content.resolve("docs"));
        // docs/ is not one of the allowed top-level folders, so building from this content must be
        // refused.
        Files.writeString(content.resolve("docs/readme.txt"), "not delivered");
        try (Terminal creator = new Terminal("-jar target/oem.jar")) {
            // Each refusal must return to the menu; the next answer waits for "Choose" again,
            // which fails if the creator exits instead.
            creator.answer("Choose", "2").answer("WII-UU release ZIP", noInstaller.toString());
            creator.await("Expected a WII-UU package ZIP with install.sh.");
            creator.answer("Choose", "2").answer("WII-UU release ZIP", noSelfTest.toString());
            creator.await("Choose a WII-UU package that supports the OEM self-test.");
            // A valid model, release and administrator leave the content check as the only reason
            // left to refuse.
            fill(creator, content);
            creator.answer("Choose", "5").answer("Output JAR path", dir.resolve("refused.jar").toString());
            // The passphrase is asked before the content is checked, so the refusal appears only
            // after both entries.
            creator.answer("Deployment unlock passphrase", "unlock").answer("Repeat password", "unlock");
            creator.await("Put delivered files under roms/, themes/, system/, choccy/, saves/ or reactions/: docs/readme.txt");
            // Content is now acceptable, so only the output path lying inside the content
            // directory is refused.
            creator.answer("Choose", "5").answer("Output JAR path", content.resolve("inside.jar").toString());
            creator.await("Put the output JAR outside delivered files.");
            creator.answer("Choose", "q");
            assertEquals(0, creator.exit());
        }
        // None of the refusals may leave a partial JAR behind.
        assertFalse(Files.exists(dir.resolve("refused.jar")));
    }

    @Test
    void deployerExpandsAndChecksTargets() throws Exception {
        Path csv = WORK.resolve("ids.csv");
        // A byte order mark, a header, a quoted field holding a comma, a blank line and a quoted
        // name; the id column is read by its header, so A1 becomes con-a1.lan and b-2 becomes
        // con-b-2.lan.
        Files.writeString(csv, "\uFEFFname,id,site\nLobby,A1,\"Main, hall\"\n\n\"Bar\",b-2,Annex\n");
        assertEquals("Targets: con-a1.lan, con-b-2.lan", targets("con-{}.lan", csv, "oemold"));
        // An account name may have 32 characters.
        assertEquals("Targets: con1.lan", targets("con1.lan", null, "a".repeat(32)));
        // One headerless row whose underscore is neither letter, digit nor hyphen.
        Files.writeString(WORK.resolve("invalid.csv"), "A_1\n");
        // A1 and a1 both become con-a1.lan, so hosts are compared after lowercasing.
        Files.writeString(WORK.resolve("cases.csv"), "id\nA1\na1\n");
        // Each row holds pattern, CSV file under WORK or null, administrator or null, and the
        // expected error; with a null administrator the error must come before that prompt.
        for (String[] refused : new String[][] {
                {"con-{}-{}.lan", "ids.csv", null, "Use a single {} with an ID CSV, or enter one hostname without a CSV."},
                {"con-{}.lan", "invalid.csv", null, "Invalid CSV row or ID. Use letters, digits and hyphens for IDs."},
                {"con-{}.lan", "cases.csv", null, "Duplicate host: con-a1.lan"},
                {"con1.lan", null, "kiosk", "The replacement administrator must use a different name."}}) {
            try (Terminal deployer = deployer(refused[0], refused[1] == null ? null : WORK.resolve(refused[1]), refused[2])) {
                // Every refusal carries the "OEM: " prefix and exits 1.
                deployer.await("OEM: " + refused[3]);
                assertEquals(1, deployer.exit());
            }
        }
    }

    @Test
    void deployerProvisionsTheStandInConsole() throws Exception {
        assumeTrue(System.getProperty("user.name").equals("root"), "the stand-in console is set up as root");
        // Sets up the console with administrator oemold and password old-pass; it must succeed
        // before deploying.
        assertEquals(0, new ProcessBuilder("bash", "stubs/console/start", "oemold", "old-pass").inheritIO().start().waitFor());
        Path reboot = Path.of("/var/tmp/console-reboot");
        // Removed first, so the check at the end sees only what this run wrote.
        Files.deleteIfExists(reboot);
        try {
            try (Terminal deployer = deploy()) {
                // A wrong passphrase must end the run with exit 1; the next run repeats the same
                // answers with the right one.
                deployer.answer("Deployment unlock passphrase", "wrong");
                deployer.await("OEM: Incorrect unlock passphrase or damaged deployment JAR.");
                assertEquals(1, deployer.exit());
            }
            try (Terminal deployer = deploy()) {
                deployer.answer("Deployment unlock passphrase", "unlock");
                deployer.await("localhost: finished");
                assertEquals(0, deployer.exit());
            }
            // After deployment kiosk must be in sudo, have the model in its settings and the
            // delivered ROM, while oemold no longer exists.
            Process groups = new ProcessBuilder("id", "-nG", "kiosk").start();
            assertTrue(read(groups.getInputStream()).contains("sudo"));
            assertTrue(Files.readString(Path.of("/home/kiosk/config.properties")).contains("oem.model=Arcade One"));
            assertTrue(Files.exists(Path.of("/home/kiosk/roms/game.bin")));
            assertNotEquals(0, new ProcessBuilder("id", "oemold").start().waitFor());
            assertEquals("--on-active=5s systemctl reboot", Files.readString(reboot).strip());
        } finally {
            // Runs even when an assertion fails, so the next run starts without kiosk or its home
            // directory.
            new ProcessBuilder("userdel", "-r", "kiosk").start().waitFor();
        }
    }

    /** Starts the deployment JAR and answers its target prompts; a null CSV or administrator is not asked for. */
    private static Terminal deployer(String pattern, Path csv, String admin) throws IOException, InterruptedException {
        // Needs the deployment JAR, which deployment() builds on first call.
        Terminal deployer = new Terminal("-jar " + deployment());
        deployer.answer("Hostname or pattern containing {}", pattern);
        if (csv != null) {
            deployer.answer("ID CSV path", csv.toString());
        }
        if (admin != null) {
            deployer.answer("Existing SSH administrator", admin);
        }
        return deployer;
    }

    /**
     * Stops before the passphrase prompt so each caller can answer it wrongly or rightly.
     */
    private static Terminal deploy() throws IOException, InterruptedException {
        Terminal deployer = deployer("localhost", null, "oemold");
        // DEPLOY confirms, then the old administrator's password is given.
        deployer.answer("Type DEPLOY to proceed", "DEPLOY").answer("Existing SSH and sudo password", "old-pass");
        return deployer;
    }

    private static String targets(String pattern, Path csv, String admin) throws IOException, InterruptedException {
        try (Terminal deployer = deployer(pattern, csv, admin)) {
            // await returns the output since the last prompt up to WARNING; (?s) lets the dots
            // span lines so only the Targets line is kept, which must therefore print before
            // WARNING.
            String line = deployer.await("WARNING").replaceAll("(?s).*(Targets: [^\r\n]*).*", "$1");
            // Any answer other than DEPLOY declines, and the tool must still exit 0.
            deployer.answer("Type DEPLOY to proceed", "no");
            assertEquals(0, deployer.exit());
            return line;
        }
    }

    /** The stand-in release, made once by stubs/make-release. */
    private static synchronized Path release() throws IOException, InterruptedException {
        if (release == null) {
            Files.createDirectories(WORK);
            Path zip = WORK.resolve("release.zip");
            // If the script fails the assertion throws before caching, so a later call tries
            // again.
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-release", zip.toString()).inheritIO().start().waitFor());
            release = zip;
        }
        return release;
    }

    /** The deployment JAR, made once through the creator menu with edited defaults and delivered files. */
    private static synchronized Path deployment() throws IOException, InterruptedException {
        if (deployment == null) {
            Path dir = Files.createDirectories(WORK.resolve("creator"));
            Path content = dir.resolve("content");
            Files.createDirectories(content.resolve("roms"));
            Files.createDirectories(content.resolve("themes"));
            Files.writeString(content.resolve("roms/game.bin"), "game");
            Files.writeString(content.resolve("themes/blue.txt"), "blue");
            Path output = dir.resolve("deployment.jar");
            // Removed so the JAR the tests open afterwards comes from this session, not an earlier
            // run.
            Files.deleteIfExists(output);
            try (Terminal creator = new Terminal("-jar target/oem.jar")) {
                // Building before the required choices must be refused and lead back to the menu.
                creator.answer("Choose", "5").await("Set model, release and administrator first.");
                fill(creator, content);
                // e opens the settings editor, which reads key=value lines after "setting: "; the
                // blank answer that follows saves and leaves it.
                creator.answer("Choose", "e").answer("setting", "ui.theme=dark").answer("setting", "keys.p1.START=Enter");
                creator.answer("setting", "shop.token=drop").answer("setting", "");
                creator.answer("Choose", "5").answer("Output JAR path", output.toString());
                // unlock is the passphrase deployerProvisionsTheStandInConsole types to unlock
                // this JAR.
                creator.answer("Deployment unlock passphrase", "unlock").answer("Repeat password", "unlock");
                creator.await("Created " + output);
                assertEquals(0, creator.exit());
            }
            deployment = output;
        }
        return deployment;
    }

    /** Answers the creator's model, stand-in release, administrator kiosk and delivered files. */
    private static void fill(Terminal creator, Path content) throws IOException, InterruptedException {
        creator.answer("Choose", "1").answer("Console model name", "Arcade One");
        creator.answer("Choose", "2").answer("WII-UU release ZIP", release().toString());
        creator.answer("Choose", "3").answer("Administrator login name", "kiosk");
        // The password prompts follow the login name directly, with no menu in between.
        creator.answer("Default administrator password", "kiosk-pass").answer("Repeat password", "kiosk-pass");
        creator.answer("Choose", "4").answer("Content directory (blank for none)", content.toString());
    }

    private static Path zip(Path path, String... names) throws IOException {
        // No data is written, so every entry is empty; closing the stream writes the ZIP
        // directory.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        return path;
    }

    private static Properties properties(JarFile jar, String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = jar.getInputStream(jar.getEntry(name))) {
            properties.load(input);
        }
        return properties;
    }

    private static String read(InputStream input) throws IOException {
        // readAllBytes returns only after the child closes the stream, normally when it exits.
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** java with the given arguments in a pseudo-terminal; each answer is typed once its prompt shows. */
    private static final class Terminal implements AutoCloseable {
        private final Process process;
        /**
         * StringBuffer because the reader thread appends while the test thread searches.
         */
        private final StringBuffer output = new StringBuffer();
        private final Thread reader;
        /**
         * Output before this index was consumed by earlier awaits, so a prompt that repeats
         * matches only its next appearance.
         */
        private int position;

        Terminal(String arguments) throws IOException {
            // script -q stays quiet, -e returns the child's exit code, -c runs the command in a
            // pseudo-terminal, and /dev/null discards the typescript; stderr shares the same
            // output.
            process = new ProcessBuilder("script", "-qec", JAVA + " " + arguments, "/dev/null").redirectErrorStream(true).start();
            reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try (InputStream input = process.getInputStream()) {
                    for (int count; (count = input.read(buffer)) >= 0;) {
                        String text = new String(buffer, 0, count, StandardCharsets.UTF_8);
                        output.append(text);
                        // Echoed so the test log shows the whole session.
                        System.out.print(text);
                    }
                } catch (IOException closed) {
                    // The process ended.
                }
            });
            // Daemon, so a reader still blocked does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for text after what was already awaited and returns the output up to its end. */
        String await(String text) throws InterruptedException {
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
            int found;
            while ((found = output.indexOf(text, position)) < 0) {
                // The search runs before this check, so text that arrived before the child exited
                // is still found; otherwise this fails with the unconsumed output.
                assertTrue(reader.isAlive() && System.nanoTime() < deadline, "Expected \"" + text + "\" in:\n" + output.substring(position));
                Thread.sleep(50);
            }
            String before = output.substring(position, found + text.length());
            // Moving past the match stops the same text from satisfying the next await.
            position = found + text.length();
            return before;
        }

        Terminal answer(String prompt, String answer) throws IOException, InterruptedException {
            // ": " is required, so "Choose" matches only the prompt "Choose: ", not the word
            // elsewhere.
            await(prompt + ": ");
            OutputStream input = process.getOutputStream();
            input.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            return this;
        }

        int exit() throws InterruptedException {
            // The exit code comes from script, which -e makes equal to java's.
            assertTrue(process.waitFor(10, TimeUnit.MINUTES), "Timed out waiting for exit");
            return process.exitValue();
        }

        @Override
        public void close() {
            // Kills script even if a test failed mid-dialogue; harmless after a normal exit.
            process.destroyForcibly();
        }
    }
}
