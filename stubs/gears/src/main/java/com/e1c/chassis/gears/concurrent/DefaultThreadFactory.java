// Stand-in: a thread factory naming its threads "<prefix>-<n>", built directly or through named(..).
package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public class DefaultThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private final ThreadGroup group;
	private final String loggerName;
	private final int priority;
	private final boolean daemon;
	private final boolean deferInterruption;
	private final AtomicInteger counter = new AtomicInteger();

	/**
	 * @param loggerName the logger of uncaught exceptions; null leaves them to the default handler
	 */
	public DefaultThreadFactory(String namePrefix, ThreadGroup group, String loggerName, int priority, boolean daemon) {
		this(namePrefix, group, loggerName, priority, daemon, false);
	}

	private DefaultThreadFactory(String namePrefix, ThreadGroup group, String loggerName, int priority, boolean daemon,
			boolean deferInterruption) {
		this.namePrefix = namePrefix;
		this.group = group;
		this.loggerName = loggerName;
		this.priority = priority;
		this.daemon = daemon;
		this.deferInterruption = deferInterruption;
	}

	public static Builder named(String namePrefix) {
		return new Builder(namePrefix);
	}

	@Override
	public Thread newThread(Runnable runnable) {
		String name = namePrefix + "-" + counter.incrementAndGet();
		Thread thread = deferInterruption ? new DeferringThread(group, runnable, name) : new Thread(group, runnable, name);
		thread.setDaemon(daemon);
		thread.setPriority(priority);
		if (loggerName != null) {
			thread.setUncaughtExceptionHandler((t, e) ->
					LoggerFactory.getLogger(loggerName).error("Uncaught exception in thread {}", t.getName(), e));
		}
		return thread;
	}

	/**
	 * Takes an interrupt only while waiting or blocked: a running thread finishes its work first,
	 * and a pool stops it when it next asks for a task.
	 */
	private static final class DeferringThread extends Thread {

		DeferringThread(ThreadGroup group, Runnable runnable, String name) {
			super(group, runnable, name);
		}

		@Override
		public void interrupt() {
			if (Thread.currentThread() == this || getState() != State.RUNNABLE) {
				super.interrupt();
			}
		}
	}

	public static final class Builder {

		private final String namePrefix;
		private boolean daemon;
		private String loggerName;
		private boolean deferInterruption;

		private Builder(String namePrefix) {
			this.namePrefix = namePrefix;
		}

		public Builder daemon() {
			this.daemon = true;
			return this;
		}

		public Builder nonDaemon() {
			this.daemon = false;
			return this;
		}

		public Builder logUncaughtExceptions(String loggerName) {
			this.loggerName = loggerName;
			return this;
		}

		public Builder deferInterruption() {
			this.deferInterruption = true;
			return this;
		}

		public ThreadFactory build() {
			return new DefaultThreadFactory(namePrefix, null, loggerName, Thread.NORM_PRIORITY, daemon, deferInterruption);
		}
	}
}
