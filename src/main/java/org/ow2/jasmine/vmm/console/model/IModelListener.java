/*
 * Receives a changed domain or pool, or per-host samples keyed by host name.
 */
package org.ow2.jasmine.vmm.console.model;

import java.util.Map;

import org.ow2.jasmine.vmm.api.ResourceUsage;

public interface IModelListener {

	void objectChanged(Object obj);

	void perfNotification(Map<String, ResourceUsage> usage);
}
