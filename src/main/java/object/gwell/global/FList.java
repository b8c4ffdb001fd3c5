/*
 * One process-wide map of contacts keyed by contactId, kept in insertion order.
 */
package object.gwell.global;

import java.util.LinkedHashMap;
import java.util.Map;

import object.gwell.db.Contact;

/**
 * The app's contact list: the devices that have been added, by id.
 */
public class FList {
	private static FList manager;
	private final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();

	/**
	 * Created on the first call; synchronized so that racing threads share one instance.
	 */
	public static synchronized FList getInstance() {
		if (manager == null) {
			manager = new FList();
		}
		return manager;
	}

	// The contact with this id, or null when it is not in the list.
	public Contact isContact(String contactId) {
		return contacts.get(contactId);
	}

	public void insert(Contact contact) {
		contacts.put(contact.contactId, contact);
	}

	public void update(Contact contact) {
		// The same put as insert: an absent id is added and a present one is replaced.
		contacts.put(contact.contactId, contact);
	}
}
