package v.resource;

import java.util.Enumeration;

import v.common.property.PropertyMapper;

/**
 * 资源管理器
 */
public interface VResourceMgr{
	/**
	 * 全部资源.
	 */
	public Enumeration<VStatusResource> enumeration();
	
	/**
	 * 设置资源属性的映射器.
	 */
	public PropertyMapper getPropertyMapper();
}
