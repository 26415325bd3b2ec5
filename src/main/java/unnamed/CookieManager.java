/*
 * Keeps HTTP cookies in memory as a table from domain name to EntryRegistry and mirrors some of
 * them into the "cookie_rms" record store. The constructor reloads saved records through
 * storeCookie, and resolve and readBody feed Set-Cookie data in through storeCookie, whose
 * check_sub_domain flag decides whether an entry is also written to the store. getCookies reads
 * the table back, walking from a host up through its parent domains to build a Cookie header
 * value. The record store is a static field, so each new instance reopens it and replaces the
 * reference that all instances share.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
* HTTP Cookie Parser, Resolver & Manager
* that can parse cookie data passed through http headers.
* uses record store to store the cookies persistently
**/
public final class CookieManager implements HttpResponseParser {
    /**
     * Maps a domain name to the EntryRegistry holding the cookies filed under it; storeCookie
     * fills it and getCookies reads it.
     */
    private Hashtable domains;
    private static RecordStore recordStore;

    public CookieManager() {
        try {
            domains = new Hashtable();
            // Opened with create set to true, so a first run gets an empty store; a failure is
            // only printed and leaves domains empty but usable.
            recordStore = RecordStore.openRecordStore("cookie_rms", true);
            // read the saved cookies and register them into current session
            for(RecordEnumeration re = recordStore.enumerateRecords(null, null, true); re.hasNextElement();) {
                // Each record holds the domain, a semicolon and the raw cookie text, as written by
                // storeCookie.
                int index = re.nextRecordId();
                String record = new String(recordStore.getRecord(index));
                String addr;
                // Reloaded with check_sub_domain true, so nothing is written back; storeCookie
                // returns false for a cookie whose expiry is not in the future, including one with
                // no expires attribute, and that record is deleted, while a record whose host
                // reads as null is kept.
                if((addr = CookieParser.getHost(record, false)) != null && !storeCookie(addr, CookieParser.nextToken(), true)) recordStore.deleteRecord(index);
            }
        }
        catch (RecordStoreException e) { e.printStackTrace(); }
    }

    public final String getCookies(String url, boolean check_sub_domain) {
        Hashtable addresses = null;
        if(url != null && url.length() > 0) {
            String addr = CookieParser.getHost(url);
            addresses = new Hashtable();
            if(domains != null) {
                // walk up through the parent domains, keeping the first entry found for each name
                do {
                    EntryRegistry registry = (EntryRegistry) domains.get(addr);
                    if(registry != null) {
                        AddressEntry[] entries = registry.getEntries();
                        if(entries != null) {
                            for(int i = 0; i < entries.length; ++i) if(entries[i] != null && !addresses.containsKey(entries[i].host)) addresses.put(entries[i].host, entries[i]);
                        }
                    }
                }
                while((addr = CookieParser.getDomain(addr)) != null);
            }
        }
        if(addresses != null && addresses.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for(Enumeration i = addresses.elements(); i.hasMoreElements();) {
                AddressEntry entry = (AddressEntry) i.nextElement();
                // A null label gives an empty value; Hashtable order is unspecified, so the order
                // of the pairs can vary.
                buffer.append(entry.host).append('=').append((entry.label == null ? "" : entry.label)).append("; ");
            }
            // Drops the trailing "; ", so entries a and b yield "a=1; b=2".
            return buffer.delete(buffer.length() - 2, buffer.length()).toString();
        }
        return null;
    }

