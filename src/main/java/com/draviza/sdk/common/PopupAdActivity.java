/*
 * Shows a popup ad described by a JSON string that arrives, with a popup key, in the launching
 * intent's SDKParams. onCreate checks both values, parses the JSON and calls bindData to inflate
 * the layout, fill the title and action button, and feed the sorted pages to a ViewPagerAdapter;
 * showAd then reports the display to SDKManager. The close and go buttons finish the activity, and
 * the go button first opens its link. onDestroy records the popup as dismissed when the checkbox
 * is ticked, and font scaling is held at the default through getResources and
 * onConfigurationChanged.
 */
package com.draviza.sdk.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviza.sdk.R;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.api.model.PagerData;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.param.SDKParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupAdActivity extends BaseActivity implements View.OnClickListener {
    TextView title;
    Button goButton;
    Button closeButton;
    PopupViewPager viewPager;
    CheckBox checkBox;

    /**
     * Key for this popup, used to build the event key in showAd and saved through AccountStore on
     * dismissal; it stays null when onCreate finds no SDKParams.
     */
    String popupWindow;

    /**
     * Filled from the JSON in bindData and read in onClick; while empty, the go button only closes
     * the popup.
     */
    String btnAction = "";
    String btnLink = "";

    ViewPagerAdapter adapter;

    /**
     * Must run before showAd because it calls setContentView and assigns every view field. Absent
     * string keys come back from optString as empty strings. A null or empty parsed page list
     * returns early, leaving the pager with no adapter.
     */
    private void bindData(JSONObject data) {
        setContentView(R.layout.bbg_activity_popup_ad_layout);
        title = findViewById(R.id.popup_title);
        goButton = findViewById(R.id.popup_go_button);
        goButton.setOnClickListener(this);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        viewPager = findViewById(R.id.popup_viewpager);
        checkBox = findViewById(R.id.popup_ad_checkbox);
        btnAction = data.optString("btnAction");
        btnLink = data.optString("btnLink");
        String btnName = data.optString("btnName");
        String advTitle = data.optString("title");
        title.setText(advTitle);
        // Without a label the go button is hidden, so its link can never be followed.
        if (btnName.isEmpty()) {
            goButton.setVisibility(View.GONE);
        } else {
            goButton.setText(btnName);
        }
        JSONArray jsonArray = data.optJSONArray("contents");
        Gson gson = new Gson();
        Type type = new TypeToken<List<PagerData>>() {
        }.getType();
        List<PagerData> datas = gson.fromJson(jsonArray.toString(), type);
        if (datas == null || datas.size() == 0) {
            return;
        }
        for (PagerData pd: datas) {
            Log.i("SdkLog", pd.toString());
        }
        // Sorts ascending by seq. Example: seqs 3,1,2 become 1,2,3, and the padding below turns
        // that into 3,1,2,3,1.
        Collections.sort(datas, new Comparator<PagerData>() {
            @Override
            public int compare(PagerData pagerData, PagerData t1) {
                return pagerData.seq - t1.seq;
            }
        });
        // Pad both ends with the opposite page so the pager can wrap around
        PagerData last = datas.get(datas.size()-1);
        datas.add(datas.get(0));
        datas.add(0, last);
        adapter = new ViewPagerAdapter(this, datas);
        viewPager.setAdapter(adapter);
        viewPager.setAutoPlay(false);
    }

    @Override
    public Resources getResources() {
        // updateConfiguration changes the shared Resources object in place, so later lookups also
        // use the default scale; setToDefaults resets every field of the new Configuration, not
        // only fontScale.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        float fontScale = configuration.fontScale;
        // Ignore the system font scale
        if (fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.close_button) {
            this.finish();
        } else if (vId == R.id.popup_go_button) {
            // "inner" opens the link in WebActivity, and "outer" hands it to an external
            // viewer through ACTION_VIEW. Any other action, or an empty link, only closes the
            // popup. The go button always finishes the activity.
            if (!btnLink.isEmpty() && btnAction.equals("inner")) {
                try {
                    SDKParams params = new SDKParams();
                    params.put("web_url", btnLink);
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("sdk_params", params);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!btnLink.isEmpty() && btnAction.equals("outer")) {
                try {
                    Uri uri = Uri.parse(btnLink);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);//Url 就是你要打开的网址
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calls getResources only for its side effect of reapplying the default configuration
        // before the superclass handles the change.
        if (newConfig.fontScale != 1) {//非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back presses are swallowed, so the popup leaves only through its two buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close it either.
        this.setFinishOnTouchOutside(false);
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams == null) {
            finish();
            return;
        }
        // Both values must be non-empty, otherwise the activity finishes before any layout is set.
        popupWindow = sdkParams.get("popup_window", "");
        String data = sdkParams.get("popup_window_data", "");
        if (popupWindow.isEmpty() || data.isEmpty()) {
            finish();
            return;
        }
        // A malformed JSON string, or any exception thrown in bindData, lands in the catch and
        // closes the popup, and showAd is skipped.
        try {
            JSONObject dataJSON = new JSONObject(data);
            bindData(dataJSON);
            showAd();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // checkBox is still null when onCreate finished before bindData ran, so nothing is saved
        // in that case.
        if (checkBox != null && checkBox.isChecked() && popupWindow != null) {
            AccountStore.savePopupDismissed(this, popupWindow);
        }
    }

    private void showAd() {
        // Example: popupWindow "spring" gives the key "pop_up_windows_spring".
        String timerKey = "pop_up_windows_"+ popupWindow;
        Bundle bundle = new Bundle();
        SDKManager.getInstance().dispatchActivityEvent(PopupAdActivity.this, timerKey, bundle, true);
    }
}
