package v.server.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassHelperTest {

	@Test
	void aRelativeClassPathEntryOfTheClassFolderIsScannedOnce() throws Exception {
		String classPath = System.getProperty("java.class.path");
		File folder = new File(ClassHelperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String relative = new File("").getAbsoluteFile().toURI().relativize(folder.toURI()).getPath();
		System.setProperty("java.class.path", relative);
		try {
			List<String> found = ClassHelper.scanClasses(ClassHelperTest.class, "classpath*:v.server.helper.ClassHelperTest*");
			assertEquals(1, found.stream().filter("v.server.helper.ClassHelperTest"::equals).count(), found.toString());
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
