package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in of the ad SDK's banner (see README): it fetches nothing and, once an ad is loaded,
 * shows a plain bar that tells whether the request was non-personalised.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText(request.isNonPersonalised() ? "Ad (non-personalised)" : "Ad (personalised)");
        setBackgroundColor(Color.rgb(69, 90, 100));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setVisibility(VISIBLE);
    }
}
