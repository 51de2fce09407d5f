/*
 * Holder for one set of measured values with device mac, type name and time; clone makes a
 * field-by-field copy.
 */
package com.wellevik.bean;

public class QhtData implements Cloneable {
	public Long id;
	public String mac;
	public String typeName;
	public float temperature;
	public float humidity;
	public float formaldehyde;
	public float carbonMonoxide;
	public float carbonDioxide;
	public float tvoc;
	public float pm;
	public float ben;
	public Float electricity;
	public Long timestamp;
	public String testDate;

	@Override
	public QhtData clone() {
		try {
			// Every field is a primitive, an immutable boxed number or a String, so the shallow
			// copy shares nothing mutable.
			return (QhtData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
