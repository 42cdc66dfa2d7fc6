/*
 * A list made of a RecyclerView with a centred empty hint laid over it. The constructor picks a
 * grid or linear layout manager from gridNum(), lets the subclass register item types in init(),
 * and then sets the hint. setItems copies the items and refreshes the adapter, which inflates each
 * type's registered layout and binds a row with its binder or with itemViewOnUpdate. A row tap
 * goes through performItemOnClick, which updates the selection and then calls the click callback.
 * gridNum, init and emptyUIConfig run from the constructor, before subclass field initialisers.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView list, with a hint shown while it is empty. Subclasses register their item types
 * in init() and draw rows in itemViewOnUpdate (default type) or in a binder (other types).
 */
public class SListView extends FrameLayout {
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;
    /**
     * The type of Item(Object). It has no binder unless one is added for it, so its rows go to
     * itemViewOnUpdate.
     */
    private static final int DEFAULT_TYPE = 0;

    private final RecyclerView mRecyclerView;
    private final TextView mTvEmpty;
    private final Adapter mAdapter = new Adapter();
    /**
     * Layout resource by item type, filled by setDefaultItemType and addItemType.
     */
    private final SparseIntArray mLayouts = new SparseIntArray();
    /**
     * Binder by item type; a type without one is drawn by itemViewOnUpdate.
     */
    private final SparseArray<ItemViewBinder> mBinders = new SparseArray<>();
    /**
     * The rows shown; the adapter reads positions from this list.
     */
    private final List<Item> mItems = new ArrayList<>();
    private ItemClickCallback mItemClickCallback;

    public interface ItemViewBinder {
        void onUpdate(View view, Item item, String tag);
    }

    public interface ItemClickCallback {
        void onItemClick(int position, Item item);
    }

    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        // gridNum() is read only here, once.
        mRecyclerView.setLayoutManager(gridNum() > 1
                ? new GridLayoutManager(context, gridNum()) : new LinearLayoutManager(context));
        // Rows are rebound in place, with no change animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTvEmpty = new TextView(context);
        mTvEmpty.setGravity(Gravity.CENTER);
        addView(mTvEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // init registers the types before any row can be created. updateEmptyUI follows so the
        // hint shows for the initial empty list.
        init();
        updateEmptyUI();
    }

    /**
     * Called once from the constructor.
     */
    protected void init() {
    }

    /**
     * 0: rows are never selected; otherwise one row at a time is.
     */
    protected int selectMax() {
        return 1;
    }

    /**
     * Columns; more than 1 lays the rows out in a grid.
     */
    protected int gridNum() {
        return 1;
    }

    protected boolean selectable(int position, Item item) {
        return true;
    }

    /**
     * True: a tap on the selected row clears the selection.
     */
    protected boolean singleSelCanClear() {
        return false;
    }

    /**
     * null: nothing is shown while the list is empty.
     */
    protected EmptyUIConfig emptyUIConfig() {
        return null;
    }

    /**
     * Draws a row of the default type.
     */
    protected void itemViewOnUpdate(View view, Item item, String tag) {
    }

    /**
     * The layout of the rows made with Item(Object).
     */
    protected void setDefaultItemType(int layoutResId) {
        mLayouts.put(DEFAULT_TYPE, layoutResId);
    }

    protected void addItemType(int type, int layoutResId, ItemViewBinder binder) {
        mLayouts.put(type, layoutResId);
        mBinders.put(type, binder);
    }

    /**
     * Shows each object as a row of the default type.
     */
    public void setData(List<?> data) {
        final List<Item> items = new ArrayList<>();
        for (Object obj : data) {
            items.add(new Item(obj));
        }
        setItems(items);
    }

    public void setItems(List<Item> items) {
        // The list is copied, so later changes to the caller's list don't show until setItems is
        // called again. The Item objects themselves are shared.
        mItems.clear();
        mItems.addAll(items);
        mAdapter.notifyDataSetChanged();
        updateEmptyUI();
    }

    /**
     * Selects the row at position only; -1 selects none.
     */
    public void setSelected(int position) {
        // Only rows whose state changes are redrawn: with row 1 selected, setSelected(3) redraws
        // rows 1 and 3. Any position outside the list clears every row.
        for (int i = 0; i < mItems.size(); i++) {
            final Item item = mItems.get(i);
            final boolean selected = (i == position);
            if (item.selected != selected) {
                item.selected = selected;
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void setItemClickCallback(ItemClickCallback callback) {
        mItemClickCallback = callback;
    }

    /**
     * What a row tap does: selects the item if it is selectable (or clears it, see
     * singleSelCanClear), then calls the click callback.
     */
    public void performItemOnClick(Item item) {
        // indexOf matches by identity, since Item doesn't override equals.
        final int position = mItems.indexOf(item);
        // A row bound to an item that has since been replaced.
        if (position < 0) return;

        if (selectMax() > 0 && selectable(position, item)) {
            // Example with singleSelCanClear() false: a tap on the selected row keeps it selected,
            // but the callback below still runs.
            if (!item.selected) setSelected(position);
            else if (singleSelCanClear()) setSelected(-1);
        }
        // The callback runs for every tap, whether the row is selectable or not.
        if (mItemClickCallback != null) mItemClickCallback.onItemClick(position, item);
    }

    private void updateEmptyUI() {
        // emptyUIConfig is asked for only while the list is empty.
        final EmptyUIConfig config = mItems.isEmpty() ? emptyUIConfig() : null;
        if (config == null) {
            mTvEmpty.setVisibility(GONE);
            return;
        }
        log("empty");
        mTvEmpty.setText(config.hint);
        mTvEmpty.setTextColor(config.color);
        // textPx is in raw pixels. color and textPx stay 0 unless setup was called.
        mTvEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.textPx);
        // The icon goes above the text; 0 shows no drawable.
        mTvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, config.icon, 0, 0);
        mTvEmpty.setVisibility(VISIBLE);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The item type doubles as the view type, so each type's rows are inflated from that
            // type's own layout.
            return mItems.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(mLayouts.get(viewType), parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Item item = mItems.get(position);
            // Set first, so a binder may replace it.
            holder.itemView.setOnClickListener(v -> performItemOnClick(item));
            final ItemViewBinder binder = mBinders.get(item.type);
            // The tag is always null here.
            if (binder != null) binder.onUpdate(holder.itemView, item, null);
            else itemViewOnUpdate(holder.itemView, item, null);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * A row: its type and the object it shows.
     */
    public static class Item {
        private final int type;
        private final Object data;
        /**
         * Changed only through setSelected.
         */
        private boolean selected;

        public Item(Object data) {
            this(DEFAULT_TYPE, data);
        }

        public Item(int type, Object data) {
            this.type = type;
            this.data = data;
        }

        /**
         * The data if it is a cls, else null.
         */
        public <T> T getData(Class<T> cls) {
            // Example: an Item holding an Integer gives null for getData(String.class).
            return cls.isInstance(data) ? cls.cast(data) : null;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isDefaultType() {
            return type == DEFAULT_TYPE;
        }
    }

    /**
     * The hint shown while the list is empty: icon (0 = none) above the text, in color at textPx.
     */
    public static class EmptyUIConfig {
        final int icon;
        final String hint;
        int color;
        float textPx;

        public EmptyUIConfig(int icon, String hint) {
            this.icon = icon;
            this.hint = hint;
        }

        public void setup(int color, float textPx) {
            this.color = color;
            this.textPx = textPx;
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
