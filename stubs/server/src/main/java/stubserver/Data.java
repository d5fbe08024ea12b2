// Stand-in for the management server's database: reads the data file (format below) with the JDK alone.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Data file format. One item per line; blank lines and lines starting with '#' are skipped.
 * A line is a word followed by key=value pairs separated by spaces. A word without '=' belongs to
 * the value before it, so `name=Head office` is one value (values cannot contain '=').
 *
 *   version 3.0
 *   user name=<n> password=<p> id=<number> [locked=1] [depts=<deptId>,<deptId>...]
 *       depts are the user's root departments; a user without them sees no tree.
 *   dept id=<id> coding=<coding> name=<name>
 *   device id=<id> type=<text> typeid=<number> assist=<0|1> online=<1|2> width=<px> height=<px>
 *          [live=<nums>] [ptz=<nums>] [talk=<nums>|ok] [playback=<nums>] [download=<nums>] name=<name>
 *       rights are comma lists of channel numbers from 1; a right left out is granted nowhere.
 *       width and height are the size of the device's pictures.
 *   channel id=<id> num=<number from 1> name=<name>
 *   record camera=<cameraId> start=<time> end=<time> length=<KB> file=<name> disk=<id> ss=<number> handle=<number>
 *       times are yyyy-MM-ddTHH:mm[:ss] in the default time zone, or epoch seconds.
 *
 * Nesting is by indentation: a dept line inside a dept (indented more) is a sub-department, a
 * device belongs to the dept above it with less indentation, a channel to the device above it.
 * Version, user and record lines may stand anywhere, at any indentation.
 */
public class Data {

	public static class User {
		public String name;
		public String password;
		public long id;
		public boolean locked;
		/** Ids of the root departments the user sees. */
		public List<String> depts = new ArrayList<String>();
	}

	public static class Dept {
		public String id;
		public String coding;
		public String name;
		public List<Dept> children = new ArrayList<Dept>();
		public List<Device> devices = new ArrayList<Device>();
	}

	public static class Device {
		public String id;
		public String name;
		public String type;
		public int typeId;
		public int assistStream;
		/** 1 online, 2 offline; changed by the status command. */
		public volatile int online;
		public int width;
		public int height;
		/** Rights as the app parses them, or null for none. */
		public String live;
		public String ptz;
		public String talk;
		public String playback;
		public String download;
		public List<Channel> channels = new ArrayList<Channel>();
	}

	public static class Channel {
		public String id;
		public int num;
		public String name;
		public Device device;
	}

	public static class Record {
		public String camera;
		/** Epoch seconds. */
		public long start;
		public long end;
		/** Size in KB. */
		public int length;
		public String file;
		public String disk;
		public int ss;
		public int handle;
	}

	public String version = "3.0";
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Dept> depts = new LinkedHashMap<String, Dept>();
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** Records per camera id, in file order. */
	public final Map<String, List<Record>> records = new LinkedHashMap<String, List<Record>>();

	public User user(String name) {
		return users.get(name);
	}

	public Dept dept(String id) {
		return depts.get(id);
	}

	public Device device(String id) {
		return devices.get(id);
	}

	/** Never null. */
	public List<Record> records(String camera) {
		List<Record> list = records.get(camera);
		return list == null ? new ArrayList<Record>() : list;
	}

