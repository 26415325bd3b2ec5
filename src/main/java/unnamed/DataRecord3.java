/*
 * Plain mutable record with four short header fields, a timestamp, an eight-byte reserved block
 * zeroed on construction, and a payload.
 */
package unnamed;

public class DataRecord3 {
    public short typeId;
    public short version;
    public short length;
    public short checksum;
    public long timestamp;
    public byte[] reserved = new byte[8];
    public byte[] payload;
    
    public DataRecord3() {
        // 初始化保留字段
        for(int i = 0; i < this.reserved.length; i++) {
            this.reserved[i] = 0;
        }
    }
}
