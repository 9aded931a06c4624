/*
 * Serializable alarm type that declares no fields beyond its serialVersionUID.
 */
package com.ixsania.sleep.model.alarm;

import java.io.Serializable;

public class AlarmInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
