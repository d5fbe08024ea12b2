// Stand-in for the video client library's stream format: the simple stream the server stand-in sends and .dav files hold.
package com.dh.mm.android.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A header (magic, picture width and height, start and end in epoch seconds), then frames: time in ms since the
 * epoch, key flag, payload length, payload. A key frame comes each second.
 */
public final class StreamFormat {
	public static final int MAGIC = 0x53544d31;
	public static final int HEADER_SIZE = 28;
	public static final int FRAME_HEADER_SIZE = 13;

	private StreamFormat() {
	}

	public static final class Header {
		public int width;
		public int height;
		public long start;
		public long end;
	}

	public static final class Frame {
		public long timeMs;
		public boolean key;
		public byte[] payload;
	}

	public static void writeHeader(OutputStream out, int width, int height, long start, long end) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(MAGIC);
		d.writeInt(width);
		d.writeInt(height);
		d.writeLong(start);
		d.writeLong(end);
		d.flush();
	}

	/** The header, or null at the end of the stream; an IOException when it is not this format. */
	public static Header readHeader(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		int magic;
		try {
			magic = d.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (magic != MAGIC)
			throw new IOException("not a stream");
		Header h = new Header();
		h.width = d.readInt();
		h.height = d.readInt();
		h.start = d.readLong();
		h.end = d.readLong();
		return h;
	}

	public static void writeFrame(OutputStream out, long timeMs, boolean key, byte[] payload) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeLong(timeMs);
		d.writeByte(key ? 1 : 0);
		d.writeInt(payload.length);
		d.write(payload);
		d.flush();
	}

	/** The next frame, or null at the end of the stream (a cut-off frame counts as the end). */
	public static Frame readFrame(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		Frame f = new Frame();
		try {
			f.timeMs = d.readLong();
			f.key = d.readByte() != 0;
			f.payload = new byte[d.readInt()];
			d.readFully(f.payload);
		} catch (EOFException e) {
			return null;
		}
		return f;
	}
}
