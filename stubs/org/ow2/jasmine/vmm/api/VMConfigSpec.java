// Stand-in for the VMM server's API, which can't be had here: only the members that the console calls.
package org.ow2.jasmine.vmm.api;

import java.util.HashMap;
import java.util.Map;

/** Settings of a VM to create; a bean with setters so that JMX can rebuild it. */
public class VMConfigSpec {

	private String name;

	private int memorySizeMB;

	private int numVCPU;

	private int diskSizeMB;

	private String vmImageUUID;

	private Map<String, String> guestOsCustomizationParams = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMemorySizeMB() {
		return memorySizeMB;
	}

	public void setMemorySizeMB(int memorySizeMB) {
		this.memorySizeMB = memorySizeMB;
	}

	public int getNumVCPU() {
		return numVCPU;
	}

	public void setNumVCPU(int numVCPU) {
		this.numVCPU = numVCPU;
	}

	public int getDiskSizeMB() {
		return diskSizeMB;
	}

	public void setDiskSizeMB(int diskSizeMB) {
		this.diskSizeMB = diskSizeMB;
	}

	public String getVmImageUUID() {
		return vmImageUUID;
	}

	public void setVmImageUUID(String vmImageUUID) {
		this.vmImageUUID = vmImageUUID;
	}

	public Map<String, String> getGuestOsCustomizationParams() {
		return guestOsCustomizationParams;
	}

	public void setGuestOsCustomizationParams(Map<String, String> guestOsCustomizationParams) {
		this.guestOsCustomizationParams = guestOsCustomizationParams;
	}
}
