/*
 * Records one injection point: the field, the name and type to look it up by, and the DefResource
 * matched to it, which setValue writes into the field.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class ResourceDepend {
	final String name;
	final Class<?> clazz;
	final boolean isStatic;
	final Field field;
	DefResource resource;

	ResourceDepend(final String name, final Class<?> clazz, final Field field) {
		this.name = name;
		this.clazz = clazz;
		this.isStatic = Modifier.isStatic(field.getModifiers());
		this.field = field;
	}

	public void setResource(final DefResource resource) {
		this.resource = resource;
	}

	public boolean hasResource() {
		return this.resource != null;
	}

	public void setValue(Object target) {
		try {
			// Static fields are written with the declaring class as target, which reflection
			// ignores for static fields.
			if (isStatic) target = field.getDeclaringClass();
			// A builder dependency is built here on demand, so the field gets the built object
			// even when that builder comes later in the children list.
			if (resource instanceof BuilderResource)
				resource.initFields();
			this.field.set(target, this.resource.getResource());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
