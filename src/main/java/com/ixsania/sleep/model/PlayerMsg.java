/*
 * Integer codes for player commands (play, pause, stop, continue, previous, next) and for progress
 * and playback events, each a distinct value from 1 to 9.
 */
package com.ixsania.sleep.model;

public class PlayerMsg {
	public static final int PLAY_MSG = 1;
	public static final int PAUSE_MSG = 2;
	public static final int STOP_MSG = 3;
	public static final int CONTINUE_MSG = 4;
	public static final int PRIVIOUS_MSG = 5;
	public static final int NEXT_MSG = 6;
	public static final int PROGRESS_CHANGE = 7;
	public static final int PLAYING_MSG = 8;
	public static final int PLAYING_END = 9;
}
