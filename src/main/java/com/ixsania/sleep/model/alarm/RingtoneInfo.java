package com.ixsania.sleep.model.alarm;

import java.io.Serializable;

/**
 * 一条铃声：服务器上的公开铃声、专属铃声、下载的或本地录制的铃声。
 * state：0已选中，1未下载，2已下载，3下载中；ringtoneType为2时是神秘铃声。
 */
public class RingtoneInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	/** 铃声所属用户 */
	public String int_id;
	/** 服务器上的铃声id */
	public String lyid;
	public String title;
	public String nickname;
	public String age;
	public String gender;
	public String occupation;
	/** 头像地址和七牛key，及其缩略图 */
	public String profile;
	public String profileKey;
	public String profile_suolue;
	public String profile_key_suolue;
	/** 封面：地址（本地录音为文件路径）、七牛key，及其缩略图 */
	public String themePicString;
	public String coverKey;
	public String ly_pic_url_suolue;
	public String ly_pic_key_suolue;
	/** 铃声文件的七牛key和下载地址 */
	public String fileKey;
	public String file_url;
	/** 本地文件路径 */
	public String ringtonePath;
	public String upload_time;
	public String play_times;
	public int state;
	public boolean isLocalRecord;
	public int ringtoneType;
	/** 专属铃声的闹铃时间 */
	public String alarmTime;
	public String downloadProgress;
	public String downloads;
	public String duration;
	public long size;
	public String url;
	public String favorNum;
	public String commentNum;
}
