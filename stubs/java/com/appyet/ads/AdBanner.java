package com.appyet.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the ad service's banner (not rebuilt): a grey strip that reads "Ad". */
public class AdBanner extends TextView {
    public AdBanner(Context context) {
        this(context, null);
    }

    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(224, 224, 224));
        setTextColor(Color.rgb(66, 66, 66));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
