package com.calnera.jsystem.util;

/**
 * Used to discover how long something took in nanoseconds. Applications should create a new
 * stop-watch object for each timing. The timing should be used immediately after the
 * object has been created.
 */
public class Stopwatch
{
	/**
	 * -1 marks "not started"; stop before start leaves elapsed at -1.
	 */
	private long start = -1;
	private long elapsed = -1;
	
	/** 
	 * Record start time
	 */
	public void start()
	{
		this.start = System.nanoTime();
	}
	
	/**
	 * Record stop time and compute elapsed time
	 */
	public void stop()
	{
		// Each later stop measures again from the same start, overwriting elapsed.
		if (start != -1)
		{
			elapsed = System.nanoTime() - start;
		}
	}
	
	/**
	 * Gets the time difference between stop time and start time
	 * 
	 * @return the time difference
	 */
	public long getElapsed()
	{
		return elapsed;
	}
}
