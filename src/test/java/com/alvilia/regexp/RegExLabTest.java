/*
 * Exercises the regular-expression lab window end to end, starting it through main exactly as a
 * user would. Each test reaches components by their text or by their order in the component tree,
 * then drives them on the Swing event thread through act, which runs the action and answers any
 * dialog it opens. A disposed frame no longer counts as showing, so start finds only the window
 * created for the current test. Results are checked as text contents, selection ranges and the
 * last message a dialog displayed.
 */
package com.alvilia.regexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that main opens: components are found by their text or place, buttons are
 * clicked, and every dialog that a click opens is read and closed.
 */
class RegExLabTest {
    private static final String NEXT = "Show Next Match";
    private RegExLab lab;
    /**
     * The bundled Data.txt decoded as UTF-8, used as the expected text and to compute match
     * offsets.
     */
    private String data;

    @BeforeEach
    void start() throws Exception {
        data = new String(RegExLab.class.getResourceAsStream("Data.txt").readAllBytes(),
                StandardCharsets.UTF_8);
        // Started as the program starts itself: main on the launching thread.
        RegExLab.main(new String[0]);
        // main may return before the frame is built, so the lookup runs on the event thread after
        // any queued startup work.
        lab = onEdt(() -> (RegExLab) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof RegExLab && f.isShowing()).findFirst().orElseThrow());
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> {
            // Without this, each test would leave one more window open.
            lab.dispose();
            return null;
        });
    }

    @Test
    void startShowsDefaultTextAndClearIcon() {
        assertEquals("Regular Expression Lab", lab.getTitle());
        assertEquals(data, textPane().getText());
        assertNotNull(clearButton().getIcon());
    }

    @Test
    void showNextMatchWalksOverlappingMatchesAndReportsBadRegex() throws Exception {
        // With an empty field, Show Next Match reports the missing regex rather than searching.
        assertEquals("No Regular Expression!", click(NEXT));
        type("a(b");
        // The dialog shows exactly the PatternSyntaxException message that Java produces for the
        // same pattern.
        assertEquals(assertThrows(PatternSyntaxException.class,
                () -> Pattern.compile("a(b")).getMessage(), click(NEXT));

        type("a(a)(x)?");
        // Enter in the regex field runs the same search as Show Next Match and shows no dialog.
        assertNull(act(this::pressEnter, null));
        int at = data.indexOf("aaa");
        assertEquals(at + ".." + (at + 2), selection());
        // The second text area lists each capture group as "index: value", and an unmatched group
        // prints as null.
        assertEquals("1: a\n2: null\n", find(lab, JTextArea.class).get(1).getText());
        assertNull(click(NEXT));
        // The second match begins one character after the first match's start, so matches may
        // overlap: for "aaa" at offset at, they are at..at+2 and then at+1..at+3.
        assertEquals((at + 1) + ".." + (at + 3), selection());
        assertEquals("No matches remaining!", click(NEXT));

        // An empty match at the very end leaves nothing after it.
        type("$");
        // Exactly two matches of "$" are found, and the second ends at the very end of the text.
        assertNull(click(NEXT));
        assertNull(click(NEXT));
        assertEquals(data.length() + ".." + data.length(), selection());
        assertEquals("No matches remaining!", click(NEXT));
    }

    @Test
    void optionsAddTheirFlagsAndForceARecompile() throws Exception {
        Map<String, Integer> flags = Map.of("Case Insensitive", Pattern.CASE_INSENSITIVE,
                "Multi-line", Pattern.MULTILINE, "Dot All", Pattern.DOTALL,
                "Unicode Case", Pattern.UNICODE_CASE, "Canon Eq", Pattern.CANON_EQ,
                "Unix Line", Pattern.UNIX_LINES, "Literal", Pattern.LITERAL,
                "Unicode Character Class", Pattern.UNICODE_CHARACTER_CLASS,
                "Comments", Pattern.COMMENTS);
        // Each checkbox's action command is the decimal value of its Pattern flag.
        flags.forEach((label, flag) -> assertEquals(flag,
                Integer.parseInt(button(JCheckBox.class, label).getActionCommand()), label));

        type("QUICK");
        // A regex with no match gives the same message as one whose matches are used up.
        assertEquals("No matches remaining!", click(NEXT));
        assertNull(act(button(JCheckBox.class, "Case Insensitive")::doClick, null));
        // Ticking the option alone makes the next search use the new flags, so "QUICK" now finds
        // "quick".
        assertNull(click(NEXT));
        int at = data.indexOf("quick");
        assertEquals(at + ".." + (at + 5), selection());
    }

    @Test
    void resetStartsTheNextSearchAtTheTop() throws Exception {
        assertNull(click("Reset"));
        // Reset with no regex shows no message and moves the caret to 0..0.
        assertEquals("0..0", selection());

        type("o");
        int first = data.indexOf('o');
        assertNull(click(NEXT));
        assertNull(click(NEXT));
        assertEquals(data.indexOf('o', first + 1), textPane().getSelectionStart());
        assertNull(click("Reset"));
        assertNull(click(NEXT));
        // After two matches, Reset sends the next search back to the first 'o'.
        assertEquals(first + ".." + (first + 1), selection());
    }

    @Test
    void clearEmptiesTheRegex() throws Exception {
        type("fox");
        assertNull(click(NEXT));
        assertNull(act(clearButton()::doClick, null));
        assertEquals("", regexField().getText());
        assertEquals("No Regular Expression!", click(NEXT));
    }

    @Test
    void selectFileFiltersLoadsAndReportsUnreadableFiles(@TempDir Path dir) throws Exception {
        // "xaay\naa\n" contains "aa" at 1..3, so a match there proves the search restarted after
        // loading.
        File notes = Files.writeString(dir.resolve("notes.txt"), "xaay\naa\n").toFile();
        type("aa");
        assertNull(click(NEXT));

        FileFilter[] filter = new FileFilter[1];
        assertNull(select(chooser -> {
            filter[0] = chooser.getFileFilter();
            chooser.setSelectedFile(notes);
            chooser.approveSelection();
        }));
        assertEquals("Text Documents", filter[0].getDescription());
        // The filter ignores case in the extension and allows dots in the base name.
        assertTrue(filter[0].accept(new File("a.b.TXT")));
        assertTrue(filter[0].accept(dir.toFile()));
        // The filter rejects a bare ".txt", a name that ends in a dot, and a name with no
        // extension.
        for (String name : new String[] {".txt", "notes.", "notes"})
            assertFalse(filter[0].accept(new File(name)), name);

        assertEquals("xaay\naa\n", textPane().getText());
        assertTrue(hasTitle("notes.txt"));
        assertNull(click(NEXT));
        assertEquals("1..3", selection());

        File missing = dir.resolve("missing.txt").toFile();
        // A failed read names the file in a dialog and leaves the loaded text and title unchanged,
        // as the checks below show.
        assertEquals("Could not read from file \"missing.txt\"", select(chooser -> {
            chooser.setSelectedFile(missing);
            chooser.approveSelection();
        }));
        // Cancelling shows no message and changes nothing.
        assertNull(select(JFileChooser::cancelSelection));
        assertEquals("xaay\naa\n", textPane().getText());
        assertTrue(hasTitle("notes.txt"));
    }

    private String click(String text) throws Exception {
        // Returns the last dialog message the click caused, or null.
        return act(button(JButton.class, text)::doClick, null);
    }

    private String select(Consumer<JFileChooser> answer) throws Exception {
        return act(button(JButton.class, "Select File...")::doClick, answer);
    }

    private void pressEnter() {
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            // processKeyBindings dispatches the event through the field's key bindings just as a
            // real key would. Both the press and the release are sent.
            SwingUtilities.processKeyBindings(new KeyEvent(regexField(), id,
                    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        }
    }

    private void type(String regex) throws Exception {
        onEdt(() -> {
            regexField().setText(regex);
            return null;
        });
    }

    /**
     * Runs the action on the event thread, answers the file chooser and closes each message
     * dialog it opens, and returns the last message shown, or null when there was none.
     */
    private String act(Runnable action, Consumer<JFileChooser> chooserAnswer) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // invokeLater is used instead of invokeAndWait because a modal dialog blocks action.run
        // until it closes. This thread must remain free to close it.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        String message = null;
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls every 20 ms until the action returns. Each pass handles at most one dialog, and
        // the polling fails after 20 seconds.
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            assertTrue(System.currentTimeMillis() < deadline, "the action never returned");
            String shown = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing())
                        continue;
                    List<JFileChooser> choosers = find(w, JFileChooser.class);
                    if (!choosers.isEmpty()) {
                        // The chooser's dialog is left for the answer to close by approving or
                        // cancelling.
                        chooserAnswer.accept(choosers.get(0));
                        return null;
                    }
                    for (JOptionPane pane : find(w, JOptionPane.class)) {
                        // Disposing the message dialog ends its modal wait, which lets the blocked
                        // action go on.
                        w.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
                return null;
            });
            if (shown != null)
                message = shown;
        }
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        return message;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        // get rethrows any exception from call, wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Searches depth-first in pre-order, without including root itself. So get(0) is the first
     * match in layout order, and nested panels are searched too.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }

    private <T extends AbstractButton> T button(Class<T> type, String text) {
        // Requires an exact text match and throws NoSuchElementException if no button of that type
        // has it.
        return find(lab, type).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private JTextField regexField() {
        return find(lab, JTextField.class).get(0);
    }

    // The clear button shares the regex field's box.
    private AbstractButton clearButton() {
        return find(regexField().getParent(), JButton.class).get(0);
    }

    private JTextArea textPane() {
        // The first text area holds the searched text, and the second holds the group listing.
        return find(lab, JTextArea.class).get(0);
    }

    private boolean hasTitle(String name) {
        // The loaded file's name appears as the text of one of the window's labels.
        return find(lab, JLabel.class).stream().anyMatch(l -> name.equals(l.getText()));
    }

    private String selection() {
        // Formats the selection as "start..end". For example, a match of "quick" at 10 gives
        // "10..15".
        return textPane().getSelectionStart() + ".." + textPane().getSelectionEnd();
    }
}
