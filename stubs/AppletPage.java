/*
 * Stand-in for the web page and the browser's Java plug-in that host the applets; this machine has
 * neither (see README.md). It creates the real applet named on the command line, gives it its
 * <param> values (name=value arguments) and a frame, calls init() then start(), and then plays the
 * page script's part: each stdin line "method arg arg ..." calls the applet's public method of that
 * name and arity, and its result is printed as "=> result". stop() is called when stdin ends.
 * The page's JavaScript functions are the netscape.javascript.JSObject stand-in beside it.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

public class AppletPage implements AppletStub, AppletContext {

	private final Applet fApplet;
	private final Map<String, String> fParams = new HashMap<String, String>();
	private final JFrame fFrame;

	private AppletPage(String className, String[] pairs) throws Exception {
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			fParams.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		fApplet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		fApplet.setStub(this);
		fFrame = new JFrame(className);
		fFrame.setSize(size("width", 640), size("height", 350));
		fFrame.getContentPane().add(fApplet);
		fFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	private int size(String name, int defaultValue) {
		String value = fParams.get(name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Creates the applet, as the page's applet tag does, shows it, and calls init() then start().
	 */
	public static AppletPage open(String className, String... pairs) throws Exception {
		AppletPage page = new AppletPage(className, pairs);
		page.fFrame.setVisible(true);
		page.fApplet.init();
		page.fFrame.validate();
		page.fApplet.start();
		return page;
	}

	public Applet applet() {
		return fApplet;
	}

	public JFrame frame() {
		return fFrame;
	}

	/** The page is left: stop() as the browser calls it, then the window goes. */
	public void close() {
		fApplet.stop();
		fFrame.dispose();
	}

	/**
	 * Runs one line of page script, "method arg arg ...", and answers what is printed for it:
	 * "=> result", "!! exception", or null for a void method.
	 */
	public String run(String line) {
		List<String> words = split(line);
		if (words.isEmpty())
			return null;
		String name = words.remove(0);
		Method best = null;
		Object[] bestArgs = null;
		int bestScore = -1;
		for (Method m : fApplet.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != words.size())
				continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			int score = 0;
			for (int i = 0; i < types.length && args != null; i++) {
				args[i] = convert(words.get(i), types[i]);
				if (args[i] == null)
					args = null;
				else if (types[i] != String.class)
					score++;
			}
			if (args != null && score > bestScore) {
				best = m;
				bestArgs = args;
				bestScore = score;
			}
		}
		if (best == null)
			return "!! no method " + name + " taking " + words.size() + " such arguments";
		try {
			Object result = best.invoke(fApplet, bestArgs);
			if (best.getReturnType() == void.class)
				return null;
			if (result instanceof Object[])
				return "=> " + Arrays.deepToString((Object[]) result);
			return "=> " + result;
		} catch (InvocationTargetException e) {
			return "!! " + e.getCause();
		} catch (Exception e) {
			return "!! " + e;
		}
	}

	/** The argument as the parameter's type, or null when it does not convert. */
	private static Object convert(String word, Class<?> type) {
		try {
			if (type == String.class)
				return word;
			if (type == int.class)
				return Integer.valueOf(word);
			if (type == long.class)
				return Long.valueOf(word);
			if (type == float.class)
				return Float.valueOf(word);
			if (type == boolean.class && (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")))
				return Boolean.valueOf(word);
			if (type == char.class && word.length() == 1)
				return Character.valueOf(word.charAt(0));
		} catch (NumberFormatException e) {
			// does not convert
		}
		return null;
	}

	/**
	 * Blank-separated words; a double-quoted word may hold blanks, and in it \n stands for a newline
	 * and \" for a double quote.
	 */
	static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				StringBuilder word = new StringBuilder();
				for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
					char next = i + 1 < line.length() ? line.charAt(i + 1) : ' ';
					if (line.charAt(i) == '\\' && (next == 'n' || next == '"')) {
						word.append(next == 'n' ? '\n' : '"');
						i++;
					} else {
						word.append(line.charAt(i));
					}
				}
				words.add(word.toString());
				i++;
			} else {
				int end = i;
				while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
					end++;
				words.add(line.substring(i, end));
				i = end;
			}
		}
		return words;
	}

	public static void main(String[] args) throws Exception {
		AppletPage page = open(args[0], Arrays.copyOfRange(args, 1, args.length));
		page.script(System.in);
		page.close();
		System.exit(0);
	}

	void script(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			String out = run(line);
			if (out != null)
				System.out.println(out);
		}
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		String host = fParams.get("statedeltahost");
		try {
			return new URL("http://" + (host == null ? "localhost" : host) + "/");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getParameter(String name) {
		return fParams.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	/** The page keeps the size of its applet tag. */
	public void appletResize(int width, int height) {
	}

	// AppletContext: one applet on the page, and no browser to show documents in

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(fApplet));
	}

	public void showDocument(URL url) {
		System.out.println("page: showDocument(" + url + ")");
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("page: status " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
