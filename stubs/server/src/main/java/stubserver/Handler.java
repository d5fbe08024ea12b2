// Stand-in for the management server: the handler of one request word.
package stubserver;

import com.dh.mm.android.client.Wire;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public interface Handler {
	/** Answers the connection's first line; the socket is closed when this returns. */
	void handle(Wire.Msg request, Socket socket, OutputStream out, MgmtServer server) throws IOException;

	/** Writes the reply line `R code=<code> k=v ...`. */
	static void reply(OutputStream out, int code, String... keyValues) throws IOException {
		String[] kv = new String[keyValues.length + 2];
		kv[0] = "code";
		kv[1] = String.valueOf(code);
		System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
		Wire.writeLine(out, Wire.line("R", kv));
	}
}
