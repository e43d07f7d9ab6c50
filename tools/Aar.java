// Build step, run by the pom as `java tools/Aar.java <aarDir> <classes> <testClasses> <manifest> <res> <framework-res.apk> <out.apk> <genR>`.
// Unpacks each AAR's classes.jar and libs/*.jar (aarDir/main into classes, the test-only ones of aarDir/test into testClasses),
// keeping META-INF/*.kotlin_module and merging META-INF/services; then runs Debian's aapt on the app's
// res plus the res of every AAR whose R.txt is not empty, and puts only those AARs' R.java into genR
// (the app's own R is the committed one).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aar {
    public static void main(String[] a) throws Exception {
        Path aars = Path.of(a[0]), classes = Path.of(a[1]), testClasses = Path.of(a[2]);
        Path manifest = Path.of(a[3]), res = Path.of(a[4]), apk = Path.of(a[6]), genR = Path.of(a[7]);
        Path resOut = aars.resolve("res");
        List<String> packages = new ArrayList<>(), resDirs = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path aar : ds) {
                    if (scope.equals("test") && Files.exists(aars.resolve("main").resolve(aar.getFileName()))) continue;
                    String pkg = unpack(aar, scope.equals("main") ? classes : testClasses, resOut.resolve(name(aar)));
                    if (pkg != null) { packages.add(pkg); resDirs.add(resOut.resolve(name(aar)).toString()); }
                }
            }
        }
        Collections.sort(packages);
        Collections.sort(resDirs);

        Path scratch = aars.resolve("r-scratch");
        clean(scratch); clean(genR);
        Files.createDirectories(scratch); Files.createDirectories(genR); Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", a[5], "-F", apk.toString(), "-J", scratch.toString()));
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        Path assets = manifest.resolveSibling("assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
        for (String p : packages) {
            Path rel = Path.of(p.replace('.', '/'), "R.java");
            Files.createDirectories(genR.resolve(rel).getParent());
            // android:lStar was dropped from the styleable; its index reads the unset app lStar instead.
            String r = Files.readString(scratch.resolve(rel)).replace("public static final int[] ColorStateListItem = {",
                    "public static final int ColorStateListItem_android_lStar = R.styleable.ColorStateListItem_lStar;\n"
                    + "        public static final int[] ColorStateListItem = {");
            Files.writeString(genR.resolve(rel), r);
        }
    }

    static String name(Path aar) {
        String n = aar.getFileName().toString();
        return n.substring(0, n.length() - 4);
    }

    /** Unpacks the jars of one AAR; returns its package when its R.txt lists resources (its res then lands in resDir). */
    static String unpack(Path aar, Path into, Path resDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, into); }
                }
            }
            ZipEntry rtxt = zip.getEntry("R.txt");
            if (rtxt == null || rtxt.getSize() == 0) return null;
            clean(resDir);
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                Path out = resDir.resolve(e.getName().substring(4));
                Files.createDirectories(out.getParent());
                byte[] b = zip.getInputStream(e).readAllBytes();
                if (e.getName().matches("res/values[^/]*/[^/]+\\.xml")) b = rewrite(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                Files.write(out, b);
            }
            String m = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
            if (!pm.find()) throw new IllegalStateException("no package in " + aar);
            return pm.group(1);
        }
    }

    /** aapt v1 forms: aapt2's <id name=x/> becomes an id item; android:lStar (API 31) is unknown to Debian's framework-res. */
    static String rewrite(String xml) {
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
    }

    static void unjar(InputStream in, Path into) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path out = into.resolve(n);
            Files.createDirectories(out.getParent());
            byte[] b = z.readAllBytes();
            if (n.startsWith("META-INF/services/") && Files.exists(out)) {
                LinkedHashSet<String> lines = new LinkedHashSet<>(Files.readAllLines(out));
                lines.addAll(Arrays.asList(new String(b, StandardCharsets.UTF_8).split("\\R")));
                lines.remove("");
                Files.write(out, lines);
            } else {
                Files.write(out, b);
            }
        }
    }

    static void clean(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
