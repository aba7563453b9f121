// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

public interface VirtualMachineMXBean {

	String getName();

	String getUUID();

	int getNumVCPUs();
}
