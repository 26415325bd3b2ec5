/*
 * Public key and value strings added on top of PreferenceBase.
 */
package unnamed;

public final class KeyValuePair extends PreferenceBase {
   public String key;
   public String value;
}
