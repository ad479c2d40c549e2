/*
 * Times one span at a time: start() stores nanoTime in a static field and end() prints the elapsed
 * nanoseconds, so overlapping timings overwrite each other's start.
 */
package com.seldatec.sourcecodeviewerfree;

public class TimeProfiler {

	public static long start;
	
	public static void start() {
		start = System.nanoTime();
	}
	
	public static void end(String message) {
		long end = System.nanoTime();
		long time = end - start;
		System.out.println(message + ": " + time + "ns");
	}
}
