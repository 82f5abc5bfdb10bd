package v.resource;

/**
 * <p>v.common内部使用.</p>
 * <p>用来实现各种自定义资源的初始化.</p>
 * <p>当管理器为各个资源对象解析加载完之后, 遍历各个对象, 实现该接口中的init()方法.
 * <b>注:</b></s>初始化的次序即可能是由内到外, 也可能是由外到内.</s></p>
 */
public interface VResourceInitializable{
	/**
	 * 初始化资源配置类.
	 * @param manager 此资源的管理器.
	 */
	public void init(VResourceMgr manager);
}
