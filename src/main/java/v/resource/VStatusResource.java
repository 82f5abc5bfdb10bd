package v.resource;

/**
 * 带有状态码的资源定义, 常用于比较庞大或初始化比较耗时的资源.<br>
 * 共有四种状态.<br>
 * STATUS_EMBRYO = 0;<br>
 * STATUS_CHILD = 1;<br>
 * STATUS_ADULT = 2;<br>
 * STATUS_DEATH = 3;
 */
public interface VStatusResource{
	/**
	 * 初始化状态, 此时该资源无法正常访问.<br>
	 * 该值存在的目的是当资源管理器在初始化阶段加载各个资源节点时, 
	 * 此时某个或某些资源尚未初始化完成, 并且该资源有被其它资源突出访问到的请求.
	 */
	public final static byte STATUS_EMBRYO = 0;
	
	/** 
	 * 待命状态, 此时该资源已要随时可用.  <br>
	 * 该值存在的目的是当資源管理器在初始化阶段加载各个资源节点时, 
	 * 某個或某些資源初始化完成, 并等待启用.
	 */
	public final static byte STATUS_CHILD = 1;
	
	/** 
	 * 生效状态, 此时该资源已可用.
	 */
	public final static byte STATUS_ADULT = 2;
	
	/** 
	 * 作废状态, 此时该资源已不可用.  <br>
	 * 该值存在的目的是在資源管理器内容有改变时, 
	 * 作废的资源已无法访问, 但可保证还在使用的业务能继续使用.
	 */
	public final static byte STATUS_DEATH = 3;
	
	/**
	 * 资源的命名.
	 * 资源管理器是通过名字来管理对象的.
	 * @return 唯一的名字.
	 */
	public String getName();
	
	/**
	 * 资源的实际类型.
	 * @return Class对象
	 */
	public Class<?> getResourceType();
	
	/**
	 * 资源的实例对象.
	 * @return 对象
	 */
	public Object getResource();
	
	/**
	 * 资源的状态码.
	 * @return 实现类中定义的状态码
	 */
	public byte getStatus();
}
