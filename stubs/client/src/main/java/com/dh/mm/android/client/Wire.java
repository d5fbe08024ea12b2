// Stand-in for the video client library's network layer: the text line protocol between the client stand-ins and the server stand-in.
package com.dh.mm.android.client;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line: a word, then space-separated key=value pairs with URL-encoded values, ended by '\n'.
 * Example: line("LOGIN", "user", "a b") gives "LOGIN user=a+b".
 */
public final class Wire {

	private Wire() {
	}

	/** A parsed line: its word and its arguments in the order they came. */
	public static final class Msg {
		public final String word;
		public final Map<String, String> args;

		Msg(String word, Map<String, String> args) {
			this.word = word;
			this.args = args;
		}

		/** The decoded value, or null when the key is absent. */
		public String get(String key) {
			return args.get(key);
		}

		/** The value as an int, or def when it is absent or not a number. */
		public int getInt(String key, int def) {
			String v = args.get(key);
			if (v == null)
				return def;
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** keyValues are pairs: key1, value1, key2, value2 ...; a null value is sent empty. */
	public static String line(String word, String... keyValues) {
		if (keyValues.length % 2 != 0)
			throw new IllegalArgumentException("keys and values must come in pairs");
		StringBuilder sb = new StringBuilder(word);
		for (int i = 0; i < keyValues.length; i += 2) {
			String v = keyValues[i + 1] == null ? "" : keyValues[i + 1];
			sb.append(' ').append(keyValues[i]).append('=')
					.append(URLEncoder.encode(v, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/** A token without '=' is a key with an empty value. An empty line gives the word "". */
	public static Msg parse(String line) {
		String[] tokens = line.trim().split(" +");
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (int i = 1; i < tokens.length; i++) {
			int eq = tokens[i].indexOf('=');
			if (eq < 0) {
				args.put(tokens[i], "");
			} else {
				args.put(tokens[i].substring(0, eq),
						URLDecoder.decode(tokens[i].substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return new Msg(tokens[0], args);
	}

	/**
	 * Reads up to and including '\n' one byte at a time, so nothing past the line is consumed.
	 * A trailing '\r' is dropped. Returns null at the end of the stream when nothing was read.
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			buf.write(b);
		}
		if (b == -1 && buf.size() == 0)
			return null;
		String s = buf.toString(StandardCharsets.UTF_8);
		if (s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	public static void writeLine(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Closes quietly; null is allowed. */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
