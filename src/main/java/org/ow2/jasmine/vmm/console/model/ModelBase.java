/*
 * Subclasses call the protected fire methods. Each one delivers to every listener in order of
 * registration, on the caller's thread.
 */
package org.ow2.jasmine.vmm.console.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ow2.jasmine.vmm.api.ResourceUsage;

/**
 * Keeps the model listeners of a node and calls each of them. Copy-on-write, as in Logger, so
 * that listeners may come and go while events are delivered.
 */
public abstract class ModelBase {

	/**
	 * Iteration works on a snapshot, so a listener added during delivery misses the current event.
	 */
	private final List<IModelListener> listenerList = new CopyOnWriteArrayList<IModelListener>();

	public void addModelListener(final IModelListener listener) {
		// Duplicates are kept: a listener added twice gets each event twice, and one remove drops
		// only one copy.
		listenerList.add(listener);
	}

	public void removeModelListener(final IModelListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * An exception thrown by a listener stops delivery to the listeners after it.
	 */
	protected void fireObjectChanged(final Object obj) {
		for (final IModelListener listener : listenerList) {
			listener.objectChanged(obj);
		}
	}

	protected void firePerfNotification(final Map<String, ResourceUsage> usage) {
		for (final IModelListener listener : listenerList) {
			listener.perfNotification(usage);
		}
	}
}
