/*
 * Shows the user's synced sensor records from the server, twenty per page, in a pull-to-refresh
 * list whose footer loads the next page. getHistoryData either replaces mListData (refresh) or
 * appends to it (load more). HistoryAdapter renders that same list, so every change to mListData
 * is followed by notifyDataSetChanged. Records can be deleted one at a time, by long press or by
 * the row's delete icon, or all at once from the header's right icon. Each deletion asks for
 * confirmation through the shared CustomDialog and changes the local list only after the server
 * answers with the success code.
 */
package com.wellevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.common.ui.adapter.CBaseAdapter;
import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.QhtData;
import com.wellevik.core.HttpTask;
import com.wellevik.utils.DateUtil;
import com.wellevik.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HistoryAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {

    ListView mListView;
    HistoryAdapter mAdapter;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * One dialog instance serves both delete prompts; each use sets a new message and choose
     * listener before showing it.
     */
    CustomDialog mDialog;
    TextView mListFooterTv;

    /**
     * This is the list given to the adapter in onCreate; the HTTP callbacks mutate it and then
     * notify the adapter.
     */
    List<QhtData> mListData = new ArrayList<>();

    private final String mPageName = "HistoryAct";

    /**
     * Page size sent as limit with every download request, and also used to turn the current
     * record count into a page offset.
     */
    public static final int LIMIT = 20;


    /***************************************************** override *****************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_act);

        ((TextView)findViewById(R.id.header_title_tv)).setText("同步记录");
        findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.header_right_iv).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.header_right_iv)).setImageResource(R.drawable.common_delete);

        mListView = (ListView)findViewById(R.id.history_listview);
        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.history_swipe);
        mSwipeLayout.setOnRefreshListener(this);

        mDialog = new CustomDialog(mCtx);

        mAdapter = new HistoryAdapter(mCtx);
        mAdapter.setDataList(mListData);
        mListView.setAdapter(mAdapter);
        // The footer counts as one extra list position after the records, which is why doDeleteOne
        // ignores positions at or beyond mListData.size(). Its text also shows the loading status.
        View footer = mLayoutInft.inflate(R.layout.common_list_footer, null);
        mListFooterTv = (TextView)footer.findViewById(R.id.common_list_footer_tv);
        mListFooterTv.setText("点击加载更多数据");
        mListView.addFooterView(footer);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                doDeleteOne(position);
                // Returning true consumes the long press, so it is not also handled as a normal
                // item click.
                return true;
            }
        });

        AppUtil.setStatusPadding(mCtx, R.id.header_lay);

        //第一次进入界面获取记录，后面用下拉刷新
        getHistoryData(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.header_left_iv:
                AppUtil.finish(mCtx);
                break;
            case R.id.header_right_iv:
                //删除所有数据
                mDialog.setMsg("清空所有记录？")
                        .setChooseListener(new CustomDialog.ChooseListener() {
                            @Override
                            public void onChoose(int which) {
                                // Only choice value 2 sends the request; any other value does
                                // nothing here.
                                if(which == 2) {
                                    String url = Config.Urls.sync_delete_all;
                                    new HttpTask(mCtx, url, null)
                                            .setMethod(Request.Method.DELETE)
                                            .setPdMsg("正在清空数据...").addResponseListener(new HttpTask.ResponseListener() {
                                                @Override
                                                public void onResponse(int code, Object data) throws Exception {
                                                    if(code == Config.HttpCode.SUCCESSFUL) {
                                                        App.toast(mCtx, "清空数据成功");
                                                        // The local list is emptied only after the server
                                                        // confirms, so a failed request leaves the shown
                                                        // rows as they were.
                                                        mListData.clear();
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            })
                                            .start();
                                }
                            }
                        }).show();
                break;

            case R.id.common_list_footer_tv:
                // A click carrying the footer text's id fetches the next page and appends it to
                // the list.
                getHistoryData(1);
                break;
            default:
                break;
        }
    }

    /***************************************************** private ******************************************************/

    private void doDeleteOne(final int pos) {
        // the list footer has no record behind it
        if (pos >= mListData.size()) {
            return;
        }
        // The record is captured before the dialog opens, so the request and the later removal
        // both use this item even if the list changes meanwhile.
        final QhtData d = mListData.get(pos);
        mDialog.setMsg("删除该条记录？")
                .setChooseListener(new CustomDialog.ChooseListener() {
                    @Override
                    public void onChoose(int which) {
                        if(which == 2) {
                            // The record id goes in the query string of a DELETE request.
                            String url = Config.Urls.sync_delete_one + "?id=" + d.id;
                            new HttpTask(mCtx, url, null)
                                    .setMethod(Request.Method.DELETE)
                                    .setPdMsg("正在删除...").addResponseListener(new HttpTask.ResponseListener() {
                                        @Override
                                        public void onResponse(int code, Object data) throws Exception {
                                            if(code == Config.HttpCode.SUCCESSFUL) {
                                                App.toast(mCtx, "删除成功");
                                                // Removes the captured record rather than index pos,
                                                // which may point at a different row by the time the
                                                // response arrives.
                                                mListData.remove(d);
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    })
                                    .start();
                        }
                    }
                }).show();
    }

    /***************************************************** public ******************************************************/

    @Override
    public void onRefresh() { //下拉刷新数据
        getHistoryData(0);
    }

    private void getHistoryData(final int type) {  //type 0 下拉刷新  1加载更多
        // The spinner shows for both refresh and load-more, and the callback always hides it,
        // whatever the response code.
        mSwipeLayout.setRefreshing(true);
        mListFooterTv.setText("正在加载更多数据...");
        // offset is a page index, not a record count. Refresh always asks for page 0, while
        // load-more with 40 records loaded gives ceil(40/20) = 2, the third page.
        int offset = type == 0 ? 0 : (int)Math.ceil(mListData.size()/(float)LIMIT);
        String url = Config.Urls.sync_download + "?offset=" + offset + "&limit=" + LIMIT;
        new HttpTask(mCtx, url, null)
                .setMethod(Request.Method.GET)
                .setShowPd(false)
                .addResponseListener(new HttpTask.ResponseListener() {
                    @Override
                    public void onResponse(int code, Object data) throws Exception {
                        if(code == Config.HttpCode.SUCCESSFUL) {
                            if(type == 0) {
                                // Refresh drops the old rows only once the new page has arrived,
                                // so a failed refresh keeps what was already shown.
                                mListData.clear();
                            }
                            // The body is parsed as a JSON array, and each element is mapped to a
                            // QhtData through Gson.
                            JSONArray array = new JSONArray(data.toString());
                            int len = array.length();
                            if(len > 0) {
                                for(int i = 0; i < len; i++) {
                                    QhtData d = AppData.gson.fromJson(array.getString(i), QhtData.class);
                                    mListData.add(d);
                                }
                                mListFooterTv.setText("点击加载更多数据");
                            } else {
                                // An empty page marks the end of the data; a refresh that returns
                                // nothing clears the list and also shows this text.
                                mListFooterTv.setText("没有更多的数据");
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        mSwipeLayout.setRefreshing(false);
                    }
                })
                .start();
    }

    //Adapter
    class HistoryAdapter extends CBaseAdapter {

        public HistoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            VH vh;
            // Row views are inflated once, with their child views cached in a VH stored as the
            // tag; recycled rows reuse that holder.
            if(convertView == null) {
                vh = new VH();
                convertView = mLayoutInft.inflate(R.layout.history_item, null);
                vh.delIv = (ImageView)convertView.findViewById(R.id.history_item_del_iv);
                vh.formaldehydeLabel = (TextView)convertView.findViewById(R.id.history_item_femal_label_tv);
                vh.coTv = (TextView)convertView.findViewById(R.id.history_item_co_value_tv);
                vh.co2Tv = (TextView)convertView.findViewById(R.id.history_item_co2_value_tv);
                vh.dateTv = (TextView)convertView.findViewById(R.id.history_item_date_tv);
                vh.macTv = (TextView)convertView.findViewById(R.id.history_item_mac_tv);
                vh.tempTv = (TextView)convertView.findViewById(R.id.history_item_temp_value_tv);
                vh.humTv = (TextView)convertView.findViewById(R.id.history_item_hum_value_tv);
                vh.formaldehydeTv = (TextView)convertView.findViewById(R.id.history_item_femal_value_tv);
                vh.pmTv = (TextView)convertView.findViewById(R.id.history_item_pm_value_tv);
                convertView.setTag(vh);
            } else {
                vh = (VH)convertView.getTag();
            }

            // The click listener is set on every bind, not only at inflation, because a recycled
            // row shows a different position each time.
            vh.delIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDeleteOne(position);
                }
            });

            QhtData bean = (QhtData)getItem(position);
            //甲醛状态
            float[] formaldehydeStatus = DeviceUtil.getGasStatusValue(Config.GasType.formaldehyde);
            int formaldehydeColor = HistoryAct.this.getResources().getColor(R.color.m_history_item_normal);
            if(bean.formaldehyde > formaldehydeStatus[1]) {
                formaldehydeColor = HistoryAct.this.getResources().getColor(R.color.m_warning);
            }
            if(bean.formaldehyde > formaldehydeStatus[2]) {
                formaldehydeColor = HistoryAct.this.getResources().getColor(R.color.m_danger);
            }
            vh.formaldehydeLabel.setBackgroundColor(formaldehydeColor);
            vh.dateTv.setText(""+ DateUtil.getDateStr(bean.timestamp));
            vh.macTv.setText(""+bean.mac);
            // Values are shown as stored, with fixed unit suffixes: ℃ for temperature, % for
            // humidity and mg/m³ for the gases.
            vh.tempTv.setText(bean.temperature+"℃");
            vh.humTv.setText(bean.humidity+"%");
            vh.formaldehydeTv.setText(bean.formaldehyde+"mg/m³");
            vh.pmTv.setText(bean.pm+"mg/m³");
            vh.coTv.setText(bean.carbonMonoxide+"mg/m³");
            vh.co2Tv.setText(bean.carbonDioxide+"mg/m³");

            return convertView;
        }

        class VH {
            public ImageView delIv;
            public TextView formaldehydeLabel;
            public TextView dateTv;
            public TextView macTv;
            public TextView tempTv;
            public TextView humTv;
            public TextView formaldehydeTv;
            public TextView pmTv;
            public TextView coTv;
            public TextView co2Tv;
        }
    }
}
