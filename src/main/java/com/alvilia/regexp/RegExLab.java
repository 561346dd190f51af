package com.alvilia.regexp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * <p>Browse text files for matches to your Regular Expression.
 * This allows interactive experimentation with a reg. expression, as
 * well as accurately predicting how your RE will operate once you
 * embed it (better you find those bugs at this point!).</p>
 *
 * <p>If the clear button icon is missing, don't worry: the icon isn't
 * required to make the 'button' work.</p>
 *
 * <p>While this reg. exp. lab is a GUI app, it could just as easily be a
 * command line app, but an interactive file browser is so fun!</p>
 * 
 */
public class RegExLab extends JFrame {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_TEXT = "Data.txt";

    private String text;
    /**
     * Starting true makes the first search compile the regex and build a matcher.
     */
    private boolean regExpChanged = true;    // Does w/b first search
    private boolean textChanged = true;      // also vars need initializing
    private Pattern regExpPattern = null;
    private Matcher regExp = null;
    private boolean emptyMatchAtTop = false;  // Last match was empty at 0, so 0..0 isn't "top"

    private Container container;

    // GUI Components...
    private List<JCheckBox> checkboxOptions;
    private JFileChooser chooser;
    private JTextField regExTF;
    private JButton clearBtn;
    private JButton nextMatchBtn;
    private JButton resetBtn;
    private JButton selectFileBtn;
    private JButton helpBtn;
    private JLabel textPaneTitle;
    private JTextArea textPane;
    private JScrollPane textScrollPane;
    private JTextArea captureGroupPane;
    private JScrollPane captureGroupScrollPane;
    private JSplitPane splitPane;

    private JCheckBox caseInsensitiveOption;
    private JCheckBox multilineOption;
    private JCheckBox dotallOption;
    private JCheckBox unicodeCaseOption;
    private JCheckBox canonEqOption;
    private JCheckBox unixLineOption;
    private JCheckBox literalOption;
    private JCheckBox unicodeCCOption;
    private JCheckBox commentsOption;

