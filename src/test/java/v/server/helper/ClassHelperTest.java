/*
 * Tests ClassHelper's class and resource scans over class folders and jars. The tests expect a
 * classpath: pattern to search where the given class was loaded from and a classpath*: pattern to
 * search the java.class.path entries as well. Jars and folders are built in temp directories, and
 * the class path property is swapped for the duration of a scan.
 */
package v.server.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import v.common.helper.StrUtil;
import v.server.helper.ClassHelper.ClassResource;

class ClassHelperTest {

	/** runs scan with java.class.path set to entry */
	private static <T> T withClassPath(String entry, Scan<T> scan) throws Exception {
		// Saved first and restored in finally, so a failing scan cannot leave later tests with the
		// wrong class path.
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", entry);
		try {
			return scan.run();
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	private interface Scan<T> {
		T run() throws Exception;
	}

	@Test
	void findsClassesAndResourcesInAClassFolder() throws Exception {
		List<String> classes = ClassHelper.scanClasses(StrUtil.class, "classpath:v.common.helper.*");
		assertTrue(classes.containsAll(Arrays.asList("v.common.helper.StrUtil", "v.common.helper.UTF8Util")), classes.toString());
		assertFalse(classes.contains("v.common.buf.VBuf"));
		// Without a wildcard the dotted pattern acts as a prefix: Str matches StrUtil alone.
		assertEquals(Arrays.asList("v.common.helper.StrUtil"), ClassHelper.scanClasses(StrUtil.class, "classpath:v.common.helper.Str"));

		List<ClassResource> resources = ClassHelper.scanResources(StrUtil.class, "classpath:/v/common/helper/Str*.class");
		assertEquals(1, resources.size());
		assertEquals("StrUtil.class", resources.get(0).getFileName());
		try (DataInputStream in = new DataInputStream(resources.get(0).getIn())) {
			// 0xCAFEBABE is the class file magic number, showing that getIn opens the real class
			// bytes.
			assertEquals(0xCAFEBABE, in.readInt());
		}
		// The same path pattern without the classpath: prefix finds nothing.
		assertTrue(ClassHelper.scanResources(StrUtil.class, "v/common/helper/Str*.class").isEmpty());
	}

	@Test
	void findsClassesAndResourcesInAJarOnTheClassPath(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("lib.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("jarpkg/Hello.class"));
			out.write(new byte[] { 1, 2 });
			out.putNextEntry(new JarEntry("jarpkg/conf/app.txt"));
			out.write("from the jar".getBytes(StandardCharsets.UTF_8));
		}
		List<String> classes = withClassPath(jar.getPath(), () -> ClassHelper.scanClasses(ClassHelperTest.class, "classpath*:jarpkg.*"));
		assertEquals(Arrays.asList("jarpkg.Hello"), classes);
		List<ClassResource> resources = withClassPath(jar.getPath(), () -> ClassHelper.scanResources(ClassHelperTest.class, "classpath*:jarpkg/*.txt"));
		assertEquals(1, resources.size());
		assertEquals("app.txt", resources.get(0).getFileName());
		assertEquals(jar.getPath() + "!jarpkg/conf/app.txt", resources.get(0).getFilePath());
		byte[] text = new byte[100];
		// A single read into a 100-byte buffer is expected to return all 12 bytes of the text.
		assertEquals("from the jar", new String(text, 0, resources.get(0).getIn().read(text), StandardCharsets.UTF_8));
		// Without the star, the class path entry is not searched for this owner, so the jar yields
		// nothing.
		assertTrue(withClassPath(jar.getPath(), () -> ClassHelper.scanClasses(ClassHelperTest.class, "classpath:jarpkg.*")).isEmpty());
	}

	@Test
	void findsTheOwnJarOrFolderOfAClassUnderAPathWithASpace(@TempDir Path dir) throws Exception {
		String entry = "v/server/helper/ClassHelperTest$Scan.class";
		byte[] code = Files.readAllBytes(new File(ClassHelperTest.class.getResource("ClassHelperTest$Scan.class").toURI()).toPath());
		File folder = dir.resolve("my classes").toFile();
		File jar = dir.resolve("my lib.jar").toFile();
		new File(folder, entry).getParentFile().mkdirs();
		Files.write(new File(folder, entry).toPath(), code);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry(entry));
			out.write(code);
		}
		for (File location : new File[] { folder, jar }) {
			// With a null parent the class cannot resolve through the test's own loader, so its
			// code source is the spaced folder or jar.
			try (URLClassLoader loader = new URLClassLoader(new URL[] { location.toURI().toURL() }, null)) {
				Class<?> owner = loader.loadClass("v.server.helper.ClassHelperTest$Scan");
				// The location URL carries the space as %20, and the scan must still find the
				// class there.
				assertEquals(Arrays.asList(owner.getName()), ClassHelper.scanClasses(owner, "classpath:v.server.helper.ClassHelperTest$Sc"), location.getName());
			}
		}
	}

	@Test
	void aRelativeClassPathEntryOfTheClassFolderIsScannedOnce() throws Exception {
		File folder = new File(ClassHelperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String relative = new File("").getAbsoluteFile().toURI().relativize(folder.toURI()).getPath();
		List<String> found = withClassPath(relative, () -> ClassHelper.scanClasses(ClassHelperTest.class, "classpath*:v.server.helper.ClassHelperTest*"));
		// The folder is reached both as the owner's location and as the relative class path entry,
		// yet the class must be listed once.
		assertEquals(1, found.stream().filter("v.server.helper.ClassHelperTest"::equals).count(), found.toString());
	}
}
