// Stand-in for the management server's session area: login, device tree, events, logout.
package stubserver;

import com.dh.mm.android.client.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/*
 * Words of the session area (besides the reply line `R code=<int> ...`):
 *   LOGIN user= password=      -> R code=0 session= userId= version=  | 531 unknown user, 424 wrong password, 426 locked
 *   TREE session=              -> R code=0 groups=<n>, then per root department (group) its parts, each followed by
 *                                 PROGRESS current= total= index= groups=, and END; 531 when the user sees no department.
 *                                 Part lines: DEPT id= coding= name= parent=   (parent empty for a root)
 *                                             DEVICE id= dept= name= type= typeid= assist= live= ptz= talk= playback= download=
 *                                             CHANNEL id= device= num= name=
 *                                 A part is one department line, or one device line with its channel lines.
 *   EVENTS session=            -> R code=0, then STATUS device= state=<1|2> for every device of the user's tree, then
 *                                 pushes STATUS and SHARE camera= substream= type= name= message= until the connection ends.
 *   LOGOUT session=            -> R code=0; ends the session and closes its event connections.
 * Every request but LOGIN answers R code=1101 for an unknown session.
 */
public final class SessionHandlers {
	/** Pause between the parts of a tree: stands in for the time a real server takes over a large tree, so the
	 *  progress shows and Cancel can be pressed. */
	static final int PART_PAUSE_MS = 60;

	/** The open event connections of each server. */
	private static final Map<MgmtServer, List<EventConnection>> sEvents = new WeakHashMap<MgmtServer, List<EventConnection>>();

	private static class EventConnection {
		final String session;
		final Set<String> devices;
		final Socket socket;
		final OutputStream out;

		EventConnection(String session, Set<String> devices, Socket socket, OutputStream out) {
			this.session = session;
			this.devices = devices;
			this.socket = socket;
			this.out = out;
		}
	}

	private SessionHandlers() {
	}

	/** Registers LOGIN, TREE, EVENTS and LOGOUT. */
	public static void registerAll(MgmtServer server) {
		synchronized (sEvents) {
			sEvents.put(server, new ArrayList<EventConnection>());
		}
		server.register("LOGIN", new Handler() {
			public void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException {
				Data.User user = server.data().user(request.get("user"));
				if (user == null) {
					Handler.reply(out, 531);
				} else if (!user.password.equals(request.get("password"))) {
					Handler.reply(out, 424);
				} else if (user.locked) {
					Handler.reply(out, 426);
				} else {
					Handler.reply(out, 0, "session", server.openSession(user.name), "userId", String.valueOf(user.id),
							"version", server.data().version);
				}
			}
		});
		server.register("TREE", new Handler() {
			public void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException {
				Data.User user = user(server, request);
				if (user == null) {
					Handler.reply(out, 1101);
					return;
				}
				if (user.depts.isEmpty()) {
					Handler.reply(out, 531);
					return;
				}
				String groups = String.valueOf(user.depts.size());
				Handler.reply(out, 0, "groups", groups);
				for (int g = 0; g < user.depts.size(); g++) {
					List<List<String>> parts = new ArrayList<List<String>>();
					addParts(server.data().dept(user.depts.get(g)), "", parts);
					for (int p = 0; p < parts.size(); p++) {
						if (g + p > 0)
							pause();
						for (String line : parts.get(p))
							Wire.writeLine(out, line);
						Wire.writeLine(out, Wire.line("PROGRESS", "current", String.valueOf(p + 1), "total",
								String.valueOf(parts.size()), "index", String.valueOf(g + 1), "groups", groups));
					}
				}
				Wire.writeLine(out, "END");
			}
		});
		server.register("EVENTS", new Handler() {
			public void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException {
				Data.User user = user(server, request);
				if (user == null) {
					Handler.reply(out, 1101);
					return;
				}
				Set<String> devices = new HashSet<String>();
				for (String d : user.depts)
					addDevices(server.data().dept(d), devices);
				EventConnection events = new EventConnection(request.get("session"), devices, socket, out);
				List<EventConnection> all = events(server);
				// Under the list's lock, so no status change falls between the states sent and the registration.
				synchronized (all) {
					Handler.reply(out, 0);
					for (Data.Device device : server.data().devices.values())
						if (devices.contains(device.id))
							Wire.writeLine(out, status(device));
					all.add(events);
				}
				try {
					// The client sends nothing more; the connection lasts until either side closes it.
					InputStream in = socket.getInputStream();
					while (in.read() != -1) {
					}
				} finally {
					synchronized (all) {
						all.remove(events);
					}
				}
			}
		});
		server.register("LOGOUT", new Handler() {
			public void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException {
				String session = request.get("session");
				server.closeSession(session);
				List<EventConnection> all = events(server);
				synchronized (all) {
					for (EventConnection events : all)
						if (events.session.equals(session))
							events.socket.close();
				}
				Handler.reply(out, 0);
			}
		});
	}