    public static void main(String[] args) {
        JFrame frame = new RegExLab();
        frame.pack();
        // Passing null centers the packed frame on the screen, so pack must come first to fix its
        // size.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    // Constructor:
    public RegExLab() {
        super("Regular Expression Lab");

        // Initialize some components first...

        // Set up default text
        text = initializeText();

        // Create button(s):
        nextMatchBtn = new JButton("Show Next Match");
        nextMatchBtn.setMnemonic(KeyEvent.VK_N);

        resetBtn = new JButton("Reset");
        resetBtn.setMnemonic(KeyEvent.VK_R);

        selectFileBtn = new JButton("Select File...");
        selectFileBtn.setMnemonic(KeyEvent.VK_S);

        helpBtn = new JButton("Help...");
        helpBtn.setMnemonic(KeyEvent.VK_H);
        helpBtn.setToolTipText("Show Regular Expression Summary");
        // The button stays visible but cannot be clicked.
        helpBtn.setEnabled(false);  // TODO - Implement this feature!


        // Create Check Box Options (placement and grouping is done below):
        checkboxOptions = new ArrayList<JCheckBox>();

        caseInsensitiveOption = new JCheckBox("Case Insensitive");
        // The action command carries the flag value so showNextMatch can rebuild the flags from
        // the list without knowing which box is which.
        caseInsensitiveOption.setActionCommand(
                Integer.toString(Pattern.CASE_INSENSITIVE));
        caseInsensitiveOption.setMnemonic(KeyEvent.VK_I);
        caseInsensitiveOption.setToolTipText(
            "Enables ASCII case-insensitive matching");
        checkboxOptions.add(caseInsensitiveOption);

        multilineOption = new JCheckBox("Multi-line");
        multilineOption.setActionCommand(
                Integer.toString(Pattern.MULTILINE));
        multilineOption.setMnemonic(KeyEvent.VK_M);
        multilineOption.setToolTipText(
                "Enables multi-line mode " +
                "('^' and '$' match after/before line terminators, " +
                "rather than the beginning and end of the whole text)");
        checkboxOptions.add(multilineOption);

        dotallOption = new JCheckBox("Dot All");
        dotallOption.setActionCommand(Integer.toString(Pattern.DOTALL));
        dotallOption.setMnemonic(KeyEvent.VK_D);
        dotallOption.setToolTipText(
                "Enables Dot All mode (so '.' matches line terminators too)");
        checkboxOptions.add(dotallOption);

        unicodeCaseOption = new JCheckBox("Unicode Case");
        unicodeCaseOption.setActionCommand(
                Integer.toString(Pattern.UNICODE_CASE));
        unicodeCaseOption.setMnemonic(KeyEvent.VK_U);
        unicodeCaseOption.setToolTipText(
                "Enables Unicode-aware case-insensitive matching");
        checkboxOptions.add(unicodeCaseOption);

        canonEqOption = new JCheckBox("Canon Eq");
        canonEqOption.setActionCommand(
                Integer.toString(Pattern.CANON_EQ));
        canonEqOption.setMnemonic(KeyEvent.VK_E);
        canonEqOption.setToolTipText(
            "Enables canonical equivalence (when different Unicode sequences " +
            "of characters represent the same text)");
        checkboxOptions.add(canonEqOption);

        unixLineOption = new JCheckBox("Unix Line");
        unixLineOption.setActionCommand(
                Integer.toString(Pattern.UNIX_LINES));
        unixLineOption.setMnemonic(KeyEvent.VK_X);
        unixLineOption.setToolTipText(
                "Enable Unix Line (\\n only as end of line) Mode");
        checkboxOptions.add(unixLineOption);

        literalOption = new JCheckBox("Literal");
        literalOption.setActionCommand(Integer.toString(Pattern.LITERAL));
        literalOption.setMnemonic(KeyEvent.VK_L);
        literalOption.setToolTipText(
            "Enable Literal Mode " +
            "(Treat all characters in the Reg Exp literally, " +
            "including '.', '*', etc.)");
        checkboxOptions.add(literalOption);

        unicodeCCOption = new JCheckBox("Unicode Character Class");
        unicodeCCOption.setActionCommand(Integer.toString(Pattern.UNICODE_CHARACTER_CLASS));
        unicodeCCOption.setMnemonic(KeyEvent.VK_O);
        unicodeCCOption.setToolTipText(
            "Enable conforming Unicode Character classes Mode " +
            "and Unicode Case mode");
        checkboxOptions.add(unicodeCCOption);

        commentsOption = new JCheckBox("Comments");
        commentsOption.setActionCommand(Integer.toString(Pattern.COMMENTS));
        commentsOption.setMnemonic(KeyEvent.VK_C);
        commentsOption.setToolTipText(
            "Allow comments and white-space in RE");
        checkboxOptions.add(commentsOption);


        // Set up text field:
        regExTF = new JTextField(35);
        regExTF.setFont(new Font("Monospaced", Font.BOLD, 16));


        // button with an icon.  Place it inside the RegEx JTextField:
        clearBtn = new JButton();
        clearBtn.setMnemonic(KeyEvent.VK_A);      // With ALT key down
        // Fall back to a text label if the icon can't be loaded
        Image clearButtonImage = null;
        try {
            // ImageIO.read returns null when no reader recognizes the data, so the null check
            // below covers that case as well as the IOException.
            clearButtonImage = ImageIO.read(
                    this.getClass().getResourceAsStream("clear-rtl-icon.png"));
        } catch (IOException e) {
            clearButtonImage = null;
        }
        if (clearButtonImage != null) {
            // Scaled to 16x16 so the icon fits inside the text field's height.
            Image modifiedIcon = clearButtonImage.getScaledInstance(16,16,Image.SCALE_SMOOTH);
            clearBtn.setIcon(new ImageIcon( modifiedIcon ));
            clearBtn.setBorderPainted(false);    // Don't show border
            clearBtn.setContentAreaFilled(false);
        } else {
            clearBtn.setText("Clear");
        }

        // To place button inside RegEx text field, pack them in a Box.
        // The button is right-aligned
        Box regexBox = Box.createHorizontalBox();
        regexBox.add(regExTF);
        regexBox.add(Box.createGlue());
        regexBox.add(clearBtn);
        // Make the box have same look and feel as the text field
        regexBox.setBackground(regExTF.getBackground());
        regexBox.setBorder(regExTF.getBorder());
        // The box now draws the border, so the field's own border is removed to make field and
        // button look like one control.
        regExTF.setBorder(null);
        // Custom JTextField "Look n Feel" (indent, etc.):
        regexBox.setBorder( new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
                new EtchedBorder()));


        // Set up the text pane:
        textPaneTitle = new JLabel("Select a file to change the search text:",
                SwingConstants.CENTER);
        textPaneTitle.setFont(new Font("SansSerif", Font.BOLD, 18));
        textPaneTitle.setOpaque(true);
        textPaneTitle.setForeground(Color.BLUE);
        textPaneTitle.setBackground(Color.CYAN);

        textPane = new JTextArea(12, 50);
        textPane.setFont(new Font("Monospaced", Font.BOLD, 16));
        textPane.setBackground(Color.CYAN);
        textPane.setSelectionColor(Color.YELLOW);
        textPane.setMargin(new Insets(5, 5, 5, 5));
        // A tab is one character in the text whatever its display width, so match offsets are
        // unaffected.
        textPane.setTabSize(4);  // Default is 8, tab stops have no affect on regexp text indexes
        textPane.setEditable(false);
        // Keeping the text pane unfocusable leaves the keyboard focus in the regex field, so Enter
        // reaches the default button.
        textPane.setFocusable(false);
        textPane.setText(text);
        textPane.getCaret().setBlinkRate(0);  // No blinking
        textPane.getCaret().setVisible(true);

        textScrollPane = new JScrollPane(textPane);
        textScrollPane.setBackground(Color.CYAN);
        textScrollPane.setColumnHeaderView(textPaneTitle);

        // Set up the capture groups pane:
        captureGroupPane = new JTextArea(6, 50);
        captureGroupPane.setFont(new Font("Monospaced", Font.BOLD, 16));
        captureGroupPane.setBackground(Color.CYAN);
        captureGroupPane.setMargin(new Insets(5, 5, 5, 5));
        captureGroupPane.setEditable(false);
        captureGroupPane.setFocusable(false);
        captureGroupPane.getCaret().setVisible(false);

        captureGroupScrollPane = new JScrollPane(captureGroupPane);

        // Title for capture group pane:
        JLabel captureGroupTitle = new JLabel("Capture Groups from last match:",
                SwingConstants.CENTER);
        captureGroupTitle.setFont(new Font("SansSerif", Font.BOLD, 18));
        captureGroupTitle.setOpaque(true);
        captureGroupTitle.setForeground(Color.BLUE);
        captureGroupTitle.setBackground(Color.CYAN);
        captureGroupScrollPane.setBackground(Color.CYAN);
        captureGroupScrollPane.setColumnHeaderView(captureGroupTitle);


        // Set up file chooser:
        chooser = new JFileChooser();
        chooser.setDialogTitle("Select text file:");

        // Only show text files in JFileChooser:
        TextFilter filter = new TextFilter();
        chooser.addChoosableFileFilter(filter);
        // Adding the filter only lists it; this call also makes it the active filter.
        chooser.setFileFilter(filter);


        // Set up container and GUI (after containers and commponents are initialized):
        // The Container:
        // Components are added to the frame's content pane
        container = getContentPane();
        container.setLayout(new BorderLayout());    // Overall layout of main container (just one BorderLayout())
        JPanel mainPanel = new JPanel(new BorderLayout());    // NORTH(input) and SOUTH (options) panels

        // Create input & button panel:
        JPanel inputPanel = new JPanel(new BorderLayout());
        inputPanel.add( new JLabel(" Enter Regular Expression: "), BorderLayout.WEST);
        inputPanel.add(regexBox, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();    // Sub Panel of buttons
        buttonPanel.add(nextMatchBtn);
        buttonPanel.add(resetBtn);
        buttonPanel.add(selectFileBtn);
        inputPanel.add(buttonPanel, BorderLayout.EAST);
        mainPanel.add(inputPanel, BorderLayout.NORTH);

        // Options panel:
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(new EmptyBorder(0, 5,2,5));
        Box optionsBox = Box.createHorizontalBox();
        optionsBox.add( new JLabel("Options: "));
        optionsBox.add(Box.createGlue());    // Fill up horizontal space

        // Add Option check boxes:
        for (JCheckBox checkbox : checkboxOptions) {
            optionsBox.add(checkbox);
            optionsBox.add(Box.createGlue());
        }
        optionsBox.add(Box.createGlue());
        optionsPanel.add(optionsBox, BorderLayout.CENTER);

        optionsPanel.add( helpBtn, BorderLayout.EAST);

        mainPanel.add(optionsPanel, BorderLayout.SOUTH);
        container.add(mainPanel, BorderLayout.NORTH);

        // The Split Pane below combines the following two GUI components...
        splitPane = new JSplitPane ( JSplitPane.VERTICAL_SPLIT, true,
                textScrollPane, captureGroupScrollPane );
        splitPane.setOneTouchExpandable(true);  // Quick minimize (expand) slider
        container.add(splitPane, BorderLayout.CENTER);


        // Set up more GUI:
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Pressing Enter in the regex field runs Show Next Match.
        getRootPane().setDefaultButton(nextMatchBtn); // Default to show next match


        // Event Listeners:
        //

        // Listen for when the reg ex is typed in (fires on *any* text change):
        regExTF.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Any edit to the regex, including the clear button setting it to null, forces a
                // recompile on the next search.
                regExpChanged = true;
            }
            @Override
            public void removeUpdate(DocumentEvent e){
                regExpChanged = true;
            }
            // Attribute changes do not alter the regex text, so they need no recompile.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        clearBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                regExTF.setText(null);
                regExTF.requestFocus();     // Returns focus to Search field after clear is clicked
            }
        });

        // Let user select a new file and then view it:
        selectFileBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readFile();
                regExTF.requestFocus();     // Ditto
            }
        });

        // Show next match:
        nextMatchBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showNextMatch();
                regExTF.requestFocus();     // Ditto
            }
        });

        // Reset matching:
        resetBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // There is no matcher until the first successful search, so Reset does nothing
                // before then.
                if (regExp == null)
                    return;
                // The caret move to 0 below clears the selection, which is what makes the next
                // showNextMatch search from the start.
                regExp.reset();                 // Ensures next match is first one
                emptyMatchAtTop = false;
                textPane.setCaretPosition(0);   // Scroll to top
                textPane.getCaret().setVisible(true);  // Ensures caret changes show up
                textPane.getCaret().setSelectionVisible(true);
                regExTF.requestFocus();         // Ditto
            }
        });

        // Display the cursor when the user clicks the text:
        textPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                textPane.getCaret().setVisible(true);  // Ensures caret changes show up
                textPane.getCaret().setSelectionVisible(true);
            }
        });


        // Recompile the pattern when any checkbox option is changed:
        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A changed flag needs a new Pattern, even with the same regex text.
                regExpChanged = true;
                regExTF.requestFocus();         // Ditto
            }
        };
        for (JCheckBox checkbox: checkboxOptions) {
            checkbox.addItemListener(itemListener);
        }
    }

    // Set up initial text pane:
    private String initializeText() {
        // Each line gets a "\n" appended, so line endings match what JTextArea.read produces for
        // user files. Any failure, including a missing resource, falls back to a one-line prompt.
        StringBuffer sb = new StringBuffer(1024);
        try {
            BufferedReader bufR = new BufferedReader(
                    new InputStreamReader(this.getClass().getResourceAsStream(DEFAULT_TEXT)));
            String input = bufR.readLine();
            while (input != null) {
                sb.append(input);
                sb.append("\n");
                input = bufR.readLine();
            }   // end while
            bufR.close();
            text = sb.toString();
        }
        catch (Exception e) {
            // Discards any lines read before the failure, so no partial text is shown.
            sb.setLength(0);  // blank to start over
            sb.append("Select a text file to change this search text.\n");
        }
        return sb.toString();
    }

    // Display the contents of the file:
    private void readFile() {
        // Cancelling the dialog leaves the current text and matcher untouched.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        try (FileReader reader = new FileReader(file)) {
            textPane.read(reader, null);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    "Could not read from file \"" + file.getName() + "\"",
                    "Error!", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // JTextArea.read turns CRLF and CR line endings into "\n", so taking the text back from
        // the pane keeps the matcher's indexes equal to the pane's offsets used for highlighting.
        text = textPane.getText();   // Search the text exactly as the pane holds it
        textChanged = true;
        textPane.setCaretPosition(0);
        textPane.getCaret().setVisible(true);
        textPane.getCaret().setSelectionVisible(true);
        textPaneTitle.setText(file.getName());   // Display filename at top of pane
    }

    // Show the next match & any capture group info:
    private void showNextMatch() {
        // The next search starts from the current selection, so the last match's highlight acts as
        // the cursor. For example, in "aaa" with regex "aa", the first match selects 0..2, and the
        // next search starts at 1 and finds the overlapping match 1..3.
        int startIndex = textPane.getSelectionStart();

        if (startIndex != 0 || textPane.getSelectionEnd() != 0 || emptyMatchAtTop)
            // Zero means start at beginning (unless an empty match was found
            //+ there), otherwise search for current + 1 = next occurrence
            startIndex += 1;

        // Do first (to catch RE syntax errors before being applied to text):
        if (regExpChanged) {
            String input = regExTF.getText();
            // An empty field is rejected here even though an empty regex would compile. Clearing
            // the field with the clear button lands here.
            if (input == null || input.length() == 0) {
                JOptionPane.showMessageDialog(null,
                        "No Regular Expression!",
                        "Illegal Regular Expression",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Compute Pattern attributes from selected check boxes:
            // Each option bit is non-overlapping, so using '+' is just fine
            // in this case.
            int flags = 0;
            for (JCheckBox checkbox: checkboxOptions) {
                if (checkbox.isSelected())
                    flags += Integer.parseInt(checkbox.getActionCommand());
            }

            try {
                // If this throws, the previous pattern is kept but regExpChanged stays true, so it
                // is not reused for the bad input.
                regExpPattern = Pattern.compile(input, flags);
            }
            catch (PatternSyntaxException e) {
                JOptionPane.showMessageDialog(null,
                        e.getMessage(),
                        "Illegal Regular Expression",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // regExpPattern is never null here: both flags start true, so the first call compiles a
        // pattern or returns before reaching this line.
        if (regExpChanged || textChanged) {
            // A new matcher is needed when either the pattern or the searched text changes,
            // because a Matcher is bound to both.
            regExp = regExpPattern.matcher(text);
        }
        // A new file invalidates the old selection offsets, so the search restarts at 0 whatever
        // the selection says.
        if (textChanged) {
            // Restart searching at new start of document!
            startIndex = 0;
            textPane.getCaret().setVisible(true);  // Ensures caret changes show up
            textPane.getCaret().setSelectionVisible(false);
        }
        // Both flags are cleared only here, after a successful compile. The early returns above
        // leave them set, so the next attempt recompiles and rebuilds the matcher.
        textChanged = false;
        regExpChanged = false;

        // Now do a next match (nothing left once past the end of the text):
        boolean found = startIndex <= text.length() && regExp.find(startIndex);
        if (found) {
            // Setting the caret and then moving it creates the selection start..end. showNextMatch
            // later reads that selection to pick the next start.
            textPane.setCaretPosition(regExp.start());
            textPane.moveCaretPosition(regExp.end());
            emptyMatchAtTop = regExp.end() == 0;
            textScrollPane.validate();
            textPane.getCaret().setVisible(false);  // Caret obliterates highlighting!
            textPane.getCaret().setSelectionVisible(true);

            // Show capture groups:
            captureGroupPane.setText("");  // Clear last time.
            // With no groups the pane is simply emptied. A group that did not take part in the
            // match prints as "null".
            int numGroups = regExp.groupCount();
            for (int i = 1; i <= numGroups; i++) {
                captureGroupPane.append( i + ": "
                        + regExp.group(i) + "\n" );
            }

        } else {
            JOptionPane.showMessageDialog(null, "No matches remaining!");
        }

    }

    /*
        Show only text files in JFileChooser.
        Can use TextFilter for any file type by changing the file type extension.

        Directories are accepted too, so the user can navigate.
     */
    private static class TextFilter extends FileFilter {
        public static final String textExtension = "txt";

        // Utility method to get file extension:
        public static String getExtension(File file) {
            String ext = null;
            String fname = file.getName();
            // A dot at index 0 (such as ".txt") or at the end (such as "notes.") yields no
            // extension. "a.b.TXT" yields "txt".
            int lastDot = fname.lastIndexOf('.');  // Use lastIndexOf to ignore multiple periods in file name
            if (lastDot > 0 && lastDot < fname.length() - 1) {
                // Extension must be one or more chars: c.x !

                // Be sure extension is all lower case:
                ext = fname.substring(lastDot + 1).toLowerCase();
            }
            return ext;
        }

        // File Filter: Accept only "text" files...
        // and directories (otherwise we couldn't navigate anywhere)
        public boolean accept(File f) {
            // Directories must pass, or the chooser could not navigate into them.
            if (f.isDirectory()) {
                return true;
            }
            String ext = getExtension(f);
            // The extension is already lower-cased, so "TXT" files are accepted too.
            return ext != null && ext.equals(textExtension);
        }

        // Text description of our filter.
        public String getDescription() {
            return "Text Documents";
        }
    }

} // End class RegExLab
