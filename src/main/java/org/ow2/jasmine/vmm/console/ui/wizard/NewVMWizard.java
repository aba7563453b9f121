/*
 * Collects the settings for a new virtual machine across two wizard pages and returns them as one
 * VMConfigSpec. The image stores offered on the first page come either from a single given store
 * or from every resource pool found by walking an administrative domain and its sub-domains. On
 * finish, values read from the first page are copied into the spec, then the customization page
 * adds its own settings. Callers read the result through getVMConfigSpec after the wizard
 * completes.
 */
package org.ow2.jasmine.vmm.console.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.console.model.AdminDomain;
import org.ow2.jasmine.vmm.console.model.ServerPoolProxy;
import org.ow2.jasmine.vmm.console.model.VMImageStoreProxy;

public class NewVMWizard extends Wizard {

	VMConfigSpec vmConfigSpec = new VMConfigSpec();

	NewVMWizardPage newVMWizardPage;

	NewVMCustomizationWizardPage newVMCustomizationWizardPage;

	List<VMImageStoreProxy> imageStoreList = new ArrayList<VMImageStoreProxy>();

	/**
	 * Construct a VM wizard from an image store 
	 * 
	 * @param imageStore
	 *            the image store
	 */
	public NewVMWizard(VMImageStoreProxy imageStore) {
		imageStoreList.add(imageStore);
	}
  
	/**
	 * Construct a VM wizard from an administrative domain 
	 * 
	 * @param domain
	 *            the administrative domain
	 */
	public NewVMWizard(AdminDomain domain) {
		addVMImageStore(domain);
	}
	
	/**
	 * Walks depth-first: a domain's own pools are added before those of its sub-domains, which
	 * fixes the order in which images appear in the page's table.
	 */
	private void addVMImageStore(AdminDomain domain) {
		for (ServerPoolProxy pool : domain.getResourcePools()) {
			imageStoreList.add(pool.getImageStore());
		}
		for (AdminDomain subDom : domain.getSubDomains()) {
			addVMImageStore(subDom);
		}		
	}
	@Override
	public void addPages() {
		newVMWizardPage = new NewVMWizardPage(imageStoreList);
		newVMCustomizationWizardPage = new NewVMCustomizationWizardPage();
		addPage(newVMWizardPage);
		addPage(newVMCustomizationWizardPage);

	}

	public VMConfigSpec getVMConfigSpec() {
		return vmConfigSpec;
	}

	@Override
	public boolean performFinish() {
		// The page getters return values cached by its last validation pass, except the name,
		// which is read straight from the text field.
		vmConfigSpec.setName(newVMWizardPage.getVmName());
		vmConfigSpec.setMemorySizeMB(newVMWizardPage.getMemoryMB());
		vmConfigSpec.setNumVCPU(newVMWizardPage.getNumVCPU());
		vmConfigSpec.setDiskSizeMB(newVMWizardPage.getDiskSizeMB());
		vmConfigSpec.setVmImageUUID(newVMWizardPage.getVirtualImageID());

		newVMCustomizationWizardPage.updateVMConfigSpec(vmConfigSpec);
		return true;
	}

}
