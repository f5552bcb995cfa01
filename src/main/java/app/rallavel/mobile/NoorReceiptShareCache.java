/*
 * Keeps one receipt share file holding exactly the shared bytes. matches tells whether a cache
 * file already holds them, a read error counting as no match. prepare writes the bytes to a
 * temporary file in the same folder and renames it over the target, so a share never points at a
 * half-written file; on failure the temporary file is deleted and IOException is thrown.
 */
package app.rallavel.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

final class NoorReceiptShareCache {
    private NoorReceiptShareCache() {}
    static boolean matches(File file, byte[] bytes) {
        try { return file.isFile() && file.length() == bytes.length && Arrays.equals(Files.readAllBytes(file.toPath()), bytes); } catch (IOException | RuntimeException error) { return false; }
    }
    static void prepare(File file, byte[] bytes) throws IOException {
        File temporary = File.createTempFile(".share-", ".tmp", file.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
            if (!temporary.renameTo(file)) throw new IOException("cache file could not be replaced");
        } catch (IOException | RuntimeException error) {
            temporary.delete();
            throw error instanceof IOException ? (IOException) error : new IOException(error);
        }
    }
}
