/*
 * Lists Card rows with the card_help_commands layout, binding each card to the card variable.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Card;

import java.util.List;

public class CardAdapter extends SelectableAdapter<Card> {

    public CardAdapter(List<Card> cards) {
        super(cards, R.layout.card_help_commands);
    }

    @Override
    void bindItem(ViewDataBinding binding, Card item) {
        binding.setVariable(BR.card, item);
        // A new CardActions is made on every bind; the class has no fields, so no state is lost
        // between rows.
        binding.setVariable(58, new CardActions());
    }

}
