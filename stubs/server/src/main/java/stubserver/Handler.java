// Stand-in for the management server: the handler of one request word.
package stubserver;

import com.dh.mm.android.client.Wire;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public interface Handler {
	/** Answers the connection's first line; the socket is closed when this returns. */
	void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException;
}
