/*
 * Plain holder of one name in a public field.
 */
package com.wellevik.bean;

public class QhtType {
	public String name;
}
