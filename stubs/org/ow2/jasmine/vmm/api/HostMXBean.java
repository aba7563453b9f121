// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

import java.util.List;

public interface HostMXBean {

	String getHostName();

	int getNumCPU();

	float getCPULoad();

	long getTotalMemoryMB();

	long getFreeMemoryMB();

	long getStorageCapacityMB();

	long getFreeStorageMB();

	List<VirtualMachineMXBean> getResidentVMs();
}
