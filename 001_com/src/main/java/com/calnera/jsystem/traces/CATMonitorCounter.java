package com.calnera.jsystem.traces;

/**
 * Class CATMonitorCounter
 * <br>Keywords: logger, stats, monitor, counter, statistics, counters
 *
 */
public class CATMonitorCounter
{
	private int currentValue;
	private int minimumValue;
	private int maximumValue;
	private long cumulValue;
	private int nbSamples;

	/**
	 * Modifies the counter's value
	 * 
	 * @param val New value
	 */
	public synchronized void setValue(int val)
	{
		// The first sample after creation or reset sets every statistic, which is why reset only
		// needs to clear the count.
		if (nbSamples==0)
		{
			cumulValue=maximumValue=currentValue=minimumValue=val;
			nbSamples=1;
		}
		else
		{
			currentValue=val;
			minimumValue=Math.min(minimumValue, currentValue);
			maximumValue=Math.max(maximumValue, currentValue);
			// The sum is kept as a long, so adding int samples does not wrap as quickly as an int
			// would.
			cumulValue+=currentValue;
			nbSamples++;
		}
	}

	/**
	 * Remet à zero les compteurs
	 *
	 */
	public synchronized void reset()
	{
		// Old values stay readable until the next setValue.
		nbSamples=0;
	}
	
	/**
	 * Renvoi la derniere valeur du compteur
	 */
	public int getCurrentValue()
	{
		return currentValue;
	}
	
	/**
	 * Renvoi la valeur maximale du compteur
	 */
	public int getMaximumValue()
	{
		return maximumValue;
	}
	
	/**
	 * Renvoi la valeur minimale du compteur
	 */
	public int getMinimumValue()
	{
		return minimumValue;
	}
	
	/**
	 * Renvoi la valeur moyenne du compteur
	 */
	public int getAverageValue()
	{
		// Truncating division: samples 3 and 4 give 7/2 = 3. With no samples this divides by zero
		// and throws ArithmeticException.
		return (int)(cumulValue/nbSamples);
	}
	

}
