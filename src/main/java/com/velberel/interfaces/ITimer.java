/*
 * Receives per-second and per-hour ticks, each carrying the system tick value.
 */
package com.velberel.interfaces;

public interface ITimer {
	public void tickSecond(long system_tick);
	public void tickHour(long system_tick);
}
