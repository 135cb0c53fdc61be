package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

/**
 * Singleton dialog system for user interaction.
 * Handles info, alert, question and wait dialogs with timeout support and animation.
 * Provides a help menu whose topics come from the "Menu-Help" application property.
 */
public final class DialogManager implements CommandListener, CommandHandler, Runnable {
    
    // Central application context for configuration access
    private GameCanvas canvas = GameCanvas.getInstance();
    
    // Singleton instance with lazy initialization
    private static DialogManager instance;
    
    // Dialog state tracking
    public boolean dialogVisible;           // Current dialog visibility state
    /**
     * Values: 0 info, 1 alert, 2 question, 3 wait, 4 help menu. Types 3 and 4 have their own forms
     * and everything else uses defaultForm (see getCurrentForm).
     */
    private byte dialogType;                // Active dialog type (0-4)
    
    // Animation and timing control
    private Thread animator;                // Background thread for progress animation
    private boolean running;                // Animation thread control flag
    /**
     * Set only by wakeAnimator and cleared by resetDialog. The animator blocks only while this is
     * false, so clearing it stops the animation after the current pass.
     */
    private boolean updatePending;          // Thread wake signal
    private int animFrame;                  // Animation frame counter (0-10)
    private long startTime;                 // Dialog display start timestamp (for timeout detection)
    /**
     * Any value of 0 or below disables the timeout. It is checked only when the animator makes a
     * pass, so it fires at most once per wait dialog.
     */
    private int timeout;                    // Auto-timeout duration in milliseconds (0=disabled)
    
    // User interaction and navigation
    private CommandHandler callback;        // Current dialog response handler
    /**
     * Recorded when the help menu is shown, so that closing a help topic can reopen the menu for
     * the same handler.
     */
    private CommandHandler previousHandler; // Parent menu handler for help navigation
    
    // Platform integration
    public Display display;                 // LCDUI display controller reference
    
    // Form instances for different dialog types
    private DialogScreen defaultForm = new DialogScreen(0, null);  // Standard message/question dialogs
    private DialogScreen waitForm;          // Progress dialog with animation
    private DialogScreen menuForm;          // Help menu
    
    // String table for menu display
    private String[] helpTitles;            // Help menu topic labels from string table
    
    // Background thread for loading static text shown in dialogs
    private Thread worker;
    
    // Static text parameters for display
    private String title;                   // Dialog title to display
    private String path;                    // Static resource file path
    private int topicIndex;                 // Static help topic index
    
    // Command objects
    private Command okCommand = new Command(StringTable.okSoftkey, Command.OK, 0);
    private Command yesCommand = new Command(StringTable.yesSoftkey, Command.OK, 0);
    private Command noCommand = new Command(StringTable.noSoftkey, Command.CANCEL, 0);
    private Command backCommand = new Command(StringTable.cancelSoftkey, Command.CANCEL, 0);
    private Command helpCommand;            // Help topic selection
    private Command quitCommand;            // Exit help menu
    
    // Shared empty string
    private static final String empty = new String();
    
    /**
     * Command handler interface implementation.
     * Returns to the help menu after a help topic is closed.
     * @param res response type
     */
    public void handleCommand(byte res) {
        // The response code is ignored; any way of closing a help topic returns to the menu.
        showMenu(previousHandler);
    }
    
