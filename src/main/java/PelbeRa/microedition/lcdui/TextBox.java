/*
 * Adds a clipboard that is kept in storage to a text box. One static list is filled from the
 * record store when the class loads and is shared by all instances. It stays in the same order as
 * the stored record, and new entries go to the front of both. commandAction handles the commands
 * of the text box, the list and the edit screen, and it passes any other command to the listener
 * given through setCommandListener.
 */
package PelbeRa.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class TextBox extends PelbeRa.TextBox implements CommandListener {

    private CommandListener userListener;
    /**
     * Shared by all instances, so whichever box opened it last receives its commands.
     */
    public static final List list = new List("Clipboard ", List.IMPLICIT);
    private static final Command clipboardCommand = new Command("Clipboard ", Command.EXIT, 1);
    private static final Command backCommand = new Command("Trở về ", Command.BACK, 1);
    private static final Command pasteCommand = new Command("Dán ", Command.EXIT, 1);
    private static final Command editCommand = new Command("Chỉnh sừa ", Command.OK, 1);
    private static final Command saveCommand = new Command("Lưu ", Command.OK, 1);
    private static final Command cancelCommand = new Command("Hủy ", Command.CANCEL, 1);
    private static final Command addItemCommand = new Command("Thêm ", Command.OK, 1);
    private static final Command copyAllCommand = new Command("Sao chép Tất cả ", Command.EXIT, 1);
    private static final Command deleteCommand = new Command("Xoá ", Command.SCREEN, 1);
    private static final Command deleteAllCommand = new Command("Xoá hết ", Command.CANCEL, 1);

    static {
        // Load data
        MIDlet.loadRecords(list);

        // Thêm và set lệnh
        list.addCommand(pasteCommand);
        // Making paste the select command means that choosing an item pastes it at once.
        list.setSelectCommand(pasteCommand);
        list.addCommand(deleteCommand);
        list.addCommand(editCommand);
        list.addCommand(backCommand);
    }

    public TextBox(String title, String text, int maxSize,
            int constraints) {
        super(title, text, maxSize, constraints);

        // Calls super because the override below only records the caller's listener; without this
        // call no command would reach this class.
        super.setCommandListener(this);
        super.addCommand(clipboardCommand);
        super.addCommand(copyAllCommand);
        super.addCommand(deleteAllCommand);
    }

    /**
     * Keeps the caller's listener apart from this box's own handling, so the caller gets only the
     * commands this class does not match.
     */
    public void setCommandListener(CommandListener l) {
        userListener = l;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == deleteAllCommand) {
            // xoá tất cả nội dung
            super.setString("");
            return;
        }

        if (command == clipboardCommand) {
            // hiển thị danh sách clipboard
            list.setCommandListener(this);
            MIDlet.display.setCurrent(list);
            return;
        }

        if (command == pasteCommand) {
            // dán nội dung vào textbox hiện tại
            if (list.size() > 0 && list.getSelectedIndex() >= 0) {
                try {
                    // Inserts at the caret; any exception, such as text too long for the box, is
                    // ignored.
                    super.insert(list.getString(list.getSelectedIndex()), super.getCaretPosition());
                } catch (Exception ignored) {
                }
            }
            // và đi tiếp :-)
            MIDlet.display.setCurrent(this);
            return;
        }
        if (command == deleteCommand) {
            // XOÁ rms nại chọn
            if (list.size() > 0) {
                int slindex = list.getSelectedIndex();
                if (slindex >= 0) {
                    // A null new text makes replaceRecord drop the first stored entry equal to
                    // this text; the list item at the selected index is then removed.
                    MIDlet.replaceRecord(list.getString(slindex), null);
                    list.delete(slindex);
                }
            }
            return;
        }
        if (command == backCommand) {
            // quay lại textbox
            MIDlet.display.setCurrent(this);
            return;
        }

        if (command == copyAllCommand) {
            String textString = super.getString();
            // Only a text that was stored goes into the list, so the two do not differ.
            if (MIDlet.prependRecord(textString)) {
                // Index 0 matches prependRecord, which writes the new text first in the stored
                // record.
                list.insert(0, textString, null);
            }
            return;
        }

        if (command == editCommand) {
            // chỉnh sửa mục đang chọn trong danh sách
            if (list.size() > 0) {
                int slindex = list.getSelectedIndex();
                if (slindex >= 0) {
                    String textString = list.getString(slindex);
                    // hiển thị màn hình chỉnh sửa
                    PelbeRa.TextBox editBox = new PelbeRa.TextBox("Chỉnh sừa ", textString, textString.length() + 999999999, TextField.ANY);
                    editBox.addCommand(saveCommand);
                    editBox.addCommand(cancelCommand);
                    editBox.addCommand(addItemCommand);
                    editBox.setCommandListener(this);
                    MIDlet.display.setCurrent(editBox);
                }
            }
            return;
        }

        if (command == saveCommand) {
            // lưu kết quả chỉnh sửa vào data
            int index = list.getSelectedIndex();
            String newString = ((PelbeRa.TextBox) displayable).getString();
            String oldString = list.getString(index);
            if (!oldString.equals(newString)) {
                MIDlet.replaceRecord(oldString, newString);
                list.set(index, newString, null);
            }
            // và đi tiếp :-)
            MIDlet.display.setCurrent(list);
            return;
        }

        if (command == addItemCommand) {
            // lưu nội dụng vào trên cùng
            String textString = ((PelbeRa.TextBox) displayable).getString();
            // Unlike save, this keeps the original item and adds the edited text as a new entry.
            if (MIDlet.prependRecord(textString)) {
                list.insert(0, textString, null);
            }
            MIDlet.display.setCurrent(list);
            return;
        }

        if (command == cancelCommand) {
            // huỷ bỏ, quay về list
            MIDlet.display.setCurrent(list);
            return;
        }

        // Commands not matched above, including ones the caller added, go to the caller's listener
        // if one was set.
        if (userListener != null) {
            // prompt user's handler
            userListener.commandAction(command, displayable);
        }
    }
}
