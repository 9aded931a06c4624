package com.ixsania.sleep.model;

/**
 * 好友请求列表的一项。option为处理结果：""未处理，"1"已添加，"2"已拒绝。
 */
public class RequestUser {
	private String profile;
	private String age;
	private String gender;
	private String int_id;
	private String nickname;
	private String occupation;
	private String sleep;
	private String option = "";

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getInt_id() {
		return int_id;
	}

	public void setInt_id(String int_id) {
		this.int_id = int_id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public void setSleep(String sleep) {
		this.sleep = sleep;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}
}
