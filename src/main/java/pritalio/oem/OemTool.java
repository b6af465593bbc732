/*
 * Builds and runs a two-stage OEM deployment, choosing the stage by whether the running JAR
 * contains oem/model.properties. Without that entry, a terminal menu collects a model name, a
 * validated release ZIP, optional settings defaults, an administrator and delivered files, then
 * writes a new JAR. That JAR holds this package, provision.sh, metadata, the release, a
 * passphrase-sealed admin password, filtered defaults and the files. With that entry, the same
 * main reads target hosts, unlocks the password, packs a payload ZIP and provisions each host in
 * turn through the system ssh client. Temporary directories made by either stage are removed in
 * finally blocks.
 */
package pritalio.oem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Offline OEM builder and password-only online deployer. */
public final class OemTool {
    /**
     * Null when the JVM has no interactive console; main refuses to run in that case, so ask and
     * password can use it without a null check.
     */
    private static final Console TERMINAL = System.console();
    /**
     * Every packaged resource in a built JAR lives under this prefix; resource prepends it, and
     * deploy strips it from delivered file names.
     */
    private static final String BUNDLE = "oem/";
    /**
     * The built JAR's Main-Class is this same class, so running it re-enters main, which then
     * finds model.properties and takes the deployment path.
     */
    private static final String MAIN = OemTool.class.getName();
    /**
     * Whitelist of settings keys kept from the edited config; createJar also keeps two key
     * patterns, and drops every other key.
     */
    private static final Set<String> SETTINGS = Set.of("ui.theme", "ui.music", "ui.sounds", "ui.visualizer", "ui.fullscreen", "ui.musicTrack", "ui.idleGames", "retroarch.enabled",
            "server.enabled", "server.port", "server.maxPlayers", "audio.enabled", "choccy.enabled", "choccy.split", "screen.split", "buzz.enabled", "scraper.auto", "update.check");

    private OemTool() {}

    /**
     * Only the exact single argument --help is allowed without a console. Any other arguments, or
     * a missing console, raise an error. Every exception ends with its message after "OEM: " and
     * exit status 1.
     */
    public static void main(String[] arguments) {
        try {
            // The code source location is the JAR being run; when the classes are loaded from a
            // directory instead, opening it as a JarFile fails and main reports the error.
            Path jarPath = Path.of(OemTool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                // createJar always writes this entry into the JAR it builds, which makes its
                // presence the mode switch.
                boolean deployment = jar.getEntry(BUNDLE + "model.properties") != null;
                if (arguments.length == 1 && arguments[0].equals("--help")) {
                    System.out.println(deployment ? "Run this JAR in a terminal to deploy over SSH." : "Run this JAR in a terminal with an extracted WII-UU build available.");
                } else if (arguments.length != 0 || TERMINAL == null) {
                    throw new IOException("Run java -jar from an interactive terminal.");
                } else if (deployment) {
                    deploy(jar);
                } else {
                    create(jar);
                }
            }
        } catch (Exception exception) {
            System.err.println("OEM: " + exception.getMessage());
            System.exit(1);
        }
    }

    /**
     * readLine returns null once input is closed. That becomes an EOFException, which create
     * rethrows rather than reprompting, so a closed terminal cannot loop the menu forever.
     */
    private static String ask(String message) throws IOException {
        String line = TERMINAL.readLine("%s: ", message);
        if (line == null) {
            throw new EOFException("Input closed");
        }
        return line.strip();
    }

