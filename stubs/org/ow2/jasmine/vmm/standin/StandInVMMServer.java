// Stand-in for the VMM server, which can't be had here: it reads an inventory file and serves its
// domains, pools, hosts, image stores, images and VMs as MXBeans, so that the console can run.
package org.ow2.jasmine.vmm.standin;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.jasmine.vmm.api.DomainMXBean;
import org.ow2.jasmine.vmm.api.HostMXBean;
import org.ow2.jasmine.vmm.api.ResourceUsage;
import org.ow2.jasmine.vmm.api.ServerPoolMXBean;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.api.VMMException;
import org.ow2.jasmine.vmm.api.VirtualMachineImageMXBean;
import org.ow2.jasmine.vmm.api.VirtualMachineImageStoreMXBean;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;

public class StandInVMMServer {

	private final MBeanServer mbeanServer;
	private final Map<String, Domain> domains = new HashMap<>();
	private final Map<String, Pool> pools = new LinkedHashMap<>();
	private final AtomicLong sequence = new AtomicLong();

	/** Registers the inventory's objects (format: see stubs/inventory.txt) in the MBean server. */
	public StandInVMMServer(MBeanServer mbeanServer, Path inventory) throws Exception {
		this.mbeanServer = mbeanServer;
		final Domain root = new Domain("root");
		mbeanServer.registerMBean(root, new ObjectName(DomainMXBean.ROOT_DOMAIN));
		domains.put("", root);
		for (String line : Files.readAllLines(inventory)) {
			final String[] f = line.trim().split("\\s+", 3);
			if (f.length < 2 || f[0].startsWith("#")) {
				continue;
			}
			final String parent = f[1].contains("/") ? f[1].substring(0, f[1].lastIndexOf('/')) : "";
			final String name = f[1].substring(f[1].lastIndexOf('/') + 1);
			switch (f[0]) {
			case "domain" -> {
				final Domain domain = new Domain(name);
				register(domain, "Domain", f[1]);
				domains.get(parent).subDomains.add(domain);
				domains.put(f[1], domain);
			}
			case "pool" -> {
				final Pool pool = new Pool(name);
				pool.objectName = register(pool, "Pool", f[1]);
				register(pool.store, "ImageStore", f[1]);
				domains.get(parent).pools.add(pool);
				pools.put(f[1], pool);
			}
			case "host" -> {
				final String[] figures = f[2].split("\\s+");
				final Host host = new Host(name, Integer.parseInt(figures[0]), Long.parseLong(figures[1]),
						Long.parseLong(figures[2]));
				register(host, "Host", f[1]);
				pools.get(parent).hosts.add(host);
			}
			case "image" -> {
				final Image image = new Image(name, f[2]);
				register(image, "Image", f[1]);
				pools.get(parent).store.images.add(image);
			}
			}
		}
	}

