/*
 * Device mac, type name and description; Serializable, so it can be written with Java
 * serialization.
 */
package com.wellevik.bean;

import java.io.Serializable;

public class QhtDevice implements Serializable {
	public String mac;
	public String typeName;
	public String typeDescription;
}
