/*
 * Builds and drives the LCDUI forms for writing, forwarding and sending a short message. An open
 * variant stores mode, contact, type and preset text, and showScreen then builds either the
 * editable compose form (mode 0) or a read-only forward form (mode 1). Sending validates the text
 * and number, may split long text into segments behind a confirmation form, then posts through the
 * session or an SmsSender while a progress form is shown. A single commandAction dispatches on
 * which form raised the command, and showNotice and onSize build error and result forms that
 * return to the compose form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 短信编辑界面
 * 
 */
public final class SmsComposeScreen implements ScrollListener, CommandListener, ItemCommandListener
{
    private Form mainForm;//主界面，包含输入框
    private TextField inputField;
    private TextField phoneField;
    private String phoneNumber = "";
    /**
     * 0 builds the compose form and 1 the forward form, as showScreen dispatches; other values
     * show nothing.
     */
    private int mode;
    /**
     * 100 sends to a contact through the session; 101 to 103 use a typed phone number, with 102
     * appending a stored suffix and 103 capped at 70 characters.
     */
    private int type = 0;// 发送类型（100~103）
    private MainCanvas midlet;
    private ChannelItem contact;
    // Screen 界面，处理界面指令
    private Command sendCommand = new Command(QqStringTable.getString(39), Command.OK, 1);
    private Command backCommand = new Command(QqStringTable.getString(1), Command.BACK, 1);
    private Command continueCommand = new Command(QqStringTable.getString(2), Command.BACK, 1);
    private Command cancelCommand = new Command(QqStringTable.getString(0), Command.OK, 1);
    /**
     * Used as the confirm button of the split, error and result forms.
     */
    private Command okCommand = new Command(QqStringTable.getString(0), Command.OK, 1);
    private Command retryCommand = new Command(QqStringTable.getString(279), Command.OK, 1);//重试
    private Command skipCommand = new Command(QqStringTable.getString(429), Command.OK, 1);
    // 编辑
    private Command editCommand = new Command(QqStringTable.getString(33), Command.OK, 1);

    private Command itemSendCommand = new Command(QqStringTable.getString(35), Command.OK, 2);
    private Form tipForm;//发送提示界面
    private Form confirmForm;//确认界面
    private Form errorForm;
    private Form resultForm;
    private Form splitForm = null;//分割提示界面
    private String presetText = "";// 预填充的内容
    /**
     * Taken from the counter shared with ScrollTextPanel and passed to SmsSender with each send.
     */
    private int sessionId = ScrollTextPanel.nextId();

    // 短信分割信息
    private Vector segments = new Vector();
    // 分割确认后待发送
    private boolean pending = false;

    // 是否通过会话发送短信
    private boolean sendDirect = true;
    // 是否以只读方式显示号码
    private boolean showRecipient = false;
    // 发送短信API
    private SmsSender smsSender = null;

    /**
     * 初始化，并以1000ms定时执行消息队列任务
     */
    public SmsComposeScreen(MainCanvas midlet2)
    {
        midlet = midlet2;
        // The task receives this screen; the static accessors at the end of the class expose
        // pending, segments and sending to other classes in the package.
        midlet.schedule(new MessageQueueTask(this), 1000L, false);
    }

    // 调用短信接口打开界面
    public final void openFlagged(int mode2, ChannelItem contact2, int type2, String presetText2, boolean sendDirect2) {
        open(mode2, contact2, type2, presetText2);
        // Assigned after open because open always resets sendDirect to true.
        sendDirect = sendDirect2;
    }

    // 上面的open()加上一个默认的手机号码
    public final void openWithDraft(int mode2, ChannelItem contact2, int type2, String presetText2, boolean sendDirect2, String draft)
    {
        open(mode2, contact2, type2, presetText2);
        sendDirect = sendDirect2;
        // Assigned after open so it overrides any number open copied from the contact.
        phoneNumber = draft;
    }

    /**
     * 根据情况打开界面
     * @param aMode 界面的打开方式
     * @param contact 联系人
     * @param aType 发送类型
     * @param presetText 预填充的短信内容
     */
    public final void open(int aMode, ChannelItem contact, int aType,
			String presetText) {
        // Only openFlagged and openWithDraft can make it false afterwards.
        sendDirect = true;

        this.mode = aMode;
        this.contact = contact;
        this.type = aType;
        this.presetText = presetText;

        // If the contact has no text, phoneNumber keeps whatever value it held before.
        if (this.contact != null && contact.getText() != null && contact.getText().length() > 0)
        {
            phoneNumber = contact.getText();
        }

        if (segments != null)
        {
            // Old segments are dropped, but pending is left as it was; clearPending resets it.
            segments.removeAllElements();
        }
    }