    /**
     * Loads a help text in a background thread, showing a wait dialog meanwhile,
     * then shows the text in an info dialog.
     * @param listener response handler for the dialogs
     * @param title dialog title
     * @param path file containing help text
     * @param topicIndex help topic to display (0-based)
     */
    public void showHelp(final CommandHandler listener, final String title, String path, int topicIndex) {
        // The worker reads path, topic index and the dialog title from these fields through the
        // accessors, not from the arguments.
        this.title = title;
        this.path = path;
        this.topicIndex = topicIndex;
        
        // Load content in separate thread to prevent UI blocking
        worker = new Thread() {
            private final CommandHandler handler;
            private final String topicTitle;

            {
                // Captured when the thread is created, so the handler and the credits/support
                // check use this call's values.
                handler = listener;
                topicTitle = title;
            }

            public void run() {
                // A delay of 0 means the wait dialog never times out. It also sets dialogType to
                // 3, which is checked below before the text is shown.
                showTimedDialog(handler, StringTable.loading, 0); // Show without timeout

                String text = canvas.loadText(getPath(DialogManager.this), getTopicIndex(DialogManager.this));
                // The locale code is placed directly in front of the file name, with no separator.
                String creditsFile = "/" + StringTable.localeCode() + "credits.txt";

                // Version lines are appended only to the credits text or to the support topic.
                if (getPath(DialogManager.this).equals(creditsFile) || topicTitle.equals(StringTable.supportTitle)) {
                    text += StringTable.versionPrefix + canvas.getAppProperty("MIDlet-Version");
                    text += StringTable.libraryPrefix + GameCanvas.version;
                }

                // Pressing back on the wait dialog runs resetDialog and clears dialogVisible.
                // Opening another dialog changes dialogType. In either case the loaded text is
                // dropped.
                if (dialogVisible && dialogType == 3) { // not when the wait was cancelled
                    showDialog(handler, (byte) 0, getTitle(DialogManager.this), text);
                }
            }
        };

        worker.start();
    }

    /**
     * Private constructor enforces singleton pattern.
     */
    private DialogManager() {
        // Default alert dialog form
        defaultForm.setCommandListener(this);
        
        // Wait dialog form with animation support
        waitForm = new DialogScreen(1, null);
        // The wait dialog's only command is back, which reports response 4 to the callback.
        waitForm.addCommand(backCommand);
        waitForm.setCommandListener(this);
        
        // Help form
        helpTitles = canvas.getStringArrayProperty("Menu-Help");
        for (int i = 0; i < helpTitles.length; i++) {
            helpTitles[i] = StringTable.get(helpTitles[i]);
        }
        
        menuForm = new DialogScreen(2, StringTable.helpTitle);
        menuForm.setItems(helpTitles, null);
        helpCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        menuForm.addCommand(helpCommand);
        quitCommand = new Command(StringTable.backSoftkey, Command.BACK, 0);
        menuForm.addCommand(quitCommand);
        menuForm.setCommandListener(this);
        
        // Animation thread setup
        running = true;
        updatePending = false;
        animator = new Thread(this);
        animator.start();
    }
    
    /**
     * Singleton accessor with lazy initialization.
     * @return the global dialog manager instance
     */
    public static DialogManager getInstance() {
        // The constructor reads application properties through the canvas, so
        // GameCanvas.initialize must have run before the first call.
        if (instance == null) {
            instance = new DialogManager();
        }
        
        return instance;
    }
    
    /**
     * Currently active dialog form retriever.
     * @return current dialog form instance
     */
    public Displayable getCurrentForm() {
        switch (dialogType) {
            case 3: return waitForm;
            case 4: return menuForm;
            default: return defaultForm;
        }
    }
     
    /**
     * Thread wake signal for animation updates.
     * Synchronized to coordinate with dialog state changes.
     */
    private void wakeAnimator() {
        // Uses the same monitor that run() waits on.
        synchronized (animator) {
            updatePending = true;
            animator.notifyAll();
        }
    }
   
