/*
 * Copies each jar named after the output folder into that folder, renaming every class under
 * com/google/common/ or com/google/thirdparty/ by putting robolectric/guava/ in front. The rename
 * is applied both to the class file's entry name and to every type reference inside every
 * rewritten class, so callers and callees keep matching. main handles the jars one by one, and
 * relocate is the single rule shared by the ASM remapper and the entry-name rename. A jar whose
 * copy is newer than the input is skipped, so a rerun only redoes changed jars.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Test-time build step. The app calls Guava 15 (Stopwatch.elapsedMillis and other members later
 * Guava versions removed) while Robolectric 4.18.1 needs Guava 33. Both live in one class path, so
 * this copies Robolectric's jars and Guava 33 with com.google.common renamed to
 * robolectric.guava.com.google.common; the tests run on those copies next to the app's Guava 15.
 *
 * usage: java -cp asm.jar:asm-commons.jar RelocateGuava.java OUT_DIR JAR...
 */
public class RelocateGuava {

    /**
     * This is an internal name, with slashes rather than dots. For example,
     * com/google/common/base/Stopwatch becomes robolectric/guava/com/google/common/base/Stopwatch.
     */
    private static final String PREFIX = "robolectric/guava/";

    public static void main(String[] args) throws Exception {
        final File outDir = new File(args[0]);
        outDir.mkdirs();
        // ClassRemapper calls map for each internal name it meets in descriptors, signatures,
        // constants and attributes. Names outside the two prefixes come back unchanged.
        final Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String internalName) {
                return relocate(internalName);
            }
        };
        for (int i = 1; i < args.length; i++) {
            final File in = new File(args[i]);
            final File out = new File(outDir, in.getName());
            // A missing output file has lastModified 0, which is never greater, so it is always
            // written.
            if (out.lastModified() > in.lastModified()) {
                continue;
            }
            // This set is reset for each jar. A second entry with an already written name is
            // dropped, because JarOutputStream rejects duplicate names.
            final Set<String> written = new HashSet<String>();
            try (JarFile jar = new JarFile(in);
                 JarOutputStream target = new JarOutputStream(new FileOutputStream(out))) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    final JarEntry entry = entries.nextElement();
                    final String name = entry.getName();
                    // Signature files are dropped because the rewritten classes no longer match
                    // the digests they hold. Directory entries are skipped, since each file entry
                    // carries its full path.
                    if (entry.isDirectory() || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) {
                        continue;
                    }
                    byte[] bytes;
                    try (InputStream stream = jar.getInputStream(entry)) {
                        bytes = stream.readAllBytes();
                    }
                    String newName = name;
                    // Class files under META-INF are copied byte for byte, neither rewritten nor
                    // renamed.
                    if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        // With flag 0, nothing is recomputed. The existing frames and max values
                        // pass through ClassRemapper with only their type names changed.
                        final ClassWriter writer = new ClassWriter(0);
                        new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                        bytes = writer.toByteArray();
                        // An entry name is an internal name plus ".class", so the same rule
                        // renames it. For example, com/google/common/base/Joiner.class becomes
                        // robolectric/guava/com/google/common/base/Joiner.class.
                        newName = relocate(name);
                    }
                    if (written.add(newName)) {
                        target.putNextEntry(new JarEntry(newName));
                        target.write(bytes);
                        target.closeEntry();
                    }
                }
            }
        }
    }

    /**
     * Both prefixes end in a slash, so only those packages and their subpackages match. A name
     * such as com/google/commonx/A stays as it is.
     */
    static String relocate(String internalName) {
        if (internalName.startsWith("com/google/common/") || internalName.startsWith("com/google/thirdparty/")) {
            return PREFIX + internalName;
        }
        return internalName;
    }
}
