package org.briteria.crypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import org.briteria.framework.AppProperties;
import org.briteria.framework.AppRuntimeException;

/**
 * 进程锁。<br>
 * An exclusive lock on the file of this name in the lock folder (crypt_lock_dir, else the
 * application home folder). Locks nest: the first lock takes the file lock, the matching last
 * unlock releases it. Threads of one process share a locker, so callers also take a thread lock.
 */
public class ProcessLocker {
    /**
     * There is one entry per name, and entries are never removed, so a locker lasts as long as the
     * process.
     */
    private static final Map<String, ProcessLocker> lockers = new HashMap<String, ProcessLocker>();

    private final String name;
    protected File lockFile;
    protected String lockInfo;
    protected RandomAccessFile randomFile = null;
    protected FileChannel channel = null;
    protected FileLock fileLock = null;
    protected int lockCount = 0;

    protected ProcessLocker(String name) throws AppRuntimeException {
        if (name == null || name.isEmpty()) {
            throw new AppRuntimeException("Param error: lock name is empty");
        }
        this.name = name;
        locate();
    }

    /**
     * One locker per name in a process, since a process cannot lock one file twice.
     */
    public static synchronized ProcessLocker getInstance(String name) {
        ProcessLocker locker = lockers.get(name);
        if (locker == null) {
            locker = new ProcessLocker(name);
            lockers.put(name, locker);
        }
        return locker;
    }

    /**
     * 创建锁文件
     */
    public synchronized ProcessLocker open() {
        // The path is worked out again on each open, so a changed crypt_lock_dir or home folder
        // takes effect on the next first lock.
        locate();
        EncryptHelper.createFile(lockFile);
        return this;
    }

    public void lock() throws AppRuntimeException {
        lock2();
    }

    /**
     * Blocks until the exclusive lock is obtained, retrying after interruptions at most three
     * times.
     */
    public synchronized void lock2() throws AppRuntimeException {
        boolean retry = false;
        boolean interrupted = false;
        int interruptCount = 0;
        do {
            // The first pass is not a retry. Three retries after interruptions are allowed, and
            // the pass after a fourth interruption throws.
            if (retry && (++interruptCount > 3)) {
                throw new AppRuntimeException("Error: Too many interruptions");
            }
            retry = true;
            try {
                // Only the outermost lock touches the file. Nested calls just raise the count.
                if (lockCount == 0) {
                    // The lock folder may have changed with the application home path.
                    open();
                    randomFile = new RandomAccessFile(lockFile, "rw");
                    channel = randomFile.getChannel();
                    fileLock = channel.lock();
                }
                lockCount++;
                // The count is raised only once the file lock is held, so a failed attempt leaves
                // lockCount unchanged.
                retry = false;
            } catch (OverlappingFileLockException ex) {
                throw new AppRuntimeException("Another thread has locked. lock = " + lockInfo);
            } catch (FileNotFoundException ex) {
                throw new AppRuntimeException("FileNotFound");
            } catch (ClosedChannelException | FileLockInterruptionException ex) {
                // Interrupted while waiting (ClosedByInterruptException is a ClosedChannelException).
                EncryptHelper.close(channel, randomFile);
                // Clearing the interrupt flag lets the retry block again. The flag is set again
                // after the loop.
                interrupted = Thread.interrupted();
            } catch (IOException ex) {
                EncryptHelper.close(channel, randomFile);
                throw new AppRuntimeException("Lock error : " + ex.getMessage(), ex);
            }
        } while (retry);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 释放进程锁；null 被跳过。
     */
    public static void unlock(ProcessLocker... lockers) {
        if (lockers == null) {
            return;
        }
        for (ProcessLocker locker : lockers) {
            if (locker != null) {
                locker.release();
            }
        }
    }

    private synchronized void release() {
        // Unlocking an unlocked locker does nothing. Only the unlock that matches the first lock
        // releases the file.
        if (lockCount == 0 || --lockCount > 0) {
            return;
        }
        try {
            if (fileLock != null) {
                // A failed release is only printed. The channel and file are still closed, which
                // also frees the lock.
                fileLock.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            EncryptHelper.close(channel, randomFile);
            fileLock = null;
            channel = null;
            randomFile = null;
        }
    }

    private void locate() {
        String dir = AppProperties.get("crypt_lock_dir");
        // An empty crypt_lock_dir counts as unset.
        lockFile = (dir == null || dir.isEmpty()) ? Util.homeFile(name) : new File(dir, name);
        lockInfo = lockFile.getPath();
    }
}
