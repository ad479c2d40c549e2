/*
 * Captures System.out around TimeProfiler.start and end to check that end prints the label and the
 * elapsed nanoseconds.
 */
package com.seldatec.sourcecodeviewerfree;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TimeProfilerTest {

	@Test
	public void printsTheNanosecondsSinceStart() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TimeProfiler.start();
			Thread.sleep(2);
			TimeProfiler.end("load");
		} finally {
			System.setOut(out);
		}
		String line = printed.toString().trim();
		assertTrue(line, line.matches("load: \\d+ns"));
		// The 2 ms sleep is 2,000,000 ns, the least the printed number may be.
		assertTrue(line, Long.parseLong(line.replaceAll("\\D", "")) >= 2000000);
	}
}
