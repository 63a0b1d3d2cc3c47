import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A0: each applet, started as the page starts it, tells the page it is ready. */
public class AppletStartTest {

	private void assertStarts(String name, String... pairs) throws Exception {
		TestPage.clear();
		AppletPage page = TestPage.open("com.elteria." + name, pairs);
		try {
			assertNotNull(name, TestPage.waitFor("js: appletIsReadyCallback(" + name + ")", 5000));
		} finally {
			page.close();
		}
	}

	@Test
	public void eachAppletReportsReady() throws Exception {
		assertStarts("SerializationApplet");
		assertStarts("DeviceDriverTree");
		assertStarts("SelectDriverTree");
		assertStarts("StateDeltaApplet", "statedeltahost=127.0.0.1");
	}
}
