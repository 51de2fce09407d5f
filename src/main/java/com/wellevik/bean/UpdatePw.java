/*
 * Holds an old and a new password, both set through the constructor.
 */
package com.wellevik.bean;

public class UpdatePw {
	public String oldPassword;
	public String newPassword;

	public UpdatePw(String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
}
