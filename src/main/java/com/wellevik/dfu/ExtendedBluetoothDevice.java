/*
 * Wraps a scanned BluetoothDevice with a display name, signal strength and bond flag. Equality is
 * by Bluetooth address alone. AddressComparator lets a bare address string be matched against
 * wrapped devices through its equals method.
 */
package com.wellevik.dfu;

import android.bluetooth.BluetoothDevice;

public class ExtendedBluetoothDevice {
	public final BluetoothDevice device;
	public String name;
	public int rssi;
	public boolean isBonded;

	public ExtendedBluetoothDevice(final BluetoothDevice device, final String name, final int rssi , final boolean isBonded) {
		this.device = device;
		this.name = name;
		this.rssi = rssi;
		this.isBonded = isBonded;
	}

	/**
	 * Two wrappers with the same device address are equal even if their name, rssi or bond flag
	 * differ. Any other object falls back to identity comparison.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ExtendedBluetoothDevice) {
			final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
			return device.getAddress().equals(that.device.getAddress());
		}
		return super.equals(o);
	}

	/**
	 * address must be set before equals is called, since it is dereferenced directly. A match is
	 * true when a wrapped device carries that exact address.
	 */
	public static class AddressComparator {
		public String address;

		@Override
		public boolean equals(Object o) {
			if (o instanceof ExtendedBluetoothDevice) {
				final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
				return address.equals(that.device.getAddress());
			}
			return super.equals(o);
		}
	}
	
}
