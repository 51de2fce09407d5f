/*
 * onStart begins an LE scan, filtered by a service UUID from the arguments when one was given, and
 * onStop ends it, so scanning runs only while the dialog is on screen. Results hop to the UI
 * thread and go into a list the adapter shares. A row tap or cancel is reported to the host, which
 * onAttach casts to OnDeviceSelectedListener.
 */
package com.wellevik.dfu;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter;
import com.wellevik.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans BLE devices while shown and lists them once each (by address); the hosting activity
 * implements OnDeviceSelectedListener.
 */
public class ScannerFragment extends DialogFragment {
	private OnDeviceSelectedListener mListener;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The adapter is given this same list, so adding a device here and notifying is all it needs.
	 */
	private List<ExtendedBluetoothDevice> mDevices = new ArrayList<ExtendedBluetoothDevice>();
	private DeviceAdapter mAdapter;

	public interface OnDeviceSelectedListener {
		void onDeviceSelected(BluetoothDevice device, String name);

		void onDialogCanceled();
	}

	public static ScannerFragment getInstance(Context context, UUID uuid, boolean discoverableRequired) {
		ScannerFragment fragment = new ScannerFragment();
		Bundle args = new Bundle();
		// Only the uuid goes into the arguments; a null uuid means the scan runs without a filter.
		args.putSerializable("uuid", uuid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException when the host does not implement OnDeviceSelectedListener.
		mListener = (OnDeviceSelectedListener) context;
		mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dfu_scanner);
		ListView listView = (ListView) dialog.findViewById(R.id.dfu_scanner_list);
		mAdapter = new DeviceAdapter(getActivity());
		mAdapter.setDataList(mDevices);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The device is taken before dismiss, and the host is told only after the dialog
				// is dismissed.
				ExtendedBluetoothDevice d = mDevices.get(position);
				dismiss();
				mListener.onDeviceSelected(d.device, d.name);
			}
		});
		dialog.findViewById(R.id.dfu_scanner_cancel_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel rather than dismiss, so onCancel runs and the host hears
				// onDialogCanceled.
				getDialog().cancel();
			}
		});
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		UUID uuid = (UUID) getArguments().getSerializable("uuid");
		mBluetoothAdapter.startLeScan(uuid == null ? null : new UUID[] { uuid }, mLeScanCallback);
	}

	@Override
	public void onStop() {
		// Stopping the scan here ends it whenever the dialog leaves the screen.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		super.onStop();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mListener.onDialogCanceled();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Scan callbacks may arrive off the UI thread, so the list and the adapter are touched
			// only inside this Runnable.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ExtendedBluetoothDevice d = new ExtendedBluetoothDevice(device, device.getName(), rssi,
							device.getBondState() == BluetoothDevice.BOND_BONDED);
					// Equality comes from ExtendedBluetoothDevice, so repeated results for the
					// same device add no new row.
					if (!mDevices.contains(d)) {
						mDevices.add(d);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	class DeviceAdapter extends CBaseAdapter {
		public DeviceAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused; a new row is inflated only when none is passed in.
				convertView = mLayoutInft.inflate(R.layout.dfu_scanner_item, null);
			}
			ExtendedBluetoothDevice d = (ExtendedBluetoothDevice) getItem(position);
			((TextView) convertView.findViewById(R.id.dfu_scanner_item_name)).setText(d.name);
			((TextView) convertView.findViewById(R.id.dfu_scanner_item_addr)).setText(d.device.getAddress());
			return convertView;
		}
	}
}
