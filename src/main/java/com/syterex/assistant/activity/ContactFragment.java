/*
 * Shows the signed-in user's contacts in a list ordered by ContactSortComparator and keeps that
 * order as contacts change. Nothing is built until a ServiceBoundEvent arrives on the bus the
 * fragment joins in onResume; refreshContacts then either hides the list behind a sign-in prompt
 * or fills `contacts`, builds the adapter from it and attaches one shared property callback to
 * every contact. While resumed, that callback and the new-contact subscriber both edit `contacts`
 * in place and then notify the adapter. onPause detaches the callback from every contact and
 * leaves the bus. refreshContacts needs the views from onCreateView, so the service event has to
 * come after them.
 */
package com.syterex.assistant.activity;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.NewContactAddedEvent;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.ContactAdapter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactFragment extends Fragment
{
    private static final String TAG = AssistantLog.tagFor(ContactFragment.class);

    private VoiceCommandService voiceService;

    private List<Contact> contacts;
    private ContactAdapter adapter;
    private RecyclerView contactList;

    private LinearLayout askToSignIn;
    private Button signInButton;

    /***
     * Track properties of the contact, update the user interface when necessary
     */
    private Observable.OnPropertyChangedCallback contactChangeListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            Contact contact = (Contact)sender;
            if (propertyId == BR.lastUpdateTime)
            {
                // resort the contacts based on the latest update time
                int currentIndex = contacts.indexOf(contact);
                // The contact is taken out first so the scan below compares it only against the
                // others. It is then put back before the first contact with an older update time,
                // which keeps newer contacts first.
                contacts.remove(currentIndex);
                // Defaults to the end of the shortened list, so a contact older than every other
                // one is appended. Example: times [50, 40, 30] with the 30 raised to 45. Removing
                // it leaves [50, 40] and newIndex 2. The scan skips 50 and inserts before 40,
                // giving [50, 45, 40] with newIndex 1, so the move is reported from 2 to 1.
                int newIndex = contacts.size();

                for (int index = 0; index < contacts.size(); index++)
                {
                    if (contacts.get(index).getLastUpdateTime() <
                            contact.getLastUpdateTime())
                    {
                        contacts.add(index, contact);
                        newIndex = index;
                        break;
                    }
                }

                // An insertion inside the loop makes the list one longer than newIndex can be, so
                // this branch runs only when no insertion happened and the contact has not yet
                // been re-added.
                if (newIndex == contacts.size())
                {
                    contacts.add(contact);
                }

                // When the position does not change, the row is still rebound so the new time is
                // shown. Otherwise a move is reported so the adapter can animate the row into its
                // new place.
                if (currentIndex == newIndex){
                    adapter.notifyItemChanged(newIndex);
                }
                else {
                    adapter.notifyItemMoved(currentIndex, newIndex);
                }

                // ensure the new index is visible
                contactList.scrollToPosition(newIndex);
            }
        }
    };

    /***
     * Refresh the list of contacts, attempt to synchronize contacts from the cloud
     */
    private void refreshContacts()
    {
        // Needs voiceService to be set and the views from onCreateView to exist, so it is only
        // called from onServiceBound. Each call builds a new list and adapter and attaches the
        // callback to each contact again.
        User user = voiceService.getLocalDataStore().getData().user;

        if (user.getIsSignedIn())
        {
            contactList.setVisibility(View.VISIBLE);
            askToSignIn.setVisibility(View.GONE);

            contacts = new ArrayList<>(user.getContacts());
            Collections.sort(contacts, new ContactSortComparator());

            for (Contact contact : contacts){
                watchContact(contact);
            }

            adapter = new ContactAdapter(contacts);
            contactList.setAdapter(adapter);

            // Reads the clicked contact through the adapter field, so the click works on whichever
            // adapter the most recent refresh installed. The contact's user id goes to
            // MessageActivity as the "userId" extra.
            adapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(getContext(), MessageActivity.class);
                intent.putExtra("userId", adapter.getItem(position).getUserId());
                startActivity(intent);
            });

            // Limits the friend-status and message requests to one per minute. A stored 0 means
            // they have never run. Example: a refresh 30000 ms after the last fetch sends nothing,
            // while one at 61000 ms sends both requests and records the new time.
            long lastFetch = AssistantUtils.getLongPreference(getContext(),
                    "PREF_KEY_GET_MESSAGES");

            if (lastFetch == 0 || System.currentTimeMillis() - lastFetch > 60000L)
            {
                voiceService.getAssistantClient().getFriendStatus();
                voiceService.getAssistantClient().getMessages();
                AssistantUtils.putLongPreference(getContext(),
                        "PREF_KEY_GET_MESSAGES",
                        System.currentTimeMillis());
            }
        }
        else
        {
            contactList.setVisibility(View.GONE);
            askToSignIn.setVisibility(View.VISIBLE);
        }
    }

    private void watchContact(Contact contact)
    {
        contact.addOnPropertyChangedCallback(contactChangeListener);
    }

    private void unwatchContact(Contact contact)
    {
        contact.removeOnPropertyChangedCallback(contactChangeListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, so the add-contact
        // action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        contactList = (RecyclerView)view.findViewById(R.id.contact);
        askToSignIn = (LinearLayout)view.findViewById(R.id.askToSignin);
        signInButton = (Button)view.findViewById(R.id.btnSignin);
        signInButton.setOnClickListener(v -> {
            AssistantUtils.startSignIn(getContext());
        });
        return view;
    }

    @Subscribe
    @Keep
    public void onNewContactAdded(NewContactAddedEvent event)
    {
        // Unlike a lastUpdateTime change, a new contact leads to a full re-sort and a full
        // data-set refresh, because its place can fall anywhere in the order.
        contacts.add(event.contact);
        Collections.sort(contacts, new ContactSortComparator());
        watchContact(event.contact);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent addContactIntent = new Intent(getContext(), AddFriendActivity.class);
                startActivity(addContactIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // contacts stays null if the service event never arrived, so there is nothing to detach in
        // that case. Leaving the bus here means service and new-contact events are only handled
        // while the fragment is resumed.
        if (contacts != null) {
            for (Contact contact : contacts) {
                unwatchContact(contact);
            }
        }

        BusHolder.getBus().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering while the host activity is bound lets a ServiceBoundEvent producer on the
        // same bus hand the service to this fragment straight away.
        BusHolder.getBus().register(this);
    }

    @Subscribe
    @Keep
    public void onServiceBound(ServiceBoundEvent event)
    {
        AssistantLog.verbose(TAG, "onServiceBound");
        voiceService = event.Service;
        refreshContacts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        contactList.setLayoutManager(manager);

        DividerItemDecoration separator = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        contactList.addItemDecoration(separator);
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, each time the contact list's
        // view is created.
        notificationManager.cancelAll();
    }

    /**
     * A relation-3 contact comes before any other, and the others compare by sort string. Two
     * relation-3 contacts compare by last update time, newer first, and equal times compare as 0.
     * The relation is read here, since a contact's cached sort string can date from before its
     * relation changed.
     */
    private class ContactSortComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact left, Contact right) {

            if (left.getRelation() != 3 ||
                    right.getRelation() != 3){
                if (left.getRelation() == 3 || right.getRelation() == 3) {
                    return left.getRelation() == 3 ? -1 : 1;
                }
                return left.getSortString().compareTo(right.getSortString());
            }

            // Example with two relation-3 contacts: update times 200 and 100 give -1, so the
            // contact updated at 200 is listed first.
            if (left.getLastUpdateTime() > right.getLastUpdateTime()){
                return -1;
            }
            else if (left.getLastUpdateTime() < right.getLastUpdateTime()){
                return 1;
            }
            return 0;
        }
    }
}
