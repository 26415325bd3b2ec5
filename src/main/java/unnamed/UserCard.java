/*
 * Data holder for a user card whose toString joins its text fields with length prefixes.
 */
package unnamed;

public final class UserCard extends Packet2 {
    public long userId;
    public String nick;
    public String city;
    public String province;
    public String country;
    public String remark;
    public short code;
    public byte kind;
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Each string is emitted as =length=text and code as =code=; for example, nick "ab" with
        // code 7 begins "=2=ab=7=". A null string field throws NullPointerException.
        sb.append(new StringBuffer("=").append(this.nick.length()).append("=").append(this.nick).toString()).append(new StringBuffer("=").append(this.code).append("=").toString()).append(new StringBuffer("=").append(this.city.length()).append("=").append(this.city).toString()).append(new StringBuffer("=").append(this.province.length()).append("=").append(this.province).toString()).append(new StringBuffer("=").append(this.country.length()).append("=").append(this.country).toString()).append(new StringBuffer("=").append(this.remark.length()).append("=").append(this.remark).toString());
        return sb.toString();
    }
}
