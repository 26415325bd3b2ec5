/*
 * Response struct "MTT.PageBrowserRsp" with a result byte at tag 0, a message at tag 1 and a
 * detail at tag 2. writeTo and readFrom use these tags, equals compares all three fields, and I/O
 * errors are printed and swallowed.
 */
package unnamed;

public final class PageBrowserResponse extends JceStruct {
	public byte result = 0;
	public String message = "";
	public String detail = "";

	public final String getClassName() {
		return "MTT.PageBrowserRsp";
	}

	public final boolean equals(Object o) {
		PageBrowserResponse response = (PageBrowserResponse) o;
		return JceUtil.equalBytes(result, response.result)
				&& message.equals(response.message)
				&& detail.equals(response.detail);
	}

	public final void writeTo(TlvWriter tlvWriter) {
		try {
			tlvWriter.writeByte(result, 0);
			tlvWriter.writeString(message, 1);
			tlvWriter.writeString(detail, 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void readFrom(DataInputReader dataInputReader) {
		try {
			// Each field is reset just before its required read. If a read throws, that field
			// stays at its default while later fields keep their old values.
			result = 0;
			result = dataInputReader.readByte(result, 0, true);
			message = "";
			message = dataInputReader.readString(message, 1, true);
			detail = "";
			detail = dataInputReader.readString(detail, 2, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
