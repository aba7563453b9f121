// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

import java.util.List;

import javax.management.ObjectName;

public interface ServerPoolMXBean {

	/** Notification type of a change in the pool. */
	String CHANGE_NOTIFICATION = "vmm.pool.change";

	/** Notification type of a performance sample; its user data is a Map<String, ResourceUsage> by host name. */
	String PERF_NOTIFICATION = "vmm.pool.perf";

	String getName();

	ObjectName getObjectName();

	List<HostMXBean> getManagedHosts();

	VirtualMachineImageStoreMXBean getVMImageStore();
}
