// Stand-in for the video client library's management-server client: session, device tree, events, URLs and records over Wire.
package com.dh.mm.android.client;

import android.view.SurfaceView;

import com.dh.mm.android.utilty.DSSInfo;
import com.dh.mm.android.utilty.DeviceStatus;
import com.dh.mm.android.utilty.ShareVideos;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dh.android.protocol.dssprotocol.DHCFLFunShareVideoResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

public class CMSClient {
	/** Timeout of the requests after login, in ms. */
	private static final int TIMEOUT_MS = 15000;

	/** Server address and port of the current login. */
	String mIp;
	int mPort;
	/** Token from the LOGIN reply, sent as session= on every other request; null when logged out. */
	volatile String mSession;
	long mUserId;
	/** Server version from the LOGIN reply. */
	String mVersion;
	/** Root of the department tree from getDeviceList; null until it has arrived. */
	volatile DHCFLGetFileResponse.Department mDepartments;
	volatile NetEventListener mNetEventListener;
	volatile IGetOrganizationListener mGetOrganizationListener;
	/** The running TREE download, and whether cancelGetOrganization ended it (guarded by this). */
	private Socket mTreeSocket;
	private boolean mTreeCancelled;
	/** The event connection of connectToDMS; null when none is open (guarded by this). */
	private Socket mEventSocket;

	CMSClient() {
	}

