/*
 * Unpacks Android AAR archives into a plain class folder and, optionally, a resource tree. main
 * cuts the arguments at each "--" into groups that unpack handles one after another. Within a
 * group the AARs are visited in sorted path order, and every write replaces an existing file, so
 * when two jars hold the same class path, the copy from the later AAR is kept.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run with the JDK's source launcher (no compile step):
 *   java tools/AarUnpack.java AAR_DIR CLASSES_OUT [RES_OUT] [-- AAR_DIR CLASSES_OUT [RES_OUT]]...
 * For every *.aar under AAR_DIR (as copied there by dependency:copy-dependencies):
 *  - the classes of classes.jar and libs/*.jar go into CLASSES_OUT (META-INF skipped);
 *  - with RES_OUT: res/, AndroidManifest.xml and R.txt go to RES_OUT/NAME/, and
 *    RES_OUT/packages.txt gets the ':'-joined manifest packages of the AARs that have res/
 *    (for aapt2 link --extra-packages).
 * maven-dependency-plugin cannot unpack .aar files itself ("No such archiver: 'aar'").
 */
public class AarUnpack {
    /**
     * The manifest is matched as UTF-8 text, not parsed as XML, and only the first package="..."
     * in the text is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        // For example, "a b -- c d e" gives unpack([a, b]) and then unpack([c, d, e]).
        List<String> group = new ArrayList<>();
        for (String a : args) {
            if (a.equals("--")) {
                unpack(group);
                group.clear();
            } else {
                group.add(a);
            }
        }
        // The last group has no "--" after it, so it is handled here, after the loop.
        unpack(group);
    }

    private static void unpack(List<String> args) throws IOException {
        // A leading, trailing or doubled "--" gives an empty group, which is skipped. A group
        // needs at least AAR_DIR and CLASSES_OUT; a lone argument makes args.get(1) throw.
        if (args.isEmpty()) {
            return;
        }
        Path aarDir = Paths.get(args.get(0));
        Path classesOut = Paths.get(args.get(1));
        Path resOut = args.size() > 2 ? Paths.get(args.get(2)) : null;
        List<Path> aars = new ArrayList<>();
        // A missing AAR_DIR gives zero AARs, yet packages.txt is still written (empty) and the
        // summary line is still printed.
        if (Files.isDirectory(aarDir)) {
            try (Stream<Path> s = Files.walk(aarDir)) {
                // Sorting fixes the order of packages.txt and which AAR's copy of a shared file is
                // kept.
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            // Only a trailing ".aar" is removed. AARs with the same file name in different
            // sub-folders share one RES_OUT/NAME folder.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                            extractJar(jar, classesOut);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            // pkg is null when the manifest has no package attribute, and that AAR
                            // then adds nothing to packages.txt.
                            pkg = m.find() ? m.group(1) : null;
                        }
                    }
                    // The manifest is both read above and copied here. Only res/ entries set
                    // hasRes, so an AAR that has a manifest or R.txt but no res/ files adds no
                    // package.
                    if (resOut != null && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                        hasRes |= n.startsWith("res/");
                        copy(zip.getInputStream(e), resOut.resolve(name).resolve(n));
                    }
                }
            }
            // androidx.lifecycle.runtime and androidx.cardview have a hand-written R in src/main/java
            if (hasRes && pkg != null && !pkg.equals("androidx.lifecycle.runtime") && !pkg.equals("androidx.cardview")) {
                packages.add(pkg);
            }
        }
        // Each group rewrites packages.txt, so groups that share one RES_OUT keep only the last
        // group's list, for example "a.b:c.d".
        if (resOut != null) {
            Files.createDirectories(resOut);
            Files.writeString(resOut.resolve("packages.txt"), String.join(":", packages));
        }
        System.out.println("AarUnpack: " + aars.size() + " AARs from " + aarDir + " -> " + classesOut);
    }

    private static void extractJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // No jar's META-INF files reach CLASSES_OUT.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                continue;
            }
            // An entry whose path leads outside out, such as "../x.class", is refused with an
            // IOException that ends the whole run.
            Path target = out.resolve(e.getName()).normalize();
            if (!target.startsWith(out.normalize())) {
                throw new IOException("bad entry " + e.getName());
            }
            Files.createDirectories(target.getParent());
            // Files.copy reads the stream only to the end of the current entry, so the loop can go
            // on to the next one.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        // copy owns the stream it is given and closes it once the file is written.
        try (in) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
