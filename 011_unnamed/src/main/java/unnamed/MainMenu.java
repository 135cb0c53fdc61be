package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Displays the main menu and its submenus. Selections are identified
    by comparing the selected string against the item arrays.
*/
public class MainMenu extends List implements CommandListener {

   /* Instance state. */
   private final String[] mainItems = new String[] {
       "Continue",
       "New Game",
       "High Scores",
       "Instructions",
       "About"
   };

   /**
    * Submenu items. currentItems refers to one of these arrays and tells which list is shown.
    */
   private final String[] tournamentItems = new String[] {
       "New Tournament",
       "Free Fishing"
   };

   private final String[] scoreItems = new String[] {
       "Tournament Scores",
       "Trophy Room"
   };

   private BassAssassin midlet;
   private boolean hasContinue;
   private String[] currentItems;


   /** Build up the main menu. */
   public MainMenu(BassAssassin mid) {
       super(mid.getAppProperty("MIDlet-Name"), Choice.IMPLICIT);
       this.midlet = mid;
       this.hasContinue = false; // assume doesn't exist to start with
       // Continue starts hidden; the midlet calls setContinueVisible before showing the menu.
       setItems(mainItems, 0);
       this.addCommand(new Command("Back", Command.BACK, 1));
       this.setCommandListener(this);
    }


   /** Fill the screen options for a given set. */
   private void setItems(String[] items, int selected) {
       // clear screen
       while (size() > 0)
	   delete(0);

       // skip 'Continue' in the main items unless a saved game exists
       for (int i=((items == mainItems && !hasContinue) ? 1 : 0); i < items.length; i++)
	   append(items[i], null); // where null is for image icon

       // The index counts the items actually shown, not the array.
       setSelectedIndex(selected, true);
       currentItems = items;
   }

   /** Add 'Continue' option if game detected. */
   final void setContinueVisible(boolean visible) {
       // Inserts or deletes at index 0, so it assumes the main items are currently listed.
       if (hasContinue != visible) {
	   // wasn't visible and now it should be, add it at top of menu
	   hasContinue = visible;
	   if (hasContinue) {
	       insert(0, mainItems[0], null);
	       setSelectedIndex(0, true);
	   }
	   // was visible and now it shouldn't be
	   else {
	       delete(0);
	   }
       }
   }


    /** Handler for the menu selections. */
    public final void commandAction(Command cmd, Displayable displayable) {
	if (cmd == List.SELECT_COMMAND) {
	    // Matching uses ==, so it depends on getString returning the same String objects that were
	    // appended.
	    String item = getString(getSelectedIndex());
	    if (currentItems == this.mainItems) {
		if (item == this.mainItems[0]) {
		    this.midlet.continueGame();
		} else if (item == this.mainItems[1]) {
		    this.setItems(tournamentItems, 0);
		} else if (item == this.mainItems[2]) {
		    this.setItems(scoreItems, 0);
		} else if (item == this.mainItems[3]) {
		    this.midlet.showInstructions();
		} else if (item == this.mainItems[4]) {
		    this.midlet.showAbout();
		}
	    } else if (currentItems == this.tournamentItems) {
		if (item == this.tournamentItems[0]) {
		    this.midlet.startGame(true);
		} else if (item == this.tournamentItems[1]) {
		    this.midlet.startGame(false);
       		}
		// After starting a game the list goes back to the main items, ready for when the game
		// ends.
		this.setItems(mainItems, 0);
	    } else if (currentItems == this.scoreItems) {
		if (item == this.scoreItems[0]) {
		    this.midlet.showHighScore();
		} else if (item == this.scoreItems[1]) {
		    this.midlet.showTrophyRoom();
		}
	    }
	} else if (cmd.getCommandType() == Command.BACK) {
	    // BACK on the main list quits the MIDlet; in a submenu it returns to the main list.
	    if (currentItems == this.mainItems) {
		// quit if cancelled main list
		midlet.quit();
	    } else {
		// reset to main menu
		this.setItems(mainItems, 0);
	    }
	}
    }
}