    public final void clearPending() {
        pending = false;
    }

    /**
     * 使用Form构建短信编辑界面
     */
    private void buildScreen()
    {
        mainForm = new Form(QqStringTable.getString(223));
        mainForm.deleteAll();
        StringItem item = new StringItem(QqStringTable.getString(432), "", Item.PLAIN);
        switch (type)
        {
            case 100:
            {
                if (contact == null)
                {
                    // With no contact the method returns before adding commands or displaying, so
                    // no form appears.
                    return;
                }
                String contactInfo = new StringBuffer(String.valueOf(contact.getLabel())).append('(').append(contact.getText()).append(')').toString();
                StringItem item2 = new StringItem(new StringBuffer("收件人：\n").append(contactInfo).append("\n").toString(), "", Item.PLAIN);
                //消息内容
                inputField = new TextField("", "", 240, TextField.ANY);
                mainForm.append(item2);
                mainForm.append(item);
                // After the input, exactly one hint is appended, chosen by the first match:
                // contact state 0, then a deadline, then settings ready, else a default.
                mainForm.append(inputField);
                // 根据联系人状态追加提示
                if (contact.getState() == 0)
                {
                    mainForm.append(QqStringTable.getString(657));
                }
                else if (contact.hasDeadline())
                {
                    mainForm.append(QqStringTable.getString(656));
                }
                else if (AppEngine.isSettingsReady())
                {
                    mainForm.append(QqStringTable.getString(658));
                }
                else
                {
                    mainForm.append(QqStringTable.getString(589));
                }
                break;
            }
            case 101:
            case 102:
            case 103:
            {
                String s = QqStringTable.getString(433);
                StringItem item2 = new StringItem(s, "", Item.PLAIN);
                phoneField = new TextField("", phoneNumber, 20, TextField.PHONENUMBER);//手机号码文本框
                // v is both the field's maximum size and the cut for preset text: 240 for type
                // 101, 70 for 103, and for 102 70 minus the suffix and 3, e.g. a 10-character
                // suffix gives 57.
                int v = 70;
                if (type == 101)
                {
                    inputField = new TextField("", "", 240, TextField.ANY);
                    v = 240;
                }
                else if (type == 102)
                {
                    // 预留后缀的长度
                    v = 70 - ResourceRegistry.getStoredString((byte) 19).length() - 3;
                    inputField = new TextField("", "", v, TextField.ANY);
                }
                else
                {
                    inputField = new TextField("", "", 70, TextField.ANY);
                }
                if (presetText != null && presetText.length() > 0)
                {// 预填充的短信内容
                    // Truncating to v keeps setString within the field's maximum size, which
                    // TextField would otherwise reject with an exception.
                    inputField.setString(presetText.substring(0, Math.min(v, presetText.length())));
                }
                mainForm.append(item2);
                if (showRecipient)
                {// 号码只读显示
                    StringItem recipientItem = new StringItem(phoneNumber, "", Item.PLAIN);
                    mainForm.append(recipientItem);
                    // One-shot flag: cleared after use, so the next build shows the editable phone
                    // field again.
                    showRecipient = false;
                }
                else
                {
                    mainForm.append(phoneField);
                }
                mainForm.append(item);
                mainForm.append(inputField);
                if (AppEngine.isSettingsReady() && sendDirect)
                {
                    mainForm.append(QqStringTable.getString(658));
                }
                break;
            }
        }
        mainForm.addCommand(sendCommand);
        // The item command for inserting text is offered only while TextInputHelper reports
        // active.
        if (TextInputHelper.isActive())
        {
            inputField.addCommand(itemSendCommand);
        }
        mainForm.addCommand(backCommand);
        inputField.setItemCommandListener(this);
        mainForm.setCommandListener(this);
        midlet.gameCanvas.showScreen(mainForm, true);
    }

