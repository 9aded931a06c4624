/*
 * Serializable server reply holding a response string and the latest version string.
 */
package com.ixsania.sleep.model;

import java.io.Serializable;

public class Version implements Serializable{

	private static final long serialVersionUID = 1L;
	public String response = "";
	public String latest_version = "";
}
