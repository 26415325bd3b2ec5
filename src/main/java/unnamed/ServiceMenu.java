package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ServiceMenu extends AbstractRecord implements ScrollListener, CommandListener {

    // 确定
    private static final Command okCommand = new Command("确定", 4, 1);
    // 返回
    private static final Command backCommand = new Command("返回", 2, 1);

    // 当前选中元素下标
    private int selectedIndex = -1;
    private long qqNumber = -1;

    public ServiceMenu(short time, byte kind) {
        super((short) 6, (byte) 12);
    }

    /**
     * 创建菜单项
     *
     * @param flags   序号
     * @param value   标题
     * @param name    短信内容模板
     * @param domain  服务号码
     * @param path    说明文字
     * @param expires 发送成功后的提示
     * @return 菜单项
     */
    public CookieRecord createItem(byte flags,
                                   String value,
                                   String name,
                                   String domain,
                                   String path,
                                   String expires) {
        CookieRecord item = new CookieRecord(this);
        item.flags = flags;
        item.value = value;
        item.name = name;
        item.domain = domain;
        item.path = path;
        item.expires = expires;
        return item;
    }

    /**
     * 重置菜单项
     */
    public void reset() {
        setModified(true);
        super.expireTime = -1;
        super.updateTime = -1;
        super.elements.removeAllElements();
        super.elements.addElement(createItem(
                (byte) 1,
                // 移动在线
                "移动在线",
                "HQABC,||QQNO||,||KEY||",
                "10661700",
                "开通超级QQ，不用上网也能让QQ全天自动在线，做手机QQ上的VIP用户。"
                        + "还有金色昵称和金色小手机尊贵标识，最高1.6倍QQ等级加速以及好友上线通知等多项功能特权（10元/月）。"
                        + "确定开通后，按短信提示操作。",
                "发送成功"));

        super.elements.addElement(createItem(
                (byte) 2,
                // 关注该好友
                "关注该好友",
                "HQMV,||QQNO||,||KEY||",
                "10661700",
                "超级QQ用户享受好友一上线就有短信通知的特权。还能尊享金色昵称、金色小手机尊贵身份，"
                        + "不用上网也能让QQ全天24小时在线，最高1.6倍QQ等级加速等多项功能特权（10元/月）。确定开通后，按短信提示操作。",
                "发送成功"));

        super.elements.addElement(createItem(
                (byte) 3,
                // 自写短信
                "自写短信",
                "31IPQQ,||QQNO||,||KEY||",
                "10666226",
                "开通超级QQ高级版，做手机QQ的VIP，每月可免费用QQ给好友发至少100条短信。还能尊享全天挂QQ、金色昵称、金色小手机尊贵身份、最高1.6倍QQ等级加速等多项功能特权（15元/月）。确定开通后，按短信提示操作。",
                "发送成功"));

        super.elements.addElement(createItem(
                (byte) 4,
                // 开通超级QQ
                "开通超级QQ",
                "8655,||QQNO||,||KEY||",
                "10661700",
                "开通超级QQ，就可以免费用QQ给好友发短信。还能尊享全天挂QQ、金色昵称、金色小手机尊贵身份、最高1.6倍QQ等级加速等多项功能特权（10元/月）。",
                "发送成功"));
    }

    public void writeTo(DataOutputStream dataOutputStream) {
        try {
            if (isModified() || getChildCount() <= 0) {
                return;
            }
            dataOutputStream.writeShort(super.kind);
            dataOutputStream.writeLong(super.startTime);
            dataOutputStream.writeLong(super.expireTime);
            dataOutputStream.writeLong(super.updateTime);
            dataOutputStream.writeByte(super.priority);
            dataOutputStream.writeInt(super.elements.size());
            for (int i = 0; i < super.elements.size(); i++) {
                CookieRecord item = (CookieRecord) super.elements.elementAt(i);
                dataOutputStream.writeByte(item.flags);
                dataOutputStream.writeUTF(item.value);
                dataOutputStream.writeUTF(item.name);
                dataOutputStream.writeUTF(item.domain);
                dataOutputStream.writeUTF(item.path);
                dataOutputStream.writeUTF(item.expires);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void readFrom(DataInputStream dataInputStream) {
        try {
            setModified(false);
            super.elements.removeAllElements();
            super.kind = dataInputStream.readShort();
            super.startTime = dataInputStream.readLong();
            super.expireTime = dataInputStream.readLong();
            super.updateTime = dataInputStream.readLong();
            super.priority = dataInputStream.readByte();
            int count = dataInputStream.readInt();
            for (int i = 0; i < count; i++) {
                CookieRecord item = new CookieRecord(this);
                item.flags = dataInputStream.readByte();
                item.value = dataInputStream.readUTF();
                item.name = dataInputStream.readUTF();
                item.domain = dataInputStream.readUTF();
                item.path = dataInputStream.readUTF();
                item.expires = dataInputStream.readUTF();
                super.elements.addElement(item);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * 显示菜单项的确认界面
     *
     * @param index  下标
     * @param qqMask QQ号码
     */
    public void confirmItem(byte index,
                            long qqMask) {
        if (index < 0 || index >= super.elements.size()) {
            return;
        }
        selectedIndex = index;
        qqNumber = qqMask;
        CookieRecord item = (CookieRecord) super.elements.elementAt(index);
        String value = item.value == null ? "" : item.value;
        String name = item.path == null ? "" : item.path;
        IdGenerator.showForm(
                value,
                name,
                this,
                new Command[]{okCommand, backCommand},
                false);
    }

    /**
     * 获取菜单项的标题
     *
     * @param index 下标
     * @return 菜单项的标题，最多 6 个字符
     */
    public String getItemTitle(byte index) {
        if (index < 0 || index >= super.elements.size()) {
            return "";
        }
        CookieRecord item = (CookieRecord) super.elements.elementAt(index);
        String value = item.value == null ? "" : item.value;
        if (value.length() > 6) {
            value = value.substring(0, 6);
        }
        return value;
    }

    public void clearChildren() {
    }

    public void addChild(Object record) {
        CookieRecord cookieRecord = (CookieRecord) record;
        int flags = cookieRecord.flags - 1;
        if (flags < 0 || flags >= super.elements.size()) {
            return;
        }
        super.elements.setElementAt(record, flags);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            ResourceRegistry.network.goBack();
        }
        if (c == okCommand) {
            if (selectedIndex < 0 || selectedIndex >= super.elements.size()) {
                return;
            }
            CookieRecord item = (CookieRecord) super.elements.elementAt(selectedIndex);
            // 发送短信
            SmsSender sender = new SmsSender(this);
            // 短信内容模板
            String name = item.name;
            if (qqNumber > 0) {
                name = TextUtil.replaceFrom(name, 0, "||QQNO||", new StringBuffer().append(qqNumber).toString());
            }
            // 获取并替换 User-Token
            byte[] token = AppEngine.getUserToken();
            if (token != null
                    && token.length > 0
                    && name.indexOf("||KEY||") != -1) {
                name = TextUtil.replaceAll(name, "||KEY||", TextUtil.toHexString(token));
                AppEngine.tick();
            }
            sender.send(item.domain, name, selectedIndex);
        }
    }

    public void onSize(int resultCode,
                       int itemIndex) {
        if (itemIndex < 0 || itemIndex >= super.elements.size() || selectedIndex != itemIndex) {
            return;
        }
        CookieRecord item = (CookieRecord) super.elements.elementAt(itemIndex);
        String value = item.value == null ? "" : item.value;
        String expires = item.expires == null ? "" : item.expires;
        if (resultCode == 2) {
            IdGenerator.showForm(
                    value,
                    expires,
                    this,
                    new Command[]{backCommand},
                    false);
        } else {
            IdGenerator.showForm(
                    value,
                    "发送失败！",
                    this,
                    new Command[]{backCommand},
                    false);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
