/*
 * Collects resources, wires their annotated fields to each other and starts them in one init call.
 * Registering creates a DefResource under a name, scans non-final fields for VResource or
 * VBuilderResource to record dependencies, and files it under embryos or adults. init then applies
 * properties, resolves dependencies in repeated passes, injects fields, moves everything to adults
 * and calls each adult's init hook. Public lookups return only ADULT resources, while dependency
 * resolution searches every registered one.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import v.Destoryable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.common.helper.NumberHelper;
import v.common.helper.ReflectUtil;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;
import v.common.property.PropertyObjParserHandler;
import v.common.unit.DefEnumeration;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

/**
 * 
 * 资源管理池
**/
public final class HatchFactoryResourceMgr implements Destoryable, VResourceMgr {
	private final PropertyMapper propertyMapper;
	private final Map<String, String> properties;
	private final List<DefResource> resources;
	private final Map<String, DefResource> resourceMap;

	private final List<DefResource> embryos;
	private final List<DefResource> childs;
	private final List<DefResource> adults;

	/**
	 * Properties are mapped only through methods not marked VIgnore, and fields are never set
	 * directly.
	 */
	private static final PropertyObjParserHandler HANDLER = new PropertyObjParserHandler() {
		public boolean allowMethod(final Method method) {
			return method.getAnnotation(VIgnore.class) == null;
		}

		public boolean allowField(final Field field) {return false;}
	};

	public HatchFactoryResourceMgr() {
		this(null, null);
	}

	public HatchFactoryResourceMgr(final Map<String, String> properties) {
		this(null, properties);
	}

	public HatchFactoryResourceMgr(final PropertyMapper mapper, final Map<String, String> properties) {
		// A map passed in by the caller is used as is, so later setProperty calls write into it.
		this.properties = properties == null ? new LinkedHashMap<>() : properties;

		this.propertyMapper = mapper == null ? new PropertyMapper(HANDLER) : mapper;

		this.resources = new LinkedList<DefResource>();
		this.resourceMap = new HashMap<>();

		this.embryos = new LinkedList<DefResource>();
		this.childs = new LinkedList<DefResource>();
		this.adults = new LinkedList<DefResource>();
	}

	/**
	 * 注册外部属性
	 */
	public void setProperty(final String key, final String val) {
		this.properties.put(key, val);
	}

	/**
	 * 注册外部属性群
	 */
	public void setProperty(final Map<String, String> props) {
		this.properties.putAll(props);
	}

	/**
	 * 获取外部属性
	 */
	public String getProperty(final String key) {
		return this.properties.get(key);
	}