    // 显示界面
    public final void showScreen()
    {
        switch (mode)
        {
        	//短信编辑
            case 0:
                buildScreen();
                return;
            case 1:
            {
            	//短信转发的界面
                this.mainForm = new Form(QqStringTable.getString(430));
                // Forward form: the preset text sits in an uneditable field, and editCommand later
                // rebuilds the compose form with the same preset text.
                String text2 = QqStringTable.getString(431);
                String s = presetText;
                String text4;
                switch (type) {
					case 100:
						text4 = new StringBuffer(String.valueOf(text2)).append(" ").append(
								contact.getLabel()).toString();
						StringItem item3 = new StringItem(text4, "", Item.PLAIN);
						// Type 100 takes the number from the contact; type 101 instead writes the
						// current number into the contact when one exists.
						phoneNumber = contact.getText();
						inputField = new TextField("", s, 240, TextField.UNEDITABLE);
						mainForm.append(item3);
						mainForm.append(inputField);
						break;
					case 101:
						text4 = new StringBuffer(String.valueOf(text2)).append(" ").append(
								phoneNumber).toString();
						if (contact != null)
							contact.setText(phoneNumber);
						StringItem item2 = new StringItem(text4, "", Item.PLAIN);
						inputField = new TextField("", s, 240, TextField.UNEDITABLE);
						mainForm.append(item2);
						mainForm.append(inputField);
						break;
				}
                mainForm.addCommand(editCommand);
                mainForm.addCommand(backCommand);
                mainForm.setCommandListener(this);
                midlet.gameCanvas.showScreen(this.mainForm, true);
                break;
            }
        }
    }

    // 清空输入框
    private void clearInput() {
        if (inputField != null)
        {
            inputField.setString("");
        }
    }

    // 返回：真-不空，假：空
    private static boolean isNotEmpty(String str)
    {
        // Null and empty both count as empty.
        return (str == null || str.length() == 0) ? false : true;
    }

    // 发送短信，成功提交返回真
    private boolean sendMessage(String message)
    {
        // Type 100 posts at once with the contact and skips phone-field checks; 101 and 103 fall
        // through unchanged; 102 gets its suffix first; any other type returns true without
        // sending.
        switch (type)
        {
            case 100:
            {
                if (!isNotEmpty(message))
                {
                    Alert alert = new Alert(QqStringTable.getString(164), QqStringTable.getString(434), null, AlertType.INFO);
                    midlet.gameCanvas.showAlert(alert);
                    return false;
                }
                showTipForm();
                midlet.session.postMessage(phoneNumber, contact, message, type);
                return true;
            }
            case 101:
            case 103:
                break;
            case 102:
            {
                if (!isNotEmpty(message))
                {
                    Alert alert = new Alert(QqStringTable.getString(164), QqStringTable.getString(434), null,
                            AlertType.INFO);
                    midlet.gameCanvas.showAlert(alert);
                    return false;
                }
                String suffix = ResourceRegistry.getStoredString((byte) 19);
                // Example with a 10-character suffix: a 65-character message gives 75 > 70, so its
                // first 60 characters plus the suffix are sent, exactly 70.
                if ((message.length() + suffix.length()) > 70)
                {// 超过字数，截断正文后加上后缀
                    message = new StringBuffer(message.substring(0, 70 - suffix.length())).append(suffix).toString();
                    break;
                }
                // 没超过，后面加上后缀
                message = new StringBuffer(message).append(suffix).toString();
                break;
            }
            default:
                return true;
        }
        // The number is read from phoneField, which only the compose form for types 101 to 103
        // creates.
        phoneNumber = phoneField.getString();
        if (!isNotEmpty(phoneNumber))
        {
            Alert x = new Alert(QqStringTable.getString(164), QqStringTable.getString(435), null,
                    AlertType.INFO);
            midlet.gameCanvas.showAlert(x);
            return false;
        }
        if (!isNotEmpty(message))
        {
            Alert x = new Alert(QqStringTable.getString(164), QqStringTable.getString(434), null,
                    AlertType.INFO);
            midlet.gameCanvas.showAlert(x);
            return false;
        }
        // 去掉国家代码前缀
        String number = phoneNumber;
        // Strips a leading 86 or +86: 86123 and +86123 both become 123. Without a prefix the
        // number is trimmed of surrounding spaces; with a prefix the remainder is not trimmed.
        String trimmed = number.trim();
        if (number != null && number.length() > 0)
        {
            if (number != null && number.startsWith("86"))
            {
                trimmed = number.substring(2);
            }
            else if (number.startsWith("+86"))
            {
                trimmed = number.substring(3);
            }
        }
        phoneNumber = trimmed;
        // The cleaned number is written back to the contact so it is reused the next time the
        // screen opens.
        if (contact != null)
        {
            contact.setText(phoneNumber);
        }
        showTipForm();
        // The progress form is shown before sending; sendDirect chooses the session, otherwise an
        // SmsSender created on first use and reused afterwards.
        if (sendDirect)
        {
            midlet.session.postMessage(phoneNumber, null, message, type);
        }
        else
        {
            if (smsSender == null)
            {
                smsSender = new SmsSender(this);
            }
            smsSender.send(phoneNumber, message, sessionId);
        }
        return true;
    }

