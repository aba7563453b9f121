/*
 * Tests AdminDomain against a StandInVMMServer read from stubs/inventory.txt into a fresh
 * in-process MBean server, so every test starts from the same unprovisioned inventory. The setup
 * populates the root as the console does and records every change and sample the root passes on.
 * The tests then provision VMs and check totals, path lookup, event delivery and placement. The
 * static root helper is shared with NewVMWizardTest.
 */
package org.ow2.jasmine.vmm.console.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Test;
import org.ow2.jasmine.vmm.api.DomainMXBean;
import org.ow2.jasmine.vmm.api.HostMXBean;
import org.ow2.jasmine.vmm.api.ResourceUsage;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.api.VMMException;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;
import org.ow2.jasmine.vmm.standin.StandInVMMServer;

public class AdminDomainTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own MBean server; registering the
	 * same ObjectNames twice in one server would fail.
	 */
	private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
	private StandInVMMServer server;
	private AdminDomain root;
	/**
	 * Both lists are filled by the root's listener and compared against expected events.
	 */
	private final List<Object> changes = new ArrayList<Object>();
	private final List<Map<String, ResourceUsage>> samples = new ArrayList<Map<String, ResourceUsage>>();

	@Before
	public void populate() throws Exception {
		server = new StandInVMMServer(mbeanServer, Path.of("stubs/inventory.txt"));
		root = root(mbeanServer);
		root.addModelListener(new IModelListener() {
			public void objectChanged(Object obj) {
				changes.add(obj);
			}

			public void perfNotification(Map<String, ResourceUsage> usage) {
				samples.add(usage);
			}
		});
	}

	/** The root domain of a server, populated as the console does it. */
	public static AdminDomain root(MBeanServer mbeanServer) throws Exception {
		final AdminDomain root = new AdminDomain("root",
				JMX.newMXBeanProxy(mbeanServer, new ObjectName(DomainMXBean.ROOT_DOMAIN), DomainMXBean.class));
		// An MBeanServer is itself an MBeanServerConnection, so no connector is needed. Its
		// broadcasters deliver notifications on the sending thread, which lets the tests check
		// events right after provisioning.
		root.setMbeanServerConnection(mbeanServer);
		root.populate(true, new NullProgressMonitor());
		return root;
	}

	/**
	 * Asks for VM vm1 with 2 vCPUs and 10240 MB of disk, using the first image of the pool at
	 * poolPath. A path that finds no pool yields the image UUID "none", which the tests expect to
	 * be refused. A path to a non-pool throws ClassCastException.
	 */
	private VirtualMachineMXBean provision(String poolPath, int memoryMB) throws VMMException {
		final VMConfigSpec spec = new VMConfigSpec();
		spec.setName("vm1");
		spec.setMemorySizeMB(memoryMB);
		spec.setNumVCPU(2);
		spec.setDiskSizeMB(10240);
		final ServerPoolProxy pool = (ServerPoolProxy) root.findResourceByPath(poolPath);
		spec.setVmImageUUID(pool == null ? "none" : pool.getImageStore().getVMImages().get(0).getUUID());
		// The spec goes to the root, not to the pool, so the server chooses the placement.
		return root.provisionVM(spec);
	}

	@Test
	public void populateBuildsPoolsAndSubDomainsThatUseTheParentsConnection() {
		assertEquals("main", root.getResourcePools()[0].getName());
		final AdminDomain lab = root.getSubDomains()[0];
		assertEquals("lab", lab.getResourcePath());
		// The sub-domain is expected to share the parent's connection rather than hold one of its
		// own.
		assertSame(mbeanServer, lab.getMBeanServerConnection());
		assertEquals("test", lab.getResourcePools()[0].getName());
		assertEquals(2, lab.getNumberOfPhysicalHosts());
		// Populating again is expected to rebuild the tree rather than add sub-domains twice.
		root.populate(true, new NullProgressMonitor());
		assertEquals(1, root.getSubDomains().length);
	}

	@Test
	public void figuresAreSummedAndCpuIsWeightedByHostCount() throws Exception {
		assertEquals(14, root.getNumberOfCpuCores());
		assertEquals(28672, root.getAggregateMemoryCapacityMB());
		// A domain with no hosts gives 0, not NaN.
		assertEquals(0f, new AdminDomain("empty").getAggregateCpuUtilization(), 0f);
		provision("lab/test", 1024);
		// beta: 2 vCPUs on 4 cores; its pool averages 0.25 over 2 of the 3 hosts.
		assertEquals(0.5f / 3, root.getAggregateCpuUtilization(), 1e-6f);
		// Free memory drops by exactly the VM's 1024 MB.
		assertEquals(28672 - 1024, root.getAggregateFreeMemoryMB());
		assertEquals(1, root.getNumberOfVirtualMachines());
		assertEquals(2, root.getNumberOfVirtualCpuCores());
	}

	@Test
	public void pathsReachDomainsPoolsHostsAndVMs() throws Exception {
		provision("lab/test", 1024);
		// A four-part path runs through domain, pool, host and VM.
		assertEquals("vm1", ((VirtualMachineMXBean) root.findResourceByPath("lab/test/beta/vm1")).getName());
		assertEquals("gamma", ((HostMXBean) root.findResourceByPath("lab/test/gamma")).getHostName());
		// The VM sits on beta, so asking for it on gamma gives null rather than an exception.
		assertNull(root.findResourceByPath("lab/test/gamma/vm1"));
		root.addSubDomain(new AdminDomain("main"));
		// When a sub-domain and a pool share the name main, lookup is expected to return the pool.
		assertTrue(root.findResourceByPath("main") instanceof ServerPoolProxy);
	}

	@Test
	public void notificationsReachTheRootUntilDisposed() throws Exception {
		provision("lab/test", 1024);
		// A change in a sub-domain's pool reaches the root's listeners as that sub-domain, not as
		// the pool.
		assertEquals(List.of(root.getSubDomains()[0]), changes);
		server.sendPerfSamples();
		assertEquals(2, samples.size());
		// One sample arrives per pool. The second holds beta, whose 2 vCPUs on 4 cores give a load
		// of 0.5.
		assertEquals(0.5f, samples.get(1).get("beta").getCpuLoad(), 0f);
		root.dispose(true);
		server.sendPerfSamples();
		// After dispose, the pools' listeners are gone and no new sample reaches the root.
		assertEquals(2, samples.size());
	}

	@Test
	public void provisioningPlacesTheVmWhereItFitsAndRefusesOtherwise() throws Exception {
		provision("main", 1024);
		// A change in one of the root's own pools arrives as that pool.
		assertEquals(List.of(root.getResourcePools()[0]), changes);
		provision("lab/test", 6000);
		assertEquals(1, ((HostMXBean) root.findResourceByPath("lab/test/beta")).getResidentVMs().size());
		// The same 6000 MB request again is expected to find no host with room.
		assertThrows(VMMException.class, () -> provision("lab/test", 6000));
		// No pool is found, so the spec carries the image "none" and is refused.
		assertThrows(VMMException.class, () -> provision("nowhere", 64));
	}
}