	/** LOGIN on a new connection to ip:port; codes as CMSClientBuilder.login. */
	int login(String ip, int port, String userName, String password, int timeoutMs) {
		if (mSession != null)
			logout();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), timeoutMs);
		} catch (IOException e) {
			Wire.close(socket);
			return 1001;
		}
		try {
			socket.setSoTimeout(timeoutMs);
			Wire.writeLine(socket.getOutputStream(), Wire.line("LOGIN", "user", userName, "password", password));
			Wire.Msg reply = reply(socket);
			int code = reply.getInt("code", 1002);
			if (code == 0) {
				mIp = ip;
				mPort = port;
				mUserId = Long.parseLong(reply.get("userId"));
				mVersion = reply.get("version");
				DSSInfo.setDssVersion(mVersion);
				mSession = reply.get("session");
			}
			return code;
		} catch (IOException e) {
			return 1002;
		} finally {
			Wire.close(socket);
		}
	}

	public void setNetEventListener(NetEventListener listener) {
		mNetEventListener = listener;
	}

	public void setGetOrganizationListener(IGetOrganizationListener listener) {
		mGetOrganizationListener = listener;
	}

	/** Ends a running getDeviceList, which then answers 1102. */
	public void cancelGetOrganization() {
		synchronized (this) {
			mTreeCancelled = true;
			Wire.close(mTreeSocket);
		}
	}

	/**
	 * Fetches the department tree; 0, 531 when the user sees no department, 1102 when cancelled.
	 * Reports each part to the organization listener: (part, parts of the group, group from 1, groups).
	 */
	public int getDeviceList() {
		String session = mSession;
		if (session == null)
			return 1101;
		Socket socket = new Socket();
		synchronized (this) {
			mTreeCancelled = false;
			mTreeSocket = socket;
		}
		try {
			int code = request(socket, Wire.line("TREE", "session", session)).getInt("code", 1002);
			if (code != 0)
				return code;
			InputStream in = socket.getInputStream();
			Map<String, DHCFLGetFileResponse.Department> depts = new HashMap<String, DHCFLGetFileResponse.Department>();
			Map<String, DHCFLGetFileResponse.Device> devices = new HashMap<String, DHCFLGetFileResponse.Device>();
			List<DHCFLGetFileResponse.Department> roots = new ArrayList<DHCFLGetFileResponse.Department>();
			String line;
			while (!"END".equals(line = Wire.readLine(in))) {
				if (line == null)
					throw new IOException("tree cut short");
				Wire.Msg m = Wire.parse(line);
				if (m.word.equals("DEPT")) {
					DHCFLGetFileResponse.Department d = new DHCFLGetFileResponse.Department(m.get("id"),
							m.get("coding"), m.get("name"));
					DHCFLGetFileResponse.Department parent = depts.get(m.get("parent"));
					if (parent == null)
						roots.add(d);
					else
						parent.getDepartment().add(d);
					depts.put(d.getId(), d);
				} else if (m.word.equals("DEVICE")) {
					DHCFLGetFileResponse.Device d = new DHCFLGetFileResponse.Device(m.get("id"), m.get("name"),
							m.get("type"), m.getInt("typeid", 0), m.getInt("assist", 0), right(m, "live"),
							right(m, "ptz"), right(m, "talk"), right(m, "playback"), right(m, "download"));
					depts.get(m.get("dept")).getDevice().add(d);
					devices.put(d.getId(), d);
				} else if (m.word.equals("CHANNEL")) {
					devices.get(m.get("device")).getChannel().add(
							new DHCFLGetFileResponse.Channel(m.get("id"), m.get("num"), m.get("name")));
				} else if (m.word.equals("PROGRESS")) {
					IGetOrganizationListener listener = mGetOrganizationListener;
					if (listener != null)
						listener.onGetOrganizationProgress(m.getInt("current", 0), m.getInt("total", 0),
								m.getInt("index", 0), m.getInt("groups", 0));
				}
			}
			synchronized (this) {
				if (mTreeCancelled)
					return 1102;
			}
			if (roots.size() == 1) {
				mDepartments = roots.get(0);
			} else {
				// Several root departments hang under one node named after the server.
				DHCFLGetFileResponse.Department top = new DHCFLGetFileResponse.Department("", "", mIp);
				top.getDepartment().addAll(roots);
				mDepartments = top;
			}
			return 0;
		} catch (IOException e) {
			synchronized (this) {
				if (mTreeCancelled)
					return 1102;
			}
			return e instanceof SocketTimeoutException ? 1002 : 1001;
		} finally {
			synchronized (this) {
				mTreeSocket = null;
			}
			Wire.close(socket);
		}
	}

	public DHCFLGetFileResponse.Department getMDepartments() {
		return mDepartments;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getIp() {
		return mIp;
	}

	/**
	 * Opens the event connection: a daemon thread puts device states into DeviceStatus and shared
	 * videos into ShareVideos and passes both on to the listeners, and reports a dropped connection
	 * to them. 0, or the server's code.
	 */
	public int connectToDMS() {
		String session = mSession;
		if (session == null)
			return 1101;
		final Socket socket = new Socket();
		try {
			int code = request(socket, Wire.line("EVENTS", "session", session)).getInt("code", 1002);
			if (code != 0) {
				Wire.close(socket);
				return code;
			}
			socket.setSoTimeout(0);
		} catch (IOException e) {
			Wire.close(socket);
			return e instanceof SocketTimeoutException ? 1002 : 1001;
		}
		Socket old;
		synchronized (this) {
			old = mEventSocket;
			mEventSocket = socket;
		}
		Wire.close(old);
		Thread events = new Thread("events") {
			public void run() {
				readEvents(socket);
			}
		};
		events.setDaemon(true);
		events.start();
		return 0;
	}

	/** Tells the server, closes the event connection without reporting a disconnect, forgets the tree. */
	public int logout() {
		Socket events;
		synchronized (this) {
			events = mEventSocket;
			mEventSocket = null;
		}
		Wire.close(events);
		String session = mSession;
		mSession = null;
		mDepartments = null;
		if (session != null) {
			Socket socket = new Socket();
			try {
				request(socket, Wire.line("LOGOUT", "session", session));
			} catch (IOException e) {
				// The server is gone: nothing more to end.
			} finally {
				Wire.close(socket);
			}
		}
		return 0;
	}

	private void readEvents(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String line;
			while ((line = Wire.readLine(in)) != null) {
				Wire.Msg m = Wire.parse(line);
				if (m.word.equals("STATUS")) {
					String deviceId = m.get("device");
					int state = m.getInt("state", 2);
					HashMap<String, Integer> states = DeviceStatus.getInstance().devicesStatus;
					synchronized (states) {
						states.put(deviceId, state);
					}
					for (NetEventListener l : listeners())
						l.deviceStatusChange(deviceId, state);
				} else if (m.word.equals("SHARE")) {
					List<DHCFLFunShareVideoResponse.ShareVideo> videos = new ArrayList<DHCFLFunShareVideoResponse.ShareVideo>();
					videos.add(new DHCFLFunShareVideoResponse.ShareVideo(m.get("camera"), m.getInt("substream", 0),
							m.getInt("type", 0), m.get("name"), m.get("message")));
					ShareVideos.getIntance().addShareVideos(videos);
					for (NetEventListener l : listeners())
						l.funShareVideo(videos);
				}
			}
		} catch (IOException e) {
			// Dropped: handled below.
		}
		Wire.close(socket);
		boolean dropped;
		synchronized (this) {
			// Not dropped when logout or a newer connectToDMS closed it.
			dropped = mEventSocket == socket;
			if (dropped)
				mEventSocket = null;
		}
		if (dropped)
			for (NetEventListener l : listeners())
				l.disconnect();
	}

	/** The listeners of both slots, each once; empty slots skipped. */
	private List<NetEventListener> listeners() {
		List<NetEventListener> list = new ArrayList<NetEventListener>(2);
		NetEventListener first = mNetEventListener;
		NetEventListener second = DHClientManager.instance().mDMSListener;
		if (first != null)
			list.add(first);
		if (second != null && second != first)
			list.add(second);
		return list;
	}

	/** Connects the socket to the signed-in server, sends the request line and reads the reply. */
	private Wire.Msg request(Socket socket, String line) throws IOException {
		socket.connect(new InetSocketAddress(mIp, mPort), TIMEOUT_MS);
		socket.setSoTimeout(TIMEOUT_MS);
		Wire.writeLine(socket.getOutputStream(), line);
		return reply(socket);
	}

	private static Wire.Msg reply(Socket socket) throws IOException {
		String line = Wire.readLine(socket.getInputStream());
		if (line == null)
			throw new IOException("no reply");
		Wire.Msg reply = Wire.parse(line);
		if (!reply.word.equals("R"))
			throw new IOException("not a reply: " + line);
		return reply;
	}

	/** A right as the app parses it: null for none. */
	private static String right(Wire.Msg m, String key) {
		String v = m.get(key);
		return v == null || v.length() == 0 ? null : v;
	}

	// media

	/**
	 * One request of the media area on its own connection, with session= first: the reply, or
	 * code 1101 when not signed in, 1001 when the server cannot be reached, 1002 when no answer comes.
	 */
	Wire.Msg mediaRequest(String word, String... keyValues) {
		String session = mSession;
		if (session == null)
			return Wire.parse("R code=1101");
		String[] kv = new String[keyValues.length + 2];
		kv[0] = "session";
		kv[1] = session;
		System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
		Socket socket = new Socket();
		try {
			return request(socket, Wire.line(word, kv));
		} catch (IOException e) {
			return Wire.parse(e instanceof SocketTimeoutException ? "R code=1002" : "R code=1001");
		} finally {
			Wire.close(socket);
		}
	}

	/** Fills url and urlSessionID[0]; 0 on success, else a server code (431 unknown channel, 432 offline). */
	public int getVideoURL(String deviceId, int channelNum, byte mediaType, int streamType,
			StringBuffer url, int[] urlSessionID) {
		Wire.Msg r = mediaRequest("VIDEOURL", "device", deviceId, "channel", String.valueOf(channelNum),
				"stream", String.valueOf(streamType));
		int code = r.getInt("code", 1002);
		if (code == 0) {
			url.append(r.get("url"));
			urlSessionID[0] = r.getInt("id", 0);
		}
		return code;
	}

	public Player createPlayer(String url, BasicGLSurfaceView view, int urlSessionID, boolean highVersion) {
		return new Player(url, view, urlSessionID, highVersion);
	}

	/** Gives up a URL that no player streams; 0, else a server code. */
	public int stopURLRequest(int urlSessionID, String reason) {
		return mediaRequest("STOPURL", "id", String.valueOf(urlSessionID)).getInt("code", 1002);
	}

	/**
	 * Fills url, urlSessionID[0] and audioParam[0..2] (bits per sample, sample rate, audio type);
	 * 0, else a server code (432 offline, 549 the device already talks).
	 */
	public int startTalk(String deviceId, int param1, int param2, int param3, StringBuffer url,
			int[] urlSessionID, int[] audioParam) {
		Wire.Msg r = mediaRequest("TALK", "device", deviceId);
		int code = r.getInt("code", 1002);
		if (code == 0) {
			url.append(r.get("url"));
			urlSessionID[0] = r.getInt("id", 0);
			audioParam[0] = r.getInt("bits", 16);
			audioParam[1] = r.getInt("rate", 8000);
			audioParam[2] = r.getInt("type", 1);
		}
		return code;
	}

	public Talker creatTalker(String url, String deviceId, int urlSessionID, int audioParam0,
			int audioParam1, int audioType) {
		return new Talker(url, deviceId, urlSessionID, audioParam0, audioParam1, audioType);
	}

	/** Ends the talk session on the server, which closes its audio connection; 0, else a server code. */
	public int stopTalk(String deviceId, int urlSessionID) {
		return mediaRequest("TALKSTOP", "device", deviceId, "id", String.valueOf(urlSessionID)).getInt("code", 1002);
	}

	/**
	 * Appends the recordings of cameraId that overlap startTime to endTime (epoch seconds) to records, oldest
	 * first; 0, else a server code (431 unknown camera).
	 */
	public int getQueryRecord(int startTime, int endTime, String cameraId, int source, int recordType,
			String param, List<RecordInfo> records) {
		String session = mSession;
		if (session == null)
			return 1101;
		Socket socket = new Socket();
		try {
			Wire.Msg reply = request(socket, Wire.line("RECORDS", "session", session, "camera", cameraId, "start",
					String.valueOf(startTime), "end", String.valueOf(endTime), "source", String.valueOf(source), "type",
					String.valueOf(recordType)));
			int code = reply.getInt("code", 1002);
			if (code != 0)
				return code;
			List<RecordInfo> found = new ArrayList<RecordInfo>();
			InputStream in = socket.getInputStream();
			for (int n = reply.getInt("count", 0); n > 0; n--) {
				String line = Wire.readLine(in);
				if (line == null)
					throw new IOException("records cut short");
				Wire.Msg m = Wire.parse(line);
				RecordInfo r = new RecordInfo();
				r.setmSource(source);
				r.setmCamerId(cameraId);
				r.setmStartTime(m.getInt("start", 0));
				r.setmEndTime(m.getInt("end", 0));
				r.setmLength(m.getInt("length", 0));
				r.setmFileName(m.get("file"));
				r.setmDiskId(m.get("disk"));
				r.setmSsId(m.getInt("ss", 0));
				r.setmFileHandle(m.getInt("handle", 0));
				found.add(r);
			}
			records.addAll(found);
			return 0;
		} catch (IOException e) {
			return e instanceof SocketTimeoutException ? 1002 : 1001;
		} finally {
			Wire.close(socket);
		}
	}

	/** Fills url and urlSessionID[0]; 0 on success, else a server code (431 unknown camera, 541 no such record). */
	public int getPlayBackurl(int source, int ssId, int fileHandle, String diskId, String cameraId,
			String fileName, StringBuffer url, int[] urlSessionID) {
		Wire.Msg r = mediaRequest("PLAYBACKURL", "camera", cameraId, "file", fileName, "disk", diskId, "ss",
				String.valueOf(ssId), "handle", String.valueOf(fileHandle), "source", String.valueOf(source));
		int code = r.getInt("code", 1002);
		if (code == 0) {
			url.append(r.get("url"));
			urlSessionID[0] = r.getInt("id", 0);
		}
		return code;
	}

	public PlayBackPlayer createPlayBackPlayer(String url, SurfaceView view, int urlSessionID,
			boolean highVersion, int fileLength) {
		return new PlayBackPlayer(url, view, urlSessionID, highVersion, fileLength);
	}

	/** Gives up a playback URL; 0, else a server code. */
	public int stopPlaybackRequest(int urlSessionID) {
		return mediaRequest("STOPPLAYBACK", "id", String.valueOf(urlSessionID)).getInt("code", 1002);
	}

	public FilePlayer creatFilePlayer(BasicGLSurfaceView view, boolean highVersion, String filePath) {
		return new FilePlayer(view, highVersion, filePath);
	}
}
