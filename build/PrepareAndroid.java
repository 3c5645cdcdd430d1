/*
 * Prepares an Android app so it can be compiled on a plain JVM and tested with Robolectric. main
 * does everything in one pass. It unpacks each library archive and gathers its resource folder,
 * its application children and whether its classes use its R. It then rewrites packaged classes
 * with renamed constant pools. Finally it hands the merged manifest and every resource folder to
 * one aapt run. The Robolectric properties it writes last point at that run's manifest and
 * resource apk, so aapt must succeed before them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (no Android SDK here):
 * unpacks the AARs that Maven copied to target/aars (classes into target/classes, res, assets and
 * manifest beside them), adds the androidx.lifecycle 2.0.0 classes renamed back to android.arch
 * (Support Library 28 links against those names, which Central does not serve), merges the
 * manifests, runs Debian's aapt to make R and the resource apk, and writes Robolectric's config.
 * Usage: java build/PrepareAndroid.java target framework-res.apk
 */
public class PrepareAndroid {
    /**
     * Pairs of {from, to} prefixes, given in both slash form (class-file names) and dot form
     * (strings, signatures in text). renamed applies them in this order, and no replacement
     * produces text that another pair's "from" matches.
     */
    static final String[][] RENAMES = {
            {"androidx/lifecycle/", "android/arch/lifecycle/"}, {"androidx.lifecycle.", "android.arch.lifecycle."},
            {"androidx/arch/core/", "android/arch/core/"}, {"androidx.arch.core.", "android.arch.core."},
            {"androidx/annotation/", "android/support/annotation/"}, {"androidx.annotation.", "android.support.annotation."}};

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path frameworkRes = Path.of(args[1]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path android = Files.createDirectories(target.resolve("android"));
        Path assets = Files.createDirectories(android.resolve("assets"));
        // App assets are copied first, so a library asset with the same relative path later
        // replaces the app's copy, because copyTree overwrites.
        copyTree(Path.of("src/main/assets"), assets);

        TreeSet<String> rPackages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        StringBuilder libApplications = new StringBuilder();
        String appManifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        String appPackage = attribute(appManifest, "package");

        for (Path aar : list(target.resolve("aars"), ".aar")) {
            Path dir = target.resolve("aars").resolve(aar.getFileName().toString().replace(".aar", ""));
            List<byte[]> classBytes = new ArrayList<>();
            unpackAar(aar, dir, classes, classBytes);
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            String pkg = attribute(manifest, "package");
            String rRef = pkg.replace('.', '/') + "/R$";
            // Class bytes are read as Latin-1 so each byte maps to one char. A package like a.b.c
            // is looked for as "a/b/c/R$", which a class naming any R inner class such as R$id
            // contains. Only libraries whose classes do this get an R class through
            // --extra-packages.
            if (classBytes.stream().anyMatch(b -> new String(b, StandardCharsets.ISO_8859_1).contains(rRef)))
                rPackages.add(pkg);
            Path res = dir.resolve("res");
            // An empty or missing res folder is not passed to aapt; the empty suffix makes list
            // return every entry.
            if (Files.isDirectory(res) && list(res, "").size() > 0) resDirs.add(res);
            copyTree(dir.resolve("assets"), assets);
            // Captures the body of a non-self-closing application element; the lookbehind rejects
            // "/>" and DOTALL lets the body span lines. Only the first match is used. A library
            // with a self-closing or missing application element adds nothing.
            Matcher m = Pattern.compile("<application\\b[^>]*(?<!/)>(.*?)</application>", Pattern.DOTALL).matcher(manifest);
            if (m.find()) libApplications.append(m.group(1).replace("${applicationId}", appPackage));
        }
        // The app's own R is generated from the merged manifest's package, so it is dropped from
        // the extra packages.
        rPackages.remove(appPackage);
        for (Path aar : list(target.resolve("test-aars"), ".aar"))
            unpackAar(aar, null, Files.createDirectories(target.resolve("test-classes")), new ArrayList<>());
        // Every file in target/androidx is relocated, whether jar or archive.
        for (Path lib : list(target.resolve("androidx"), "")) relocate(lib, classes);

        Path manifest = android.resolve("AndroidManifest.xml");
        // Only the libraries' application children are merged, inserted just before the app's
        // closing application tag. Other manifest-level elements of the libraries are left out.
        Files.writeString(manifest, appManifest.replace("</application>", libApplications + "</application>"));

        Path rDir = Files.createDirectories(target.resolve("generated-sources/r"));
        // aapt takes the first match among -S folders from left to right, so src/main/res
        // overrides the libraries. The libraries follow in the sorted archive order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString(), "-S", "src/main/res"));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        cmd.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(),
                "--extra-packages", String.join(":", rPackages),
                "--output-text-symbols", android.toString(),
                "-F", android.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log. A non-zero exit aborts before the
        // Robolectric config is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        // Robolectric reads com/android/tools/test_config.properties from the test classpath.
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + manifest + "\n"
                        + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + appPackage + "\n");
    }

    static String attribute(String xml, String name) {
        // The leading \s keeps "package" from matching inside a longer attribute name. Only
        // double-quoted values are found, and the first match wins. For instance, ` package="a.b"`
        // gives "a.b".
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException("no " + name + " attribute");
        return m.group(1);
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing folder is treated as empty, so optional inputs such as test-aars need no
        // check.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // The suffix is tested against the whole path string. Sorting gives a stable order,
            // which fixes both the -S order and which copy wins.
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                // Relativizing against from and resolving against to mirrors the tree, so
                // from/x/y.png lands at to/x/y.png.
                Path dest = to.resolve(from.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Classes of classes.jar and libs/*.jar go to classesOut; res, assets and the manifest to dir. */
    static void unpackAar(Path aar, Path dir, Path classesOut, List<byte[]> classBytes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // readAllBytes reads only the current entry, the inner jar. It is wrapped in
                    // memory and parsed as its own zip.
                    unpackJar(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classesOut, classBytes, false);
                } else if (dir != null && (name.startsWith("res/") || name.startsWith("assets/") || name.equals("AndroidManifest.xml"))) {
                    Path dest = dir.resolve(name);
                    Files.createDirectories(dest.getParent());
                    Files.write(dest, zip.readAllBytes());
                }
            }
        }
    }

    /**
     * classBytes receives every written class, renamed when rename is set, for the caller's R
     * scan. module-info and non-class entries are skipped.
     */
    static void unpackJar(ZipInputStream jar, Path classesOut, List<byte[]> classBytes, boolean rename) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || !name.endsWith(".class") || name.endsWith("module-info.class")) continue;
            byte[] bytes = jar.readAllBytes();
            if (rename) {
                bytes = renameConstants(bytes);
                // The entry path is renamed too, so the file lands under the new package folder to
                // match its rewritten names.
                name = renamed(name);
            }
            classBytes.add(bytes);
            Path dest = classesOut.resolve(name);
            Files.createDirectories(dest.getParent());
            Files.write(dest, bytes);
        }
    }

    static void relocate(Path lib, Path classesOut) throws IOException {
        byte[] bytes = Files.readAllBytes(lib);
        if (lib.toString().endsWith(".jar")) {
            unpackJar(new ZipInputStream(new ByteArrayInputStream(bytes)), classesOut, new ArrayList<>(), true);
            return;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Only classes.jar of an archive is relocated; its libs/ jars are not read here.
                if (e.getName().equals("classes.jar"))
                    unpackJar(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classesOut, new ArrayList<>(), true);
            }
        }
    }

    static String renamed(String s) {
        for (String[] r : RENAMES) s = s.replace(r[0], r[1]);
        return s;
    }

    /** Rewrites the CONSTANT_Utf8 entries of a class file's constant pool; the rest is copied as is. */
    static byte[] renameConstants(byte[] classFile) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // Copies the magic number, then the minor and major version, unchanged.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // constant_pool_count is one more than the number of slots, which are numbered from 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    byte[] utf = new byte[in.readUnsignedShort()];
                    in.readFully(utf);
                    // Latin-1 keeps every byte of the modified UTF-8 as one char. Only the ASCII
                    // prefixes change, and the length is rewritten to match. For example,
                    // "androidx/lifecycle/Observer" becomes "android/arch/lifecycle/Observer",
                    // which is 4 bytes longer.
                    byte[] changed = renamed(new String(utf, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
                    out.writeShort(changed.length);
                    out.write(changed);
                    break;
                // Class, String, MethodType, Module and Package entries hold one 2-byte index.
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                // MethodHandle entries hold a 1-byte kind and a 2-byte index.
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                // Integer, Float, the member refs, NameAndType, Dynamic and InvokeDynamic entries
                // are 4 bytes.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    // Long and Double entries take two pool slots, so the index skips one.
                    i++;
                    break;
                default:
                    // An unknown tag has an unknown size, so parsing cannot continue.
                    throw new IOException("unknown constant tag " + tag);
            }
        }
        // Nothing after the pool refers to byte offsets inside it, and indices are unchanged, so
        // the rest is copied byte for byte.
        in.transferTo(out);
        return buffer.toByteArray();
    }
}
