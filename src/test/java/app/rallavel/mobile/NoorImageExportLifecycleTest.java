/*
 * Checks the one-shot lifecycle of an export that holds a byte buffer. Only one write may begin.
 * The first of success, failure or destroy settles the outcome, and later attempts return false
 * without running their callback. The buffer is zeroed only once nothing owns it any more.
 */
package app.rallavel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class NoorImageExportLifecycleTest {
    /**
     * The lifecycle is handed this very array, so the tests see wiping as all-zero contents.
     */
    private final byte[] bytes = { 1, 2, 3 };
    private final NoorImageExportLifecycle lifecycle = new NoorImageExportLifecycle(bytes);
    private final AtomicInteger outcomes = new AtomicInteger();

    @Test
    public void settlesOnceWithOneWrite() {
        assertTrue(lifecycle.beginWrite());
        assertFalse(lifecycle.beginWrite());
        assertTrue(lifecycle.succeed(outcomes::incrementAndGet));
        assertFalse(lifecycle.failOrCancel(outcomes::incrementAndGet));
        assertFalse(lifecycle.succeed(outcomes::incrementAndGet));
        assertEquals(1, outcomes.get());
        lifecycle.finishWrite();
        assertArrayEquals(new byte[3], bytes);
        assertFalse(lifecycle.beginWrite());
    }

    @Test
    public void destroyFailsThePendingExportButLeavesTheBytesToTheWrite() {
        assertTrue(lifecycle.beginWrite());
        // Destroy in mid-write runs the failure callback at once but must not zero bytes the write
        // still uses; finishWrite zeroes them afterwards.
        lifecycle.destroy(outcomes::incrementAndGet);
        assertEquals(1, outcomes.get());
        assertTrue(lifecycle.isDestroyed());
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes);
        assertFalse(lifecycle.succeed(outcomes::incrementAndGet));
        lifecycle.finishWrite();
        assertArrayEquals(new byte[3], bytes);
    }

    @Test
    public void destroyWithoutAWriteWipesAndRefusesLaterWork() {
        lifecycle.destroy(outcomes::incrementAndGet);
        assertArrayEquals(new byte[3], bytes);
        assertFalse(lifecycle.beginWrite());
        assertFalse(lifecycle.failOrCancel(outcomes::incrementAndGet));
        assertEquals(1, outcomes.get());
    }

    @Test
    public void cancelAfterSuccessIsIgnoredAndUnownedBytesAreWiped() {
        assertTrue(lifecycle.failOrCancel(outcomes::incrementAndGet));
        assertFalse(lifecycle.succeed(outcomes::incrementAndGet));
        // With no write begun, nothing owns the bytes, so clearing zeroes them.
        lifecycle.clearIfUnowned();
        assertArrayEquals(new byte[3], bytes);
        assertEquals(1, outcomes.get());
    }
}
