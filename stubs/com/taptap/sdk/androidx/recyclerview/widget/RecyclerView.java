/*
 * Stand-in for the androidx list view (RecyclerView) that the SDK repackages; not the library.
 * A small working list: a scroll view around a LinearLayout, one row per item (no recycling).
 */
package com.taptap.sdk.androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final AdapterDataObserver observer = new RowsObserver();
    private FrameLayout scroller;
    private LinearLayout rows;
    private boolean scrollDispatchPending;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
        }
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            // There is no check that the manager already belongs to another list, unlike androidx,
            // which throws IllegalArgumentException; here the manager simply moves to this list.
            layoutManager.recyclerView = this;
        }
        rebuild();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    private boolean isVertical() {
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    /** Drops every row and, with both an adapter and a layout manager, creates and binds them all again. */
    private void rebuild() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        scroller = null;
        rows = null;
        if (adapter == null || layoutManager == null) {
            return;
        }
        boolean vertical = isVertical();
        scroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
        rows = new LinearLayout(getContext());
        rows.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        scroller.addView(rows, new FrameLayout.LayoutParams(
                vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> dispatchScrolled(x - oldX, y - oldY));
        addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Every item's row is created and bound here at once, in adapter order, unlike androidx,
        // which binds only the rows a later layout pass needs and reuses their holders.
        insertRows(0, adapter.getItemCount());
    }

    @SuppressWarnings("unchecked")
    private void insertRows(int start, int count) {
        for (int i = 0; i < count; i++) {
            int position = start + i;
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            holder.itemViewType = adapter.getItemViewType(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(position, holder);
            rows.addView(holder.itemView, position);
        }
        renumber();
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).position = i;
        }
        scrollDispatchPending = true;
    }

    private void dispatchScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /** Like the real list, reports onScrolled(0, 0) once the rows have been laid out after a change. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutManager != null && rows != null && (changed || scrollDispatchPending)) {
            scrollDispatchPending = false;
            dispatchScrolled(0, 0);
        }
    }

    private boolean isRowVisible(int index, boolean completely) {
        if (scroller == null || index >= rows.getChildCount()) {
            return false;
        }
        View row = rows.getChildAt(index);
        boolean vertical = isVertical();
        int viewStart = vertical ? scroller.getScrollY() : scroller.getScrollX();
        int viewEnd = viewStart + (vertical ? scroller.getHeight() : scroller.getWidth());
        int rowStart = vertical ? rows.getTop() + row.getTop() : rows.getLeft() + row.getLeft();
        int rowEnd = vertical ? rows.getTop() + row.getBottom() : rows.getLeft() + row.getRight();
        if (completely) {
            return rowStart >= viewStart && rowEnd <= viewEnd;
        }
        return rowEnd > viewStart && rowStart < viewEnd;
    }

    int firstVisibleRow(boolean completely) {
        for (int i = 0; i < holders.size(); i++) {
            if (isRowVisible(i, completely)) {
                return i;
            }
        }
        return NO_POSITION;
    }

    int visibleRowCount() {
        int count = 0;
        for (int i = 0; i < holders.size(); i++) {
            if (isRowVisible(i, false)) {
                count++;
            }
        }
        return count;
    }

    /** Keeps the rows in step with the adapter's notifications. */
    private class RowsObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            if (rows == null) {
                return;
            }
            for (int position = positionStart; position < positionStart + itemCount && position < holders.size(); position++) {
                ViewHolder holder = holders.get(position);
                if (holder.itemViewType != adapter.getItemViewType(position)) {
                    onItemRangeRemoved(position, 1);
                    insertRows(position, 1);
                } else {
                    // The payload is dropped and only the two-argument onBindViewHolder runs,
                    // unlike androidx, which passes payloads to the three-argument overload; the
                    // rebind also happens at once rather than on the next layout.
                    adapter.onBindViewHolder(holder, position);
                }
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (rows != null) {
                // The new rows are created and bound immediately, not on the next layout pass as
                // in androidx.
                insertRows(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (rows == null) {
                return;
            }
            for (int i = 0; i < itemCount && positionStart < holders.size(); i++) {
                holders.remove(positionStart).position = NO_POSITION;
                rows.removeViewAt(positionStart);
            }
            renumber();
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onChanged();
            }
        }

        public final void notifyItemChanged(int position, Object payload) {
            if (position < 0) {
                return;
            }
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeChanged(position, 1, payload);
            }
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeInserted(positionStart, itemCount);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (position < 0) {
                return;
            }
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onItemRangeRemoved(position, 1);
            }
        }
    }

    /** Range notifications reach only the range methods, never onChanged. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The row's current place in the adapter, or NO_POSITION once the row is gone. */
        public final int getBindingAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Rows currently on screen. */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.visibleRowCount();
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
