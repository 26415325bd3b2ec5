package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** The cookies of one domain, by name. */
public final class EntryRegistry {
	public String domain;
	public Hashtable entries = new Hashtable();
	private Hashtable expiry = new Hashtable();

	public EntryRegistry(String domain) {
		this.domain = domain;
	}

	public final AddressEntry getOrCreateEntry(String name, String value, long expires, boolean replace) {
		AddressEntry entry = (AddressEntry) entries.get(name);
		if (entry == null) {
			entry = new AddressEntry();
			entry.host = name;
			entries.put(name, entry);
		} else if (!replace) {
			return entry;
		}
		entry.label = value;
		expiry.put(name, new Long(expires));
		return entry;
	}

	public final AddressEntry[] getEntries() {
		long now = System.currentTimeMillis();
		AddressEntry[] list = new AddressEntry[entries.size()];
		int n = 0;
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			AddressEntry entry = (AddressEntry) e.nextElement();
			Long t = (Long) expiry.get(entry.host);
			if (t == null || t.longValue() == 0L || t.longValue() > now) {
				list[n++] = entry;
			}
		}
		return list;
	}
}
