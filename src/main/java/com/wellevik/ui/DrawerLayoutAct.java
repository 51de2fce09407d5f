/*
 * Hosts the navigation drawer screen, but only on devices that have Bluetooth LE and run Android
 * 4.3 (API 18) or later. On other devices it shows a long toast and closes itself. When the device
 * is supported, it initialises GATTManager with the application context and wires an
 * ActionBarDrawerToggle so the action bar's home button opens and closes the drawer. Page views
 * and session time are reported to MobclickAgent through matching calls in onResume and onPause.
 */
package com.wellevik.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.wellevik.R;
import com.wellevik.core.GATTManager;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 打开侧滑菜单Activity
 */
public class DrawerLayoutAct extends BaseAct {

    /**
     * Both stay null when the device check in onCreate fails and the activity finishes instead.
     */
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    private final String mPageName = "DrawerLayoutAct";

    /***************************************************** override ****************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout_act);
        //Check if Bluetooth LE is supported
        if (AppUtil.isFeatureSupported(mCtx, PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The application context is passed, so the manager is not tied to this activity's
            // lifetime.
            GATTManager.init(mCtx.getApplicationContext());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrefsManager.get().getIsIntroduce();
                }
            }, 2000);

            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerToggle = new ActionBarDrawerToggle(
                    this, mDrawer, R.string.drawer_open, R.string.drawer_close
            );
            // Registering the toggle as the drawer listener lets it animate the home indicator as
            // the drawer slides.
            mDrawer.setDrawerListener(mDrawerToggle);
            // syncState aligns the indicator with the drawer's current open or closed state;
            // without it the icon can start out of step with the drawer.
            mDrawerToggle.syncState();
        } else {
            // Devices lacking Bluetooth LE or running below API 18 get this message, roughly
            // "device does not support this app", and the activity closes at once.
            Toast.makeText(mCtx, "设备不支持该应用", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here pairs with onPageEnd in onPause, so each visit to the page is counted
        // once.
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(this);         //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        LogUtil.i("onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /***************************************************** public ******************************************************/

    @Override
    public void onClick(View v) {
    }
}
