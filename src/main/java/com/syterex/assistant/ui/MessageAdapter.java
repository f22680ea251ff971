/*
 * Chooses among three row layouts for a list of message view models and binds each row's model
 * into its layout. The last position always gets an empty layout. Every other row uses the left
 * layout when its message is not left-to-right, and the default layout otherwise.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;

import java.util.List;

public class MessageAdapter extends SelectableAdapter<MessageViewModel>
{
	public MessageAdapter(List<MessageViewModel> items)
	{
		super(items, R.layout.message_item);
	}

	@Override
	public int getItemViewType(int position)
	{
		// With five items, position 4 gets type 2 and the empty row whatever its message holds,
		// while positions 0 to 3 get type 0 or 1.
		if (position == items.size() - 1)
			return 2;

		return !items.get(position).getMessage().getLeftToRight() ? 1 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createBindingViewHolder(parent, viewType);
	}

	void bindMessage(ViewDataBinding binding, MessageViewModel item)
	{
		// A null item leaves the binding variable as it was, so a reused row keeps its earlier
		// model.
		if (item != null)
			binding.setVariable(BR.viewModel, item);
	}

	@Override
	void bindItem(ViewDataBinding binding, MessageViewModel item)
	{
		bindMessage(binding, item);
	}

	@Override
	public BindingViewHolder createBindingViewHolder(ViewGroup parent, int viewType)
	{
		int layoutId;

		switch (viewType)
		{
			case 0:
			{
				layoutId = R.layout.message_item;
				break;
			}
			case 1:
			{
				layoutId = R.layout.message_item_left;
				break;
			}
			// Type 2, and any other unknown type, builds the empty row from its own layout and
			// skips the shared inflate below.
			default:
			{
				return new BindingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_empty, parent, false), false);
			}
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		return new BindingViewHolder(view);
	}
}
