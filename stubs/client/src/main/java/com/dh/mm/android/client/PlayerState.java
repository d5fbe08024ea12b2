// Stand-in for the video client library's player and download states.
package com.dh.mm.android.client;

public enum PlayerState {
	Playing, Pause, Stop, Error, Waitting
}
