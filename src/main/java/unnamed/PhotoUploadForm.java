/*
 * Runs a small multi-page form flow on top of the game canvas through one shared instance that
 * handleEvent creates on demand. handleEvent loads an optional image into the main form's preview,
 * then event 1 opens the main page and event 2 either ends the flow or shows a failure page.
 * commandAction moves between pages, and showPage records the shown page in step so the back
 * command can decide where to go. Closing clears the shared instance, so the next event builds
 * fresh forms and resets all state.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class PhotoUploadForm
    implements CommandListener
{

    /**
     * Private because only handleEvent creates instances. Builds the main form (hint, preview
     * image, text field) and a first secondary form; showPage later rebuilds the secondary form
     * every time it is shown.
     */
    private PhotoUploadForm(MainCanvas d)
    {
        step = 0;
        // The text field accepts at most 16 characters, and constraint 0 is TextField.ANY.
        inputField = new TextField(titleText, "", 16, 0);
        sendCommand = new Command(QqStringTable.getString(39), 1, 1);
        backCommand = new Command(QqStringTable.getString(0), 1, 1);
        pickCommand = new Command(QqStringTable.getString(1), 2, 1);
        closeCommand = new Command(QqStringTable.getString(1), 2, 1);
        skipCommand = new Command(QqStringTable.getString(2), 2, 1);
        altCommand = new Command(QqStringTable.getString(1), 2, 1);
        sending = false;
        dirty = false;
        owner = d;
        mainForm = new Form(titleText);
        mainForm.append(imageHint);
        // Created while previewImage is still null; handleEvent later swaps in a real image by
        // searching the form for this ImageItem.
        ImageItem imageitem = new ImageItem("", previewImage, 1, "");
        mainForm.append(imageitem);
        mainForm.append(inputField);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(pickCommand);
        mainForm.setCommandListener(this);
        currentForm = new Form("");
        currentForm.addCommand(backCommand);
        currentForm.addCommand(closeCommand);
        currentForm.setCommandListener(this);
    }

    private void close()
    {
        sending = false;
        owner.gameCanvas.closeForm();
        // Dropping the shared instance means the next handleEvent constructs new forms with step,
        // sending and dirty back at their defaults.
        if(instance != null)
            instance = null;
    }

    private void dismiss(boolean silent)
    {
        // A valid user is saved before every close, whichever branch follows.
        if (AppEngine.isUserValid()) {
            AppEngine.saveUser();
        }
        // A silent or online dismiss closes directly; offline, it first clears the menu panel's
        // logging-in flag and refreshes the user.
        if(silent)
            close();
        else
        if(AppEngine.isOnline())
        {
            close();
        } else
        {
            owner.menuPanel.loggingIn = false;
            AppEngine.refreshUser();
            close();
        }
    }

    /**
     * Page 0 reuses mainForm, while pages 1 to 4 get a new secondary form each time. Pages 1 and 3
     * both show the upload hint but differ in their second command: close returns to page 0 and
     * alt goes to page 2. Any other t shows nothing but is still stored in step.
     */
    private void showPage(int t)
    {
        if(t == 0)
            owner.gameCanvas.showForm(mainForm, false);
        else
        if(t == 1)
        {
            currentForm = new Form("");
            currentForm.append(uploadHint);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(closeCommand);
            currentForm.setCommandListener(this);
            owner.gameCanvas.showForm(currentForm, false);
        } else
        if(t == 4)
        {
            currentForm = new Form("");
            currentForm.append(emptyText);
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            owner.gameCanvas.showForm(currentForm, false);
        } else
        if(t == 3)
        {
            currentForm = new Form("");
            currentForm.append(uploadHint);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(altCommand);
            currentForm.setCommandListener(this);
            owner.gameCanvas.showForm(currentForm, false);
        } else
        if(t == 2)
        {
            currentForm = new Form("");
            currentForm.append(successText);
            currentForm.addCommand(skipCommand);
            currentForm.setCommandListener(this);
            owner.gameCanvas.showForm(currentForm, false);
        }
        step = t;
    }

    public static void handleEvent(MainCanvas canvas, int event, int status, String status_message, byte image[])
    {
        if(instance == null)
            instance = new PhotoUploadForm(canvas);
        PhotoUploadForm p = instance;
        // A non-empty image replaces the preview before the event is handled; a decoding failure
        // is printed and the event is still processed.
        if(image != null && image.length > 0)
            try
            {
                Image i = Image.createImage(image, 0, image.length);
                int w = i.getWidth();
                if(w > 128)
                {
                    // h is the height matching a 128-pixel width, for example 240x180 gives (180
                    // << 7) / 240 = 96, and the image is then scaled to 120x96.
                    int h = (i.getHeight() << 7) / w;
                    i = DrawUtil.scaleImage(i, 120, h);
                }
                if(i != null)
                {
                    p.previewImage = i;
                    // Updates only the first ImageItem in the main form, which is the preview the
                    // constructor added.
                    for(int index = 0; index < p.mainForm.size(); index++)
                    {
                        Item m = p.mainForm.get(index);
                        if(m instanceof ImageItem)
                        {
                            ((ImageItem)m).setImage(p.previewImage);
                            break;
                        }
                    }

                }
            } catch(Exception ex)
            {
                ex.printStackTrace();
            }
        switch(event)
        {
        case 1:
            // Only the first event 1 of a session clears the field and adjusts the online and sync
            // state; a repeated event 1 just shows the main page again.
            if(!p.sending)
            {
                p.sending = true;
                p.inputField.setString("");
                if ((!AppEngine.isOnline()) && (AppEngine.isLoaded()))
                    AppEngine.loadUser();
                if (AppEngine.isSyncing())
                    AppEngine.cancelSync();
                // dirty records that the tip panel was visible, so leaving from page 1 hides it
                // again.
                if (p.owner.tipPanel.isVisible())
                    p.dirty = true;
            }
            p.showPage(0);
            break;
        case 2:
            // Status 0 ends the flow silently, but only if a session was started; any other status
            // shows failure page 4.
            if(status == 0)
            {
                if(p.sending)
                    p.dismiss(true);
            } else
            {
                p.showPage(4);
            }
            break;
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
        if(c == sendCommand)
        {
            String val = inputField.getString();
            // Null or empty input keeps the user on the main form with an alert and sends nothing.
            if(val == null || val.length() <= 0)
            {
                owner.dialogs.showAlert(mainForm, errorText);
                return;
            }
            // The text goes out as a raw message of type byte 2 before the success page is shown.
            AppEngine.sendRaw((byte) 2, val);
            inputField.setString("");
            showPage(2);
        } else
        if(c == closeCommand)
            showPage(0);
        else
        if(c == pickCommand)
            showPage(1);
        else
        if(c == backCommand)
        {
            // Back acts according to the recorded page: from 1 it hides the tip panel if dirty and
            // then leaves; from 3 it leaves; from 4 it returns to the main form while step stays
            // 4. Pages 0 and 2 carry no back command.
            if(step == 1)
            {
                if (dirty) {
                    dirty = false;
                    owner.tipPanel.setVisible(false);
                }
                dismiss(false);
            } else
            if(step == 3)
                dismiss(false);
            else
            if(step == 4)
                owner.setDisplay(mainForm, false);
        } else
        if(c == skipCommand)
            showPage(3);
        else
        if(c == altCommand)
            showPage(2);
    }

    private static final String titleText = QqStringTable.getString(458);
    private static final String imageHint = QqStringTable.getString(459);
    private static final String uploadHint = QqStringTable.getString(460);
    private static final String successText = QqStringTable.getString(461);
    private static final String emptyText = QqStringTable.getString(462);
    private static final String errorText = QqStringTable.getString(463);
    private Image previewImage;
    private int step;
    private MainCanvas owner;
    private Form mainForm;
    private Form currentForm;
    private TextField inputField;
    private Command sendCommand;
    private Command backCommand;
    private Command pickCommand;
    private Command closeCommand;
    private Command skipCommand;
    private Command altCommand;
    /**
     * true from the first event 1 until close; it blocks re-initialising, and it is what lets
     * event 2 with status 0 dismiss the flow.
     */
    private boolean sending;
    private boolean dirty;
    /**
     * The single shared instance, created on demand by handleEvent and cleared by close.
     */
    private static PhotoUploadForm instance = null;

}
