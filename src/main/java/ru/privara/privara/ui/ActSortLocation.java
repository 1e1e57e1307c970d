/*
 * Shows the favorite locations as a list the user reorders by dragging and edits through a per-row
 * popup menu. onCreate loads the stored favorite IDs into mFavoriteLocations, one list shared by
 * the adapter and the drag callback, so a drag reorders the same data the adapter shows. The drag
 * handle starts a drag on touch; the menu icon opens a popup that deletes the row or opens
 * ActRenameLocation. A deletion is written to preferences at once, but the new order is saved only
 * on home or back, by clearing the stored favorites and re-adding the IDs in list order. Rename
 * results come back through onActivityResult, which refreshes the matching row.
 */
package ru.privara.privara.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.ui.utils.DividerItemDecoration;
import ru.privara.privara.ui.utils.OrderItemTouchHelper;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class ActSortLocation extends AppCompatActivity {

    private static final String LOG_TAG = "Privara.ActSortLocation";

    /**
     * Request code that identifies rename results in onActivityResult.
     */
    private static final int REQUEST_RENAME_LOCATION = 0;

    /**
     * Backing list for the adapter, also handed to OrderItemTouchHelper; applyChange saves
     * favorites in this list's order.
     */
    private ArrayList<GMWeatherData> mFavoriteLocations;

    private RecyclerView rvSortList;

    /**
     * Cleared on home, back and before opening the rename screen so onPause skips the exit event;
     * onActivityResult sets it back.
     */
    private boolean isSendGAActionExit = true;

    private View.OnClickListener clShowPopupMenu;
    private View.OnTouchListener tlDragItem;
    /**
     * ID of the row whose popup is open, read later by the popup's click listener.
     */
    private int mPopupLocationID;

    private Bitmap mDragBitmap;
    private Bitmap mMenuBitmap;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Half the theme's preferred list item height in pixels, used for both icons and as the menu
     * icon's maximum height.
     */
    private int mBitmapSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sort_location);

        Toolbar toolbar = findViewById(R.id.tbSortLocation);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_act_sort_location));
        }

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        // For example, a 64dp item height at density 2.0 gives 128 px, which the next line halves
        // to 64.
        mBitmapSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        mBitmapSize = mBitmapSize / 2;
        // The view holder applies these bitmaps only when they are non-null.
        mDragBitmap = GMImageCache.getInstance(this).getBitmap(getString(R.string.icons_directory), "icon_drag", mBitmapSize, 0);
        mMenuBitmap = GMImageCache.getInstance(this).getBitmap(getString(R.string.icons_directory), "icon_menu_sort", mBitmapSize, 0);

        mFavoriteLocations = new ArrayList<>();
        // IDs without stored location info are skipped, and applyChange later rewrites favorites
        // from this list, so such IDs are dropped from the saved favorites.
        for(int i : PreferencesManager.getInstance().getFavoritesList()) {
            GMWeatherData wi = PreferencesManager.getInstance().getLocationInfo(i);
            if(wi != null)
                mFavoriteLocations.add(wi);
        }

        // One listener shared by all rows; the popup is posted so it opens after the click has
        // been handled, and the row is identified by the clicked view's tag.
        clShowPopupMenu = v -> v.post(() -> showPopupMenu(v));
        // ACTION_DOWN on a drag handle starts dragging the row that holds it; the handle's parent
        // is taken as the row view, so the handle must sit directly in the item root. Returning
        // true consumes every touch on the handle.
        tlDragItem = (v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                View view = (View) v.getParent();
                mItemTouchHelper.startDrag(rvSortList.getChildViewHolder(view));
            }
            return true;
        };

        rvSortList = findViewById(R.id.rvSortList);
        rvSortList.setHasFixedSize(true);
        rvSortList.addItemDecoration(new DividerItemDecoration(this));
        rvSortList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvSortList.setAdapter(new OrderAdapter());

        // Given the same list as the adapter, so drag moves change the order applyChange saves.
        OrderItemTouchHelper itemTouchHelper = new OrderItemTouchHelper(mFavoriteLocations);
        mItemTouchHelper = new ItemTouchHelper(itemTouchHelper);
        mItemTouchHelper.attachToRecyclerView(rvSortList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item also returns true and is treated as handled.
        if (id == android.R.id.home) {
            isSendGAActionExit = false;
            applyChange();
            finish();
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // Back saves the current order before the activity finishes, just as the home item does.
        applyChange();

        isSendGAActionExit = false;
        super.onBackPressed();
    }

    private void applyChange() {

        // RESULT_OK is reported on every save, whether or not anything changed.
        setResult(Activity.RESULT_OK);

        // Clearing and re-adding in list order makes the stored order match the screen; for
        // example, dragging 7 above 3 in [3, 7, 5] stores 7, 3, 5.
        PreferencesManager.getInstance().clearFavoritesLocation();
        ArrayList<Integer> favoritesList = new ArrayList<>();
        for(GMWeatherData wi : mFavoriteLocations) {
            favoritesList.add(wi.getLocationID());
        }
        PreferencesManager.getInstance().addFavoritesLocations(favoritesList);
        PreferencesManager.getInstance().checkCorrectWeatherBase();
    }

    private void showPopupMenu(View view) {
        // The tag is the location ID set in setTag; the cast unboxes it.
        mPopupLocationID = (int) view.getTag();

        PopupMenu menu = new PopupMenu(ActSortLocation.this, view);
        menu.getMenuInflater().inflate(R.menu.popup_sort_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            switch(id) {
                case R.id.itemDelete: {
                    // Removed from preferences at once, then from the list by ID;
                    // notifyItemRemoved at the found index updates just that row, and the loop
                    // stops at the first match.
                    PreferencesManager.getInstance().deleteLocationFromFavorite(mPopupLocationID);
                    for(int i = 0; i < mFavoriteLocations.size(); i++) {
                        if(mFavoriteLocations.get(i).getLocationID() == mPopupLocationID) {
                            mFavoriteLocations.remove(i);
                            rvSortList.getAdapter().notifyItemRemoved(i);
                            break;
                        }
                    }
                    break;
                }
                case R.id.itemRenameLocation: {
                    Intent intent = new Intent(getApplicationContext(), ActRenameLocation.class);
                    intent.putExtra("locationID", mPopupLocationID);
                    // The pause caused by opening the rename screen is not an exit, so the event
                    // is suppressed.
                    isSendGAActionExit = false;
                    startActivityForResult(intent, REQUEST_RENAME_LOCATION);
                    return true;
                }
                default:
                    return false;
            }

            return true;
        });
        menu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK rename result is applied; a cancelled rename leaves the row unchanged.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_RENAME_LOCATION) {
                int locationID = data.getIntExtra("locationID", -1);
                if(locationID != -1) {
                    // The updated record is re-read from preferences and only its custom name is
                    // copied onto the in-memory object, and then that one row is rebound.
                    GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo(locationID);
                    for(int i = 0; i < mFavoriteLocations.size(); i++) {
                        if(mFavoriteLocations.get(i).getLocationID() == locationInfo.getLocationID()) {
                            mFavoriteLocations.get(i).setLocationCustomName(locationInfo.getLocationCustomName());
                            rvSortList.getAdapter().notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }
        }
        // Re-enables exit reporting after returning from the rename screen, whatever its result.
        isSendGAActionExit = true;
    }

    @Override
    protected void onPause() {
        if(isSendGAActionExit)
            GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_UserAction),
                    getResources().getString(R.string.Action_ExitMethod), getResources().getString(R.string.Label_Home));
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context ctx = CustomLocalContextWrapper.wrap(newBase, PreferencesManager.getInstance().getLanguageCode());
        super.attachBaseContext(ctx);
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapterViewHolder> {

        @Override
        public OrderAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GMLog.send_i(LOG_TAG, "onCreateViewHolder");
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.sort_locations_list_item, parent, false);
            return new OrderAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrderAdapterViewHolder holder, int position) {
            GMLog.send_i(LOG_TAG, "onBindViewHolder");
            // Shows the custom name when non-empty, else the original name, the same choice
            // ActRenameLocation uses to pre-fill its field.
            GMWeatherData wi = mFavoriteLocations.get(position);
            String s = wi.getLocationCustomName();
            if (s == null || s.isEmpty())
                s = wi.getLocationName();
            holder.tvLocationName.setText(s);
            // The row view carries the data object and the menu icon carries the ID that
            // showPopupMenu reads back.
            holder.setTag(wi);
        }

        @Override
        public int getItemCount() {
            return mFavoriteLocations.size();
        }
    }

    private class OrderAdapterViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvLocationName;
        private final ImageView imgMenu;

        /**
         * Every row gets the same two listener instances from the activity; rows are told apart
         * only by the tags set in setTag.
         */
        OrderAdapterViewHolder(View view) {
            super(view);
            tvLocationName = view.findViewById(R.id.tvLocationName);
            ImageView imgDrag = view.findViewById(R.id.imgDrag);
            if(mDragBitmap != null)
                imgDrag.setImageBitmap(mDragBitmap);
            imgDrag.setOnTouchListener(tlDragItem);
            imgMenu = view.findViewById(R.id.imgShowPopup);
            imgMenu.setMaxHeight(mBitmapSize);
            if(mMenuBitmap != null)
                imgMenu.setImageBitmap(mMenuBitmap);
            imgMenu.setOnClickListener(clShowPopupMenu);
        }

        public void setTag(GMWeatherData wi) {
            itemView.setTag(wi);
            imgMenu.setTag(wi.getLocationID());
        }
    }
}
