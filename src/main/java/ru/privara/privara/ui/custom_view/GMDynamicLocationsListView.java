package ru.privara.privara.ui.custom_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.privara.PrivaraApplication;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * ListView whose rows are reordered by long press and drag. A bitmap of the row floats over the
 * list while the real row is hidden. Moving past half the row spacing into a neighbour swaps both
 * rows in locations and in the adapter, and dragging at an edge scrolls the list.
 */
public class GMDynamicLocationsListView extends ListView {

    private final int scrollEdgeDp = 15;
    private final int animationDuration = 150;
    private final int scrollStepDp = 15;
    private final float shadowWidthDp = 1.5f;

    /**
     * Interpolates the drawable's "bounds" during the settle animation in finishDrag.
     */
    private static final TypeEvaluator rectEvaluator = new BoundsEvaluator();

    /**
     * Must stay in the adapter's order, because swapWithNeighbor swaps entries here at the same
     * positions it moves in the adapter.
     */
    public ArrayList locations;

    private int touchY=-1; // координаты точки касания
    int downY=-1;
    int downX=-1;
    /**
     * The image top is originalBounds.top + dragOffset + (touchY - downY). Each swap resets downY
     * to touchY and adds the finger travel here. Example: start top 200, swap after 60px gives
     * dragOffset 60; 10px more puts the top at 270.
     */
    int dragOffset = 0; // смещение, накопленное при перестановках элементов
    boolean isDragging = false; // находимся ли мы в режиме перетаскивания
    boolean needsAutoScroll = false; // нужно ли запускать AutoScroll
    private int scrollStep = 0; // количество пикселей на которое список будет перемещен


    private final int unsetPosition = -1; // значение по умолчанию для позиции
    /**
     * These hold adapter item ids, not positions; unsetPosition marks none.
     */
    long aboveItemId = -1;   // позиция выше перетаскиваемого эумента
    long draggedItemId = -1; // позиция перетаскиваемого элемента
    long belowItemId = -1;   // позиция ниже перетаскиваемого элемента

    private int itemSpacing;

    // используемые элементы перетаскивания
    BitmapDrawable dragDrawable; // изображение перетаскиваемого элемента
    Rect originalBounds; // хранит исходные границы элемента
    Rect dragBounds; // текущие границы
    float shadowWidth; // толщина границы в пикселях

    private final int unsetPointer = -1; // значение по умолчанию для указателя
    private int activePointerId = unsetPointer; // идентификатор активного указателя

    // animation stuff
    boolean endPending = false; // ожидаем ли мы окончания одной или нескольких анимаций
    /**
     * Counts running swap and settle animations. While it is non-zero, finishDrag sets endPending
     * and waits, and the last swap animation to end calls finishDrag again.
     */
    int activeAnimations = 0; // расчитываем количество текущих активных анимаций



