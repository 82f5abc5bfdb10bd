/*
 * Runtime annotation for types and fields carrying a resource name and a property package, both
 * defaulting to the empty string.
 */
package v.resource.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在类上: 资源名与属性包; 在字段上: 注入的资源名, 空则按类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface VResource {
	String value() default "";
	
	String propertiesPackage() default "";
}
