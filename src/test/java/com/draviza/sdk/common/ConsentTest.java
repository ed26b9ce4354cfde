/*
 * Checks the consent screen of MAPIAccountKRActivity against the stored preferences and the
 * Firebase topic subscriptions. setUp resets the shared test state, starts KrMainActivity and
 * builds the account screen from the intent it started, so each test sees consent asked afresh.
 */
package com.draviza.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kr.lom.google.Host;
import com.kr.lom.google.KrMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The consent screen (ProtocolKrFragment) of MAPIAccountKRActivity comes before the login choice. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private MAPIAccountKRActivity account;

    @Before
    public void setUp() {
        Host.server();
        Host.detachAllReceivers();
        FirebaseMessaging.reset();
        Host.allowNextClick();
        KrMainActivity main = Robolectric.buildActivity(KrMainActivity.class).setup().get();
        account = Robolectric.buildActivity(MAPIAccountKRActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void termsAndPrivacyAreRequiredAndTheAdChoiceIsToastedStoredAndSubscribed() {
        tap(R.id.protocol_agree);
        assertEquals("필수 약관에 모두 동의해 주세요.", toast());
        tap(R.id.item_layout_check1);
        tap(R.id.protocol_agree);
        assertEquals("필수 약관에 모두 동의해 주세요.", toast());
        assertTrue(shown() instanceof ProtocolKrFragment);

        tap(R.id.item_layout_check2);
        tap(R.id.item_layout_check3);
        String today = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date());
        assertEquals(today + " 광고성 정보 수신에 동의하셨습니다.", toast());
        tap(R.id.protocol_agree);
        assertTrue(shown() instanceof SelectLoginFragment);
        assertTrue(pref("sp_is_collect_advertise"));
        assertFalse(pref("sp_is_push_at_night"));
        // Compared as an ordered list, so the order of subscription matters.
        assertEquals(Arrays.asList("allowAdvertise", "nightPush"), Arrays.asList(FirebaseMessaging.getSubscribedTopics().toArray()));
    }

    @Test
    public void agreeAllTicksAllFourAndSubmitsHalfASecondLater() {
        tap(R.id.protocol_all_agree);
        for (int id : new int[]{R.id.item_check1, R.id.item_check2, R.id.item_check3, R.id.item_check4}) {
            assertTrue(((CheckBox) account.findViewById(id)).isChecked());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(shown() instanceof ProtocolKrFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown() instanceof SelectLoginFragment);
        assertTrue(pref("sp_is_collect_advertise") && pref("sp_is_push_at_night"));
        assertEquals(Arrays.asList("allowAdvertise", "normalPush"), Arrays.asList(FirebaseMessaging.getSubscribedTopics().toArray()));

        // A new screen built from the same intent opens on the login choice, because the agreement
        // is stored.
        account = Robolectric.buildActivity(MAPIAccountKRActivity.class, account.getIntent()).setup().get();
        assertTrue("consent is asked once", shown() instanceof SelectLoginFragment);
    }

    private void tap(int id) {
        // Moves the shadowed clock two seconds so no tap lands within a second of the previous
        // one; idling then runs the posted work.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        account.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return account.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private String toast() {
        // The toast carries its own view, so its text is collected from that view.
        return Host.texts(ShadowToast.getLatestToast().getView());
    }

    private boolean pref(String name) {
        // Each consent flag sits in a preferences file named like its key.
        return account.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(name, false);
    }
}
