package v.resource;

/**
 * 可替换实例的资源
 */
public interface VStatusResource0 extends VStatusResource{
	/**
	 * 替换资源的实例对象.
	 * @return 原对象
	 */
	public Object setResource(Object object);
}
