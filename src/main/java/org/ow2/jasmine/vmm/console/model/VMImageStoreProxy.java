/*
 * Wraps an image store MXBean so that the console handles VirtualMachineImageProxy objects rather
 * than MXBeans. ServerPoolProxy.populate makes one per pool.
 */
package org.ow2.jasmine.vmm.console.model;

import java.util.ArrayList;
import java.util.List;

import org.ow2.jasmine.vmm.api.VirtualMachineImageMXBean;
import org.ow2.jasmine.vmm.api.VirtualMachineImageStoreMXBean;

public class VMImageStoreProxy {

	protected VirtualMachineImageStoreMXBean imageStoreMBean;

	public VMImageStoreProxy(final VirtualMachineImageStoreMXBean imageStoreMBean) {
		this.imageStoreMBean = imageStoreMBean;
	}

	/**
	 * Asks the store for its images on every call.
	 */
	public List<VirtualMachineImageProxy> getVMImages() {
		// The order follows listVMImageTemplates. The list and its proxies are new on each call,
		// so callers may change the list without touching the store.
		final List<VirtualMachineImageProxy> images = new ArrayList<VirtualMachineImageProxy>();
		for (final VirtualMachineImageMXBean image : imageStoreMBean.listVMImageTemplates()) {
			images.add(new VirtualMachineImageProxy(image));
		}
		return images;
	}
}
