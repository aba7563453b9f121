/*
 * Each proxy starts empty. populate reads the hosts and image store and subscribes to the pool
 * MBean through the owning domain's connection; dispose unsubscribes. So populate needs the
 * domain's connection to be set, and dispose must run before that connection closes. Performance
 * notifications are forwarded with their host-keyed usage map, and every other type is reported as
 * a change of this pool. All figures are recomputed from the host MXBeans on each call, so every
 * getter makes one call or more per host.
 */
package org.ow2.jasmine.vmm.console.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.ow2.jasmine.vmm.api.HostMXBean;
import org.ow2.jasmine.vmm.api.ResourceUsage;
import org.ow2.jasmine.vmm.api.ServerPoolMXBean;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;
import org.ow2.jasmine.vmm.console.util.Logger;

/**
 * A server pool of a domain: its hosts and image store. It listens to its pool's notifications
 * and passes them up the domain tree. Figures are read live from the hosts.
 */
public class ServerPoolProxy implements IAggregateResourceUtilizationProvider, NotificationListener {

	protected AdminDomain domain;
	protected String name;
	protected ServerPoolMXBean poolMBean;
	/**
	 * The list is empty until populate, so every figure reads zero before then; populate replaces
	 * it with the pool's own list.
	 */
	protected List<HostMXBean> hosts = new ArrayList<HostMXBean>();
	/**
	 * This stays null until populate.
	 */
	protected VMImageStoreProxy imageStore;

	public ServerPoolProxy(final AdminDomain domain, final String name, final ServerPoolMXBean poolMBean) {
		this.domain = domain;
		this.name = name;
		this.poolMBean = poolMBean;
	}

	public void populate(final IProgressMonitor monitor) {
		hosts = poolMBean.getManagedHosts();
		imageStore = new VMImageStoreProxy(poolMBean.getVMImageStore());
		// A failed subscription is only logged. The proxy keeps its hosts and figures but never
		// passes on events.
		try {
			domain.getMBeanServerConnection().addNotificationListener(poolMBean.getObjectName(), this, null, null);
		} catch (final Exception e) {
			Logger.log("Cannot listen to pool " + name + ": " + e);
		}
	}

	public void dispose(final boolean recursive) {
		try {
			// The two-argument form removes every registration of this listener on the pool's
			// name. A failure, for instance on a closed connection, is only logged.
			domain.getMBeanServerConnection().removeNotificationListener(poolMBean.getObjectName(), this);
		} catch (final Exception e) {
			Logger.log("Cannot stop listening to pool " + name + ": " + e);
		}
	}

	@SuppressWarnings("unchecked")
	public void handleNotification(final Notification notification, final Object handback) {
		if (ServerPoolMXBean.PERF_NOTIFICATION.equals(notification.getType())) {
			// The cast is unchecked: user data of another type fails only when a listener reads
			// its values.
			domain.propagatePerfEvent((Map<String, ResourceUsage>) notification.getUserData());
		} else {
			// Every type other than a performance sample, change notifications included, is passed
			// up as a change of this pool.
			domain.propagateChangeEvent(this);
		}
	}

	/**
	 * Resolves "host" to that host and "host/vm" to that VM.
	 */
	public Object findResourceByPath(final String resourcePath) {
		// The path splits at the first slash only. So "beta/vm1" looks for VM vm1 on host beta,
		// and "beta/a/b" looks for a VM named "a/b". The first host with a matching name wins. If
		// there is no such host, or no such VM on it, the result is null.
		final int i = resourcePath.indexOf("/");
		final String hostName = i == -1 ? resourcePath : resourcePath.substring(0, i);
		for (final HostMXBean host : hosts) {
			if (host.getHostName().equals(hostName)) {
				if (i == -1) {
					return host;
				}
				for (final VirtualMachineMXBean vm : host.getResidentVMs()) {
					if (vm.getName().equals(resourcePath.substring(i + 1))) {
						return vm;
					}
				}
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public VMImageStoreProxy getImageStore() {
		return imageStore;
	}

	@Override
	public float getAggregateCpuUtilization() {
		// Mean load of the hosts.
		float cpuUtilization = 0;
		for (final HostMXBean host : hosts) {
			cpuUtilization += host.getCPULoad();
		}
		// This is an unweighted mean: loads 0.5 and 0 give 0.25. A pool with no hosts gives 0
		// rather than the NaN of 0/0.
		return hosts.isEmpty() ? 0f : cpuUtilization / hosts.size();
	}

	@Override
	public long getAggregateFreeMemoryMB() {
		// These sums read live from every host on each call and give 0 for a pool with no hosts.
		long freeMemoryMB = 0L;
		for (final HostMXBean host : hosts) {
			freeMemoryMB += host.getFreeMemoryMB();
		}
		return freeMemoryMB;
	}

	@Override
	public long getAggregateFreeStorageMB() {
		long freeStorageMB = 0L;
		for (final HostMXBean host : hosts) {
			freeStorageMB += host.getFreeStorageMB();
		}
		return freeStorageMB;
	}

	@Override
	public long getAggregateMemoryCapacityMB() {
		long memoryCapacityMB = 0L;
		for (final HostMXBean host : hosts) {
			memoryCapacityMB += host.getTotalMemoryMB();
		}
		return memoryCapacityMB;
	}

	@Override
	public long getAggregateStorageCapacityMB() {
		long storageCapacityMB = 0L;
		for (final HostMXBean host : hosts) {
			storageCapacityMB += host.getStorageCapacityMB();
		}
		return storageCapacityMB;
	}

	@Override
	public int getNumberOfCpuCores() {
		int numCpu = 0;
		for (final HostMXBean host : hosts) {
			numCpu += host.getNumCPU();
		}
		return numCpu;
	}

	@Override
	public int getNumberOfPhysicalHosts() {
		return hosts.size();
	}

	@Override
	public int getNumberOfVirtualCpuCores() {
		int numVCpu = 0;
		for (final HostMXBean host : hosts) {
			// Each host's resident VMs are listed and their vCPUs added, so the work grows with
			// hosts times VMs.
			for (final VirtualMachineMXBean vm : host.getResidentVMs()) {
				numVCpu += vm.getNumVCPUs();
			}
		}
		return numVCpu;
	}

	@Override
	public int getNumberOfVirtualMachines() {
		int numVM = 0;
		for (final HostMXBean host : hosts) {
			numVM += host.getResidentVMs().size();
		}
		return numVM;
	}
}