    public GMDynamicLocationsListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        init(context);
    }

    public GMDynamicLocationsListView(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    public GMDynamicLocationsListView(Context context){
        super(context);
        init(context);

    }

    /**
     * @param event Событие, для которого ведется отслеживание
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The mask strips the pointer index so ACTION_POINTER_UP from a second finger is matched.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a DOWN has recorded the pointer to follow.
                if (activePointerId == unsetPointer)
                    break;

                // Looked up by pointer id, because pointer indices shift when other fingers go
                // down or up.
                touchY = (int) event.getY(event.findPointerIndex(activePointerId));
                int yDiff = touchY - downY;

                // если мы клацнули на элемент, идет процесс перемещения
                if (isDragging) {
                    // меняем границы прямоугольника в соответствии с пальцем
                    dragBounds.offsetTo(originalBounds.left, (originalBounds.top + dragOffset + yDiff));
                    // для обновления отображения прямоугольника
                    dragDrawable.setBounds(dragBounds);

                    // вызываем ininvalid чтоб избежать артефактов прорисовки
                    invalidate();

                    // проверяем смену позиций перетпскиваемого элемента
                    swapWithNeighbor();

                    // при необходимости запускаем AutoScroll
                    needsAutoScroll = false; // сбрасываем флаг
                    autoScroll();

                    // Returns before super.onTouchEvent, so the list does not scroll with the
                    // finger during a drag.
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only lifting the tracked finger ends the drag; other fingers are ignored.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                // если появился альтернативный указатель касания (например пользователь убрал один, но другой пальцем продолжает касаться), то останавливаем процесс переноса элемента
                if (pointerId == activePointerId)
                    finishDrag();
                break;
            case MotionEvent.ACTION_UP:
                // останавливаем процесс переноса элемента
                finishDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // если произошел ошибочный тап
                cancelDrag();
                break;
        }
        // Non-drag events still reach ListView, so taps, flings and the long press that starts a
        // drag keep working.
        return super.onTouchEvent(event);
    }

    private void init(Context context) {
        // listeners
        setOnItemLongClickListener(longClickListener);
        setOnScrollListener(scrollListener);

        // Конвертируем в DPI
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        scrollStep = (int) (scrollStepDp * metrics.density);
        // Shadow width in pixels, e.g. 1.5dp at density 2.0 gives 3px.
        shadowWidth = shadowWidthDp * metrics.density;

        // сбрасываем divider
        setDivider(null);

        PrivaraApplication privaraApplication = (PrivaraApplication)context.getApplicationContext();
        // The row spacing sets the swap threshold in swapWithNeighbor.
        itemSpacing = privaraApplication.locationItemHeight;
    }

    /**
     * Завершение перетаскивания
     */
    void finishDrag() {
        // stop tracking touches
        final View targetView = findViewByItemId(draggedItemId);

        // A release with no drag and no pending settle only resets state.
        if (!isDragging && !endPending) { // проверяем нужно ли сделать переход
            // если мы не перетаскиваем файл и не ждем окончания анимации перетаскивания то просто
            // отменяем этот процесс
            cancelDrag();
        } else { // сбрасываем флаг перетаскивания
            isDragging = false;
            endPending = false;
            needsAutoScroll = false;
            activePointerId = unsetPointer;

            // isDragging is already false here, so a later call finishes only through endPending.
            if (activeAnimations != 0) {     // если еще имеется анимация
                // то просто сообщаем о том, что мы находимся в режиме ожидания
                endPending = true;
            } else { // в противном случае перемещаем в конечную позицию
                // сбрасываем границы перемещаемой цели
                int left = originalBounds.left;
                // The hidden row's current top already reflects every swap, so the image settles
                // exactly onto it. A row scrolled off screen has no view, and the image settles
                // where it is.
                int top = (targetView != null) ? targetView.getTop() : dragBounds.top;

                // смещаемся используя новый прямоугольник
                dragBounds.offsetTo(left, top);

                // анимируем щадвигаем
                ObjectAnimator bounceAnimator = ObjectAnimator.ofObject(dragDrawable, "bounds", rectEvaluator, dragBounds);
                bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        GMDynamicLocationsListView.this.invalidate();
                    }
                });
                bounceAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Ids and the overlay are cleared only when the animation ends, so the
                        // image stays visible until it reaches the row.
                        activeAnimations--;

                        // элемент на месте: сбрасываем позиции и убираем изображение перетаскивания
                        aboveItemId = unsetPosition;
                        draggedItemId = unsetPosition;
                        belowItemId = unsetPosition;
                        if (targetView != null) {
                            targetView.setVisibility(View.VISIBLE);
                        }
                        dragDrawable = null;
                        invalidate();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        activeAnimations++;
                    }
                });
                bounceAnimator.start();
            }
        }
    }

    /**
     * Обновляем идентификаторы элементов выше и ниже указанного
     *
     * @param itemID идентификатор элемента, для которого ищутся соседи
     */
    void updateNeighbors(long itemID) {
        // Neighbours are read from the adapter one position above and below the row; the row must
        // be on screen for its position to be found.
        View itemView = findViewByItemId(itemID);
        int draggedIndex = itemView == null ? -1 : getPositionForView(itemView);
        GMLocationsAdapter adapter = (GMLocationsAdapter)getAdapter();
        aboveItemId = adapter.getItemId(draggedIndex - 1);
        belowItemId = adapter.getItemId(draggedIndex + 1);
    }

    /**
     * Отмена перетаскивания
     */
    private void cancelDrag() {
        // Unlike finishDrag, this snaps back without animation: the row reappears at once and the
        // overlay is dropped.
        View itemView = findViewByItemId(draggedItemId);
        if (isDragging) {
            // обнуляем значения позиций
            aboveItemId = unsetPosition;
            draggedItemId = unsetPosition;
            belowItemId = unsetPosition;

            // видимость; a row scrolled off screen has no view
            if (itemView != null) {
                itemView.setVisibility(View.VISIBLE);
            }

            // удаляем перетаскиваемую тень
            dragDrawable = null;
            // указываем на необходимость обновления экрана
            invalidate();
        }
        // сбрасываем границы перетаскивания
        isDragging = false;
        needsAutoScroll = false;
        activePointerId = unsetPointer;
    }

    /**
     * Самостоятельная прокрутка
     */
    void autoScroll() {
        Rect r = dragBounds;
        int scrollOffset = computeVerticalScrollOffset();
        int height = getHeight();
        int extent = computeVerticalScrollExtent();
        int range = computeVerticalScrollRange();

        // скроллим в случае необходимости и устанавливаем флаг AutoScroll
        int top = r.top;
        int rheight = r.height();
        // Scrolls up only while the image touches the top and the list is not at its start, and
        // down only while it touches the bottom and more content lies below. The flag keeps
        // onScroll calling this, since a still finger sends no move events.
        if (top <= 0 && scrollOffset > 0) {
            smoothScrollBy(-scrollStep, 0);
            needsAutoScroll = true;
        } else if (top + rheight >= height && scrollOffset + extent < range) {
            smoothScrollBy(scrollStep, 0);
            needsAutoScroll = true;
        } else {
            needsAutoScroll = false;
        }
    }

    /**
     * осуществляем поиск представления по itemID
     */
    public View findViewByItemId(long itemID) {
        int firstVisiblePosition = getFirstVisiblePosition();
        GMLocationsAdapter adapter =(GMLocationsAdapter)getAdapter();

        // Only visible children are searched, so an item scrolled off screen gives null; callers
        // treat null as no neighbour.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemID)
                return v;
        }
        return null;
    }


    /*находим длительные нажатия на список и опрашиваем эти позиции*/
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView,
                                       View view,
                                       int position,
                                       long id) {
            // в случае длительного нажатия инициализируем перемещение
            dragOffset = 0;
            draggedItemId = id;

            // получаем изображение вызываемого элемента и устанавливаем границы перетаскивания
            dragDrawable = createDragDrawable(view);
            // createDragDrawable must run first, because it creates dragBounds.
            dragDrawable.setBounds(dragBounds);
            // Hides the real row so that only the floating image shows.
            view.setVisibility(View.INVISIBLE);

            isDragging = true;

            // инициализируем соседей
            updateNeighbors(id);

            // для обновления the display
            invalidate();

            // Consumes the long press so no item click follows.
            return true;
        }
    };

    /**
     * Создает изображение элемента с тенями сверху и снизу и запоминает его границы
     */
    private BitmapDrawable createDragDrawable(View itemView) {
        int width = itemView.getWidth();
        int height = itemView.getHeight();
        int top = itemView.getTop();
        int left = itemView.getLeft();

        // The lines sit just outside the bitmap, and their shadows, offset inward by shadowWidth,
        // draw the top and bottom edges.
        Bitmap bitmap = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(bitmap));

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shadowWidth);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        // тени рисуются только программно
        if (Build.VERSION.SDK_INT >= 11) {
            // Paint shadow layers on lines render only in software, so the list's layer is
            // switched to software from API 11.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        paint.setShadowLayer(shadowWidth, 0.0F, shadowWidth, Color.GRAY);
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
        canvas.drawLine(0.0F, -shadowWidth, bitmap.getWidth(), -shadowWidth, paint);
        paint.setShadowLayer(shadowWidth, 0.0F, -shadowWidth, Color.GRAY);
        canvas.drawLine(0.0F, bitmap.getHeight() + shadowWidth, bitmap.getWidth(), bitmap.getHeight() + shadowWidth, paint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // The row's on-screen rect at drag start; every later drag position is computed from it.
        originalBounds = new Rect(left, top, left + width, top + height);
        dragBounds = new Rect(originalBounds);
        return drawable;
    }


    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // продолжаем AutoScroll в случае необходимости
            if (isDragging && needsAutoScroll)
                autoScroll();
        }
    };

    /*Отрисовка диалогового окна для перемещиения*/
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the image floats above every row.
        super.dispatchDraw(canvas);

        // прорисовка изображения для drag
        if (dragDrawable != null)
            dragDrawable.draw(canvas);
    }

    /**
     * Обработчик перемещения элемента. проверяе не нужно ли переместить элемент. Если да - рисуем тень
     */
    void swapWithNeighbor() {

        boolean swapAbove, swapBelow;

        // смещение пальца от точки касания
        final int deltaY = touchY - downY;

        // получаем линию для прямоугольника
        int draggedTop = originalBounds.top + dragOffset + deltaY;

        // получаем ссылки на соседние вьюхи
        View below = findViewByItemId(belowItemId);
        View above = findViewByItemId(aboveItemId);
        View dragged = findViewByItemId(draggedItemId);

        // рассчитываем смещение
        swapBelow = (below != null && draggedTop > below.getTop() - itemSpacing / 2);
        // Swaps at half the row spacing. Example: spacing 100, below row top 300 swaps once the
        // dragged top passes 250; above row top 100 swaps below 150.
        swapAbove = (above != null && draggedTop < above.getTop() + itemSpacing / 2);

        // если элемент не дошел до соседей, то ничего не меняем; nor while the dragged row is
        // scrolled off screen, since its position is unknown
        if (dragged == null || (!swapAbove && !swapBelow)) {
            return;
        }

        // When both thresholds are met, the row below wins.
        final long swapId = swapBelow ? belowItemId : aboveItemId;
        View swapView = swapBelow ? below : above;
        int originalPosition = getPositionForView(dragged);


        // если мы указали на пустое место, чтоо то сделать не удастся
        // в противном случае нужно поменять местами представления
        if (swapView == null) {
            // Если элемент пустой, то просто время обновить позиции
            updateNeighbors(draggedItemId);
        }
        else {

            ArrayList locationsIDList = this.locations;
            int newPositionSwap = getPositionForView(swapView);

            // Swaps the same two positions in locations and in the adapter, keeping both in one
            // order.
            Object temp = locationsIDList.get(originalPosition);
            locationsIDList.set(originalPosition, locationsIDList.get(newPositionSwap));
            locationsIDList.set(newPositionSwap, temp);

            GMWeatherData gmWeatherData = (GMWeatherData)getAdapter().getItem(originalPosition);
            ((GMLocationsAdapter)getAdapter()).remove(gmWeatherData);
            ((GMLocationsAdapter)getAdapter()).insert(gmWeatherData , newPositionSwap);

            ((BaseAdapter)getAdapter()).notifyDataSetChanged();


            // обновляем координаты точки касания
            downY = touchY;

            // запоминаем положение элемента, с которым меняемся местами
            final int draggedNewTop = swapView.getTop();

            if(Build.VERSION.SDK_INT <= 19) {
                // меняем видимыми файлы
                dragged.setVisibility(View.VISIBLE);
                swapView.setVisibility(View.INVISIBLE);
            }

            // обновляем позиции
            updateNeighbors(draggedItemId);

            // The swapped row gets its new top only after the adapter change is laid out. The
            // animation therefore starts at the next pre-draw, shifted back to its old top and
            // moving to 0. Example: old top 300, new top 200 starts at translation 100.
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed at once so it runs for one frame only.
                    observer.removeOnPreDrawListener(this);

                    // учитываем смещение, на которое уже переместили элемент
                    dragOffset += deltaY;

                    // плавно переводим соседний элемент на его новое место
                    View switchView = findViewByItemId(swapId);
                    if (switchView != null) {
                        switchView.setTranslationY(draggedNewTop - switchView.getTop());
                        ObjectAnimator animator = ObjectAnimator.ofFloat(switchView, "translationY", 0);
                        animator.setDuration(animationDuration);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                activeAnimations++;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                activeAnimations--;
                                // если анимация закончилась и мы в режиме ожидания
                                if (endPending)
                                    finishDrag();
                            }
                        });
                        animator.start();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Must be the list whose order matches the adapter, because swaps reorder it in place.
     */
    public void setLocationsIDList(ArrayList locations){
        this.locations = locations;
    }

}
