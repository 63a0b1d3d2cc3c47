import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the applets' folders under user.home (made before FileSystemDB reads them, so that
 * initDB shows no first-run dialog), and the lines printed on stdout, where the JSObject stand-in
 * shows each call that reaches the page.
 */
public class TestPage {

	public static final File kHome = new File(System.getProperty("user.home"), "SP Controls");
	public static final File kRooms = new File(kHome, "nrc/userrooms");
	public static final File kDrivers = new File(kHome, "nrc/drivers");
	public static final File kProjDrivers = new File(kHome, "smartpanel/drivers");
	public static final File kFirmware = new File(kHome, "nrc/firmware");

	private static final List<String> sLines = new ArrayList<String>();

	static {
		delete(kHome);
		for (File dir : new File[] {kRooms, kDrivers, kProjDrivers, kFirmware, new File(kHome, "nrc/logs")})
			dir.mkdirs();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream() {
			public synchronized void flush() {
				String text = toString();
				int end = text.lastIndexOf('\n');
				if (end < 0)
					return;
				out.print(text.substring(0, end + 1));
				synchronized (sLines) {
					for (String line : text.substring(0, end).split("\r?\n"))
						sLines.add(line);
					sLines.notifyAll();
				}
				reset();
				write(text.substring(end + 1).getBytes(), 0, text.length() - end - 1);
			}
		}, true));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Starts the applet the way AppletPage does it. */
	public static AppletPage open(String className, String... pairs) throws Exception {
		return AppletPage.open(className, pairs);
	}

	/** Forgets the lines printed so far. */
	public static void clear() {
		synchronized (sLines) {
			sLines.clear();
		}
	}

	/** Waits up to ms for a printed line that starts with prefix, and answers it (null if none). */
	public static String waitFor(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (sLines) {
			while (true) {
				for (String line : sLines)
					if (line.startsWith(prefix))
						return line;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				sLines.wait(left);
			}
		}
	}

	/** The printed lines that start with prefix. */
	public static List<String> lines(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (sLines) {
			for (String line : sLines)
				if (line.startsWith(prefix))
					found.add(line);
		}
		return found;
	}
}
