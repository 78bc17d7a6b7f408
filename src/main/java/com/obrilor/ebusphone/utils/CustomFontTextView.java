/*
 * Text view that loads its typeface from an assets path set in XML through the first attribute of
 * its own CustomFontTextView styleable. The two XML constructors read that path and apply it
 * through the public setCustomFont. The code-only constructor keeps the default font, and
 * setCustomFont can change it at any time.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.obrilor.ebusphone.R;

public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // A layout that omits the attribute gives null here, and loading then fails inside
        // setCustomFont.
        String customFont = typedArray.getString(0);
        setCustomFont(context, customFont);
        typedArray.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {

        Typeface typeface = null;

        try {
            // A failed load is logged and answered with false, and setTypeface is skipped so the
            // current font stays.
            typeface = Typeface.createFromAsset(context.getAssets(), asset);

        }catch (Exception e){
            Log.e("ContentValues", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;

    }
}