	/** The stdin command `status <deviceId> <1|2>`: sets the device online (1) or offline (2) and tells the event connections. */
	public static String statusCommand(MgmtServer server, String deviceId, int state) {
		Data.Device device = server.data().device(deviceId);
		if (device == null)
			return "unknown device " + deviceId;
		int told = 0;
		List<EventConnection> all = events(server);
		synchronized (all) {
			device.online = state;
			for (EventConnection events : all)
				if (events.devices.contains(deviceId) && send(events, status(device)))
					told++;
		}
		return "device " + deviceId + (state == 1 ? " online" : " offline") + ", told " + told + " connection(s)";
	}

	/** The stdin command `share <cameraId> <substream> <type> <name> <message...>`: sends a shared video to the event connections. */
	public static String shareCommand(MgmtServer server, String cameraId, int substream, int type, String name,
			String message) {
		String line = Wire.line("SHARE", "camera", cameraId, "substream", String.valueOf(substream), "type",
				String.valueOf(type), "name", name, "message", message);
		int told = 0;
		List<EventConnection> all = events(server);
		synchronized (all) {
			for (EventConnection events : all)
				if (send(events, line))
					told++;
		}
		return "shared " + cameraId + " with " + told + " connection(s)";
	}

	private static List<EventConnection> events(MgmtServer server) {
		synchronized (sEvents) {
			return sEvents.get(server);
		}
	}

	/** The user of the request's session, or null when the session is unknown. */
	private static Data.User user(MgmtServer server, Wire.Msg request) {
		String name = server.sessionUser(request.get("session"));
		return name == null ? null : server.data().user(name);
	}

	private static String status(Data.Device device) {
		return Wire.line("STATUS", "device", device.id, "state", String.valueOf(device.online));
	}

	/** False when the connection is gone (its handler then ends and unregisters it). */
	private static boolean send(EventConnection events, String line) {
		try {
			Wire.writeLine(events.out, line);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The department's own line, its sub-departments' parts, then one part per device with its channels. */
	private static void addParts(Data.Dept dept, String parent, List<List<String>> parts) {
		parts.add(Collections.singletonList(Wire.line("DEPT", "id", dept.id, "coding", dept.coding, "name", dept.name,
				"parent", parent)));
		for (Data.Dept child : dept.children)
			addParts(child, dept.id, parts);
		for (Data.Device d : dept.devices) {
			List<String> part = new ArrayList<String>();
			part.add(Wire.line("DEVICE", "id", d.id, "dept", dept.id, "name", d.name, "type", d.type, "typeid",
					String.valueOf(d.typeId), "assist", String.valueOf(d.assistStream), "live", d.live, "ptz", d.ptz,
					"talk", d.talk, "playback", d.playback, "download", d.download));
			for (Data.Channel c : d.channels)
				part.add(Wire.line("CHANNEL", "id", c.id, "device", d.id, "num", String.valueOf(c.num), "name", c.name));
			parts.add(part);
		}
	}

	private static void addDevices(Data.Dept dept, Set<String> devices) {
		for (Data.Device d : dept.devices)
			devices.add(d.id);
		for (Data.Dept child : dept.children)
			addDevices(child, devices);
	}

	private static void pause() {
		try {
			Thread.sleep(PART_PAUSE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
