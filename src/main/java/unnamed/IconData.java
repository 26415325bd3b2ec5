/*
 * Struct named "MTT.Icon" with the name at tag 0 and the bytes at tag 1, written through TlvWriter
 * and read through DataInputReader. Errors are printed and swallowed.
 */
package unnamed;

public final class IconData extends JceStruct {
   private String name = "";
   private byte[] data = new byte[1];

   public final String getClassName() {
      return "MTT.Icon";
   }

   public final boolean equals(Object other) {
      IconData icon = (IconData)other;
      if(this.name.equals(icon.name)) {
         return this.data.equals(icon.data);
      } else {
         return false;
      }
   }

   public final void writeTo(TlvWriter writer) {
      try {
         writer.writeString(this.name, 0);
         writer.writeBytes(this.data, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void readFrom(DataInputReader reader) {
      try {
         // Each field is reset just before its read. If a read throws, that field keeps its
         // default ("" or a one-byte zero array) while any later field keeps its previous value.
         this.name = "";
         this.name = reader.readString(this.name, 0, true);
         this.data = new byte[1];
         this.data[0] = 0;
         this.data = reader.readBytes(1, true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