    /**
     * Reads without echo and rejects empty values and values with CR, LF or NUL. The password is
     * later sent to remote commands as one line ending in "\n", so a line break would split it.
     * The returned String is built before the char arrays are cleared.
     */
    private static String password(String message, boolean confirm) throws IOException {
        char[] first = TERMINAL.readPassword("%s: ", message);
        if (first == null) {
            throw new EOFException("Input closed");
        }
        try {
            String value = new String(first);
            if (value.isEmpty() || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\0') >= 0) {
                throw new IOException("Enter a nonempty single-line password.");
            }
            if (confirm) {
                char[] second = TERMINAL.readPassword("Repeat password: ");
                try {
                    // If input closes at the repeat prompt, second is null and Arrays.equals
                    // returns false, so the result is "Passwords differ".
                    if (!Arrays.equals(first, second)) {
                        throw new IOException("Passwords differ.");
                    }
                } finally {
                    if (second != null) {
                        Arrays.fill(second, '\0');
                    }
                }
            }
            return value;
        } finally {
            Arrays.fill(first, '\0');
        }
    }

    /**
     * Accepts 1 to 32 characters: a lowercase letter or underscore, then lowercase letters,
     * digits, underscores or hyphens. For example "pi-user" passes, while "Admin" fails on the
     * capital letter. "root" is refused explicitly.
     */
    private static String user(String value) throws IOException {
        if (!value.matches("[a-z_][a-z0-9_-]{0,31}") || value.equals("root")) {
            throw new IOException("Use a regular Linux account name. The replacement administrator receives root access via sudo.");
        }
        return value;
    }

    /**
     * All menu state lives in locals. home is a temporary directory used as the settings editor's
     * home and holds any config.properties it leaves. A plain IOException prints its message and
     * redraws the menu. EOFException and non-IO exceptions leave the method. Only option 5 or Q
     * returns normally.
     */
    private static void create(JarFile jar) throws Exception {
        Path home = Files.createTempDirectory("pritalio-oem-settings-");
        try {
            Path release = null;
            Path content = null;
            String model = "";
            String admin = "";
            String adminPassword = "";
            while (true) {
                System.out.printf("%nWII-UU OEM creator%n1  Console model: %s%n2  WII-UU release ZIP: %s%nE  Edit defaults in WII-UU Settings%n3  Administrator: %s%n4  Delivered files: %s%n5  Create deployment JAR%nQ  Quit%n",
                        model, release, admin, content);
                try {
                    switch (ask("Choose").toLowerCase(Locale.ROOT)) {
                        case "1" -> model = ask("Console model name");
                        case "2" -> {
                            // releasePrefix validates the ZIP before release is assigned, so a bad
                            // choice keeps the previous release.
                            Path selected = Path.of(ask("WII-UU release ZIP")).toAbsolutePath();
                            releasePrefix(selected);
                            // Choosing a different ZIP discards defaults edited against the
                            // previous one; choosing the same path again keeps them.
                            if (!selected.equals(release)) {
                                Files.deleteIfExists(home.resolve("config.properties"));
                            }
                            release = selected;
                        }
                        case "e" -> {
                            if (release == null) {
                                throw new IOException("Choose a release ZIP first.");
                            }
                            edit(release, home);
                        }
                        case "3" -> {
                            // Both values are read before either is assigned, so a failed name or
                            // password leaves the previous pair intact.
                            String selectedAdmin = user(ask("Administrator login name"));
                            String selectedPassword = password("Default administrator password", true);
                            admin = selectedAdmin;
                            adminPassword = selectedPassword;
                        }
                        case "4" -> {
                            String selected = ask("Content directory (blank for none)");
                            Path selectedContent = selected.isEmpty() ? null : Path.of(selected).toAbsolutePath();
                            if (selectedContent != null && !Files.isDirectory(selectedContent)) {
                                throw new IOException("Content directory does not exist.");
                            }
                            content = selectedContent;
                        }
                        case "5" -> {
                            // No separate password check is needed, because option 3 sets admin
                            // and adminPassword together and password rejects empty input.
                            if (model.isBlank() || release == null || admin.isBlank()) {
                                throw new IOException("Set model, release and administrator first.");
                            }
                            String requested = ask("Output JAR path");
                            // The check is case-sensitive, so a name ending in ".JAR" is rejected.
                            if (!requested.endsWith(".jar")) {
                                throw new IOException("Use a filename ending in .jar.");
                            }
                            Path output = Path.of(requested).toAbsolutePath().normalize();
                            // createJar writes its temporary file beside the output, so an output
                            // inside the content tree could be picked up by the walk in addContent
                            // while it is being written.
                            if (content != null && output.startsWith(content.normalize())) {
                                throw new IOException("Put the output JAR outside delivered files.");
                            }
                            // The unlock passphrase is asked with confirmation here and used only
                            // to seal the admin password; only the sealed bytes go into the JAR.
                            createJar(jar, output, release, content, home, model, admin, seal(adminPassword,
                                    password("Deployment unlock passphrase", true)));
                            System.out.println("Created " + output);
                            return;
                        }
                        case "q" -> {
                            return;
                        }
                        default -> System.out.println("Choose one of the menu items.");
                    }
                } catch (IOException exception) {
                    if (exception instanceof EOFException terminalClosed) {
                        throw terminalClosed;
                    }
                    System.err.println(exception.getMessage());
                }
            }
        } finally {
            remove(home);
        }
    }

