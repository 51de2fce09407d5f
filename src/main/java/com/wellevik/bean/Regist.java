/*
 * Plain holder of a cell, a code and a password in public fields.
 */
package com.wellevik.bean;

public class Regist {
	public String cell;
	public String code;
	public String password;
}
