/*
 * Checks the share cache file helpers. matches compares a file's existence, kind and full contents
 * with a byte array. prepare rewrites a file whole, leaving no temporary file behind whether the
 * write succeeds or throws.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class NoorReceiptShareCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void matchesOnlyARegularFileWithExactlyTheseBytes() throws Exception {
        File file = new File(folder.getRoot(), "a.png");
        // A file that does not exist fails to match, even against empty bytes.
        assertFalse(NoorReceiptShareCache.matches(file, new byte[0]));
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        assertTrue(NoorReceiptShareCache.matches(file, new byte[] { 1, 2, 3 }));
        assertFalse(NoorReceiptShareCache.matches(file, new byte[] { 1, 2, 4 }));
        assertFalse(NoorReceiptShareCache.matches(file, new byte[] { 1, 2 }));
        // A directory never matches, even against empty bytes.
        assertFalse(NoorReceiptShareCache.matches(folder.newFolder("dir.png"), new byte[0]));
    }

    @Test
    public void prepareReplacesTheFileWholeAndLeavesNoTemporaryFile() throws Exception {
        File file = new File(folder.getRoot(), "a.png");
        Files.write(file.toPath(), new byte[] { 9, 9, 9, 9, 9 });
        NoorReceiptShareCache.prepare(file, new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(file.toPath()));
        // The target is the only entry left in the folder, so no temporary file remains beside it.
        assertEquals(1, folder.getRoot().list().length);
    }

    @Test
    public void failedPrepareThrowsAndDeletesItsTemporaryFile() throws Exception {
        File target = folder.newFolder("taken.png");
        // A non-empty folder under the target name makes the replace fail, and the count of one
        // afterwards shows the temporary file was deleted.
        new File(target, "inside").createNewFile();
        try {
            NoorReceiptShareCache.prepare(target, new byte[] { 1 });
            fail("replaced a folder");
        } catch (IOException expected) {
            assertEquals(1, folder.getRoot().list().length);
        }
    }
}
