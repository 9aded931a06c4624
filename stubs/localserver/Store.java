// Stands in for the app's server (orangesleep/*.php): the in-memory store and the JSON endpoints.
// Every reply is worked out from what is sent and what is stored; field names and reply codes come
// from the app code that parses them (SleepNet/JsonHelper callers, InterFaceUtilsClass result classes).
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {

	// reply codes the app's code checks
	static final int LOGIN_OK = 4001, LOGIN_BAD_PWD = 4002, LOGIN_NO_USER = 4003;
	static final int SIGNUP_OK = 4004, SIGNUP_TAKEN = 4005, SIGNUP_BAD = 4006, THIRD_PARTY_OK = 4007;
	static final int F_ALREADY = 4008, F_DUP_REQUEST = 4009, F_ADDED = 4010, F_DELETED = 4011, F_NOT_FRIENDS = 4012,
			F_REQUEST_EXPIRED = 4013, F_REQUESTED = 4014, F_ERROR = 4015, F_REFUSED = 4046;
	static final int SLEEP_STORED = 4036, SLEEP_UPDATED = 4037, SLEEP_BAD = 4035;
	static final int ST_NONE_RESULT = 4038, ST_FRIENDS = 4039, ST_I_ASKED = 4040, ST_THEY_ASKED = 4041, ST_NONE = 4042;
	static final int PHONE_FREE = 4059, PHONE_TAKEN = 4058, PHONE_BAD = 4057;
	static final int LIST_OK = 4043, VERSION_NEW = 4048, VERSION_LATEST = 4049;
	static final int HIDE_FAIL = 3001;
	/** generic success / failure of the calls added by the network-client classes */
	static final int OK = 2000, FAIL = 2001;

	static class User {
		String id, username, pwd, nickname = "", age = "", gender = "", occupation = "", profileUrl = "", profileKey = "",
				phone = "", sleepSetting = "", getupSetting = "";
		Map<String, String> ext = new HashMap<String, String>();
		boolean hidden;
		List<String[]> pictures = new ArrayList<String[]>(); // {pid, key}
	}

	static class Night {
		String uid, date, sleepPoint, wakeupPoint, x, y, duration, occupation;
		double hours;
	}

	static class Audio {
		String lyid, uid, title, key, coverKey, x, y, time;
		int plays;
	}

	static class Exclusive {
		String lyid, from, to, type, name, key, picKey, date, status = "0", time;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	final Set<String> requests = new HashSet<String>(); // "from>to"
	final List<Night> nights = new ArrayList<Night>();
	final Map<String, Audio> audios = new LinkedHashMap<String, Audio>();
	final Map<String, Exclusive> exclusives = new LinkedHashMap<String, Exclusive>();
	final Map<String, String> smsCodes = new HashMap<String, String>(); // SMS stand-in: last code per phone
	final Map<String, Long> verifiedPhones = new HashMap<String, Long>();
	String latestVersion = System.getProperty("localserver.latest_version", "1.0");
	private int nextUser = 10001, nextPid = 1, nextAudio = 1, nextExclusive = 1;
	private final SecureRandom random = new SecureRandom();

	// ------------------------------------------------------------------ helpers

	static String p(Map<String, String> m, String k) {
		String v = m.get(k);
		return v == null ? "" : v.trim();
	}

	static JsonObject reply(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("response", code);
		o.addProperty("msg", msg);
		return o;
	}

	static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static double dblOf(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	static String fileUrl(String base, String key) {
		return key == null || key.isEmpty() ? "" : base + "/files/" + key;
	}

	static String thumb(String url) {
		return url.isEmpty() || !url.contains("/files/") ? url : url + "?imageView2/1/w/200/h/200";
	}

	String profileUrl(User u, String base) {
		return u.profileKey.isEmpty() ? u.profileUrl : fileUrl(base, u.profileKey);
	}

	Set<String> friendsOf(String id) {
		Set<String> s = friends.get(id);
		if (s == null) {
			s = new HashSet<String>();
			friends.put(id, s);
		}
		return s;
	}

	boolean areFriends(String a, String b) {
		return friendsOf(a).contains(b);
	}

	void befriend(String a, String b) {
		if (a.equals(b)) {
			return;
		}
		friendsOf(a).add(b);
		friendsOf(b).add(a);
		requests.remove(a + ">" + b);
		requests.remove(b + ">" + a);
	}

	User byPhone(String phone) {
		if (phone.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	User byLogin(String name) {
		for (User u : users.values()) {
			if (name.equals(u.username)) {
				return u;
			}
		}
		return byPhone(name);
	}

	User byExt(String platform, String acc) {
		for (User u : users.values()) {
			if (acc.equals(u.ext.get(platform))) {
				return u;
			}
		}
		return null;
	}

	static boolean isPhone(String s) {
		return s.matches("1\\d{10}");
	}

	/** the 10 user fields of FriendsNearbyInfo / *SleepDataListParamClass (without sleep) */
	void userFields(JsonObject o, User u, String base) {
		String url = profileUrl(u, base);
		o.addProperty("int_id", u.id);
		o.addProperty("nickname", u.nickname);
		o.addProperty("age", u.age);
		o.addProperty("gender", u.gender);
		o.addProperty("occupation", u.occupation);
		o.addProperty("profile", url);
		o.addProperty("profile_key", u.profileKey);
		o.addProperty("profile_suolue", thumb(url));
		o.addProperty("profile_key_suolue", u.profileKey);
	}

	String boundMsg(User u) {
		return (u.ext.containsKey("300000002") ? "1" : "0") + (u.ext.containsKey("300000001") ? "1" : "0")
				+ (u.ext.containsKey("300000003") ? "1" : "0") + (u.phone.isEmpty() ? "0" : "1");
	}

	/** login / signup / third-party reply: UserMsg plus the signed-in user's fields */
	JsonObject userReply(int code, String msg, User u, String base) {
		JsonObject o = reply(code, msg);
		userFields(o, u, base);
		o.addProperty("uid", u.id);
		o.addProperty("username", u.username);
		o.addProperty("phone", u.phone);
		o.addProperty("bound_msg", boundMsg(u));
		o.addProperty("hiding", u.hidden ? "1" : "0");
		return o;
	}

	Night night(String uid, String date) {
		for (Night n : nights) {
			if (n.uid.equals(uid) && n.date.equals(date)) {
				return n;
			}
		}
		return null;
	}

	static String normDate(String d) {
		return d.replace("-", "");
	}

	static double distanceKm(String x1, String y1, String x2, String y2) {
		double lon1 = Math.toRadians(dblOf(x1, 0)), lat1 = Math.toRadians(dblOf(y1, 0));
		double lon2 = Math.toRadians(dblOf(x2, 0)), lat2 = Math.toRadians(dblOf(y2, 0));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static final double NEARBY_KM = 50;

	/** pages a list: 1-based page; adds page_count and the list under listKey */
	static JsonObject paged(int code, List<JsonObject> all, Map<String, String> m, String listKey) {
		int size = Math.max(1, intOf(p(m, "pagesize"), all.size() == 0 ? 1 : all.size()));
		int page = Math.max(1, intOf(p(m, "page"), 1));
		JsonArray arr = new JsonArray();
		for (long i = (long) (page - 1) * size; i < all.size() && i < (long) page * size; i++) {
			arr.add(all.get((int) i));
		}
		JsonObject o = reply(code, "");
		o.addProperty("page_count", (int) (((long) all.size() + size - 1) / size));
		o.addProperty("total", all.size());
		o.add(listKey, arr);
		return o;
	}

	User need(Map<String, String> m, String k) {
		return users.get(p(m, k));
	}

	// ------------------------------------------------------------------ E1, E2, E7: accounts

	synchronized JsonObject login(Map<String, String> m, String base) {
		User u = byLogin(p(m, "my_int_username"));
		if (u == null) {
			return reply(LOGIN_NO_USER, "用户不存在");
		}
		if (u.pwd == null || !u.pwd.equals(p(m, "my_int_pwd"))) {
			return reply(LOGIN_BAD_PWD, "密码错误");
		}
		return userReply(LOGIN_OK, "登录成功", u, base);
	}

	synchronized JsonObject signup(Map<String, String> m, String base) {
		String name = p(m, "my_int_username"), pwd = p(m, "my_int_pwd");
		if (name.isEmpty() || pwd.isEmpty()) {
			return reply(SIGNUP_BAD, "用户名和密码不能为空");
		}
		if (byLogin(name) != null) {
			return reply(SIGNUP_TAKEN, "该账号已被注册");
		}
		User u = newUser(p(m, "my_int_nickname"), p(m, "my_int_age"), p(m, "my_int_gender"), p(m, "my_int_occupation"),
				p(m, "my_int_profile"));
		u.username = name;
		u.pwd = pwd;
		if (isPhone(name)) {
			u.phone = name;
		}
		return userReply(SIGNUP_OK, "注册成功", u, base);
	}

	private User newUser(String nickname, String age, String gender, String occupation, String profile) {
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.nickname = nickname.isEmpty() ? "用户" + u.id : nickname;
		u.age = age;
		u.gender = gender;
		u.occupation = occupation;
		if (profile.startsWith("http")) {
			u.profileUrl = profile;
		} else {
			u.profileKey = profile;
		}
		users.put(u.id, u);
		return u;
	}

	private int matchFriends(User u, String platform, Map<String, String> m) {
		int n = intOf(p(m, "friend_num"), 0), sum = 0;
		for (int i = 0; i < n; i++) {
			String acc = p(m, "friendacc_" + i);
			User f = acc.isEmpty() ? null : ("300000000".equals(platform) ? byPhone(acc) : byExt(platform, acc));
			if (f != null && f != u) {
				if (!areFriends(u.id, f.id)) {
					sum++;
				}
				befriend(u.id, f.id);
			}
		}
		return sum;
	}

	synchronized JsonObject saveThirdParty(Map<String, String> m, String base) {
		String platform = p(m, "platform"), acc = p(m, "my_ext_acc");
		if (platform.isEmpty() || acc.isEmpty()) {
			return reply(SIGNUP_BAD, "第三方账号信息不完整");
		}
		User u = byExt(platform, acc);
		if (u == null) {
			u = newUser(p(m, "my_ext_nickname"), p(m, "my_int_age"), p(m, "my_int_gender"), p(m, "my_int_occupation"),
					p(m, "my_ext_profile"));
			u.ext.put(platform, acc);
		}
		int sum = matchFriends(u, platform, m);
		JsonObject o = userReply(THIRD_PARTY_OK, "登录成功", u, base);
		o.addProperty("sum", String.valueOf(sum));
		return o;
	}

	// ------------------------------------------------------------------ E3, E9, E10: friends

	synchronized JsonObject addDeleteFriend(Map<String, String> m) {
		User me = need(m, "my_int_id"), other = need(m, "friend_int_id");
		String op = p(m, "operation_type");
		if (me == null || other == null || me == other) {
			return reply(F_ERROR, "用户不存在");
		}
		String mine = me.id + ">" + other.id, theirs = other.id + ">" + me.id;
		boolean friendsNow = areFriends(me.id, other.id);
		if (op.equals("1")) { // delete (also withdraws my pending request)
			if (friendsNow) {
				friendsOf(me.id).remove(other.id);
				friendsOf(other.id).remove(me.id);
				return reply(F_DELETED, "已成功删除好友");
			}
			if (requests.remove(mine)) {
				return reply(F_DELETED, "好友申请已取消");
			}
			return reply(F_NOT_FRIENDS, "两者非好友关系");
		} else if (op.equals("2")) { // request
			if (friendsNow) {
				return reply(F_ALREADY, "好友关系已建立无法申请");
			}
			if (requests.contains(mine)) {
				return reply(F_DUP_REQUEST, "好友申请提交重复");
			}
			if (requests.contains(theirs)) {
				befriend(me.id, other.id);
				return reply(F_ADDED, "好友添加成功");
			}
			requests.add(mine);
			return reply(F_REQUESTED, "好友申请已提交");
		} else if (op.equals("3")) { // accept
			if (friendsNow) {
				return reply(F_ALREADY, "好友关系已建立");
			}
			if (!requests.contains(theirs)) {
				return reply(F_ERROR, "好友申请不存在，请重新添加好友");
			}
			befriend(me.id, other.id);
			return reply(F_ADDED, "好友添加成功");
		} else if (op.equals("4")) { // refuse
			if (requests.remove(theirs)) {
				return reply(F_REFUSED, "已拒绝好友申请");
			}
			return reply(F_REQUEST_EXPIRED, "申请过期");
		}
		return reply(F_ERROR, "操作类型错误");
	}

	String latestSleep(String uid) {
		Night best = null;
		for (Night n : nights) {
			if (n.uid.equals(uid) && (best == null || n.date.compareTo(best.date) > 0)) {
				best = n;
			}
		}
		return best == null ? "" : best.duration;
	}

	synchronized JsonObject checkFriendRequest(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		JsonArray arr = new JsonArray();
		if (me != null) {
			for (User u : users.values()) {
				if (requests.contains(u.id + ">" + me.id)) {
					JsonObject o = new JsonObject();
					userFields(o, u, base);
					o.addProperty("sleep", latestSleep(u.id));
					arr.add(o);
				}
			}
		}
		JsonObject o = reply(me == null ? F_ERROR : LIST_OK, me == null ? "用户不存在" : "");
		o.add("request_list", arr);
		return o;
	}

	synchronized JsonObject checkFriendStatus(Map<String, String> m) {
		User me = need(m, "my_int_id"), other = need(m, "friend_int_id");
		if (me == null || other == null) {
			return reply(ST_NONE_RESULT, "无查询结果");
		}
		if (areFriends(me.id, other.id)) {
			return reply(ST_FRIENDS, "好友");
		}
		if (requests.contains(me.id + ">" + other.id)) {
			return reply(ST_I_ASKED, "好友申请已发送");
		}
		if (requests.contains(other.id + ">" + me.id)) {
			return reply(ST_THEY_ASKED, "对方申请添加你为好友");
		}
		return reply(ST_NONE, "无关系");
	}

	// ------------------------------------------------------------------ E4-E6, E8, N31: sleep data

	synchronized JsonObject uploadSleep(Map<String, String> m) {
		User u = need(m, "my_int_id");
		String date = normDate(p(m, "date_of_data"));
		if (u == null || !date.matches("\\d{8}")) {
			return reply(SLEEP_BAD, "上传失败");
		}
		Night n = night(u.id, date);
		boolean fresh = n == null;
		if (fresh) {
			n = new Night();
			n.uid = u.id;
			n.date = date;
			nights.add(n);
		}
		n.sleepPoint = p(m, "sleep_point");
		n.wakeupPoint = p(m, "wakeup_point");
		n.x = p(m, "user_location_x");
		n.y = p(m, "user_location_y");
		n.duration = p(m, "sleep_duration");
		n.hours = dblOf(n.duration, 0);
		n.occupation = p(m, "my_int_occupation");
		if (!n.occupation.isEmpty()) {
			u.occupation = n.occupation;
		}
		return reply(fresh ? SLEEP_STORED : SLEEP_UPDATED, fresh ? "上传成功" : "更新成功");
	}

	private List<JsonObject> ranked(List<User> people, String date, String base, boolean withoutData) {
		final Map<User, Night> data = new HashMap<User, Night>();
		List<User> list = new ArrayList<User>();
		for (User u : people) {
			Night n = night(u.id, date);
			if (n != null || withoutData) {
				data.put(u, n);
				list.add(u);
			}
		}
		Collections.sort(list, new Comparator<User>() {
			public int compare(User a, User b) {
				double ha = data.get(a) == null ? -1 : data.get(a).hours, hb = data.get(b) == null ? -1 : data.get(b).hours;
				return Double.compare(hb, ha);
			}
		});
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (User u : list) {
			JsonObject o = new JsonObject();
			userFields(o, u, base);
			o.addProperty("sleep", data.get(u) == null ? "" : data.get(u).duration);
			out.add(o);
		}
		return out;
	}

	/** download_friends_data.php (whole list) and its paged form (page/pagesize sent) */
	synchronized JsonObject friendsSleep(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		if (me == null) {
			JsonObject o = reply(F_ERROR, "用户不存在");
			o.add("friend_list", new JsonArray());
			return o;
		}
		List<User> people = new ArrayList<User>();
		people.add(me);
		for (String id : friendsOf(me.id)) {
			people.add(users.get(id));
		}
		List<JsonObject> all = ranked(people, normDate(p(m, "date_of_data")), base, true);
		if (!p(m, "page").isEmpty()) {
			return paged(LIST_OK, all, m, "friend_list");
		}
		JsonObject o = reply(LIST_OK, "");
		JsonArray arr = new JsonArray();
		for (JsonObject x : all) {
			if (!x.get("int_id").getAsString().equals(me.id)) {
				arr.add(x);
			}
		}
		o.add("friend_list", arr);
		return o;
	}

	/** download_nearby_data.php: paged (page sent) under nearby_list, else the whole list as UserMsg.friend_list */
	synchronized JsonObject nearbySleep(Map<String, String> m, String base) {
		String date = normDate(p(m, "date_of_data")), x = p(m, "user_location_x"), y = p(m, "user_location_y");
		List<User> people = new ArrayList<User>();
		for (Night n : nights) {
			User u = users.get(n.uid);
			if (n.date.equals(date) && !u.hidden && distanceKm(x, y, n.x, n.y) <= NEARBY_KM) {
				people.add(u);
			}
		}
		List<JsonObject> all = ranked(people, date, base, false);
		if (!p(m, "page").isEmpty()) {
			return paged(LIST_OK, all, m, "nearby_list");
		}
		JsonObject o = reply(LIST_OK, "");
		JsonArray arr = new JsonArray();
		for (JsonObject j : all) {
			arr.add(j);
		}
		o.add("friend_list", arr);
		return o;
	}

	synchronized JsonObject dailyStatistics(Map<String, String> m) {
		String occupation = p(m, "my_int_occupation"), date = normDate(p(m, "date_of_data"));
		double mine = dblOf(p(m, "sleep_duration"), 0);
		if (date.isEmpty()) { // the app sends no date: take the latest day with data of this occupation
			for (Night n : nights) {
				if (n.occupation.equals(occupation) && n.date.compareTo(date) > 0) {
					date = n.date;
				}
			}
		}
		int total = 0, longer = 0, shorter = 0;
		double sum = 0;
		for (Night n : nights) {
			if (n.date.equals(date) && n.occupation.equals(occupation)) {
				total++;
				sum += n.hours;
				if (n.hours > mine) {
					longer++;
				} else if (n.hours < mine) {
					shorter++;
				}
			}
		}
		JsonObject rank = new JsonObject();
		rank.addProperty("total_number", String.valueOf(total));
		rank.addProperty("number_rank", String.valueOf(Math.min(longer + 1, Math.max(total, 1))));
		rank.addProperty("defeat_percentage", String.format(Locale.US, "%.2f", total == 0 ? 0.0 : (double) shorter / total));
		rank.addProperty("average_sleep", String.format(Locale.US, "%.2f", total == 0 ? 0.0 : sum / total));
		rank.addProperty("date_of_data", date);
		JsonObject o = reply(LIST_OK, "");
		o.add("daily_rank", rank);
		return o;
	}

	// ------------------------------------------------------------------ E11

	synchronized JsonObject checkVersion(Map<String, String> m) {
		String cur = p(m, "current_version");
		JsonObject o = new JsonObject();
		o.addProperty("response", String.valueOf(compareVersions(latestVersion, cur) > 0 ? VERSION_NEW : VERSION_LATEST));
		o.addProperty("latest_version", latestVersion);
		return o;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? intOf(x[i], 0) : 0, i < y.length ? intOf(y[i], 0) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------ BaseActivity / LoginActivity posts

	/** update_user_info.php: age, gender, occupation changed on the phone */
	synchronized JsonObject updateUserInfo(Map<String, String> m) {
		User u = need(m, "my_int_id");
		if (u == null) {
			return reply(FAIL, "用户不存在");
		}
		if (!p(m, "my_int_age").isEmpty()) {
			u.age = p(m, "my_int_age");
		}
		if (!p(m, "my_int_gender").isEmpty()) {
			u.gender = p(m, "my_int_gender");
		}
		if (!p(m, "my_int_occupation").isEmpty()) {
			u.occupation = p(m, "my_int_occupation");
		}
		return reply(OK, "个人信息已更新");
	}

	/** upload_sleep_setting.php: the user's bedtime and getting-up time */
	synchronized JsonObject sleepSetting(Map<String, String> m) {
		User u = need(m, "my_int_id");
		if (u == null) {
			return reply(FAIL, "用户不存在");
		}
		u.sleepSetting = p(m, "sleep_time_setting");
		u.getupSetting = p(m, "getup_time_setting");
		return reply(OK, "作息时间已保存");
	}

	// ------------------------------------------------------------------ N1-N8: user management

	synchronized JsonObject hide(Map<String, String> m) {
		User u = need(m, "my_int_id");
		String h = p(m, "hiding");
		if (u == null) {
			return reply(HIDE_FAIL, "用户不存在，设置失败");
		}
		if (!h.equals("0") && !h.equals("1")) {
			return reply(HIDE_FAIL, "隐身设置参数错误");
		}
		u.hidden = h.equals("1");
		JsonObject o = reply(OK, u.hidden ? "已在附近列表中隐身" : "已在附近列表中显示");
		o.addProperty("hiding", h);
		return o;
	}

	synchronized JsonObject userInfo(Map<String, String> m, String base) {
		User u = need(m, "target_int_id");
		if (u == null) {
			return reply(FAIL, "用户不存在");
		}
		JsonObject o = reply(OK, "");
		userFields(o, u, base);
		o.addProperty("uid", u.id);
		return o;
	}

	synchronized JsonObject updateProfile(Map<String, String> m, String base) {
		User u = need(m, "my_int_id");
		String key = p(m, "profile_key");
		if (u == null || key.isEmpty()) {
			return reply(FAIL, "头像上传失败");
		}
		u.profileKey = key;
		JsonObject o = reply(OK, "头像上传成功");
		o.addProperty("profile", profileUrl(u, base));
		o.addProperty("profile_key", key);
		return o;
	}

	synchronized JsonObject bindOtherAccount(Map<String, String> m) {
		User u = need(m, "target_int_id");
		String platform = p(m, "platform"), acc = p(m, "my_ext_acc");
		if (u == null || platform.isEmpty()) {
			return reply(FAIL, "绑定失败");
		}
		if (!acc.isEmpty()) {
			User other = "300000000".equals(platform) ? byPhone(acc) : byExt(platform, acc);
			if (other != null && other != u) {
				return reply(FAIL, "该账号已绑定在其它用户上");
			}
			if ("300000000".equals(platform)) {
				u.phone = acc;
			} else {
				u.ext.put(platform, acc);
			}
		}
		int sum = matchFriends(u, platform, m);
		JsonObject o = reply(OK, "绑定成功");
		o.addProperty("sum", String.valueOf(sum));
		return o;
	}

	synchronized JsonObject bindPhone(Map<String, String> m) {
		User u = need(m, "target_int_id");
		String phone = p(m, "my_phone_num"), code = p(m, "verification_code");
		if (u == null) {
			return reply(FAIL, "用户不存在，绑定失败");
		}
		if (!isPhone(phone)) {
			return reply(FAIL, "手机号码不正确");
		}
		User other = byPhone(phone);
		if (other != null && other != u) {
			return reply(FAIL, "手机号已绑定在其它账号上");
		}
		if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
			return reply(FAIL, "验证码错误");
		}
		smsCodes.remove(phone);
		u.phone = phone;
		return reply(OK, "绑定成功");
	}

	synchronized JsonObject updateNickname(Map<String, String> m) {
		User u = need(m, "my_int_id");
		String nick = p(m, "my_int_nickname");
		try { // the app URL-encodes the nickname before the form encoding
			nick = URLDecoder.decode(nick, "UTF-8").trim();
		} catch (Exception e) {
			// kept as sent
		}
		if (u == null) {
			return reply(FAIL, "用户不存在");
		}
		if (nick.isEmpty() || nick.length() > 20) {
			return reply(FAIL, "昵称长度为1到20个字符");
		}
		u.nickname = nick;
		JsonObject o = reply(OK, "昵称修改成功");
		o.addProperty("nickname", nick);
		return o;
	}

	synchronized JsonObject uploadContacts(Map<String, String> m) {
		User u = need(m, "my_int_id");
		if (u == null) {
			return reply(FAIL, "用户不存在");
		}
		int sum = matchFriends(u, "300000000", m);
		JsonObject o = reply(OK, sum > 0 ? "已添加" + sum + "位通讯录好友" : "通讯录中暂无新的好友");
		o.addProperty("sum", String.valueOf(sum));
		return o;
	}

	synchronized JsonObject searchUser(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		String kw = p(m, "search_key_word").toLowerCase(Locale.ROOT);
		JsonArray arr = new JsonArray();
		for (User u : users.values()) {
			if (u != me && u.nickname.toLowerCase(Locale.ROOT).contains(kw)) {
				JsonObject o = new JsonObject();
				userFields(o, u, base);
				arr.add(o);
			}
		}
		JsonObject o = reply(OK, arr.size() == 0 ? "没有找到相关用户" : "");
		o.add("user_list", arr);
		return o;
	}

	// ------------------------------------------------------------------ N27-N30: phone, codes, password

	synchronized JsonObject checkPhone(Map<String, String> m) {
		String phone = p(m, "my_phone_num");
		if (!isPhone(phone)) {
			return reply(PHONE_BAD, "手机号码不正确");
		}
		if (byLogin(phone) != null) {
			return reply(PHONE_TAKEN, "手机号已注册或已绑定其它账号");
		}
		return reply(PHONE_FREE, "手机号未注册");
	}

	synchronized JsonObject requestCode(Map<String, String> m) {
		String phone = p(m, "my_phone_num");
		if (!isPhone(phone)) {
			return reply(FAIL, "手机号码不正确");
		}
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		smsCodes.put(phone, code); // the SMS stand-in keeps only the last code per phone
		System.out.println("[localserver sms] " + phone + " <- " + code);
		return reply(OK, "验证码已发送");
	}

	synchronized String lastCode(String phone) {
		return smsCodes.get(phone);
	}

	synchronized JsonObject verifyCode(Map<String, String> m) {
		String phone = p(m, "my_phone_num"), code = p(m, "verification_code");
		if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
			return reply(FAIL, "验证码错误");
		}
		smsCodes.remove(phone);
		verifiedPhones.put(phone, System.currentTimeMillis());
		return reply(OK, "验证成功");
	}

	synchronized JsonObject resetPassword(Map<String, String> m) {
		String phone = p(m, "my_phone_num"), pwd = p(m, "my_int_pwd");
		User u = byLogin(phone);
		Long at = verifiedPhones.get(phone);
		if (u == null) {
			return reply(FAIL, "该手机号未注册");
		}
		if (at == null || System.currentTimeMillis() - at > 30 * 60 * 1000L) {
			return reply(FAIL, "请先验证手机号");
		}
		if (pwd.length() < 6 || pwd.length() > 20) {
			return reply(FAIL, "密码位数为6到20位字符");
		}
		u.pwd = pwd;
		verifiedPhones.remove(phone);
		return reply(OK, "密码修改成功");
	}

	// ------------------------------------------------------------------ N9-N17: public ringtones

	void audioFields(JsonObject o, Audio a, String base) {
		User u = users.get(a.uid);
		userFields(o, u, base);
		String cover = fileUrl(base, a.coverKey);
		o.addProperty("title", a.title);
		o.addProperty("upload_time", a.time);
		o.addProperty("play_times", String.valueOf(a.plays));
		o.addProperty("url", fileUrl(base, a.key));
		o.addProperty("url_key", a.key);
		o.addProperty("cover", cover);
		o.addProperty("cover_key", a.coverKey);
		o.addProperty("ly_pic_url_suolue", thumb(cover));
		o.addProperty("ly_pic_key_suolue", a.coverKey);
		o.addProperty("public_lyid", a.lyid);
		o.addProperty("lyid", a.lyid);
	}

	List<JsonObject> audioList(List<Audio> list, String base) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Audio a : list) {
			JsonObject o = new JsonObject();
			audioFields(o, a, base);
			out.add(o);
		}
		return out;
	}

	List<Audio> newestFirst(List<Audio> list) {
		Collections.reverse(list);
		return list;
	}

	synchronized JsonObject pendingCount(Map<String, String> m) {
		User me = need(m, "my_int_id");
		int n = 0;
		for (Exclusive e : exclusives.values()) {
			if (me != null && e.to.equals(me.id) && e.status.equals("0")) {
				n++;
			}
		}
		JsonObject o = reply(me == null ? FAIL : OK, me == null ? "用户不存在" : "");
		o.addProperty("count", n);
		return o;
	}

	synchronized JsonObject audioInfo(Map<String, String> m, String base) {
		Audio a = audios.get(p(m, "lyid"));
		if (a == null) {
			return reply(FAIL, "铃音不存在或已删除");
		}
		JsonObject o = reply(OK, "");
		audioFields(o, a, base);
		return o;
	}

	synchronized JsonObject rankedAudio(Map<String, String> m, String base) {
		List<Audio> list = new ArrayList<Audio>(audios.values());
		Collections.reverse(list); // newer first among equal counts
		Collections.sort(list, new Comparator<Audio>() {
			public int compare(Audio a, Audio b) {
				return Integer.compare(b.plays, a.plays);
			}
		});
		return paged(OK, audioList(list, base), m, "audio_list");
	}

	synchronized JsonObject userAudio(Map<String, String> m, String base) {
		User u = need(m, "my_int_id");
		List<JsonObject> out = new ArrayList<JsonObject>();
		List<Audio> list = new ArrayList<Audio>();
		for (Audio a : audios.values()) {
			if (u != null && a.uid.equals(u.id)) {
				list.add(a);
			}
		}
		for (Audio a : newestFirst(list)) {
			String cover = fileUrl(base, a.coverKey);
			JsonObject o = new JsonObject();
			o.addProperty("public_lyid", a.lyid);
			o.addProperty("file_title", a.title);
			o.addProperty("last_upload_time", a.time);
			o.addProperty("nickname", u.nickname);
			o.addProperty("favor_num", "0");
			o.addProperty("pl_num", "0");
			o.addProperty("play_times", String.valueOf(a.plays));
			o.addProperty("file_url", fileUrl(base, a.key));
			o.addProperty("file_url_key", a.key);
			o.addProperty("public_cover", cover);
			o.addProperty("public_cover_key", a.coverKey);
			o.addProperty("user_pic_url", profileUrl(u, base));
			o.addProperty("user_pic_key", u.profileKey);
			out.add(o);
		}
		return paged(u == null ? FAIL : OK, out, m, "audio_list");
	}

	synchronized JsonObject publishAudio(Map<String, String> m, AppServer files) {
		User u = need(m, "my_int_id");
		String key = p(m, "file_url_key");
		if (u == null) {
			return reply(FAIL, "用户不存在，发布失败");
		}
		if (key.isEmpty() || !files.has(key)) {
			return reply(FAIL, "铃音文件未上传，发布失败");
		}
		Audio a = new Audio();
		a.lyid = String.valueOf(nextAudio++);
		a.uid = u.id;
		a.title = p(m, "file_title");
		a.key = key;
		a.coverKey = p(m, "public_cover_key");
		a.x = p(m, "user_location_x");
		a.y = p(m, "user_location_y");
		a.time = now();
		audios.put(a.lyid, a);
		JsonObject o = reply(OK, "发布成功");
		o.addProperty("lyid", a.lyid);
		return o;
	}

	synchronized JsonObject deleteAudio(Map<String, String> m) {
		Audio a = audios.get(p(m, "lyid"));
		String owner = p(m, "my_int_id");
		if (a == null) {
			return reply(FAIL, "铃音不存在或已删除");
		}
		if (!owner.isEmpty() && !owner.equals(a.uid)) {
			return reply(FAIL, "只能删除自己发布的铃音");
		}
		audios.remove(a.lyid);
		return reply(OK, "删除成功");
	}

	synchronized JsonObject friendsAudio(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		List<Audio> list = new ArrayList<Audio>();
		for (Audio a : audios.values()) {
			if (me != null && areFriends(me.id, a.uid)) {
				list.add(a);
			}
		}
		return paged(me == null ? FAIL : OK, audioList(newestFirst(list), base), m, "audio_list");
	}

	synchronized JsonObject nearbyAudio(Map<String, String> m, String base) {
		final String x = p(m, "user_location_x"), y = p(m, "user_location_y");
		List<Audio> list = new ArrayList<Audio>();
		for (Audio a : audios.values()) {
			if (!users.get(a.uid).hidden && distanceKm(x, y, a.x, a.y) <= NEARBY_KM) {
				list.add(a);
			}
		}
		newestFirst(list);
		Collections.sort(list, new Comparator<Audio>() {
			public int compare(Audio a, Audio b) {
				return Double.compare(distanceKm(x, y, a.x, a.y), distanceKm(x, y, b.x, b.y));
			}
		});
		return paged(OK, audioList(list, base), m, "audio_list");
	}

	synchronized JsonObject latestAudio(Map<String, String> m, String base) {
		User u = need(m, "target_int_id");
		Audio last = null;
		for (Audio a : audios.values()) {
			if (u != null && a.uid.equals(u.id)) {
				last = a;
			}
		}
		if (last == null) {
			return reply(FAIL, "该用户还没有发布铃音");
		}
		JsonObject o = reply(OK, "");
		o.addProperty("file_title", last.title);
		o.addProperty("file_url", fileUrl(base, last.key));
		o.addProperty("file_upload_time", last.time);
		o.addProperty("play_times", String.valueOf(last.plays));
		o.addProperty("cover", fileUrl(base, last.coverKey));
		o.addProperty("lyid", last.lyid);
		return o;
	}

	/** a download of a published ringtone's audio file counts as a play */
	synchronized void countPlay(String key) {
		for (Audio a : audios.values()) {
			if (a.key.equals(key)) {
				a.plays++;
			}
		}
	}

	// ------------------------------------------------------------------ N18-N22: token, picture wall

	synchronized JsonObject uploadToken(Map<String, String> m, AppServer server) {
		User u = need(m, "my_int_id");
		if (u == null) {
			return reply(FAIL, "用户不存在，无法上传");
		}
		JsonObject o = reply(OK, "");
		o.addProperty("token", server.newUploadToken(3600));
		return o;
	}

	synchronized JsonObject savePicture(Map<String, String> m, AppServer files) {
		User u = need(m, "my_int_id");
		String key = p(m, "photo_key");
		if (u == null || key.isEmpty() || !files.has(key)) {
			return reply(FAIL, "照片上传失败");
		}
		if (u.pictures.size() >= 8) {
			return reply(FAIL, "照片墙最多8张照片");
		}
		String pid = String.valueOf(nextPid++);
		u.pictures.add(new String[] { pid, key });
		JsonObject o = reply(OK, "照片上传成功");
		o.addProperty("pid", pid);
		return o;
	}

	synchronized JsonObject updatePicture(Map<String, String> m, AppServer files) {
		User u = need(m, "my_int_id");
		String key = p(m, "attachment_key"), pid = p(m, "pid");
		if (u != null && !key.isEmpty() && files.has(key)) {
			for (String[] pic : u.pictures) {
				if (pic[0].equals(pid)) {
					pic[1] = key;
					return reply(OK, "照片修改成功");
				}
			}
		}
		return reply(FAIL, "照片修改失败");
	}

	synchronized JsonObject deletePicture(Map<String, String> m) {
		User u = need(m, "my_int_id");
		String pid = p(m, "pid");
		if (u != null) {
			for (String[] pic : u.pictures) {
				if (pic[0].equals(pid)) {
					u.pictures.remove(pic);
					return reply(OK, "照片已删除");
				}
			}
		}
		return reply(FAIL, "照片删除失败");
	}

	synchronized JsonObject pictureWall(Map<String, String> m, String base) {
		User u = need(m, "my_int_id");
		if (u == null) {
			u = need(m, "target_int_id");
		}
		JsonArray arr = new JsonArray();
		if (u != null) {
			for (String[] pic : u.pictures) {
				String url = fileUrl(base, pic[1]);
				JsonObject o = new JsonObject();
				o.addProperty("pid", pic[0]);
				o.addProperty("attachment", url);
				o.addProperty("attachment_key", pic[1]);
				o.addProperty("attachment_suolue", thumb(url));
				o.addProperty("attachment_key_suolue", pic[1]);
				arr.add(o);
			}
		}
		JsonObject o = reply(u == null ? FAIL : OK, u == null ? "用户不存在" : "");
		o.add("picture_list", arr);
		return o;
	}

	// ------------------------------------------------------------------ N23-N26: exclusive ringtones

	synchronized JsonObject sendExclusive(Map<String, String> m, AppServer files) {
		User me = need(m, "my_int_id"), to = need(m, "ly_to_id");
		String key = p(m, "ly_key"), type = p(m, "ly_type");
		if (me == null || to == null) {
			return reply(FAIL, "用户不存在，发送失败");
		}
		if (!areFriends(me.id, to.id)) {
			return reply(FAIL, "对方还不是你的好友，发送失败");
		}
		if (key.isEmpty() || !files.has(key)) {
			return reply(FAIL, "铃音文件未上传，发送失败");
		}
		if (!type.equals("1") && !type.equals("2")) {
			return reply(FAIL, "铃音类型错误");
		}
		Exclusive e = new Exclusive();
		e.lyid = String.valueOf(nextExclusive++);
		e.from = me.id;
		e.to = to.id;
		e.type = type;
		e.name = p(m, "ly_name");
		e.key = key;
		e.picKey = p(m, "ly_pic_key");
		e.date = p(m, "ly_date");
		e.time = now();
		exclusives.put(e.lyid, e);
		JsonObject o = reply(OK, "发送成功");
		o.addProperty("lyid", e.lyid);
		return o;
	}

	private void exclusiveFields(JsonObject o, Exclusive e, String base) {
		String pic = fileUrl(base, e.picKey);
		o.addProperty("lyid", e.lyid);
		o.addProperty("ly_name", e.name);
		o.addProperty("ly_date", e.date);
		o.addProperty("ly_key", e.key);
		o.addProperty("ly_url", fileUrl(base, e.key));
		o.addProperty("ly_pic_key", e.picKey);
		o.addProperty("ly_pic_url", pic);
		o.addProperty("ly_pic_url_suolue", thumb(pic));
		o.addProperty("ly_pic_key_suolue", e.picKey);
		o.addProperty("status", e.status);
		o.addProperty("send_time", e.time);
	}

	synchronized JsonObject sentExclusive(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Exclusive e : exclusives.values()) {
			if (me != null && e.from.equals(me.id)) {
				User to = users.get(e.to);
				String url = profileUrl(to, base);
				JsonObject o = new JsonObject();
				exclusiveFields(o, e, base);
				o.addProperty("ly_type", e.type);
				o.addProperty("to_int_id", to.id);
				o.addProperty("to_nickname", to.nickname);
				o.addProperty("to_profile", url);
				o.addProperty("to_profile_key", to.profileKey);
				o.addProperty("to_profile_suolue", thumb(url));
				o.addProperty("to_profile_key_suolue", to.profileKey);
				o.addProperty("ly_send_failed_id", 0);
				o.addProperty("myIsSendSuccess", true);
				out.add(0, o);
			}
		}
		return paged(me == null ? FAIL : OK, out, m, "send_list");
	}

	synchronized JsonObject receivedExclusive(Map<String, String> m, String base) {
		User me = need(m, "my_int_id");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Exclusive e : exclusives.values()) {
			if (me != null && e.to.equals(me.id)) {
				JsonObject o = new JsonObject();
				userFields(o, users.get(e.from), base);
				o.remove("int_id");
				exclusiveFields(o, e, base);
				o.addProperty("ly_type", intOf(e.type, 1));
				o.addProperty("from_int_id", e.from);
				out.add(0, o);
			}
		}
		return paged(me == null ? FAIL : OK, out, m, "receive_list");
	}

	synchronized JsonObject operateExclusive(Map<String, String> m) {
		Exclusive e = exclusives.get(p(m, "lyid"));
		String status = p(m, "status");
		String me = p(m, "my_int_id");
		if (e == null) {
			return reply(FAIL, "铃音不存在");
		}
		if (!me.isEmpty() && !me.equals(e.to)) {
			return reply(FAIL, "只能处理发给自己的铃音");
		}
		if (!status.equals("1") && !status.equals("-1")) {
			return reply(FAIL, "操作类型错误");
		}
		e.status = status;
		return reply(OK, status.equals("1") ? "已启用" : "已拒绝");
	}
}
