/*
 * Lays out two labelled single-line fields in a two-column grid. When the wizard finishes, it
 * copies their text into the spec under the keys hostName and ipAddress, which is where
 * NewVMWizardTest reads hostName back.
 */
package org.ow2.jasmine.vmm.console.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.ow2.jasmine.vmm.api.VMConfigSpec;

/**
 * Second wizard page: optional customization of the guest OS. Complete from the start, since
 * every field may stay empty.
 */
public class NewVMCustomizationWizardPage extends WizardPage {
	/**
	 * Both fields are null until createControl runs, so updateVMConfigSpec needs the page's
	 * control to have been created.
	 */
	protected Text hostNameControl;

	protected Text ipAddressControl;

	public NewVMCustomizationWizardPage() {
		// The page name and the title are the same string; no image is given.
		super("Customization", "Customization", null);
		setMessage("Customize the guest operating system (optional)");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Each row holds a label cell followed by a text cell, and FILL_HORIZONTAL stretches the
		// text across the rest of the width.
		composite.setLayout(new GridLayout(2, false));

		new Label(composite, SWT.NONE).setText("Host name:");
		hostNameControl = new Text(composite, SWT.BORDER | SWT.SINGLE);
		hostNameControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(composite, SWT.NONE).setText("IP address:");
		ipAddressControl = new Text(composite, SWT.BORDER | SWT.SINGLE);
		ipAddressControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// JFace needs the page's control set here before it can show the page.
		setControl(composite);
	}

	/**
	 * Puts the fields that are not empty into the spec's guest OS customization map.
	 */
	public void updateVMConfigSpec(VMConfigSpec vmConfigSpec) {
		// The text is not trimmed, so a field of spaces is stored as is. Entries are put into the
		// spec's existing map and replace any earlier value under the same key, while an empty
		// field leaves an existing entry alone.
		if (hostNameControl.getText().length() > 0) {
			vmConfigSpec.getGuestOsCustomizationParams().put("hostName", hostNameControl.getText());
		}
		if (ipAddressControl.getText().length() > 0) {
			vmConfigSpec.getGuestOsCustomizationParams().put("ipAddress", ipAddressControl.getText());
		}
	}
}
