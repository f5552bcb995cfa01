/*
 * Guards a single image buffer through one write and one outcome. All methods lock on the
 * instance. beginWrite claims the only write slot, and succeed or failOrCancel settle the result
 * once, running their callback under the lock. destroy settles as failure and zeroes the bytes
 * unless a write still holds them; in that case finishWrite zeroes them.
 */
package app.rallavel.mobile;

import java.util.Arrays;

final class NoorImageExportLifecycle {
    private final byte[] bytes;
    private boolean destroyed, settled, writing;
    NoorImageExportLifecycle(byte[] bytes) { this.bytes = bytes; }
    synchronized boolean beginWrite() { if (destroyed || settled || writing) return false; writing = true; return true; }
    synchronized boolean isDestroyed() { return destroyed; }
    /**
     * succeed is refused after destroy, but failOrCancel is not, so destroy can still settle a
     * pending export.
     */
    synchronized boolean succeed(Runnable action) { if (destroyed || settled) return false; settled = true; action.run(); return true; }
    synchronized boolean failOrCancel(Runnable action) { if (settled) return false; settled = true; action.run(); return true; }
    // The buffer is wiped only when no write still owns it.
    synchronized void clearIfUnowned() { if (!writing) Arrays.fill(bytes, (byte) 0); }
    synchronized void finishWrite() { writing = false; Arrays.fill(bytes, (byte) 0); }
    synchronized void destroy(Runnable action) { destroyed = true; failOrCancel(action); clearIfUnowned(); }
}
