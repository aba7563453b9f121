/*
 * Mirrors a management domain as a console tree node whose children are server pool proxies and
 * nested domains, both read from a DomainMXBean by populate and released by dispose. Change and
 * performance events fire on a node and then climb through every ancestor. Resources are found by
 * '/'-separated names relative to a domain, and the MBean server connection comes from the nearest
 * ancestor that has one set. Every aggregate figure recurses over pools and sub-domains, and CPU
 * utilization is averaged with physical host counts as weights.
 */
package org.ow2.jasmine.vmm.console.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.ow2.jasmine.vmm.api.DomainMXBean;
import org.ow2.jasmine.vmm.api.ResourceUsage;
import org.ow2.jasmine.vmm.api.ServerPoolMXBean;
import org.ow2.jasmine.vmm.api.VMConfigSpec;
import org.ow2.jasmine.vmm.api.VMMException;
import org.ow2.jasmine.vmm.api.VirtualMachineMXBean;

public class AdminDomain extends ModelBase implements VMProvisioner, IAggregateResourceUtilizationProvider {

	protected String name;
	/**
	 * Null when built with the name-only constructor.
	 */
	protected DomainMXBean domainMBean;
	protected AdminDomain parentDomain;
	protected List<ServerPoolProxy> pools;
	protected List<AdminDomain> subDomains ;
	protected MBeanServerConnection mbeanServerConnection;
	
	public AdminDomain(String name, DomainMXBean domainMBean) {
		super();
		this.name = name;
		this.domainMBean = domainMBean;
		pools = new ArrayList<ServerPoolProxy>();
		subDomains = new ArrayList<AdminDomain>();
	}

	public AdminDomain(String name) {
		this(name, null);
	}

	/**
	 * Children are rebuilt only when a connection is reachable, directly or through an ancestor;
	 * otherwise the existing pools and sub-domains are kept. In recursive mode the sub-domains are
	 * still asked to populate themselves either way. Each pool adds 10 units of work to the
	 * monitor before it is created and populated.
	 */
	public void populate(boolean recursive, final IProgressMonitor monitor) {

		if (getMBeanServerConnection() != null) {

			pools.clear();
			monitor.subTask("Populating domain " + name + " ...");
			for (final ServerPoolMXBean poolMBean : domainMBean.getServerPools()) {

				monitor.worked(10);
				monitor.subTask("Creating pool " + poolMBean);

				final ServerPoolProxy poolProxy = new ServerPoolProxy(
						this,
						poolMBean.getName(),
						poolMBean);
				pools.add(poolProxy);

				poolProxy.populate(monitor);
			}

			// Sub-domains are replaced only in recursive mode. addSubDomain links each new child
			// to this node, which is how the child later finds the connection.
			if (recursive) {
				subDomains.clear();
				for (final DomainMXBean subDomainMBean : domainMBean.getSubDomains()) {

					final AdminDomain subDomain = new AdminDomain(subDomainMBean.getName(), subDomainMBean);
					addSubDomain(subDomain);
				}
			}

		}

		// Walks the sub-domains just rebuilt, or the old ones when no connection was found.
		if (recursive) {
			for (final AdminDomain subDomain : subDomains) {
				subDomain.populate(recursive, monitor);
			}
		}

	}

	/**
	 * Children are disposed before the lists are cleared, and the same flag is passed to every
	 * pool.
	 */
	public void dispose(boolean recursive) {
		for (final ServerPoolProxy pool : pools) {
			pool.dispose(recursive);
		}
		for (final AdminDomain dom : subDomains) {
			dom.dispose(recursive);
		}
		pools.clear();
		subDomains.clear();
	}

	/**
	 * The parent receives this domain rather than obj as the changed object, so each ancestor
	 * reports the child on the path that leads to the change.
	 */
	void propagateChangeEvent(final Object obj) {
		fireObjectChanged(obj);
		if (parentDomain != null) {
			parentDomain.propagateChangeEvent(this);
		}
	}

	/**
	 * The same usage map travels unchanged up to the root.
	 */
	void propagatePerfEvent(final Map<String, ResourceUsage> usage) {
		firePerfNotification(usage);
		if (parentDomain != null) {
			parentDomain.propagatePerfEvent(usage);
		}
	}

	public VirtualMachineMXBean provisionVM(final VMConfigSpec vmSpec) throws VMMException {
		return domainMBean.provisionVM(vmSpec, null, true);
	}

	/**
	 * Use '/' as separator.
	 */
	public String getResourcePath() {
		// A root domain has no path, and its direct children use just their own name. For a tree
		// root > a > b, b yields "a/b".
		if (parentDomain == null) {
			return null;
		}
		final String parentPath = parentDomain.getResourcePath();
		if (parentPath == null) {
			return name;
		}
		return parentPath + "/" + name;
	}

	/**
	 * Resolves a '/'-separated path relative to this domain.
	 */
	public Object findResourceByPath(final String resourcePath) {

		// A single name is matched against pools first and then sub-domains, so a pool hides a
		// sub-domain with the same name. For "a/b/c", pathElement is "a" and "b/c" is resolved by
		// the matching child.
		final int i = resourcePath.indexOf("/");
		if (i == -1) {
			for (final ServerPoolProxy pool : pools) {
				if (pool.getName().equals(resourcePath)) {
					return pool;
				}
			}
			for (final AdminDomain subDomain : subDomains) {
				if (subDomain.getName().equals(resourcePath)) {
					return subDomain;
				}
			}

			return null;
		}

		final String pathElement = resourcePath.substring(0, i);
		final String nextResourcePath = resourcePath.substring(i+1);

		for (final ServerPoolProxy pool : pools) {
			if (pool.getName().equals(pathElement)) {
				return pool.findResourceByPath(nextResourcePath);
			}
		}
		for (final AdminDomain subDomain : subDomains) {
			if (subDomain.getName().equals(pathElement)) {
				return subDomain.findResourceByPath(nextResourcePath);
			}
		}

		return null;
	}

