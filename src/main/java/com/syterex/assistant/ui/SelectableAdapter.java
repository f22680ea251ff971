package com.syterex.assistant.ui;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syterex.assistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection is keyed by adapter position, not item identity. Inserting or removing items leaves
 * the selection on the old positions.
 */
public abstract class SelectableAdapter<T> extends RecyclerView.Adapter {
    private SparseBooleanArray selectedItems;
    protected List<T> items;
    private int layoutResId;

    private OnItemClickListener clickListener = null;
    private OnItemLongClickListener longClickListener = null;

    public SelectableAdapter(List<T> items, int layoutResId) {
        selectedItems = new SparseBooleanArray();
        this.items = items;
        this.layoutResId = layoutResId;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBindingViewHolder(parent, viewType);
    }

    public void bindHolder(final BindingViewHolder holder, final int position) {
        T item = items.get(position);
        bindItem(holder.getBinding(), item);
        if (item != null) {
            holder.getBinding().executePendingBindings();
        }

        // Layouts without a selected_overlay view simply show no selection state.
        if (holder.selectedOverlay != null) {
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        }
        // Listeners are looked up at click time, so one set after binding still takes effect. The
        // position reported is the row's at the time of the click, so a moved row reports its item.
        holder.itemView.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(view -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(holder.getAdapterPosition());
            }
            // The long click is always consumed, even with no listener set.
            return true;
        });
    }

    abstract void bindItem(ViewDataBinding binding, T item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }


    public BindingViewHolder createBindingViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new BindingViewHolder(v);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds only for holders made by createBindingViewHolder.
        bindHolder((BindingViewHolder) holder, position);
    }

    /**
     * Indicates if the item at position position is selected
     *
     * @param position Position of the item to check
     * @return true if the item is selected, false otherwise
     */
    private boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /**
     * The list is in ascending order, since SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> list = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            list.add(selectedItems.keyAt(i));
        }
        return list;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Clear the selection status for all items
     */
    public void clearSelection() {
        // Positions are copied before clearing, so notifyItemChanged can still be called for each
        // formerly selected one.
        List<Integer> selection = getSelectedPositions();
        selectedItems.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    /**
     * Toggle the selection status of the item at a given position
     *
     * @param position Position of the item to toggle the selection status for
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            // Deleting instead of storing false keeps size() equal to the number of selected
            // items.
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public static class BindingViewHolder extends RecyclerView.ViewHolder {
        private ViewDataBinding binding;
        private View selectedOverlay;

        public BindingViewHolder(View view) {
            this(view, true);
        }

        /**
         * With doBind false, binding and selectedOverlay stay null.
         */
        public BindingViewHolder(View view, boolean doBind) {
            super(view);
            if (doBind) {
                binding = DataBindingUtil.bind(view);
                selectedOverlay = view.findViewById(R.id.selected_overlay);
            }
        }

        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
