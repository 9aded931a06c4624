/*
 * Serializable record of an audio send: sender and target ids, audio title, time and type, cover
 * and local paths, and the recipient's nickname.
 */
package com.ixsania.sleep.model;

import java.io.Serializable;

public class SendAudioFaildInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String UserId = "";
	public String TargeId = "";
	public String AudioTitle = "";
	
	public String AudioTime = "";
	public int AudioType;
	public String AudioCoverPath = "";
	public String AudioLocalPath = "";
	
	public String toNickName = "";

}
