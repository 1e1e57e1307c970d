package ru.privara;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's own WallpaperManager shadow needs a class that SDK 35 lacks; here there is no
 * wallpaper to be had, which the app meets with its default background (registered in
 * robolectric.properties).
 */
@Implements(WallpaperManager.class)
public class ShadowNoWallpaper {

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        throw new UnsupportedOperationException("no wallpaper on this host");
    }
}
