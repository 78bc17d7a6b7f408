/*
 * Button whose typeface is loaded from an assets path given in XML by the first attribute of the
 * CustomFontTextView styleable. The XML constructors read that attribute and pass it to the public
 * setCustomFont, which can also be called later with another path. The code-only constructor keeps
 * the default font.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

import com.obrilor.ebusphone.R;

public class CustomFontButton extends AppCompatButton {
    public CustomFontButton(Context context) {super(context);}

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // Index 0 is the styleable's first attribute; an absent attribute yields null.
        String customFont = typedArray.getString(0);
        setCustomFont(context, customFont);
        typedArray.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {

        Typeface typeface = null;

        try {
            // Any exception while loading, such as a path missing from assets, is logged, returns
            // false and leaves the current typeface.
            typeface = Typeface.createFromAsset(context.getAssets(), asset);

        }catch (Exception e){
            Log.e("ContentValues", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;

    }
}
