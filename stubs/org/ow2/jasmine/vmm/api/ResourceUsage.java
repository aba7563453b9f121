// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

import java.io.Serializable;

/** One host's figures in a performance sample. */
public class ResourceUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final float cpuLoad;

	private final long usedMemoryMB;

	public ResourceUsage(float cpuLoad, long usedMemoryMB) {
		this.cpuLoad = cpuLoad;
		this.usedMemoryMB = usedMemoryMB;
	}

	public float getCpuLoad() {
		return cpuLoad;
	}

	public long getUsedMemoryMB() {
		return usedMemoryMB;
	}
}