    /**
     * 显示发送提示界面
     */
    private void showTipForm()
    {
        if (tipForm == null)
        {
            tipForm = new Form(QqStringTable.getString(342));
            tipForm.append(QqStringTable.getString(253));
            tipForm.addCommand(continueCommand);
            tipForm.setCommandListener(this);
        }
        midlet.gameCanvas.showScreen(tipForm, true);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Dispatch is by which form raised the command; forms not yet built are null and never
        // match.
        if (displayable.equals(mainForm))
        {
            if (command.equals(sendCommand))
            {/* 发送 */
                String message = inputField.getString();
                if (type == 103)
                {// 群短信的限制
                    // Type 103 keeps only the first 70 characters and is never split.
                    message = message.substring(0, Math.min(70, message.length()));
                }
                else if ((type == 100) || (type == 101))
                {// 计算分割条数
                    int length = message.length();
                    int size;
                    if (isNotEmpty(message))
                    {
                        segments.removeAllElements();
                        // 每条短信可用的字数
                        int index = 70 - (AppEngine.getAccountName().length() + 16);
                        // Ceiling division: a 100-character message with 45 per segment gives
                        // 100%45 = 10 > 0, so 3 segments of 45, 45 and 10 characters.
                        if (message.length() % index > 0)
                        {
                            size = message.length() / index + 1;
                        }
                        else
                        {
                            size = message.length() / index;
                        }
                        for (int j = 0; j < size; j++)
                        {
                            String substr = message.substring(j * index, Math.min((j + 1) * index, message.length()));
                            segments.addElement(substr);
                        }
                    }
                    else
                    {
                        size = 0;
                    }
                    // An empty message gives size 0; only more than one segment opens the split
                    // form, otherwise sending proceeds directly.
                    String str2 = new StringBuffer("提示:您已输入").append(length).append("个字符,有可能分为").append(size).append("条短信发送.").toString();
                    if (size > 1)
                    {/* 有分割的情况出现，提示分割 */
                        splitForm = new Form(QqStringTable.getString(164));
                        splitForm.append(str2);
                        splitForm.addCommand(okCommand);
                        splitForm.addCommand(backCommand);
                        splitForm.setCommandListener(this);
                        midlet.gameCanvas.showScreen(splitForm, true);
                        return;
                    }
                }
                // On failure an alert has already been shown and the compose form stays current.
                if (sendMessage(message))
                {
                    return;
                }
            }
            else if (command.equals(backCommand))
            {/* 点击直接退出 */
                // Dropping mainForm makes the error and result handlers go back instead of
                // returning to a form that no longer exists.
                phoneNumber = "";
                clearInput();
                mainForm = null;
                midlet.goBack();
                return;
            }
            else if (command.equals(editCommand))
            {
                midlet.gameCanvas.dismissPopup();
                buildScreen();
                return;
            }
        }
        else if (displayable.equals(tipForm))
        {
            if (command.equals(continueCommand))
            {/* 弹出确认界面 */
                // Built once and reused; its cancel returns to the compose form and any other
                // command goes back.
                if (confirmForm == null)
                {
                    confirmForm = new Form(QqStringTable.getString(164));
                    confirmForm.append(QqStringTable.getString(436));
                    confirmForm.addCommand(cancelCommand);
                    confirmForm.addCommand(continueCommand);
                    confirmForm.setCommandListener(this);
                }
                this.midlet.gameCanvas.showScreen(confirmForm, true);
                return;
            }
        }
        else if (displayable.equals(confirmForm))
        {
            if (command.equals(cancelCommand))
            {
                midlet.gameCanvas.showScreen(this.mainForm);
                return;
            }
            midlet.gameCanvas.goBack();
            return;
        }
        else if (displayable.equals(errorForm))
        {
            if (command.equals(okCommand))
            {
                // Clears the text before returning so the failed message is not resent by
                // accident.
                clearInput();
                midlet.gameCanvas.showScreen(this.mainForm);
                return;
            }
            else if (command.equals(retryCommand))/* 重试发送 */
            {
                if (sendMessage(inputField.getString()))
                {
                    return;
                }
            }
            else
            {
                if (command.equals(skipCommand))/* 跳过时不处理 */
                {
                    return;
                }
                // With no compose form left (after back), the screen goes back instead.
                if ((command.equals(continueCommand)) || (command.equals(backCommand)))
                {
                    if (this.mainForm != null)
                    {
                        this.midlet.gameCanvas.showScreen(this.mainForm);
                        return;
                    }
                    this.midlet.gameCanvas.goBack();
                }
            }
        }
        else if (displayable.equals(splitForm))
        {
            if (command.equals(okCommand))
            {/* 确定分割发送 */
                showTipForm();
                // Nothing is sent here; pending records the confirmation for code that reads
                // isPending and getSegments.
                pending = true;
                return;
            }
            if (command.equals(backCommand))
            {
                midlet.goBack();
                return;
            }
        }
        else if (displayable.equals(resultForm))
        {
            if (command.equals(okCommand))
            {
                if (this.mainForm != null)
                {
                    this.midlet.gameCanvas.showScreen(this.mainForm);
                    return;
                }
                this.midlet.gameCanvas.goBack();
                return;
            }
            if (command.equals(backCommand))
            {
                if (this.mainForm != null)
                {
                    this.midlet.gameCanvas.showScreen(this.mainForm);
                    return;
                }
                this.midlet.gameCanvas.goBack();
                return;
            }
        }
    }

