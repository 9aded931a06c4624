// Stands in for the app's server web pages (orangesleep/grxx/): a user's profile page
// (index.php?uid=&loginuid=) and a ringtone's detail page (audio.php?lyid=&loginuid=), plain HTML
// built from the store. Links and buttons call the app's JS bridge object "HostApp"
// (samplewww.HostJsScope): playAudio(lyid), playDetailAudio(lyid), openAudioDetail(relativeUrl),
// openUserHomePage(uid), visitPictureWall(urlsCommaSeparated, index number), addPicture().
package localserver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class Pages {

	private static final String[] OCCUPATIONS = { "其他", "IT", "金融", "行政/人事", "教育/法律", "销售/市场", "建筑", "文化/传媒",
			"物流", "制造", "医疗", "服务", "学生/其他" };

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** a JS string literal (Gson escapes quotes, < and >) for use inside an onclick attribute */
	static String js(String s) {
		return esc(new Gson().toJson(s == null ? "" : s));
	}

	private static String head(String title) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
				+ "<style>body{font-family:sans-serif;margin:0;padding:12px;color:#333;background:#f4f4f4}"
				+ ".card{background:#fff;border-radius:6px;padding:12px;margin-bottom:12px}"
				+ ".avatar{width:64px;height:64px;border-radius:32px;background:#ccc;object-fit:cover;vertical-align:middle}"
				+ ".pic{width:72px;height:72px;object-fit:cover;margin:3px;background:#ddd}"
				+ "a{color:#e07a1f;text-decoration:none}button{background:#e07a1f;color:#fff;border:0;border-radius:4px;padding:6px 12px}"
				+ "li{margin:8px 0}ul{padding-left:18px}</style>"
				+ "<script>function host(name){var a=[].slice.call(arguments,1);"
				+ "if(window.HostApp&&HostApp[name]){HostApp[name].apply(HostApp,a);}return false;}</script></head><body>";
	}

	private static String gender(String g) {
		return "01".equals(g) ? "男" : "02".equals(g) ? "女" : "";
	}

	private static String age(String a) {
		int v = Store.intOf(a, 0);
		return v > 1000 ? String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - v) : v > 0 ? a : "";
	}

	private static String occupation(String code) {
		int i = Store.intOf(code, -1) - 200000000;
		return i >= 0 && i < OCCUPATIONS.length ? OCCUPATIONS[i] : "";
	}

	private static String hours(String h) {
		double d = Store.dblOf(h, -1);
		return d < 0 ? "" : (int) d + "小时" + Math.round((d - (int) d) * 60) + "分钟";
	}

	/** grxx/index.php?uid=&loginuid= */
	static String profile(Store s, Map<String, String> q, String base) {
		synchronized (s) {
			Store.User u = s.users.get(Store.p(q, "uid"));
			String login = Store.p(q, "loginuid");
			if (u == null) {
				return head("个人主页") + "<div class=\"card\">用户不存在</div></body></html>";
			}
			boolean self = u.id.equals(login);
			StringBuilder b = new StringBuilder(head(u.nickname + "的主页"));
			String avatar = s.profileUrl(u, base);
			b.append("<div class=\"card\"><img class=\"avatar\" src=\"").append(esc(avatar)).append("\"> <b>")
					.append(esc(u.nickname)).append("</b><br>");
			b.append("性别：").append(gender(u.gender)).append("　年龄：").append(age(u.age)).append("　职业：")
					.append(occupation(u.occupation));
			if (!u.sleepSetting.isEmpty()) {
				b.append("<br>作息：").append(esc(u.sleepSetting)).append(" 入睡，").append(esc(u.getupSetting)).append(" 起床");
			}
			b.append("</div>");

			Store.Night last = null;
			for (Store.Night n : s.nights) {
				if (n.uid.equals(u.id) && (last == null || n.date.compareTo(last.date) > 0)) {
					last = n;
				}
			}
			b.append("<div class=\"card\"><b>最近睡眠</b><br>");
			if (last == null) {
				b.append("还没有上传睡眠数据");
			} else {
				b.append(last.date.substring(0, 4)).append('-').append(last.date.substring(4, 6)).append('-')
						.append(last.date.substring(6)).append("　睡眠时长：").append(hours(last.duration));
			}
			b.append("</div>");

			List<String> urls = new ArrayList<String>();
			for (String[] pic : u.pictures) {
				urls.add(Store.fileUrl(base, pic[1]));
			}
			String csv = String.join(",", urls);
			b.append("<div class=\"card\"><b>照片墙</b><br>");
			for (int i = 0; i < urls.size(); i++) {
				b.append("<img class=\"pic\" src=\"").append(esc(Store.thumb(urls.get(i))))
						.append("\" onclick=\"host('visitPictureWall',").append(js(csv)).append(',').append(i).append(")\">");
			}
			if (urls.isEmpty()) {
				b.append("还没有照片 ");
			}
			if (self && urls.size() < 8) {
				b.append("<br><button onclick=\"host('addPicture')\">添加照片</button>");
			}
			b.append("</div>");

			b.append("<div class=\"card\"><b>发布的铃音</b><ul>");
			List<Store.Audio> mine = new ArrayList<Store.Audio>();
			for (Store.Audio a : s.audios.values()) {
				if (a.uid.equals(u.id)) {
					mine.add(0, a);
				}
			}
			for (Store.Audio a : mine) {
				String detail = "audio.php?lyid=" + a.lyid + "&loginuid=" + login;
				b.append("<li><a href=\"#\" onclick=\"return host('openAudioDetail',").append(js(detail)).append(")\">")
						.append(esc(a.title)).append("</a> <small>播放").append(a.plays).append("次 ").append(esc(a.time))
						.append("</small> <button onclick=\"host('playAudio',").append(js(a.lyid)).append(")\">播放</button></li>");
			}
			if (mine.isEmpty()) {
				b.append("<li>还没有发布铃音</li>");
			}
			b.append("</ul></div>");

			b.append("<div class=\"card\"><b>好友</b><ul>");
			for (String fid : s.friendsOf(u.id)) {
				Store.User f = s.users.get(fid);
				b.append("<li><a href=\"#\" onclick=\"return host('openUserHomePage',").append(js(f.id)).append(")\">")
						.append(esc(f.nickname)).append("</a></li>");
			}
			if (s.friendsOf(u.id).isEmpty()) {
				b.append("<li>还没有好友</li>");
			}
			b.append("</ul></div></body></html>");
			return b.toString();
		}
	}

	/** grxx/audio.php?lyid=&loginuid= (linked from the profile page, opened in AudioDetailActivity) */
	static String audio(Store s, Map<String, String> q, String base) {
		synchronized (s) {
			Store.Audio a = s.audios.get(Store.p(q, "lyid"));
			if (a == null) {
				return head("铃音详情") + "<div class=\"card\">铃音不存在或已删除</div></body></html>";
			}
			Store.User u = s.users.get(a.uid);
			StringBuilder b = new StringBuilder(head(a.title));
			String cover = Store.fileUrl(base, a.coverKey);
			b.append("<div class=\"card\">");
			if (!cover.isEmpty()) {
				b.append("<img src=\"").append(esc(cover)).append("\" style=\"width:100%;max-height:240px;object-fit:cover\"><br>");
			}
			b.append("<h3>").append(esc(a.title)).append("</h3>");
			b.append("<p>播放").append(a.plays).append("次　").append(esc(a.time)).append("</p>");
			b.append("<button onclick=\"host('playDetailAudio',").append(js(a.lyid)).append(")\">播放</button></div>");
			b.append("<div class=\"card\"><a href=\"#\" onclick=\"return host('openUserHomePage',").append(js(u.id))
					.append(")\"><img class=\"avatar\" src=\"").append(esc(s.profileUrl(u, base))).append("\"> ")
					.append(esc(u.nickname)).append("</a>　").append(gender(u.gender)).append(' ').append(occupation(u.occupation))
					.append("</div></body></html>");
			return b.toString();
		}
	}
}
