/*
 * Plain holder of a cell and a type string in public fields.
 */
package com.wellevik.bean;

public class VCodeGet {
	public String cell;
	public String type;
}
