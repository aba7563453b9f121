/*
 * Builds the console's model over one JMX connection and runs it once from start to end. The root
 * AdminDomain wraps a proxy of the server's root domain MXBean and is given the connection. It is
 * populated under a progress dialog and written to the log before any listener is attached. A
 * listener on the root then logs changes and performance samples and counts down a latch, so that
 * after provisioning the main thread can wait for the server's change notification. Teardown
 * disposes the model, then closes the connector, then disposes the display.
 */
package org.ow2.jasmine.vmm.console;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.ow2.jasmine.vmm.api.DomainMXBean;
import org.ow2.jasmine.vmm.api.ResourceUsage;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.api.VMMException;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;
import org.ow2.jasmine.vmm.console.model.AdminDomain;
import org.ow2.jasmine.vmm.console.model.IAggregateResourceUtilizationProvider;
import org.ow2.jasmine.vmm.console.model.IModelListener;
import org.ow2.jasmine.vmm.console.model.ServerPoolProxy;
import org.ow2.jasmine.vmm.console.ui.wizard.NewVMWizard;
import org.ow2.jasmine.vmm.console.util.Logger;

/**
 * Starts the console and does the workbench's part: connects to the VMM server given by its
 * first argument (a JMX service URL), logs the domain tree, opens the New VM wizard on the root
 * domain and provisions the VM that it describes.
 */
public class VMMConsole {

	public static void main(String[] args) throws Exception {
		// Logger entries already end with one newline, so print rather than println keeps blank
		// lines out of the output.
		Logger.addLogListener(System.out::print);
		// With no argument, this connects to an RMI connector on localhost port 9999.
		final JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
				args.length > 0 ? args[0] : "service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi"));
		final MBeanServerConnection connection = connector.getMBeanServerConnection();
		final AdminDomain root = new AdminDomain("root",
				JMX.newMXBeanProxy(connection, new ObjectName(DomainMXBean.ROOT_DOMAIN), DomainMXBean.class));
		// This must come before populate, because the pool proxies subscribe to notifications
		// through their domain's connection. Sub-domains use the parent's connection.
		root.setMbeanServerConnection(connection);

		final Shell shell = new Shell(new Display());
		// The work runs on this thread (fork false) and cannot be cancelled. populate(true) also
		// fills the sub-domains that logTree walks.
		new ProgressMonitorDialog(shell).run(false, false, monitor -> root.populate(true, monitor));
		logTree(root);

		// The count is one: only the first change after provisioning is waited for, and later
		// changes are just logged.
		final CountDownLatch changed = new CountDownLatch(1);
		root.addModelListener(new IModelListener() {
			public void objectChanged(Object obj) {
				// Any object that is not an AdminDomain is cast to ServerPoolProxy, the other kind
				// the model passes here, so a third kind would throw ClassCastException.
				Logger.log("Changed: " + (obj instanceof AdminDomain ? "domain " + ((AdminDomain) obj).getResourcePath()
						: "pool " + ((ServerPoolProxy) obj).getName()));
				changed.countDown();
			}

			public void perfNotification(Map<String, ResourceUsage> usage) {
				// The map holds one entry per host, keyed by host name.
				usage.forEach((host, use) -> Logger.log("Sample: " + host + " CPU " + use.getCpuLoad() + ", "
						+ use.getUsedMemoryMB() + " MB used"));
			}
		});

		final NewVMWizard wizard = new NewVMWizard(root);
		// Window.OK means the wizard finished. A cancelled wizard skips provisioning but still
		// reaches the teardown below.
		if (new WizardDialog(shell, wizard).open() == Window.OK) {
			final VMConfigSpec spec = wizard.getVMConfigSpec();
			try {
				final VirtualMachineMXBean vm = root.provisionVM(spec);
				// The await below gives up after five seconds and its result is ignored, so
				// teardown goes ahead whether or not the change arrived.
				Logger.log("Provisioned VM " + vm.getName() + " " + vm.getUUID());
				// The server's change notification arrives on another thread.
				changed.await(5, TimeUnit.SECONDS);
			} catch (VMMException e) {
				Logger.log("Error: cannot provision VM " + spec.getName() + ": " + e.getMessage());
			}
		}
		// The model is disposed before the connector closes, because the pool proxies remove their
		// notification listeners through this connection.
		root.dispose(true);
		connector.close();
		// The display goes last, because the shell and its dialogs belong to it.
		shell.getDisplay().dispose();
	}

	/**
	 * Walks the tree depth first, listing a domain's pools before its sub-domains. A null resource
	 * path marks the root, which is shown as "/". The guard on path length avoids a double slash,
	 * so the root's pool main logs as "Pool /main" and pool test of lab logs as "Pool /lab/test".
	 */
	private static void logTree(AdminDomain domain) {
		final String path = domain.getResourcePath() == null ? "/" : "/" + domain.getResourcePath();
		logFigures("Domain " + path, domain);
		for (ServerPoolProxy pool : domain.getResourcePools()) {
			logFigures("Pool " + (path.length() > 1 ? path + "/" : path) + pool.getName(), pool);
		}
		for (AdminDomain subDomain : domain.getSubDomains()) {
			logTree(subDomain);
		}
	}

	/**
	 * CPU utilization arrives as a fraction and prints as a whole percentage, so 0.1667 shows as
	 * "17%". Memory and storage print as free/capacity in MB.
	 */
	private static void logFigures(String name, IAggregateResourceUtilizationProvider node) {
		Logger.log(String.format("%s: %d hosts, %d cores, CPU %.0f%%, memory %d/%d MB free, storage %d/%d MB free, %d VMs, %d vCPUs",
				name, node.getNumberOfPhysicalHosts(), node.getNumberOfCpuCores(), node.getAggregateCpuUtilization() * 100,
				node.getAggregateFreeMemoryMB(), node.getAggregateMemoryCapacityMB(), node.getAggregateFreeStorageMB(),
				node.getAggregateStorageCapacityMB(), node.getNumberOfVirtualMachines(), node.getNumberOfVirtualCpuCores()));
	}
}
