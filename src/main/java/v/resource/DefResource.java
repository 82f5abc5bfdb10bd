/*
 * Tracks one registered resource through its lifecycle: EMBRYO after registration, CHILD once
 * depends has matched every declared dependency, ADULT after initFields writes them into its
 * fields, and DEATH after destory. The manager drives these steps in order and calls init on
 * adults. Objects added ready-made start as ADULT with no dependencies.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.Initializable;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;

class DefResource implements VStatusResource0, Destoryable {
	final String name;
	final String propertiesPackage;
	final Class<?> resourceClazz;
	List<ResourceDepend> depends;
	/**
	 * Counts dependencies still unmatched; depends decrements it as each one is found.
	 */
	int dependCount;
	Object resource;
	byte status;

	public DefResource(String name, String propertiesPackage, Object resource, Class<?> resourceClazz) {
		this.name = name;
		this.propertiesPackage = propertiesPackage;
		this.resourceClazz = resourceClazz;
		this.depends = null;
		this.dependCount = 0;
		this.resource = resource;
		this.status = STATUS_EMBRYO;
	}

	/**
	 * A ready-made resource has no property package and starts as ADULT, so it is never injected.
	 */
	public DefResource(String name, Object resource) {
		this.name = name;
		this.propertiesPackage = null;
		this.resourceClazz = resource.getClass();
		this.depends = null;
		this.dependCount = 0;
		this.resource = resource;
		this.status = STATUS_ADULT;
	}

	final void addDepend(ResourceDepend depend) {
		if (depends == null)
			depends = new LinkedList<>();

		depends.add(depend);
		dependCount++;
	}

	void setProperties(Map<String, String> argProps, PropertyMapper mapper) {
		// Skipped when no property package was given.
		if (!StrUtil.isEmpty(propertiesPackage))
			mapper.setProperties(resource, argProps, propertiesPackage);
	}

	boolean depends(HatchFactoryResourceMgr manaPool) {
		if (dependCount > 0) {
			for (ResourceDepend depend : depends) {
				// Dependencies already matched are skipped, so repeated passes only look up the
				// rest; a lookup can match a resource of any status.
				if (depend.hasResource()) continue;

				DefResource depResource = manaPool.getResource(depend.name, depend.clazz);
				if (depResource != null) {
					depend.setResource(depResource);
					dependCount--;
				}
			}
		}

		// A resource with no dependencies is promoted straight to CHILD on the first pass.
		if (dependCount == 0) {
			status = STATUS_CHILD;
			return true;
		}
		return false;
	}

	protected void initFields() {
		if (status == STATUS_ADULT)
			return;

		if (depends != null)
			for (ResourceDepend depend : depends)
				depend.setValue(resource);

		status = STATUS_ADULT;
	}

	/**
	 * Tries Initializable first, then VResourceInitializable, then a reflective init method, and
	 * any failure in the reflective call is rethrown unchecked.
	 */
	public void init(HatchFactoryResourceMgr manaPool) {
		if (resource instanceof Initializable) {
			((Initializable) resource).init();
		} else if (resource instanceof VResourceInitializable) {
			((VResourceInitializable) resource).init(manaPool);
		} else {
			Method initMethod = ReflectUtil.getInitMethod(resource.getClass());
			if (initMethod != null)
				try {
					initMethod.invoke(resource);
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
		}
	}

	@Override
	public void destory() {
		// Only ADULT resources are torn down, and errors from a reflective destroy are printed,
		// not rethrown.
		if (status != STATUS_ADULT)
			return;

		if (resource instanceof Destoryable) {
			((Destoryable) resource).destory();
		} else {
			Method destoryMethod = ReflectUtil.getDestoryMethod(resource.getClass());
			if (destoryMethod != null)
				try {
					destoryMethod.invoke(resource);
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}

		if (depends != null)
			depends.clear();

		status = STATUS_DEATH;
	}

	@Override
	public final String toString() {
		return this.name;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final Class<?> getResourceType() {
		return resourceClazz;
	}

	@Override
	public final Object getResource() {
		return resource;
	}

	@Override
	public final byte getStatus() {
		return status;
	}

	@Override
	public final Object setResource(Object object) {
		// Rejects objects that are not instances of the registered type.
		if (!this.resourceClazz.isInstance(object)) {
			throw new RuntimeException("class of resource is not right.");
		}
		Object old = this.resource;
		this.resource = object;
		return old;
	}

}
