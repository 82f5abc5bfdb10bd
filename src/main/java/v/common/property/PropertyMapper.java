/*
 * Copies string properties onto an object. Keys under a package prefix are stripped to a name. For
 * each name, it first tries a public one-argument setter and then a field of any visibility in the
 * class or its superclasses. A candidate is used only if the handler allows it and the text
 * converts to its type. If no setter or field matches, the property is ignored. Reflection
 * failures are rethrown wrapped in RuntimeException.
 */
package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import v.common.helper.ReflectUtil;

/**
 * sets properties "package.name" to objects by setters or fields
 */
public class PropertyMapper {
	private final PropertyObjParserHandler handler;
	
	public PropertyMapper(PropertyObjParserHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * for each key propertiesPackage.name, call the setter setName(x) or set the field name
	 */
	public void setProperties(Object target, Map<String, String> props, String propertiesPackage) {
		String prefix = propertiesPackage + '.';
		for (Map.Entry<String, String> e : props.entrySet()) {
			String key = e.getKey();
			// The key must be longer than the prefix, so "greeter." alone is skipped; setProperty
			// needs a non-empty name for charAt(0). Example: the package greeter with the key
			// greeter.greeting gives the name greeting.
			if (key.startsWith(prefix) && key.length() > prefix.length()) {
				setProperty(target, key.substring(prefix.length()), e.getValue());
			}
		}
	}
	
	private void setProperty(Object target, String name, String value) {
		// Only the first letter is upper-cased: greeting becomes setGreeting.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		try {
			// getMethods covers public methods, including inherited ones, in no fixed order. A
			// same-named setter whose parameter type convert rejects is skipped, so another
			// overload or the field can still take the value.
			for (Method m : target.getClass().getMethods()) {
				Object v;
				if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && handler.allowMethod(m)
						&& (v = convert(m.getParameterTypes()[0], value)) != null) {
					m.setAccessible(true);
					m.invoke(target, v);
					return;
				}
			}
			// The field fallback searches the class first and then its superclasses, and
			// setAccessible lets private fields be set.
			for (Field f : ReflectUtil.getAllFields(target.getClass())) {
				Object v;
				if (f.getName().equals(name) && handler.allowField(f) && (v = convert(f.getType(), value)) != null) {
					f.setAccessible(true);
					f.set(target, v);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * value as type, null when type is not String, a primitive or its wrapper
	 */
	private static Object convert(Class<?> type, String value) {
		if (type == String.class) return value;
		// Only non-String targets are trimmed. Number parsing throws NumberFormatException on bad
		// text, and that exception is not wrapped by the catch above. Boolean.valueOf yields false
		// for anything but "true" in any case. A char needs exactly one character after trimming,
		// otherwise convert returns null.
		value = value.trim();
		if (type == int.class || type == Integer.class) return Integer.valueOf(value);
		if (type == long.class || type == Long.class) return Long.valueOf(value);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
		if (type == short.class || type == Short.class) return Short.valueOf(value);
		if (type == byte.class || type == Byte.class) return Byte.valueOf(value);
		if (type == float.class || type == Float.class) return Float.valueOf(value);
		if (type == double.class || type == Double.class) return Double.valueOf(value);
		if ((type == char.class || type == Character.class) && value.length() == 1) return value.charAt(0);
		return null;
	}
}
