package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import ru.privara.gmgraphics.R;

/**
 * Предоставляет компонент для отображения показателей температуры в дневное и ночное время
 */
public class GMSunProgress extends View {

    /** Значение прогресса при отсутствии данных */
    public static final int INVALID_PROGRESS = -1;

    private static final String LOG_TAG = "GMGrafics.GMSunProgress";

    /** Эмблема отсутствия данных (знак тире) */
    private static final String NO_DATA_TEMPERATURE = "—";

    /** Режим отображения - день */
    public static final int SHOW_MODE_DAY = 1;
    /** Режим отображения - ночь */
    public static final int SHOW_MODE_NIGHT = 2;
    /** Режим отображения - полярная ночь */
    public static final int SHOW_MODE_POLAR_NIGHT = 3;
    /** Режим отображения - полярный день */
    public static final int SHOW_MODE_POLAR_DAY = 4;


    /** Цвет обычной линии */
    private final int DEFAULT_LINE_COLOR = 0xffffffff;
    /** Размер штриха пунктирной линии */
    private final int DEFAULT_DASH_SIZE = 15;
    /** Ширина линии */
    private final int DEFAULT_LINE_WIDTH = 2;
    /** Размер шрифта значения */
    private final int DEFAULT_VALUE_TEXT_SIZE = 80;
    /** Размер шрифта единтц измерения */
    private final int DEFAULT_UNIT_TEXT_SIZE = 30;
    /** Цвет значения */
    private final int DEFAULT_VALUE_COLOR = 0xffffffff;
    /** Цвет единиц измерения */
    private final int DEFAULT_UNIT_COLOR = 0xffffffff;
    /** Расстояние содержимого до верха компонента */
    private final int DEFAULT_TEXT_PADDING = 0;

    /** Расстояние между значение и единицами измерения */
    private final int DEFAULT_TEXT_UNIT_PADDING_TOP = 0;
    /** Коэффициент первичной высоты дуги */
    private final float ARC_HEIGHT_KOEF = 0.4f;

    /** Величина разрыва между солнцем и линиями (в градусах) */
    private float mGapAngle = 5;

    /** Процент прогрессивной полоски */
    private float mProgress = INVALID_PROGRESS;
    /** Угол прогрессивной полоски */
    private float mProgressAngle;
    /** Режим отображения */
    private int mShowMode = SHOW_MODE_DAY;

    /** Знак температуры */
    private String mSing = "+";

    /** Значение температуры */
    private String mValue = "40";

    /** Единицы измерения */
    private String mUnit = "°C";


    /** Ширина элемента */
    private float mWidth;
    /** Основная высота элемента */
    private float mHeight;
    /** Первичная высота дуги */
    private float mArcHeight;
    /** Размер иконки солнца */
    private int mSunSize;

    /** Фактическая ширина дуги (для расчетов) */
    private float mArcViewWidth;
    /** Радиус */
    private float mRadius;
    /** Прямоугольник дуги */
    private RectF mRect;

    /** Угол начальной точки */
    private float mBeginAngle;
    /** Угол конечной точки */
    private float mEndAngle;

    /** Позиция литеры значения */
    private float mValueTextY;
    /** Позиция литеры единиц измерения */
    private float mUnitTextY;
    /** Позиция литеры знака */
    private float mSignTextY;

    /** Кисть сплошной линии */
    private Paint mSolidLine;
    /** Кисть пунктирной линии */
    private Paint mDashLine;
    /** Кисть значения */
    private Paint mValueStyle;
    /** Кисть единиц измерения */
    private Paint mUnitStyle;
    /** Кисть знака */
    private Paint mSignStyle;

    /** Изображение солнца (день) */
    private Bitmap btmSunDay;
    /** Изображение солнца (ночь) */
    private Bitmap btmSunNight;