    /**
     * Performs basic text wrapping with newline insertion to fit a pixel width.
     * @param text content to wrap
     * @param measure font for width calculations
     * @param width maximum pixel width per line
     * @return wrapped text
     */
    public static String wrapText(String text, Font measure, int width) {
        // Break text into individual lines by word boundaries
        StringBuffer wrappedText = new StringBuffer();
        int start = 0;
        int end = 0;
        while (text.length()>0) {
            // Find next word boundary (space or newline)
            int length=text.length();
            // end never passes length: at the text end atSpace is '\n', so the branch that
            // increments end is not taken.
            if( end != length ){
                int nextSpace = text.indexOf(' ', end);
                int nextNewLine = text.indexOf('\n', end);
                end = Math.min(nextSpace<0?length:nextSpace, nextNewLine<0?length:nextNewLine);
            }
            // The end of the text counts as a newline so that the last line is always flushed.
            char atSpace = end!=length?text.charAt(end):'\n';
            
            // Mark recent newlines
            boolean sol = false;
            if(atSpace == '\n'){
                sol = true;
                // A newline ends the line only if the text before it fits; otherwise the break
                // falls at the last space that fitted.
                if(measure.substringWidth(text,0,end)<=width){
                    // text up to the newline fits
                    start = end;
                }
            }

            // The current word still fits, so remember this boundary and look for the next one
            // past the separator.
            if( measure.substringWidth(text,0,end) <= width && ! sol) {
                start = end;
                ++end;
                continue;
            }
            
            // A word wider than the line stands on a line of its own
            if(start == 0){
                start = end;
            }
            // Add current line to buffer and prepare next line
            wrappedText.append(text.substring(0,start));
            wrappedText.append('\n');
            // start+1 skips the space or newline at the break. At the end of the text there is
            // nothing left to skip.
            if(start != length){
                text = text.substring(start+1);
            }else{
                text = empty;
            }
            start = end = 0;
        }
        
        // Every line, including the last, ends with '\n', and empty input gives an empty string.
        // Example: if width fits "ab cd" but not "ab cd ef", then "ab cd ef" becomes "ab
        // cd\nef\n".
        return wrappedText.toString();
    }
    
    /**
     * Generic dialog display method.
     * Resets previous dialog state and configures new dialog according to type.
     * In the message, '|' becomes a newline and '_' a space.
     * Wait dialogs wake the animation thread and show a progress indicator.
     * @param cmdListener response handler for user actions
     * @param type dialog type (0=info, 1=alert, 2=question, 3=wait, 4=help menu)
     * @param title dialog title text
     * @param message dialog body text (null for help dialogs)
     */
    public void showDialog(CommandHandler cmdListener, byte type, String title, String message) {
        try {
            // Removes the buttons from the current defaultForm before the type-specific setup
            // below.
            resetDialog();
            callback = cmdListener;
            dialogType = type;
            String finalMessage = null;

            // Message formatting
            if (message != null) {
                // Every shown message starts on a new line.
                finalMessage = "\n" + message;
                
                // Replace newline placeholder with actual newline characters
                if (finalMessage.indexOf('|') >= 0) {
                    // Messages cannot contain a literal '|' or '_'; both are always converted.
                    finalMessage = finalMessage.replace('|', '\n');
                }
                
                // Replace underscore placeholder with space for text formatting
                if (finalMessage.indexOf('_') >= 0) {
                    finalMessage = finalMessage.replace('_', ' ');
                }
            }

            // Configure and display progress dialog with animation
            if (dialogType == 3) {
                waitForm.setTitle(" " + title);
                waitForm.setMessage(finalMessage);
                waitForm.setProgress(0);
                // resetDialog has set the frame to 0. Waking the animator starts the progress
                // cycle.
                wakeAnimator(); // Start animation
                display.setCurrent(waitForm);
            }
            // Configure and display help dialog
            else if (dialogType == 4) {
                previousHandler = callback;
                display.setCurrent(menuForm);
            }
            // Configure and display standard dialogs
            else {    
                // Create a fresh dialog form
                defaultForm = new DialogScreen(0, null);
                defaultForm.setCommandListener(this);
                defaultForm.setTitle(" " + title);
                defaultForm.setMessage(finalMessage);
                
                // Add the buttons for the dialog type
                switch (dialogType) {
                    case 0:
                        defaultForm.addCommand(okCommand);
                        break;  
                        
                    case 1: 
                        defaultForm.addCommand(okCommand);
                        defaultForm.addCommand(backCommand);
                        break;
                        
                    case 2:
                        defaultForm.addCommand(yesCommand);
                        defaultForm.addCommand(noCommand);
                        break;
                }    
                // Show configured dialog
                display.setCurrent(defaultForm);
            }
            
            // Reached only if nothing above threw, for example when display is still null before
            // enterScreen(true, ...). Otherwise dialogVisible stays false.
            dialogVisible = true;
        } catch (Exception e) {
            // Silent failure for dialog display issues
        }
    }
    
