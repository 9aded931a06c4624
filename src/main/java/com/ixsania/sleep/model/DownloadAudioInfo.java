package com.ixsania.sleep.model;

/**
 * 已下载的音频（download_audio 表中的一行）
 */
public class DownloadAudioInfo {
	public int id;
	public String title = "";
	public String path = "";
	/** 服务器上传时间 yyyyMMddHHmmss */
	public String downloadDate = "";
	public String AudioUserId = "";
	public String AudioUserNickName = "";
	public String AudioUserAge = "";
	public String AudioUserSex = "";
	public String AudioUserOccupation = "";
	public String AudioUserProfile = "";
	public String AudioUserProfileSuolue = "";
	public String UserProfileKey = "";
	public String UserProfileKeySuolue = "";
	public String AudioKey = "";
	public String AudioCover = "";
	public String AudioCoverKey = "";
	public String AudioCoverSuolue = "";
	public String AudioCoverKeySuolue = "";
}
