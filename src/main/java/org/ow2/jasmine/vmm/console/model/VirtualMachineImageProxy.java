/*
 * Read-only view of one image MXBean. Each getter forwards on every call, so nothing is cached;
 * getUUID gives the value a VMConfigSpec takes as its image.
 */
package org.ow2.jasmine.vmm.console.model;

import org.ow2.jasmine.vmm.api.VirtualMachineImageMXBean;

public class VirtualMachineImageProxy {

	protected VirtualMachineImageMXBean imageMBean;

	public VirtualMachineImageProxy(final VirtualMachineImageMXBean imageMBean) {
		this.imageMBean = imageMBean;
	}

	public String getName() {
		return imageMBean.getName();
	}

	public String getDescription() {
		return imageMBean.getDescription();
	}

	public String getUUID() {
		return imageMBean.getUUID();
	}
}
