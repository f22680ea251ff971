/*
 * Lists conversation utterances, bound to the utterance variable. Assistant rows inflate
 * command_item_left and the user's rows inflate command_item.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Utterance;

import java.util.List;

public class UtteranceAdapter extends SelectableAdapter<Utterance> {

    public UtteranceAdapter(List<Utterance> utterances) {
        super(utterances, R.layout.command_item);
    }

    @Override
    void bindItem(ViewDataBinding binding, Utterance item) {
        binding.setVariable(BR.utterance, item);
    }


    /**
     * Inflates by view type instead of using the single layout given to the base constructor; the
     * types come from getItemViewType.
     */
    @Override
    public BindingViewHolder createBindingViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.command_item_left : R.layout.command_item,
                        parent, false);
        return new SelectableAdapter.BindingViewHolder(v);
    }


    // assistant utterances use view type 0, the user's ones 1
    @Override
    public int getItemViewType(int position) {
        // The item at position must be non-null, since its assistant flag is read here.
        return !items.get(position).getIsAssistant() ? 1 : 0;
    }

    /**
     * Same as the base: it passes viewType through so the override above picks the layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBindingViewHolder(parent, viewType);
    }
}
