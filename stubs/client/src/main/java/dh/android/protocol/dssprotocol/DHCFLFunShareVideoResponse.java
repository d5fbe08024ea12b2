// Stand-in for the video client library's shared-video event type.
package dh.android.protocol.dssprotocol;

public class DHCFLFunShareVideoResponse {

	public static class ShareVideo {
		private final String cameraid;
		private final int substream;
		private final int type;
		private final String name;
		private final String message;

		/** cameraid splits on '$' into device id first and channel number fourth. */
		public ShareVideo(String cameraid, int substream, int type, String name, String message) {
			this.cameraid = cameraid;
			this.substream = substream;
			this.type = type;
			this.name = name;
			this.message = message;
		}

		public String getCameraid() {
			return cameraid;
		}

		public int getSubstream() {
			return substream;
		}

		/** The sound type: 2 and 3 open the shared video with sound on. */
		public int getType() {
			return type;
		}

		/** The user who shared it. */
		public String getName() {
			return name;
		}

		public String getMessage() {
			return message;
		}
	}
}
