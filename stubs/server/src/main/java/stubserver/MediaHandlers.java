// Stand-in for the management server's media area: live video, talk, PTZ and camera control.
package stubserver;

import com.dh.mm.android.client.StreamFormat;
import com.dh.mm.android.client.Wire;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Words (every request carries session=<login token>; an unknown token answers 1101):
 *   VIDEOURL device= channel=<num> stream=<1 main|2 sub>  -> R code= url=tcp://<host>:<port>/live/<id> id=<id>
 *            431 unknown device or channel, 432 device offline
 *   STREAM id=     -> R code=0, then the live stream (StreamFormat) of the device's picture size, endless from now,
 *                     FPS frames a second with a key frame each second; it ends when the device goes offline,
 *                     the URL is stopped or the client goes. One stream per URL; the URL ends with it.
 *   STOPURL id=    -> R code=0 (431 unknown id)
 *   TALK device=   -> R code= url=tcp://<host>:<port>/talk/<id> id=<id> bits=16 rate=8000 type=1
 *            431 unknown device, 432 offline, 549 the device already talks
 *   TALKAUDIO id= hk=<0|1> -> R code=0, then the client sends a StreamFormat header and audio frames;
 *                     the talk ends with this connection
 *   TALKSTOP device= id=   -> R code=0 (431 no such talk); closes the audio connection
 *   PTZ device= channel= direction= speed1= speed2= stop= [param=]            -> logged, R code=0
 *   CAMCTRL device= channel= channelid= operation= type= stop= [param=]       -> logged, R code=0
 */
public final class MediaHandlers {
	private static final int FPS = 5;
	private static final int KEY_PAYLOAD = 256;
	private static final int PAYLOAD = 32;
	private static final String[] DIRECTIONS = { null, "up", "down", "left", "right" };
	private static final String[] OPERATIONS = { null, "zoom", "focus", "iris" };

	/** A live URL handed out and not yet streamed or stopped. */
	private static class Live {
		Data.Device device;
		int channel;
		volatile boolean streaming;
	}

	private static class Talk {
		Data.Device device;
		volatile Socket audio;
	}

	private final AtomicInteger mNextId = new AtomicInteger(1);
	private final Map<Integer, Live> mLive = new ConcurrentHashMap<Integer, Live>();
	private final Map<Integer, Talk> mTalks = new ConcurrentHashMap<Integer, Talk>();

	private MediaHandlers() {
	}

	public static void registerAll(MgmtServer server) {
		final MediaHandlers m = new MediaHandlers();
		server.register("VIDEOURL", m::videoUrl);
		server.register("STREAM", m::stream);
		server.register("STOPURL", m::stopUrl);
		server.register("TALK", m::talk);
		server.register("TALKAUDIO", m::talkAudio);
		server.register("TALKSTOP", m::talkStop);
		server.register("PTZ", m::ptz);
		server.register("CAMCTRL", m::camCtrl);
	}

	/** The device of the request, after the session check; null when an error was answered. */
	private static Data.Device device(Wire.Msg req, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = req.get("device") == null ? null : server.data().device(req.get("device"));
		if (d == null) {
			Handler.reply(out, 431);
			return null;
		}
		if (d.online != 1) {
			Handler.reply(out, 432);
			return null;
		}
		return d;
	}

	/** A URL of this server for the stream of kind (live, talk, playback) with this id. */
	static String url(Socket socket, MgmtServer server, String kind, int id) {
		return "tcp://" + socket.getLocalAddress().getHostAddress() + ":" + server.port() + "/" + kind + "/" + id;
	}

	private void videoUrl(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = device(req, out, server);
		if (d == null)
			return;
		int num = req.getInt("channel", -1);
		boolean found = false;
		for (Data.Channel c : d.channels)
			found |= c.num == num;
		if (!found) {
			Handler.reply(out, 431);
			return;
		}
		Live live = new Live();
		live.device = d;
		live.channel = num;
		int id = mNextId.getAndIncrement();
		mLive.put(id, live);
		Handler.reply(out, 0, "url", url(socket, server, "live", id), "id", String.valueOf(id));
	}

