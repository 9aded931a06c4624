/*
 * Serializable description of one audio recording with its metadata and file and picture paths;
 * isShowDetail holds display state and starts false.
 */
package com.ixsania.sleep.model;

import java.io.Serializable;

public class RecordAudioInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String userId;
	public int id;
	public String title ="";
	public String date = "";
	public int duration = 0;
	public String path = "";
	public String ThemePicpath = "";
	public boolean isShowDetail = false;
}
