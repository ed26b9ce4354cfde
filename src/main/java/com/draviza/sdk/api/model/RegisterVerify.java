/*
 * Tracks one phone verification: the phone, the code to check, tokens from before and after
 * verification, and two deadlines on the elapsedRealtime clock. getWaitTime and newVerify read the
 * resend deadline, isTimeout reads the expiry, and isValid accepts a matching phone and code only
 * once. It is Parcelable, writing and reading its fields in one fixed order.
 */
package com.draviza.sdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * Register Verify 注册验证模块
 */
public class RegisterVerify
    implements Parcelable {
    public static final String PARAM_REGISTERVERIFY = "registerVerify";
    private static final long WAIT_TIME = 60000L;//重新发送时间
    private static final long TIME_OUT = 60000L; //验证码超时时间
    public static final Creator<RegisterVerify> CREATOR = new Creator<RegisterVerify>() {
        @Override
        public RegisterVerify createFromParcel(Parcel parcel) {
            return new RegisterVerify(parcel);
        }

        @Override
        public RegisterVerify[] newArray(int size) {
            return new RegisterVerify[size];
        }
    };
    private String phone; //输入号码
    private String tokenAfterVerify;//验证后的token
    private String tokenBeforeVerify;//验证前获取的token

    private String verify; //验证码，验证时使用
    private boolean isUsed = false;
    private long waitTime = 0L;
    private long timeout = 0L; //用于计算验证码是否失效


    public RegisterVerify(String phone) {
        this.phone = phone;
        // elapsedRealtime counts from boot and ignores wall-clock changes, so a deadline stored
        // here means nothing after a reboot.
        waitTime = SystemClock.elapsedRealtime() + WAIT_TIME; //重新倒计时一分钟
        // The expiry equals the resend deadline, so a code stops being valid at the moment a new
        // one may be requested.
        timeout = waitTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * shifts values into the wrong fields.
     */
    private RegisterVerify(Parcel parcel) {
        phone = parcel.readString();
        verify = parcel.readString();
        tokenBeforeVerify = parcel.readString();
        tokenAfterVerify = parcel.readString();
        waitTime = parcel.readLong();
        timeout = parcel.readLong();
        isUsed = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPhone() {
        return phone;
    }

    public String getTokenAfterVerify() {
        return tokenAfterVerify;
    }

    public String getTokenBeforeVerify() {
        return tokenBeforeVerify;
    }

    public String getVerify() {
        return verify;
    }

    /**
     * 获取重新发送剩余时间
     */
    public long getWaitTime() {
        // Clamped at zero. With a deadline of 100000 ms and now at 95000 ms it returns 5000; at
        // 101000 ms it returns 0, not -1000.
        long remainTime = waitTime - SystemClock.elapsedRealtime();
        if (remainTime < 0) {
            remainTime = 0;
        }
        return remainTime;
    }

    /**
     * 是否验证码超时
     */
    public boolean isTimeout() {
        return SystemClock.elapsedRealtime() > timeout;
    }

    /**
     * 验证是否有效
     */
    public boolean isValid(String phone, String verifyCode) {
        // 1.是否重复使用，2.是否超时，3.输入phone和验证码和原始码是否相同
        if (isUsed || isTimeout() || !this.phone.equals(phone) || !this.verify.equals(verifyCode)) {
            return false;
        }
        // The flag is set only after every check passes, so a wrong attempt leaves the code usable
        // and a correct one makes it single-use.
        isUsed = true;
        return true;
    }

    /**
     * 是否到发送时间
     */
    public boolean newVerify() {
        // Strictly greater: at exactly the deadline, a resend is still not allowed.
        return SystemClock.elapsedRealtime() > waitTime;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTokenAfterVerify(String tokenAfterVerify) {
        this.tokenAfterVerify = tokenAfterVerify;
    }

    public void setTokenBeforeVerify(String tokenBeforeVerify) {
        this.tokenBeforeVerify = tokenBeforeVerify;
    }

    public void setVerify(String verify) {
        this.verify = verify;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.phone);
        parcel.writeString(this.verify);
        parcel.writeString(this.tokenBeforeVerify);
        parcel.writeString(this.tokenAfterVerify);
        parcel.writeLong(this.waitTime);
        parcel.writeLong(this.timeout);
        // Written as one byte, 1 or 0, to match the readByte() != 0 in the parcel constructor.
        parcel.writeByte((byte) (isUsed ? 1 : 0));
    }
}
