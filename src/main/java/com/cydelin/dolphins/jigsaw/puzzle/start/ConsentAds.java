/*
 * Shows a two-button dialog asking whether ads may be personalised. It commits the answer to the
 * shared preferences under PREF_PERSONALIZED_ADS, then notifies the owning activity if that
 * activity implements ConsentListener.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;

/**
 * Asks whether ads may be personalised and stores the answer; AdHelper's requests follow it.
 */
public class ConsentAds {
    /**
     * Renaming this key orphans answers already stored under the old one.
     */
    public static final String PREF_PERSONALIZED_ADS = "personalizedAds";

    public interface ConsentListener {
        void consentUpdated();
    }

    Activity activity;

    public ConsentAds(Activity activity) {
        this.activity = activity;
    }

    /**
     * With cancelable false, neither back nor an outside tap dismisses the dialog, so one of the
     * two buttons must be pressed.
     */
    public void showMyConsentDialog(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.consent_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeConsent(true);
                    }
                })
                .setNegativeButton(R.string.consent_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeConsent(false);
                    }
                })
                .show();
    }

    void storeConsent(boolean personalized) {
        // commit writes synchronously, so the value is stored before the listener below reacts to
        // it.
        UIApplication.editor.putBoolean(PREF_PERSONALIZED_ADS, personalized).commit();
        // An activity that does not implement ConsentListener still gets the stored value, only
        // without a callback.
        if (activity instanceof ConsentListener) {
            ((ConsentListener) activity).consentUpdated();
        }
    }
}
