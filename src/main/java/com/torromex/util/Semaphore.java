package com.torromex.util;

/**
 * Semaphore enables synchronous access to shared resource.
 *   
 */
public class Semaphore {
    boolean m_lock = false;

    int m_readCount = 0;

    public Semaphore() {
    }

    public Semaphore(boolean locked) {
        m_lock = locked;
    }

    /**
     * Waits until no writer holds the lock and no read permits are outstanding.
     */
    public synchronized void lock() throws InterruptedException {
        while (m_lock || m_readCount > 0)
            wait();
        m_lock = true;
    }

    public synchronized void unlock() {
        m_lock = false;
        notifyAll();
    }

    public synchronized void waitReadSemaphore() throws InterruptedException {
        while (m_lock)
            wait();
        m_readCount++;
    }

    /**
     * Waits while the lock is held, for at most max_second seconds, then takes a read permit.
     * 
     * @param max_second
     * @throws InterruptedException
     */
    public synchronized void waitReadSemaphore(long max_second) throws InterruptedException {
        // After the deadline the read permit is taken even if the lock is still held. A max_second
        // of zero or less skips waiting.
        long left, end = System.currentTimeMillis() + max_second * 1000;
        while (m_lock && (left = end - System.currentTimeMillis()) > 0)
            wait(left);
        m_readCount++;
    }

    public synchronized void releaseReadSemaphore() {
        m_readCount--;
        notifyAll();
    }
}
