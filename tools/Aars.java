// Build step (run by Maven at initialize, JDK only): Maven puts no AAR on a class path, and Debian's
// aapt has no AAR support. For each target/aar/*.aar this unpacks classes.jar and libs/*.jar into
// target/classes, and its res into target/aar-res; then it copies src/main/assets into
// target/assets, runs aapt over the app's manifest, res and assets with every AAR's res (R for the
// app and for each library package), and compiles those R classes into target/classes.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * aapt's -S list starts with the app's own res, then one overlay per AAR that has res, in sorted
 * file order; aapt takes the first match from left to right, so the app's res wins over an AAR's.
 */
public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the target directory; with no argument this throws before anything is
        // written.
        Path target = Paths.get(args[0]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path resOut = target.resolve("aar-res");
        // Cleared first so res from an AAR dropped since the last run does not stay in the
        // overlay.
        deleteTree(resOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
        Set<String> packages = new TreeSet<>();
        // target/aar must exist: otherwise listFiles gives null and the sort below throws.
        File[] aars = target.resolve("aar").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            // The AAR's file name without .aar, e.g. foo.aar gives foo, keeps each AAR's res in
            // its own subfolder.
            String name = aar.getName().replaceAll("\\.aar$", "");
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Every jar unpacks into the same target/classes, so a class in two jars keeps
                    // the copy unpacked last.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = z.getInputStream(e)) { unpackJar(in, classes); }
                    } else if (n.startsWith("res/")) {
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) b = fixValues(new String(b, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, b);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                        // getEntry is used, so this works whatever the entry order; an AAR without
                        // a non-empty R.txt gets no R class of its own.
                        if (m.find() && z.getEntry("R.txt") != null && z.getEntry("R.txt").getSize() != 0) packages.add(m.group(1));
                    }
                }
            }
            // The entry names keep their res/ prefix, so the overlay root is resOut/name/res.
            if (hasRes) { cmd.add("-S"); cmd.add(resOut.resolve(name).resolve("res").toString()); }
        }
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        // src/main/assets must exist; its files are copied over, but files left in target/assets
        // from earlier runs are not removed.
        try (var s = Files.walk(Paths.get("src/main/assets"))) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // The assets root itself relativizes to an empty path, so it maps onto
                // target/assets.
                Path to = assets.resolve(Paths.get("src/main/assets").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // The TreeSet gives a sorted list with no duplicates, joined with the colon aapt expects.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        List<String> rs = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (var s = Files.walk(gen)) { s.filter(f -> f.toString().endsWith(".java")).forEach(f -> rs.add(f.toString())); }
        // Needs a JDK: on a runtime without a compiler getSystemJavaCompiler gives null.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, rs.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac R failed");
    }

    /** Debian's aapt (API 29) reads neither {@code <id name=..>} nor the attribute android:lStar. */
    static String fixValues(String xml) {
        // Only the self-closing form matches: <id name="a"/> becomes <item type="id" name="a"/>;
        // an empty android:lStar declaration is dropped.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // META-INF entries, versioned class copies among them, and module descriptors are
            // skipped, so only plain classes land in target/classes.
            if (e.isDirectory() || !n.endsWith(".class") || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parent directories; failed deletes are
        // ignored.
        try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
