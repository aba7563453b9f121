// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

import java.util.List;
import java.util.Map;

public interface DomainMXBean {

	/** ObjectName of the root domain, used by the server and the console. */
	String ROOT_DOMAIN = "vmm:type=Domain,name=root";

	String getName();

	List<ServerPoolMXBean> getServerPools();

	List<DomainMXBean> getSubDomains();

	VirtualMachineMXBean provisionVM(VMConfigSpec vmSpec, Map<String, String> constraints, boolean sync)
			throws VMMException;
}
