/*
 * main runs its steps in an order that the static state requires. loadFrameworkAttrs fills
 * frameworkAttrs before any AAR is unpacked, because the res rewrites filter against it. Unpacking
 * the main AARs fills readFields through collectRFields. aapt then writes R.java and R.txt, and
 * checkFields compares readFields with R.txt. base and target are set once from the arguments, and
 * any failure ends the run with an exception.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's Android step, run by exec-maven-plugin in generate-sources (JDK only):
 * unzips the classes of every AAR onto the class path (test AARs onto the test class path),
 * copies each AAR's res/ in a form Debian's aapt v1 (API 29 framework) accepts, runs aapt over
 * the project's res/ and theirs, writes the R classes (the app's, and one per library or extra
 * SDK package whose nested classes extend the app's), checks that every R field the AARs read
 * exists, and writes Robolectric's test_config.properties.
 *
 * Usage: java BuildHelper.java BASEDIR TARGETDIR
 */
public class BuildHelper {
    /**
     * The package aapt generates R for; main drops it from the library set, so no subclass R is
     * written for it.
     */
    static final String APP_PACKAGE = "cloud.ixmerio.sdk";
    /**
     * These packages get an R class even when no AAR declares them.
     */
    static final List<String> EXTRA_R_PACKAGES = List.of(
            "cloud.ixmerio.sdk.common", "cloud.ixmerio.sdk.editor", "cloud.ixmerio.sdk.shorts", "cloud.ixmerio.sdk.webrtc");
    /**
     * Passed to aapt as the -I include and dumped for its attr names.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    static Path base, target;
    /**
     * Names of the framework's android:attr entries; filled once, before any res rewrite reads it.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /** R fields read by AAR bytecode: "type/name" -> first reader. */
    static Map<String, String> readFields = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory holding AndroidManifest.xml, res and assets; args[1] is
        // the output directory that holds the AAR list files.
        base = Path.of(args[0]).toAbsolutePath();
        target = Path.of(args[1]).toAbsolutePath();
        List<Path> mainAars = readList(target.resolve("aar-main.txt"));
        List<Path> testAars = readList(target.resolve("aar-test.txt"));
        // An AAR listed in both lists counts as main only, so its classes go to classes and its R
        // reads are checked.
        testAars.removeAll(mainAars);

        loadFrameworkAttrs();
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path aarRes = target.resolve("aar-res");
        // aar-res is rebuilt on every run, so res from an AAR that is no longer listed never
        // reaches aapt.
        deleteTree(aarRes);
        Files.createDirectories(aarRes);

        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>(EXTRA_R_PACKAGES);
        for (Path aar : mainAars) {
            String pkg = unpackAar(aar, classes, aarRes, resDirs, true);
            if (pkg != null) libPackages.add(pkg);
        }
        // Test AARs are unpacked with check false, so their R reads are not collected.
        for (Path aar : testAars) {
            String pkg = unpackAar(aar, testClasses, aarRes, resDirs, false);
            if (pkg != null) libPackages.add(pkg);
        }
        // The app package already has aapt's own R, so it gets no generated subclass version.
        libPackages.remove(APP_PACKAGE);

        Path genR = target.resolve("generated-sources/r");
        deleteTree(genR);
        Files.createDirectories(genR);
        Path symbols = Files.createDirectories(target.resolve("aapt"));
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("AndroidManifest.xml");

        // -m creates package directories under -J, and --output-text-symbols writes the R.txt that
        // checkFields reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", genR.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        Path appRes = base.resolve("res");
        // The project's res is passed first, ahead of each AAR's rewritten res directory.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        run(cmd);

