/*
 * Tests HatchFactoryResourceMgr wiring: prefixed string properties set through setters; resources
 * registered by given name, by a @VResource class name or as a plain value; fields injected by
 * name, by type and through a builder; then init and destory called on the managed objects. A
 * second test expects init to fail, naming the resource, when a field has no provider.
 */
package v.resource;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import v.Initializable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;

class HatchFactoryResourceMgrTest {

	public static class Store {
		String url;
		int port;
		long timeout;
		boolean debug;
		String secret = "none";
		int inits, destorys;

		public void setUrl(String url) {
			this.url = url;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		/**
		 * This setter is expected to be skipped, so secret keeps its default although a
		 * store.secret property is set.
		 */
		@VIgnore
		public void setSecret(String secret) {
			this.secret = secret;
		}

		public void init() {
			inits++;
		}

		public void destory() {
			destorys++;
		}
	}

	public static class NameBuilder implements ObjBuilder<StringBuilder> {
		String prefix = "";

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public StringBuilder build() {
			return new StringBuilder(prefix).append("built");
		}

		@Override
		public Class<?> getType() {
			return StringBuilder.class;
		}
	}

	@VResource("service")
	public static class Service implements Initializable {
		@VResource("mainStore")
		Store byName;
		@VResource
		Store byType;
		@VResource("greeting")
		String greeting;
		/**
		 * Filled from NameBuilder.build after its prefix comes from the nb properties, giving
		 * pre-built.
		 */
		@VBuilderResource(value = NameBuilder.class, propertisPackage = "nb")
		StringBuilder built;
		String initGreeting;

		@Override
		public void init() {
			// initGreeting being hello shows that greeting is injected before init runs.
			initGreeting = greeting;
		}
	}

	public static class Lonely {
		@VResource
		Thread nobodyGivesThis;
	}

	@Test
	void injectsByNameTypeAndBuilderSetsPropertiesAndCallsInitAndDestory() {
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
		mgr.setProperty("store.url", "db://here");
		mgr.setProperty("store.port", "5432");
		// 9000000000 is beyond the int range, so this checks conversion for the long setter
		// parameter.
		mgr.setProperty("store.timeout", "9000000000");
		mgr.setProperty("store.debug", "true");
		mgr.setProperty("store.secret", "leaked");
		mgr.setProperty("nb.prefix", "pre-");
		// The second argument is the property prefix, so store.url and the other store properties
		// reach this Store's setters.
		mgr.addCellClass("mainStore", "store", Store.class);
		mgr.addResource("greeting", "hello");
		mgr.addCellClass(Service.class);
		mgr.init();

		Service service = mgr.getResource("service");
		Store store = mgr.getResource(Store.class);
		// Injection by name and by type must yield the same Store instance.
		assertSame(store, service.byName);
		assertSame(store, service.byType);
		assertEquals("hello", service.greeting);
		assertEquals("pre-built", service.built.toString());
		assertEquals("hello", service.initGreeting);
		assertEquals("db://here", store.url);
		assertEquals(5432, store.port);
		assertEquals(9000000000L, store.timeout);
		assertTrue(store.debug);
		assertEquals("none", store.secret);
		assertEquals(1, store.inits);
		assertEquals(Collections.singletonList(store), mgr.getResources(Store.class));
		Set<String> names = new HashSet<>();
		for (VStatusResource r : Collections.list(mgr.enumeration())) {
			names.add(r.getName());
			assertEquals(VStatusResource.STATUS_ADULT, r.getStatus());
		}
		// Four resources exist after init; three of their names are checked, and each resource is
		// expected at STATUS_ADULT.
		assertEquals(4, names.size());
		assertTrue(names.containsAll(Arrays.asList("mainStore", "greeting", "service")));

		mgr.destory();
		assertEquals(1, store.destorys);
		assertNull(mgr.getResource("service"));
	}

	@Test
	void initFailsWhenNothingProvidesADependency() {
		HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr();
		// A null property prefix is accepted here; the failure comes from the Thread field that
		// nothing registers.
		mgr.addCellClass("lonely", null, Lonely.class);
		RuntimeException e = assertThrows(RuntimeException.class, mgr::init);
		assertTrue(e.getMessage().contains("lonely"), e.getMessage());
	}
}