	private void stream(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		int id = req.getInt("id", -1);
		Live live = mLive.get(id);
		if (live == null) {
			Handler.reply(out, 431);
			return;
		}
		synchronized (live) {
			if (live.streaming) {
				Handler.reply(out, 433);
				return;
			}
			live.streaming = true;
		}
		String why = "client closed";
		try {
			Handler.reply(out, 0);
			long start = System.currentTimeMillis();
			StreamFormat.writeHeader(out, live.device.width, live.device.height, start / 1000, 0);
			for (long n = 0;; n++) {
				long due = start + n * 1000 / FPS;
				long wait = due - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
				if (live.device.online != 1) {
					why = "device offline";
					break;
				}
				if (mLive.get(id) != live) {
					why = "stopped";
					break;
				}
				boolean key = n % FPS == 0;
				byte[] payload = new byte[key ? KEY_PAYLOAD : PAYLOAD];
				payload[0] = (byte) n;
				StreamFormat.writeFrame(out, due, key, payload);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
			why = "interrupted";
		} finally {
			mLive.remove(id, live);
			server.log("live " + id + " device=" + live.device.id + " channel=" + live.channel + " ended: " + why);
		}
	}

	private void stopUrl(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Handler.reply(out, mLive.remove(req.getInt("id", -1)) != null ? 0 : 431);
	}

	private void talk(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = device(req, out, server);
		if (d == null)
			return;
		Talk talk = new Talk();
		talk.device = d;
		int id;
		synchronized (mTalks) {
			for (Talk t : mTalks.values()) {
				if (t.device == d) {
					Handler.reply(out, 549);
					return;
				}
			}
			id = mNextId.getAndIncrement();
			mTalks.put(id, talk);
		}
		Handler.reply(out, 0, "url", url(socket, server, "talk", id), "id", String.valueOf(id), "bits", "16", "rate", "8000",
				"type", "1");
	}

	private void talkAudio(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		int id = req.getInt("id", -1);
		Talk talk = mTalks.get(id);
		if (talk == null || talk.audio != null) {
			Handler.reply(out, 431);
			return;
		}
		talk.audio = socket;
		int frames = 0;
		try {
			Handler.reply(out, 0);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			if (StreamFormat.readHeader(in) != null)
				while (StreamFormat.readFrame(in) != null)
					frames++;
		} catch (IOException e) {
		} finally {
			mTalks.remove(id, talk);
			server.log("talk " + id + " device=" + talk.device.id + " ended: " + frames + " audio frames");
		}
	}

	private void talkStop(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		int id = req.getInt("id", -1);
		Talk talk = mTalks.get(id);
		if (talk == null || !talk.device.id.equals(req.get("device"))) {
			Handler.reply(out, 431);
			return;
		}
		mTalks.remove(id, talk);
		Socket audio = talk.audio;
		if (audio != null)
			audio.close();
		Handler.reply(out, 0);
	}

	private static String name(String[] names, int n) {
		return n > 0 && n < names.length ? names[n] : String.valueOf(n);
	}

	private void ptz(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = device(req, out, server);
		if (d == null)
			return;
		server.log("ptz device=" + d.id + " channel=" + req.get("channel") + " direction="
				+ name(DIRECTIONS, req.getInt("direction", 0)) + " speed=" + req.get("speed1") + "," + req.get("speed2")
				+ " stop=" + req.get("stop"));
		Handler.reply(out, 0);
	}

	private void camCtrl(Wire.Msg req, Socket socket, OutputStream out, MgmtServer server) throws IOException {
		Data.Device d = device(req, out, server);
		if (d == null)
			return;
		server.log("camctrl device=" + d.id + " channel=" + req.get("channel") + " operation="
				+ name(OPERATIONS, req.getInt("operation", 0)) + " type=" + req.get("type") + " stop=" + req.get("stop"));
		Handler.reply(out, 0);
	}
}
