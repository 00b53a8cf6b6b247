package com.zennorel.explorer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.filemanager.fileexplorer070719.es.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The application: keeps the granted SD-card tree and the answer on personalised ads.
 */
public class AndroidApp extends Application {
    private static final String STORAGE_URI = "storageUri";
    private static final String PERSONALISED_ADS = "personalisedAds";

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * The SD-card tree that the user granted, or null when none was.
     */
    public Uri getStorageUri() {
        String uri = preferences().getString(STORAGE_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }

    public void setStorageUri(Uri uri) {
        // The uri must not be null, since toString is called on it. Only the uri's text is stored.
        preferences().edit().putString(STORAGE_URI, uri.toString()).apply();
    }

    /**
     * Asks once, or again when forced, whether ads may be personalised, keeps the answer and then
     * loads an ad into the view, a non-personalised one when the answer was no.
     */
    public void requestConsent(final AdView adView, boolean force) {
        // Any stored answer, yes or no, skips the dialog unless forced. contains tells "answered"
        // apart from "never asked".
        if (!force && preferences().contains(PERSONALISED_ADS)) {
            loadAd(adView);
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button stores true. The dialog cannot be cancelled, so a
                // button always ends it and an answer is stored before the ad loads.
                preferences().edit().putBoolean(PERSONALISED_ADS, which == DialogInterface.BUTTON_POSITIVE).apply();
                loadAd(adView);
            }
        };
        new AlertDialog.Builder(adView.getContext())
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_yes, answer)
                .setNegativeButton(R.string.consent_no, answer)
                .setCancelable(false)
                .show();
    }

    private void loadAd(AdView adView) {
        AdRequest.Builder request = new AdRequest.Builder();
        // A missing answer counts as no, so without consent the ad is non-personalised.
        if (!preferences().getBoolean(PERSONALISED_ADS, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(request.build());
    }
}
