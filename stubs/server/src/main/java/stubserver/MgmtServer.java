// Stand-in for the management server: a TCP server on 127.0.0.1 speaking Wire lines, with stdin commands for cameras and other users.
package stubserver;

import com.dh.mm.android.client.Wire;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MgmtServer {
	private final ServerSocket mServerSocket;
	private final Data mData;
	private final Map<String, Handler> mHandlers = new ConcurrentHashMap<String, Handler>();
	/** Login session token to user name. */
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();
	private final List<String> mLog = new ArrayList<String>();
	private final SecureRandom mRandom = new SecureRandom();
	private volatile boolean mRunning = true;

	private MgmtServer(ServerSocket serverSocket, Data data) {
		mServerSocket = serverSocket;
		mData = data;
	}

	/** Port 0 takes a free port. Listens on 127.0.0.1 only. */
	public static MgmtServer start(int port, File dataFile) throws IOException {
		Data data = Data.read(dataFile);
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final MgmtServer server = new MgmtServer(ss, data);
		SessionHandlers.registerAll(server);
		MediaHandlers.registerAll(server);
		PlaybackHandlers.registerAll(server);
		Thread accept = new Thread("accept") {
			public void run() {
				server.acceptLoop();
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	public int port() {
		return mServerSocket.getLocalPort();
	}

	public void stop() {
		mRunning = false;
		try {
			mServerSocket.close();
		} catch (IOException e) {
		}
		closeAll();
	}

	public Data data() {
		return mData;
	}

	public void register(String word, Handler handler) {
		mHandlers.put(word, handler);
	}

	/** The handler registered for a word, or null (tests wrap one to hold a request). */
	public Handler handler(String word) {
		return mHandlers.get(word);
	}

	/** A new login session for the user; its token goes out as session=. */
	public String openSession(String user) {
		String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
		mSessions.put(token, user);
		return token;
	}

	public void closeSession(String token) {
		if (token != null)
			mSessions.remove(token);
	}

	/** The user name of a live login session, or null. */
	public String sessionUser(String token) {
		return token == null ? null : mSessions.get(token);
	}

	public void track(Socket socket) {
		mSockets.add(socket);
	}

	public void untrack(Socket socket) {
		mSockets.remove(socket);
	}

	/** Prints one line to stdout and keeps it. */
	public void log(String line) {
		synchronized (mLog) {
			mLog.add(line);
		}
		System.out.println(line);
	}

	/** A copy of every line logged so far. */
	public List<String> log() {
		synchronized (mLog) {
			return new ArrayList<String>(mLog);
		}
	}

	/** Runs one stdin command and returns its answer. */
	public String command(String line) {
		log("command " + line);
		String[] parts = line.trim().split("\\s+", 6);
		String usage;
		switch (parts[0]) {
		case "status":
			usage = "usage: status <deviceId> <1|2>";
			if (parts.length != 3)
				return usage;
			if (!parts[2].equals("1") && !parts[2].equals("2"))
				return usage;
			return SessionHandlers.statusCommand(this, parts[1], Integer.parseInt(parts[2]));
		case "share":
			usage = "usage: share <cameraId> <substream> <type> <name> <message...>";
			if (parts.length != 6)
				return usage;
			try {
				return SessionHandlers.shareCommand(this, parts[1], Integer.parseInt(parts[2]),
						Integer.parseInt(parts[3]), parts[4], parts[5]);
			} catch (NumberFormatException e) {
				return usage;
			}
		case "kick":
			return "kicked " + closeAll();
		default:
			return "commands: status <deviceId> <1|2> | share <cameraId> <substream> <type> <name> <message...> | kick";
		}
	}

	private int closeAll() {
		int n = 0;
		for (Socket s : new ArrayList<Socket>(mSockets)) {
			try {
				s.close();
			} catch (IOException e) {
			}
			mSockets.remove(s);
			n++;
		}
		return n;
	}

	private void acceptLoop() {
		while (mRunning) {
			final Socket socket;
			try {
				socket = mServerSocket.accept();
			} catch (IOException e) {
				if (mRunning)
					log("accept failed: " + e);
				continue;
			}
			track(socket);
			new Thread("connection") {
				public void run() {
					serve(socket);
				}
			}.start();
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String line = Wire.readLine(in);
			if (line == null)
				return;
			Wire.Msg msg = Wire.parse(line);
			log("request " + (msg.get("password") == null ? line : msg.word + " (password hidden)"));
			Handler handler = mHandlers.get(msg.word);
			if (handler == null) {
				Handler.reply(out, 1);
			} else if (!msg.word.equals("LOGIN") && sessionUser(msg.get("session")) == null) {
				// Every request but LOGIN names a live session.
				Handler.reply(out, 1101);
			} else {
				handler.handle(msg, socket, out, this);
			}
		} catch (IOException e) {
			if (mRunning && !socket.isClosed())
				log("connection error: " + e);
		} finally {
			untrack(socket);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Arguments: [port (default 9000)] [data file (default stubs/server/sample-data.txt)]. */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/sample-data.txt");
		MgmtServer server = start(port, dataFile);
		server.log("listening on 127.0.0.1:" + server.port() + " with " + dataFile);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (line.trim().length() != 0)
				System.out.println(server.command(line));
		}
		// Without standard input the server keeps serving until it is killed.
		Thread.currentThread().join();
	}
}
