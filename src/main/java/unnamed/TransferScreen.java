/*
 * Drives the screens of a lookup-and-request flow on the canvas's form stack. showSearchForm reads
 * a numeric id; loadCommand validates it, loads that id's queue and shows it in a
 * MessageListScreen whose popup menu offers status (0x29) and chat (0x35). showStatus, showDetail
 * and showTransfer build forms for one id, and commandAction acts on the button pressed by
 * comparing it with the command fields. Server events reach onEvent, onMessage and onNotice, and
 * onEvent only acts on the id of the current flow. The busy flag stops a second flow from starting
 * while one owns the stack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/*
 * 帐户传递消息处理
 */
public final class TransferScreen implements SelectListener, CommandListener {
	/**
	 * Creates a new instance of TransferScreen
	 *
	 * @param app a value of type <code>MainCanvas</code>
	 */
	public TransferScreen(MainCanvas app) {
		this.app = app;
		// The two menu entries carry ids 0x29 and 0x35, which come back to onSelect when chosen.
		this.menu = new PopupMenu(app.gameCanvas);
		menu.addItem(new Tab(QqStringTable.getString(92), 0x29, this, 0x00));
		menu.addItem(new Tab(QqStringTable.getString(46), 0x35, this, 0x00));
	}

	/**
	 * Static, so the string is looked up once, when the class is first used.
	 */
	private static final String title = QqStringTable.getString(14);

	private MainCanvas app;

	/**
	 * The id the open flow is about, set by showStatus, showDetail and a valid search; onEvent
	 * ignores events for any other id.
	 */
	private long currentId = 0;
	/**
	 * Target of sendCommand, set by a case 2 event or a kind 0 message.
	 */
	private long selectedId = 0;
	/**
	 * True while a flow owns the screen stack; the show methods return early while it is set, and
	 * popScreen, enable, confirm and menu entry 42 clear it.
	 */
	boolean busy = false;

	private TextField inputField;
	private TextField idField;

	private Command sendCommand = new Command(
			QqStringTable.getString(717), Command.OK, 0x01);
	private Command backCommand = new Command(
			QqStringTable.getString(1), Command.BACK, 0x01);
	private Command cancelCommand = new Command(
			QqStringTable.getString(2), Command.CANCEL, 0x01);
	/**
	 * Has the same label and type as cancelCommand but is a separate object; commandAction treats
	 * both the same way, by popping.
	 */
	private Command okCommand = new Command(
			QqStringTable.getString(2), Command.CANCEL, 0x01);
	private Command confirmCommand = new Command(
			QqStringTable.getString(39), Command.OK, 0x01);
	private Command loadCommand = new Command(
			QqStringTable.getString(385), Command.OK, 0x01);
	private Command scanIdCommand = new Command(
			QqStringTable.getString(35), Command.OK, 0x02);
	private Command enableCommand = new Command(
			QqStringTable.getString(4), Command.OK, 0x01);
	/**
	 * These four commands use 0x08 as their type and rank them 2 to 5 among the detail form's
	 * buttons.
	 */
	private Command disableCommand = new Command(
			QqStringTable.getString(6), 0x08, 2);
	private Command editCommand = new Command(
			QqStringTable.getString(5), 0x08, 3);
	private Command pasteCommand = new Command(
			QqStringTable.getString(35), 0x08, 4);
	private Command confirmEditCommand = new Command(
			QqStringTable.getString(39), Command.OK, 0x01);
	private Command openCommand = new Command(
			QqStringTable.getString(46), 0x08, 5);

	private MessageListScreen dialog = null;
	private PopupMenu menu;

	private Form confirmForm = null;
	private Form notifyForm = null;
	private Form resultForm = null;
	private Form detailForm = null;
	private Form inputForm = null;

	/**
	 * Entries shown by refresh(), taken from the queue of the searched id or from the found list
	 * of a keyword search.
	 */
	private Vector items;

