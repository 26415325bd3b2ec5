package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Hashtable that, when it's full, discounts entries older than a
 *  cutoff timestamp from its entry count. Lookups, puts and cleaning
 *  are synchronized; keys and values must not be null.
 **/
public final class UsageHashtable {
 
    /**
     *  The number of entries in the hashtable. 
     **/
    private transient int count;  
 
    /**
     *  The minimum number of entries in the hashtable above which 
     *  automatic garbage collection takes place. 
     **/
    private int rehashThreshold; 
 
    /**
     *  Timestamps the number of accesses. 
     **/
    private transient int clock = 0;
 
    /**     
     *  Lowest remaining timestamp after the last cleaning. 
     **/    
    private transient int lowStamp = 0;
 
    /**
     *  Cutoff timestamp for cleaning. 
     **/
    private transient int cutoffStamp = 0;
 
    /**
     *  Buckets of the hashtable entries 
     **/
    private transient HashEntry buckets[];
 
    /** 
     * Constructs a hashtable with the given number of buckets;
     * @param initialCapacity the number of buckets in the table;
     * cleaning occurs when the number of entries reaches 75% of
     * this value
     **/
    public UsageHashtable(int initialCapacity) {
       // Negative sizes are rejected. Zero becomes one bucket, so the modulo below never divides
       // by zero.
       if (initialCapacity<0) throw new IllegalArgumentException();
       if (initialCapacity==0) initialCapacity = 1;  
       buckets = new HashEntry[initialCapacity];
       // For example, 11 buckets give a threshold of 8.
       rehashThreshold = (initialCapacity*75)/100;  
    }
 
    /**
     * Constructs a hashtable of default size
     */
    public UsageHashtable() {
       this(11);  
    }
 
    /**
     *  Returns an enumeration of the keys 
     **/
    private synchronized Enumeration keys() {
       return new HashtableEnumerator(this, buckets, true);
    }
 
    /**
     *  Returns an enumeration of the values 
     **/
    private synchronized Enumeration elements() {
       return new HashtableEnumerator(this, buckets, false);
    }
 
    /**
     *  Returns true if a hashtable entry with the given key is present.
     *  @param  key key to look for 
     *  @return true of entry found, false otherwise
     **/
    public final boolean contains(Object key) {
       // Counts a hit but leaves the stamp, so lookups through contains don't protect an entry
       // from cleaning.
       int hash = key.hashCode();
       HashEntry currentBucket[] = buckets;
       HashEntry currentEntry =  
          currentBucket[(hash & 0x7fffffff) % currentBucket.length];
       while (currentEntry!=null) {
          if (currentEntry.hash == hash && currentEntry.key.equals(key)){
             currentEntry.hits++; // increase usage count
             return true;
          }   
          currentEntry = currentEntry.next;
       }   
       return false; // key not found
    }   
 
    /**
     *  Returns the value corresponding to a given key 
     *  @param  key the key whose value is to be returned 
     *  @return the corresponding value or null if no entry
     *  corresponding to the key was found
     **/
    public final synchronized Object get(Object key) {
       int hash = key.hashCode();
       HashEntry currentBucket[] = buckets;
       HashEntry currentEntry =  
          currentBucket[(hash & 0x7fffffff) % currentBucket.length];
       while (currentEntry!=null) {
          if (currentEntry.hash == hash && currentEntry.key.equals(key)){
             // Refreshes the stamp so cleaning keeps recently read entries; get counts no hit.
             currentEntry.stamp = ++clock;  // mark as used
             return currentEntry.value;
          }
          currentEntry = currentEntry.next;
       }   
       return null; // key not found
    }   
 
    /**
     * Discounts every entry of the chain at or below the cutoff
     * timestamp and tracks the lowest remaining timestamp
     **/
    private synchronized void purge(HashEntry prevEntry) {
       // Recurses to the chain end first, so each entry is judged after its successors. Recursion
       // depth equals chain length. This method cannot unlink the entry it was called on.
       if(prevEntry.next != null) {
          purge(prevEntry.next);
          if(prevEntry.next.stamp<=cutoffStamp)
             prevEntry.next = prevEntry.next.next;  // unlink discounted entry
       }
       // Stale entries lower count; survivors may lower lowStamp.
       if(prevEntry.stamp<=cutoffStamp)    
          count--;  // decrease entry count
       else
          if (lowStamp > prevEntry.stamp)
             lowStamp = prevEntry.stamp;  // lowest remaining
    }
 
    /**
     *  Discounts all entries with a timestamp at or below the midpoint
     *  of the lowest and the current timestamp.
     *  @return false if the table has fewer than two buckets
     **/
    private synchronized boolean shrink() {
       HashEntry currentBucket[] = buckets;
       // A one-bucket table is never cleaned, so put gives up instead of retrying.
       if(currentBucket.length<2) return false;
       // cutoff time is average of highest and lowest stamps
       cutoffStamp = (clock + lowStamp)/2;
       // Reset to clock so purge can lower it to the oldest survivor.
       lowStamp = clock; // start over again
       for (int i = currentBucket.length ; --i>=0 ; ) {
          if(currentBucket[i] != null) {
             purge(currentBucket[i]);
             // purge cannot unlink a chain's head, so a stale head is dropped here.
             if(currentBucket[i].stamp<=cutoffStamp)
                currentBucket[i] = currentBucket[i].next;  // unlink discounted head
          }
      } 
      return true;
    }
 
