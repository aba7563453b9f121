/*
 * Builds the first page of the new-VM wizard: a name field, memory, VCPU and disk-size combos, and
 * a check table listing the images of every given store. Each edit to a field runs one validation
 * pass, which parses the inputs, caches them in fields and sets the error message and page
 * completeness together. The image table keeps a single checked row, and each click caches that
 * row's UUID separately. The owning wizard reads the cached values through the getters once the
 * page is complete.
 */
package org.ow2.jasmine.vmm.console.ui.wizard;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.ow2.jasmine.vmm.console.model.VMImageStoreProxy;
import org.ow2.jasmine.vmm.console.model.VirtualMachineImageProxy;

public class NewVMWizardPage extends WizardPage {
	protected Text vmNameControl;

	protected Combo memoryMBControl;

	protected Combo numVCPUControl;

	protected Combo diskSizeGBControl;

	protected Combo imageControl;

	protected Combo hypervisorType;

	/**
	 * These are cached by dialogChanged or by the table listener; the getters return them rather
	 * than reading the widgets, except for the name.
	 */
	protected String vmName;

	protected int memoryMB;

	protected int numVCPU;

	/**
	 * Stored in megabytes, although the user enters gigabytes.
	 */
	protected int diskSizeMB;

	protected String virtualImageID;

	protected List<VMImageStoreProxy> imageStoreList;

	public NewVMWizardPage(List<VMImageStoreProxy> imageStoreList) {
		super("VirtualMachine", "Virtual Machine", AbstractUIPlugin
				.imageDescriptorFromPlugin("org.ow2.jasmine.vmm.console",
						"icons/server.png"));
		this.imageStoreList = imageStoreList;
		setMessage("Create a new Virtual Machine");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		composite.setLayout(gridLayout);

		new Label(composite, SWT.NONE).setText("VM name:");
		vmNameControl = new Text(composite, SWT.BORDER | SWT.SINGLE);
		vmNameControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vmNameControl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		new Label(composite, SWT.NONE).setText("Memory in Mbytes:");
		memoryMBControl = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		memoryMBControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		memoryMBControl.setItems(new String[] { "64", "128", "256", "512",
				"1024", "2048", "4096", "8192" });
		// Index 3 preselects 512 MB; the combo is read-only, so its text is always one of these
		// items.
		memoryMBControl.select(3);

		memoryMBControl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		new Label(composite, SWT.NONE).setText("Number of VCPU:");
		numVCPUControl = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		numVCPUControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		numVCPUControl.setItems(new String[] { "1", "2", "3", "4", "5", "6",
				"7", "8" });
		numVCPUControl.select(0);
		numVCPUControl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		new Label(composite, SWT.NONE).setText("Disk size in GBytes:");
		// Not read-only, so the user may type any value; dialogChanged rejects text that is not a
		// positive integer.
		diskSizeGBControl = new Combo(composite, SWT.DROP_DOWN);
		diskSizeGBControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		diskSizeGBControl.setItems(new String[] { "1", "10", "20", "40", "80" });
		// Index 1 preselects 10 GB.
		diskSizeGBControl.select(1);
		diskSizeGBControl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		Label sep = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		sep.setLayoutData(gd);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Virtual Machine Image:");
		label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		final Table vmiTable = new Table(composite, SWT.CHECK | SWT.BORDER
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		vmiTable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_BEGINNING));
		vmiTable.setHeaderVisible(true);
		vmiTable.setLinesVisible(true);

		TableColumn tc1 = new TableColumn(vmiTable, SWT.LEFT);
		TableColumn tc2 = new TableColumn(vmiTable, SWT.LEFT);
		tc1.setText("Name");
		tc2.setText("Description");
		tc1.setWidth(120);
		tc2.setWidth(220);

		// The first listed image, if any, starts out checked, so virtualImageID has a value
		// before any click.
		int defaultVMIIndex = 0;
		int imageCount = 0;
		for (VMImageStoreProxy imageStore : imageStoreList) {
			for (VirtualMachineImageProxy image : imageStore.getVMImages()) {
				TableItem item = new TableItem(vmiTable, SWT.NONE);
				item.setText(new String[] { image.getName(),
						image.getDescription() });
				item.setData(image);
				imageCount++;
			}
		}
		if (imageCount > 0) {
			vmiTable.getItems()[defaultVMIIndex].setChecked(true);
			virtualImageID = ((VirtualMachineImageProxy) vmiTable.getItems()[defaultVMIIndex]
					.getData()).getUUID();
		}
		// keep exactly one image checked: the one last selected
		vmiTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each click, whether on the row or on its checkbox, unchecks every other row and
				// forces the clicked row checked, so clicking a checked box cannot leave the table
				// with nothing checked.
				for (TableItem ti : vmiTable.getItems()) {
					if (ti != e.item && ti.getChecked()) {
						ti.setChecked(false);
					}
				}
				((TableItem) e.item).setChecked(true);
				virtualImageID = ((VirtualMachineImageProxy) e.item.getData())
						.getUUID();
			}

		});
		setControl(composite);
		// The page starts incomplete even with valid defaults because the name is empty; only a
		// later modify event runs dialogChanged and can enable it.
		setPageComplete(false);
	}

	/**
	 * Checks the fields in order and stops at the first failure, so only one message shows at a
	 * time and fields after the failing one keep their previously cached values.
	 */
	private void dialogChanged() {
		if (vmNameControl.getText().length() == 0) {
			updateStatus("VM name must be specified.");
			return;
		}
		String memoryMBString = memoryMBControl.getText();
		if (memoryMBString.length() == 0) {
			updateStatus("VM memory size must be specified.");
			return;
		}
		try {
			memoryMB = Integer.parseInt(memoryMBString);
			// Zero and negative numbers go through the same catch path as unparseable text.
			if (memoryMB <= 0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			updateStatus("Please enter a valid memory size");
			return;
		}

		// The items run "1" to "8" in order, so the index plus one is the count: selecting "3"
		// (index 2) gives 3.
		numVCPU = numVCPUControl.getSelectionIndex() + 1;

		String diskSizeGBString = diskSizeGBControl.getText();
		if (diskSizeGBString.length() == 0) {
			updateStatus("Disk  size must be specified.");
			return;
		}
		try {
			// Converts gigabytes to megabytes: "20" gives 20 * 1024 = 20480.
			diskSizeMB = Integer.parseInt(diskSizeGBString) * 1024;
			if (diskSizeMB <= 0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			updateStatus("Please enter a valid disk size");
			return;
		}

		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message both clears the error and marks the page complete; any message marks it
		// incomplete.
		setPageComplete(message == null);
	}

	public String getVmName() {
		return vmNameControl.getText();
	}

	public int getMemoryMB() {
		return this.memoryMB;
	}

	public int getNumVCPU() {
		return this.numVCPU;
	}

	public int getDiskSizeMB() {
		return this.diskSizeMB;
	}

	public String getVirtualImageID() {
		return this.virtualImageID;
	}
}
