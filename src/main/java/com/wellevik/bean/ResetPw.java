/*
 * The same fields as Regist: a cell, a code and a password, all public.
 */
package com.wellevik.bean;

public class ResetPw {
	public String cell;
	public String code;
	public String password;
}
