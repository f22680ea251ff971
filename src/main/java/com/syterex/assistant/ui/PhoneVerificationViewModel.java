/*
 * Drives a phone sign-up form through data binding. Each setter stores a field, notifies only on
 * change and recomputes whether the number and the whole form are valid. startCountdown asks the
 * service to send a code and runs a 60-second countdown on the main thread. sendCode then submits
 * the code, name, locale and full number to create the user. The service is transient and must be
 * set with setService before the form can become valid.
 */
package com.syterex.assistant.ui;

import android.databinding.BaseObservable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syterex.assistant.BR;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * View model for verifying a phone number with a code.
 */
public class PhoneVerificationViewModel extends BaseObservable implements Serializable {
    /**
     * Not serialized, so a restored instance has a null service and stays invalid until setService
     * is called.
     */
    private transient VoiceCommandService service;

    private String phoneNumber;
    private String verificationCode;
    private String countryCode;
    private String name;

    private boolean loading;
    private boolean phoneValid;
    private boolean submittable;
    // Transient like the ticks that clear it, so a restored view model is not left counting down.
    private transient boolean countingDown;
    private String countdownText;

    /**
     * This is also the stop signal for the countdown loop: setting it to 0 ends the ticks.
     */
    private transient int secondsLeft;
    private transient Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The service null check comes first, so phoneValid stays false until a service exists.
     */
    private void updateValidity() {
        setPhoneValid((service != null && isPhoneNumberValid()));
        setSubmittable(isFormValid());
    }

    /**
     * For example, "+1" with "5550100123" (10 digits) passes. "+86" needs 11 digits starting with
     * 1, and "00000000001" is accepted as the one exception. Any other country code fails.
     */
    private boolean isPhoneNumberValid() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Only ASCII digits pass, so "+15550100" or "555-0100" is rejected before the country
        // check.
        if (!phoneNumber.matches("[0-9]+")) {
            return false;
        }

        switch (getCountryCode()) {
            case "+1":
                return phoneNumber.length() == 10;
            case "+86":
                return phoneNumber.length() == 11
                        && (phoneNumber.startsWith("1") || phoneNumber.equals("00000000001"));
            default:
                return false;
        }
    }

    /**
     * Requires exactly six digits: "012345" passes, while "12345" and "12a456" fail.
     */
    private boolean isCodeValid() {
        return !TextUtils.isEmpty(verificationCode) && verificationCode.length() == 6
                && verificationCode.matches("[0-9]+");
    }

    private boolean isFormValid() {
        return service != null && isPhoneNumberValid() && !TextUtils.isEmpty(name) && isCodeValid();
    }

    /**
     * For example, "+1" and "5550100123" give "+1-5550100123".
     */
    private String buildFullPhoneNumber() {
        return getCountryCode() + "-" + getPhoneNumber();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setService(VoiceCommandService service) {
        this.service = service;
        updateValidity();
    }

    public void setPhoneNumber(String phoneNumber) {
        if (!AssistantUtils.equalsNullSafe(this.phoneNumber, phoneNumber)) {
            this.phoneNumber = phoneNumber;
            notifyPropertyChanged(BR.phoneNumber);
            updateValidity();
        }
    }

    public void setPhoneValid(boolean valid) {
        if (this.phoneValid != valid) {
            this.phoneValid = valid;
            notifyPropertyChanged(BR.phoneValid);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * A name change cannot affect the number's validity, so only submittable is recomputed.
     */
    public void setName(String name) {
        if (!AssistantUtils.equalsNullSafe(this.name, name)) {
            this.name = name;
            notifyPropertyChanged(BR.name);
            setSubmittable(isFormValid());
        }
    }

    public void setCountingDown(boolean countingDown) {
        if (this.countingDown != countingDown) {
            this.countingDown = countingDown;
            notifyPropertyChanged(BR.countingDown);
        }
    }

    public void setCountdownText(String text) {
        if (!AssistantUtils.equalsNullSafe(this.countdownText, text)) {
            this.countdownText = text;
            notifyPropertyChanged(BR.countdownText);
        }
    }

    public void setSubmittable(boolean submittable) {
        if (this.submittable != submittable) {
            this.submittable = submittable;
            notifyPropertyChanged(BR.submittable);
        }
    }

    public boolean isPhoneValid() {
        return phoneValid;
    }

    public void setVerificationCode(String code) {
        if (!AssistantUtils.equalsNullSafe(this.verificationCode, code)) {
            this.verificationCode = code;
            notifyPropertyChanged(BR.verificationCode);
            setSubmittable(isFormValid());
        }
    }

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            notifyPropertyChanged(BR.loading);
        }
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    public String getCountdownText() {
        return countdownText;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        if (!AssistantUtils.equalsNullSafe(this.countryCode, countryCode)) {
            this.countryCode = countryCode;
            notifyPropertyChanged(BR.countryCode);
            updateValidity();
        }
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public boolean isSubmittable() {
        return submittable;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Needs a non-null service, since the device ID is read from it. Loading stays true until
     * cancelCountdown clears it. The locale tag looks like "en-US".
     */
    public void sendCode() {
        setLoading(true);
        // The server checks the code as the security token; the name and device go as attributes.
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("name", name);
        attributes.put("deviceId", service.getDeviceInfo().getDeviceId());
        service.getAssistantClient()
                .createUser(verificationCode, Locale.getDefault().toLanguageTag(),
                        buildFullPhoneNumber(), attributes);
    }

    /**
     * Trace: secondsLeft starts at 60. The first tick, a second later, shows "60", and later ticks
     * count down to "1". The tick about 61 seconds after start finds 0 and clears countingDown,
     * leaving the text at "1".
     */
    public void startCountdown() {
        setCountingDown(true);
        secondsLeft = 60;
        // The handler is transient, so a view model restored from saved state has none yet.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (secondsLeft == 0) {
                    setCountingDown(false);
                    return;
                }

                // The post-decrement shows the current value before lowering it.
                setCountdownText(String.format("%d", secondsLeft--));
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        // The countdown runs even without a service; only the code request is skipped.
        if (service != null) {
            service.getAssistantClient().sendVerificationCode(buildFullPhoneNumber());
        }
    }

    /**
     * Loading clears at once, while countingDown clears on the next pending tick, within about a
     * second.
     */
    public void cancelCountdown() {
        secondsLeft = 0;
        setLoading(false);
    }
}
