/*
 * Checks the ad consent flow reached from the about dialog. Its first link reopens the consent
 * question, and a negative answer shows the ad as non-personalised and stores false. A later
 * unforced request then uses the stored answer without asking again.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.filemanager.fileexplorer070719.es.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends ExplorerFixture {

    @Test
    public void aboutLinkAsksAgainAndLoadsTheAdAsAnswered() {
        start();
        menu(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) shadowOf(about).getView();
        Spanned spanned = (Spanned) text.getText();
        // The message is a Spanned whose first URLSpan covers the words Ad settings; its onClick
        // is called directly in place of a tap.
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals("Ad settings", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        links[0].onClick(text);
        idle();

        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AdView ad = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad (non-personalised)", ad.getText().toString());
        assertFalse(prefs().getBoolean("personalisedAds", true));

        // once answered, an unforced request loads at once
        prefs().edit().putBoolean("personalisedAds", true).commit();
        ((AndroidApp) activity.getApplication()).requestConsent(ad, false);
        // The latest dialog is still the consent dialog, so no new question was shown, and the
        // stored true now gives a personalised ad.
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ad (personalised)", ad.getText().toString());
    }
}
