package com.ixsania.sleep.model;

import java.io.Serializable;

/**
 * 好友/附近的人：服务器返回的用户信息，字段名与JSON键一致（由Gson填充）。
 * gender为"01"男、"02"女；age为出生年份或年龄；sleep为睡眠小时数，如"7.5"。
 */
public class FriendsNearbyInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String int_id;
	public String nickname;
	public String age;
	public String gender;
	public String occupation;
	public String profile;
	public String profile_key;
	public String profile_suolue;
	public String profile_key_suolue;
	public String sleep;
}
