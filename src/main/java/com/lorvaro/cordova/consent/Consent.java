/*
 * Bridges a Cordova JavaScript call to ConsentSDK so the web side can check or request the user's
 * ad-consent choice. Each execute call reads a publisher ID, a privacy policy URL and a debug
 * flag, validates the URL, builds a fresh ConsentSDK, then runs the requested SDK call on the UI
 * thread. The SDK's callback turns its result into a string and returns it to JavaScript through
 * the CallbackContext.
 */
package com.lorvaro.cordova.consent;

import android.app.Activity;
import android.util.Log;

import com.ayoubfletcher.consentsdk.ConsentSDK;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Consent extends CordovaPlugin {

    private static final String TAG = "Consent";

    /**
     * Host activity, set in initialize; both the SDK builder and runOnUiThread need it, so execute
     * relies on initialize having run first.
     */
    private Activity     context;
    /**
     * Replaced on every execute call, so it only ever holds the SDK built for the latest request.
     */
    private ConsentSDK   consentSDK = null;

    @Override
    public void initialize (CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.context = cordova.getActivity();

        Log.d(TAG, "initialized consent plugin");
    }

    @Override
    public boolean execute (String action, JSONArray args, final CallbackContext cb) throws JSONException {
        // All three arguments are read before the action is checked, so a missing or mistyped
        // argument throws JSONException even for an unknown action.
        final String publisherID = args.getString(0);
        final String privacyPolicyUrl = args.getString(1);
        final boolean isDebug = args.getBoolean(2);

        try {
            // The URL object is built only as a format check; on failure the error goes to
            // JavaScript and true is returned, so Cordova treats the action as handled.
            new URL(privacyPolicyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            cb.error("malformed privacy policy url");
            return true;
        }

        // Debug builds also register a test device ID and a "GDPR" log tag.
        if (isDebug) {
        //Create the ConsentSDK instance.
        consentSDK = new ConsentSDK.Builder(this.context)
                .addTestDeviceId("91F095A576616CA6C485B654A9327395") // Add your test device id
                .addCustomLogTag("GDPR") // Add custom tag
                .addPrivacyPolicy(privacyPolicyUrl) // Add your privacy policy url
                .addPublisherId(publisherID) // Add your admob publisher id
                .build();
        } else {
            consentSDK = new ConsentSDK.Builder(this.context)
                    .addPrivacyPolicy(privacyPolicyUrl) // Add your privacy policy url
                    .addPublisherId(publisherID) // Add your admob publisher id
                    .build();
        }
        // Final copy so the anonymous callbacks below can capture it.
        final ConsentSDK sdk = consentSDK;

        if (action.equals("checkConsent")) {
            // execute returns true at once; cb is answered later, from the SDK callback.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checks if the user location request is within eea or unknown.
                    sdk.checkConsent(new ConsentSDK.ConsentCallback() {
                        @Override
                        public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                            // The callback's flag is not read; the answer comes from ConsentSDK's
                            // static queries on the activity, giving "Personalize",
                            // "Non-Personalize" or "notEu".
                            String choice = "";
                            // Check if user location in eea or unknown
                            if (ConsentSDK.isUserLocationWithinEea(cordova.getActivity())) {
                                // Check if consent is already personalized or non-personalized
                                if (ConsentSDK.isConsentPersonalized(cordova.getActivity())) {
                                    choice = "Personalize";
                                } else {
                                    choice = "Non-Personalize";
                                }
                            } else {
                                choice = "notEu";
                            }
                            cb.success(choice);
                        }
                    });
                }
            });
        } else if (action.equals("requestConsent")) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requests consent from the user.
                    sdk.requestConsent(new ConsentSDK.ConsentStatusCallback() {
                        @Override
                        public void onResult(boolean isRequestLocationInEeaOrUnknown, int ConsentPersonalized) {
                            String choice = "";
                            // 0 maps to "Non-Personalize" and 1 to "Personalize"; any other value
                            // leaves choice empty, and "" is sent as success.
                            switch (ConsentPersonalized) {
                                case 0:
                                    choice = "Non-Personalize";
                                    break;
                                case 1:
                                    choice = "Personalize";
                                    break;
                            }
                            cb.success(choice);
                        }
                    });
                }
            });
        } else {
            // Returning false tells Cordova the action is unknown, though an SDK instance has
            // already been built.
            return false;
        }
        return true;
    }
}
