/*
 * Runtime field annotation that names a builder class in value, with an optional resource name and
 * property package, both empty by default.
 */
package v.resource.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段注入由ObjBuilder类value构建的资源
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface VBuilderResource {
	String name() default "";
	
	String propertisPackage() default "";
	
	/**
	 * ObjBuilder的实现类
	 */
	Class<?> value();
}
