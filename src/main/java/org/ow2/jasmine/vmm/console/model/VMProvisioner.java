/*
 * Anything that can create a VM from a VMConfigSpec, returning its MXBean or throwing
 * VMMException.
 */
package org.ow2.jasmine.vmm.console.model;

import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.api.VMMException;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;

public interface VMProvisioner {

	VirtualMachineMXBean provisionVM(VMConfigSpec vmSpec) throws VMMException;
}