	public final MBeanServerConnection getMBeanServerConnection() {
		// A connection set on this node wins; otherwise the lookup climbs to the nearest ancestor
		// that has one, and returns null if none does.
		if (mbeanServerConnection == null) {
			if (parentDomain != null) {
				return parentDomain.getMBeanServerConnection();
			}
			return null;
		}
		return mbeanServerConnection;
	}

	public ServerPoolProxy[] getResourcePools() {
		// Returns a new array, so later changes to the list do not affect callers.
		return pools.toArray(new ServerPoolProxy[pools.size()]);
	}

	public AdminDomain[] getSubDomains() {
		return subDomains.toArray(new AdminDomain[0]);
	}

	public void addSubDomain(final AdminDomain subDomain) {
		// The parent link is required by getResourcePath, connection lookup and event propagation.
		subDomains.add(subDomain);
		subDomain.setParentDomain(this);
	}

	public AdminDomain getParentDomain() {
		return parentDomain;
	}

	public void setParentDomain(final AdminDomain parentDomain) {
		this.parentDomain = parentDomain;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setMbeanServerConnection(
			final MBeanServerConnection mbeanServerConnection) {
		this.mbeanServerConnection = mbeanServerConnection;
	}

	@Override
	public float getAggregateCpuUtilization() {
		float cpuUtilization = 0;
		final int numHosts = getNumberOfPhysicalHosts();
		if (numHosts == 0) {
			return 0f;
		}

		for (final ServerPoolProxy pool : getResourcePools()) {
			cpuUtilization += pool.getAggregateCpuUtilization() * pool.getNumberOfPhysicalHosts();
		}
		for (final AdminDomain subDomain : subDomains) {
			cpuUtilization += subDomain.getAggregateCpuUtilization() * subDomain.getNumberOfPhysicalHosts();
		}

		return cpuUtilization / numHosts;
	}

	@Override
	public long getAggregateFreeMemoryMB() {
		long freeMemoryMB = 0L;
		for (final ServerPoolProxy pool : getResourcePools()) {
			freeMemoryMB += pool.getAggregateFreeMemoryMB();
		}
		for (final AdminDomain subDomain : subDomains) {
			freeMemoryMB += subDomain.getAggregateFreeMemoryMB();
		}
		return freeMemoryMB;
	}

	@Override
	public long getAggregateFreeStorageMB() {
		long freeStorageMB = 0L;
		for (final ServerPoolProxy pool : getResourcePools()) {
			freeStorageMB += pool.getAggregateFreeStorageMB();
		}
		for (final AdminDomain subDomain : subDomains) {
			freeStorageMB += subDomain.getAggregateFreeStorageMB();
		}
		return freeStorageMB;
	}

	@Override
	public long getAggregateMemoryCapacityMB() {
		long memoryCapacityMB = 0L;
		for (final ServerPoolProxy pool : getResourcePools()) {
			memoryCapacityMB += pool.getAggregateMemoryCapacityMB();
		}
		for (final AdminDomain subDomain : subDomains) {
			memoryCapacityMB += subDomain.getAggregateMemoryCapacityMB();
		}
		return memoryCapacityMB;
	}

	@Override
	public long getAggregateStorageCapacityMB() {
		long storageCapacityMB = 0L;
		for (final ServerPoolProxy pool : getResourcePools()) {
			storageCapacityMB += pool.getAggregateStorageCapacityMB();
		}
		for (final AdminDomain subDomain : subDomains) {
			storageCapacityMB += subDomain.getAggregateStorageCapacityMB();
		}
		return storageCapacityMB;
	}

	@Override
	public int getNumberOfCpuCores() {
		int numCpu = 0;
		for (final ServerPoolProxy pool : getResourcePools()) {
			numCpu += pool.getNumberOfCpuCores();
		}
		for (final AdminDomain subDomain : subDomains) {
			numCpu += subDomain.getNumberOfCpuCores();
		}
		return numCpu;
	}

	@Override
	public int getNumberOfPhysicalHosts() {
		// Serves as the divisor in getAggregateCpuUtilization, so it must count the same pools and
		// sub-domains that are weighted there.
		int numHosts = 0;
		for (final ServerPoolProxy pool : getResourcePools()) {
			numHosts += pool.getNumberOfPhysicalHosts();
		}
		for (final AdminDomain subDomain : subDomains) {
			numHosts += subDomain.getNumberOfPhysicalHosts();
		}
		return numHosts;
	}

	@Override
	public int getNumberOfVirtualCpuCores() {
		int numVCpu = 0;
		for (final ServerPoolProxy pool : getResourcePools()) {
			numVCpu += pool.getNumberOfVirtualCpuCores();
		}
		for (final AdminDomain subDomain : subDomains) {
			numVCpu += subDomain.getNumberOfVirtualCpuCores();
		}
		return numVCpu;
	}

	@Override
	public int getNumberOfVirtualMachines() {
		int numVM = 0;
		for (final ServerPoolProxy pool : getResourcePools()) {
			numVM += pool.getNumberOfVirtualMachines();
		}
		for (final AdminDomain subDomain : subDomains) {
			numVM += subDomain.getNumberOfVirtualMachines();
		}
		return numVM;
	}
}
