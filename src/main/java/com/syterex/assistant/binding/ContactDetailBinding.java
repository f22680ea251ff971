/*
 * Binds a contact detail screen to a Contact and a FriendViewModel, each watched through its own
 * registration slot: 0 for the contact and 1 for the presenter. The setters and the property
 * callbacks OR bits into dirtyFlags. executeBindings() snapshots and clears those bits, reads only
 * the contact properties whose bits are set, and writes the alias and user id texts, two switch
 * states and the visibility of the relation row and two buttons. On the full pass (0x40) it also
 * attaches the inverse listeners, which write switch changes back into the contact, and the three
 * click listeners, which the shared callback routes by source id to the presenter.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syterex.assistant.model.Contact;
import com.syterex.assistant.ui.FriendViewModel;

public class ContactDetailBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final IncludedLayouts sIncludes = null;
    /**
     * No view is looked up by id; all ten are located through the slots that mapBindings fills.
     */
    private static final SparseIntArray sViewsWithIds = null;
    
    private final Switch allowTextSwitch;
    private final Switch forceSwitch;
    private final LinearLayout rootLayout;
    private final TextView aliasText;
    private final TextView userIdText;
    private final RelativeLayout relationRow;
    private final RelativeLayout forceRow;
    private final Button inviteButton;
    private final Button askMutualButton;
    private final Button removeButton;


    private Contact contact;
    private FriendViewModel presenter;
    private final View.OnClickListener askMutualListener;
    private final View.OnClickListener inviteListener;
    private final View.OnClickListener removeListener;

    private long dirtyFlags = -1;

    public ContactDetailBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Asks for 2 observed slots, the contact in slot 0 and the presenter in slot 1, matching
        // the cases in onFieldChange(int, Object, int).
        super(bindingComponent, root, 2);
        // Asks for 10 view slots, read in order below; each view's tag is cleared after it is
        // read.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.aliasText = (TextView)bindings[1];
        this.aliasText.setTag(null);
        this.userIdText = (TextView)bindings[2];
        this.userIdText.setTag(null);
        this.relationRow = (RelativeLayout)bindings[3];
        this.relationRow.setTag(null);
        this.allowTextSwitch = (Switch)bindings[4];
        this.allowTextSwitch.setTag(null);
        this.forceRow = (RelativeLayout)bindings[5];
        this.forceRow.setTag(null);
        this.forceSwitch = (Switch)bindings[6];
        this.forceSwitch.setTag(null);
        this.inviteButton = (Button)bindings[7];
        this.inviteButton.setTag(null);
        this.askMutualButton = (Button)bindings[8];
        this.askMutualButton.setTag(null);
        this.removeButton = (Button)bindings[9];
        this.removeButton.setTag(null);
        setRootTag(root);
        // Click source ids: 1 is inviteButton (inviteFriend), 2 is askMutualButton (dismissContact)
        // and 3 is removeButton (deleteFriend).
        this.askMutualListener = new android.databinding.generated.callback.OnClickListener(this, 2);
        this.inviteListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        this.removeListener = new android.databinding.generated.callback.OnClickListener(this, 3);
        // Sets 0x40, so the first executeBindings() reads every contact property and attaches all
        // listeners.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    
    public void invalidateAll() {
        synchronized (this) {
            // Every mask in executeBindings() includes 0x40, so a full pass rewrites every view.
            dirtyFlags = 0x40L;
        }
        requestRebind();
    }

    /**
     * Sets 0x2, which none of the masks in executeBindings() test, because no view reads presenter
     * properties.
     */
    private boolean onChangePresenter(FriendViewModel presenter, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Each watched property has its own bit, as the masks in executeBindings() show: 0 sets 0x1,
     * which every contact mask includes; 1 sets 0x4 (alias); 40 sets 0x8 (relation); 2 sets 0x10
     * (allowTextMessage); 22 sets 0x20 (forceNotRegistered).
     */
    private boolean onChangeContact(Contact contact, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 40) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 22) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        // An unwatched property id returns false and leaves the flags unchanged.
        return false;
    }

    @Override
    
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // The source id is the second argument that the constructor passed to each
        // OnClickListener.
        switch(sourceId) {
            case 1: {
                // presenter
                FriendViewModel presenter = this.presenter;
                // presenter.inviteFriend()
                boolean presenterJavaLangObjectNull = (presenter) != (null);

                if (presenterJavaLangObjectNull) {

                    presenter.inviteFriend();
                }
                break;
            }
            case 2: {
                // presenter
                FriendViewModel presenter = this.presenter;
                // presenter.dismissContact()
                boolean presenterJavaLangObjectNull = (presenter) != (null);

                if (presenterJavaLangObjectNull) {

                    presenter.dismissContact();
                }
                break;
            }
            case 3: {
                // presenter
                FriendViewModel presenter = this.presenter;
                // presenter.deleteFriend()
                boolean presenterJavaLangObjectNull = (presenter) != (null);

                if (presenterJavaLangObjectNull) {

                    presenter.deleteFriend();
                }
                break;
            }
        }
    }
    public void setPresenter(FriendViewModel presenter) {
        // Slot 1 is the presenter's registration, which onFieldChange routes to onChangePresenter.
        this.updateRegistration(1, presenter);
        this.presenter = presenter;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        // Uses the same property id, 58, that setVariable uses for the presenter.
        notifyPropertyChanged(58);
        super.requestRebind();
    }
    public void setContact(Contact contact) {
        // Slot 0 is the contact's registration, so its property changes arrive as onFieldChange(0,
        // ...) and go to onChangeContact.
        this.updateRegistration(0, contact);
        this.contact = contact;
        synchronized(this) {
            // 0x1 is in every contact mask, so a new contact refreshes every view that depends on
            // the contact.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // 10 selects the contact and 58 the presenter; any other id returns false.
        if (10 == variableId) {
            setContact((Contact) variable);
        }
        else if (58 == variableId) {
            setPresenter((FriendViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeContact((Contact) object, fieldId);
            case 1 :
                return onChangePresenter((FriendViewModel) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // contact
        Contact contact = this.contact;
        // presenter
        FriendViewModel presenter = this.presenter;
        // contact != null ? contact.alias : null
        String contactAlias = null;
        // contact != null ? contact.userId : null
        String contactUserId = null;
        // contact != null ? contact.allowTextMessage : false
        boolean contactAllowTextMessage = false;
        // contact != null ? contact.forceNotRegistered : false
        boolean contactForceNotRegistered = false;
        // contact.relation == 0 ? View.VISIBLE : View.GONE
        int contactRelation0ViewVISIBLEViewGONE = 0;
        // contact.relation == 1 ? View.VISIBLE : View.GONE
        int contactRelation1ViewVISIBLEViewGONE = 0;

        // 0x7d is the union of the contact masks below; the presenter bit 0x2 is not in it, so a
        // change that only touches the presenter skips every read.
        if ((dirtyFlags & 0x7dL) != 0) {


                // Worked case: onChangeContact with fieldId 22 sets 0x20. 0x20 & 0x61 is non-zero,
                // so this read and the forceSwitch update run. 0x20 & 0x45 is zero, so the alias
                // is not read again.
                if ((dirtyFlags & 0x61L) != 0) {

                        if ((contact) != (null)) {
                                // read contact.forceNotRegistered
                                contactForceNotRegistered = contact.getForceNotRegistered();
                        }
                }
                if ((dirtyFlags & 0x41L) != 0) {

                        if ((contact) != (null)) {
                                // read contact.userId
                                contactUserId = contact.getUserId();
                        }
                }
                if ((dirtyFlags & 0x45L) != 0) {

                        if ((contact) != (null)) {
                                // read contact.alias
                                contactAlias = contact.getAlias();
                        }
                }
                if ((dirtyFlags & 0x49L) != 0) {

                        // contact == null ? 0 : contact.relation
                        int contactRelation = 0;
                        // A null contact leaves relation at 0, so with no contact the relation row
                        // and invite button are shown and the ask-mutual button is hidden.
                        if ((contact) != (null)) {
                                contactRelation = contact.getRelation();
                        }
                        // read contact.relation == 0
                        boolean contactRelation0 = (contactRelation) == (0);
                        // read contact.relation == 1
                        boolean contactRelation1 = (contactRelation) == (1);
                    if((dirtyFlags & 0x49L) != 0) {
                        if(contactRelation0) {
                                dirtyFlags |= 0x100L;
                        }
                        else {
                                dirtyFlags |= 0x80L;
                        }
                    }
                    if((dirtyFlags & 0x49L) != 0) {
                        if(contactRelation1) {
                                dirtyFlags |= 0x1000L;
                        }
                        else {
                                dirtyFlags |= 0x800L;
                        }
                    }

                        // Relation 0 shows relationRow and inviteButton, 1 shows askMutualButton,
                        // and any other value hides all three.
                        contactRelation0ViewVISIBLEViewGONE = contactRelation0 ? View.VISIBLE : View.GONE;
                        contactRelation1ViewVISIBLEViewGONE = contactRelation1 ? View.VISIBLE : View.GONE;
                }
                if ((dirtyFlags & 0x51L) != 0) {

                        if ((contact) != (null)) {
                                // read contact.allowTextMessage
                                contactAllowTextMessage = contact.getAllowTextMessage();
                        }
                }
        }
        if ((dirtyFlags & 0x40L) != 0) {
                dirtyFlags |= 0x200L;
        }

        // With no contact the alias is null, and null is what setText receives.
        if ((dirtyFlags & 0x45L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.aliasText, contactAlias);
        }
        if ((dirtyFlags & 0x41L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.userIdText, contactUserId);
        }
        // All three visibilities are written together whenever the contact or its relation
        // changes, so nothing is left over from an earlier contact.
        if ((dirtyFlags & 0x49L) != 0) {
            this.relationRow.setVisibility(contactRelation0ViewVISIBLEViewGONE);
            this.inviteButton.setVisibility(contactRelation0ViewVISIBLEViewGONE);
            this.askMutualButton.setVisibility(contactRelation1ViewVISIBLEViewGONE);
        }
        // A null contact leaves the default false, so the switch is unchecked.
        if ((dirtyFlags & 0x51L) != 0) {
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.allowTextSwitch, contactAllowTextMessage);
        }
        if ((dirtyFlags & 0x40L) != 0) {
            // The plain listener is null, so only the inverse listener receives toggles, and it
            // pushes them back into the contact.
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.allowTextSwitch, (CompoundButton.OnCheckedChangeListener)null, (android.databinding.InverseBindingListener)this.allowTextListener);
            // forceRow is set to GONE on the full pass, and no other line changes its visibility.
            this.forceRow.setVisibility(View.GONE);
            android.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.forceSwitch, (CompoundButton.OnCheckedChangeListener)null, (android.databinding.InverseBindingListener)this.forceListener);
            this.inviteButton.setOnClickListener(this.inviteListener);
            this.askMutualButton.setOnClickListener(this.askMutualListener);
            this.removeButton.setOnClickListener(this.removeListener);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            // With no contact the switch is unchecked, since the default is false.
            android.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.forceSwitch, contactForceNotRegistered);
        }
    }
    /**
     * Instance initializers run right after super(...), so this listener exists before the
     * constructor's invalidateAll. The switch state is dropped while no contact is set.
     */
    private android.databinding.InverseBindingListener allowTextListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back to contact.allowTextMessage
            boolean allowTextSwitchIsChecked = allowTextSwitch.isChecked();
            // contact
            com.syterex.assistant.model.Contact contact = com.syterex.assistant.binding.ContactDetailBinding.this.contact;
            // contact != null
            boolean contactJavaLangObjectNull = false;



            contactJavaLangObjectNull = (contact) != (null);
            if (contactJavaLangObjectNull) {


                contact.setAllowTextMessage(allowTextSwitchIsChecked);
            }
        }
    };
    /**
     * Follows the same pattern as allowTextListener but feeds contact.setForceNotRegistered from
     * forceSwitch; a toggle made while no contact is set is dropped.
     */
    private android.databinding.InverseBindingListener forceListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the switch state back to contact.forceNotRegistered
            boolean forceSwitchIsChecked = forceSwitch.isChecked();
            // contact
            com.syterex.assistant.model.Contact contact = com.syterex.assistant.binding.ContactDetailBinding.this.contact;
            // contact != null
            boolean contactJavaLangObjectNull = false;



            contactJavaLangObjectNull = (contact) != (null);
            if (contactJavaLangObjectNull) {


                contact.setForceNotRegistered(forceSwitchIsChecked);
            }
        }
    };
}
