package v.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * which setters and fields the property mapper may use
 */
public interface PropertyObjParserHandler {
	
	public boolean allowMethod(Method method);
	
	public boolean allowField(Field field);
}