    /**
     * Wait dialog with optional auto-timeout.
     * @param cmdListener response handler for timeout events
     * @param message dialog text content
     * @param delay timeout duration in milliseconds (0=none)
     */
    public void showTimedDialog(CommandHandler cmdListener, String message, int delay) {
        // Set before showDialog wakes the animator, so the first timeout check sees the new
        // values.
        timeout = delay;
        startTime = System.currentTimeMillis();
        showDialog(cmdListener, (byte) 3, StringTable.waitTitle, message);
    }
   
    /**
     * Shows the help menu with its topics.
     * @param cmdListener response handler for menu navigation
     */
    public void showMenu(CommandHandler cmdListener) {
        // The title is null because the menu form's title was set in the constructor.
        showDialog(cmdListener, (byte) 4, null, null);
    }
    
    /**
     * Resets dialog state and removes all commands from the default form.
     * Clears animation state.
     */
    public void resetDialog() {
        dialogVisible = false;
        updatePending = false;
        animFrame = 0;
        // Only defaultForm loses its commands; the wait and menu forms keep theirs.
        defaultForm.removeCommand(okCommand);
        defaultForm.removeCommand(yesCommand);
        defaultForm.removeCommand(noCommand);
        defaultForm.removeCommand(backCommand);
    }
    
    /**
     * Central command event handler.
     * Response codes: 1=ok, 2=yes, 3=no/quit, 4=back, 0=other.
     * Help topic selection opens the topic's help text.
     * @param c triggered command
     * @param d current form context
     */
    public void commandAction(Command c, Displayable d) {
        // Any other command reports 0.
        byte res = 0;
        
        if (c == okCommand) {
            res = 1;
        } else 
        if (c == yesCommand) {
            res = 2;
        } else 
        if (c == noCommand) {
            res = 3;
        } else
        if (c == backCommand) {
            res = 4;
        } else 
        if (c == helpCommand || c == List.SELECT_COMMAND && d == menuForm) {
            // Help topic selection navigation
            int selected = menuForm.selectedIndex;
            // Passing this as the handler makes closing the topic go to handleCommand, which
            // reopens the menu.
            showHelp(this, helpTitles[selected], "/" + StringTable.localeCode() + "help.txt", selected);
            // Returns before resetDialog and the callback, so the menu's caller is not notified of
            // a topic selection.
            return;
        } else 
        // Back button in help menu
        if (c == quitCommand) {
            // Leaving the help menu reports the same code as "no".
            res = 3;
        }
        
        // Execute response handler and cleanup
        resetDialog();
        callback.handleCommand(res);
    }
    
    /**
     * Background animation thread for progress indicators.
     * Updates every 200ms after being woken.
     * Handles timeout detection and reports it with response code 5.
     */
    public void run() {
        try {
            while (running) {
                // Wait for animation trigger
                synchronized (animator) {
                    if (!updatePending) {
                        try {
                            // Interruptions are ignored; the loop simply makes another pass.
                            animator.wait();
                        } catch (Exception e) {
                            // Continue monitoring despite wait failures
                        }
                    }
                }
                
                // Check timeout condition if active
                if (timeout > 0 && System.currentTimeMillis() - startTime > timeout) {
                    resetDialog();
                    callback.handleCommand((byte) 5);
                }

                try {
                    // 200 ms per frame gives about 2.2 s for one cycle through the 11 frames.
                    Thread.currentThread().sleep(200);
                } catch (Exception e) {
                    // Continue processing despite sleep interruption
                }
                
                ++animFrame;
                animFrame %= 11; // Cycle from 0-10
                waitForm.setProgress(animFrame);
            }
        } catch (Exception e) {
            // Thread exception handling - silent failure
        }
    }
    
    // Inner class accessor methods
    public static String getPath(DialogManager aDialogManager) {
        // Read by the help loader thread in showHelp.
        return aDialogManager.path;
    }

    public static int getTopicIndex(DialogManager aDialogManager) {
        return aDialogManager.topicIndex;
    }

    public static GameCanvas getCanvas(DialogManager aDialogManager) {
        return aDialogManager.canvas;
    }

    public static String getTitle(DialogManager aDialogManager) {
        return aDialogManager.title;
    }
    
}
