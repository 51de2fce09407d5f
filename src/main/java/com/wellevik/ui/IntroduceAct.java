/*
 * Runs the first-launch guide: four full-screen pictures in a ViewPager, a row of dots marking the
 * current page, and an enter button shown only on the last page. Pressing enter records that the
 * guide was seen. It then opens MainAct when auto-login is on and a last user is saved, and
 * LoginAct otherwise, before closing the guide. The page listener keeps currentIndex, the
 * highlighted dot and the button's visibility in step.
 */
package com.wellevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.AppData;
import com.wellevik.R;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class IntroduceAct extends BaseAct {

    private ViewPager mViewPager;
    private List<View> mViewList;
    private Button mEnterBt;

    /**
     * One dot per picture, indexed like the pages; onPageSelected relies on this to switch dot
     * backgrounds by page index.
     */
    ImageView[] pointImgViews;
    /**
     * Index of the page whose dot is highlighted; it starts at 0 to match the first dot, which is
     * drawn highlighted.
     */
    int currentIndex = 0;
    /**
     * The number of entries sets the page count, the dot count and which page shows the enter
     * button.
     */
    int [] picIds = {R.drawable.loading_bg1, R.drawable.loading_bg2, R.drawable.loading_bg3, R.drawable.loading_bg4};

    private final String mPageName = "IntroduceAct";


    /***************************************************** override *****************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce_act);
        mViewPager = (ViewPager) findViewById(R.id.introduce_viewpaper);
        mEnterBt = (Button) findViewById(R.id.introduce_bt);
        // Hidden at first; only the page listener makes it visible, on the last page.
        mEnterBt.setVisibility(View.INVISIBLE);
        mEnterBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsManager.get().saveIsIntroduce(true);
                boolean auto = PrefsManager.get().getIsAutoLogin();
                if(auto) {
                    // AppData.user is filled from the saved login before branching, so MainAct
                    // starts with it set; a null result falls back to the login screen.
                    AppData.user = PrefsManager.get().getLastLoginUser();
                    if(AppData.user == null) {
                        AppUtil.startActivity(mCtx, LoginAct.class);
                    } else {
                        // NEW_TASK combined with CLEAR_TASK drops the existing back stack, so
                        // pressing back in MainAct does not return here.
                        AppUtil.startActivity(mCtx, MainAct.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    AppUtil.startActivity(mCtx, LoginAct.class);
                }
                // Finishing after the start call also removes the guide in the LoginAct branches,
                // where the back stack is not cleared.
                AppUtil.finish(mCtx);

            }
        });

        mViewList = new ArrayList<View>();
        for(int picId : picIds) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(picId);
            mViewList.add(iv);
        }

        mViewPager.setAdapter(new IPagerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // For example, moving from page 1 to page 2 resets dot 1 to the normal drawable,
                // highlights dot 2 and stores 2.
                if (position != currentIndex) {
                    pointImgViews[currentIndex]
                            .setBackgroundResource(R.drawable.common_point_nor);
                    pointImgViews[position]
                            .setBackgroundResource(R.drawable.common_point_hor);
                    currentIndex = position;
                }

                // With four pictures only index 3 shows the button, and swiping back hides it
                // again.
                if(position == picIds.length - 1) {
                    mEnterBt.setVisibility(View.VISIBLE);
                } else {
                    mEnterBt.setVisibility(View.INVISIBLE);
                }
            }
        });
        mViewPager.setCurrentItem(currentIndex);

        // 设置小点
        LinearLayout pointLay = (LinearLayout) findViewById(R.id.introduce_point_lay);
        pointImgViews = new ImageView[picIds.length];
        for (int i = 0; i < picIds.length; i++) {
            pointImgViews[i] = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 10-pixel left margin separates the dots.
            lp.leftMargin = 10;
            pointImgViews[i].setLayoutParams(lp);
            pointImgViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Dot 0 starts highlighted to match currentIndex = 0.
            if (i == 0) {
                pointImgViews[i].setBackgroundResource(R.drawable.common_point_hor);
            } else {
                pointImgViews[i].setBackgroundResource(R.drawable.common_point_nor);
            }
            pointLay.addView(pointImgViews[i]);
        }

        AppUtil.setStatusPadding(mCtx, R.id.header_lay);
    }

    class IPagerAdapter extends PagerAdapter {

        /**
         * Pages are never removed from the container here; the views stay in mViewList, and
         * instantiateItem detaches them before adding them again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mViewList == null || mViewList.size() == 0) {
                return null;
            }
            View v = mViewList.get(position);
            // A view may still be attached from an earlier instantiate, and adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // matches each page to its key.
            return view == object;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(this);         //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    /***************************************************** public *******************************************************/

    @Override
    public void onClick(View v) {
    }
}