	private ObjectName register(Object mbean, String type, String key) {
		try {
			return mbeanServer.registerMBean(mbean, new ObjectName("vmm:type=" + type + ",key=" + ObjectName.quote(key)))
					.getObjectName();
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends each pool's performance sample: CPU load and used memory by host name. */
	public void sendPerfSamples() {
		for (Pool pool : pools.values()) {
			final Map<String, ResourceUsage> usage = new HashMap<>();
			for (Host host : pool.hosts) {
				usage.put(host.name, new ResourceUsage(host.getCPULoad(), host.memoryMB - host.getFreeMemoryMB()));
			}
			final Notification sample = new Notification(ServerPoolMXBean.PERF_NOTIFICATION, pool.objectName,
					sequence.incrementAndGet(), "Performance sample");
			sample.setUserData(usage);
			pool.sendNotification(sample);
		}
	}

	class Domain implements DomainMXBean {
		final String name;
		final List<Pool> pools = new ArrayList<>();
		final List<Domain> subDomains = new ArrayList<>();

		Domain(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public List<ServerPoolMXBean> getServerPools() {
			return List.copyOf(pools);
		}

		public List<DomainMXBean> getSubDomains() {
			return List.copyOf(subDomains);
		}

		/**
		 * Places the VM on the first host with room, in the first pool (depth-first from this
		 * domain) whose store has the spec's image.
		 */
		public synchronized VirtualMachineMXBean provisionVM(VMConfigSpec spec, Map<String, String> constraints,
				boolean sync) throws VMMException {
			final List<Pool> candidates = new ArrayList<>();
			collectPools(candidates);
			candidates.removeIf(pool -> pool.store.images.stream().noneMatch(i -> i.uuid.equals(spec.getVmImageUUID())));
			if (candidates.isEmpty()) {
				throw new VMMException("Unknown image " + spec.getVmImageUUID());
			}
			for (Pool pool : candidates) {
				for (Host host : pool.hosts) {
					if (host.getFreeMemoryMB() >= spec.getMemorySizeMB() && host.getFreeStorageMB() >= spec.getDiskSizeMB()) {
						final VM vm = new VM(spec);
						register(vm, "VM", vm.uuid);
						host.vms.add(vm);
						System.out.printf("Provisioned VM %s %s on host %s: %d MB memory, %d vCPUs, %d MB disk, image %s, %s%n",
								spec.getName(), vm.uuid, host.name, spec.getMemorySizeMB(), spec.getNumVCPU(),
								spec.getDiskSizeMB(), spec.getVmImageUUID(), spec.getGuestOsCustomizationParams());
						pool.sendNotification(new Notification(ServerPoolMXBean.CHANGE_NOTIFICATION, pool.objectName,
								sequence.incrementAndGet(), "VM " + spec.getName() + " created"));
						return vm;
					}
				}
			}
			throw new VMMException("No host has room for VM " + spec.getName());
		}

		void collectPools(List<Pool> all) {
			all.addAll(pools);
			for (Domain domain : subDomains) {
				domain.collectPools(all);
			}
		}
	}

	static class Pool extends NotificationBroadcasterSupport implements ServerPoolMXBean {
		final String name;
		ObjectName objectName;
		final List<Host> hosts = new ArrayList<>();
		final ImageStore store = new ImageStore();

		Pool(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public ObjectName getObjectName() {
			return objectName;
		}

		public List<HostMXBean> getManagedHosts() {
			return List.copyOf(hosts);
		}

		public VirtualMachineImageStoreMXBean getVMImageStore() {
			return store;
		}
	}

	/** Free figures and load are derived from the resident VMs. */
	static class Host implements HostMXBean {
		final String name;
		final int cores;
		final long memoryMB;
		final long storageMB;
		final List<VM> vms = new ArrayList<>();

		Host(String name, int cores, long memoryMB, long storageMB) {
			this.name = name;
			this.cores = cores;
			this.memoryMB = memoryMB;
			this.storageMB = storageMB;
		}

		public String getHostName() {
			return name;
		}

		public int getNumCPU() {
			return cores;
		}

		public float getCPULoad() {
			return Math.min(1f, vms.stream().mapToInt(vm -> vm.spec.getNumVCPU()).sum() / (float) cores);
		}

		public long getTotalMemoryMB() {
			return memoryMB;
		}

		public long getFreeMemoryMB() {
			return memoryMB - vms.stream().mapToLong(vm -> vm.spec.getMemorySizeMB()).sum();
		}

		public long getStorageCapacityMB() {
			return storageMB;
		}

		public long getFreeStorageMB() {
			return storageMB - vms.stream().mapToLong(vm -> vm.spec.getDiskSizeMB()).sum();
		}

		public List<VirtualMachineMXBean> getResidentVMs() {
			return List.copyOf(vms);
		}
	}

	static class VM implements VirtualMachineMXBean {
		final VMConfigSpec spec;
		final String uuid = UUID.randomUUID().toString();

		VM(VMConfigSpec spec) {
			this.spec = spec;
		}

		public String getName() {
			return spec.getName();
		}

		public String getUUID() {
			return uuid;
		}

		public int getNumVCPUs() {
			return spec.getNumVCPU();
		}
	}

	static class ImageStore implements VirtualMachineImageStoreMXBean {
		final List<Image> images = new ArrayList<>();

		public List<VirtualMachineImageMXBean> listVMImageTemplates() {
			return List.copyOf(images);
		}
	}

	static class Image implements VirtualMachineImageMXBean {
		final String name;
		final String description;
		final String uuid = UUID.randomUUID().toString();

		Image(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getUUID() {
			return uuid;
		}
	}

	/** Arguments: the inventory file, then the port of the RMI connector (default 9999). */
	public static void main(String[] args) throws Exception {
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 9999;
		System.setProperty("java.rmi.server.hostname", "localhost");
		final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		final StandInVMMServer server = new StandInVMMServer(mbeanServer, Path.of(args[0]));
		LocateRegistry.createRegistry(port);
		final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
		JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbeanServer).start();
		System.out.println("Stand-in VMM server at " + url);
		new Timer().schedule(new TimerTask() {
			public void run() {
				server.sendPerfSamples();
			}
		}, 5000, 5000);
	}
}