    // 处理错误提示信息
    public final void showNotice(byte errorCode, String errorMessage)
    {
        errorForm = new Form(QqStringTable.getString(164));
        // 0 shows a fixed text with ok, which clears input and returns to the compose form; 1 and
        // 7 use the given message or a default; 8 and other codes show the message as given; all
        // but 0 use back.
        switch (errorCode)
        {
            case 0:
            {
                String message = QqStringTable.getString(437);
                errorForm.append(message);
                errorForm.addCommand(okCommand);
                break;
            }
            case 1:
            {
                String s = errorMessage;
                if (s == null || s.length() == 0)
                {// 没有信息时使用默认提示
                    s = QqStringTable.getString(438);
                }
                errorForm.append(s);
                errorForm.addCommand(backCommand);
                break;
            }
            case 7:
            {
                String str = errorMessage;
                if (errorMessage == null || errorMessage.length() == 0)
                {// 没有信息时使用默认提示
                    str = QqStringTable.getString(439);
                }
                errorForm.append(str);
                errorForm.addCommand(backCommand);
                break;
            }
            case 8:
            {
                errorForm.append(errorMessage);
                errorForm.addCommand(backCommand);
                break;
            }
            default:
            {// 其余的一些错误情况
                errorForm.append(errorMessage);
                errorForm.addCommand(backCommand);
            }
        }
        // 确定好指令，展示错误界面
        errorForm.setCommandListener(this);
        midlet.setDisplay(errorForm, true);
        // Input is cleared whichever code was shown.
        clearInput();
    }

    public final void onSize(int aType, int aMode)
    {
        resultForm = new Form(QqStringTable.getString(164));
        // 1 offers back and 2 ok, both returning to the compose form if it exists; any other value
        // leaves an empty form with no commands; aMode is not used.
        switch (aType)
        {
            case 1:
            {
                String s = QqStringTable.getString(440);
                resultForm.append(s);
                resultForm.addCommand(backCommand);
                break;
            }
            case 2:
            {
                String s = QqStringTable.getString(441);
                resultForm.append(s);
                resultForm.addCommand(okCommand);
                break;
            }
        }
        resultForm.setCommandListener(this);
        midlet.setDisplay(resultForm, true);
    }

    public final void commandAction(Command command, Item item)
    {
        if (item.equals(inputField) && command.equals(itemSendCommand))
        {
            // A result of -1 is the only case reported, with an error alert.
            int mod = TextInputHelper.insertIntoField(inputField);
            if (mod == -1)
            {
                Alert alert = new Alert(QqStringTable.getString(16), QqStringTable.getString(302), null, AlertType.ERROR);
                midlet.gameCanvas.showAlert(alert);
            }
        }
    }

    // 下次构建界面时以只读方式显示号码（参数不使用）
    public final void setShowRecipient(boolean flag)
    {
        // The argument is ignored; any call enables read-only display for the next build only.
        showRecipient = true;
    }

    // 获取待发送标记
    static boolean isPending(SmsComposeScreen sms)
    {
        // These static accessors let other classes in the package read pending and segments and
        // trigger sendMessage.
        return sms.pending;
    }

    // 获取分割后的短信内容
    static Vector getSegments(SmsComposeScreen sms)
    {
        return sms.segments;
    }

    // 发送短信内容
    static boolean sendText(SmsComposeScreen sms, String message)
    {
        return sms.sendMessage(message);
    }
}
