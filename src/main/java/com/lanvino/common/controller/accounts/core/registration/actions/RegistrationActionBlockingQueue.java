/*
 * Unbounded blocking queue of registration actions in two lanes, where StateChange actions go
 * ahead of all others for the generic reads. One fair lock guards both deques. offer routes by
 * action kind and signals mHasAction on every insert, but signals mHasStateChangeAction only for
 * state changes. poll, take, peek and drainTo read the state-change lane first, while
 * pollStateChange and takeStateChange read only that lane. A consumer can therefore wait for a
 * state change while ordinary actions stay queued, and each lane keeps FIFO order.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public class RegistrationActionBlockingQueue<E extends RegistrationAction> extends AbstractQueue<E>
		implements BlockingQueue<E> {

	/**
	 * Lane for every action that is not StateChange.
	 */
	private Deque<E>			mActions			= new ArrayDeque<>();
	/**
	 * Lane for StateChange actions only, which are always read before mActions.
	 */
	private Deque<E>			mStateChangeActions	= new ArrayDeque<>();

	/**
	 * A fair lock favours the longest-waiting thread, and every member that reads or changes the
	 * deques holds it.
	 */
	private ReentrantLock		mLock				= new ReentrantLock(true);
	/**
	 * Signalled on every offer, so the general poll(timeout) and take waiters wake for either
	 * lane.
	 */
	private Condition			mHasAction			= mLock.newCondition();
	/**
	 * Signalled only for StateChange offers, so state-change-only waiters are not woken by
	 * ordinary actions.
	 */
	private Condition			mHasStateChangeAction	= mLock.newCondition();
	
	
	@Override
	public int size() {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			return mActions.size() + mStateChangeActions.size();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(@NotNull E action) {
		offer(action);
	}

	@Override
	public boolean offer(@NonNull E action) {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			// Each offer signals one waiter per condition it touches; a StateChange signals both
			// conditions because both kinds of consumer can read it.
			if (action.getAction() == ERegistrationAction.StateChange) {
				mStateChangeActions.offer(action);
				mHasStateChangeAction.signal();
			} else {
				mActions.offer(action);
			}

			mHasAction.signal();
		} finally {
			lock.unlock();
		}

		return true;
	}

	@Override
	public boolean offer(E action, long timeout, @NonNull TimeUnit unit) {
		return offer(action);
	}

	@Override
	public E poll() {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			return pollInternal();
		} finally {
			lock.unlock();
		}
	}

	private E pollInternal() {

		// Shared by poll, take and both drainTo overloads. For example, with Register queued
		// before a StateChange, the StateChange comes out first.
		if (!mStateChangeActions.isEmpty()) {
			return mStateChangeActions.poll();
		}

		return mActions.poll();
	}

	@Override
	public E poll(long timeout, @NonNull TimeUnit unit) throws InterruptedException {

		long nanos = unit.toNanos(timeout);
		ReentrantLock lock = mLock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				E action = pollInternal();
				// A non-positive timeout makes this a single non-blocking attempt. awaitNanos
				// returns the time left, so an early wakeup keeps the overall deadline.
				if (action != null || nanos <= 0) {
					return action;
				}
				nanos = mHasAction.awaitNanos(nanos);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	@NonNull public E take() throws InterruptedException {

		ReentrantLock lock = mLock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				E action = pollInternal();
				if (action != null) {
					return action;
				}
				mHasAction.await();
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Waits on the state-change lane alone, leaving ordinary actions in place, and returns null
	 * once the timeout runs out.
	 */
	public E pollStateChange(long timeout, @NonNull TimeUnit unit) throws InterruptedException {

		long nanos = unit.toNanos(timeout);
		ReentrantLock lock = mLock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				E action = mStateChangeActions.poll();
				if (action != null || nanos <= 0) {
					return action;
				}
				nanos = mHasStateChangeAction.awaitNanos(nanos);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Blocks until a StateChange action arrives or the thread is interrupted, ignoring any queued
	 * ordinary actions.
	 */
	public E takeStateChange() throws InterruptedException {

		ReentrantLock lock = mLock;
		lock.lockInterruptibly();
		try {
			for (;;) {
				E action = mStateChangeActions.poll();
				if (action != null) {
					return action;
				}
				mHasStateChangeAction.await();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			// Returns the same element the next poll() would return, so a state change hides
			// queued ordinary actions from lookahead.
			if (!mStateChangeActions.isEmpty()) {
				return mStateChangeActions.peek();
			}
			return mActions.peek();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int remainingCapacity() {
		// Neither deque is bounded, and offer always returns true.
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(@NonNull Collection<? super E> c) {

		// Draining into itself would re-add each polled element through offer and never finish, so
		// it is rejected.
		if (c == this) {
			throw new IllegalArgumentException();
		}

		int n = 0;
		ReentrantLock lock = mLock;
		lock.lock();
		try {
			for (;;) {
				E action = pollInternal();
				if (action == null) {
					break;
				}
				c.add(action);
				++n;
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int drainTo(@NonNull Collection<? super E> c, int maxElements) {

		if (c == this) {
			throw new IllegalArgumentException();
		}
		if (maxElements <= 0) {
			return 0;
		}

		int n = 0;
		ReentrantLock lock = mLock;
		lock.lock();
		try {
			// Stops at maxElements or when both lanes are empty, whichever comes first, and
			// returns the count moved.
			for (; n < maxElements; ++n) {
				E action = pollInternal();
				if (action == null) {
					break;
				}
				c.add(action);
			}
			return n;
		} finally {
			lock.unlock();
		}
	}

	@Override
	@NonNull
	public Iterator<E> iterator() {
		return null;
	}

	@Override
	public boolean contains(Object o) {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			return mStateChangeActions.contains(o) || mActions.contains(o);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			// Removes at most one matching element, searching the state-change lane first.
			return mStateChangeActions.remove(o) || mActions.remove(o);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean removeAll(@NonNull Collection<?> c) {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			// Both lanes are processed before the results are combined, so a hit in the
			// state-change lane does not skip the other lane.
			boolean removedStateChange = mStateChangeActions.removeAll(c);
			boolean removedAction = mActions.removeAll(c);
			return removedStateChange || removedAction;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {

		ReentrantLock lock = mLock;
		lock.lock();
		try {
			mStateChangeActions.clear();
			mActions.clear();
		} finally {
			lock.unlock();
		}
	}
	
}