	/**
	 * Shows search form
	 */
	public final void showSearchForm() {
		if (busy) {
			return;
		}

		Form form = new Form(QqStringTable.getString(97));

		form.append(QqStringTable.getString(8));
		// Numeric field of at most 10 characters for the id to look up.
		idField = new TextField("", "", 10, TextField.NUMERIC);
		form.append(idField);

		form.addCommand(loadCommand);
		// The scan command is offered only when the text input helper is active and numeric.
		if (TextInputHelper.isActive() && TextInputHelper.isNumeric()) {
			form.addCommand(scanIdCommand);
		}

		form.addCommand(backCommand);
		form.setCommandListener(this);

		// Focus is placed on the field before the form is pushed, so input goes there first.
		app.gameCanvas.getDisplay().setCurrentItem(idField);
		app.gameCanvas.push(form,true);
		busy = true;
	}

	/**
	 * Shows command status
	 *
	 * @param id a value of type <code>long</code>
	 */
	public final void showStatus(long id) {
		if (busy) {
			return;
		}

		busy = true;

		currentId = id;
		String result = null;
		boolean success = true;

		// Queue states 2, 3 and 4 show an alert with their own message and release busy; any other
		// state opens the confirm form with okCommand.
		switch (AppEngine.getQueueState(id)) {
			case 2:
				result = QqStringTable.getString(11);
				success = false;
				break;

			case 3:
				result = QqStringTable.getString(9);
				success = false;
				break;

			case 4:
				result = QqStringTable.getString(10);
				success = false;
				break;

			default:
				break;
		}

		if (!success) {
			busy = false;
			app.gameCanvas.setCurrent(new Alert(
					QqStringTable.getString(12), result, null, AlertType.INFO));
		}

		if (success) {
			confirmForm = new Form(QqStringTable.getString(7));

			String message = QqStringTable.getFormatted(13, new String[]{String.valueOf(currentId)});
			
			confirmForm.append(message);
			confirmForm.append(QqStringTable.getString(101));
			confirmForm.addCommand(okCommand);
			confirmForm.setCommandListener(this);
			app.gameCanvas.push(confirmForm,true);
		}
	}
	
