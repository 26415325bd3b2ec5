/*
 * A tagged struct named MTT.UpdateRsp, with an int result code at tag 0 and three strings at tags
 * 1 to 3. writeTo writes the fields in tag order through a TlvWriter, and readFrom reads them back
 * through a DataInputReader.
 */
package unnamed;

public final class UpdateResponse
extends JceStruct {
    private int resultCode = 0;
    private String tag = "";
    private String message = "";
    private String detail = "";

    @Override
    public final String getClassName() {
        return "MTT.UpdateRsp";
    }

    public final boolean equals(Object obj) {
        UpdateResponse other = (UpdateResponse)obj;
        // Compares all four fields, the int through JceUtil.equals.
        return JceUtil.equals(this.resultCode, other.resultCode) && this.tag.equals(other.tag) && this.message.equals(other.message) && this.detail.equals(other.detail);
    }

    @Override
    public final void writeTo(TlvWriter writer) {
        try {
            writer.writeInt(this.resultCode, 0);
            writer.writeString(this.tag, 1);
            writer.writeString(this.message, 2);
            writer.writeString(this.detail, 3);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public final void readFrom(DataInputReader readerInstance) {
        try {
            // Each field is reset before being passed as the reader's default, and the final flag
            // is false only for detail at tag 3. An exception is printed and leaves the fields
            // read before it updated.
            this.resultCode = 0;
            this.resultCode = readerInstance.readInt(this.resultCode, 0, true);
            this.tag = "";
            this.tag = readerInstance.readString(this.tag, 1, true);
            this.message = "";
            this.message = readerInstance.readString(this.message, 2, true);
            this.detail = "";
            this.detail = readerInstance.readString(this.detail, 3, false);
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