    /** атрибут цвета сплошной линии */
    private int mAtrSolidLineColor = DEFAULT_LINE_COLOR;
    /** атрибут цвета пунктирной линии */
    private int mAtrDashLineColor = DEFAULT_LINE_COLOR;
    /** атрибут размера штриха пунктирной линии */
    private int mAtrDashSolidLine = DEFAULT_DASH_SIZE;
    /** атрибут размера интервала пунктирной линии */
    private int mAtrDashSpaceSize = DEFAULT_DASH_SIZE;
    /** атрибут ширины линии (дуги) */
    private int mAtrLineWidth = DEFAULT_LINE_WIDTH;
    /** атрибут размера шрифта значения */
    private int mAtrValueTextSize = DEFAULT_VALUE_TEXT_SIZE;
    /** атрибут размера шрифта единицы измерения */
    private int mAtrUnitTextSize = DEFAULT_UNIT_TEXT_SIZE;
    /** атрибут цвета текста значения */
    private int mAtrValueTextColor = DEFAULT_VALUE_COLOR;
    /** атрибут цвета текста единиц измерения */
    private int mAtrUnitTextColor = DEFAULT_UNIT_COLOR;
    /** атрибут размера шрифта знака */
    private int mAtrSignTextSize = DEFAULT_VALUE_TEXT_SIZE;
    /** атрибут дополнительного расстояния до текста в дневнем режиме */
    private int mAtrTextPaddingDay = DEFAULT_TEXT_PADDING;
    /** атрибут дополнительного расстояния до текста в ночном режиме */
    private int mAtrTextPaddingNight = DEFAULT_TEXT_PADDING;
    /** атрибут расстояния между значением и единицами изменения */
    private int mAtrTextUnitPaddingTop = DEFAULT_TEXT_UNIT_PADDING_TOP;


    /**
     * Конструктор
     * @param context контекст
     */
    public GMSunProgress(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Конструктор с атрибутами
     * @param context контекст
     * @param attrs атрибуты
     */
    public GMSunProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * Конструктор с атрибутами и стилем
     * @param context контекст
     * @param attrs атрибуты
     * @param defStyle стиль
     */
    public GMSunProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Инициирует атрибуты типографики
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Attribute values are copied into fields before recycle, because the TypedArray can't be
        // read after it.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMSunProgress, defStyle, 0
        );

        mAtrSolidLineColor = a.getInteger(R.styleable.GMSunProgress_solidLineColor, DEFAULT_LINE_COLOR);
        mAtrDashLineColor = a.getInteger(R.styleable.GMSunProgress_dashLineColor, DEFAULT_LINE_COLOR);

