/*
 * Keeps an in-memory map from contact display name to four phone numbers (mobile, home, work,
 * other), read from the contacts provider, plus a SearchIndex of the same names built from the
 * given pinyin pairs. loadContacts() must run before lookupPhone or getNames, because the map
 * starts null. getNameByNumber is the one method that tolerates a null map. Lookups try the exact
 * name first and then the index.
 */
package com.syterex.assistant.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.syterex.assistant.model.PhoneInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ContactDirectory {

    private static final String TAG = AssistantLog.tagFor(ContactDirectory.class);

    /**
     * Array order is mobile, home, work, other. A slot is null when the contact has no number of
     * that type.
     */
    private HashMap<String, String[]> contactsByName;
    private SearchIndex nameIndex;
    private Context context;

    /**
     * The exact key is tried first, then the first name the index finds. A non-null index result
     * must hold at least one name, since its first entry is used.
     */
    public PhoneInfo lookupPhone(String contactName) {
        if (contactsByName.containsKey(contactName)) {
            return new PhoneInfo(contactName, contactsByName.get(contactName));
        }
        List<String> results = nameIndex.find(contactName);
        if (results != null) {
            String name = results.get(0);
            return new PhoneInfo(name, contactsByName.get(name));
        }
        return null;
    }

    /**
     * Example: {null, "123", null, null} gives "123". Zero or two or more non-null entries give
     * null, so an ambiguous contact yields no single number.
     */
    public static String singleNonNullValue(String[] values) {
        List<String> nonNullValues = new ArrayList<String>();
        for (String value : values) {
            if (value != null) {
                nonNullValues.add(value);
            }
        }
        if (nonNullValues.size() == 1) {
            return nonNullValues.get(0);
        }
        return null;
    }

    public ContactDirectory(Context c, HashMap<String, List<String>> pinyinPairs) {
        context = c;
        nameIndex = new SearchIndex(pinyinPairs);
    }

    /**
     * A fresh map is built and swapped in at the end, so readers see the old map until loading
     * finishes. The name index, however, is cleared at the start.
     */
    public void loadContacts() {
        HashMap<String, String[]> newContacts = new HashMap<String, String[]>();

        nameIndex.clear();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed. Contacts without numbers are
                // skipped and never indexed.
                if (Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur == null) {
                        continue;
                    }
                    String mobile = null, home = null, work = null, other = null;
                    // When a contact has several numbers of one type, the last row read wins.
                    // Custom and any other types share the other slot.
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        final int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        switch (phoneType) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: home = phoneNo; break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: mobile = phoneNo; break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: work = phoneNo; break;
                            default: other = phoneNo; break;
                        }
                    }
                    pCur.close();

                    String[] phones = new String[]{mobile, home, work, other};
                    // When two contacts share a display name, the first one loaded is kept.
                    if (!newContacts.containsKey(name)) {
                        newContacts.put(name, phones);
                        nameIndex.add(name);
                    }
                }
            }
            cur.close();
        }
        contactsByName = newContacts;
    }

    public Collection<String> getNames() {
        return contactsByName.keySet();
    }

    /**
     * Only the mobile slot is mapped back to a name. When two contacts share a mobile number, the
     * first one in HashMap iteration order wins.
     */
    public HashMap<String, String> getNameByNumber() {
        HashMap<String, String> numberToName = new HashMap<String, String>();
        if (contactsByName != null) {
            for (String name : contactsByName.keySet()) {
                String[] numbers = contactsByName.get(name);
                if (numbers[0] != null && !numberToName.containsKey(numbers[0])) {
                    numberToName.put(numbers[0], name);
                }
            }
        }
        return numberToName;
    }
}
