/*
 * Holds the canvas state that the game's screens share and turns key events into bit masks. The
 * instance initializer fills the resource-name table and uses grid to build the sprite frame
 * tables, 8 ints per frame. initCore resets every slot of the nine entity pools it lists in place,
 * writing -1 at index 0 and 3 at index 1. The synchronized key callbacks keep two masks:
 * keysPending gets bits set on each press and is not cleared here, while keysHeld is set on press,
 * cleared on release, and returned by readInput.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// The base of GameScreen and MainCanvas: the canvas, its keys, and the state and tables both share.
public abstract class GameCore extends GameCanvas
{
    public MIDlet midlet;
    public Graphics backBuffer;
    /**
     * Static, so every instance shares one generator; BattleTest swaps it for one whose nextInt
     * always returns 1.
     */
    public static Random random = new Random();
    public int tickDelta, holdTicks, inputState, animClock, animFrame, cooldown;
    public boolean blinkOn;
    /**
     * A tap released before the next read has left keysHeld again, but its bit stays in
     * keysPending.
     */
    public int keysPending, keysPressed, keysHeld, pendingDirty, dirtyFlags;
    public boolean screenDirty;

    // scenes and menus
    public int currentScene, nextScene, transitionTimer, stateTime, stateTimer;
    public int loadStep, menuIndex, screen, selection, scrollOffset, saveMode, saveSlot;
    public boolean menuOpen, inGame, menuBlocked, skipRender, transitionDone, additiveMode, codeEntered, codeAccepted, hasSavedGame;
    public boolean showBorders = true;
    public int[] startCode = new int[2];
    public String leftSoftLabel, rightSoftLabel;

    // options and saves
    public int optionFlags = 0xffdef801;
    public int eventFlags, optionState, highScore;
    public int[] savedLevels = new int[3];
    public byte[] savedState;
    public boolean[] levelCleared = new boolean[14];
    public boolean[] levelsOpen = new boolean[14];

    // game state
    public int gameMode, levelNumber, targetLevel, arenaIndex;
    public int roundNumber = 1;
    public int roundCounter, roundTimer, score;
    public int lives = 5;
    public int timeLeft, freezeTimer, shakeTime;
    public int winsNeeded = 3, timeSetting = 6, handicap = 0;
    public int actorCount = 4;
    public int[] bossKills = new int[2];
    public int crateCount, crateFrame;
    public byte[] gateConditions = new byte[4];
    public int backgroundColor;

    // map
    public int mapWidth, mapHeight, halfMapWidth, halfMapHeight, mapWidthUnits, mapHeightUnits, halfWidthUnits, halfHeightUnits;
    public float mapOffsetX, mapOffsetZ;
    public byte[] cornerHeights;
    /**
     * Starts with no rows, so any index fails until a sized array is assigned.
     */
    public int[][] cells = new int[0][8];
    public int[][] placements = new int[0][6];

    // entity pools, every slot starting free
    public int[][] actors = new int[4][35];
    /**
     * The same array object as actors[0], so a write through either name shows in both.
     */
    public int[] playerState = actors[0];
    public int[][] bombs = new int[45][17];
    public int[][] blasts = new int[45][17];
    public int[][] bullets = new int[16][17];
    public int[][] particles = new int[32][17];
    public int[][] creatures = new int[16][17];
    public int[][] mapObjects = new int[16][17];
    public int[][] gates = new int[4][17];
    public int[][] scorePopups = new int[8][17];
    public int[][] decorations = new int[0][17];

    // 3D
    public Graphics3D graphics3D;
    public Background background = new Background();
    public Light light;
    public Camera camera;
    public Transform cameraTransform = new Transform(), mapTransform = new Transform(), tempTransform = new Transform();
    public CompositingMode alphaCompositing = new CompositingMode(), additiveCompositing = new CompositingMode();
    public Appearance overlayAppearance = new Appearance(), additiveAppearance = new Appearance();
    public FadeOverlay fadeOverlay;
    public float worldScale = 1 / 256f;
    public float aspectRatio = 132f / 136f;
    public float tiltAngle;
    public float[] cameraPos = new float[3];
    public int cameraX, cameraY, cameraZ, cameraMode, spinAngle;
    public int cameraYaw = 0, cameraPitch = 30, cameraDistance = 1152;
    public int introStartX, introStartZ, introStepX, introStepZ;
    // the title's bombs, x,z pairs on an 11x7 grid
    public int[] introPositions = {1, 1, 1, 3, 1, 5, 3, 3, 5, 1, 5, 3, 5, 5, 7, 1, 7, 5, 9, 1, 9, 3, 9, 5};
    public World[] models = new World[14];
    public Image2D[] textures = new Image2D[100];
    public Sprite[] sprites = new Sprite[100];
    public Transform[] cellTransforms, tileTransforms, decorationTransforms;
    public int[][] cellSprites, decorationSprites;
    public int[][] drawList = new int[160][8];
    public float[][] renderPositions = new float[160][3];
    public int renderCount, particleCount;

    // 2D
    public Image[] hudImages = new Image[4];
    public Image[] endingImages = new Image[4];
    public Image timeLabelImage, scoreLabelImage;
    public int timeLabelWidth, timeLabelX, scoreLabelWidth, scoreLabelX;
    public int lineHeight = 14, iconOffsetY, statusOffset, anchorRight = 8;
    public String[][] helpPages = new String[5][];
    public int[][] helpIcons = {};

    // sound
    public Player midiPlayer;
    public VolumeControl volumeControl;
    public int currentTrack = -1, pendingTrack = -1, lastTrack = -1;

    // tables: resource names ("" where absent), frames of 8 ints [texture, u, v, w, h, 0, 0, flags]
    public String[] resourceNames = new String[708];
    public int[][] frameTables = new int[115][];
    /**
     * Each mask joins a game-action bit and a digit bit, in the order of dirVectors. For example,
     * 0x20004 is UP (0x20000) plus key 2 (1 << 2 = 4), and 0x10010 is LEFT plus key 4 (0x10).
     */
    public int[] dirKeys = {0x20004, 0x10010, 0x80100, 0x40040};
    public int[][] dirVectors = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
    // the map board: links per node (up, left, down, right), node places, drawn paths
    public int[][] neighbours = {{4, 5, 6, -1}, {2, -1, 3, -1}, {4, 1, 5, -1}, {5, 1, 6, -1}, {-1, 2, -1, 0}, {2, -1, 3, 0}, {-1, 3, -1, 0}};
    public int[][] pathNodes = {{140, 100}, {30, 100}, {65, 70}, {65, 130}, {100, 50}, {100, 100}, {100, 150}, {160, 100}};
    /**
     * Each pair indexes pathNodes, for example {1, 2} from (30,100) to (65,70).
     */
    public int[][] pathPairs = {{1, 2}, {1, 3}, {2, 4}, {2, 5}, {3, 5}, {3, 6}, {4, 0}, {5, 0}, {6, 0}};
    public int[] levelColors = {0x000090, 0x204080, 0x402060, 0x206040, 0x604020, 0x404040, 0x202020, 0x000000};
    public int[] stageIndexMap = {8, 9, 10, 11, 12, 13, 7};
    /**
     * Entries 0 to 19 give (k + 1) * 100 for index k; entries 20 to 24 give 5000 each.
     */
    public int[] creatureScores = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000,
            5000, 5000, 5000, 5000, 5000};

    {
        // Every entry starts as "", so no lookup in the table meets null.
        for(int i = 0; i < resourceNames.length; i++)
            resourceNames[i] = "";
        resourceNames[0] = "/t0.png";
        resourceNames[1] = "/t1.png";
        resourceNames[701] = "/stage.bin";
        resourceNames[707] = "/battle.bin";
        // Entries 607 to 613 all name the same file.
        for(int i = 7; i < 14; i++)
            resourceNames[600 + i] = "/deco.bin";
        frameTables[0] = grid(0, 64, 16, 128);
        frameTables[1] = grid(1, 64, 16, 128);
        frameTables[2] = grid(2, 8, 16, 256);
        frameTables[3] = grid(2, 3, 16, 256);
        frameTables[4] = grid(2, 1, 16, 256);
        frameTables[5] = grid(2, 32, 16, 256);
        frameTables[6] = grid(2, 4, 16, 256);
        frameTables[10] = grid(7, 64, 16, 128);
        // Tables 11 to 13 hold the single int 10 instead of 8-int frames.
        for(int i = 11; i < 14; i++)
            frameTables[i] = new int[] {10};
        frameTables[21] = grid(0, 64, 16, 128);
        for(int i = 22; i < 25; i++)
            frameTables[i] = grid(1, 64, 16, 128);
        // Each table gets its own array from a fresh grid call, so changing one leaves the others
        // as they are.
        for(int i = 30; i < 84; i++)
            frameTables[i] = grid(1, 8, 16, 128);
        for(int i = 90; i < 110; i++)
            frameTables[i] = grid(0, 64, 16, 128);
    }

    public GameCore()
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased below.
        super(false);
    }

    // count frames of size x size laid out in rows over an image span pixels wide
    public static int[] grid(int tex, int count, int size, int span)
    {
        int[] t = new int[count * 8];
        // There are n = span / size frames to a row, and v wraps after n rows. In grid(0, 64, 16,
        // 128), n = 8, so frame 10 gets u = 10 % 8 * 16 = 32 and v = 10 / 8 * 16 = 16. Indexes 5
        // to 7 of each frame stay 0.
        for(int k = 0, n = span / size; k < count; k++)
        {
            t[k * 8] = tex;
            t[k * 8 + 1] = k % n * size;
            t[k * 8 + 2] = k / n % n * size;
            t[k * 8 + 3] = size;
            t[k * 8 + 4] = size;
        }
        return t;
    }

    public final void initCore()
    {
        // decorations is not in this list.
        int[][][] pools = {actors, bombs, blasts, bullets, particles, creatures, mapObjects, gates, scorePopups};
        for(int p = 0; p < pools.length; p++)
            for(int i = 0; i < pools[p].length; i++)
            {
                // The existing rows are cleared rather than replaced, which keeps playerState
                // pointing at actors[0]. The tests treat a slot whose index 0 is not -1 as in use.
                for(int j = 0; j < pools[p][i].length; j++)
                    pools[p][i][j] = 0;
                pools[p][i][0] = -1;
                pools[p][i][1] = 3;
            }
    }

    public final Graphics createBackBuffer()
    {
        // The Graphics draws into the GameCanvas off-screen buffer; nothing shows until endFrame
        // flushes it.
        return getGraphics();
    }

    public final void endFrame()
    {
        flushGraphics();
    }

    public final int readInput()
    {
        return keysHeld;
    }

    public final int rgbColor(int r, int g, int b)
    {
        // Parts are not masked, so each must be 0 to 255; rgbColor(255, 128, 0) gives 0xff8000.
        return r << 16 | g << 8 | b;
    }

    /**
     * An empty hook that a subclass may override, as are the two below.
     */
    public void resetRound()
    {
    }

    public void onIntroSkipped()
    {
    }

    public void refreshMenu()
    {
    }

    // number keys give 1 << digit; then the game actions and the two soft keys
    private int keyBits(int keyCode)
    {
        // Digit codes return here before any game action is looked up, so key '2' yields only bit
        // 4, never UP. dirKeys therefore lists both bits for each direction.
        if(keyCode >= '0' && keyCode <= '9')
            return 1 << keyCode - '0';
        if(keyCode == -6)
            return 0x200000;
        if(keyCode == -7)
            return 0x400000;
        // Any other key gets the bit for its game action, and an unmapped key gets 0.
        switch(getGameAction(keyCode))
        {
            case LEFT:
                return 0x10000;
            case UP:
                return 0x20000;
            case RIGHT:
                return 0x40000;
            case DOWN:
                return 0x80000;
            case FIRE:
                return 0x100000;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int bits = keyBits(keyCode);
        // The bits are set in both masks; only keyReleased takes any bits away, and only from
        // keysHeld.
        keysPending |= bits;
        keysHeld |= bits;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // keysPending is left alone here, so the press is still seen after release.
        keysHeld &= ~keyBits(keyCode);
    }
}
