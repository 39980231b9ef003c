// Build step run by Maven (antrun, generate-sources): expands each AAR's classes onto the class
// path, copies its resources and packages them with the app's res through Debian's aapt, which
// also writes the library R classes; then Debian's aidl generates the binder interfaces.
// Usage: java build/PrepareAndroid.java <framework-res.apk>
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Every path below is relative to the working directory, so the step must run from the project
 * root; args[0] must be the framework-res.apk, which aapt takes as its include package (-I).
 */
public class PrepareAndroid {
    /**
     * All outputs go under target: the expanded classes, the copied AAR resources, resources.ap_,
     * and the generated R and aidl sources.
     */
    static final Path TARGET = Path.of("target");
    /**
     * These prefixes are matched with startsWith against each AAR's file name; a match sends its
     * jars to test-classes and skips its res and manifest, so it adds no resource folder and no R
     * package.
     */
    static final List<String> TEST_ONLY = List.of("monitor-", "espresso-idling-resource-");

    public static void main(String[] args) throws Exception {
        Path aarDir = TARGET.resolve("aar");
        Path resRoot = TARGET.resolve("aar-res");
        Path rOut = TARGET.resolve("generated-sources/r");
        // Both trees are cleared so that resources or R classes from an AAR removed since the last
        // run are not packaged again; target/aar itself is left as found.
        deleteTree(resRoot);
        deleteTree(rOut);
        Files.createDirectories(rOut);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order of the -S folders and the extra packages from run to run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            // The AAR name becomes its own folder under aar-res, so two libraries' res files never
            // land in one tree.
            String name = aar.getFileName().toString().replace(".aar", "");
            boolean testOnly = TEST_ONLY.stream().anyMatch(name::startsWith);
            Path classes = TARGET.resolve(testOnly ? "test-classes" : "classes");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            expandJar(in, classes);
                        }
                    } else if (n.startsWith("res/") && !testOnly) {
                        // The entry name keeps its res/ prefix, so files land in
                        // aar-res/<name>/res/..., which is the folder checked once the AAR is
                        // done.
                        Path out = resRoot.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        // Only XML is rewritten; images and other binaries are copied byte for
                        // byte.
                        if (n.endsWith(".xml")) fixXml(out);
                    } else if (n.equals("AndroidManifest.xml") && !testOnly) {
                        ZipEntry rtxt = zip.getEntry("R.txt");
                        // A package is listed only when the AAR carries an R.txt with a size other
                        // than zero; a size of -1, meaning unknown, still passes.
                        if (rtxt != null && rtxt.getSize() != 0) {
                            String manifest = new String(zip.getInputStream(e).readAllBytes());
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                            // The first package="..." in the manifest is taken, and a package seen
                            // in an earlier AAR is not added twice.
                            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                        }
                    }
                }
            }
            // Only AARs that produced res entries get an -S folder, so test-only AARs never do.
            if (Files.isDirectory(resRoot.resolve(name).resolve("res"))) {
                resDirs.add(resRoot.resolve(name).resolve("res").toString());
            }
        }
        // framework-res (API 29) lacks android:dataExtractionRules (API 31): aapt gets a copy
        // without it, while Robolectric reads the manifest itself.
        Path manifest = TARGET.resolve("AndroidManifest.xml");
        // Only the copy under target loses the attribute; src/main/AndroidManifest.xml stays as it
        // is.
        Files.writeString(manifest, Files.readString(Path.of("src/main/AndroidManifest.xml"))
                .replaceAll("android:dataExtractionRules=\"[^\"]*\"", ""));
        // --non-constant-id makes the R fields non-final, -m puts each R.java under its package
        // folders inside -J, and -F writes the packaged resources to resources.ap_.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--non-constant-id", "-M", manifest.toString(), "-I", args[0],
                "-F", TARGET.resolve("resources.ap_").toString(), "-m", "-J", rOut.toString(),
                "-S", "src/main/res"));
        // The app's res stays first on the command line, followed by the AAR folders in sorted
        // order.
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        cmd.add("--extra-packages");
        // aapt takes the extra packages as one colon-separated argument and writes an R.java for
        // each, with the same ids as the app's.
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes straight to the build log, and a non-zero exit stops the step before
        // the R classes are patched.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app keeps its own R.java (ids pinned by res/values/public.xml).
        Files.deleteIfExists(rOut.resolve("com/baidu/carlife/xiaomi/R.java"));
        // This must run after aapt, because it edits the R.java files aapt just wrote.
        addLStarIndex(rOut);
        generateAidl();
    }

    /** Debian's aidl writes the Java binder interfaces for src/main/aidl's interface files. */
    static void generateAidl() throws Exception {
        // The aidl output is rebuilt from scratch each run, like the R folder.
        Path out = TARGET.resolve("generated-sources/aidl");
        deleteTree(out);
        List<Path> files;
        try (Stream<Path> s = Files.walk(Path.of("src/main/aidl"))) {
            files = s.filter(p -> p.toString().endsWith(".aidl")).toList();
        }
        for (Path file : files) {
            // Parcelable declarations only name types; interfaces are what aidl turns into Java.
            if (!Files.readString(file).contains("interface ")) continue;
            // The -I root lets an interface import parcelables declared in other files; each
            // interface file gets its own aidl process.
            Process p = new ProcessBuilder("aidl", "--lang=java", "-Isrc/main/aidl", "-o" + out, file.toString())
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("aidl failed on " + file);
        }
    }

    static void expandJar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            // Because && binds tighter than ||, an entry is skipped if it is a directory, or if it
            // is under META-INF/ but neither under META-INF/services/ nor a .kotlin_module.
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // kotlinc finds top-level functions through META-INF/*.kotlin_module.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")
                        && !e.getName().startsWith("META-INF/services/")
                        && !e.getName().endsWith(".kotlin_module")) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // The copy reads only up to the end of the current entry; an entry that already
                // exists, from an earlier jar or AAR, is overwritten.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt (Android 10) reads neither {@code <id name>} nor framework attributes after API 29. */
    static void fixXml(Path file) throws IOException {
        String s = Files.readString(file);
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and every lStar
        // item, attr and attribute is removed.
        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("android:lStar=\"[^\"]*\"", "");
        // The file is written only when a replacement changed it.
        if (!t.equals(s)) Files.writeString(file, t);
    }

    /** androidx.core reads ColorStateListItem_android_lStar: give it the app-namespace lStar's index. */
    static void addLStarIndex(Path rOut) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(rOut)) {
            files = s.filter(p -> p.toString().endsWith("R.java")).toList();
        }
        // Group 2 holds the index, and "final " is optional because --non-constant-id leaves the
        // fields non-final.
        Pattern lStar = Pattern.compile("public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);");
        for (Path f : files) {
            String s = Files.readString(f);
            Matcher m = lStar.matcher(s);
            // Only the first match in a file is used, and a file that already has the alias is
            // left alone, so a rerun adds no duplicate; ColorStateListItem_lStar = 3; gains
            // ColorStateListItem_android_lStar = 3; right after it.
            if (m.find() && !s.contains("ColorStateListItem_android_lStar")) {
                s = s.substring(0, m.end()) + "\n    public static int ColorStateListItem_android_lStar = "
                        + m.group(2) + ";" + s.substring(m.end());
                Files.writeString(f, s);
            }
        }
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse path order puts children before their parents; for example, r/a/R.java sorts
            // after r/a, so it is deleted first and each directory is empty when its turn comes.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
