/*
 * Drives the clipboard TextBox through its own command constants, read by reflection, and checks
 * what they do to the shared static list, the screen shown and the records MIDlet.loadRecords
 * reads back. One test runs copy, paste, edit, save, add, delete, back and clear in order on one
 * box, each step starting from the state the last step left. Another command must reach the
 * listener set on the box. A second test checks that PelbeRa.TextBox keeps more text than its max
 * size.
 */
package PelbeRa.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

/**
 * The clipboard TextBox's own commands, and the unlimited TextBox under it.
 */
public class TextBoxTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the MIDlet once for the class so that MIDlet.display exists; the descriptor turns
        // server reconnection off.
        Emulator.start("Server-Host: 127.0.0.1", "Server-Port: 1", "Server-Reconnect: false");
    }

    private static Command command(String name) throws Exception {
        // Reads a static field of TextBox by name; setAccessible allows reading it whatever its
        // access, and get(null) needs the field to be static.
        Field field = TextBox.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(null);
    }

    private static java.util.List<String> items(List list) {
        java.util.List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    private static void waitShown(Object displayable) throws Exception {
        // Polls, since a setCurrent call takes effect later and not within the command call.
        Emulator.waitFor(() -> MIDlet.display.getCurrent() == displayable);
    }

    @Test
    public void theClipboardCommandsAndItsStoreAcrossARun() throws Exception {
        TextBox box = new TextBox("t", "abc", 10, TextField.ANY);
        java.util.List<Command> heard = new ArrayList<Command>();
        box.setCommandListener((c, d) -> heard.add(c));
        // Copy all adds the box's whole text, "abc", to the list, which must then hold only that
        // item.
        box.commandAction(command("copyAllCommand"), box);
        assertEquals(Arrays.asList("abc"), items(TextBox.list));

        box.commandAction(command("clipboardCommand"), box);
        waitShown(TextBox.list);
        // The text is changed to "XY" before pasting item 0, so a length of 5 shows "abc" was
        // inserted into the current text. Where it goes is not checked.
        box.setString("XY");
        TextBox.list.setSelectedIndex(0, true);
        box.commandAction(command("pasteCommand"), TextBox.list);
        waitShown(box);
        assertEquals(5, box.getString().length());
        assertEquals(true, box.getString().contains("abc"));

        // Edit opens a PelbeRa.TextBox. Saving "abd" replaces the selected "abc", and "new" added
        // from the same box goes to the front, giving the list ["new", "abd"].
        box.commandAction(command("editCommand"), TextBox.list);
        PelbeRa.TextBox edit = (PelbeRa.TextBox) Emulator.waitFor(() -> MIDlet.display.getCurrent() instanceof PelbeRa.TextBox ? MIDlet.display.getCurrent() : null);
        edit.setString("abd");
        box.commandAction(command("saveCommand"), edit);
        waitShown(TextBox.list);
        edit.setString("new");
        box.commandAction(command("addItemCommand"), edit);
        box.commandAction(command("cancelCommand"), edit);
        waitShown(TextBox.list);
        assertEquals(Arrays.asList("new", "abd"), items(TextBox.list));

        // Deletes "abd", then returns to the box and clears its text.
        TextBox.list.setSelectedIndex(1, true);
        box.commandAction(command("deleteCommand"), TextBox.list);
        box.commandAction(command("backCommand"), TextBox.list);
        waitShown(box);
        box.commandAction(command("deleteAllCommand"), box);
        assertEquals("", box.getString());
        // Only a command the box does not own goes to the listener, so none of the box's own
        // commands above appears in heard.
        Command other = new Command("other", Command.SCREEN, 1);
        box.commandAction(other, box);
        assertEquals(Arrays.asList(other), heard);

        List reloaded = new List("reloaded", List.IMPLICIT);
        // A fresh list filled from the store holds only "new", so the add and the delete were both
        // stored.
        MIDlet.loadRecords(reloaded);
        assertEquals(Arrays.asList("new"), items(reloaded));
    }

    @Test
    public void theUnlimitedTextBoxHoldsMoreThanItsMaxSize() {
        // Max size 5 with 10 characters set, all of which must come back.
        PelbeRa.TextBox box = new PelbeRa.TextBox("t", "", 5, TextField.ANY);
        box.setString("0123456789");
        assertEquals("0123456789", box.getString());
    }
}
