/*
 * Drives NewVMWizard in a real SWT dialog opened without blocking. It sets widget text and posts a
 * selection event, then checks the validation messages, canFinish, and the spec built by
 * performFinish. It uses the same inventory and root helper as AdminDomainTest.
 */
package org.ow2.jasmine.vmm.console.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.console.model.AdminDomain;
import org.ow2.jasmine.vmm.console.model.AdminDomainTest;
import org.ow2.jasmine.vmm.console.model.VMImageStoreProxy;
import org.ow2.jasmine.vmm.standin.StandInVMMServer;

public class NewVMWizardTest {

	/** Opens the wizard in a dialog and answers the image table of its first page. */
	private static Table open(NewVMWizard wizard) {
		final WizardDialog dialog = new WizardDialog(new Shell(), wizard);
		// Without this, open would run the event loop until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Takes the first Table among the page's top-level children; get throws if the page has
		// none. The page field is reachable because this test shares the wizard's package.
		return (Table) Stream.of(((Composite) wizard.newVMWizardPage.getControl()).getChildren())
				.filter(c -> c instanceof Table).findFirst().get();
	}

	@Test
	public void wizardChecksItsFieldsAndFinishFillsTheSpec() throws Exception {
		// This creates the display on this thread before any shell is made.
		Display.getDefault();
		final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		new StandInVMMServer(mbeanServer, Path.of("stubs/inventory.txt"));
		final AdminDomain root = AdminDomainTest.root(mbeanServer);
		final VMImageStoreProxy store = root.getSubDomains()[0].getResourcePools()[0].getImageStore();
		// A wizard built on one store lists only that store's image, and an unpopulated empty
		// domain lists none.
		assertEquals(1, open(new NewVMWizard(store)).getItemCount());
		assertEquals(0, open(new NewVMWizard(new AdminDomain("empty"))).getItemCount());

		final NewVMWizard wizard = new NewVMWizard(root);
		final Table images = open(wizard);
		// The root's wizard lists the images of all its pools.
		assertEquals(List.of("debian", "ubuntu"), Stream.of(images.getItems()).map(i -> i.getText()).toList());
		final NewVMWizardPage page = wizard.newVMWizardPage;
		// The wizard cannot finish before a VM name is entered.
		assertFalse(wizard.canFinish());
		page.vmNameControl.setText("web1");
		page.diskSizeGBControl.setText("big");
		assertEquals("Please enter a valid disk size", page.getErrorMessage());
		assertFalse(wizard.canFinish());
		page.diskSizeGBControl.setText("20");
		page.vmNameControl.setText("");
		assertEquals("VM name must be specified.", page.getErrorMessage());
		page.vmNameControl.setText("web1");
		assertTrue(wizard.canFinish());

		final Event click = new Event();
		// Row 1 of the root's table is expected to be the lab pool's only image, as the UUID check
		// below confirms.
		click.item = images.getItem(1);
		images.notifyListeners(SWT.Selection, click);
		page.memoryMBControl.setText("1024");
		wizard.newVMCustomizationWizardPage.hostNameControl.setText("web1.lab");
		assertTrue(wizard.performFinish());
		final VMConfigSpec spec = wizard.getVMConfigSpec();
		assertEquals("web1", spec.getName());
		assertEquals(1024, spec.getMemorySizeMB());
		// The vCPU count was never set, so the page's default of 1 is expected.
		assertEquals(1, spec.getNumVCPU());
		// 20 GB entered gives 20 × 1024 = 20480 MB.
		assertEquals(20480, spec.getDiskSizeMB());
		assertEquals(store.getVMImages().get(0).getUUID(), spec.getVmImageUUID());
		assertEquals("web1.lab", spec.getGuestOsCustomizationParams().get("hostName"));
	}
}