    /**
     * Requires exactly one install.sh, either at the ZIP root or directly inside a single
     * WII-UU-<version>/ folder, and returns that folder as a prefix. For example,
     * "WII-UU-1.2/install.sh" gives "WII-UU-1.2/" and a root "install.sh" gives "". Two matching
     * install.sh entries fail. The console binary and pritalio.jar must also exist under the
     * prefix.
     */
    private static String releasePrefix(Path release) throws IOException {
        try (ZipFile zip = new ZipFile(release.toFile())) {
            List<? extends ZipEntry> installers = zip.stream().filter(entry -> entry.getName().matches("(WII-UU-[A-Za-z0-9._-]+/)?install\\.sh")).toList();
            if (installers.size() != 1) {
                throw new IOException("Expected a WII-UU package ZIP with install.sh.");
            }
            String prefix = installers.get(0).getName().replaceFirst("install\\.sh$", "");
            if (zip.getEntry(prefix + "console/pritalio-console") == null || zip.getEntry(prefix + "pritalio.jar") == null) {
                throw new IOException("The package must include pritalio.jar and Console Mode.");
            }
            // Streams the nested pritalio.jar straight from the ZIP entry, without extracting it,
            // while searching for the marker class.
            try (JarInputStream application = new JarInputStream(zip.getInputStream(zip.getEntry(prefix + "pritalio.jar")))) {
                JarEntry entry;
                while ((entry = application.getNextJarEntry()) != null) {
                    // Support for the OEM self-test is detected only by the presence of this class
                    // in pritalio.jar.
                    if (entry.getName().equals("pritalio/ui/OemSelfTest.class")) {
                        return prefix;
                    }
                }
            }
            throw new IOException("Choose a WII-UU package that supports the OEM self-test.");
        }
    }

