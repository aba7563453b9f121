// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

public class VMMException extends Exception {

	private static final long serialVersionUID = 1L;

	public VMMException(String message) {
		super(message);
	}
}
