/*
 * Plain holder of a cell and a password in public fields.
 */
package com.wellevik.bean;

public class Login {
	public String cell;
	public String password;
}
