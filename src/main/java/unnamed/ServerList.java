/*
 * Persisted record holding a list of strings whose content depends on priority: server socket
 * addresses for priorities 0, 1 and 13, user tip texts for 4 and 5, and nothing for the others.
 * When the static server is set, it replaces the built-in address list for the server priorities.
 * writeTo and readFrom store kind, three timestamps, priority and the entries in a fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ServerList extends AbstractRecord {
    /** socket://HOST:PORT of the IM server named by the KQQ-Servers application property; null = the list below. */
    static String server;

    public ServerList(short k, byte p) {
        super(k, p);
    }

	/**
	 * Marks the record modified, which also stops writeTo from saving it until readFrom clears the
	 * flag.
	 */
	public final void reset() {
		setModified(true);
		// expireTime and updateTime become -1, and startTime is kept.
		expireTime = -1;
		updateTime = -1;
        elements.removeAllElements();
        // A configured server replaces the whole built-in list, leaving one entry, for priorities
        // 0, 1 and 13 only.
        if (server != null && (priority == 0 || priority == 1 || priority == 13)) {
            elements.addElement(server);
            return;
        }
		// Priorities 2 and 3, and any value without a case, end with an empty list.
		switch (priority) {
		case 0:
			elements.addElement("socket://203.0.113.1:13001");
			elements.addElement("socket://203.0.113.2:14000");
			elements.addElement("socket://203.0.113.3:14000");
			elements.addElement("socket://203.0.113.4:14000");
			elements.addElement("socket://203.0.113.5:13001");
			break;
        case 13:
            elements.addElement("socket://203.0.113.7:14000");
            break;
		case 1:
			elements.addElement("socket://203.0.113.6:14000");
			break;
		case 2:
			break;
		case 3:
			break;
		case 5:
		case 4:
			// usage tips shown to the user
			if (priority == 4) {
                elements.addElement("QQ使用提示：新消息到达，按5键就能直接读取！");
                elements.addElement("QQ使用提示：好友太多？试试1/4键，就能翻页显示好友列表！");
                elements.addElement("QQ使用提示：想不想换个皮肤颜色？按下0键，色彩随手掌握！");
                elements.addElement("QQ使用提示：手机也能成为对讲机！免费发送语音消息！");
                elements.addElement("QQ使用提示：手机也能挂Q，一边上手机腾讯网，一边聊QQ！");
                elements.addElement("QQ使用提示：分组太多，试试*键和#键，想开就开，想关就关！");
                elements.addElement("QQ使用提示：分享您手机里的照片、文件，试试文件传输功能！");
			} else {
                elements.addElement("尊贵的超级QQ用户：您上升QQ等级可以比别人快哦。");
                elements.addElement("尊贵的超级QQ用户：移动在线功能让您全天24小时在线。");
                elements.addElement("尊贵的超级QQ用户：设置关注好友，一上线就有短信通知您哦。");
                elements.addElement("尊贵的超级QQ用户：您可以用短信查找在线好友聊天。");

                elements.addElement("QQ使用提示：新消息到达，按5键就能直接读取！");
                elements.addElement("QQ使用提示：好友太多？试试1/4键，就能翻页显示好友列表！");
                elements.addElement("QQ使用提示：想不想换个皮肤颜色？按下0键，色彩随手掌握！");
                elements.addElement("QQ使用提示：手机也能挂Q，一边上手机腾讯网，一边聊QQ！");
			}
		}
	}

    public final String getServer(int idx) {
		// Out-of-range indexes, including negatives and any index on an empty list, return an
		// empty string instead of throwing.
		if ((idx < 0) || (idx >= elements.size())) {
			return "";
		}
        String url = (String)elements.elementAt(idx);
        return url;
	}

    public final void removeServer(String url) {
		// Only priorities 0 and 13 allow removal; removeElement drops only the first matching
		// entry, and an absent url changes nothing.
		if ((priority != 13) && (priority != 0)) {
			return;
		}
		elements.removeElement(url);
	}

    public final void writeTo(DataOutputStream os) throws IOException {
		// Writes nothing when the record is marked modified or getChildCount() is zero or less, so
		// the stream simply carries no bytes for it.
		if ((isModified()) || (getChildCount() <= 0)) {
			return;
		}
        // Layout: short kind, three longs (start, expire, update), byte priority, int count, then
        // each entry in modified UTF-8; readFrom reads in the same order.
        os.writeShort(kind);
		os.writeLong(startTime);
        os.writeLong(expireTime);
        os.writeLong(updateTime);
		// priority
		os.writeByte(priority);
		// size
		os.writeInt(elements.size());
        for (int i=0; i<elements.size(); i++) {
			String entry = (String)elements.elementAt(i);
			os.writeUTF(entry);
		}
	}

    public final void readFrom(DataInputStream is) throws IOException {
		// Clears the modified flag and the current entries first, so a loaded record replaces the
		// list instead of appending to it, and writeTo will save it again.
		setModified(false);
        elements.removeAllElements();
		kind = is.readShort();
		startTime = is.readLong();
        expireTime = is.readLong();
        updateTime = is.readLong();
		// priority
        priority = is.readByte();
		// size
		int size = is.readInt();
		// list
		for (int i=0; i<size; ++i) {
			String element = is.readUTF();
            elements.addElement(element);
		}
	}
}