	/**
	 * 获取外部属性
	 */
	public String getProperty(final String key, final String defaultValue) {
		final String value = this.properties.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * 新增 资源对象 不注入 不设置属性
	 */
	public void addResource(final Object resource) {
		this.addResource(null, resource);
	}
	/**
	 * 新增 资源对象 不注入 不设置属性
	 */
	public void addResource(final String resourceName, final Object resource) {
		final String name = getName(resourceName, resource.getClass(), null);
		// A duplicate name is ignored and the first registration is kept; every add method behaves
		// this way.
		if (this.resourceMap.containsKey(name))
			return;
		// Stored as a ready ADULT with no property mapping and no injection, though init still
		// runs its init hook.
		this.addResource0(new DefResource(name, resource));
	}

	/**
	 * 新增 资源类
	 */
	public void addCellClass(final Class<?> resourceClass) {
		VResource v_res = resourceClass.getAnnotation(VResource.class);
		// Name and property package come from the VResource annotation when present; otherwise
		// getName derives the name.
		this.addCellClass(v_res == null ? null : v_res.value(), v_res == null ? null : v_res.propertiesPackage(), resourceClass);
	}
	/**
	 * 新增 资源类
	 */
	public void addCellClass(final String propertiesPackage, final Class<?> resourceClass) {
		addCellClass(null, propertiesPackage, resourceClass);
	}
	/**
	 * 新增 资源类
	 */
	public void addCellClass(final String resourceName, final String propertiesPackage, final Class<?> resourceClass) {
		final String name = getName(resourceName, resourceClass, propertiesPackage);
		if (this.resourceMap.containsKey(name))
			return;
		// The class is instantiated right away through ReflectUtil.newObj.
		this.addCell0(name, propertiesPackage, resourceClass, ReflectUtil.newObj(resourceClass));
	}

	/**
	 * 新增已初始化的 资源对象 注入
	 */
	public void addCellObj(final Object resourceObj) {
		VResource v_res = resourceObj.getClass().getAnnotation(VResource.class);
		this.addCellObj(v_res == null ? null : v_res.value(), v_res == null ? null : v_res.propertiesPackage(), resourceObj);
	}
	/**
	 * 新增已初始化的 资源对象 注入
	 */
	public void addCellObj(final String propertiesPackage, final Object resourceObj) {
		addCellObj(null, propertiesPackage, resourceObj);
	}
	/**
	 * 新增已初始化的 资源对象 注入
	 */
	public void addCellObj(final String resourceName, final String propertiesPackage, final Object resourceObj) {
		final Class<?> resourceClass = resourceObj.getClass();
		final String name = getName(resourceName, resourceClass, propertiesPackage);
		if (this.resourceMap.containsKey(name))
			return;
		this.addCell0(name, propertiesPackage, resourceClass, resourceObj);
	}

	private void addCellBuilder(final VBuilderResource v_res) {
		final String resourceName = v_res.name();
		final String propertiesPackage = v_res.propertisPackage();
		final Class<?> resourceClass = v_res.value();
		final String name = getName(resourceName, resourceClass, propertiesPackage);
		if (this.resourceMap.containsKey(name))
			return;
		// Registers the class a VBuilderResource field points to. If the annotation gives no name,
		// the dependency is matched by comparing the field type with the builder's built type.
		this.addCell0(name, propertiesPackage, resourceClass, ReflectUtil.newObj(resourceClass));
	}

	private void addCell0(final String resourceName, final String propertiesPackage, final Class<?> resourceClazz, final Object resourceObj) {
		DefResource rst;
		// Builder classes get a BuilderResource so dependents receive the built object rather than
		// the builder.
		if (ObjBuilder.class.isAssignableFrom(resourceClazz))
			rst = new BuilderResource(resourceName, propertiesPackage, resourceObj);
		else
			rst = new DefResource(resourceName, propertiesPackage, resourceObj, resourceClazz);

		// Dependencies are gathered before the resource is added, so it enters embryos with its
		// full dependency count.
		for (Field field : ReflectUtil.getAllFields(resourceClazz)) {
			if (!Modifier.isFinal(field.getModifiers()))
				handleField(field, rst);
		}

		this.addResource0(rst);
	}

	private void handleField(final Field field, final DefResource resource) {
		VBuilderResource resource_builder;
		if ((resource_builder = field.getAnnotation(VBuilderResource.class)) != null) {
			field.setAccessible(true);
			resource.addDepend(new ResourceDepend(resource_builder.name(), field.getType(), field));
			// Registers the builder now so it already exists when setDepends runs.
			addCellBuilder(resource_builder);
		} else {
			VResource resource_depend;
			if ((resource_depend = field.getAnnotation(VResource.class)) != null) {
				field.setAccessible(true);
				resource.addDepend(new ResourceDepend(resource_depend.value(), field.getType(), field));
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getResource(final String resourceName) {
		final DefResource rst = this.resourceMap.get(resourceName);
		// A resource that is not yet ADULT reads as null, so before init only ready-made objects
		// are visible.
		if (rst != null && rst.getStatus() == VStatusResource.STATUS_ADULT)
			return (T) rst.getResource();
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getResource(final Class<T> resourceClazz) {
		// First tries the default name, which matches only resources added without a name or
		// property package. Then it falls back to the first adult whose type is assignable.
		Object rst = getResource(getName(null, resourceClazz,null));
		if (rst != null)
			return (T) rst;
		for (DefResource resource : this.adults) {
			if (resourceClazz.isAssignableFrom(resource.getResourceType()))
				return (T) resource.getResource();
		}
		return null;
	}

	public <T> List<T> getResources(final Class<T> resourceClazz) {
		List<T> rlist = new LinkedList<T>();
		for (DefResource resource : this.adults) {
			if (resourceClazz.isAssignableFrom(resource.getResourceType()))
				rlist.add((T) resource.getResource());
		}
		return rlist;
	}

	private void setProps() {
		for (DefResource resource : this.embryos)
			resource.setProperties(this.properties, this.propertyMapper);
	}

	private void setDepends() {
		// Loops until a pass promotes nothing; anything left in embryos has a dependency with no
		// registered match, and init fails listing their names.
		while (true) {
			int count = 0;
			Iterator<DefResource> iter = this.embryos.iterator();
			DefResource resource;
			while (iter.hasNext()) {
				if ((resource = iter.next()).depends(this)) {
					iter.remove();
					this.childs.add(resource);
					count++;
				}
			}
			if (count <= 0)
				break;
		}
		if (this.embryos.size() > 0)
			throw new RuntimeException(this.embryos.toString());
	}

	private void initChilds() {
		for (DefResource resource : this.childs)
			resource.initFields();
	}

	public void init() {
		// Order matters: properties are set while resources are still embryos, injection needs
		// resolved dependencies, and init hooks run only after every field is set.
		this.setProps();

		this.setDepends();

		this.initChilds();

		// All children become adults before any init hook runs, so hooks can look up any resource.
		this.adults.addAll(this.childs);
		this.childs.clear();

		for (DefResource resource : adults)
			resource.init(this);
	}

	public void destory() {
		// Destroys adults in registration order; resources still in other lists are not torn down.
		for (DefResource resource : adults)
			resource.destory();
		
		this.adults.clear();
		this.resources.clear();
		this.resourceMap.clear();
	}

	private void addResource0(DefResource resource) {
		this.resources.add(resource);
		this.resourceMap.put(resource.name, resource);

		switch (resource.getStatus()) {
			case VStatusResource.STATUS_EMBRYO:
				this.embryos.add(resource);
				break;
			case VStatusResource.STATUS_CHILD:
				this.childs.add((BuilderResource) resource);
				break;
			case VStatusResource.STATUS_ADULT:
				this.adults.add(resource);
				break;
		}
	}

	final DefResource getResource(final String resourceName, final Class<?> resourceClazz) {
		// An empty name is resolved by the default name, then by the first registered resource of
		// an assignable type whatever its status; a given name must match exactly.
		if (StrUtil.isEmpty(resourceName)) {
			DefResource rst = this.resourceMap.get(getName(null, resourceClazz, null));
			if (rst != null)
				return rst;
			for (DefResource resource : this.resources)
				if (resourceClazz.isAssignableFrom(resource.getResourceType()))
					return resource;
			return null;
		}
		return this.resourceMap.get(resourceName);
	}

	@Override
	public Enumeration<VStatusResource> enumeration() {
		return new DefEnumeration<VStatusResource>(this.resources.iterator());
	}

	@Override
	public PropertyMapper getPropertyMapper() {
		return this.propertyMapper;
	}

	/**
	 * An explicit name wins. Otherwise the name is the class name, "(0x", NumberHelper.to32Str of
	 * the class hash code, ")", and "-" plus the property package if one is given, so one class
	 * with two property packages gets two names.
	 */
	private static final String getName(String resourceName, final Class<?> resourceClazz, final String propPathName) {
		if (!StrUtil.isEmpty(resourceName))
			return resourceName;

		StringBuilder builder = new StringBuilder(64);
		builder.append(resourceClazz.getName()).append("(0x");
		NumberHelper.to32Str(builder, resourceClazz.hashCode());
		builder.append(')');
		if (!StrUtil.isEmpty(propPathName))
			builder.append('-').append(propPathName);
		return builder.toString();
	}

}
