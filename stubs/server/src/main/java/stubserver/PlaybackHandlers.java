// Stand-in for the management server's playback area: record queries, playback and download streams.
package stubserver;

public final class PlaybackHandlers {

	private PlaybackHandlers() {
	}

	public static void registerAll(MgmtServer server) {
		// TODO playback
	}
}
