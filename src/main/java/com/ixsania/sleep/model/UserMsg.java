package com.ixsania.sleep.model;

import java.util.ArrayList;

/**
 * 用户相关接口的返回结果：好友列表、好友请求列表、当日职业排名，
 * 登录/注册时还有服务器的提示和登录用户的信息。
 */
public class UserMsg extends ResultMsg {
	private static final long serialVersionUID = 1L;
	public ArrayList<FriendsNearbyInfo> friend_list;
	public ArrayList<FriendsNearbyInfo> request_list;
	public DailyRankInfo daily_rank;

	/** 服务器的提示 */
	public String msg;
	/** 登录用户的信息 */
	public String int_id;
	public String nickname;
	public String age;
	public String gender;
	public String occupation;
	public String profile;
	public String profile_key;
	/** 各平台绑定标志，[0]微博 [1]微信 [2]QQ [3]手机 */
	public String bound_msg;
	/** "1"为在附近的人中隐藏 */
	public String hiding;
}
