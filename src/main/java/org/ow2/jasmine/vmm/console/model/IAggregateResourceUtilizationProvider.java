/*
 * Lets the console and the tests read a domain's or a pool's totals through one type. CPU
 * utilization is a fraction; memory and storage are in MB.
 */
package org.ow2.jasmine.vmm.console.model;

/**
 * Resource figures summed over the hosts below a node.
 */
public interface IAggregateResourceUtilizationProvider {

	float getAggregateCpuUtilization();

	long getAggregateFreeMemoryMB();

	long getAggregateFreeStorageMB();

	long getAggregateMemoryCapacityMB();

	long getAggregateStorageCapacityMB();

	int getNumberOfCpuCores();

	int getNumberOfPhysicalHosts();

	int getNumberOfVirtualCpuCores();

	int getNumberOfVirtualMachines();
}