    /**
     * Extracts the release's pritalio.jar into home and runs it with the current runtime's java.
     * Both user.home and --home point at the temporary directory, and createJar later reads
     * home/config.properties from it. inheritIO lets the editor share this terminal, and a nonzero
     * exit status is reported as failure.
     */
    private static void edit(Path release, Path home) throws Exception {
        Path application = home.resolve("editor.jar");
        try (ZipFile zip = new ZipFile(release.toFile());
                InputStream source = zip.getInputStream(zip.getEntry(releasePrefix(release) + "pritalio.jar"))) {
            Files.copy(source, application, StandardCopyOption.REPLACE_EXISTING);
        }
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-Duser.home=" + home, "-jar", application.toString(),
                "--home", home.toString(), "--oem-settings").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("Settings editor failed. Use a package built with OEM Creator and a graphical desktop.");
        }
    }

    /**
     * Refuses an existing output and writes to a temporary file in the same directory. The file is
     * moved into place only after the JAR stream closes, so a failure leaves no partial output.
     * The finally delete only has an effect when the move did not happen.
     */
    private static void createJar(JarFile source, Path output, Path release, Path content, Path home, String model, String admin,
            byte[] sealedPassword) throws IOException {
        if (Files.exists(output)) {
            throw new IOException("Output already exists.");
        }
        Path temporary = Files.createTempFile(output.getParent(), ".pritalio-deploy-", ".jar");
        try {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, MAIN);
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(temporary), manifest)) {
                // Copies only this package's classes and oem/provision.sh from the running JAR.
                // The running JAR must carry provision.sh, because deploy later reads it with
                // resource, which fails on a missing entry.
                for (JarEntry entry : source.stream().filter(candidate -> !candidate.isDirectory()
                        && (candidate.getName().startsWith("pritalio/oem/") || candidate.getName().equals(BUNDLE + "provision.sh"))).toList()) {
                    try (InputStream input = source.getInputStream(entry)) {
                        entry(jar, entry.getName(), input);
                    }
                }
                Properties properties = new Properties();
                properties.setProperty("model", model);
                properties.setProperty("admin", admin);
                // The prefix is recorded so deploy can pass it to provision.sh on each host.
                properties.setProperty("prefix", releasePrefix(release));
                properties(jar, BUNDLE + "model.properties", properties);
                try (InputStream input = Files.newInputStream(release)) {
                    entry(jar, BUNDLE + "release.zip", input);
                }
                // Layout is 16 bytes of salt, 12 bytes of nonce, then ciphertext with its GCM tag,
                // the order that unlock reads back.
                entry(jar, BUNDLE + "secret", new ByteArrayInputStream(sealedPassword));
                Properties defaults = new Properties();
                Path config = home.resolve("config.properties");
                if (Files.exists(config)) {
                    try (InputStream input = Files.newInputStream(config)) {
                        defaults.load(input);
                    }
                    // Keeps whitelisted keys, per-player keys such as "keys.p1.BUTTON_A" and
                    // entries such as "system.snes.hidden". It drops, for example, "keys.p1.a"
                    // (lowercase suffix) and any ui key missing from SETTINGS.
                    defaults.keySet().removeIf(key -> {
                        String name = key.toString();
                        return !SETTINGS.contains(name) && !name.matches("keys\\.p[0-9]+\\.[A-Z0-9_]+")
                                && !name.matches("system\\.[a-z0-9]+\\.hidden");
                    });
                }
                // Set after filtering, so these two keys are present even when no settings were
                // edited and override any edited values.
                defaults.setProperty("oem.model", model);
                defaults.setProperty("ui.setupNext", "true");
                properties(jar, BUNDLE + "defaults.properties", defaults);
                if (content != null) {
                    addContent(jar, content);
                }
            }
            // Files.move without REPLACE_EXISTING fails if something has appeared at output since
            // the existence check.
            Files.move(temporary, output);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Files.walk does not follow links, so a symlink, even one to a directory, shows up as a link
     * and is rejected. Directories, including root itself, are skipped, and other non-regular
     * files fail. Each file must sit under one of six top-level folders. For example,
     * root/roms/snes/a.sfc becomes "oem/files/roms/snes/a.sfc", while root/readme.txt aborts the
     * whole build.
     */
    private static void addContent(JarOutputStream jar, Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("Delivered files cannot include a symlink: " + path);
                }
                if (Files.isDirectory(path)) {
                    continue;
                }
                if (!Files.isRegularFile(path)) {
                    throw new IOException("Unsupported delivered file: " + path);
                }
                String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                // After separators are turned into '/', any remaining backslash is a literal
                // filename character, which is also refused.
                if (!relative.matches("(roms|themes|system|choccy|saves|reactions)/.+") || relative.contains("\\")) {
                    throw new IOException("Put delivered files under roms/, themes/, system/, choccy/, saves/ or reactions/: " + relative);
                }
                try (InputStream input = Files.newInputStream(path)) {
                    entry(jar, BUNDLE + "files/" + relative, input);
                }
            }
        }
    }

    /**
     * Buffered in memory so properties go through entry like every other resource; store also
     * writes its own timestamp comment line.
     */
    private static void properties(JarOutputStream jar, String name, Properties properties) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        properties.store(bytes, null);
        entry(jar, name, new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Does not close input; each caller owns and closes its stream.
     */
    private static void entry(ZipOutputStream output, String name, InputStream input) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        input.transferTo(output);
        output.closeEntry();
    }

    /**
     * name is relative to BUNDLE; a missing entry becomes an IOException instead of a null stream.
     */
    private static InputStream resource(JarFile jar, String name) throws IOException {
        JarEntry entry = jar.getJarEntry(BUNDLE + name);
        if (entry == null) {
            throw new IOException("Missing packaged resource: " + name);
        }
        return jar.getInputStream(entry);
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 600,000 iterations, then sets up
     * AES-GCM with a 128-bit tag. The same passphrase and salt always give the same key, which
     * lets unlock rebuild seal's key from the stored salt. Key bytes and the spec's password copy
     * are cleared once the cipher is initialised.
     */
    private static Cipher cipher(int mode, String passphrase, byte[] salt, byte[] nonce) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 600_000, 256);
        try {
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, new SecretKeySpec(encoded, "AES"), new GCMParameterSpec(128, nonce));
                return cipher;
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * A fresh random salt and nonce are drawn on every call. A 10-byte password seals to 16 + 12 +
     * 10 + 16 = 54 bytes, since GCM appends its 16-byte tag to the ciphertext.
     */
    private static byte[] seal(String value, String passphrase) throws GeneralSecurityException, IOException {
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(nonce);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(salt);
        output.write(nonce);
        output.write(cipher(Cipher.ENCRYPT_MODE, passphrase, salt, nonce).doFinal(value.getBytes(StandardCharsets.UTF_8)));
        return output.toByteArray();
    }

    /**
     * The passphrase is asked once, without confirmation. A wrong passphrase or altered bytes fail
     * tag verification and raise AEADBadTagException, which is turned into a readable message.
     */
    private static String unlock(JarFile jar) throws IOException, GeneralSecurityException {
        try (InputStream input = resource(jar, "secret")) {
            byte[] salt = input.readNBytes(16);
            byte[] nonce = input.readNBytes(12);
            try {
                return new String(cipher(Cipher.DECRYPT_MODE, password("Deployment unlock passphrase", false), salt, nonce)
                        .doFinal(input.readAllBytes()), StandardCharsets.UTF_8);
            } catch (AEADBadTagException malformedOrWrong) {
                throw new IOException("Incorrect unlock passphrase or damaged deployment JAR.");
            }
        }
    }

    /**
     * Returns the target hostnames in input order.
     */
    private static List<String> hosts(String value, Path csv) throws IOException {
        // Exactly one form is accepted: a single {} together with an ID CSV, or a plain hostname
        // with no CSV. The != between the two booleans makes it an exclusive choice, so
        // "con-{}.lan" plus a CSV and "con1.lan" alone both pass.
        if (value.contains("{}") != (csv != null) || value.indexOf("{}") != value.lastIndexOf("{}")) {
            throw new IOException("Use a single {} with an ID CSV, or enter one hostname without a CSV.");
        }
        List<String> ids = new ArrayList<>();
        if (csv == null) {
            // Without a CSV, one empty ID turns the value itself into the only host.
            ids.add("");
        } else {
            int rows = 0;
            int columns = 1;
            int idColumn = 0;
            for (String line : Files.readAllLines(csv, StandardCharsets.UTF_8)) {
                // A byte-order mark is removed from the start of any line, and blank lines are
                // ignored.
                String stripped = line.replaceFirst("^\uFEFF", "").strip();
                if (stripped.isEmpty()) {
                    continue;
                }
                List<String> parts = csv(stripped);
                // Only the first nonblank row can be a header. It counts as one if it has several
                // fields or is the single field "id", in any case. For example, the header
                // "name,ID" sets columns 2 and idColumn 1, and the row "Lobby, a7" then yields
                // "a7". A headerless file is read as one ID per line.
                if (rows++ == 0 && ids.isEmpty() && (parts.size() > 1 || parts.get(0).equalsIgnoreCase("id"))) {
                    columns = parts.size();
                    idColumn = -1;
                    for (int index = 0; index < parts.size(); index++) {
                        if (parts.get(index).equalsIgnoreCase("id")) {
                            if (idColumn >= 0) {
                                throw new IOException("CSV has duplicate id columns.");
                            }
                            idColumn = index;
                        }
                    }
                    if (idColumn < 0) {
                        throw new IOException("A multi-column CSV needs an id header.");
                    }
                    continue;
                }
                // Every data row needs exactly as many fields as the header; a one-field row under
                // a two-column header fails here.
                if (parts.size() != columns || !parts.get(idColumn).matches("[A-Za-z0-9-]+")) {
                    throw new IOException("Invalid CSV row or ID. Use letters, digits and hyphens for IDs.");
                }
                ids.add(parts.get(idColumn));
            }
        }
        Set<String> targets = new LinkedHashSet<>();
        for (String id : ids) {
            // For example, "con-{}.lan" with ID "A7" gives "con-a7.lan". Lowercasing happens
            // first, so IDs differing only in case produce the duplicate-host error. Each label
            // must be 1 to 63 letters, digits or inner hyphens, and the whole name at most 253
            // characters.
            String host = value.replace("{}", id).toLowerCase(Locale.ROOT);
            if (host.length() > 253 || !host.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*")) {
                throw new IOException("Invalid hostname: " + host);
            }
            if (!targets.add(host)) {
                throw new IOException("Duplicate host: " + host);
            }
        }
        // Reached only when the CSV has a header or blank lines but no data rows.
        if (targets.isEmpty()) {
            throw new IOException("CSV contains no IDs.");
        }
        return List.copyOf(targets);
    }

    /**
     * Parses one record. A field is either double-quoted, with "" standing for a quote, or
     * unquoted without commas or quotes, and whitespace around it is dropped. The loop continues
     * while the separator is a comma. For example, ` a , "b,""c" ` gives [a, b,"c]. A trailing
     * comma in "a," yields a final empty field, and a field such as a"b fails.
     */
    private static List<String> csv(String record) throws IOException {
        List<String> fields = new ArrayList<>();
        Matcher field = Pattern.compile("\\s*(?:\"((?:[^\"]|\"\")*)\"|([^,\"]*?))\\s*(,|$)").matcher(record);
        int position = 0;
        do {
            field.region(position, record.length());
            if (!field.lookingAt()) {
                throw new IOException("Invalid CSV. Keep each record on one line.");
            }
            fields.add(field.group(1) == null ? field.group(2).strip() : field.group(1).replace("\"\"", "\""));
            position = field.end();
        } while (field.group(3).equals(","));
        return fields;
    }

    /**
     * Steps run in a fixed order. Metadata and targets are checked and shown, and anything other
     * than the exact, case-sensitive "DEPLOY" returns quietly. Only after that are passwords read
     * and the sealed one unlocked. The payload is built once, then targets are provisioned one at
     * a time.
     */
    private static void deploy(JarFile jar) throws Exception {
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")) {
            throw new IOException("Run the deployer on Linux, macOS, or WSL with OpenSSH installed.");
        }
        Properties model = new Properties();
        try (InputStream metadata = resource(jar, "model.properties")) {
            model.load(metadata);
        }
        String newAdmin = user(model.getProperty("admin"));
        String pattern = ask("Hostname or pattern containing {}");
        List<String> targets = hosts(pattern, pattern.contains("{}") ? Path.of(ask("ID CSV path")) : null);
        String currentAdmin = user(ask("Existing SSH administrator"));
        // provision finishes by deleting currentAdmin while logged in as newAdmin, so sharing a
        // name would delete the new account.
        if (currentAdmin.equals(newAdmin)) {
            throw new IOException("The replacement administrator must use a different name.");
        }
        System.out.println("Model: " + model.getProperty("model") + "\nTargets: " + String.join(", ", targets));
        System.out.println("WARNING: All data may be lost. Back up every target. Deployment changes system packages, the boot session and administrator access, then deletes the old login. Its home is kept.");
        if (!ask("Type DEPLOY to proceed").equals("DEPLOY")) {
            return;
        }
        String oldPassword = password("Existing SSH and sudo password", false);
        String newPassword = unlock(jar);
        Path home = Files.createTempDirectory("pritalio-oem-deploy-");
        try {
            Path helper = home.resolve("askpass");
            // ssh runs this script to get its password, and the script prints it from the
            // environment, so the password never appears on a command line or in a file.
            // Owner-only permissions keep the script private.
            Files.writeString(helper, "#!/bin/sh\nprintf '%s\\n' \"$PRITALIO_SSH_PASSWORD\"\n");
            Files.setPosixFilePermissions(helper, PosixFilePermissions.fromString("rwx------"));
            Path payload = home.resolve("payload.zip");
            // Holds release.zip, defaults.properties and provision.sh at the root, plus delivered
            // files with BUNDLE stripped. For example, "oem/files/roms/a.sfc" becomes
            // "files/roms/a.sfc".
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(payload))) {
                for (String resourceName : List.of("release.zip", "defaults.properties", "provision.sh")) {
                    try (InputStream input = resource(jar, resourceName)) {
                        entry(zip, resourceName, input);
                    }
                }
                for (JarEntry entry : jar.stream().filter(candidate -> candidate.getName().startsWith(BUNDLE + "files/")).toList()) {
                    try (InputStream input = jar.getInputStream(entry)) {
                        entry(zip, entry.getName().substring(BUNDLE.length()), input);
                    }
                }
            }
            // An IOException on one host is recorded and the loop moves on; other exceptions, such
            // as InterruptedException, stop the whole run.
            List<String> failures = new ArrayList<>();
            for (String target : targets) {
                try {
                    System.out.println("Provisioning " + target);
                    provision(target, currentAdmin, oldPassword, newAdmin, newPassword, model.getProperty("prefix"), helper, payload);
                    System.out.println(target + ": finished");
                } catch (IOException exception) {
                    failures.add(target);
                    System.err.println(target + ": " + exception.getMessage());
                }
            }
            if (!failures.isEmpty()) {
                throw new IOException("Deployment incomplete on " + String.join(", ", failures));
            }
        } finally {
            remove(home);
        }
    }

    /**
     * Sequence per host: create a staging directory, upload the payload and the new password, then
     * run provision.sh as root through sudo. Staging is removed whether or not that succeeds, and
     * a cleanup failure only prints a warning. The steps after the finally block run only when
     * provisioning succeeded. The new admin's password and sudo access are proven before the old
     * account is deleted and a reboot is scheduled.
     */
    private static void provision(String target, String currentAdmin, String oldPassword, String newAdmin, String newPassword,
            String prefix, Path helper, Path payload) throws IOException, InterruptedException {
        String staging = ssh(target, currentAdmin, oldPassword, helper, "mktemp -d /tmp/pritalio-oem.XXXXXXXX", null, null, true).strip();
        // The path is later placed unquoted inside shell commands, so only the exact mktemp shape
        // is accepted.
        if (!staging.matches("/tmp/pritalio-oem\\.[A-Za-z0-9]{8}")) {
            throw new IOException("Unexpected remote staging path");
        }
        try {
            ssh(target, currentAdmin, oldPassword, helper, "cat > " + staging + "/payload.zip", payload, null, false);
            // umask 077 makes the password file readable only by the current admin; the password
            // arrives on stdin, not in the command.
            ssh(target, currentAdmin, oldPassword, helper, "umask 077; cat > " + staging + "/admin-password", null, newPassword + "\n", false);
            // sudo -S reads the old password from stdin, -k ignores cached credentials, and -p ''
            // keeps the prompt out of the output. The outer quote wraps the whole script for the
            // remote shell, and the inner quotes protect the admin name and prefix inside it.
            ssh(target, currentAdmin, oldPassword, helper, "sudo -k -S -p '' -- bash -c "
                    + quote("set -eu; command -v apt-get >/dev/null; export DEBIAN_FRONTEND=noninteractive; apt-get update; apt-get install -y unzip; unzip -oq "
                    + staging + "/payload.zip -d " + staging + "; bash " + staging + "/provision.sh "
                    + staging + " " + quote(newAdmin) + " " + quote(prefix)), null, oldPassword + "\n", false);
        } finally {
            try {
                ssh(target, currentAdmin, oldPassword, helper, "rm -rf -- " + staging, null, null, false);
            } catch (IOException cleanupError) {
                System.err.println("Could not clean staging on " + target + ": " + staging);
            }
        }
        // A harmless sudo call that confirms the new login and its sudo rights before the old
        // account is removed.
        ssh(target, newAdmin, newPassword, helper, "sudo -k -S -p '' -- true", null, newPassword + "\n", false);
        ssh(target, newAdmin, newPassword, helper, "sudo -k -S -p '' -- userdel -- " + quote(currentAdmin), null, newPassword + "\n", false);
        // systemd-run delays the reboot by 5 seconds, so this ssh command can return a clean
        // status before the host goes down.
        ssh(target, newAdmin, newPassword, helper, "sudo -k -S -p '' -- systemd-run --on-active=5s systemctl reboot", null, newPassword + "\n", false);
    }

    /**
     * StrictHostKeyChecking=yes needs each host already in known_hosts. Public keys are disabled
     * and ControlPath=none stops connection sharing, so every call authenticates with the given
     * user and password. SSH_ASKPASS_REQUIRE=force makes ssh use the helper even with a terminal
     * attached. A nonzero exit status, from ssh itself or the remote command, becomes an
     * IOException.
     */
    private static String ssh(String host, String user, String password, Path helper, String command, Path input, String stdin, boolean capture)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("ssh", "-T", "-o", "ConnectTimeout=12", "-o", "ServerAliveInterval=15",
                "-o", "ServerAliveCountMax=3", "-o", "StrictHostKeyChecking=yes", "-o", "NumberOfPasswordPrompts=1",
                "-o", "PreferredAuthentications=password,keyboard-interactive", "-o", "PubkeyAuthentication=no",
                "-o", "ControlPath=none", "-l", user, "--", host, command);
        builder.environment().put("SSH_ASKPASS", helper.toString());
        builder.environment().put("SSH_ASKPASS_REQUIRE", "force");
        builder.environment().put("PRITALIO_SSH_PASSWORD", password);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        if (input != null) {
            builder.redirectInput(input.toFile());
        }
        if (!capture) {
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        }
        Process process = builder.start();
        try {
            // When no file is redirected, stdin is a pipe and is always closed, with or without
            // stdin text. This sends end-of-input so remote cat or sudo does not wait forever.
            if (input == null) {
                try (OutputStream remote = process.getOutputStream()) {
                    if (stdin != null) {
                        remote.write(stdin.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            // stdout is read fully before waitFor, so a full pipe cannot block the child.
            String output = capture ? new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
            int status = process.waitFor();
            if (status != 0) {
                throw new IOException("SSH command failed (exit " + status + ").");
            }
            return output;
        } finally {
            // Kills ssh if this method exits early, for example when reading output fails.
            if (process.isAlive()) {
                process.destroy();
            }
        }
    }

    /**
     * POSIX single quoting: each ' becomes '\'' , so "it's" turns into 'it'\''s'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Reverse order puts children before their parents, so each directory is empty when deleted;
     * the root path itself is removed last.
     */
    private static void remove(Path path) throws IOException {
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        }
    }
}