	public static Data read(File file) throws IOException {
		Data data = new Data();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// Open items with their indentation: depts and devices that later lines may nest in.
		List<Object> stack = new ArrayList<Object>();
		List<Integer> indents = new ArrayList<Integer>();
		for (int n = 0; n < lines.size(); n++) {
			String raw = lines.get(n);
			String line = raw.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			int indent = 0;
			while (Character.isWhitespace(raw.charAt(indent)))
				indent++;
			String where = file + ":" + (n + 1) + ": ";
			String[] tokens = line.split("\\s+");
			Map<String, String> kv = new LinkedHashMap<String, String>();
			String last = null;
			for (int i = tokens[0].equals("version") ? tokens.length : 1; i < tokens.length; i++) {
				int eq = tokens[i].indexOf('=');
				if (eq > 0) {
					last = tokens[i].substring(0, eq);
					kv.put(last, tokens[i].substring(eq + 1));
				} else if (last != null) {
					kv.put(last, kv.get(last) + " " + tokens[i]);
				} else {
					throw new IOException(where + "expected key=value: " + tokens[i]);
				}
			}
			if (tokens[0].equals("dept") || tokens[0].equals("device") || tokens[0].equals("channel")) {
				while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
					indents.remove(indents.size() - 1);
					stack.remove(stack.size() - 1);
				}
			}
			Object parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			try {
				switch (tokens[0]) {
				case "version":
					if (tokens.length != 2)
						throw new IOException(where + "version needs one value");
					data.version = tokens[1];
					break;
				case "user": {
					User u = new User();
					u.name = need(kv, "name");
					u.password = need(kv, "password");
					u.id = Long.parseLong(need(kv, "id"));
					u.locked = "1".equals(kv.get("locked"));
					if (kv.get("depts") != null)
						for (String d : kv.get("depts").split(","))
							u.depts.add(d.trim());
					data.users.put(u.name, u);
					break;
				}
				case "dept": {
					if (parent != null && !(parent instanceof Dept))
						throw new IOException(where + "a dept can only sit in a dept");
					Dept d = new Dept();
					d.id = need(kv, "id");
					d.coding = need(kv, "coding");
					d.name = need(kv, "name");
					if (parent != null)
						((Dept) parent).children.add(d);
					data.depts.put(d.id, d);
					stack.add(d);
					indents.add(indent);
					break;
				}
				case "device": {
					if (!(parent instanceof Dept))
						throw new IOException(where + "a device must sit in a dept");
					Device d = new Device();
					d.id = need(kv, "id");
					d.name = need(kv, "name");
					d.type = need(kv, "type");
					d.typeId = Integer.parseInt(need(kv, "typeid"));
					d.assistStream = Integer.parseInt(need(kv, "assist"));
					d.online = Integer.parseInt(need(kv, "online"));
					d.width = Integer.parseInt(need(kv, "width"));
					d.height = Integer.parseInt(need(kv, "height"));
					d.live = kv.get("live");
					d.ptz = kv.get("ptz");
					d.talk = kv.get("talk");
					d.playback = kv.get("playback");
					d.download = kv.get("download");
					((Dept) parent).devices.add(d);
					data.devices.put(d.id, d);
					stack.add(d);
					indents.add(indent);
					break;
				}
				case "channel": {
					if (!(parent instanceof Device))
						throw new IOException(where + "a channel must sit in a device");
					Channel c = new Channel();
					c.id = need(kv, "id");
					c.num = Integer.parseInt(need(kv, "num"));
					c.name = need(kv, "name");
					c.device = (Device) parent;
					c.device.channels.add(c);
					break;
				}
				case "record": {
					Record r = new Record();
					r.camera = need(kv, "camera");
					r.start = time(need(kv, "start"));
					r.end = time(need(kv, "end"));
					r.length = Integer.parseInt(need(kv, "length"));
					r.file = need(kv, "file");
					r.disk = need(kv, "disk");
					r.ss = Integer.parseInt(need(kv, "ss"));
					r.handle = Integer.parseInt(need(kv, "handle"));
					List<Record> list = data.records.get(r.camera);
					if (list == null) {
						list = new ArrayList<Record>();
						data.records.put(r.camera, list);
					}
					list.add(r);
					break;
				}
				default:
					throw new IOException(where + "unknown word " + tokens[0]);
				}
			} catch (IllegalArgumentException e) {
				throw new IOException(where + e.getMessage());
			}
		}
		for (User u : data.users.values())
			for (String d : u.depts)
				if (!data.depts.containsKey(d))
					throw new IOException(file + ": user " + u.name + " names unknown dept " + d);
		return data;
	}

	private static String need(Map<String, String> kv, String key) {
		String v = kv.get(key);
		if (v == null)
			throw new IllegalArgumentException("missing " + key + "=");
		return v;
	}

	private static long time(String s) {
		if (s.matches("\\d+"))
			return Long.parseLong(s);
		try {
			return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toEpochSecond();
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("bad time " + s);
		}
	}
}
