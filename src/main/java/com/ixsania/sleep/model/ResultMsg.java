/*
 * Serializable base result whose response code defaults to 0; RingtoneMsg extends it.
 */
package com.ixsania.sleep.model;

import java.io.Serializable;

public class ResultMsg implements Serializable{

	private static final long serialVersionUID = 1L;
	public int response = 0;
}