        mAtrDashSolidLine = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSolidSize, DEFAULT_DASH_SIZE);
        mAtrDashSpaceSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_dashSpaceSize, DEFAULT_DASH_SIZE);

        mAtrLineWidth = a.getDimensionPixelSize(R.styleable.GMSunProgress_lineWidth, DEFAULT_LINE_WIDTH);

        mAtrValueTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_valueTextSize, DEFAULT_VALUE_TEXT_SIZE);
        mAtrValueTextColor = a.getInteger(R.styleable.GMSunProgress_valueTextColor, DEFAULT_VALUE_COLOR);

        mAtrUnitTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_unitTextSize, DEFAULT_UNIT_TEXT_SIZE);
        mAtrUnitTextColor = a.getInteger(R.styleable.GMSunProgress_unitTextColor, DEFAULT_UNIT_COLOR);

        mAtrSignTextSize = a.getDimensionPixelSize(R.styleable.GMSunProgress_signTextSize, DEFAULT_VALUE_TEXT_SIZE);

        mAtrTextPaddingDay = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingDay, DEFAULT_TEXT_PADDING);
        mAtrTextPaddingNight = a.getDimensionPixelSize(R.styleable.GMSunProgress_textPaddingNight, DEFAULT_TEXT_PADDING);
        mAtrTextUnitPaddingTop = a.getDimensionPixelSize(R.styleable.GMSunProgress_textUnitPaddingTop, DEFAULT_TEXT_UNIT_PADDING_TOP);

        a.recycle();

        // сплошная линия
        mSolidLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSolidLine.setColor(mAtrSolidLineColor);
        mSolidLine.setStrokeWidth(mAtrLineWidth);
        mSolidLine.setStyle(Paint.Style.STROKE);
        mSolidLine.setShadowLayer(7, 0, 1, Color.argb(64, 0, 0, 0));

        // пунктирная линия
        mDashLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashLine.setColor(mAtrDashLineColor);
        mDashLine.setStrokeWidth(mAtrLineWidth);
        mDashLine.setStyle(Paint.Style.STROKE);
        mDashLine.setPathEffect(new DashPathEffect(new float[]{mAtrDashSolidLine, mAtrDashSpaceSize}, 0));
        mDashLine.setShadowLayer(7, 0, 1, Color.argb(64, 0, 0, 0));

        // основное значение
        mValueStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValueStyle.setTextSize(mAtrValueTextSize);
        mValueStyle.setColor(mAtrValueTextColor);
        mValueStyle.setTextAlign(Paint.Align.LEFT);
        mValueStyle.setStyle(Paint.Style.STROKE);
        mValueStyle.setShadowLayer(10, 0, 1, Color.argb(51, 0, 0, 0));

        // знак
        mSignStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSignStyle.setTextSize(mAtrSignTextSize);
        mSignStyle.setColor(mAtrValueTextColor);
        mSignStyle.setTextAlign(Paint.Align.LEFT);
        mSignStyle.setStyle(Paint.Style.STROKE);
        mSignStyle.setShadowLayer(10, 0, 1, Color.argb(51, 0, 0, 0));

        // единицы измерения
        mUnitStyle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitStyle.setTextSize(mAtrUnitTextSize);
        mUnitStyle.setColor(mAtrUnitTextColor);
        mUnitStyle.setTextAlign(Paint.Align.LEFT);
        mUnitStyle.setStyle(Paint.Style.STROKE);
        mUnitStyle.setShadowLayer(7, 0, 1, Color.argb(64, 0, 0, 0));

        // If the font assets fail to load, the error is swallowed and the paints keep the default
        // typeface.
        try {
            // только для API >= 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_direcoty) + getResources().getString(R.string.font_roboto_thin));
                mValueStyle.setTypeface(tf);
                mSignStyle.setTypeface(tf);
                Typeface tf1 = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_direcoty) + getResources().getString(R.string.font_roboto_light));
                mUnitStyle.setTypeface(tf1);
            }
        } catch (Exception e) {
        }

        btmSunDay = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_day);
        btmSunNight = BitmapFactory.decodeResource(getResources(), R.drawable.sun_icon_night);
    }


    /**
     * Вызывается при измерении элемента
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent spec, but calculateViewParam replaces the measured
        // height with one derived from text and icon size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        calculateViewParam();
    }

    /**
     * Вызывается при отрисовке эдемента
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mProgress starts as INVALID_PROGRESS, so a view without data draws only a centered dash,
        // with its baseline at mHeight.
        if (mProgress == INVALID_PROGRESS) {
            // отключаем прорисовку

            mValueStyle.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEMPERATURE, mWidth / 2, mHeight, mValueStyle);

            return;
        }else{
            // The value paint must go back to LEFT alignment, because the no-data branch leaves it
            // CENTER and the layout below assumes left-aligned text.
            mValueStyle.setTextAlign(Paint.Align.LEFT);
        }

        // добавляем или вычитаем размер картинки (делаем просвет до этой величины)
        int directFactor = mShowMode == SHOW_MODE_DAY ? -1 : 1;
        float progressAngle = mProgressAngle + mGapAngle * directFactor / 2;

        // ставим заглушку если это закат / восход
        if ((mShowMode == SHOW_MODE_DAY) && (mBeginAngle + progressAngle < mBeginAngle)){
            progressAngle = 0;
        }else if (mShowMode == SHOW_MODE_NIGHT){
            if (mBeginAngle + progressAngle > mBeginAngle)
                progressAngle = 0;
        }

        // закрашиваем областть от начала до прогрессивного угла
        canvas.drawArc(mRect, mBeginAngle, progressAngle, false, mSolidLine);

        // The dashed part starts half a gap past the sun and is drawn only while that start has
        // not passed the end angle.
        if (((mShowMode == SHOW_MODE_DAY) && (mBeginAngle + mProgressAngle - mGapAngle * directFactor / 2 < mEndAngle))
                || ((mShowMode == SHOW_MODE_NIGHT) && (mBeginAngle + mProgressAngle - mGapAngle * directFactor / 2 > mEndAngle))) {
            // закрашиваем пунктиром оставшуюся область
            canvas.drawArc(mRect,  mBeginAngle + mProgressAngle - mGapAngle * directFactor / 2, mEndAngle - (mBeginAngle + mProgressAngle - mGapAngle * directFactor / 2), false, mDashLine);
        }

        // иконка солнца
        switch (mShowMode) {
            case SHOW_MODE_DAY:
                canvas.drawBitmap(btmSunDay, getProgressX() - mSunSize / 2, getProgressY() - mSunSize / 2, null);
                break;
            case SHOW_MODE_NIGHT:
                canvas.drawBitmap(btmSunNight, getProgressX() - mSunSize / 2, getProgressY() - mSunSize / 2, null);
                break;
            default:
                break;
        }

        // знак "+" не выводится для значений в фаренгейтах
        if(mUnit.contains("F") && mSing.compareTo("+")==0){
            mSing = "";
        }
        // добавляем текст по середине приподняв его на расстояние до дуги
        float w = mValueStyle.measureText(mValue);
        float ws = mSignStyle.measureText(mSing);
        // The value is centered, the sign sits just left of it and the unit just right. For
        // example, mWidth 300, w 80 and ws 20 give k = 150 - 40 - 20 = 90.
        float k = (mWidth / 2) - (w / 2) - ws;

        canvas.drawText(mSing, k, mSignTextY, mSignStyle);
        canvas.drawText(mValue, k + ws, mValueTextY, mValueStyle);
        canvas.drawText(mUnit, k + ws + w, mUnitTextY, mUnitStyle);
    }

    /**
     * Устанавливает значение прогресса
     */
    public void setInfo(float progress, int showMode, int temperature, String unit) {

        boolean validityChanged = (mProgress == INVALID_PROGRESS) != (progress == INVALID_PROGRESS);
        mProgress = progress;
        mSing = "";
        if (temperature < 0){
            mSing = "\u2212";
        }  else if (temperature > 0){
            mSing = "+";
        }

        mValue = String.valueOf(Math.abs(temperature));
        mUnit = unit;

        // A mode change flips the arc orientation and text positions, and a change between data and
        // no data moves the texts and the arc, so the whole layout and height are recomputed.
        // Otherwise only the sun angle changes.
        if (mShowMode != showMode || validityChanged){
            mShowMode = showMode;
            calculateViewParam();
            requestLayout();
        } else {
            mProgressAngle = calculateProgressAngle();
        }

        invalidate();
    }

    /**
     * Рассчитывает основные параметры элемента
     */
    private void calculateViewParam(){

        float textHeight = getTextHeight(mValueStyle);

        // рассчитываем аьрибуты дуги
        mArcHeight = Math.round(ARC_HEIGHT_KOEF * textHeight);


        if (mProgress == INVALID_PROGRESS){
            mHeight = mArcHeight + textHeight;
        } else{
            // итоговая высота равна сумме высоты дуги и высоты текста и доп расстояния
            if (mShowMode == SHOW_MODE_DAY) {
                mHeight = mArcHeight + textHeight + mAtrTextPaddingDay;
            }else if (mShowMode == SHOW_MODE_NIGHT) {
                mHeight = mArcHeight + textHeight + mAtrTextPaddingNight;
            }else{
                mHeight = mArcHeight + textHeight + mAtrTextPaddingNight;
            }
        }

        // Before the first measure the width is 0, and the angles, radius and rect stay unset
        // until a later call.
        if (mWidth == 0 || mHeight == 0){
            return;
        }

        Drawable sunDrawable = getResources().getDrawable(R.drawable.sun_icon_day);
        if (sunDrawable != null) {
            mSunSize = sunDrawable.getIntrinsicWidth();
        } else {
            mSunSize = 0;
        }

        // фактическая ширина дуги (с учетом размера иконки)
        mArcViewWidth = mWidth - mSunSize;

        // рассчитываем центральный угол
        float centerAngle = calculateCenterAngle();

        // рассчитываем радиус
        mRadius = calculateRadius();

        // рассчитываем величину разрыва ( + 50%, чтоб освободить доп место между иконкой и концом дуги)
        mGapAngle = calculateGapAngle() * 1.5f;

        // начальная и конечная точки дуги
        mBeginAngle = mShowMode == SHOW_MODE_DAY ? 270 - centerAngle / 2 : 90 + centerAngle / 2;

        mEndAngle = mShowMode == SHOW_MODE_DAY ? 270 + centerAngle / 2 : 90 - centerAngle / 2;

        // рассчитываем текущий угол
        mProgressAngle = calculateProgressAngle();

        // основной прямоугольник
        if (mShowMode == SHOW_MODE_DAY && mProgress != INVALID_PROGRESS){
            mValueTextY = mArcHeight + textHeight + mSunSize/2.0f + mAtrTextPaddingDay;
            mUnitTextY = mArcHeight + getTextHeight(mUnitStyle) + mSunSize/2.0f + mAtrTextPaddingDay + mAtrTextUnitPaddingTop;
            mSignTextY = mArcHeight + (textHeight - getTextHeight(mSignStyle))/2 + getTextHeight(mSignStyle) + mSunSize/2.0f + mAtrTextPaddingDay;
            // The arc's top sits at half the icon size, so an icon at the apex is not clipped.
            mRect = new RectF(mWidth /2 - mRadius, mSunSize /2.0f, mWidth /2 + mRadius, 2*mRadius + mSunSize/2.0f);
        }else if (mShowMode == SHOW_MODE_NIGHT && mProgress != INVALID_PROGRESS){

            mValueTextY = textHeight;
            mUnitTextY = getTextHeight(mUnitStyle) + mAtrTextUnitPaddingTop;
            mSignTextY = (textHeight - getTextHeight(mSignStyle))/2 + getTextHeight(mSignStyle);
            // The rect is placed so that the arc's lowest point lies at the bottom of the text
            // block plus the night padding.
            mRect = new RectF(mWidth /2 - mRadius, mArcHeight - 2 * mRadius + textHeight + mAtrTextPaddingNight, mWidth /2 + mRadius, mArcHeight + textHeight + mAtrTextPaddingNight);
        }else{
            mValueTextY = mArcHeight/2 + textHeight;
            mUnitTextY = getTextHeight(mUnitStyle) + mArcHeight/2;
            mSignTextY = (textHeight - getTextHeight(mSignStyle))/2 + getTextHeight(mSignStyle) + mArcHeight/2;
            mRect = new RectF(0, 0 , 0, 0);
        }
        // This reserves room for half an icon above and below the arc.
        mHeight += mSunSize;

        setMeasuredDimension((int)mWidth, (int)(mHeight));
    }

    /**
     * Рассчитывает текущий угол
     */
    private float calculateProgressAngle(){

        // The result is positive in day mode and negative in night mode, since the end angle is
        // larger than the begin angle only for day.
        return (mEndAngle - mBeginAngle) * mProgress;
    }

    /**
     * Рассчитывает координату Х точки отложения
     */
    private float getProgressX(){
        double cx = mRect.centerX();
        double angle = degreesToRadians(mBeginAngle + mProgressAngle);
        // This uses the same clockwise, y-down convention as drawArc, so the icon lands on the
        // drawn arc.
        double x = cx + mRadius * Math.cos(angle);
        return (float)x;
    }

    /**
     * Рассчитывает координату Y точки отложения
     */
    private float getProgressY(){
        double cy = mRect.centerY();
        double angle = degreesToRadians(mBeginAngle + mProgressAngle);
        double y = cy + mRadius * Math.sin(angle);
        return (float)y;
    }


    /**
     * Рассчитывает радиус дуги по известной высоте
     */
    private float calculateRadius(){
        // This is the circle through a chord of width W with a bulge of height h: r = h/2 +
        // W²/(8h). For example, h 40 and W 200 give 20 + 40000/320 = 145.
        return mArcHeight / 2 + mArcViewWidth * mArcViewWidth /(8 * mArcHeight);
    }

    /**
     * Рассчитывает центральный угол
     */
    private float calculateCenterAngle(){

        // The central angle is 4·atan(2h/W). Here only half of that is taken, and radiansToDegrees
        // doubles it. For example, h 40 and W 200 give 4·atan(0.4) ≈ 87.2°.
        float angle = (float) (2.0f * Math.atan((mArcHeight * 2) / (mArcViewWidth )));

        return radiansToDegrees(angle);
    }

    /**
     * Рассчитывает величину угла разрыва
     */
    private float calculateGapAngle(){

        if (mRadius == 0) return 0;

        // After doubling, this gives the angle subtended by a chord one icon wide. For example, an
        // icon of 40 and a radius of 145 give about 15.9°, and the caller scales that to about
        // 23.8°.
        float d = mSunSize /(2.0f * mRadius);
        return radiansToDegrees((float)Math.asin(d));
    }
    /**
     * Переводит угол из радиан в градусы с удвоением
     */
    private float radiansToDegrees(float angle){
        // This multiplies by 360/π instead of 180/π, so every result is twice the converted angle,
        // and both callers depend on that.
        return (float)(angle * 360 / Math.PI);
    }
    /**
     * Переводит угол из градусов в радианы
     */
    private float degreesToRadians(float angle){
        return (float)(angle * Math.PI / 180);
    }

    /**
     * Рассчитывает расстояние до базовой линии
     */
    private float getTextHeight(Paint paint) {

        Rect bounds = new Rect();
        // The height above the baseline is always taken from "40", so the layout doesn't shift as
        // the shown value changes.
        paint.getTextBounds("40", 0, "40".length(), bounds);

        return Math.abs(bounds.top);
    }

}