    /**
     *  Puts the given value into the hash table. Returns the old
     *  value corresponding to the key or null (if the key was not
     *  found). 
     **/
    public final synchronized Object put(Object key, Object value) {
       // Make sure the value is not null
       if (value == null) throw new NullPointerException();
 
       // Makes sure the key is not already in the table
       HashEntry currentBucket[] = buckets;
       // A null key throws here.
       int hash = key.hashCode();
       int index = (hash & 0x7fffffff)%currentBucket.length;
       HashEntry currentEntry = currentBucket[index];
       while (currentEntry!=null) {
          if (currentEntry.hash == hash && currentEntry.key.equals(key)){
             Object old = currentEntry.value;
             currentEntry.value = value;
             // Updating an existing key counts as both a use and a hit.
             currentEntry.stamp = ++clock; //mark as used 
             currentEntry.hits++; // also count usage
             return old;
          }
          currentEntry = currentEntry.next;
       }   
       // The key was not found in the table, we need to add it
       if (count>=rehashThreshold) {
         // put retries after cleaning, and the retry may clean again. When cleaning is impossible,
         // the value is dropped and null is returned, the same as a fresh insert.
         if (shrink())
            return put(key,value);
         // cant't insert
         return null;
       }
       HashEntry newEntry = new HashEntry();
       newEntry.hash=hash;
       newEntry.key = key;
       newEntry.value = value;
       newEntry.stamp = ++clock; // mark as used
       // New entries go to the head of their chain.
       newEntry.next = currentBucket[index];
       currentBucket[index] = newEntry;
       count++;
       return null; 
    }
 
    /** 
     *  This method returns a String representation of this UsageHashtable,
     *  used for debugging purposes.
     *  @return String representation of this UsageHashtable
     **/
    public final synchronized String toString() {
       // Pairs the i-th key with the i-th value, so both enumerations walk the same buckets in the
       // same order.
       int max = count-1;
       StringBuffer buf = new StringBuffer();
       Enumeration k = keys();
       Enumeration e = elements();
 
       buf.append("{");
       for (int i = 0 ; i <= max ; i++) {
          String s1 = k.nextElement().toString();
          String s2 = e.nextElement().toString();
          buf.append(s1 + "=" + s2);
          if (i<max) buf.append(", ");
       }
       buf.append("}");
       return buf.toString();
    }
 
    /**
       Returns a vector of the N most used
    **/
    private synchronized HashEntry[] allEntries() {
       // Flattens every chain into one array, so no element is null.
       Vector all = new Vector();
       for (int i = 0; i < buckets.length; i++)
          for (HashEntry e = buckets[i]; e != null; e = e.next)
             all.addElement(e);
       HashEntry[] result = new HashEntry[all.size()];
       all.copyInto(result);
       return result;
    }

    /**
     * Returns the values of the n entries with most hits, highest first. When n is at least count,
     * it returns all values in table order.
     */
    public final Vector getMostUsed(int n) {
 
       // one slot per entry, chained entries included
       HashEntry[] buckets = allEntries();
       Vector result = new Vector();
       
       if(n >= count) {
          // return all entries
          for(int p = 0; p < buckets.length; p++)
             if(buckets[p] != null)
                result.addElement(buckets[p].value);
          return result;                  
       }
 
       // sort the first n
       int j = 0, down = 0;
       int[] sorted = new int[n];
       // Insertion sort of the first n entries, descending by hits.
       for(; j < n && down < buckets.length; down++) 
          if(buckets[down] != null) {
             sorted[j] = down;
             for(int k = j; k > 0; k--) 
                if(buckets[sorted[k]].hits >
                   buckets[sorted[k-1]].hits) {
                   int temp = sorted[k]; 
                   sorted[k] = sorted[k-1];
                   sorted[k-1] = temp;
                }
             j++;    
          }   
 
       // check the rest
       j--;
       // j indexes the lowest kept entry. A later entry with more hits replaces it and bubbles up;
       // ties keep the earlier entry.
       for(int p = down; p < buckets.length; p++)
          if(buckets[p] != null &&
             buckets[p].hits > buckets[sorted[j]].hits) {
             sorted[j] = p;
 
             // sort
             for(int k = j; k > 0; k--) 
                if(buckets[sorted[k]].hits >
                   buckets[sorted[k-1]].hits) {
                   int temp = sorted[k]; 
                   sorted[k] = sorted[k-1];
                   sorted[k-1] = temp;
                }
          }               
 
       // build the vector
       for(int p = 0; p < n; p++)
          result.addElement(buckets[sorted[p]].value);
 
       return result;
    }    
 
 } // UsageHashTable
