/*
 * Serializable server result adding ranked, friends' and nearby ringtone lists to the inherited
 * response code; each list starts empty rather than null.
 */
package com.ixsania.sleep.model.alarm;

import com.ixsania.sleep.model.ResultMsg;

import java.util.ArrayList;

public class RingtoneMsg extends ResultMsg{
	private static final long serialVersionUID = 1L;
	public ArrayList<RingtoneInfo> ranked_audio_list = new ArrayList<RingtoneInfo>();
	public ArrayList<RingtoneInfo> friend_audio_list = new ArrayList<RingtoneInfo>();
	public ArrayList<RingtoneInfo> nearby_audio_list = new ArrayList<RingtoneInfo>();
}