    /**
     * Returns true only when the cookie carried an expires date later than now. With
     * check_sub_domain true, a cookie that is expired or has no date is not added, and an expired
     * one is removed; with false, the cookie is kept whatever its expiry and is also written to
     * the record store.
     */
    public final boolean storeCookie(String addr, String str, boolean check_sub_domain) {
        String cookie = str.trim();
        // Empty or blank input is rejected before any parsing.
        if (cookie.length() <= 0) return false;
        CookiePair prop = CookieParser.parsePair(cookie);
        if(prop == null) return false;
        String key = prop.name;
        String val = prop.value;

        // here the possible properties
        // domain, expires, path, secure, version
        Vector collection = new Vector();
        // The leading name=value pair is always the first element, so it becomes an entry even
        // when attributes are skipped.
        collection.addElement(prop);
        // Zero stands for no expires attribute, which never passes the later greater-than-now
        // tests.
        long expires_time = 0L;
        String domain_name = new String("");
        // the extra properties are only read for a cookie with a name and a value
        if(key != null && key.length() > 0 && val != null && val.length() > 0) {
            // start parsing the extra info
            while((prop = CookieParser.parsePair(CookieParser.nextToken())) != null) {
                // we have to parse the extras
                if(prop.name.equalsIgnoreCase("expires")) expires_time = CookieParser.parseDate(prop.value);
                else if(prop.name.equalsIgnoreCase("domain")) domain_name = CookieParser.getHost(prop.value);
                else if(prop.value != null && !prop.name.equalsIgnoreCase("path")) collection.addElement(prop);
            }
        }
        // Read once, so the insert decision and the return value compare against the same instant.
        long current_time = System.currentTimeMillis();
        // get the address
        if(domain_name.length() <= 0) {
            // Without a domain attribute the cookie is filed under getDomain of the request
            // address; a null or blank result rejects it.
            if((domain_name = CookieParser.getDomain(addr)) == null || domain_name.trim().length() == 0) return false;
        }
        else {
            // the domain attribute must cover the host that sent the cookie
            String request_host = CookieParser.getHost(addr);
            // Falls back to addr itself when getHost yields null.
            if(!domainMatches(request_host != null ? request_host : addr, domain_name)) return false;
        }
        EntryRegistry registry;
        // Ends up as the last pair processed, and its port field carries the record id used below.
        AddressEntry entry = null;
        // check for the entries
        if ((registry = (EntryRegistry) domains.get(domain_name)) == null && (expires_time > current_time || !check_sub_domain)) {
            // this is the first time we have put the info in relation to the address
            registry = new EntryRegistry(domain_name);
            // Every pair in collection becomes an entry with the same expiry, so an extra
            // attribute with a value, e.g. max-age=60, is stored just like the cookie itself.
            for(int i = 0; i < collection.size(); ++i) { prop = (CookiePair) collection.elementAt(i); entry = registry.getOrCreateEntry(prop.name, prop.value, expires_time, true); }
            // The new registry is added to the table only after it has been filled.
            domains.put(domain_name, registry);
        }
        else {
            // Same condition as above for a registry that already exists; when it fails, the
            // cookie's name is dropped from the entries instead.
            if(expires_time > current_time || !check_sub_domain) {
                for(int i = 0; i < collection.size(); ++i) { prop = (CookiePair) collection.elementAt(i); entry = registry.getOrCreateEntry(prop.name, prop.value, expires_time, true); }
            }
            // an expired cookie is removed from the registry
            else if(registry != null) { registry.entries.remove(key); }
        }
        try {
            // Only calls with check_sub_domain false that produced an entry reach the store, so
            // the constructor's reload never rewrites a record.
            if(!check_sub_domain && entry != null) {
                // The trimmed original text is saved after the domain and a semicolon, the layout
                // the constructor splits apart again.
                String decoded_data = domain_name + ";" + cookie;
                byte[] data = decoded_data.getBytes();
                if(data != null && data.length > 0) {
                    // A non-negative port is the record id returned by an earlier addRecord, so
                    // storing the same entry again overwrites its record instead of adding
                    // another.
                    if(entry.port >= 0) { recordStore.setRecord(entry.port, data, 0, data.length); }
                    else { entry.port = recordStore.addRecord(data, 0, data.length); }
                }
            }
        }
        catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
        catch (InvalidRecordIDException e) { e.printStackTrace(); }
        catch (RecordStoreException e) { e.printStackTrace(); }
        // return validity
        return expires_time > current_time;
    }

    /**
     * Compares without regard to case and ignores one leading dot: host shop.example.com and
     * domain .example.com give d example.com and match through the dot suffix, while
     * badexample.com does not match because it lacks the dot before example.com.
     */
    private static boolean domainMatches(String host, String domain) {
        if(host == null || domain == null) return false;
        String h = host.trim().toLowerCase();
        String d = domain.trim().toLowerCase();
        if(d.startsWith(".")) d = d.substring(1);
        if(d.length() == 0 || h.length() == 0) return false;
        return h.equals(d) || h.endsWith("." + d);
    }

    // resolves the cookie and stores all the info in the address registry table
    public final String resolve(String cookie, String url) {
        // so we have to decode the address first
        String address = UrlEncoder.decode(url);
        // store the parsed data
        storeCookie(address, cookie, true);
        // get all stored entries relative to the domain
        return getCookies(address, true);
    }

