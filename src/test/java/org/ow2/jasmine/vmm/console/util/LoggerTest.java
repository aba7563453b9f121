/*
 * Checks that Logger adds a newline only where one is missing, hands each entry to listeners until
 * they are removed, and still keeps later entries in its log.
 */
package org.ow2.jasmine.vmm.console.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void entriesEndWithOneNewlineAndReachListenersUntilRemoved() {
		final List<String> received = new ArrayList<String>();
		final ILogListener listener = received::add;
		Logger.addLogListener(listener);
		Logger.log("abc");
		Logger.log("def\n");
		Logger.removeLogListener(listener);
		Logger.log("ghi");
		assertEquals(List.of("abc\n", "def\n"), received);
		// The log is static and grows across tests in one JVM, so only its end is compared.
		assertTrue(Logger.getLog().endsWith("abc\ndef\nghi\n"));
	}
}
