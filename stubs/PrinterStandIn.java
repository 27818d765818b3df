// A stand-in for an ESC/POS receipt printer of the NZ range: the printer is a device and is not
// rebuilt here. The library's tests and example talk to this plain program instead, over TCP on
// 127.0.0.1 (plus the UDP "NZ-SEARCH" answer for the LAN search) or over a pair of streams (the
// Bluetooth socket and USB connection shadows). It reads the byte stream command by command,
// steps over the payload of every command that carries data, answers the queries (status, model,
// maker, process id, NV key list and capacity, automatic status back) from its own state, keeps
// registered NV graphics, and writes a transcript of what it printed, one line per item.
//
// Run: java stubs/PrinterStandIn.java <port> <model> <transcript file>
// (port 0 = a free one; it prints "listening 127.0.0.1 <port>"; stdin lines such as "cover 1",
// "paper 1", "near 1", "offline 0", "model NZ-R1001", "maker NORVAZO" change its state.)

package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class PrinterStandIn implements Closeable {

	/** NV graphics memory before any definition, in bytes. */
	public static final int NV_CAPACITY = 393216;

	public volatile String model;
	public volatile String maker = "NORVAZO";
	public volatile boolean coverOpen;
	public volatile boolean paperEnd;
	public volatile boolean nearEnd;
	public volatile boolean offline;

	private final List<String> lines = new ArrayList<>();
	private Writer file;
	// key (two characters) -> { width, height, black dots, data bytes }
	private final Map<String, int[]> nv = Collections.synchronizedMap(new TreeMap<>());
	private final Map<String, int[]> download = Collections.synchronizedMap(new TreeMap<>());
	private final List<int[]> fsq = Collections.synchronizedList(new ArrayList<>());
	private volatile int[] gsStar;
	private volatile boolean asb;
	private volatile int lastAsb = -1;
	private volatile OutputStream active;
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile Socket client;

	public PrinterStandIn(String model) { this.model = model; }

	public void setCoverOpen(boolean v) { this.coverOpen = v; statusChanged(); }
	public void setPaperEnd(boolean v) { this.paperEnd = v; statusChanged(); }
	public void setNearEnd(boolean v) { this.nearEnd = v; statusChanged(); }
	public void setOffline(boolean v) { this.offline = v; statusChanged(); }

	/** Everything printed so far, one line per item, each ending in '\n'. */
	public synchronized String transcript() { return lines.isEmpty() ? "" : String.join("\n", lines) + "\n"; }

	public synchronized void clearTranscript() { lines.clear(); }

	private synchronized void record(String line) {
		lines.add(line);
		if (file != null) {
			try {
				file.write(line + "\n");
				file.flush();
			} catch (IOException e) {
				System.err.println("transcript: " + e);
			}
		}
	}

	// ---- status ----

	private boolean inError() { return coverOpen || paperEnd || offline; }

	/** DLE EOT n: fixed bits 0x12 plus the state bits (cover open and paper end take it offline). */
	private int statusByte(int n) {
		int b = 0x12;
		if (n == 1 && inError()) b |= 0x08;
		if (n == 2) b |= (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0);
		if (n == 4) b |= (nearEnd ? 0x0C : 0) | (paperEnd ? 0x60 : 0);
		return b;
	}

	private int asbValue() {
		int b1 = 0x10 | (offline ? 0x08 : 0) | (coverOpen ? 0x20 : 0);
		int b3 = (nearEnd ? 0x03 : 0) | (paperEnd ? 0x0C : 0);
		return b1 | b3 << 16;
	}

	private void sendAsb(OutputStream out) {
		int v = asbValue();
		lastAsb = v;
		send(out, new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	private void sendAsbIfChanged(OutputStream out) { if (out != null && asb && asbValue() != lastAsb) sendAsb(out); }

	private void statusChanged() { sendAsbIfChanged(active); }

	private static void send(OutputStream out, byte[] b) {
		synchronized (out) {
			try {
				out.write(b);
				out.flush();
			} catch (IOException e) {
				// the other side has gone: nothing to answer
			}
		}
	}

	private int nvFree() {
		int used = 0;
		synchronized (nv) {
			for (int[] g : nv.values()) used += g[3];
		}
		return NV_CAPACITY - used;
	}

	// ---- connections ----

	/** Runs the command interpreter over a pair of streams until end of input. */
	public void serve(InputStream in, OutputStream out) {
		Session s = new Session(in, out);
		active = out;
		asb = false;
		lastAsb = -1;
		try {
			s.run();
		} catch (IOException e) {
			// connection reset: the session ends
		} finally {
			s.flushText();
			if (active == out) active = null;
		}
	}

	/** Listens on 127.0.0.1 (0 = a free port) for TCP, and UDP search on the same number. */
	public synchronized int listen(int port) throws IOException {
		if (server != null) return server.getLocalPort();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		for (int tries = 0; server == null; tries++) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(lo, port));
			try {
				udp = new DatagramSocket(new InetSocketAddress(lo, ss.getLocalPort()));
				server = ss;
			} catch (SocketException e) {
				ss.close();
				if (port != 0 || tries > 20) throw e;
			}
		}
		ServerSocket ss = server;
		DatagramSocket ds = udp;
		daemon("stand-in tcp", () -> {
			while (!ss.isClosed()) {
				try (Socket c = ss.accept()) {
					client = c;
					c.setTcpNoDelay(true);
					serve(c.getInputStream(), c.getOutputStream());
				} catch (IOException e) {
					// closed, or the client went away
				}
			}
		});
		daemon("stand-in udp", () -> {
			byte[] buf = new byte[512];
			while (!ds.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					ds.receive(p);
					String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim();
					if (q.equals("NZ-SEARCH")) {
						byte[] a = ("NZ-PRINTER " + model + " " + ss.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
						ds.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		return ss.getLocalPort();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public synchronized void close() {
		try {
			if (server != null) server.close();
			if (udp != null) udp.close();
			Socket c = client;
			if (c != null) c.close();
		} catch (IOException e) {
			// closing anyway
		}
		server = null;
		udp = null;
	}

	// ---- formatting ----

	private static String hex(byte[] d, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < d.length; i++) sb.append(i > from ? " " : "").append(String.format("%02X", d[i] & 0xFF));
		return sb.toString();
	}

	/** Printable ASCII as is (backslash doubled), any other byte as \xHH. */
	private static String show(byte[] d, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to && i < d.length; i++) {
			int b = d[i] & 0xFF;
			if (b == '\\') sb.append("\\\\");
			else if (b >= 0x20 && b < 0x7F) sb.append((char) b);
			else sb.append(String.format("\\x%02X", b));
		}
		return sb.toString();
	}

	private static int black(byte[] d, int off, int len) {
		int n = 0;
		for (int i = off; i < off + len && i < d.length; i++) n += Integer.bitCount(d[i] & 0xFF);
		return n;
	}

	private static int le16(byte[] d, int i) { return i + 1 < d.length ? (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 : 0; }

	private static int digit(int n) { return n >= '0' && n <= '9' ? n - '0' : n; }

	private static String key(byte[] d, int i) { return i + 1 < d.length ? show(d, i, i + 2) : "??"; }

	private static String image(int[] g) {
		return g == null ? "missing" : "w=" + g[0] + " h=" + g[1] + " black=" + g[2];
	}

	// ---- the interpreter ----

	private final class Session {
		private final InputStream in;
		private final OutputStream out;
		private final byte[] buf = new byte[8192];
		private int pos, len;
		private boolean owed; // an ASB is owed for data received in an error state
		private boolean quiet; // the current command came in an error state: no print, no answer
		private boolean page;
		private String packed; // "C 01" after GS D, waiting for its GrayBMP block
		private final StringBuilder text = new StringBuilder();
		private final Map<Integer, byte[]> symbols = new TreeMap<>(); // GS ( k cn -> stored data

		Session(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		private int next() throws IOException {
			if (pos == len) {
				if (owed) {
					owed = false;
					if (asb) sendAsb(out);
				}
				len = in.read(buf);
				pos = 0;
				if (len <= 0) {
					len = 0;
					return -1;
				}
			}
			return buf[pos++] & 0xFF;
		}

		private int u8() throws IOException {
			int b = next();
			if (b < 0) throw new EOFException();
			return b;
		}

		private int u16() throws IOException { return u8() | u8() << 8; }

		private byte[] bytes(long n) throws IOException {
			byte[] d = new byte[(int) n];
			for (int i = 0; i < n;) {
				if (pos == len) {
					if (next() < 0) throw new EOFException();
					pos--;
				}
				int k = (int) Math.min(n - i, len - pos);
				System.arraycopy(buf, pos, d, i, k);
				pos += k;
				i += k;
			}
			return d;
		}

		void flushText() {
			if (text.length() > 0) {
				record("TEXT " + text);
				text.setLength(0);
			}
		}

		private void emit(String line) {
			if (!quiet) {
				flushText();
				record(line);
			}
		}

		private void answer(byte[] b) { if (!quiet) send(out, b); }

		void run() throws IOException {
			for (int b; (b = next()) >= 0;) {
				try {
					command(b);
				} catch (EOFException e) {
					flushText();
					record("TRUNCATED");
					return;
				} catch (RuntimeException e) {
					flushText();
					record("MALFORMED " + e);
				}
			}
		}

		private void command(int b) throws IOException {
			sendAsbIfChanged(out);
			if (b == 0x10) {
				dle(u8());
				return;
			}
			if (b == 0x06) return; // ACK after a key list
			quiet = inError();
			owed |= quiet;
			if (b >= 0x20) {
				if (!quiet) text.append(show(new byte[] { (byte) b }, 0, 1));
				return;
			}
			switch (b) {
			case 0x0A -> emit("LF");
			case 0x0D -> emit("CR");
			case 0x09 -> emit("HT");
			case 0x18 -> emit("CANCEL");
			case 0x0C -> {
				if (page && !quiet) {
					emit("PAGE_PRINT");
					emit("STANDARD_MODE");
					page = false;
				} else {
					emit("FF");
				}
			}
			case 0x1B -> esc(u8());
			case 0x1D -> gs(u8());
			case 0x1C -> fs(u8());
			default -> emit(String.format("RAW %02X", b));
			}
		}

		private void dle(int c) throws IOException {
			if (c == 0x04) {
				int n = u8();
				flushText();
				record("STATUS_QUERY " + n);
				send(out, new byte[] { (byte) statusByte(n) });
			} else {
				quiet = inError();
				owed |= quiet;
				emit(String.format("RAW 10 %02X", c));
			}
		}

		private void esc(int c) throws IOException {
			switch (c) {
			case '@' -> {
				if (!quiet) page = false;
				emit("INIT");
			}
			case 'a' -> emit("ALIGN " + digit(u8()));
			case 'E' -> emit("BOLD " + (u8() & 1));
			case 'G' -> emit("DOUBLE_STRIKE " + (u8() & 1));
			case '-' -> emit("UNDERLINE " + digit(u8()));
			case 'M' -> emit("FONT " + digit(u8()));
			case '!' -> emit(String.format("PRINT_MODE 0x%02X", u8()));
			case 'J' -> emit("FEED_DOTS " + u8());
			case 'K' -> emit("REVERSE_FEED_DOTS " + u8());
			case 'd' -> emit("FEED_LINES " + u8());
			case 'e' -> emit("REVERSE_FEED_LINES " + u8());
			case '3' -> emit("LINE_SPACING " + u8());
			case '2' -> emit("LINE_SPACING_DEFAULT");
			case ' ' -> emit("CHAR_SPACING " + u8());
			case '{' -> emit("UPSIDE_DOWN " + (u8() & 1));
			case 'V' -> emit("ROTATE90 " + digit(u8()));
			case 'T' -> emit("PAGE_DIRECTION " + digit(u8()));
			case 't' -> emit("CODE_PAGE " + u8());
			case 'R' -> emit("CHARSET " + u8());
			case 'r' -> emit("COLOR " + digit(u8()));
			case 'U' -> emit("UNIDIRECTIONAL " + (u8() & 1));
			case '%' -> emit("USER_CHARS_ON " + (u8() & 1));
			case '=' -> emit("DEVICE " + u8());
			case 'c' -> {
				int f = u8(), n = u8();
				emit(f == '5' ? "PANEL_KEYS " + (n & 1) : "SENSOR " + digit(f) + " " + n);
			}
			case 'p' -> emit("DRAWER " + digit(u8()) + " " + u8() + " " + u8());
			case '$' -> emit("POSITION " + u16());
			case '\\' -> emit("REL_POSITION " + (short) u16());
			case 'W' -> emit("PAGE_AREA " + u16() + " " + u16() + " " + u16() + " " + u16());
			case 'L' -> {
				if (!quiet) page = true;
				emit("PAGE_MODE");
			}
			case 'S' -> {
				if (!quiet) page = false;
				emit("STANDARD_MODE");
			}
			case 0x0C -> emit("PAGE_PRINT");
			case '*' -> {
				int m = u8(), w = u16(), per = (m == 32 || m == 33) ? 3 : 1;
				byte[] d = bytes((long) w * per);
				emit("IMAGE_COLUMN " + m + " w=" + w + " h=" + per * 8 + " black=" + black(d, 0, d.length));
			}
			case '&' -> {
				int y = u8(), c1 = u8(), c2 = u8();
				for (int ch = c1; ch <= c2; ch++) bytes((long) y * u8());
				emit("USER_CHARS " + c1 + " " + c2);
			}
			default -> emit(String.format("RAW 1B %02X", c));
			}
		}

		private void gs(int c) throws IOException {
			switch (c) {
			case '!' -> emit(String.format("SIZE 0x%02X", u8()));
			case 'B' -> emit("REVERSE " + (u8() & 1));
			case 'b' -> emit("SMOOTHING " + (u8() & 1));
			case 'L' -> emit("LEFT_MARGIN " + u16());
			case 'W' -> emit("PRINT_WIDTH " + u16());
			case '$' -> emit("PAGE_VPOS " + u16());
			case '\\' -> emit("PAGE_REL_VPOS " + (short) u16());
			case 'P' -> emit("MOTION " + u8() + " " + u8());
			case 'h' -> emit("HEIGHT " + u8());
			case 'w' -> emit("MODULE " + u8());
			case 'H' -> emit("HRI " + digit(u8()));
			case 'f' -> emit("HRI_FONT " + digit(u8()));
			case 0x0C -> emit("MARK_FEED");
			case 'V' -> {
				int m = u8();
				boolean n = m == 65 || m == 66 || m == 97 || m == 98 || m == 103 || m == 104;
				emit("CUT " + digit(m) + (n ? " " + u8() : ""));
			}
			case 'a' -> {
				int n = u8();
				asb = n != 0;
				emit("ASB " + n);
				if (asb) sendAsb(out);
			}
			case 'I' -> {
				int n = u8();
				String name = n == 67 ? model : n == 66 ? maker : null;
				emit(n == 67 ? "MODEL_QUERY" : n == 66 ? "MAKER_QUERY" : "INFO_QUERY " + n);
				if (name != null) answer(("_" + name + "\0").getBytes(StandardCharsets.US_ASCII));
			}
			case 'k' -> {
				int m = u8();
				byte[] d;
				if (m < 65) {
					StringBuilder sb = new StringBuilder();
					for (int b; (b = u8()) != 0;) sb.append((char) b);
					d = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
				} else {
					d = bytes(u8());
				}
				emit("BARCODE " + m + " data=" + show(d, 0, d.length));
			}
			case '*' -> {
				int x = u8(), y = u8();
				byte[] d = bytes(x * y * 8L);
				int[] g = { x * 8, y * 8, black(d, 0, d.length), d.length };
				if (!quiet) gsStar = g;
				emit("GS* " + x + " " + y + " " + image(g));
			}
			case '/' -> emit("GS/ " + digit(u8()) + " " + image(gsStar));
			case 'v' -> {
				int z = u8(), m = u8(), xb = u16(), h = u16();
				byte[] d = bytes((long) xb * h);
				emit(z == '0' ? "IMAGE_RASTER w=" + xb * 8 + " h=" + h + " black=" + black(d, 0, d.length) + " mode=" + m
						: String.format("RAW 1D 76 %02X", z));
			}
			case 'D' -> {
				int m = u8();
				if (m != '0') {
					emit(String.format("RAW 1D 44 %02X", m));
					return;
				}
				// 'C' (NV) or 'S' (download), '0', two key digits, '4', '1': the GrayBMP block follows
				byte[] d = bytes(6);
				if (!quiet) packed = (char) (d[0] & 0xFF) + " " + key(d, 2);
			}
			case '(' -> gsParen(u8());
			case '8' -> {
				int l = u8();
				if (l != 'L') {
					emit(String.format("RAW 1D 38 %02X", l));
					return;
				}
				long p = u16() | (long) u16() << 16;
				graphics(bytes(p));
			}
			default -> emit(String.format("RAW 1D %02X", c));
			}
		}

		private void gsParen(int kind) throws IOException {
			if (kind == 'z') {
				String tag = new String(bytes(10), StandardCharsets.ISO_8859_1);
				long n = u16() | (long) u16() << 16;
				tagged(tag, bytes(n));
				return;
			}
			byte[] d = bytes(u16());
			int fn = d.length > 0 ? d[0] & 0xFF : -1;
			switch (kind) {
			case 'L' -> graphics(d);
			case 'k' -> symbol(d);
			case 'H' -> {
				if (fn == 48 && d.length >= 6 && d[1] == 48) {
					emit("PROCESS_ID " + show(d, 2, 6));
					answer(new byte[] { 0x37, 0x22, d[2], d[3], d[4], d[5], 0 });
				} else {
					emit("GS(H " + hex(d, 0));
				}
			}
			case 'N' -> emit(fn == 48 && d.length > 1 ? "CHAR_COLOR " + digit(d[1] & 0xFF) : "GS(N " + hex(d, 0));
			default -> emit("GS(" + (char) kind + (d.length > 0 ? " " : "") + hex(d, 0));
			}
		}

		/** GS ( z blocks: the packed GrayBMP image and the watermark. */
		private void tagged(String tag, byte[] d) {
			if (tag.equals("GrayBMP   ") && d.length >= 14) {
				int w = le16(d, 6) | le16(d, 8) << 16, h = le16(d, 10) | le16(d, 12) << 16;
				int blk = 0, row = (w + 1) / 2; // 4 bits a pixel, high nibble left, 0xF black
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w && 14 + y * row + x / 2 < d.length; x++) {
						blk += ((d[14 + y * row + x / 2] >> (x % 2 == 0 ? 4 : 0)) & 0xF) == 0xF ? 1 : 0;
					}
				}
				int[] g = { w, h, blk, d.length - 14 };
				String bits = "bpp=" + d[4] + " compression=" + d[5];
				if (packed == null) {
					emit("GRAYBMP " + image(g) + " " + bits);
					return;
				}
				if (!quiet) (packed.startsWith("C") ? nv : download).put(packed.substring(2), g);
				emit("PACKED_DEFINE " + packed + " " + image(g) + " " + bits);
				packed = null;
			} else if (tag.equals("WaterMark ") && d.length >= 15) {
				StringBuilder sb = new StringBuilder("WATERMARK on=" + d[0] + " key=" + key(d, 1));
				for (int p = 0; p < 3; p++) {
					String r = new StringBuilder(show(d, 3 + 4 * p, 7 + 4 * p)).reverse().toString();
					try {
						sb.append(" p").append(p + 1).append('=').append(Integer.parseInt(r, 16));
					} catch (NumberFormatException e) {
						sb.append(" p").append(p + 1).append("=?").append(r);
					}
				}
				emit(sb.toString());
			} else {
				emit("GS(z " + tag.trim() + " length=" + d.length);
			}
		}

		/** GS ( L / GS 8 L, m = 48: d = m fn parameters. */
		private void graphics(byte[] d) {
			int fn = d.length > 1 ? d[1] & 0xFF : -1;
			boolean dl = fn >= 80 && fn < 112;
			Map<String, int[]> store = dl ? download : nv;
			String pre = dl ? "DL_" : "NV_";
			switch (fn) {
			case 51 -> {
				emit("NV_CAPACITY_QUERY");
				answer(("71" + nvFree() + "\0").getBytes(StandardCharsets.US_ASCII));
			}
			case 64 -> {
				emit("NV_KEYS_QUERY");
				StringBuilder sb = new StringBuilder("7r@");
				synchronized (nv) {
					for (String k : nv.keySet()) sb.append(k);
				}
				answer((sb + "\0").getBytes(StandardCharsets.ISO_8859_1));
			}
			case 65, 81 -> {
				if (!quiet) store.clear();
				emit(pre + "DELETE_ALL");
			}
			case 66, 82 -> {
				if (!quiet) store.remove(key(d, 2));
				emit(pre + "DELETE " + key(d, 2));
			}
			case 67, 83 -> {
				int w = le16(d, 6), h = le16(d, 8), size = (w + 7) / 8 * h;
				int[] g = { w, h, black(d, 11, size), size };
				if (!quiet && d.length >= 11) store.put(key(d, 3), g);
				emit(pre + "DEFINE " + key(d, 3) + " " + image(g) + (d.length > 5 && d[5] != 1 ? " colors=" + d[5] : ""));
			}
			case 69, 85 -> {
				String scale = d.length > 5 && (d[4] != 1 || d[5] != 1) ? " scale=" + d[4] + "x" + d[5] : "";
				emit(pre + "PRINT " + key(d, 2) + " " + image(store.get(key(d, 2))) + scale);
			}
			case 112 -> {
				int w = le16(d, 6), h = le16(d, 8);
				emit("GRAPHICS_BUFFER " + image(new int[] { w, h, black(d, 10, (w + 7) / 8 * h) }));
			}
			case 50 -> emit("GRAPHICS_PRINT");
			default -> emit("GS(L fn=" + fn + (d.length > 2 ? " " + hex(d, 2) : ""));
			}
		}

		/** GS ( k: d = cn fn parameters. */
		private void symbol(byte[] d) {
			int cn = d.length > 0 ? d[0] & 0xFF : -1, fn = d.length > 1 ? d[1] & 0xFF : -1;
			String sym = cn == 49 ? "QR" : cn == 48 ? "PDF417" : cn == 51 ? "DATABAR" : null;
			String name = sym == null ? null : switch (cn << 8 | fn) {
			case 49 << 8 | 65 -> "QR_MODEL";
			case 48 << 8 | 65 -> "PDF417_COLUMNS";
			case 48 << 8 | 66 -> "PDF417_ROWS";
			case 48 << 8 | 68 -> "PDF417_ROW_HEIGHT";
			case 48 << 8 | 70 -> "PDF417_OPTIONS";
			case 51 << 8 | 71 -> "DATABAR_MAX_WIDTH";
			case 48 << 8 | 67, 49 << 8 | 67, 51 << 8 | 67 -> sym + "_MODULE";
			case 48 << 8 | 69, 49 << 8 | 69 -> sym + "_EC";
			default -> null;
			};
			if (fn == 80 && sym != null) {
				if (!quiet) symbols.put(cn, d);
			} else if (fn == 81 && sym != null) {
				byte[] s = symbols.get(cn);
				if (s == null) emit(sym + " missing");
				else if (cn == 51) emit("DATABAR_STACKED " + (s.length > 3 ? s[3] & 0xFF : -1) + " data=" + show(s, 4, s.length));
				else emit(sym + " data=" + show(s, 3, s.length));
			} else if (fn == 71 && cn == 51) {
				emit(name + " " + le16(d, 2));
			} else if (name != null) {
				StringBuilder sb = new StringBuilder(name);
				for (int i = 2; i < d.length; i++) sb.append(' ').append(d[i] & 0xFF);
				emit(sb.toString());
			} else {
				emit("GS(k " + hex(d, 0));
			}
		}

		private void fs(int c) throws IOException {
			switch (c) {
			case '&' -> emit("KANJI_ON");
			case '.' -> emit("KANJI_OFF");
			case '-' -> emit("KANJI_UNDERLINE " + digit(u8()));
			case '!' -> emit(String.format("KANJI_MODE 0x%02X", u8()));
			case 'W' -> emit("KANJI_DOUBLE " + (u8() & 1));
			case 'C' -> emit("KANJI_CODE " + digit(u8()));
			case 'S' -> emit("KANJI_SPACING " + u8() + " " + u8());
			case 'p' -> {
				int n = u8(), m = u8();
				emit("FSP " + n + " " + m + " " + image(n >= 1 && n <= fsq.size() ? fsq.get(n - 1) : null));
			}
			case 'q' -> {
				int n = u8();
				StringBuilder sb = new StringBuilder("FSQ " + n);
				List<int[]> defs = new ArrayList<>();
				for (int i = 1; i <= n; i++) {
					int x = u16(), y = u16();
					byte[] d = bytes(x * y * 8L);
					int[] g = { x * 8, y * 8, black(d, 0, d.length), d.length };
					defs.add(g);
					sb.append(" #").append(i).append(' ').append(image(g));
				}
				if (!quiet) {
					fsq.clear();
					fsq.addAll(defs);
				}
				emit(sb.toString());
			}
			case '(' -> {
				int kind = u8();
				byte[] d = bytes(u16());
				if (kind == 'A' && d.length > 1 && d[0] == 48) emit("KANJI_FONT " + digit(d[1] & 0xFF));
				else emit("FS(" + (char) kind + (d.length > 0 ? " " : "") + hex(d, 0));
			}
			default -> emit(String.format("RAW 1C %02X", c));
			}
		}
	}

	// ---- command line ----

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/PrinterStandIn.java <port> <model> <transcript file>");
			System.exit(2);
		}
		PrinterStandIn p = new PrinterStandIn(args[1]);
		p.file = Files.newBufferedWriter(Path.of(args[2]), StandardCharsets.UTF_8);
		int port = p.listen(Integer.parseInt(args[0]));
		System.out.println("listening 127.0.0.1 " + port);
		System.out.flush();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 2);
			boolean on = w.length > 1 && (w[1].equals("1") || w[1].equals("on") || w[1].equals("true"));
			switch (w[0]) {
			case "cover" -> p.setCoverOpen(on);
			case "paper" -> p.setPaperEnd(on);
			case "near" -> p.setNearEnd(on);
			case "offline" -> p.setOffline(on);
			case "model" -> p.model = w.length > 1 ? w[1] : p.model;
			case "maker" -> p.maker = w.length > 1 ? w[1] : p.maker;
			default -> System.err.println("commands: cover|paper|near|offline 0|1, model NAME, maker NAME");
			}
		}
		while (true) Thread.sleep(60000);
	}
}
