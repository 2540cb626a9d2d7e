/*
 * A TimerTask whose run method each subclass must supply for MxTimer.schedule.
 */
package com.calnera.jsystem.util;

import java.util.TimerTask;

public abstract class MxTimerTask extends TimerTask
{
	@Override
	public abstract void run();
}
