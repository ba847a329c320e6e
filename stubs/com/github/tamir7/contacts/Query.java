// Stand-in for the tamir7 Contacts library's query: reads contacts and their phone numbers from the device's contacts provider through a ContentResolver.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private final ContentResolver resolver;
    private boolean hasPhoneNumber;

    Query(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public Query hasPhoneNumber() {
        hasPhoneNumber = true;
        return this;
    }

    /**
     * Fills only phone numbers into each contact, while the tamir7 library also reads names,
     * emails and other fields into its contacts.
     */
    public List<Contact> find() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                hasPhoneNumber ? ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1" : null, null, null)) {
            while (c != null && c.moveToNext()) contacts.put(c.getLong(0), new Contact());
        }
        try (Cursor c = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Contact contact = contacts.get(c.getLong(0));
                if (contact != null) contact.phoneNumbers.add(new PhoneNumber(c.getString(1)));
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
