package ru.privara.gmgraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ru.privara.gmlog.GMLog;

/**
 * Pictures from the assets. A weather icon name is a list of layers separated by dots, e.g.
 * "d.c2.r1.st"; each layer is a picture in the icons folder, and the layers are drawn one on
 * another into a bitmap of the size asked, which is kept in the image directory.
 */
public class GMImageCache {

    private static final String LOG_TAG = "Privara.GMImageCache";
    private static final String IMAGE_DIRECTORY = "images";
    private static final String NO_DATA = "nodata";

    private static GMImageCache mInstance;

    private final Context mContext;
    private final String mIconsDirectory;

    private GMImageCache(Context context) {
        mContext = context.getApplicationContext();
        mIconsDirectory = mContext.getString(R.string.icons_directory);
    }

    public static synchronized GMImageCache getInstance(Context context) {
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new GMImageCache(context);
        }
        return mInstance;
    }

    public Bitmap getWeatherIcon(String iconName, int size) {
        File file = new File(mContext.getDir(IMAGE_DIRECTORY, Context.MODE_PRIVATE), iconName + "_" + size + ".png");
        Bitmap icon = BitmapFactory.decodeFile(file.getPath());
        if (icon != null) {
            return icon;
        }
        icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Rect target = new Rect(0, 0, size, size);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        boolean drawn = false;
        for (String layer : iconName.split("\\.")) {
            Bitmap picture = decodeAsset(mIconsDirectory, layer);
            if (picture != null) {
                canvas.drawBitmap(picture, null, target, paint);
                drawn = true;
            }
        }
        if (!drawn && !NO_DATA.equals(iconName)) {
            return getWeatherIcon(NO_DATA, size);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }
        return icon;
    }

    public Bitmap getSquareWeatherIcon(String iconName, int size) {
        return getWeatherIcon(iconName, size);
    }

    public Bitmap getSquareWeatherIcon(String iconName, int size, int flag) {
        return getWeatherIcon(iconName, size);
    }

    public Bitmap getIndicatorIcon(String name, int width, int height) {
        return getBitmap(mIconsDirectory, name, width, height);
    }

    /**
     * A picture scaled to width x height; a side of 0 follows the other one in proportion. Null
     * when there is no such picture.
     */
    public Bitmap getBitmap(String directory, String name, int width, int height) {
        Bitmap picture = decodeAsset(directory, name);
        if (picture == null) {
            return null;
        }
        if (width <= 0 && height <= 0) {
            return picture;
        }
        if (height <= 0) {
            height = Math.max(1, picture.getHeight() * width / picture.getWidth());
        } else if (width <= 0) {
            width = Math.max(1, picture.getWidth() * height / picture.getHeight());
        }
        return Bitmap.createScaledBitmap(picture, width, height, true);
    }

    /**
     * Deletes the composed icons, e.g. after an update brings new pictures.
     */
    public boolean clearImageDirectory(Context context) {
        boolean result = true;
        File[] files = context.getDir(IMAGE_DIRECTORY, Context.MODE_PRIVATE).listFiles();
        if (files != null) {
            for (File file : files) {
                result &= file.delete();
            }
        }
        return result;
    }

    private Bitmap decodeAsset(String directory, String name) {
        try (InputStream in = mContext.getAssets().open(directory + "/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
