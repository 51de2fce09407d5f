/*
 * Shows a device-scanner dialog and, once a device is picked, copies the firmware-update extras
 * from this activity's own launch intent into a start request for DfuService, then closes. Picking
 * a device starts the service. Cancelling the dialog only closes the activity.
 */
package com.wellevik.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.common.ui.base.BaseAct;

public class DfuInitiatorActivity extends BaseAct implements  ScannerFragment.OnDeviceSelectedListener {
	@Override
	public void onClick(View v) {
		
	}
	 
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( !getIntent().hasExtra(DfuService.EXTRA_FILE_PATH))
        {
        	finish();
        }
        // The dialog is shown only on first creation, because after recreation the fragment
        // manager restores the existing dialog and showing another would stack a duplicate.
        if (savedInstanceState == null) {
            // Create and show the dialog
            final ScannerFragment dialog = ScannerFragment.getInstance(this, null, false);
            dialog.show(getSupportFragmentManager(), null);
        }
    }
 

	/**
	 * Callback from the scanner dialog. The target address comes from the chosen device, and every
	 * other setting comes from the intent that launched this activity.
	 */
	@Override
	public void onDeviceSelected(BluetoothDevice device, String name) {
		        final Intent intent = getIntent();
		        final String overwrittenName = intent.getStringExtra(DfuService.EXTRA_DEVICE_NAME);
		        final String path = intent.getStringExtra(DfuService.EXTRA_FILE_PATH);
		        final String initPath = intent.getStringExtra(DfuService.EXTRA_INIT_FILE_PATH);
		        final String address = device.getAddress();
		        // A name supplied by the launcher takes precedence over the name reported by the
		        // scan.
		        final String deviceName = overwrittenName != null ? overwrittenName : name;
		        // Missing extras fall back to file type 0 and keepBond false.
		        final int type = intent.getIntExtra(DfuService.EXTRA_FILE_TYPE, 0);
		        final boolean keepBond = intent.getBooleanExtra(DfuService.EXTRA_KEEP_BOND, false);

		          Intent service = new Intent(this, DfuService.class);
		          service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, address);
		          service.putExtra(DfuService.EXTRA_DEVICE_NAME, deviceName);
		          service.putExtra(DfuService.EXTRA_FILE_TYPE, type);

		      	  service.putExtra(DfuService.EXTRA_FILE_PATH, path);
		          // The init file path is forwarded only when the launcher supplied the key, so
		          // the service otherwise sees no such extra at all.
		          if (intent.hasExtra(DfuService.EXTRA_INIT_FILE_PATH))
		          {
		        	  service.putExtra(DfuService.EXTRA_INIT_FILE_PATH, initPath);
		          }
		        	
		          service.putExtra(DfuService.EXTRA_KEEP_BOND, keepBond);
		          
		          startService(service);
		          // The service runs independently of this activity, so finishing right after
		          // starting it does not stop the update.
		          this.finish();
		          
	}

	@Override
	public void onDialogCanceled() {
		finish();
	}

}
