/*
 * Runs a consent screen with four checkboxes: terms and privacy, which must both be ticked, and
 * optional advertising and night-push consent. A row tap flips its box and then either recolours
 * the agree button or shows a toast with dateText. Agreeing, either directly or through agree-all,
 * goes to submitAgreements. It saves each choice in AccountStore, sends events for the ticked
 * optional boxes, subscribes to one Firebase topic per optional choice and then calls
 * onProtocolAgreed on the host. The host must be a MAPIAccountKRActivity, because onAttach casts
 * to it and every handler uses it.
 */
package com.draviza.sdk.common;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draviza.sdk.R;
import com.draviza.sdk.SDKManager;
import com.draviza.sdk.log.Logger;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.ClickGuard;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 同意协议
 *
 */
public class ProtocolKrFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "com.draviza.sdk.common.ProtocolKrFragment";
    /**
     * Host activity, set by the cast in onAttach; it is null until then, so the click handlers,
     * the posted sizing code and onResume all need the fragment to be attached.
     */
    MAPIAccountKRActivity activity;
    private CheckBox termsCheckBox;
    private CheckBox privacyCheckBox;
    private CheckBox adCheckBox;
    private CheckBox pushCheckBox;
    private LinearLayout termsLayout;
    private LinearLayout privacyLayout;
    private LinearLayout adLayout;
    private LinearLayout pushLayout;
    private Button agreeButton;
    /**
     * Formatted once, when the fragment object is built, as a four-digit year, month and day
     * joined by dots in the default locale. Every consent toast embeds this same value, so a
     * fragment kept past midnight still shows the earlier day.
     */
    String dateText = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());

    /**
     * Container of the consent content; its measured size drives the side-panel sizing in
     * onCreateView, and it carries the delayed submit of agree-all.
     */
    private View contentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when attached to any other activity type.
        activity = (MAPIAccountKRActivity) context;
    }

    @Override
    public void onClick(View v) {
        // The two view buttons open the terms or privacy text in a ProtocolDialog, with the URL
        // read from a string resource looked up by name at run time.
        if (v.getId() == R.id.item_button1) {
            String url = activity.getString(
                    ResourceUtils.getStringId(activity, "bbg_kr_protocol_url")
            );
            new ProtocolDialog().showDialog(activity, activity.getString(R.string.mapi_protocol_compact1), url);

        } else if (v.getId() == R.id.item_button2) {
            String url = activity.getString(
                    ResourceUtils.getStringId(activity, "bbg_kr_privacy_url")
            );
            new ProtocolDialog().showDialog(activity, activity.getString(R.string.mapi_protocol_compact2), url);
        } else if (v.getId() == R.id.protocol_all_agree) {
            // ClickGuard decides whether this tap counts; a refused tap ticks nothing and
            // schedules no submit.
            if (ClickGuard.isClickAllowed()) {
                termsCheckBox.setChecked(true);
                privacyCheckBox.setChecked(true);
                adCheckBox.setChecked(true);
                pushCheckBox.setChecked(true);
                // Submission waits 500 ms after all four boxes are ticked, so the ticks are drawn
                // before the host moves on. This path skips isRequiredAgreed because both required
                // boxes were just set.
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitAgreements();
                    }
                }, 500);
            }
        } else if (v.getId() == R.id.protocol_agree) {
            // Only terms and privacy gate submission; optional boxes left unticked are then
            // recorded as refused.
            if (isRequiredAgreed()) {
                submitAgreements();
            } else {
                ProtocolToast.INSTANCE.showToastRes(
                        activity,
                        R.string.mapi_protocol_agree_tip
                );
            }
        } else if (v.getId() == R.id.item_layout_check1) {
            // Each row flips its own checkbox. After a required row changes, the agree button
            // takes the confirm background only while both required boxes are ticked; for example,
            // ticking terms while privacy is still off keeps the cancel background.
            termsCheckBox.setChecked(!termsCheckBox.isChecked());
            if (isRequiredAgreed()) {
                agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
            } else {
                agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
            }

        } else if (v.getId() == R.id.item_layout_check2) {
            privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
            if (isRequiredAgreed()) {
                agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_confirm_bg);
            } else {
                agreeButton.setBackgroundResource(R.drawable.bbg_dialog_kr_btn_cancel_bg);
            }

        } else if (v.getId() == R.id.item_layout_check3) {
            adCheckBox.setChecked(!adCheckBox.isChecked());
            // Optional rows give immediate feedback: the message is picked by the new state of the
            // box and formatted with dateText.
            if (adCheckBox.isChecked()) {
                ProtocolToast.INSTANCE.showToast(
                        activity,
                        activity.getString(R.string.mapi_protocol_dialog_tip1, dateText)
                );
            } else {
                ProtocolToast.INSTANCE.showToast(
                        activity,
                        activity.getString(R.string.mapi_protocol_dialog_tip3, dateText)
                );
            }
        } else if (v.getId() == R.id.item_layout_check4) {
            // Night push follows the same pattern, with its own pair of messages.
            pushCheckBox.setChecked(!pushCheckBox.isChecked());
            if (pushCheckBox.isChecked()) {
                ProtocolToast.INSTANCE.showToast(
                        activity,
                        activity.getString(R.string.mapi_protocol_dialog_tip2, dateText)
                );
            } else {
                ProtocolToast.INSTANCE.showToast(
                        activity,
                        activity.getString(R.string.mapi_protocol_dialog_tip4, dateText)
                );
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied from
        // a container.
        View layoutView = inflater.inflate(R.layout.bbg_fragment_kr_protocol, null, false);

        termsCheckBox = layoutView.findViewById(R.id.item_check1);
        privacyCheckBox = layoutView.findViewById(R.id.item_check2);
        adCheckBox = layoutView.findViewById(R.id.item_check3);
        pushCheckBox = layoutView.findViewById(R.id.item_check4);
        termsLayout = layoutView.findViewById(R.id.item_layout_check1);
        privacyLayout = layoutView.findViewById(R.id.item_layout_check2);
        adLayout = layoutView.findViewById(R.id.item_layout_check3);
        pushLayout = layoutView.findViewById(R.id.item_layout_check4);
        // The rows carry the listeners, not the checkboxes; onClick flips the box itself.
        termsLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        adLayout.setOnClickListener(this);
        pushLayout.setOnClickListener(this);

        Button button1 = layoutView.findViewById(R.id.item_button1);
        Button button2 = layoutView.findViewById(R.id.item_button2);
        Button allAgree = layoutView.findViewById(R.id.protocol_all_agree);
        agreeButton = layoutView.findViewById(R.id.protocol_agree);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        allAgree.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        contentView = layoutView.findViewById(R.id.layout_kr_protocol);


        // post defers the sizing until after the first layout pass, when getHeight and getWidth
        // return measured sizes instead of zero.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("height:" + contentView.getHeight() + ",width:" + contentView.getWidth());
                View rootView = activity.getWindow().getDecorView();
                Logger.debug("height:" + rootView.getHeight() + ",width:" + rootView.getWidth());

                //compute center layout height
                int centerHeight = contentView.getHeight() + (rootView.getHeight() - contentView.getHeight()) / 5;

                //compute center layout width
                int leftWidth = (rootView.getWidth() - contentView.getWidth()) / 3;
                // The centre panel gets the content height plus a fifth of the spare window
                // height. Each side panel takes a third of the spare width, which leaves the
                // centre one third plus the content width. For example, a 1080x1920 window around
                // 900x1200 content gives a 960x1344 centre and sides 60 wide. Integer division
                // drops remainders.
                int centerWidth = rootView.getWidth() - 2 * leftWidth;

                //set center layout width and height
                View centerView = rootView.findViewById(R.id.kr_layout_center);
                // The three panels are looked up in the activity's decor view, not in this
                // fragment's layout, so the host window must contain all three ids.
                ViewGroup.LayoutParams centerLayoutParams = centerView.getLayoutParams();
                centerLayoutParams.height = centerHeight;
                centerLayoutParams.width = centerWidth;
                centerView.setLayoutParams(centerLayoutParams);

                //set right layout width and height
                View rightView = rootView.findViewById(R.id.kr_layout_right);
                ViewGroup.LayoutParams rightLayoutParams = rightView.getLayoutParams();
                rightLayoutParams.height = centerHeight;
                rightLayoutParams.width = leftWidth;
                rightView.setLayoutParams(rightLayoutParams);

                //set left layout width and height
                View leftView = rootView.findViewById(R.id.kr_layout_left);
                ViewGroup.LayoutParams leftLayoutParams = leftView.getLayoutParams();
                leftLayoutParams.height = centerHeight;
                leftLayoutParams.width = leftWidth;
                leftView.setLayoutParams(leftLayoutParams);


            }
        });

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Facebook SDK is set up only when it is not yet initialised. Firebase is initialised
        // inside the same branch and only when Google Play services report SUCCESS, so Firebase is
        // left alone whenever Facebook was already set up.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseApp.initializeApp(activity);
            }
        }
    }

    /**
     * True only when both required boxes are ticked; the ad and push boxes never affect it.
     */
    private boolean isRequiredAgreed() {
        return termsCheckBox.isChecked() && privacyCheckBox.isChecked();
    }

    /**
     * All choices and the overall consent flag are stored before onProtocolAgreed, so the host
     * sees the saved values when it is called.
     */
    private void submitAgreements() {
        //Ad protocol
        if (adCheckBox.isChecked()) {
            Bundle bundle = new Bundle();
            // An event and a toast go out only for a ticked ad box. In both cases the topic
            // subscription records the choice, but it is skipped when Play services are
            // unavailable, while AccountStore still stores the flag.
            SDKManager.getInstance().dispatchActivityEvent(activity, "agree_ad_protocal", bundle, true);
            ProtocolToast.INSTANCE.showToast(
                    activity,
                    activity.getString(R.string.mapi_protocol_dialog_tip1, dateText)
            );

            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseMessaging.getInstance().subscribeToTopic("allowAdvertise");
            }
        } else {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseMessaging.getInstance().subscribeToTopic("refuseAdvertise");
            }
        }
        AccountStore.setAdAgreed(activity, adCheckBox.isChecked());

        //Push protocol
        if (pushCheckBox.isChecked()) {
            Bundle bundle = new Bundle();
            // Push works the same way: a ticked box subscribes to normalPush and an unticked one
            // to nightPush.
            SDKManager.getInstance().dispatchActivityEvent(activity, "agree_night_push_protocal", bundle, true);
            ProtocolToast.INSTANCE.showToast(
                    activity,
                    activity.getString(R.string.mapi_protocol_dialog_tip2, dateText)
            );

            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseMessaging.getInstance().subscribeToTopic("normalPush");
            }
        } else {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                FirebaseMessaging.getInstance().subscribeToTopic("nightPush");
            }
        }
        AccountStore.setNightPushAgreed(activity, pushCheckBox.isChecked());
        // Set unconditionally; callers reach this method only after both required boxes are
        // ticked.
        AccountStore.setProtocolAgreed(activity, true);

        activity.onProtocolAgreed();
    }

    /**
     * One enum instance is shared across the process. It keeps only the most recent Toast and its
     * text view, so cancelToast can cancel only that last one.
     */
    public enum ProtocolToast {
        INSTANCE;

        private Toast toast;
        private TextView tipView;

        public void showToast(Context context, String text) {
            // Each call builds a new Toast with a freshly inflated custom view, bottom-centred and
            // short; the previous Toast is not cancelled first.
            toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);

            View layout = LayoutInflater.from(context).inflate(R.layout.bbg_toast_kr_protocol, null);
            tipView = layout.findViewById(R.id.protocol_toast);
            toast.setView(layout);

            tipView.setText(text);
            toast.show();

        }

        /**
         * Resolves the string resource with the given context and then shows it through showToast.
         */
        public void showToastRes(Context context, int resId) {
            showToast(context, context.getString(resId));
        }

        public void cancelToast() {
            if (toast != null) {
                // Clearing the fields drops the references to the Toast and its view, and makes a
                // second call a no-op.
                toast.cancel();
                toast = null;
                tipView = null;
            }
        }
    }
}