    /**
     * Gathers every Set-Cookie header of the response into one string: plain name=value pairs
     * first, then the expires, path and domain values, then pieces without '='. A header whose
     * expires date has passed goes to storeCookie instead and adds nothing to the result.
     */
    public final String readBody(HttpConnection connection) {
        // start parsing
        StringBuffer header = new StringBuffer();
        // Holds pieces without an '=', such as a bare secure flag.
        StringBuffer common = new StringBuffer();
        // Also holds path and domain values; it is keyed by the attribute name as written, so it
        // keeps one value per spelling across all headers.
        Hashtable expires = new Hashtable();
        // Cookie name to value across all headers; a later header with the same name replaces the
        // earlier value.
        Hashtable string_cookies = new Hashtable();
        try {
            // try getting the headers from connection
            connection.getHeaderField(0);
            // The getHeaderField(0) call above moves the connection into its connected state so
            // the keys can be read; the loop stops at the first index whose key is null.
            for(int cookie_index=0; connection.getHeaderFieldKey(cookie_index) != null; ++cookie_index) {
                if(connection.getHeaderFieldKey(cookie_index).equalsIgnoreCase("Set-Cookie")) {
                    // get the cookie data in an array
                    String raw_data = connection.getHeaderField(cookie_index); boolean valid = false;
                    if(raw_data != null) {
                        String data = raw_data.toLowerCase();
                        // The date runs from the '=' after expires to the next ';' after it, or to
                        // the end of the header; a header with no expires counts as valid.
                        int exp_index = data.indexOf("expires");
                        valid = true;
                        if(exp_index >= 0) {
                            int start = raw_data.indexOf("=", exp_index), end;
                            String exp_str;
                            if((end = raw_data.indexOf(";", exp_index)) < 0) exp_str = raw_data.substring(start + 1);
                            else exp_str = raw_data.substring(start + 1, end);
                            // Passes when the date is not before now, whereas storeCookie needs it
                            // to be strictly later.
                            valid = CookieParser.parseDate(exp_str) >= System.currentTimeMillis();
                        }
                    }
                    // Passed with check_sub_domain true, which removes an existing entry of that
                    // name, and left out of the result.
                    if(!valid) { storeCookie(connection.getURL(), raw_data, true); continue; }
                    String[] cookie = DataInputReader.split(raw_data, ";");
                    // parse the name and set the cookie value
                    for(int cookie_prop_index = 0; cookie_prop_index < cookie.length; ++cookie_prop_index) {
                        int separator;
                        // A separator at index 0 fails this test, so a piece that starts with '='
                        // is handled like one without a separator.
                        if((separator = cookie[cookie_prop_index].indexOf("=")) > 0) {
                            String cookie_prop_name = cookie[cookie_prop_index].substring(0, separator).trim();
                            if(cookie_prop_name.equalsIgnoreCase("expires")) {
                                // the date ends with GMT
                                int weekday_index = cookie[cookie_prop_index].indexOf("GMT");
                                if (weekday_index > 0) {
                                    // whatever follows the date after the commas is parsed again
                                    expires.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1, weekday_index + 3));
                                    weekday_index += 3;
                                    while (cookie[cookie_prop_index].length() > weekday_index && cookie[cookie_prop_index].charAt( weekday_index) == ',') ++weekday_index;
                                    if (weekday_index < cookie[cookie_prop_index].length()) {
                                        cookie[cookie_prop_index] = cookie[cookie_prop_index].substring(weekday_index);
                                        // Stepping the index back makes the next pass read the
                                        // rewritten piece; nothing is reread when GMT ends the
                                        // piece.
                                        --cookie_prop_index;
                                    }
                                } else expires.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1));
                            } else if (cookie_prop_name.equalsIgnoreCase("path")) {
                                // strip the path extra
                                int path_index = cookie[cookie_prop_index].indexOf(",");
                                if (path_index > 0) {
                                    // The first comma ends the path, and the text after it is
                                    // reread as a new piece.
                                    expires.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1, path_index));
                                    // Always true, since the comma lies inside the piece; a
                                    // trailing comma leaves an empty piece, which the final branch
                                    // ignores because indexOf of an empty string is 0.
                                    if (cookie[cookie_prop_index].length() > path_index) { cookie[cookie_prop_index] = cookie[cookie_prop_index].substring(path_index + 1); --cookie_prop_index; }
                                } else { expires.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1)); }
                            } else if(cookie_prop_name.equalsIgnoreCase("domain") || cookie_prop_name.equalsIgnoreCase("path")) {
                                // The domain value is kept exactly as it follows '=', leading
                                // spaces included.
                                expires.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1));
                            }
                            else string_cookies.put(cookie_prop_name, cookie[cookie_prop_index].substring(separator + 1));
                        }
                        else if (common.toString().indexOf(cookie[cookie_prop_index]) < 0) common.append(cookie[cookie_prop_index]);
                    }
                }
            }
        } catch(IOException e) { e.printStackTrace(); }

        // we need to check for possible property changes
        Enumeration keys = string_cookies.keys();
        // Pairs come out in Hashtable order, which is unspecified, each followed by "; ".
        while(keys.hasMoreElements()) {
            // get the name
            String prop_name = (String) keys.nextElement();
            String prop_value = (String) string_cookies.get(prop_name);
            // write into the header
            header.append(prop_name).append("=").append(prop_value).append("; ");
        }

        // we need to write down the expires and other props
        keys = expires.keys();
        while(keys.hasMoreElements()) {
            // get the name
            String prop_name = (String) keys.nextElement();
            String prop_value = (String) expires.get(prop_name);
            // write into the header
            header.append(prop_name).append("=").append(prop_value).append("; ");
        }

        // The pieces without '=' are joined with no separator, straight after the last "; ".
        header.append(common);
        // Returns an empty string when no Set-Cookie header was kept.
        return header.toString();
    }
}
