// Stand-in for the video client library's device tree types: departments, devices and channels.
package dh.android.protocol.dssprotocol;

import java.util.Stack;

public class DHCFLGetFileResponse {

	public static class Department {
		private final String id;
		private final String coding;
		private final String name;
		private final Stack<Department> department = new Stack<Department>();
		private final Stack<Device> device = new Stack<Device>();

		public Department(String id, String coding, String name) {
			this.id = id;
			this.coding = coding;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getCoding() {
			return coding;
		}

		public String getName() {
			return name;
		}

		/** Sub-departments; filled by whoever builds the tree. */
		public Stack<Department> getDepartment() {
			return department;
		}

		/** Devices of this department; filled by whoever builds the tree. */
		public Stack<Device> getDevice() {
			return device;
		}
	}

	/**
	 * Rights are comma lists of channel numbers from 1 (talk may also be "ok"), or null for none:
	 * the app parses every entry as a number, so an empty string is not allowed.
	 */
	public static class Device {
		private final String id;
		private final String name;
		private final String type;
		private final int typeid;
		private final int assistStream;
		private final String liveright;
		private final String ptzright;
		private final String talkRight;
		private final String playbackRight;
		private final String downloadRight;
		private final Stack<Channel> channel = new Stack<Channel>();

		public Device(String id, String name, String type, int typeid, int assistStream, String liveright,
				String ptzright, String talkRight, String playbackRight, String downloadRight) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.typeid = typeid;
			this.assistStream = assistStream;
			this.liveright = liveright;
			this.ptzright = ptzright;
			this.talkRight = talkRight;
			this.playbackRight = playbackRight;
			this.downloadRight = downloadRight;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/** The display title; the same as the name. */
		public String getTitle() {
			return name;
		}

		public String getType() {
			return type;
		}

		public int getTypeid() {
			return typeid;
		}

		/** 1 when the device has a second (assist) stream. */
		public int getAssistStream() {
			return assistStream;
		}

		public int getChannelCount() {
			return channel.size();
		}

		/** Channels of this device; filled by whoever builds the tree. */
		public Stack<Channel> getChannel() {
			return channel;
		}

		public String getLiveright() {
			return liveright;
		}

		public String getPtzright() {
			return ptzright;
		}

		public String getTalkRight() {
			return talkRight;
		}

		public String getPlaybackRight() {
			return playbackRight;
		}

		public String getDownloadRight() {
			return downloadRight;
		}
	}

	public static class Channel {
		private final String id;
		private final String num;
		private final String name;

		public Channel(String id, String num, String name) {
			this.id = id;
			this.num = num;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		/** The channel number from 1, as text. */
		public String getNum() {
			return num;
		}

		public String getName() {
			return name;
		}

		/** The display title; the same as the name. */
		public String getTitle() {
			return name;
		}
	}
}
