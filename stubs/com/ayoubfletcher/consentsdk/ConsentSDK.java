// Stand-in for the ConsentSDK ad-consent library, which no reachable registry serves: only what Consent calls.
package com.ayoubfletcher.consentsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentSDK {

    // The EU's 27 states, Iceland, Liechtenstein and Norway.
    private static final List<String> EEA = Arrays.asList("AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO".split(" "));

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public interface ConsentStatusCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown, int isConsentPersonalized);
    }

    private final Builder builder;

    private ConsentSDK(Builder builder) {
        this.builder = builder;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("consent_sdk", Context.MODE_PRIVATE);
    }

    // A device with no country is of unknown location, counted with the EEA.
    public void checkConsent(ConsentCallback callback) {
        // Here the answer comes from the device locale. The published library asks Google's
        // consent service over the network whether the request is in the EEA or from an unknown
        // place.
        String country = Locale.getDefault().getCountry();
        boolean inEeaOrUnknown = country.isEmpty() || EEA.contains(country);
        preferences(builder.activity).edit().putBoolean("in_eea", inEeaOrUnknown).apply();
        callback.onResult(inEeaOrUnknown);
    }

    public void requestConsent(ConsentStatusCallback callback) {
        new AlertDialog.Builder(builder.activity)
                .setMessage("May ads be chosen from your interests? Privacy policy: " + builder.privacyPolicyUrl)
                .setPositiveButton("Personalised", (dialog, which) -> choose(callback, 1))
                .setNegativeButton("Non-personalised", (dialog, which) -> choose(callback, 0))
                .show();
    }

    private void choose(ConsentStatusCallback callback, int personalized) {
        preferences(builder.activity).edit().putBoolean("personalized", personalized == 1).apply();
        callback.onResult(isUserLocationWithinEea(builder.activity), personalized);
    }

    public static boolean isUserLocationWithinEea(Context context) {
        return preferences(context).getBoolean("in_eea", false);
    }

    public static boolean isConsentPersonalized(Context context) {
        return preferences(context).getBoolean("personalized", false);
    }

    public static class Builder {
        private final Activity activity;
        private String privacyPolicyUrl;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addPrivacyPolicy(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        // The stand-in has no use for these.
        public Builder addTestDeviceId(String testDeviceId) { return this; }
        public Builder addCustomLogTag(String logTag) { return this; }
        public Builder addPublisherId(String publisherId) { return this; }

        public ConsentSDK build() {
            return new ConsentSDK(this);
        }
    }
}
