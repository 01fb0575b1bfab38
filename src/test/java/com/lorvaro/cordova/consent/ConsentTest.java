/*
 * Runs the Consent Cordova plugin under Robolectric through a real PluginManager and checks the
 * messages it sends back. setUp builds an activity and a web view that collects every plugin
 * result into a list, so each helper reads the newest one. The default locale decides the country
 * the plugin sees. Clicking dialog buttons through Robolectric's shadows stands for the user's
 * answer.
 */
package com.lorvaro.cordova.consent;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.util.*;

import org.apache.cordova.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * choose replaces every "false" in this string with "true" for its requestConsent call, and
     * this trailing flag is the only one.
     */
    private static final String ARGS = "[\"pub-1\", \"https://example.com/privacy\", false]";

    /**
     * Results are kept in arrival order across a whole test, so the last element is always the
     * newest.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private PluginManager pluginManager;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // Overriding sendPluginResult captures results here instead of passing them on to a page.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("Consent", Consent.class.getName(), false)));
    }

    private PluginResult exec(String action, String args) {
        pluginManager.exec("Consent", action, "Consent1", args);
        // This only works if the action answers before exec returns; if nothing has been sent yet,
        // get(-1) throws.
        return results.get(results.size() - 1);
    }

    // requestConsent's answer to the button, then checkConsent's.
    private String choose(int button) {
        pluginManager.exec("Consent", "requestConsent", "Consent2", ARGS.replace("false", "true"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's callback result is posted to the main looper, so it must be idled before the
        // newest result is read.
        ShadowLooper.idleMainLooper();
        // A positive click in France gives "Personalize" from requestConsent, then "Personalize"
        // from checkConsent, joined with a space.
        return results.get(results.size() - 1).getStrMessage() + " " + exec("checkConsent", ARGS).getStrMessage();
    }

    @Test
    public void checkConsentAnswersFromTheDeviceCountry() {
        Locale.setDefault(Locale.US);
        // The country "US" is outside the EEA; the German locale gives "DE", which is inside it,
        // and with no choice stored yet the answer is non-personalised.
        assertEquals("notEu", exec("checkConsent", ARGS).getStrMessage());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Non-Personalize", exec("checkConsent", ARGS).getStrMessage());
    }

    @Test
    public void requestConsentAnswersAndStoresTheUsersChoice() {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Personalize Personalize", choose(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Non-Personalize Non-Personalize", choose(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void badArgumentsEndInErrors() {
        PluginResult malformed = exec("checkConsent", "[\"pub-1\", \"no url\", false]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), malformed.getStatus());
        assertEquals("malformed privacy policy url", malformed.getStrMessage());
        // The one-element array has no URL to read, so parsing fails with a JSON error, not a
        // plain error.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("checkConsent", "[\"pub-1\"]").getStatus());
    }
}
