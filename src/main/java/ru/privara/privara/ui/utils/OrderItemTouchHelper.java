/*
 * Lets the user reorder RecyclerView items by dragging them up or down, and swaps entries in the
 * list it was given so the data follows the screen. A held item is dimmed to alpha 0.8 and, from
 * Lollipop on, raised to elevation 8. clearView, and any draw pass that is not a drag, restore
 * alpha 1 and elevation 0. isDrawElevation lets onChildDrawOver set the elevation once per drag,
 * and getMovementFlags resets it.
 */
package ru.privara.privara.ui.utils;

import android.graphics.Canvas;
import android.os.Build;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.privara.gmlog.GMLog;

public class OrderItemTouchHelper extends ItemTouchHelper.Callback {
    private final String LOG_TAG = "OrderItemTouchHelper";
    /**
     * Must be the same list the adapter shows, because onMove swaps entries in it by adapter
     * position.
     */
    private final List<?> innerList;
    private boolean isDrawElevation = false;

    public OrderItemTouchHelper(List<?> array) {
        this.innerList = array;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(0.8f);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.itemView.setElevation(8);
        }
        isDrawElevation = false;

        // The swipe flags are 0, so swiping is off and onSwiped is left empty.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        final int fromPosition = viewHolder.getAdapterPosition();
        final int toPosition = target.getAdapterPosition();

        // The list is swapped before the adapter is notified, so the rebound views match the data.
        // Returning true tells ItemTouchHelper the move took place.
        Collections.swap(this.innerList, fromPosition, toPosition);
        recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        GMLog.send_i(LOG_TAG, "clearView");
        super.clearView(recyclerView, viewHolder);
        // Runs after super.clearView, so the item's alpha and elevation go back to their rest
        // values once the drag ends.
        setFirstState(viewHolder);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // The flag keeps the elevation from being set again on every frame of the same drag.
        if (!isDrawElevation && (actionState == ItemTouchHelper.ACTION_STATE_DRAG)) {
            GMLog.send_i(LOG_TAG, "onChildDrawOver");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.itemView.setElevation(8);
            }
            isDrawElevation = true;
        } else if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
            setFirstState(viewHolder);
        }
    }

    private void setFirstState(RecyclerView.ViewHolder viewHolder) {
        GMLog.send_i(LOG_TAG, "setFirstState");
        viewHolder.itemView.setAlpha(1.0f);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.itemView.setElevation(0);
        }
    }
}
