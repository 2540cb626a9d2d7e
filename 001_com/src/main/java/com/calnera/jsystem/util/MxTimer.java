package com.calnera.jsystem.util;

import java.util.Timer;

/**
 * Represents a timer backed by a daemon {@link Timer}.
 */
public final class MxTimer
{
	/**
	 * The timer implementation.
	 */
	private final Timer timer;

	/**
	 * Creates a new timer with the given name.
	 *
	 * @param name Name of the timer.
	 */
	public MxTimer(String name)
	{
		// The timer thread is a daemon, so pending tasks do not keep the JVM running.
		this.timer = new Timer(name, true);
	}

	/**
	 * Schedule a task for execution at the given interval, including a delay for
	 * the first execution.  The delay is given in milliseconds.  The interval is
	 * also given in milliseconds.
	 *
	 * @param task Task to run.
	 * @param delay Delay before the first execution (in milliseconds).
	 * @param interval The interval between executions (in milliseconds).
	 * @see Timer#schedule(java.util.TimerTask, long, long)
	 */
	public void schedule(MxTimerTask task, long delay, long interval)
	{
		// Runs with fixed delay. This throws IllegalStateException after cancel, and
		// IllegalArgumentException for a negative delay or a non-positive interval.
		this.timer.schedule(task, delay, interval);
	}

	/**
	 * Cancel the timer.
	 */
	public void cancel()
	{
		this.timer.cancel();
	}
}