	/**
	 * Shows transfer details
	 *
	 * @param id a value of type <code>long</code>
	 * @param details a value of type <code>String</code>
	 */
	public final void showDetail(long id, String details) {
		// Does not set busy, so another show call can still replace this form.
		if (busy) {
			return;
		}

		currentId = id;

		Form form = new Form(QqStringTable.getString(14));
		form.append(currentId + QqStringTable.getString(15) + details);

		form.addCommand(enableCommand);
		form.addCommand(disableCommand);
		form.addCommand(editCommand);
		form.addCommand(openCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		app.gameCanvas.push(form,true);
	}

	/**
	 * Pops the top form, and also the one beneath it if that is the confirm or waiting form. E.g.
	 * a stack of main, notifyForm, form ends at main, which is then shown.
	 */
	private void popScreen() {
		busy = false;
		app.gameCanvas.pop(); // Pop the form

		Object current = app.gameCanvas.peek();

		if (current != null) {
			if (current.equals(confirmForm) || current.equals(notifyForm)) {
				app.gameCanvas.pop(); // Pop previous screen too
			}

			app.gameCanvas.setCurrent(app.gameCanvas.peek());
		}
	}

	/**
	 * Handles command events.
	 *
	 * @param command a value of type <code>Command</code>
	 * @param queue a value of type <code>Displayable</code>
	 */
	public final void commandAction(Command command, Displayable queue) {

		if (command.equals(backCommand) || command.equals(cancelCommand)
				|| command.equals(okCommand)) {
			popScreen();
		} else if (command.equals(confirmCommand)) {
			// Queues the typed text for currentId, unwinds the form and shows a notice that closes
			// after 2500 ms.
			busy = false;
			AppEngine.queueEntry(currentId, inputField.getString());
			popScreen();

			Alert alert = new Alert(QqStringTable
					.getString(164), QqStringTable
					.getString(325),
									null, AlertType.INFO);
			alert.setTimeout(2500);

			app.gameCanvas.setCurrent(alert);
		} else if (command.equals(loadCommand)) {
			// -1 marks no valid id: a parse error or an id rejected by isValidId leaves it, and
			// only positive ids go on; e.g. "0" gives 0 and shows the error alert.
			long fromId = -1;

			try {
				fromId = Long.parseLong(idField.getString());

				if (!AppEngine.isValidId(fromId)) {
					fromId = -1;
				}
			} catch (Exception e) { // No valid number entered
			}

			if (fromId > 0) {
				busy = false;

				// The search form is replaced by a new list; the true given to onConfirm here is
				// reversed by onConfirm(false) in refresh or onEvent.
				app.gameCanvas.pop();
				currentId = fromId;
				items = AppEngine.getQueue(fromId);

				dialog = new MessageListScreen(app,
											   QqStringTable.getString(99), menu, null);
				dialog.onConfirm(true);
				app.gameCanvas.push(dialog,true);
			} else {
				app.gameCanvas.setCurrent(new Alert(QqStringTable
										   .getString(16), QqStringTable
										   .getString(17),
										   null, AlertType.ERROR));
			}
		} else if (command.equals(enableCommand)) {
			busy = false;
			AppEngine.purgeQueued(currentId);
			app.gameCanvas.backToMain();
		} else if (command.equals(disableCommand)) {
			// Removes the queued entry, returns to the main screen and pushes a confirm form that
			// can only be cancelled; busy stays true until popScreen.
			busy = true;
			AppEngine.removeQueued(currentId);
			app.gameCanvas.backToMain();

			confirmForm = new Form(QqStringTable.getString(7));

			String message = QqStringTable.getFormatted(13, new String[]{String.valueOf(currentId)});

			confirmForm.append(message);
			confirmForm.append(QqStringTable.getString(101));

			confirmForm.addCommand(cancelCommand);
			confirmForm.setCommandListener(this);
			app.gameCanvas.push(confirmForm,true);
		} else if (command.equals(editCommand)) {
			// Replaces the detail form with a 15-character input form, whose confirmEditCommand
			// queues the text for currentId.
			inputForm = new Form(QqStringTable.getString(18));
			inputForm.append(QqStringTable.getFormatted(19, new String[]{String.valueOf(currentId)}));
			inputField = new TextField("", "", 15, TextField.ANY);
			inputForm.append(inputField);
			inputForm.addCommand(confirmEditCommand);

			if (TextInputHelper.isActive()) {
				inputForm.addCommand(pasteCommand);
			}

			inputForm.addCommand(cancelCommand);
			inputForm.setCommandListener(this);
			app.gameCanvas.pop();
			app.gameCanvas.push(inputForm,true);
		} else if (command.equals(confirmEditCommand)) {
			busy = false;
			app.gameCanvas.backToMain();

			AppEngine.queueMessageFor(currentId, inputField.getString());
		} else if (command.equals(scanIdCommand)) {
			TextInputHelper.insertIntoField(idField);
		} else if (command.equals(pasteCommand)) {
			TextInputHelper.insertIntoField(inputField);
		} else if (command.equals(openCommand)) {
			app.openChat(currentId, -1);
		} else if (command.equals(sendCommand)) {
			app.avatarCache.showResult(-1, selectedId,
				AppEngine.findOrCreateMessage(selectedId).getLabel());
		} else if (command.equals(payCommand)) {
			AppEngine.queueFor(currentId, amountField.getString());
			busy = true;
			// The waiting form is later removed by the case 2, 18 or 0x0E events, or by popScreen
			// when the user cancels.
			notifyForm = new Form(QqStringTable.getString(18));
			notifyForm.append(QqStringTable.getString(740));
			notifyForm.addCommand(cancelCommand);
			notifyForm.setCommandListener(this);
			app.gameCanvas.push(notifyForm,true);
		}
	}

	/**
	 * Notifies of event status
	 *
	 * @param messageId a value of type <code>short</code>
	 * @param id a value of type <code>long</code>
	 */
	public final void onEvent(short messageId, long id) {
		// Events only count while a flow is open and for the id it is about; the list's true state
		// from onConfirm is then cleared.
		if (!busy || (id != currentId)) {
			return;
		}

		if (dialog != null) {
			dialog.onConfirm(false);
		}

		switch (messageId) {
			case 2:
				// When the waiting form is on top, it and the payment form beneath it are both
				// removed before the answer form is pushed.
				if (app.gameCanvas.peek().equals(notifyForm)) {
					app.gameCanvas.pop(); // Pop previous screen
					app.gameCanvas.pop(); // Pop previous screen
				}

				selectedId = id;

				Form form = new Form(QqStringTable.getString(7));
				form.append(QqStringTable.getFormatted(20, new String[]{String.valueOf(selectedId)}));
				form.addCommand(sendCommand);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				app.gameCanvas.push(form,true);
				break;

			case 3:
				// The top form is replaced by a form naming the id, with only a back button.
				detailForm = new Form(QqStringTable.getString(7));
				detailForm.append(QqStringTable.getFormatted(21, new String[]{String.valueOf(id)}));
				detailForm.addCommand(backCommand);
				detailForm.setCommandListener(this);
				app.gameCanvas.pop();
				app.gameCanvas.push(detailForm,true);
				break;

			case 4:
				// Opens the input form whose confirm button queues text for currentId.
				showTransfer(id);
				break;

			case 18: {
				// Acts only while the waiting form is on top; it is popped and an alert is shown
				// over the screen beneath it for 2500 ms.
				if ((app.gameCanvas.peek() != null) && app.gameCanvas.peek()
						.equals(notifyForm)) {
					app.gameCanvas.pop(); // Pop previous screen
					Alert alert = new Alert(QqStringTable.getString(
							164), QqStringTable.getString(741), null,
											AlertType.WARNING);
					alert.setTimeout(2500);
					app.gameCanvas.setCurrent(app.gameCanvas.peek());   // back to the question, the alert over it
					app.gameCanvas.setCurrent(alert);
				}
			}
			break;

			case 0x0E: // the server has the refusal (ItemController): its waiting form goes
				popScreen();
				break;
		}
	}

	public final void onMessage(Message2 message) {
		// Kinds 0x01 and 0x07 show a text form, 0x06 opens the detail form, and 0x00 asks about
		// the sender with sendCommand; other kinds are ignored.
		switch (message.getKind()) {
			case 0x01:
				showMessage(QqStringTable.getString(12), message.getSenderId()
							+ QqStringTable.getString(24)
							+ message.getText());
				return;

			case 0x06:
				showDetail(message.getSenderId(), message.getText());
				break;

			case 0x07:
				showMessage(title, message.getSenderId()
							+ QqStringTable.getString(324));
				return;

			case 0x00:
				long id = message.getSenderId();
				// Stored so that sendCommand on this form acts on the sender.
				selectedId = id;

				Form form = new Form(QqStringTable.getString(26));
				form.append(String.valueOf(id) + QqStringTable.getString(25));
				form.addCommand(sendCommand);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				app.gameCanvas.push(form,true);
				return;

			default:
				break;
		}
	}

	/**
	 * Pushes a read-only form whose back button goes through popScreen, which also clears busy.
	 */
	private void showMessage(String heading, String message) {
		Form form = new Form(heading);
		form.append(message);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		app.gameCanvas.push(form,true);
	}
	
	/**
	 * Shows the transfer input form
	 *
	 * @param id a value of type <code>long</code>
	 */
	public final void showTransfer(long id) {
		// Each call builds a new input field, so confirmCommand reads the text typed on the most
		// recent form.
		resultForm = new Form(QqStringTable.getString(18));
		resultForm.append(id + QqStringTable.getString(22));
		resultForm.append(QqStringTable.getString(23));
		inputField = new TextField("", "", 15, TextField.ANY);
		resultForm.append(inputField);
		
		resultForm.addCommand(confirmCommand);

		if (TextInputHelper.isActive()) {
			resultForm.addCommand(pasteCommand);
		}

		resultForm.addCommand(cancelCommand);
		resultForm.setCommandListener(this);
		app.gameCanvas.push(resultForm,true);
	}

	/**
	 * Handles menu actions
	 *
	 * @param id a value of type <code>int</code>
	 */
	public final void onSelect(int id) {
		// Menu ids 0x29 and 0x35 act on the selected list entry and do nothing when none is
		// selected; 42 returns to the main screen and drops the list.
		ListEntry item = dialog.getSelectedItem();

		switch (id) {
			case 0x29:
				if (item != null) {
					showStatus(item.getSortKey());
				}

				break;

			case 0x35:
				if (item != null) {
					app.openChat(item.getSortKey(), item.getCategory());
				}

				break;

			case 42:
				app.gameCanvas.backToMain();
				busy = false;
				dialog = null;
				break;

			default:
				break;
		}
	}

	public final void refresh() {
		// Only updates a list that is still active; a null or empty item vector shows the error
		// text with code 3 and leaves the list as it was.
		if ((dialog != null) && dialog.isActive2()) {
			if ((items == null) || (items.size() == 0)) {
				dialog.showError(QqStringTable.getString(100), 3);
				return;
			}

			dialog.setItems(items);
			dialog.onConfirm(false);
		}
	}

	public final boolean isBusy() {
		return busy;
	}

	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Created together in onNotice for a 0x10 notice and reused by commandAction when payCommand
	 * is pressed.
	 */
	private TextField amountField = null;
	private Command payCommand = null;
	private Form paymentForm = null;

	/**
	 * Handles notifications
	 *
	 * @param id a value of type <code>short</code>
	 * @param info a value of type <code>String</code>
	 */
	public final void onNotice(short id, long userId, String info) {
		// 0x10 opens the payment form, 0x11 shows the text that came with the notice, 0x03 shows a
		// fixed message; other ids are ignored.
		if (id == 0x10) {
			paymentForm = new Form(QqStringTable.getString(739));
			payCommand = new Command(QqStringTable.getString(738),
					Command.OK, 0x01);
			amountField = new TextField("", "", 20, TextField.ANY);
			paymentForm.append(new StringItem(QqStringTable
				.getString(736), ""));
			paymentForm.append(new StringItem(info, ""));
			paymentForm.append(new StringItem(QqStringTable
				.getString(737), ""));
			paymentForm.append(amountField);
			paymentForm.addCommand(payCommand);
			paymentForm.addCommand(cancelCommand);
			paymentForm.setCommandListener(this);
			// The payment form is set through app.setDisplay, not pushed, and the amount field
			// gets focus after it is shown.
			app.setDisplay(paymentForm, true);
			app.gameCanvas.getDisplay().setCurrentItem(amountField);//so we can insert text into it

		} else if (id == 0x11) {
			showMessage(title, info);
		} else if (id == 0x03) {
			showMessage(title, QqStringTable.getString(9));
		}
	}

	public final void open() {
		// This method and the short ones below forward their arguments unchanged to the matching
		// handler.
		showSearchForm();
	}

	public final void openAttachment(Message2 message) {
		onMessage(message);
	}

	public final void showTimed(short messageId, long id) {
		onEvent(messageId, id);
	}

	public final void showText(long id) {
		showStatus(id);
	}

	public final void showEvent(short id, long userId, String info) {
		onNotice(id, userId, info);
	}

	// 条件查找 / 查找群 (InfoScreen): the answer of the keyword search (cmd 120) fills the same result list
	public final void showResults(String text) {
		// Each call builds a new list screen and replaces dialog, so onSelect and refresh act on
		// the newest results.
		AppEngine.enqueueText(text);
		items = AppEngine.transport.getFound();
		dialog = new MessageListScreen(app, QqStringTable.getString(99), menu, null);
		dialog.onConfirm(true);
		app.gameCanvas.push(dialog,true);
	}

	// the search results have arrived
	public final void reset() {
		// Fills the open list from items, or shows the empty-list error.
		refresh();
	}

	// an add-buddy flow is open
	public final boolean isVisible() {
		// Reads and writes the same busy flag as isBusy and setBusy.
		return busy;
	}

	public final void setVisible(boolean visible) {
		busy = visible;
	}
}// End class
