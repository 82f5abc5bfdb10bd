package v.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * helper methods for reflection
 */
public class ReflectUtil {
	
	/**
	 * new instance by the no-arg constructor
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T newObj(Class<?> clazz) {
		try {
			Constructor<?> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return (T) c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * declared fields of clazz and its super classes
	 */
	public static final List<Field> getAllFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (; clazz != null; clazz = clazz.getSuperclass()) {
			Collections.addAll(fields, clazz.getDeclaredFields());
		}
		return fields;
	}
	
	public static final Method getInitMethod(Class<?> clazz) {
		return getMethod(clazz, "init");
	}
	
	public static final Method getDestoryMethod(Class<?> clazz) {
		return getMethod(clazz, "destory");
	}
	
	/**
	 * the public no-arg method named name, or null
	 */
	private static final Method getMethod(Class<?> clazz, String name) {
		try {
			Method m = clazz.getMethod(name);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
