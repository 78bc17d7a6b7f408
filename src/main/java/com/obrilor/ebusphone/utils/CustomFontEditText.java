/*
 * Edit text that takes its typeface from an assets path named in XML through the first attribute
 * of the CustomFontTextView styleable. Both XML constructors read that path and hand it to the
 * public setCustomFont. The one-argument constructor leaves the default font, and callers may
 * switch fonts later through the same method.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import com.obrilor.ebusphone.R;

public class CustomFontEditText extends AppCompatEditText {
    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // The path is read before recycle, since the TypedArray must not be used after it is
        // returned.
        String customFont = typedArray.getString(0);
        setCustomFont(context, customFont);
        typedArray.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {

        Typeface typeface = null;

        try {
            // If loading throws, for instance because the asset path is null or not found, the
            // view keeps its previous typeface and the method reports false.
            typeface = Typeface.createFromAsset(context.getAssets(), asset);

        }catch (Exception e){
            Log.e("ContentValues", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;

    }
}
