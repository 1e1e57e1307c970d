/*
 * Lets the user reorder and switch on or off the detail widget entries in a list placed below the
 * preference screen loaded from weather_parameters_preference. onCreate builds that list from the
 * stored order and enabled sets through createListView, and onCreateView adds it under the
 * preference ListView. Row check boxes edit mUsedList, and each drag handle hands its row to the
 * ItemTouchHelper. onPause writes both lists back through saveOrder. Ids 0 and 1 are kept out of
 * the editable list and are put back at the front when saving.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.ui.utils.DividerItemDecoration;
import ru.privara.privara.ui.utils.OrderItemTouchHelper;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;

public class FragSortDetailWidgetsPreference extends PreferenceFragment {

    private static final String LOG_TAG = "FragSortDetailWidgetsPreference";
    /**
     * Built in onCreate, because onCreateView adds it to the root view and needs it to exist
     * already.
     */
    private RecyclerView sortList;
    private ItemTouchHelper sortListTouchHelper;
    /**
     * Ids shown, in display order, without 0 and 1. The adapter, the touch callback and saveOrder
     * all share this one instance.
     */
    private ArrayList<Integer> mSortedList;
    /**
     * Ids whose check box is on. Its own order is never saved, since saveOrder takes the order
     * from mSortedList.
     */
    private ArrayList<Integer> mUsedList;
    /**
     * One bitmap shared by the drag handle of every row.
     */
    private Bitmap iconDrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, which attaches sortList to the view it returns.
        createListView();
        addPreferencesFromResource(R.xml.weather_parameters_preference);
        // The caller gets RESULT_OK with its own intent whether or not anything was changed.
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.pref_weather_parameters);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The base view holds the preference ListView; sortList is appended after it in the
            // same container.
            ListView lv = view.findViewById(android.R.id.list);
            lv.setVerticalScrollBarEnabled(false);
            lv.setPadding(0, 0, 0, 0);
            lv.setDivider(null);
            ((ViewGroup)view).addView(sortList);

            // The preference list is set to wrap its content with weight 0, so the match_parent
            // RecyclerView gets the remaining height. When the ListView sits inside another view,
            // that wrapper's params are changed instead.
            try {
                if (lv.getParent() == view) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv.getLayoutParams();
                    params.height = ActionBar.LayoutParams.WRAP_CONTENT;
                    params.weight = 0;
                    lv.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((ViewGroup) lv.getParent()).getLayoutParams();
                    params.height = ActionBar.LayoutParams.WRAP_CONTENT;
                    params.weight = 0;
                    ((ViewGroup) lv.getParent()).setLayoutParams(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached if the params are not LinearLayout ones and the cast fails; the
                // preference list's height is then set to 0.
                ViewGroup.LayoutParams params = lv.getLayoutParams();
                params.height = 0;
                lv.setLayoutParams(params);
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        // Saving before super stores the current order and choices whenever the screen is paused.
        saveOrder();
        super.onPause();
    }

    /**
     * Сохраняет настройки списка
     */
    public void saveOrder() {
        GMLog.send_i(LOG_TAG, "saveOrder");
        ArrayList<Integer> mValueList = new ArrayList<>();
        // элементы 0 и 1 не сортируются и всегда стоят первыми
        mSortedList.remove(Integer.valueOf(1));
        mSortedList.remove(Integer.valueOf(0));
        // Filtering mSortedList instead of copying mUsedList makes the saved enabled list follow
        // the displayed order and drops any checked id that is not shown.
        for (int i = 0; i < mSortedList.size(); i++) {
            if (mUsedList.contains(mSortedList.get(i))) {
                mValueList.add(mSortedList.get(i));
            }
        }
        // Inserting 1 and then 0 at index 0 puts them back as 0, 1. For example, sorted
        // [3,2,5,4,6] with used [2,6] is saved as [0,1,3,2,5,4,6] and [0,1,2,6]. They go into a
        // copy, since mSortedList is also the shown list.
        ArrayList<Integer> sortedList = new ArrayList<>(mSortedList);
        sortedList.add(0, 1);
        sortedList.add(0, 0);
        mValueList.add(0, 1);
        mValueList.add(0, 0);
        GMLog.send_i(LOG_TAG, sortedList.toString());
        GMLog.send_i(LOG_TAG, mValueList.toString());
        PreferencesManager.getInstance().setSortedDetailWidgets(sortedList);
        PreferencesManager.getInstance().setUsedDetailWidgets(mValueList);
    }

    /**
     * Создает список для экрана сортировки
     */
    private void createListView() {
        sortList = new RecyclerView(getActivity());
        sortList.setTag("weather_details");
        sortList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        sortList.setHasFixedSize(true);
        sortList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sortList.addItemDecoration(new DividerItemDecoration(getActivity()));

        sortList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With nothing stored, every shown entry starts checked. That copy lacks 0 and 1, and
        // saveOrder adds them back.
        List<Integer> usedList = PreferencesManager.getInstance().getUsedDetailWidgets();
        mSortedList = readSortedList();
        if (usedList == null) {
            mUsedList = new ArrayList<>(mSortedList);
        } else {
            mUsedList = new ArrayList<>(usedList);
        }

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

        // Half of the theme's preferred list item height, converted to pixels, is the size
        // requested from the image cache for the drag icon.
        int imgTargetWidth = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        GMLog.send_i(LOG_TAG, "Размер изображения: %s", imgTargetWidth);
        iconDrag = GMImageCache.getInstance(getActivity()).getBitmap(
                getString(R.string.icons_directory), "icon_drag", imgTargetWidth / 2, 0);

        OrderAdapter adapter = new OrderAdapter();
        sortList.setAdapter(adapter);

        // The callback receives the same mSortedList the adapter reads, so any change it makes to
        // that list is what the rows show and what saveOrder stores.
        OrderItemTouchHelper itemTouchCallback = new OrderItemTouchHelper(mSortedList);
        sortListTouchHelper = new ItemTouchHelper(itemTouchCallback);
        sortListTouchHelper.attachToRecyclerView(sortList);
    }

    /**
     * Returns the stored order without ids 0 and 1. A stored list that is null or not exactly
     * seven long is replaced by 0 to 6. So [0,1,4,2,3,6,5] gives [4,2,3,6,5], while a six-item
     * list gives [2,3,4,5,6].
     */
    private ArrayList<Integer> readSortedList() {
        ArrayList readList = new ArrayList<>();
        final List<Integer> sortedList = PreferencesManager.getInstance().getSortedDetailWidgets();
        if (sortedList == null || sortedList.size() != 7) {
            readList.add(0);
            readList.add(1);
            readList.add(2);
            readList.add(3);
            readList.add(4);
            readList.add(5);
            readList.add(6);
        } else {
            readList.addAll(sortedList);
        }
        // Integer.valueOf selects remove(Object), which removes by value; remove(0) would drop by
        // position.
        readList.remove(Integer.valueOf(0));
        readList.remove(Integer.valueOf(1));

        return readList;
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderItem> {

        private final CompoundButton.OnCheckedChangeListener isUseListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag is the row's id, set in onBindViewHolder. Removing first keeps a checked
                // id from being added twice, and an unchecked one stays removed. The append order
                // does not matter, because saveOrder reorders the ids.
                Integer it = (Integer) buttonView.getTag();
                mUsedList.remove(it);
                if (isChecked) {
                    mUsedList.add(it);
                }
            }
        };

        @Override
        public OrderAdapter.OrderItem onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.preference_sort_item, parent, false);
            return new OrderAdapter.OrderItem(v);
        }

        @Override
        public void onBindViewHolder(final OrderItem holder, int position) {
            final int id = mSortedList.get(position);
            // у переиспользуемого элемента ещё стоит тег прежнего пункта
            holder.cbIsUse.setOnCheckedChangeListener(null);
            holder.cbIsUse.setChecked(mUsedList.contains(id));

            holder.cbIsUse.setOnCheckedChangeListener(isUseListener);
            holder.cbIsUse.setTag(id);

            String title = "";
            // Only ids 2 to 6 have titles; any other id shows an empty title.
            switch (id) {
                case 2:
                    title = getString(R.string.wind_speed);
                    break;
                case 3:
                    title = getString(R.string.humidity);
                    break;
                case 4:
                    title = getString(R.string.pressure);
                    break;
                case 5:
                    title = getString(R.string.geomagnetic);
                    break;
                case 6:
                    title = getString(R.string.precipitation);
                    break;
            }
            holder.tvTitle.setText(title);
            holder.imgSortImage.setImageBitmap(iconDrag);
            // Each bind replaces the previous listener, so the handle always drags the holder it
            // is bound to now.
            holder.imgSortImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Touching the handle starts the drag at once, with no long press
                            // needed.
                            sortListTouchHelper.startDrag(holder);
                            break;
                        }
                    }
                    // Returning false leaves the event unconsumed.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // One row layout serves every position.
            return 0;
        }

        /**
         * Holds the title, the enabled check box and the drag handle of one preference_sort_item
         * row.
         */
        class OrderItem extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final CheckBox cbIsUse;
            private final ImageView imgSortImage;

            OrderItem(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                cbIsUse = itemView.findViewById(R.id.cbIsUse);
                imgSortImage = itemView.findViewById(R.id.imgSortImage);
            }
        }
    }
}
