/*
 * Plain holder of a version number, forced flag, url, description and type.
 */
package com.wellevik.bean;

public class Version {
	public String versionNumber;
	public boolean forced;
	public String url;
	public String desc;
	public String type;
}
