/*
 * Drives the main menu: createDisplayable shows the menu canvas, or the demo-over dialog while in
 * state 2, and commandAction turns the canvas's selected index into an action. Items 0 to 2 open
 * the game screen with the matching scoring mode, 3 opens the options screen, 4 and 5 open the
 * dialog manager's menu and credits, and 6 exits. In demo mode items 1 and 2 do nothing, while
 * starting a game or choosing item 6 leads to the demo-over dialog, whose buy softkey requests the
 * configured link before the application exits.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainScreen extends BaseScreen
{

    /**
     * createDisplayable shows the demo-over dialog only in state 2 and the menu canvas in any
     * other state.
     */
    private final byte stateMain = 0;
    private final byte stateGame = 1;
    private final byte stateStore = 2;
    private String demoMessage;
    private String buyUri;
    private MenuCanvas menuCanvas;
    private DialogScreen infoList;
    private Command selectCommand;
    private Command cancelCommand;
    private Command buyCommand;

    public MainScreen()
    {
    }

    public Displayable createDisplayable()
    {
        switch(getState())
        {
        default:
            return menuCanvas;
        case 2:
            return infoList;
        }
    }

    public void load() 
        throws IOException
    {
        // Both values come from application properties; the message is looked up through
        // StringTable.
        demoMessage = StringTable.get(Entity.resourceLoader.getAppProperty("Demo-Message"));
        buyUri = Entity.resourceLoader.getAppProperty("Demo-Buy-URI");
        menuCanvas = new MenuCanvas();
        selectCommand = new Command(StringTable.selectSoftkey, Command.SCREEN, 0);
        menuCanvas.addCommand(selectCommand);
        // Types 3 and 1 are the MIDP CANCEL and SCREEN command types; cancel and buy are added
        // only to the demo-over dialog.
        cancelCommand = new Command(StringTable.exitSoftkey, 3, 0);
        menuCanvas.setCommandListener(this);
        infoList = new DialogScreen(0, StringTable.demoOver);
        infoList.setMessage(demoMessage);
        buyCommand = new Command(StringTable.buySoftkey, 1, 0);
        ((Displayable)infoList).addCommand(buyCommand);
        ((Displayable)infoList).addCommand(cancelCommand);
        infoList.setCommandListener(this);
    }

    /**
     * Command 4 resets to the menu state; every command then redisplays screen 0.
     */
    public void handleCommand(byte command)
    {
        switch(command)
        {
        default:
            break;

        case 4:
            setState((byte)0);
            break;
        }
        Entity.resourceLoader.showScreen((byte)0);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // && binds tighter than ||, so the select softkey counts from any displayable while the
        // implicit select, which MenuCanvas sends on fire, counts only from the menu canvas.
        if(command == selectCommand || command == List.SELECT_COMMAND && displayable == menuCanvas)
        {
            int menuSelectedIndex = menuCanvas.selectedIndex;
            switch(menuSelectedIndex)
            {
            // Items 1 and 2 fall through to the start-game case except in demo mode.
            case 1:
            case 2:
                if(Entity.resourceLoader.demo)
                    return;

            case 0:
                GameScreen gameScreen = (GameScreen)Entity.resourceLoader.getScreen((byte)2);
                switch(menuSelectedIndex)
                {
                case 1:
                    gameScreen.mode = 1;
                    break;

                case 2:
                    gameScreen.mode = 2;
                    break;

                case 0:
                    gameScreen.mode = 0;
                    break;
                }
                Entity.resourceLoader.setScreen((byte)2);
                // Setting state 2 now means that coming back to this screen after the demo game
                // shows the demo-over dialog.
                if(Entity.resourceLoader.demo)
                    setState((byte)2);
                break;

            case 3:
                Entity.resourceLoader.setScreen((byte)1);
                break;

            case 4:
                dialogManager.showMenu(this);
                break;

            case 5:
                // The credits resource path is "/" plus the locale code plus "credits.txt".
                dialogManager.showHelp(this, StringTable.creditsTitle, (new StringBuffer()).append("/").append(StringTable.localeCode()).append("credits.txt").toString(), 0);
                break;

            case 6:
                if(Entity.resourceLoader.demo)
                {
                    setState((byte)2);
                    Entity.resourceLoader.showScreen((byte)0);
                } else
                {
                    Entity.resourceLoader.exit();
                }
                break;
            }
        } else
        if(command == buyCommand)
        {
            try
            {
                // A failed request is only printed; the application exits either way.
                Entity.resourceLoader.midlet.platformRequest(buyUri);
            }
            catch(Exception buyException)
            {
                buyException.printStackTrace();
            }
            Entity.resourceLoader.exit();
        } else
        if(command == cancelCommand)
            Entity.resourceLoader.exit();
    }

    /**
     * Called by the game screen after each round with the stored best score.
     */
    public void showBestScore(int bestScore)
    {
        menuCanvas.setBestScore(bestScore);
    }

}
