/*
 * Runs several phone screens from one pair of command listeners: an alias form for a ChannelItem,
 * a message text box with a preview item, a list of stored text rows behind a fixed first row, and
 * a one-field form saved through AppEngine. commandAction tells commands apart mostly by object
 * identity, opens or closes screens through midlet.gameCanvas, and writes results back to
 * AppEngine. As a Runnable it sends one SMS text on a background thread, using the number and text
 * that fill sets before starting that thread. open, send, showDialog and forwardMessage pass their
 * work to an SmsComposeScreen.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSenderScreen implements Runnable, CommandListener, ItemCommandListener {

    private static final String kTitle = QqStringTable.getString(388);
    private static final String kSendLabel = QqStringTable.getString(389);
    private static final String kAdd = QqStringTable.getString(390);
    private static final String kSettings = QqStringTable.getString(392);
    private static final String kMessage = QqStringTable.getString(394);
    private static final String kCannotRemove = QqStringTable.getString(395);

    private MainCanvas midlet;
	
	private Form formView;
    /**
     * okCommand, returnCommand and refreshCommand share one label and the BACK type. commandAction
     * tells them apart only by identity, so each must remain a separate instance.
     */
    private Command okCommand = new Command(QqStringTable.getString(1),Command.BACK,1);
    /**
     * commandAction treats this command as the save step of the alias form: it queues the field
     * text with currentSession and closes the form.
     */
    private Command cancelCommand = new Command(QqStringTable.getString(107),Command.SCREEN,1);
	private Command backCommand = new Command(QqStringTable.getString(38),Command.SCREEN,1);
	private TextField textField;
    
	private Form mainForm = new Form(kSettings);
	private TextField phoneField = new TextField(QqStringTable.getString(202),"",15,TextField.ANY);
	private Command checkCommand = new Command(QqStringTable.getString(35),Command.SCREEN,3);

    private TextBox messageBox;
    private StringItem messagePreview;
    /**
     * saveCommand, discardCommand, cancelCommand and saveNumberCommand all use the same label, so
     * only the object decides which branch runs.
     */
    private Command saveCommand = new Command(QqStringTable.getString(107),Command.SCREEN,1);
	private Command discardCommand = new Command(QqStringTable.getString(107),Command.SCREEN,1);
	private Command editCommand = new Command(QqStringTable.getString(35),Command.SCREEN,3);
	private Command returnCommand = new Command(QqStringTable.getString(1),Command.BACK,1);
	private Command previewCommand = new Command(QqStringTable.getString(204),Command.SCREEN,1);

    private List itemList;
    private Command refreshCommand = new Command(QqStringTable.getString(1),Command.BACK,1);
    private Command sendCommand = new Command(kSendLabel,Command.SCREEN,1);
	private Command editItemCommand = new Command(QqStringTable.getString(204),Command.SCREEN,1);
    private Command addItemCommand = new Command(QqStringTable.getString(200),Command.SCREEN,1);
    private Command deleteItemCommand = new Command(QqStringTable.getString(201),Command.SCREEN,1);

    private Command saveItemCommand = new Command(QqStringTable.getString(35),Command.SCREEN,3);
    private TextBox itemEditBox;
    private Command confirmAddCommand = new Command(QqStringTable.getString(38),Command.SCREEN,1);
    /**
     * Set by showFriend. When true, the list offers refresh instead of send, and selecting a row
     * opens it for editing instead of sending it.
     */
    private boolean listMode = false;
    /**
     * Target row for confirmAddCommand: a value equal to the list size means append, and any other
     * value means replace that row.
     */
    private int selectedIndex = 0;
    private ChannelItem currentSession;
	/**
	 * Replaced only by fill, and only after its digit check passes.
	 */
	private String phoneNumber = "1700";
	private String messageText = "";
	private String fullAddress = "";
	

	
    public SmsComposeScreen smsSender;
    private Form numberForm = null;
    private TextField numberField = null;
    private Command saveNumberCommand = new Command(QqStringTable.getString(107),Command.SCREEN,1);

	
	/**
	 * Builds each reusable screen once. The optional input-helper commands are attached only if
	 * TextInputHelper.isActive() is true at this moment; the edit paths later re-check it each
	 * time.
	 */
	public SmsSenderScreen(MainCanvas midlet) 
	{
		this.midlet = midlet;

        mainForm.append(phoneField);
		if (TextInputHelper.isActive())
			mainForm.addCommand(checkCommand);
        mainForm.addCommand(backCommand);
		mainForm.addCommand(okCommand);
		mainForm.setCommandListener(this);

        // Making previewCommand the default command means selecting this item fires it through the
        // item listener.
        messagePreview = new StringItem(QqStringTable.getString(109)+": ","\n");
        messagePreview.setDefaultCommand(previewCommand);
        messagePreview.setItemCommandListener(this);

        // The message box holds at most 100 characters; itemEditBox below holds at most 15.
        messageBox = new TextBox(QqStringTable.getString(109),"",100,TextField.ANY);
        messageBox.addCommand(returnCommand);
        messageBox.addCommand(saveCommand);
		if (TextInputHelper.isActive())
			messageBox.addCommand(editCommand);
        messageBox.setCommandListener(this);

        itemList = new List(kTitle,List.IMPLICIT);
        itemList.addCommand(addItemCommand);
        itemList.addCommand(sendCommand);
        itemList.addCommand(editItemCommand);
        itemList.addCommand(deleteItemCommand);
        itemList.addCommand(refreshCommand);
        itemList.setCommandListener(this);

        itemEditBox = new TextBox(kAdd,"",15,TextField.ANY);
        itemEditBox.addCommand(confirmAddCommand);
		if (TextInputHelper.isActive())
			itemEditBox.addCommand(saveItemCommand);
        itemEditBox.addCommand(returnCommand);
        itemEditBox.setCommandListener(this);

        smsSender = new SmsComposeScreen(midlet);
	}
	
	/**
	 * Builds a new form on every call, showing the session's sort key and name plus an alias field
	 * limited to 8 characters. The alias is cut beforehand because setString rejects text longer
	 * than the field's maximum; a 10-character alias keeps its first 8. The session is kept in
	 * currentSession for the save branch.
	 */
	public final void showDetails(ChannelItem session)
	{
        formView = new Form(QqStringTable.getString(106));
        formView.append(new StringBuffer(String.valueOf(QqStringTable.getString(28))).append(": ").append(session.getSortKey()).append("\n").toString());
        formView.append(new StringBuffer(String.valueOf(QqStringTable.getString(29))).append(": ").append(session.getName()).append("\n").toString());
        
        textField = new TextField(QqStringTable.getString(108),"",8,TextField.ANY);
		String alias = session.getAlias();
		if (alias.length() > 8) {
			alias = alias.substring(0, 8);
		}
		textField.setString(alias);
		currentSession = session;
        
		formView.append(textField);

        formView.addCommand(okCommand);
        formView.addCommand(cancelCommand);
        formView.setCommandListener(this);
        midlet.gameCanvas.setScreen(formView,true);
	}

	public final void showAlert(Displayable restore, String text) 
	{
        Alert alert = new Alert("");
        alert.setString(text);
        // Shows the alert over the current screen, and the display returns to restore once the
        // alert is dismissed.
        midlet.gameCanvas.getDisplay().setCurrent(alert, restore);
    }

    /**
     * Clearing all five commands lets updateListCommands rebuild the set from nothing without
     * attaching any command twice.
     */
    private void removeListCommands() {
        itemList.removeCommand(addItemCommand);
        itemList.removeCommand(sendCommand);
        itemList.removeCommand(editItemCommand);
        itemList.removeCommand(deleteItemCommand);
        itemList.removeCommand(refreshCommand);
    }

    /**
     * Refresh appears only in list mode. Send appears only outside list mode, and send, edit and
     * delete only when a row exists. Add appears while fewer than 5 rows exist. Example: the fixed
     * row plus 4 items makes 5 rows, so add is not offered.
     */
    private void updateListCommands() {
        removeListCommands();
        if (listMode) 
            itemList.addCommand(refreshCommand);
        if (itemList.size() > 0) {
            if (!listMode)
                itemList.addCommand(sendCommand);
            itemList.addCommand(editItemCommand);
            itemList.addCommand(deleteItemCommand);
        }
        if (itemList.size() < 5) 
          itemList.addCommand(addItemCommand);
    }

    /**
     * items must hold Strings. A null vector leaves only the fixed row, so the list always has at
     * least one row after this.
     */
    public final void showFriend(Vector items, boolean mode)
	{
		listMode = mode;
        itemList.deleteAll();
        removeListCommands();
        // fixed first row; the stored entries follow it
        itemList.append(kMessage, null);
        if (items != null) {
            for (int idx = 0; idx < items.size(); idx++) 
              itemList.append((String) items.elementAt(idx), null);
		}
        updateListCommands();
        midlet.gameCanvas.setScreen(itemList, true);
    }

    /**
     * Most branches look only at the command. List.SELECT_COMMAND counts as a selection only when
     * it comes from itemList, and then it reaches the final else. Branches that do not return fall
     * to the end of the method and leave the current screen as it is.
     */
    public final void commandAction(Command command, Displayable displayable)
	{
		if (command == okCommand) {
			midlet.gameCanvas.closeScreen();
			((CanvasPlus) midlet.gameCanvas).repaint();
			return;
		}
		else if (command == cancelCommand)
		{
			String alias = textField.getString();
			// Queues the typed alias with the session chosen by showDetails; currentSession stays
			// null until showDetails has run.
			AppEngine.queueWithTag(currentSession, alias);
			midlet.gameCanvas.closeScreen();
            return;
		}
		else if (command.equals(checkCommand)) 
		{
			// The helper reports failure as -1, which shows an error alert; any other result
			// leaves the form on screen.
			if (TextInputHelper.insertIntoField(phoneField) == -1)
			{
				midlet.gameCanvas.showAlert(new Alert(QqStringTable.getString(16),QqStringTable.getString(302),null,AlertType.ERROR));
				return;
			}
		}
		else if (command == saveCommand) 
		{
			String message = messageBox.getString();
            messagePreview.setText(message);
			((SessionInfo) null).name = message;
			AppEngine.clearSettings();
            midlet.gameCanvas.closeScreen();
            return;
        }
		else if (command == discardCommand) 
		{
        }
		else if (command == previewCommand) 
		{
            // Loads the preview text into the box. The edit command is removed first and re-added
            // only if the helper is active now, so it is never attached twice.
            messageBox.setString(messagePreview.getText());
			messageBox.removeCommand(editCommand);
			if (TextInputHelper.isActive())
				messageBox.addCommand(editCommand);
            midlet.gameCanvas.setScreen(messageBox, true);
            return;
        }
		else if (command.equals(editCommand)) 
		{
            if (TextInputHelper.insertIntoBox(messageBox) == -1)
			{
				midlet.gameCanvas.showAlert(new Alert(QqStringTable.getString(164),QqStringTable.getString(302),null,AlertType.ERROR));
				return;
			}
        }
		else if (command == returnCommand) 
		{
            midlet.gameCanvas.closeScreen();			
			return;
			}
		else if (command == addItemCommand) 
		{
            // Setting selectedIndex to the current size tells confirmAddCommand to append a new
            // row.
            selectedIndex = itemList.size();
            itemEditBox.setString("");
			itemEditBox.removeCommand(saveItemCommand);
			if (TextInputHelper.isActive())
				itemEditBox.addCommand(saveItemCommand);
            midlet.gameCanvas.setScreen(itemEditBox, true);
			return;
        }

		else if (command == editItemCommand) 
		{
            selectedIndex = itemList.getSelectedIndex();
            String current = itemList.getString(selectedIndex);
            // Row 0 is the fixed row and cannot be edited; the alert returns to the list.
            if (selectedIndex == 0) {
                showAlert(itemList, kCannotRemove);
                return;
            }
            itemEditBox.setString(current);
			itemEditBox.removeCommand(saveItemCommand);
			if (TextInputHelper.isActive())
				itemEditBox.addCommand(saveItemCommand);
            midlet.gameCanvas.setScreen(itemEditBox, true);
			return;
		}
		else if (command.equals(saveItemCommand)) 
		{
            if (TextInputHelper.insertIntoBox(itemEditBox) == -1)
			{
				midlet.gameCanvas.showAlert(new Alert(QqStringTable.getString(16),QqStringTable.getString(302),null,AlertType.ERROR));
				return;
			}
        }
		else if (command != List.SELECT_COMMAND || !displayable.equals(itemList)) 
		{
			if (command == deleteItemCommand) 
			{
				selectedIndex = itemList.getSelectedIndex();
                // Row 0 only triggers an alert. After a delete, the selection stays at the same
                // index or moves to the new last row: with 4 rows and row 3 deleted, min(3, 2)
                // selects row 2.
                if (selectedIndex == 0) 
                    showAlert(itemList, kCannotRemove);
                else 
                {
                  itemList.delete(selectedIndex);
                  updateListCommands();
                }
                updateListCommands();
                if (itemList.size() > 0) {
                    itemList.setSelectedIndex(Math.min(selectedIndex, itemList.size() - 1), true);
                }
	        }
			else if (command == refreshCommand) 
			{
                // Saves every row after the fixed one, in display order, as store list 6, then
                // closes without sending anything.
                Vector updated = new Vector();
                for (int idx = 1; idx < itemList.size(); idx++) 
                    updated.addElement(itemList.getString(idx));
                AppEngine.setStoreList(6, updated);
                midlet.gameCanvas.closeScreen();
                return;
            } 
			else if (command == sendCommand) 
			{
                // Row 0 sends an empty text and any other row sends its own string. In both cases
                // the remaining rows are saved as store list 6 before the screen closes.
                selectedIndex = itemList.getSelectedIndex();
                String current = itemList.getString(selectedIndex);
                if (selectedIndex == 0) 
                    AppEngine.sendText("");
                else 
                    AppEngine.sendText(current);
                Vector updated = new Vector();
                for (int idx = 1; idx < itemList.size(); idx++) 
                    updated.addElement(itemList.getString(idx));
                AppEngine.setStoreList(6, updated);
                midlet.gameCanvas.closeScreen();
                return;
            }
			else if (command == confirmAddCommand) 
			{
                // Empty text shows an alert and keeps the editor open. Otherwise, a selectedIndex
                // equal to the size appends, and any other index is replaced by deleting that row
                // and inserting the new text at the same place. Example: with 3 rows, index 3
                // appends row 3 and index 2 replaces row 2.
                String value = itemEditBox.getString();
                if (value.length() > 0) 
				{
                    if (selectedIndex == itemList.size()) 
                        itemList.append(value, null);
                    else 
					{
                      itemList.delete(selectedIndex);
                      itemList.insert(selectedIndex, value, null);
                    }
                    updateListCommands();
                    midlet.gameCanvas.closeScreen();
                    return;
                }
                showAlert(displayable, QqStringTable.getString(203));
            } 			
			else if (command.equals(saveNumberCommand)) 
			{
			
			// numberField exists only after openList has run. Null or empty text shows an alert
			// and keeps the form open; otherwise the value is saved, the field is cleared and the
			// form closes.
			String value = numberField.getString();
			if ((value == null) || (value.length() == 0)) 
                    {
			 showAlert(displayable, QqStringTable.getString(203));
                         return;
                    }
                    AppEngine.saveSetting(value);
                    numberField.setString("");
                    midlet.gameCanvas.closeScreen();
                }                
            } 
        else 
        {
            // A selection on itemList. In list mode it opens the row for editing the same way
            // editItemCommand does, refusing row 0; otherwise it sends and saves exactly as
            // sendCommand does.
            selectedIndex = itemList.getSelectedIndex();
            String current = itemList.getString(selectedIndex);
            if (listMode) 
            {
                if (selectedIndex == 0) 
                {
                    showAlert(itemList, kCannotRemove);
                    return;
                }
                itemEditBox.setString(current);
				itemEditBox.removeCommand(saveItemCommand);
				if (TextInputHelper.isActive())
					itemEditBox.addCommand(saveItemCommand);
                midlet.gameCanvas.setScreen(itemEditBox, true);
				return;
			}

            if (selectedIndex == 0) 
                    AppEngine.sendText("");
            else 
                    AppEngine.sendText(current);

            Vector updated = new Vector();
            for (int idx = 1; idx < itemList.size(); idx++) 
                    updated.addElement(itemList.getString(idx));
            AppEngine.setStoreList(6, updated);
            midlet.gameCanvas.closeScreen();
        }
    }

	
    /**
     * Handles only previewCommand, with the same steps as the screen-level branch; any other item
     * command is ignored.
     */
    public final void commandAction(Command command, Item item_obj)
    {
        if (command == previewCommand)
        {
            messageBox.setString(messagePreview.getText());
            messageBox.removeCommand(editCommand);
            if (TextInputHelper.isActive())
                messageBox.addCommand(editCommand);
            midlet.gameCanvas.setScreen(messageBox, true);
            return;
        }
    }

    public final void run()
    {
		MessageConnection connection = null;

		try 
        {
            fullAddress = new StringBuffer("sms://").append(phoneNumber).toString();
            connection = (MessageConnection) Connector.open(fullAddress);
            Message outgoing = connection.newMessage("text");
			((TextMessage)outgoing).setPayloadText(messageText);
			if (fullAddress != null)
			{
				outgoing.setAddress(fullAddress);
			}
            connection.send(outgoing);
		} 
        catch (Exception error)
        {
        }
		finally 
        {
			if (connection != null)
            {
				try 
                {
					connection.close();
				} 
                catch (Exception closeError) 
                {
				}
			}
		}
    } 
	
	/**
	 * Checks before starting anything. A number longer than 20 characters, or containing any
	 * character that is not a digit, returns false and starts no thread; an empty string passes
	 * both checks. A true result only means the send has started. Example: a 12-digit string
	 * starts a send, while one with a leading plus sign returns false.
	 */
	public final boolean fill(String number, String msg)
	{
		if (number.length() > 20) 
		{
			return false;
		}

		boolean valid = true;
		char[] chars = number.toCharArray();
		for (int idx = 0; idx < chars.length; idx++) 
		{
			if (!Character.isDigit(chars[idx])) 
			{
				valid = false;
				break;
			}
		}
		if (!valid) 
		{
			return false;
		}
		
		phoneNumber = number;
		messageText = msg;
		// Each successful call starts its own thread, and that thread reads the shared fields when
		// it runs.
		Thread sendThread = new Thread(this);
		sendThread.start();
		return true;
	}

	/**
	 * Creates the compose screen if none exists, then opens it with recipient 0 and no
	 * ChannelItem, passing unused1, presetText and newContact through before showing it.
	 */
	public final void open(MainCanvas midlet, int recipientId, ChannelItem recipientInfo, int unused1, String presetText, boolean newContact)
	{
		if (smsSender==null) {
            smsSender = new SmsComposeScreen(midlet);
        }
		smsSender.openFlagged(0,null,unused1,presetText,newContact);
		smsSender.showScreen();
    }

    /**
     * Relies on smsSender having been created by the constructor, and forwards all four arguments
     * unchanged.
     */
    public final void send(int recipientId, ChannelItem recipientInfo, int unused1, String presetText)
	{
		smsSender.open(recipientId,recipientInfo,unused1,presetText);
		smsSender.showScreen();
    }

    /**
     * Creates the compose screen if needed, then opens it with no recipient, the fixed value 103,
     * presetText and message; the remaining parameters are not passed on.
     */
    public final void showDialog(MainCanvas midlet, int recipientId, ChannelItem recipientInfo, int unused1, String presetText, boolean restore, String message) 
    {
        if (smsSender==null) {
            smsSender = new SmsComposeScreen(midlet);
        }
        smsSender.openWithDraft(0,null,103,presetText,false,message);
        smsSender.showScreen();
    }

    /**
     * Only noticeType and msg reach the compose screen, and nothing happens when smsSender is
     * null.
     */
    public final void forwardMessage(byte noticeType,long serial,byte subtype,String msg,byte mode,byte level,String detail,long detailSerial,byte option,byte extraOption) 
    {
        if (smsSender!=null) {
			smsSender.showNotice(noticeType,msg);
        }
    }

    /**
     * Prefills the field with the nickname, reading null as empty and cutting it to 50 characters
     * to fit the field limit. Each call builds a new form whose save command is handled in
     * commandAction.
     */
    public final void openList()
    {
        String nickname = AppEngine.getNickname();
        if (nickname==null) {
            nickname = "";
        }
        if (nickname.length()>50) {
            nickname = nickname.substring(0,50);
        }
        
        numberForm = new Form(QqStringTable.getString(235));
        numberForm.append(QqStringTable.getString(236));
        numberField = new TextField("",nickname,50,TextField.ANY);
        numberForm.append(numberField);
        numberForm.addCommand(saveNumberCommand);
        numberForm.addCommand(okCommand);
        numberForm.setCommandListener(this);
        midlet.gameCanvas.setScreen(numberForm,true);
    }
}
