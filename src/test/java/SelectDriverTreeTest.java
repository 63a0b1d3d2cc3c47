/*
 * Opens SelectDriverTree on the IR driver folder, selects a sample in its tree and expects
 * setDriverInfo to reach the page, then switches the extension to .prjdrv and repeats in the
 * projector driver folder. Class setup copies the two samples in and teardown deletes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.Arrays;

import javax.swing.JTree;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** T1: the SelectDriverTree window reports the file a user picks; the page switches its folder. */
public class SelectDriverTreeTest {

	private static final File kDevir = new File(TestPage.kDrivers, "sample.devir");
	private static final File kPrjdrv = new File(TestPage.kProjDrivers, "sample.prjdrv");

	@BeforeClass
	public static void drivers() throws Exception {
		TestPage.clear();
		DeviceDriverTreeTest.copy("sample.devir", kDevir);
		DeviceDriverTreeTest.copy("sample.prjdrv", kPrjdrv);
	}

	@AfterClass
	public static void tidy() {
		kDevir.delete();
		kPrjdrv.delete();
	}

	@Test
	public void t1SelectionCallsSetDriverInfoAndExtensionSwitchesFolders() throws Exception {
		// driverext picks the folder and filter the tree starts with.
		AppletPage page = TestPage.open("com.elteria.SelectDriverTree", "driverext=.devir");
		try {
			JTree tree = DeviceDriverTreeTest.find(page.frame(), JTree.class, null);
			assertEquals(Arrays.asList("sample.devir"), DeviceDriverTreeTest.leaves(tree, "sample"));
			DeviceDriverTreeTest.select(tree, "sample.devir");
			assertNotNull(TestPage.waitFor("js: setDriverInfo(sample.devir)", 2000));
			// After the switch the same JTree instance is expected to show the other folder.
			assertEquals("=> true", page.run("setFileExtension .prjdrv"));
			assertEquals(Arrays.asList("sample.prjdrv"), DeviceDriverTreeTest.leaves(tree, "sample"));
			DeviceDriverTreeTest.select(tree, "sample.prjdrv");
			assertNotNull(TestPage.waitFor("js: setDriverInfo(sample.prjdrv)", 2000));
		} finally {
			page.close();
		}
	}
}
