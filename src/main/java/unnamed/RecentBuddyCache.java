package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Keeps up to 1000 names in record slots, indexed by a list of packed longs from least to most
 * recently written.
 */
public class RecentBuddyCache implements StreamSerializable
{
	private long lastKey;
	private String lastValue;
	private Vector entries;

	RecentBuddyCache(ContactManager manager)
	{
		lastKey = 0L;
		lastValue = "";
		// Sized above the 1000-entry limit so the list never grows.
		entries = new Vector(1001);
	}

	public final String lookup(final long targetKey)
	{
		// One-entry cache: a repeated key skips the scan and the storage read.
		if (targetKey == lastKey)
		{
			return lastValue;
		}
		String result = "";
		synchronized (entries)
		{
			int count = entries.size();
			for (int i = 0; i < count; ++i)
			{
				long token = (Long) (entries.elementAt(i));
				// Each entry packs the key in the low 32 bits and the slot in the high 32, e.g.
				// key 12345 in slot 3 is 3L << 32 | 12345.
				if (targetKey == (token & 4294967295L))
				{
					byte[] data = RecordStorage.readEntry("qq_rms_buddys", (int) (token >>> 32), 1000);
					// A missing record yields "" and that miss is cached too.
					if (data == null)
					{
						result = "";
					}
					else
					{
						result = new String(RecordStore2.decode(data, 0, data.length));
					}
					break;
				}
			}
		}
		lastKey = targetKey;
		lastValue = result;
		return result;
	}

	// Add or update a buddy name entry
	// name = display name string, key = buddy UIN
	// Maps UIN -> slot index (0~999) in RMS, with LRU eviction
	public final void put(String name, long key)
	{
		if (name == null)
		{
			return;
		}
		// Keeps the one-entry lookup cache in step with the new name.
		if (key == lastKey)
		{
			lastValue = name;
		}
		synchronized (entries)
		{
			int count = entries.size();
			for (int i = 0; i < count; ++i)
			{
				long entry = (Long) (entries.elementAt(i));
				if (key == (entry & 4294967295L))
				{
					RecordStorage.writeEntry(RecordStore2.encode(name), "qq_rms_buddys", (int) (entry >>> 32), 1000);
					// Moving the entry to the end marks it most recently written; the oldest stays
					// at index 0.
					entries.removeElement((Long) (entry));
					entries.addElement((Long) (entry));
					RecordStorage.saveToRecord(this, 200);
					return;
				}
			}
			// When full, the slot of the oldest entry is reused; otherwise the next slot equals
			// the count, 0 to 999.
			if (count == 1000)
			{
				long oldEntry = (Long) (entries.firstElement());
				entries.removeElementAt(0);
				int index = (int) (oldEntry >>> 32);
				RecordStorage.writeEntry(RecordStore2.encode(name), "qq_rms_buddys", index, 1000);
				entries.addElement(new Long(key | (long) index << 32));
			}
			else
			{
				RecordStorage.writeEntry(RecordStore2.encode(name), "qq_rms_buddys", count, 1000);
				entries.addElement(new Long(key | (long) count << 32));
			}
			// The list is saved after every change so it matches the stored names.
			RecordStorage.saveToRecord(this, 200);
		}
	}

