// Stand-in for the management server's playback area: record queries, playback and download streams.
package stubserver;

import com.dh.mm.android.client.StreamFormat;
import com.dh.mm.android.client.Wire;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Words (every request carries session=<login token>; an unknown token answers 1101). Camera ids are
 * <device id>$<channel number> on version 3.0 servers, <device id>$<channel number - 1> on others.
 *   RECORDS camera= start= end= [source= type=]   (epoch seconds)
 *            -> R code=0 count=<n>, then n lines REC start= end= length= file= disk= ss= handle=
 *               (the camera's records that overlap the window, oldest first); 431 unknown camera
 *   PLAYBACKURL camera= file= [disk= ss= handle= source=]
 *            -> R code=0 url=tcp://<host>:<port>/playback/<id> id=<id>; 431 unknown camera, 541 no such record
 *   PLAYSTREAM id= [offset=<bytes>] [from=<epoch s> to=<epoch s>]
 *            -> R code=0, then the record's stream as fast as the client reads it (StreamFormat): a header with the
 *               device's picture size and the record's start and end, then FPS frames a second, a key frame each
 *               second, the whole stream length KB * 1024 bytes. It starts at the key frame at or before the
 *               byte offset or the from time and stops before the to time. 431 unknown id. A URL may be streamed
 *               any number of times until it is stopped or its login ends.
 *   STOPPLAYBACK id= -> R code=0; 431 unknown id
 */
public final class PlaybackHandlers {
	private static final int FPS = 4;

	/** A playback URL handed out: its login and its record. */
	private static class Url {
		String session;
		Data.Device device;
		Data.Record record;
	}

	private final AtomicInteger mNextId = new AtomicInteger(1);
	private final Map<Integer, Url> mUrls = new ConcurrentHashMap<Integer, Url>();

	private PlaybackHandlers() {
	}

	public static void registerAll(MgmtServer server) {
		PlaybackHandlers p = new PlaybackHandlers();
		server.register("RECORDS", p::records);
		server.register("PLAYBACKURL", p::playbackUrl);
		server.register("PLAYSTREAM", p::stream);
		server.register("STOPPLAYBACK", p::stopPlayback);
	}

	/** The device of the request's camera after the session check; null when an error was answered. */
	private static Data.Device camera(Wire.Msg req, OutputStream out, MgmtServer server) throws IOException {
		String camera = req.get("camera") == null ? "" : req.get("camera");
		int dollar = camera.indexOf('$');
		Data.Device d = dollar < 0 ? null : server.data().device(camera.substring(0, dollar));
		if (d != null) {
			try {
				int num = Integer.parseInt(camera.substring(dollar + 1))
						+ (server.data().version.startsWith("3.0") ? 0 : 1);
				for (Data.Channel c : d.channels)
					if (c.num == num)
						return d;
			} catch (NumberFormatException e) {
			}
		}
		Handler.reply(out, 431);
		return null;
	}

	private void records(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		if (camera(req, out, server) == null)
			return;
		long start = Long.parseLong(req.get("start"));
		long end = Long.parseLong(req.get("end"));
		List<Data.Record> found = new ArrayList<Data.Record>();
		for (Data.Record r : server.data().records(req.get("camera")))
			if (r.start <= end && r.end >= start)
				found.add(r);
		found.sort(Comparator.comparingLong(r -> r.start));
		Handler.reply(out, 0, "count", String.valueOf(found.size()));
		for (Data.Record r : found)
			Wire.writeLine(out, Wire.line("REC", "start", String.valueOf(r.start), "end", String.valueOf(r.end), "length",
					String.valueOf(r.length), "file", r.file, "disk", r.disk, "ss", String.valueOf(r.ss), "handle",
					String.valueOf(r.handle)));
	}

	private void playbackUrl(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = camera(req, out, server);
		if (d == null)
			return;
		Url url = new Url();
		url.session = req.get("session");
		url.device = d;
		for (Data.Record r : server.data().records(req.get("camera")))
			if (r.file.equals(req.get("file")))
				url.record = r;
		if (url.record == null) {
			Handler.reply(out, 541);
			return;
		}
		// URLs of logins that have ended go.
		mUrls.values().removeIf(u -> server.sessionUser(u.session) == null);
		int id = mNextId.getAndIncrement();
		mUrls.put(id, url);
		Handler.reply(out, 0, "url", MediaHandlers.url(socket, server, "playback", id), "id", String.valueOf(id));
	}

	private void stream(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		int id = req.getInt("id", -1);
		Url url = mUrls.get(id);
		if (url == null) {
			Handler.reply(out, 431);
			return;
		}
		Data.Record r = url.record;
		int frames = (int) Math.max(1, r.end - r.start) * FPS;
		// The payload left once the header and the frame headers are counted, spread over the frames.
		long payload = Math.max(0, r.length * 1024L - StreamFormat.HEADER_SIZE - (long) frames * StreamFormat.FRAME_HEADER_SIZE);
		int first = 0;
		int last = frames;
		String offset = req.get("offset");
		if (offset != null && offset.length() > 0) {
			long want = Long.parseLong(offset);
			long at = StreamFormat.HEADER_SIZE;
			while (first < frames - 1 && at + size(first, frames, payload) <= want)
				at += size(first++, frames, payload);
		} else if (req.get("from") != null && req.get("from").length() > 0) {
			long from = Long.parseLong(req.get("from"));
			long to = req.get("to") == null || req.get("to").length() == 0 ? r.end : Long.parseLong(req.get("to"));
			first = (int) Math.min(frames - 1, Math.max(0, (from - r.start) * FPS));
			if (to > from && to < r.end)
				last = (int) Math.max(first + 1, (to - r.start) * FPS);
		}
		first -= first % FPS;
		long sent = 0;
		try {
			Handler.reply(out, 0);
			OutputStream buffered = new BufferedOutputStream(out, 8192);
			StreamFormat.writeHeader(buffered, url.device.width, url.device.height, r.start, r.end);
			for (int n = first; n < last; n++) {
				byte[] data = new byte[size(n, frames, payload) - StreamFormat.FRAME_HEADER_SIZE];
				if (data.length > 0)
					data[0] = (byte) n;
				StreamFormat.writeFrame(buffered, r.start * 1000 + n * 1000L / FPS, n % FPS == 0, data);
				sent++;
			}
		} catch (IOException e) {
			// The client went.
		} finally {
			server.log("playback " + id + " camera=" + r.camera + " file=" + r.file + " frames " + first + ".." + (first + sent)
					+ " of " + frames);
		}
	}

	/** Bytes of frame n, its frame header included. */
	private static int size(int n, int frames, long payload) {
		return (int) (StreamFormat.FRAME_HEADER_SIZE + payload / frames + (n < payload % frames ? 1 : 0));
	}

	private void stopPlayback(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Handler.reply(out, mUrls.remove(req.getInt("id", -1)) != null ? 0 : 431);
	}
}