        Path rJava = genR.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Dropping final from R and its nested classes lets the generated library R classes extend
        // them.
        String r = Files.readString(rJava)
                .replace("public final class R {", "public class R {")
                .replace("public static final class ", "public static class ");
        Files.writeString(rJava, r);
        List<String> types = new ArrayList<>();
        // Collects each nested type name from the rewritten source, in file order.
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) types.add(m.group(1));
        for (String pkg : libPackages) {
            // Each library R mirrors every type as an empty subclass, so a read such as
            // pkg.R.string.x finds the app's static field through inheritance; with the types attr
            // and id, the file holds two one-line classes.
            StringBuilder sb = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
            for (String t : types)
                sb.append("    public static final class ").append(t).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(t).append(" {}\n");
            sb.append("}\n");
            Path out = genR.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
        // Runs only after aapt has written R.txt, and throws if any collected field is absent.
        checkFields(symbols.resolve("R.txt"));

        // Put on the test class path for Robolectric, pointing at the manifest, the packaged
        // resources and the app package.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Reached only when checkFields did not throw, which is why the message can say all fields
        // are present.
        System.out.println("BuildHelper: " + mainAars.size() + " AARs, " + testAars.size() + " test AARs, "
                + libPackages.size() + " R packages, " + readFields.size() + " R fields read by AARs, all present");
    }

    /**
     * The file holds paths joined by the platform path separator; a missing or blank file gives an
     * empty mutable list, which main's removeAll needs.
     */
    static List<Path> readList(Path f) throws IOException {
        if (!Files.exists(f)) return new ArrayList<>();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return new ArrayList<>();
        return Arrays.stream(s.split(File.pathSeparator)).map(Path::of).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Keeps the attr name from each line of aapt's dump that contains spec resource, with stderr
     * merged into the same stream.
     */
    static void loadFrameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("android:attr/(\\w+)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.contains("spec resource")) continue;
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
        // An empty set would make the rewrites remove every android attribute, so the build stops
        // here instead.
        if (frameworkAttrs.isEmpty()) throw new IllegalStateException("no framework attrs read from " + FRAMEWORK);
    }

    /** Unzips the AAR's jars into classesDir and its res/ (rewritten) into aarRes; returns its package. */
    static String unpackAar(Path aar, Path classesDir, Path aarRes, List<Path> resDirs, boolean check) throws IOException {
        // The AAR's file name without .aar names its res output directory and starts the reader
        // label of each collected field.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        String pkg = null;
        Path resOut = aarRes.resolve(name).resolve("res");
        Map<String, byte[]> resFiles = new TreeMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ unpack into the same classes directory; a
                // later file with the same path overwrites the earlier one.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classesDir, name, check); }
                } else if (n.equals("AndroidManifest.xml")) {
                    String mf = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    // The first package attribute in the manifest is taken as the AAR's package;
                    // without one the method returns null and no R class is written for it.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(mf);
                    if (m.find()) pkg = m.group(1);
                } else if (n.startsWith("res/")) {
                    // Keys drop the res/ prefix, as in values/values.xml, and the TreeMap keeps
                    // them sorted.
                    resFiles.put(n.substring(4), zip.getInputStream(e).readAllBytes());
                }
            }
        }
        // An AAR without res adds no -S directory.
        if (!resFiles.isEmpty()) {
            writeRes(resFiles, resOut);
            resDirs.add(resOut);
        }
        return pkg;
    }

    static void unzipJar(InputStream jar, Path classesDir, String aarName, boolean check) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            // The Kotlin module files stay: without them kotlinc does not find top-level functions
            // whose file facade is renamed (@file:JvmName), e.g. lifecycle's findViewTreeLifecycleOwner.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            byte[] data = zin.readAllBytes();
            Path out = classesDir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, data);
            // Only .class files of checked AARs are scanned; the label reads as
            // aarName:path/of/Class.class.
            if (check && e.getName().endsWith(".class")) collectRFields(data, aarName + ":" + e.getName());
        }
    }

    // ---- res rewrites for aapt v1 against the API 29 framework ----

    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:$|-)");
    /**
     * Captures a macro's name and its text body; a body that contains a tag does not match.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"(\\w+)\">([^<]*)</macro>");
    static final Pattern ANDROID_ATTR_USE = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * DOTALL lets an item's value span lines, and the lazy .*? stops at the first </item>.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:(\\w+)\"\\s*(?:/>|>.*?</item>)", Pattern.DOTALL);
    /**
     * Groups 1 and 3 are the other attributes around name, and group 4 keeps a self-closing slash.
     */
    static final Pattern ATTR_DECL = Pattern.compile("<attr ([^>]*?)name=\"android:(\\w+)\"([^>]*?)(/?)>");
    /**
     * Matches a dimen whose value ends in %, which rewriteValues turns into a fraction item.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"(\\w+)\">([^<]*%)</dimen>");

    /**
     * Two passes: the first gathers the macros of every values folder, so a macro defined in one
     * file is expanded in all of them, and the second writes each file.
     */
    static void writeRes(Map<String, byte[]> files, Path out) throws IOException {
        Map<String, String> macros = new HashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (!f.getKey().startsWith("values")) continue;
            Matcher m = MACRO.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String path = f.getKey();
            // dir is the qualifier folder, as in values-v31 taken from values-v31/values.xml.
            String dir = path.substring(0, path.indexOf('/'));
            Matcher v = VERSION_QUALIFIER.matcher(dir);
            // Folders with a version qualifier of 30 or more are skipped: values-v31 is dropped,
            // while values-night-v29 and drawable are kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            byte[] data = f.getValue();
            // Non-XML files, such as images, are copied unchanged.
            if (path.endsWith(".xml")) {
                String s = new String(data, StandardCharsets.UTF_8);
                // A macro reference is replaced only where a quote or a tag follows it, that is at
                // the end of an attribute value or a text node.
                for (Map.Entry<String, String> mac : macros.entrySet())
                    s = s.replace("@macro/" + mac.getKey() + "\"", mac.getValue() + "\"")
                         .replace("@macro/" + mac.getKey() + "<", mac.getValue() + "<");
                if (dir.startsWith("values")) s = rewriteValues(s);
                else s = rewriteXml(s, dir.startsWith("layout"));
                data = s.getBytes(StandardCharsets.UTF_8);
            }
            Path p = out.resolve(path);
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        }
    }

    /**
     * Macros are removed because writeRes has already expanded them. Then id tags become id items
     * and lose any body text, percent dimens become fractions, and attr declarations and style
     * items are filtered against frameworkAttrs.
     */
    static String rewriteValues(String s) {
        s = MACRO.matcher(s).replaceAll("");
        s = s.replaceAll("<id name=\"(\\w+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"(\\w+)\">([^<]*)</id>", "<item type=\"id\" name=\"$1\"/>");
        s = PERCENT_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        s = replace(ATTR_DECL, s, m -> {
            // format is stripped from the declaration; for an attr the framework knows, the
            // remaining attributes are kept as they were.
            String attr = m.group(2), rest = (m.group(1) + m.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
            if (frameworkAttrs.contains(attr))
                return "<attr name=\"android:" + attr + "\"" + rest + m.group(4) + ">";
            // A framework attr that API 29 lacks becomes a local attr of the same R field name.
            return "<attr name=\"android_" + attr + "\" format=\"float|integer|boolean|color|dimension|reference|string\"" + rest + m.group(4) + ">";
        });
        // A style item that sets an android attr the framework lacks is removed whole.
        s = replace(STYLE_ITEM, s, m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
        return s;
    }

    static String rewriteXml(String s, boolean layout) {
        // Any android: attribute the framework lacks is removed together with the whitespace
        // before it.
        s = replace(ANDROID_ATTR_USE, s, m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
        // In layouts a plain @id/ reference becomes @+id/, so aapt defines the id instead of
        // requiring it elsewhere.
        if (layout) s = s.replace("\"@id/", "\"@+id/");
        return s;
    }

    interface Rep { String apply(Matcher m); }

    /**
     * quoteReplacement keeps $ and backslashes in the replacement literal, and an empty result
     * deletes the match.
     */
    static String replace(Pattern p, String s, Rep rep) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(rep.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- R field check ----

    static void collectRFields(byte[] c, String where) {
        // Reads only the constant pool: the magic number, the two version shorts it skips, the
        // pool count, then each entry by its tag.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        try {
            if (in.readInt() != 0xCAFEBABE) return;
            in.readUnsignedShort(); in.readUnsignedShort();
            int n = in.readUnsignedShort();
            String[] utf = new String[n];
            int[] classIdx = new int[n];
            int[][] refs = new int[n][];
            int[][] nat = new int[n][];
            // Slot 0 is unused, so with pool count n the entries run from 1 to n-1.
            for (int i = 1; i < n; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1 -> utf[i] = in.readUTF();
                    case 3, 4 -> in.readInt();
                    // Long and double entries take two slots, hence the extra i++.
                    case 5, 6 -> { in.readLong(); i++; }
                    case 7 -> classIdx[i] = in.readUnsignedShort();
                    case 8, 16, 19, 20 -> in.readUnsignedShort();
                    // Only Fieldref entries are kept, as a class index and a name-and-type index.
                    case 9 -> refs[i] = new int[]{in.readUnsignedShort(), in.readUnsignedShort()};
                    // These tags hold two shorts, skipped together as one int.
                    case 10, 11, 17, 18 -> in.readInt();
                    case 12 -> nat[i] = new int[]{in.readUnsignedShort(), in.readUnsignedShort()};
                    case 15 -> { in.readUnsignedByte(); in.readUnsignedShort(); }
                    // An unknown tag leaves the entry sizes unknown, so the scan stops and nothing
                    // from this class is recorded.
                    default -> { return; }
                }
            }
            for (int i = 1; i < n; i++) {
                if (refs[i] == null) continue;
                String owner = utf[classIdx[refs[i][0]]];
                // The owner must end in /R$type and not sit under android/; a/b/R$string gives the
                // type string.
                Matcher m = Pattern.compile("^(?!android/).*/R\\$(\\w+)$").matcher(owner);
                if (!m.find()) continue;
                // The name half of the NameAndType entry is the field name, and putIfAbsent keeps
                // the first reader found.
                String field = utf[nat[refs[i][1]][0]];
                readFields.putIfAbsent(m.group(1) + "/" + field, where);
            }
        } catch (IOException | RuntimeException e) {
            // not a class file we can read; nothing to check
        }
    }

    /**
     * Each R.txt line starts with a Java type, the R type and the field name, so parts 1 and 2
     * form the same type/name key that collectRFields records.
     */
    static void checkFields(Path rTxt) throws IOException {
        Set<String> have = new HashSet<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ");
            if (p.length >= 3) have.add(p[1] + "/" + p[2]);
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> e : readFields.entrySet())
            if (!have.contains(e.getKey())) missing.add(e.getKey() + " (read by " + e.getValue() + ")");
        // Every missing field is printed before the single exception is thrown.
        if (!missing.isEmpty()) {
            missing.forEach(x -> System.err.println("missing R field: " + x));
            throw new IllegalStateException(missing.size() + " R fields read by AARs are missing from R.txt");
        }
    }

    // ---- utilities ----

    static void run(List<String> cmd) throws Exception {
        // inheritIO shows aapt's output directly, and a nonzero exit fails the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + ")");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before the directories that hold them.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }
}