	// Persistence
	@Override
	public final void writeTo(final DataOutputStream out)
	{
		try
		{
			synchronized (entries)
			{
				int count = entries.size();
				// Format: entry count, then each packed long in list order; readFrom reads the
				// same.
				out.writeInt(count);
				for (int i = 0; i < count; ++i)
				{
					out.writeLong(((Long) (entries.elementAt(i))));
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	@Override
	public final void readFrom(final DataInputStream in)
	{
		try
		{
			synchronized (entries)
			{
				// Loading replaces the list rather than merging into it.
				entries.removeAllElements();
				int count = in.readInt();
				for (int i = 0; i < count; ++i)
				{
					long value = in.readLong();
					entries.addElement(new Long(value));
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	public RecentBuddyCache()
	{
	}

	// ─── 错误报告 ───
	// Called by the browser's history screen; nothing in this source shows an effect for them.
	public static void register(Panel screen, boolean on)
	{
	}

	public static void refreshAll()
	{
	}

	/**
	 * Message is a string-table prefix chosen by code, then string 205, '=' and the code; unlisted
	 * codes use 217.
	 */
	public static void reportError(int categoryCode)
	{
		StringBuffer sb = new StringBuffer();
		switch (categoryCode)
		{
			case 1:
				sb.append(QqStringTable.getString(209)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 2:
				sb.append(QqStringTable.getString(206)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 3:
				sb.append(QqStringTable.getString(210)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 40:
			case 41:
			case 42:
				sb.append(QqStringTable.getString(207)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 16:
				sb.append(QqStringTable.getString(212)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 17:
				sb.append(QqStringTable.getString(208)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 31:
				sb.append(QqStringTable.getString(213)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 32:
				sb.append(QqStringTable.getString(214)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 33:
				sb.append(QqStringTable.getString(215)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 50:
				sb.append(QqStringTable.getString(684)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			case 60:
				sb.append(QqStringTable.getString(667)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
				break;
			default:
				sb.append(QqStringTable.getString(217)).append(QqStringTable.getString(205)).append('=').append(categoryCode);
		}
		// 追加错误文本
		AppEngine.primaryHandler.appendText(sb, false, categoryCode);
		// 尚未显示时显示
		if (!AppEngine.userState.isShown())
		{
			AppEngine.userState.show();
		}
	}

	/**
	 * 121 returns true without appending anything; other codes append and return the flag used,
	 * false for 73, 80 and 84.
	 */
	public static boolean reportErrorWithText(int commandCode, String errorText)
	{
		StringBuffer sb = new StringBuffer();
		boolean showUserState;
		switch (commandCode)
		{
			case 73:
			case 80:
			case 84:
				sb.append(errorText).append(".\u9519\u8befID=").append(commandCode);
				showUserState = false;
				break;
			case 86:
			case 90:
			case 91:
				sb.append(errorText).append("\u547d\u4ee4ID").append(commandCode);
				showUserState = true;
				break;
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 113:
				sb.append(errorText).append("\u547d\u4ee4ID").append(commandCode);
				showUserState = true;
				break;
			case 121:
				sb.append("\u90ae\u4ef6\u4fe1\u606f\u65e0\u6cd5\u83b7\u53d6");
				return true;
			default:
				sb.append("unknow error: unknow cmd");
				showUserState = true;
		}
		// 追加错误文本
		AppEngine.primaryHandler.appendText(sb, showUserState, 0);
		// 尚未显示时显示
		if (!AppEngine.userState.isShown())
		{
			AppEngine.userState.show();
		}
		return showUserState;
	}

	// ─── reportSubError（子命令错误） ───
	public static int reportSubError(int commandCode, int subCommandCode, int subByteIdx, String errorText)
	{
		// Returns subByteIdx for command 109 with index 1 to 5, else -1; each path appends one
		// line with the flag true.
		StringBuffer sb = new StringBuffer();
		int numOfMsg = subByteIdx;
		switch (commandCode)
		{
			case 109:
				switch (subByteIdx)
				{
					case 1:
					case 2:
					case 3:
					case 4:
						sb.append(errorText).append("\u9519\u8befID").append(subByteIdx).append("\u547d\u4ee4ID").append(commandCode).append("\u5b50\u547d\u4ee4ID").append(subCommandCode);
						AppEngine.primaryHandler.appendText(sb, true, 0);
						return numOfMsg;
					case 5:
						sb.append("\u88ab\u67e5\u7528\u6237\u6ca1\u6709\u8bbe\u7f6e\u4e2a\u4eba\u4fe1\u606f").append("\u9519\u8befID").append(subByteIdx).append("\u547d\u4ee4ID").append(commandCode).append("\u5b50\u547d\u4ee4ID").append(subCommandCode);
						AppEngine.primaryHandler.appendText(sb, true, 0);
						return numOfMsg;
					default:
						sb.append("unknow error: unknow subcmd");
						numOfMsg = -1;
						AppEngine.primaryHandler.appendText(sb, true, 0);
						return numOfMsg;
				}
			default:
				sb.append("unknow error: unknow cmd and subcmd");
				numOfMsg = -1;
		}
		AppEngine.primaryHandler.appendText(sb, true, 0);
		return numOfMsg;
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked exception escape without a throws clause; nothing is
		// ever returned.
		throw (T) thrown;
	}
}
