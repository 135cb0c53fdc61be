package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainScreen extends BaseScreen
{

    private final byte stateMain = 0;
    private final byte stateGame = 1;
    private final byte stateStore = 2;
    private String demoMessage;
    private String buyUri;
    private MenuCanvas gameCanvas;
    private DialogScreen infoList;
    private Command gameCommand;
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
            return gameCanvas;
        case 2:
            return infoList;
        }
    }

    public void load() 
        throws IOException
    {
        demoMessage = StringTable.get(Entity.resourceLoader.getAppProperty("Demo-Message"));
        buyUri = Entity.resourceLoader.getAppProperty("Demo-Buy-URI");
        gameCanvas = new MenuCanvas();
        gameCommand = new Command(StringTable.selectSoftkey, 1, 0);
        ((Displayable)gameCanvas).addCommand(gameCommand);
        cancelCommand = new Command(StringTable.exitSoftkey, 3, 0);
        gameCanvas.setCommandListener(this);
        infoList = new DialogScreen(0, StringTable.demoOver);
        infoList.setMessage(demoMessage);
        buyCommand = new Command(StringTable.buySoftkey, 1, 0);
        ((Displayable)infoList).addCommand(buyCommand);
        ((Displayable)infoList).addCommand(cancelCommand);
        infoList.setCommandListener(this);
    }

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
        if(command == gameCommand || command == List.SELECT_COMMAND && displayable == gameCanvas)
        {
            int menuSelectedIndex = gameCanvas.selectedIndex;
            switch(menuSelectedIndex)
            {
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
                if(Entity.resourceLoader.demo)
                    setState((byte)2);
                break;

            case 3:
                Entity.resourceLoader.setScreen((byte)1);
                break;

            case 4:
                themeManager.showMenu(this);
                break;

            case 5:
                themeManager.showHelp(this, StringTable.creditsTitle, (new StringBuffer()).append("/").append(StringTable.localeCode()).append("credits.txt").toString(), 0);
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

    public void showPage(int pageNumber)
    {
        gameCanvas.setPageNumber(pageNumber);
    }

}
