/*
 * Applies a typeface loaded from the app's assets to text views, either one view or a whole view
 * tree walked recursively, and to menu item titles through a span. Each entry point first checks
 * needApplyFont and returns without doing anything below Jelly Bean. getFontByName returns null on
 * any load failure, and every caller stops when it gets a null font.
 */
package ru.privara.privara;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GMFontUtil {
    /**
     * Walks the tree depth-first. Only TextView descendants get the font, including subclasses
     * such as Button, and the container itself is left alone.
     */
    public static void setFontForViewGroup(ViewGroup container, Typeface font) {
        if (!needApplyFont()) return;
        if (font == null) return;

        for (int i = 0; i < container.getChildCount(); i++) {
            View curChild = container.getChildAt(i);
            if (curChild instanceof TextView) ((TextView)curChild).setTypeface(font);
            else if (curChild instanceof ViewGroup) setFontForViewGroup((ViewGroup)curChild, font);
        }
    }

    /**
     * A single view that is neither a ViewGroup nor a TextView is silently ignored, although the
     * font is still loaded from assets.
     */
    public static void setFontForView(Context context, View view, String fontName) {
        if (!needApplyFont()) return;

        Typeface font = getFontByName(context, fontName);
        if (font == null) return;

        if (view instanceof ViewGroup) setFontForViewGroup((ViewGroup)view, font);
        else if (view instanceof TextView) ((TextView)view).setTypeface(font);
    }

    /**
     * The asset path is the directory string resource followed directly by fontName, so that
     * resource needs to end with a separator. Any exception, such as a missing asset, is swallowed
     * and turned into null. Nothing is cached, so each call loads the asset again.
     */
    public static Typeface getFontByName(Context context, String fontName) {
        if (!needApplyFont()) return null;

        try {
            return Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_direcoty) + fontName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces each title with a SpannableString styled across its full length. Items with a null
     * title are skipped and keep their current title.
     */
    public static void setFontForMenu(Menu menu, Typeface typeface){
        if (!needApplyFont()) return;
        if (typeface == null) return;

        MenuItem cm;
        Spannable spanString;

        for (int i = 0; i < menu.size(); i++) {
            cm = menu.getItem(i);
            if (cm.getTitle() == null) continue;
            spanString = new SpannableString(cm.getTitle().toString());
            spanString.setSpan(new GMTypefaceSpan("", typeface), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cm.setTitle(spanString);
        }
    }

    /**
     * True on API 16 and above. Below that, every method here returns without doing anything, and
     * getFontByName returns null.
     */
    private static boolean needApplyFont(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
