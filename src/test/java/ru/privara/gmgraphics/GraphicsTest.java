/*
 * Robolectric tests in native graphics mode, so views and bitmaps really render and their pixels
 * can be compared. They check that GMImageCache composes weather icons from layers and stores them
 * in the app's images directory. They check that each GMListView subclass draws differently once
 * it has values, that GMPrecipitation rounds its labels up, and that GMSunProgress draws the same
 * whether its data came before or after layout.
 */
package ru.privara.gmgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ru.privara.gmgraphics.ui.GMGeomagnetic;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMIndicatorList;
import ru.privara.gmgraphics.ui.GMListView;
import ru.privara.gmgraphics.ui.GMPrecipitation;
import ru.privara.gmgraphics.ui.GMSunProgress;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmgraphics.ui.GMWeatherBitmapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void weatherIconIsComposedOfItsLayersAndCleared() {
        GMImageCache cache = GMImageCache.getInstance(mContext);
        // Both icons are requested at 48 px, so the same pixel positions can be compared between
        // them.
        Bitmap sun = cache.getWeatherIcon("d", 48);
        Bitmap sunAndRain = cache.getWeatherIcon("d.r3", 48);
        assertEquals(48, sunAndRain.getWidth());
        assertEquals(48, sunAndRain.getHeight());
        // the sun layer stays, the rain layer is drawn at the bottom
        assertEquals(sun.getPixel(16, 16), sunAndRain.getPixel(16, 16));
        // Point 24, 42 lies near the bottom centre of a 48 px icon: clear in the one-layer icon,
        // painted in the two-layer one.
        assertEquals(Color.TRANSPARENT, sun.getPixel(24, 42));
        assertNotEquals(Color.TRANSPARENT, sunAndRain.getPixel(24, 42));
        // an unknown name shows the no-data icon
        assertNotEquals(Color.TRANSPARENT, cache.getWeatherIcon("unknown", 48).getPixel(24, 24));

        // The requests above left files in the images directory, and clearing must remove every
        // one of them.
        assertTrue(mContext.getDir("images", Context.MODE_PRIVATE).list().length >= 2);
        assertTrue(cache.clearImageDirectory(mContext));
        assertEquals(0, mContext.getDir("images", Context.MODE_PRIVATE).list().length);
    }

    private static Bitmap draw(View view) {
        // UNSPECIFIED lets each view pick its own size from its content and settings.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // At least 1 by 1, so a view that measures to zero still gets laid out.
        view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
        // Every view is drawn on a fixed 300 by 200 canvas, so two bitmaps of the same view type
        // can be compared with sameAs.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertDrawsValues(GMListView empty, GMListView filled) {
        // Both get the same min width, so any difference between the bitmaps can only come from
        // the values.
        empty.setMinWidth(300);
        filled.setMinWidth(300);
        assertTrue("nothing drawn by " + filled.getClass().getSimpleName(), !draw(filled).sameAs(draw(empty)));
    }

    @Test
    public void eachViewDrawsItsValues() {
        // Each view is built twice: once left empty as the baseline, and once given values.
        ArrayList<Float> temps = new ArrayList<>(Arrays.asList(-5f, 0f, 7f));
        GMHistogram histogram = new GMHistogram(mContext, null);
        histogram.setValues(temps, new ArrayList<>(Arrays.asList(-9f, -4f, 1f)), 1);
        assertDrawsValues(new GMHistogram(mContext, null), histogram);

        GMIndicatorList wind = new GMIndicatorList(mContext, null);
        wind.setValues(new ArrayList<>(Arrays.asList(new GMIndicatorList.IndicatorValue(5, 90, "E", 1f),
                new GMIndicatorList.IndicatorValue(0, 0, "calm", 1f))));
        assertDrawsValues(new GMIndicatorList(mContext, null), wind);

        GMTimeList times = new GMTimeList(mContext, null);
        times.setValues(new ArrayList<>(Arrays.asList(new Date(0), new Date(3 * 3600000L))), true);
        assertDrawsValues(new GMTimeList(mContext, null), times);

        GMWeatherBitmapView icons = new GMWeatherBitmapView(mContext, null);
        icons.setValues(new ArrayList<>(Arrays.asList("d.c1", "n.c4.s2")));
        assertDrawsValues(new GMWeatherBitmapView(mContext, null), icons);

        GMGeomagnetic geomagnetic = new GMGeomagnetic(mContext, null);
        geomagnetic.setValues(new ArrayList<>(Arrays.asList(2, 5)));
        assertDrawsValues(new GMGeomagnetic(mContext, null), geomagnetic);

        GMPrecipitation precipitation = new GMPrecipitation(mContext, null);
        precipitation.setValues(new ArrayList<>(Arrays.asList(0.0, 4.2)), GMPrecipitation.UNIT_MM);
        assertDrawsValues(new GMPrecipitation(mContext, null), precipitation);
    }

    @Test
    public void precipitationIsRoundedUpToItsStepAndTheSunArcFollowsLateData() {
        final ArrayList<String> texts = new ArrayList<>();
        // A Canvas that records each drawText string instead of painting it, so the labels can be
        // compared as text.
        Canvas recorder = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        GMPrecipitation millimetres = new GMPrecipitation(mContext, null);
        millimetres.setValues(new ArrayList<>(Arrays.asList(0.7, 1.04)), GMPrecipitation.UNIT_MM);
        GMPrecipitation inches = new GMPrecipitation(mContext, null);
        inches.setValues(new ArrayList<>(Arrays.asList(0.07, 0.123)), GMPrecipitation.UNIT_INCH);
        for (GMPrecipitation view : Arrays.asList(millimetres, inches)) {
            view.setMinWidth(300);
            // The first draw measures and lays out the view. The second, on the recorder, collects
            // its labels in drawing order.
            draw(view);
            view.draw(recorder);
        }
        // Labels round up to the unit's step. 1.04 mm becomes 1.1 with a 0.1 step, and 0.123 in
        // becomes 0.13 with a 0.01 step, while 0.7 and 0.07 already sit on their steps.
        assertEquals(Arrays.asList("0.7", "1.1", "0.07", "0.13"), texts);

        // the data arrives after the first layout, as on the details screen
        GMSunProgress late = new GMSunProgress(mContext, null);
        GMSunProgress early = new GMSunProgress(mContext, null);
        early.setInfo(0.5f, GMSunProgress.SHOW_MODE_DAY, 12, "°C");
        // Both views get the same 300 px width and their own measured height, before late has any
        // data.
        for (GMSunProgress view : Arrays.asList(late, early)) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 300, view.getMeasuredHeight());
        }
        late.setInfo(0.5f, GMSunProgress.SHOW_MODE_DAY, 12, "°C");
        // Giving data after layout must ask for a new layout.
        assertTrue(late.isLayoutRequested());
        Bitmap lateDrawn = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        late.draw(new Canvas(lateDrawn));
        Bitmap earlyDrawn = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        early.draw(new Canvas(earlyDrawn));
        // Even drawn without that new layout, the late view must match the early one pixel for
        // pixel.
        assertTrue(lateDrawn.sameAs(earlyDrawn));
    }
}
