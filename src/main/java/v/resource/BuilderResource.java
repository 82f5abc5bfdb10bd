/*
 * Registers an ObjBuilder as a resource: injected dependencies go into the builder, and the
 * published resource is the object it builds.
 */
package v.resource;

import java.lang.reflect.Method;

import v.Destoryable;
import v.ObjBuilder;
import v.common.helper.ReflectUtil;

class BuilderResource extends DefResource {
	final Object rawResource;
	public BuilderResource(String name, String propertiesPackage, Object resource) {
		super(name, propertiesPackage, resource, ((ObjBuilder<?>)resource).getType());
		this.rawResource = resource;
	}
	
	protected void initFields() {
		if (status == STATUS_ADULT) return;

		if (depends != null)
			for (ResourceDepend depend : depends)
				depend.setValue(resource);
		// Replaces the builder with its product after injection; ResourceDepend may call this
		// early, and the ADULT check keeps it to a single build.
		this.resource = ((ObjBuilder<?>)(rawResource)).build();

		status = STATUS_ADULT;
	}
	
	@Override
	public void destory() {
		if (status != STATUS_ADULT)
			return;

		if (resource instanceof Destoryable) {
			((Destoryable) resource).destory();
		} else {
			Method destoryMethod = ReflectUtil.getDestoryMethod(resource.getClass());
			if (destoryMethod != null) {
				try {
					destoryMethod.invoke(resource);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				// Falls back to the builder's own destory only when the built object offers no
				// destroy hook.
				if (rawResource instanceof Destoryable)
					((Destoryable) rawResource).destory();
			}
		}

		if (depends != null)
			depends.clear();

		status = STATUS_DEATH;
	}
}
