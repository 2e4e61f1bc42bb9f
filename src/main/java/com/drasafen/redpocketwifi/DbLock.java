package com.drasafen.redpocketwifi;

import java.util.EnumMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per LockType: a thread may take a lock it already holds, and must release it
 * as often as it took it.
 */
public class DbLock {
    private static final EnumMap<LockType, ReentrantLock> locks = new EnumMap<>(LockType.class);

    static {
        for (LockType type : LockType.values())
            locks.put(type, new ReentrantLock());
    }

    /**
     * Waits for the lock; false only when the wait is interrupted.
     */
    public static Boolean acquire(LockType type) {
        try {
            locks.get(type).lockInterruptibly();
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Releasing a lock this thread does not hold does nothing.
     */
    public static void release(LockType type) {
        ReentrantLock lock = locks.get(type);
        if (lock.isHeldByCurrentThread())
            lock.unlock();
    }

    /**
     * Drops every hold the calling thread still has on any lock.
     */
    public static void releaseAll() {
        for (ReentrantLock lock : locks.values())
            while (lock.isHeldByCurrentThread())
                lock.unlock();
    }
}
