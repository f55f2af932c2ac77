/*
 * Checks Semaphore's locking and read-permit rules using helper threads and latches. Readers wait
 * while the semaphore is locked, or until their bound runs out. lock waits while a read permit is
 * held or another thread holds the lock.
 */
package com.torromex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SemaphoreTest {

	private interface Blocking {
		void run() throws InterruptedException;
	}

	/** 在另一个线程中执行task，返回的latch在task返回后打开 */
	private static CountDownLatch inThread(Blocking task) {
		// The latch opens only when the task returns normally; an interrupted task leaves it
		// closed.
		CountDownLatch done = new CountDownLatch(1);
		new Thread(() -> {
			try {
				task.run();
				done.countDown();
			} catch (InterruptedException e) {
			}
		}).start();
		return done;
	}

	@Test
	public void readersWaitForTheLockAndTheLockWaitsForReaders() throws Exception {
		Semaphore locked = new Semaphore(true);
		CountDownLatch in = inThread(() -> locked.waitReadSemaphore(5));
		assertFalse("reader got in while locked", in.await(500, TimeUnit.MILLISECONDS));
		locked.unlock();
		assertTrue("reader not in after unlock", in.await(2, TimeUnit.SECONDS));

		Semaphore neverUnlocked = new Semaphore(true);
		long start = System.currentTimeMillis();
		// A bound of 1 must let the reader in with no unlock at all, no sooner than about 900 ms
		// and within 3 seconds.
		assertTrue("reader not in after its bound",
				inThread(() -> neverUnlocked.waitReadSemaphore(1)).await(3, TimeUnit.SECONDS));
		assertTrue("reader got in before its bound", System.currentTimeMillis() - start >= 900);

		// Constructed unlocked, so the reader takes a permit at once.
		Semaphore read = new Semaphore();
		read.waitReadSemaphore();
		CountDownLatch writer = inThread(read::lock);
		assertFalse("lock taken while a reader holds a permit", writer.await(500, TimeUnit.MILLISECONDS));
		read.releaseReadSemaphore();
		assertTrue("lock not taken after release", writer.await(2, TimeUnit.SECONDS));
		CountDownLatch second = inThread(read::lock);
		assertFalse("lock taken while another writer holds it", second.await(500, TimeUnit.MILLISECONDS));
		read.unlock();
		assertTrue("lock not taken after unlock", second.await(2, TimeUnit.SECONDS));
	}
}
