/*
 * Gets each log entry, already ending in a newline, as LoggerTest expects.
 */
package org.ow2.jasmine.vmm.console.util;

public interface ILogListener {

	void newMessage(String message);
}
