/*
 * Loads three typefaces from the app's font assets on first request and caches each one in a
 * static field, so later calls reuse the loaded face. When loading throws, the getter logs the
 * exception and returns the system default face without caching it, so the next call tries to load
 * again. The regular getter returns the default face outright on Amazon builds and never touches
 * its cache there.
 */
package com.quabetra.freecell.helper;

import android.graphics.Typeface;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.QuabetraApp;

public class FontHelper {
    private static final String TAG = "FontHelper";
    
    /**
     * Each field stays null until its getter first loads the asset without an exception.
     */
    private static Typeface mHelveticaNeueRegular;
    private static Typeface mHelveticaNeueBold;
    private static Typeface mHelveticaNeueMedium;
    
    static public Typeface getHelveticaNeueBold() {
        // Null means not loaded yet or the last load threw. The check is not synchronized, so two
        // threads calling at once may both load the asset, and the later write wins.
        if (FontHelper.mHelveticaNeueBold == null) {
            try{
                FontHelper.mHelveticaNeueBold = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(),  "fonts/HelveticaNeueLTStd-Bd.otf");
            }catch(Exception e) {
                Debugging.w(TAG, e);
                return Typeface.DEFAULT;
            }
        }
        return FontHelper.mHelveticaNeueBold; 
    }
    
    static public Typeface getHelveticaNeueMedium() {
        if (FontHelper.mHelveticaNeueMedium == null) {
            try{
                FontHelper.mHelveticaNeueMedium = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(),  "fonts/HelveticaNeueLTStd-Md.otf");
            }catch(Exception e) {
                Debugging.w(TAG, e);
                return Typeface.DEFAULT;
            }
        }
        return FontHelper.mHelveticaNeueMedium; 
    }
    
    static public Typeface getHelveticaNeueRegular() {
        if (QuabetraApp.isAmazon())
            return Typeface.DEFAULT;
        
        if (FontHelper.mHelveticaNeueRegular == null) {
            try {
                mHelveticaNeueRegular = Typeface.createFromAsset(QuabetraApp.getAppContext().getResources().getAssets(), "fonts/HelveticaNeueRegular.ttf");
            }catch(Exception e) {
                Debugging.w(TAG, e);
                return Typeface.DEFAULT;
            }
        }
        return FontHelper.mHelveticaNeueRegular;
    }        
}
