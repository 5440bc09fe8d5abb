/*
 * Takes a shared lock over the whole lock file, with nested calls sharing one OS lock by counting
 * them. Only the first call opens the file and channel and locks the full range in shared mode.
 * Later calls just increment the inherited count. Interrupt-related failures are retried, and the
 * thread's interrupt flag is set again once the lock is held.
 */
package org.briteria.crypt;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;

import org.briteria.framework.AppRuntimeException;

class ReadLocker extends ProcessLocker {

    protected ReadLocker(String folder) throws AppRuntimeException{
        super(folder);
    }

    /**
     * Blocks until the shared lock is obtained, retrying after
     * interruptions at most three times.
     *
     */
    @Override
    public synchronized void lock2() throws AppRuntimeException {
        boolean ret = false;
        boolean interrupted = false;
        int interruptCount = 0;
        do {
            // ret is true only after a failed attempt, so the fourth retry pushes the count to 4
            // and aborts.
            if (ret && (++interruptCount > 3))
                throw new AppRuntimeException("Error: Too many interruptions");

            ret = true;
            try {
                if (lockCount == 0) {
                    randomFile = new RandomAccessFile(lockFile, "rw");
                    channel = randomFile.getChannel();
                    fileLock = channel.lock(0L, Long.MAX_VALUE, true);
                }
                lockCount++;
                ret = false;
            } catch (OverlappingFileLockException ex) {
                throw new AppRuntimeException("Another thread has locked. lock = " + lockInfo);
            } catch (FileNotFoundException ex) {
                throw new AppRuntimeException("FileNotFound");
            } catch (Exception ex) {
                if (!((ex instanceof ClosedByInterruptException) ||
                        (ex instanceof ClosedChannelException) ||
                        (ex instanceof InterruptedException) ||
                        (ex instanceof FileLockInterruptionException))) {
                    throw new AppRuntimeException("Lock error : " + ex.getMessage(), ex);
                }
                // Clearing the interrupt flag lets the next attempt block again, and its value is
                // kept so it can be raised again at the end.
                interrupted = Thread.interrupted();
            }
        } while (ret);

        if (interrupted)
            Thread.currentThread().interrupt();
    }

}
