/*
 * Lists Contact rows with the contact_item layout and sets each item as the contact binding
 * variable. Selection and click handling come from SelectableAdapter.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Contact;

import java.util.List;

public class ContactAdapter extends SelectableAdapter<Contact> {
    public ContactAdapter(List<Contact> items) {
        super(items, R.layout.contact_item);
    }

    @Override
    void bindItem(ViewDataBinding binding, Contact item) {
        binding.setVariable(BR.contact, item);
    }
}
