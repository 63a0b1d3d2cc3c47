/*
 * Stand-in for the NRC room controller that StateDeltaApplet talks to; this machine has none (see
 * README.md). It listens on 127.0.0.1 (or the address given), on port 80, where HTTPClientThread
 * always connects, and on the applet's statedeltaport, and answers from what it has received:
 * - HTTP/1.1 with digest login: a request that needs one and lacks it gets 401 with realm, qop, nonce
 *   and opaque, in that order (as a device may list them); the opaque must come back, and the
 *   response md5(md5(user:realm:password):nonce:nc:cnonce:qop:md5(method:uri)) is checked.
 *   GET and HEAD serve its folder without a login; PUT (login, 100 Continue, 204) stores a file in
 *   it; GET /httpd?action=... answers the user name for a valid login, else FAILED.
 * - POST /webview with a login answers 202 (593 while another webview session is open, as the
 *   device holds one at a time); then frames go both ways on that socket: 0, length low,
 *   length high, group, class, payload. It keeps a node table, lamp hours, log level, held events,
 *   node relays and identify states, and the last IR and RS-232 test codes, and reports them.
 * Its frame layouts (hex digits; the applet checks the lengths only):
 *   W S  node count(2) bus map of addresses 0-63(16) held event map(64) log level(2)
 *   A v  lamp hours(4) log level(2) node count(2) frames(8) events since reset(8) seconds up(8)
 *   W D  bus(2) node type(2) '+' or '-' bus map(16)
 *   W B  event(2) key state(1) events(4) held map(64)
 *   W P  node(2) identify 00/01(2) closed port map(64);   A m  log text
 *   L 02-15  names in its nrc_cfg.zip; L #  '1' or '0' per label class 02-15
 *   I H/I 1-8/I D  the last IR test code as learned; W R  node, port and the RS-232 test bytes
 *   W F  bus(2) percent(2) status char. An NRC firmware chunk (N l + N h, 516 bytes) ends with its
 *        block number and block count, two bytes each, high byte first.
 * Usage: java -cp target/classes NrcDevice <user> <password> <folder> [statedeltaport [address]]
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NrcDevice {

	private static final String kRealm = "NRC";
	private static final String kOpaque = "5ccc069c403ebaf9f0171e9517f40e41";
	private static final String kVersion = "0100";	// firmware and code version in the IR learn header
	private static final int kResetStatsEvid = 0xEB;
	private static final int kEmailStatsEvid = 0xED;

	private final String fUser;
	private final String fPassword;
	private final File fRoot;
	private final long fStart = System.currentTimeMillis();

	private final TreeMap<Integer, Integer> fNodes = new TreeMap<Integer, Integer>();	// bus -> type
	private final BitSet fHeld = new BitSet();
	private final BitSet fIdentify = new BitSet();
	private final Map<Integer, BitSet> fRelays = new HashMap<Integer, BitSet>();
	private int fLampHours, fLogLevel, fFrames, fEvents;
	private String fIrHeader = "", fIrTable = "", fIrData = "", fRsHeader = "", fRsData = "";
	private String[] fIrCode;		// the last IR test code: header, delay table, data
	private String fFwName;
	private ByteArrayOutputStream fFwData;
	private int fFwBlock;
	private final AtomicBoolean fSessionOpen = new AtomicBoolean();

	public NrcDevice(String user, String password, File root) {
		fUser = user;
		fPassword = password;
		fRoot = root;
	}

	public static void main(String[] args) throws Exception {
		NrcDevice device = new NrcDevice(args[0], args[1], new File(args[2]));
		String address = args.length > 4 ? args[4] : "127.0.0.1";
		device.listen(address, 80);
		if (args.length > 3 && Integer.parseInt(args[3]) != 80)
			device.listen(address, Integer.parseInt(args[3]));
		Thread.currentThread().join();	// serves until the process is ended
	}

	public void listen(String address, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address));
		daemon(() -> {
			try {
				while (true) {
					final Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				System.out.println("device: " + e);
			}
		});
		System.out.println("device: listening on " + address + ":" + port);
	}

	private static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		String nonce = Long.toHexString(new Random().nextLong());
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			for (String line; (line = readLine(in)) != null; ) {
				String[] req = line.split(" ");
				Map<String, String> h = new HashMap<String, String>();
				for (String l; (l = readLine(in)) != null && l.indexOf(':') > 0; )
					h.put(l.substring(0, l.indexOf(':')).toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
				byte[] body = new byte[h.containsKey("content-length") ? Integer.parseInt(h.get("content-length")) : 0];
				if (!h.containsKey("expect"))
					in.readFully(body);
				boolean login = loggedIn(h.get("authorization"), req[0], req[1], nonce);
				boolean action = req[1].startsWith("/httpd?action=");
				boolean head = req[0].equals("HEAD");
				boolean needsLogin = action || !req[0].equals("GET") && !head;
				File file = new File(fRoot, req[1]);
				System.out.println("device: " + line + (login ? " (login " + fUser + ")" : ""));
				// an action with a wrong login is answered FAILED below
				if (needsLogin && !login && !(action && h.containsKey("authorization")))
					reply(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + kRealm + "\", qop=\"auth\", nonce=\"" + nonce
							+ "\", opaque=\"" + kOpaque + "\"\r\n",
						bytes("Login required\r\n"), false);
				else if (action)
					reply(out, "200 OK", "", bytes((login ? fUser : "FAILED") + "\r\n"), false);
				else if (req[0].equals("POST") && !fSessionOpen.compareAndSet(false, true))
					reply(out, "593 Too Many Connections", "", null, false);
				else if (req[0].equals("POST")) {
					try {
						reply(out, "202 Accepted", "", null, false);
						session(s, in, out);
					} finally {
						fSessionOpen.set(false);
					}
					return;
				} else if (req[0].equals("PUT")) {
					if (h.containsKey("expect")) {
						reply(out, "100 Continue", "", null, false);
						in.readFully(body);
					}
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), body);
					reply(out, "204 No Content", "", null, false);
				} else if (file.isFile())
					reply(out, "200 OK", "", Files.readAllBytes(file.toPath()), head);
				else
					reply(out, "404 Not Found", "", bytes("Not found\r\n"), head);
			}
		} catch (IOException e) {
			// the peer went away: the connection ends
		} catch (RuntimeException e) {
			System.out.println("device: bad request or frame, connection closed: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0)
				return line.length() == 0 ? null : line.toString();
			if (b != '\r')
				line.append((char) b);
		}
		return line.toString();
	}

	private static void reply(OutputStream out, String status, String headers, byte[] body, boolean head) throws IOException {
		out.write(bytes("HTTP/1.1 " + status + "\r\n" + headers + (body == null ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n"));
		if (body != null && !head)
			out.write(body);
		out.flush();
	}

	private boolean loggedIn(String authorization, String method, String uri, String nonce) {
		if (authorization == null)
			return false;
		Map<String, String> v = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)").matcher(authorization);
		while (m.find())
			v.put(m.group(1), m.group(2));
		String ha1 = md5(fUser + ":" + kRealm + ":" + fPassword);
		return fUser.equals(v.get("username")) && nonce.equals(v.get("nonce")) && uri.equals(v.get("uri")) && kOpaque.equals(v.get("opaque"))
			&& md5(ha1 + ":" + nonce + ":" + v.get("nc") + ":" + v.get("cnonce") + ":" + v.get("qop") + ":" + md5(method + ":" + uri))
				.equals(v.get("response"));
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes(text))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	// The webview session: the device's state first, then a frame answered for each frame received,
	// and an empty 'x','x' frame after each 5 s without one, so the applet's 15 s read limit holds.
	private void session(Socket s, DataInputStream in, OutputStream out) throws IOException {
		synchronized (this) {
			log(out, "webview session for " + fUser);
			status(out);
			for (Map.Entry<Integer, Integer> node : fNodes.entrySet())
				send(out, 'W', 'D', hex(node.getKey(), 2) + hex(node.getValue(), 2) + '+' + busMap());
			labels(out);
		}
		while (true) {
			int b;
			try {
				s.setSoTimeout(5000);
				b = in.read();
				s.setSoTimeout(0);
			} catch (SocketTimeoutException e) {
				send(out, 'x', 'x', "");
				continue;
			}
			if (b < 0)
				return;
			if (b != 0)
				continue;
			int len = in.read() | in.read() << 8;
			char group = (char) in.read(), cls = (char) in.read();
			byte[] payload = new byte[len];
			in.readFully(payload);
			if (group == 'A' && cls == 'c')
				return;
			frame(out, group, cls, new String(payload, StandardCharsets.ISO_8859_1));
		}
	}

	private synchronized void frame(OutputStream out, char group, char cls, String p) throws IOException {
		fFrames++;
		switch (group + "" + cls) {
			case "=+":
			case "=-": {
				int bus = hex(p, cls == '+' ? 2 : 0);
				Integer type = cls == '+' ? Integer.valueOf(hex(p, 0)) : fNodes.remove(bus);
				if (cls == '+')
					fNodes.put(bus, type);
				send(out, 'W', 'D', hex(bus, 2) + hex(type == null ? 0 : type, 2) + cls + busMap());
				log(out, "node " + bus + (cls == '+' ? " added" : " deleted"));
				status(out);
				break;
			}
			case "AH":
				fLampHours = Integer.parseInt(p, 16);
				log(out, "lamp hours set to " + fLampHours);
				status(out);
				break;
			case "Al":
				fLogLevel = p.charAt(0) - '0';
				log(out, "log level set to " + fLogLevel);
				status(out);
				break;
			case "Kb": {
				int evid = hex(p, 0);
				fEvents = evid == kResetStatsEvid ? 0 : fEvents + 1;
				fHeld.set(evid, p.charAt(2) == 'd');
				send(out, 'W', 'B', p.substring(0, 3) + hex(fEvents, 4) + map(fHeld, 64));
				if (evid == kEmailStatsEvid)
					log(out, "statistics mailed: " + fFrames + " frames, " + fEvents + " events");
				status(out);
				break;
			}
			case "=I":
			case "=i":
				fIdentify.set(hex(p, 0), cls == 'I');
				puck(out, hex(p, 0));
				break;
			case "rx":
				relays(hex(p, 0)).set(hex(p, 2), p.charAt(4) == '1');
				puck(out, hex(p, 0));
				break;
			case "SD":
			case "ST":
			case "SM":
			case "SR":
				send(out, 'S', cls, probe(cls, p));
				break;
			case "IH":
				fIrHeader = p;
				fIrData = "";
				break;
			case "IT":
				fIrTable = p;
				break;
			case "ID":
				fIrData += p;
				break;
			case "IF":
				if (complete(out, p, fIrData)) {
					fIrCode = new String[] {fIrHeader, fIrTable, fIrData};
					log(out, "IR code sent on node " + fIrHeader.substring(0, 2) + " port " + fIrHeader.substring(2, 4));
				}
				break;
			case "RH":
				fRsHeader = p;
				fRsData = "";
				break;
			case "RD":
				fRsData += p;
				break;
			case "RF":
				if (complete(out, p, fRsData)) {
					StringBuilder sent = new StringBuilder(fRsHeader.substring(0, 4));
					for (int i = 0; i < fRsData.length(); i += 2)
						sent.append((char) hex(fRsData, i));
					send(out, 'W', 'R', sent.toString());
				}
				break;
			case "=L":
				learn(out, hex(p, 4));
				break;
			case "=l":
				log(out, "IR learn stopped");
				break;
			case "=F": {
				int bus = hex(p, 0);
				File file = new File(fRoot, p.substring(2).replace('\\', '/'));
				if (!fNodes.containsKey(bus))
					upgrade(out, bus, 0, 'i');
				else if (!file.isFile())
					upgrade(out, bus, 0, 'f');
				else {
					upgrade(out, bus, 0, '+');
					long blocks = (file.length() + 511) / 512;
					for (long i = 1; i <= blocks; i++)
						upgrade(out, bus, (int) (i * 100 / blocks), (char) 0);
				}
				break;
			}
			case "Ns":
				fFwName = p;
				fFwData = new ByteArrayOutputStream();
				fFwBlock = 0;
				upgrade(out, 0, 0, '+');
				break;
			case "Nl":
				fFwData.writeBytes(bytes(p));
				break;
			case "Nh": {
				fFwData.writeBytes(bytes(p.substring(0, 256)));
				int block = p.charAt(256) << 8 | p.charAt(257), count = p.charAt(258) << 8 | p.charAt(259);
				if (block != fFwBlock++ || block >= count) {
					upgrade(out, 0, 0, 'n');
					break;
				}
				upgrade(out, 0, (block + 1) * 100 / count, (char) 0);
				if (block + 1 == count)
					Files.write(new File(fRoot, fFwName).toPath(), fFwData.toByteArray());
				break;
			}
		}
	}

	// The F frame of a test code carries half its hex length, low byte only.
	private boolean complete(OutputStream out, String finish, String data) throws IOException {
		if (hex(finish, 0) == (data.length() / 2 & 0xFF))
			return true;
		log(out, "test code of " + data.length() / 2 + " bytes announced as " + hex(finish, 0));
		return false;
	}

	private void learn(OutputStream out, int port) throws IOException {
		if (fIrCode == null) {
			log(out, "IR learn: no code received");
			return;
		}
		String header = fIrCode[0], data = fIrCode[2];
		// version, code version, count, coda, carrier, reps, button, unused, while held
		send(out, 'I', 'H', kVersion + kVersion + hex(data.length() / 2, 2) + header.substring(8, 10) + header.substring(4, 8)
			+ header.substring(10, 12) + hex(port, 2) + "0" + header.charAt(12));
		for (int i = 0; i * 64 < data.length(); i++)
			send(out, 'I', (char) ('1' + i), data.substring(i * 64, Math.min(data.length(), i * 64 + 64)));
		send(out, 'I', 'D', (fIrCode[1] + "0".repeat(64)).substring(0, 64));
	}

	private void labels(OutputStream out) throws IOException {
		File config = new File(fRoot, "nrc_cfg.zip");
		if (!config.isFile())
			return;
		StringBuilder active = new StringBuilder();
		try (ZipFile zip = new ZipFile(config)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			for (int label = 0x02; label <= 0x15; label++) {
				boolean set = entries.hasMoreElements();
				if (set)
					send(out, 'L', (char) label, entries.nextElement().getName());
				active.append(set ? '1' : '0');
			}
		}
		send(out, 'L', '#', active.toString());
	}

	private static String probe(char type, String what) {
		if (type == 'R')
			return what.matches("\\s*[^@\\s,;]+@[^@\\s,;]+(\\s*[,;]\\s*[^@\\s,;]+@[^@\\s,;]+)*\\s*") ? "1" : "0";
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(what, type == 'D' ? 53 : type == 'T' ? 37 : 25), 2000);
			return "1";
		} catch (IOException e) {
			return "0";
		}
	}

	private void status(OutputStream out) throws IOException {
		int up = (int) ((System.currentTimeMillis() - fStart) / 1000);
		send(out, 'W', 'S', hex(fNodes.size(), 2) + busMap() + map(fHeld, 64) + hex(fLogLevel, 2));
		send(out, 'A', 'v', hex(fLampHours, 4) + hex(fLogLevel, 2) + hex(fNodes.size(), 2) + hex(fFrames, 8) + hex(fEvents, 8) + hex(up, 8));
	}

	private void puck(OutputStream out, int node) throws IOException {
		send(out, 'W', 'P', hex(node, 2) + (fIdentify.get(node) ? "01" : "00") + map(relays(node), 64));
	}

	private BitSet relays(int node) {
		return fRelays.computeIfAbsent(node, n -> new BitSet());
	}

	private void upgrade(OutputStream out, int bus, int pct, char status) throws IOException {
		send(out, 'W', 'F', hex(bus, 2) + hex(pct, 2) + status);
	}

	private void log(OutputStream out, String text) throws IOException {
		send(out, 'A', 'm', text);
	}

	private String busMap() {
		BitSet buses = new BitSet();
		for (int bus : fNodes.keySet())
			buses.set(bus);
		return map(buses, 16);
	}

	private static String map(BitSet bits, int digits) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < digits * 4; i += 4) {
			int digit = 0;
			for (int bit = i; bit < i + 4; bit++)
				digit = digit * 2 + (bits.get(bit) ? 1 : 0);
			hex.append(Integer.toHexString(digit).toUpperCase());
		}
		return hex.toString();
	}

	private static String hex(long value, int digits) {
		return String.format("%0" + digits + "X", value & ((1L << 4 * digits) - 1));
	}

	private static int hex(String text, int at) {
		return Integer.parseInt(text.substring(at, at + 2), 16);
	}

	private static void send(OutputStream out, char group, char cls, String payload) throws IOException {
		out.write(new byte[] {0, (byte) payload.length(), (byte) (payload.length() >> 8), (byte) group, (byte) cls});
		out.write(bytes(payload));
		out.flush();
	}
}
