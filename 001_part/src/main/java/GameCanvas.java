/*
 * Runs a full-screen boxing game on the Nokia FullCanvas, with one canvas drawing every screen by
 * switching on the static gameState: title, menus, help, settings, difficulty, high scores, name
 * entry, the fight and its win or lose card. A GameTimer started in the constructor requests a
 * repaint every 125 ms. In states 4 and 7, paint also advances the fight (clock, power-up,
 * opponent moves, punches, rope shocks, health), so the game takes one logic step per painted
 * frame. keyPressed sets movement and fire flags and moves the menu highlight selRectPos, while
 * keyReleased carries out menu actions and state changes; the keyHeld flag makes a release act
 * only after a press. The constructor loads all images while repainting the parent's logoCanvas,
 * then resetGame builds the GameDataManager that holds the records and the name keyboard, and once
 * loading and the logo animation are done the timer puts this canvas on the display.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sound, records and display switching go through SoundPlayer, GameDataManager and the parent
 * Knockout. All other game state lives in the fields below; static ones such as level and
 * selRectPos keep their values between matches unless resetGame or a menu writes them.
 */
class GameCanvas extends FullCanvas {
	/**
	 * Set to true when the menu is opened from a running fight (soft key or hideNotify). The back
	 * and return paths check it to choose between the main menu (state 1) and the in-game menu
	 * (state 6).
	 */
	boolean menupaused = false ;
	// key codes for the fire and arrow game actions
	protected int fireKey, leftKey, rightKey, upKey, downKey;

	// game states
	public static int gameState = 0;

	/**
	 * Cached once in the constructor; the menus, the fight screen fill and the offscreen buffer
	 * all use these values.
	 */
	public static int WIDTH;
	public static int HEIGHT; // width/height of the screen

	/**
	 * Set only at the very end of LoadMedia, after resetGame has created gameData; GameTimer waits
	 * for it before showing this canvas.
	 */
	public static boolean mediaLoaded = false;
	/**
	 * Index of the highlighted row, shared by every menu. Each menu wraps it in its own range:
	 * main menu 0..6, in-game menu 0..7, settings and difficulty 0..2.
	 */
	private static int selRectPos = 0;

	// buffer used when the device is not double buffered
	private Image offscreen;

	private Image title, controls, help, inner;
	private Timer timer;
	private Knockout parent;

	int inx, iny, in1x, in1y, in2x, in2y, in3x, in3y;
	/**
	 * 1 from a key press until the matching keyReleased has finished, so only the first press of a
	 * key is handled until that key is released.
	 */
	int keyHeld;
	static final int TOTAL_MENU_ITEM = 3;
	/**
	 * LoadMedia sets loadedMedia to this value when it finishes, whatever count the individual
	 * steps reached.
	 */
	public static int totalMedia = 35;
	public static int loadedMedia = 0;
	int loadCtr;
	Image logo;
	/**
	 * Replaced with a new instance on every resetGame, so name-entry and record state do not carry
	 * over between matches.
	 */
	static GameDataManager gameData;
	/**
	 * These counters limit each tune to being started on the first two painted frames of its
	 * screen instead of on every frame.
	 */
	int nameTunePlays =0;
	int hallTunePlays =0;
	static String ff = "";

	private Image bgImg;

	// background
	public int bgx, bgy;
    Image boxer1,box,boxer2,win,lose,inside,boxerbk1,boxerbk2,logo1,punch1,boxer2s,boxer1s;
    Image[] boxer1l,boxer1r,boxer2l,boxer2r;
    Image tie,test,boxershock1,boxershock2,bgtitle;
    boolean GameStart;
    int playerX,playerY,opponentX,opponentY;
    /**
     * The player's punch frame. While fire is set it goes 0, 1, 0, so it holds the value 1 for
     * exactly one frame, and the landing test in paint looks for that frame.
     */
    static int punchFrame=0;
    static int kk=0;
    /**
     * The match clock, counting up from 0:00 after resetGame. keyPressed turns it into hundredths
     * of a second to compare a winning time with the record.
     */
    int min,sec;
    static int score=0;
    int gapX,gapY;
    int opponentScore;
    boolean hit;
    static int kkk=0;
    /**
     * Difficulty level: 1 easy, 2 medium, 3 hard. It picks the opponent's move chance, aim spread
     * and rope time in paint, and level-1 indexes rscores.
     */
    static short level=2;
    /**
     * moveLimit and targetSpread are rewritten from level on each fight frame before the
     * opponent's move roll uses them.
     */
    int moveLimit,targetSpread, lt3, hitY;
    boolean hitShown=false;
    int hitX=0;
    boolean start=false;
    boolean firer=false;
    boolean opponentPunch=false;
    /**
     * The opponent's punch frame, cycled 0, 1, 0 like punchFrame. The value 1 is the frame on
     * which the player can be hit.
     */
    int opponentPunchFrame,labelBlink=0;
    private Random random;
    boolean up=false;
    boolean down=false;
    boolean left=false;
    boolean right=false;
    boolean fire=true;
    /**
     * animate counts every paint and drives the shock flicker and blinking text. shock and
     * opponentShock count the frames each boxer has spent on the ropes. stillFrames counts frames
     * in which the player's x did not change.
     */
    int lastX, stillFrames,clockTicks,animate,shock,opponentShock;
    Image green,green1,red,red1,bamblue;
    boolean opponentHitShown=false;
    int opponentHitY=0;
    int opponentHitX=0;
    Image circledots,circleline;
    /**
     * powerUpRoll chooses whether a placed power-up is visible (values 1..3), and powerUpFrames
     * counts how long it has been shown.
     */
    int powerUpX,powerUpY;
    Image lines,lines2;
    int powerUpFrames=0;
    int powerUpRoll=0;
    int [] spikex;
    int [] spikey;
    Image powerUpImg;
    boolean poweron=false;
    int powercounter=0;
    Image shield;
    Image bang1,bang2,bang;
    boolean bellring=false;
    int bellFrame=1;
    int bellX=0;
    int bellY=0;
    int dp1,dp2;
    /**
     * Health starts at 100 and loses 3 per landed hit or rope shock, while each power-up adds 10
     * with no upper limit. The bars draw health*24/100 pixels wide.
     */
    int playerHealth=100,opponentHealth=100;
    Image inside1,win1,win2,lose1,lose2;
    Image kbImg;
    /**
     * Consecutive strong hits by each side. The third gives a bingo bonus, and a hit by the other
     * side resets the count to 0.
     */
    int hitsInRow,opponentHitsInRow;
    Image bing,bing1;
    /**
     * Counts frames of the intro card and is never reset. Because start is set on multiples of 24,
     * each card lasts 24 frames, about 3 seconds.
     */
    int cardFrames =0;
    boolean bingoShown=false,opponentBingoShown=false;
    int b1=0,b2=0;
    Image bingoRed,bingoBlue;
    int bingoY=0,opponentBingoY=0;
    SoundPlayer sounds;
    boolean soundon =true;
    /**
     * Zeroed when a match ends so the win or lose tune starts again on that screen's first two
     * frames.
     */
    int endTunePlays=0;

	/**
	 * Order matters: spikex and spikey exist before InitGVariable writes them, InitGVariable
	 * allocates the sprite arrays that LoadMedia fills, and LoadMedia ends with resetGame, which
	 * replaces the positions and clock set here. The timer starts before loading, so it ticks
	 * during the load but only switches the display once mediaLoaded is set.
	 */
	public GameCanvas(Knockout parent) {
        sounds = new SoundPlayer(parent);

		keyHeld=0;
		loadCtr = 0;
		bgx = 0;
		bgy = 0;
        GameStart=true;
		min=30;
		sec=60;
		gapX=0;
		gapY=0;
		opponentScore=0;
		hit=false;
		moveLimit=0;
		targetSpread=0;
		lt3=0;
		hitY=getHeight();
		hitShown=false;
		hitX=0;
		start=false;
		firer=false;
		opponentPunch=false;
		labelBlink =0;
	    up=false;
        down=false;
        left=false;
        right=false;
        fire =true;
		lastX =0; stillFrames=0;clockTicks=0;animate =0; shock =0;opponentShock=0;
		opponentHitShown =false;
		opponentHitY=0;
		opponentHitX=0;
		powerUpFrames =0;
		powerUpRoll=0;
		spikex=new int [2];
		spikey = new int [2];
		poweron =false;
		powercounter=0;
		bellring = false;
		 bellFrame =1;
		 bellX=0;
		 bellY=0;
		playerHealth =100; opponentHealth =100;
		this.parent = parent;
		WIDTH = getWidth();
		HEIGHT = getHeight();

		// get the key codes for the game actions
		fireKey = getKeyCode(FIRE);
		leftKey = getKeyCode(LEFT);
		rightKey = getKeyCode(RIGHT);
		upKey = getKeyCode(UP);
		downKey = getKeyCode(DOWN);
		// Create a game loop timer
		timer = new Timer();
		// The first tick runs at once and then every 125 ms, about 8 per second. The frame
		// counters in paint depend on this rate; for example, 8 ticks make one clock second.
		timer.schedule(new GameTimer(this), 0, 125);

		InitGVariable();

		// Runs synchronously, so the constructor does not return until every image has been read
		// or one load has failed.
		LoadMedia();

		// if double buffering is not supported initialise the offscreen buffer
		if (!isDoubleBuffered()) {
			// create offscreen buffer
			offscreen = Image.createImage(WIDTH, HEIGHT);
		}
	}

	/* Initialise instance variables */
	private void InitGVariable() {
        // The three-frame punch arrays must exist before LoadMedia stores images in them. The
        // positions, scores and clock set below are overwritten by resetGame at the end of
        // LoadMedia.
        boxer1l = new Image[3];
        boxer1r=new Image[3];
        boxer2l = new Image[3];
        boxer2r = new Image[3];
        // A single Random serves all rolls. Each roll uses (nextInt() >>> 1) % n; the unsigned
        // shift clears the sign bit, so the result always lies in 0..n-1.
        random =new Random();
		playerX=25;
		playerY=70;
		opponentX=70;
		opponentY=25;
		score=0;
		opponentScore=0;
		min=30;
		sec=60;
		spikex[0]=20;
		spikey[0]=60;
		spikex[1] = 80 ;
		spikey[1] = 100 ;
	}

	/**
	 * After each image load, loadedMedia rises and the parent's logoCanvas is asked to repaint, so
	 * the splash screen redraws as the counter grows. The steps reach 34, and the final line sets
	 * the counter straight to totalMedia (35).
	 */
	private void LoadMedia() {
		try {
             boxer1 = Image.createImage("/boxer1.png"); loadedMedia = 1;
			parent.logoCanvas.repaint();
			title = Image.createImage("/title.png"); loadedMedia = 2;
			parent.logoCanvas.repaint();
             boxer2 = Image.createImage("/boxer2.png");loadedMedia = 3;
			parent.logoCanvas.repaint();
             win =Image.createImage("/win.png");loadedMedia = 4;
			parent.logoCanvas.repaint();
			lose =Image.createImage("/lose.png");loadedMedia = 5;
			parent.logoCanvas.repaint();
            inside =Image.createImage("/Inside.png");loadedMedia = 6;
			parent.logoCanvas.repaint();
            boxerbk1=Image.createImage("/boxer1-back.png");loadedMedia = 7;
			parent.logoCanvas.repaint();
			boxerbk2=Image.createImage("/boxer2-back.png");loadedMedia = 8;
			parent.logoCanvas.repaint();
			// Steps 9 to 12 move the counter forward with no image loaded between them.
			parent.logoCanvas.repaint();
            loadedMedia = 9;
            loadedMedia = 10;
			parent.logoCanvas.repaint();
            loadedMedia = 11;
			parent.logoCanvas.repaint();
			loadedMedia = 12;
			parent.logoCanvas.repaint();
            boxer1l[0] = Image.createImage("/boxer1l1.png");loadedMedia = 13;
			parent.logoCanvas.repaint();
			boxer1l[1]= Image.createImage("/boxer1l2.png");loadedMedia = 14;
			parent.logoCanvas.repaint();
			boxer1l[2]= Image.createImage("/boxer1l3.png");loadedMedia = 15;
			parent.logoCanvas.repaint();
			boxer1r[0] = Image.createImage("/boxer1r1.png");loadedMedia = 16;
			parent.logoCanvas.repaint();
			boxer1r[1] = Image.createImage("/boxer1r2.png");loadedMedia = 17;
			parent.logoCanvas.repaint();
			boxer1r[2] = Image.createImage("/boxer1r3.png");loadedMedia = 18;
			parent.logoCanvas.repaint();
			boxer2l[0] =Image.createImage("/boxer2l1.png");loadedMedia = 19;
			parent.logoCanvas.repaint();
			boxer2l[1]=Image.createImage("/boxer2l2.png");loadedMedia = 20;
			parent.logoCanvas.repaint();
			boxer2l[2]=Image.createImage("/boxer2l3.png");loadedMedia = 21;
			parent.logoCanvas.repaint();
            boxer2r[0] = Image.createImage("/boxer2r1.png");loadedMedia = 22;
			parent.logoCanvas.repaint();
            boxer2r[1] = Image.createImage("/boxer2r2.png");loadedMedia = 23;
			parent.logoCanvas.repaint();
            boxer2r[2]= Image.createImage("/boxer2r3.png");loadedMedia = 24;
			parent.logoCanvas.repaint();
            box =Image.createImage("/box.png");loadedMedia = 25;
			parent.logoCanvas.repaint();
            // boxershock1 has no count step of its own; both shock frames share step 26.
            boxershock1 =Image.createImage("/boxershock1.png");
            boxershock2=Image.createImage("/boxershock2.png");loadedMedia = 26;
			parent.logoCanvas.repaint();
            green1 = Image.createImage("/green1.png");
			
			loadedMedia ++;
			parent.logoCanvas.repaint();
            red1=Image.createImage("/red1.png");
			bamblue  =Image.createImage("/bamblue.png");loadedMedia++;
			parent.logoCanvas.repaint();
            bgtitle=Image.createImage("/bgtitle.png");
			bang1 = Image.createImage("/bang1.png");
			bang2 = Image.createImage("/bang2.png");
			loadedMedia ++;
			parent.logoCanvas.repaint();
			bang=Image.createImage("/bang.png");loadedMedia ++;
			parent.logoCanvas.repaint();
			logo = Image.createImage("/logo.png");
			powerUpImg = Image.createImage("/s3.png");loadedMedia ++;
			parent.logoCanvas.repaint();
			inside1= Image.createImage("/inside1.png");loadedMedia ++;
			parent.logoCanvas.repaint();
			loadedMedia ++;
			parent.logoCanvas.repaint();
			loadedMedia ++;
			parent.logoCanvas.repaint();
			// win is loaded a second time here. The loads from here to the end add no count steps
			// before the jump to totalMedia.
			win = Image.createImage("/win.png");
			win2 = Image.createImage("/win2.png");
			win1 = Image.createImage("/win1.png");
			kbImg  = Image.createImage("/keyboard.png");
			bingoRed  = Image.createImage("/bingo-red.png");
			bingoBlue = Image.createImage("/bingo-blue.png");
			lose1 = Image.createImage("/lose1.png");
			lose2 = Image.createImage("/lose2.png");

					loadedMedia = totalMedia;
					parent.logoCanvas.repaint();
		} catch (Exception e) {
			System.out.println("hello"+e);
		}
		  // Must run before mediaLoaded is set, because it creates gameData and the records arrays
		  // that the high-score screen and the win check in keyPressed read.
		  resetGame();
		  
		  mediaLoaded = true;
	}

	/**
	 * Clears the screen to black, chooses the drawing target, starts music for the current state,
	 * then draws the screen for gameState. In the fight states the same pass also updates every
	 * piece of match state, so the order of the blocks below is the order of one game step.
	 */
	public void paint(Graphics screen) {
		// clear screen
		System.out.println(""+endTunePlays);
		screen.setColor(0, 0, 0);
		screen.fillRect(0, 0, getWidth(),
				getHeight());
		// get the graphics object of the back buffer
		Graphics graphics = screen;

		// Without device double buffering, everything is drawn into offscreen and copied to the
		// screen in one step at the end of paint.
		if (offscreen != null) {
			graphics = offscreen.getGraphics();
		}
		// Called on every title-screen frame while sound is on.
		if(gameState==0&& soundon)
		{
			sounds.playBg();
		}
		// hallTunePlays caps the hall tune at the first two frames of the high-score screen;
		// keyReleased zeroes it when that screen is left.
		if(gameState==-2 && soundon && hallTunePlays<2)
		{
			sounds.stopSounds();
			sounds.playHall();
			hallTunePlays++;
		}
		// Advanced once per paint in every state, so blink and flicker rates are tied to the
		// repaint rate.
		animate++;
		// States: 0 title, 1 main menu, 2 and 21 controls, 3/31/32 help, 4 and 7 fight, 5
		// background, 6 in-game menu, 61 and 62 about, 71 lose, 72 win, 73 plain ring, 99
		// difficulty, 221 settings, -1 name entry, -2 high scores.
		switch (gameState) {
		case 1:
			// Cleared on every main-menu frame; keyReleased acts on a main-menu selection only
			// while it is false.
			gameData.okPressed =false;
			DrawMainMenu(graphics);
			break;
		case 221:
			DrawSoundMenu(graphics);
			break;
		case 3:
			DrawHelp1(graphics);
			break;
		case 31:
			DrawHelp2(graphics);
			break;
		case 32:
			DrawHelp3(graphics);
			break;
		case 6:
			DrawSubMenu(graphics);
			break;
		case 62:
			DrawCredits2(graphics);
			break;
		case 2:
			DrawControls1(graphics);
			break;
		case 21:
			DrawControls2(graphics);
			break;
		// Both fight states share one body. Each frame runs, in order: the end-of-match test, the
		// intro card, the clock, the power-up, player idle handling, opponent AI and rope logic,
		// the player's punch and hit test, the player's rope shock, the bell, the health bars and
		// the bingo labels.
		case 4:
		case 7:
			// Loss is tested before win, so if both healths reach 0 together the match is lost.
			// The new state takes effect from the next paint; this frame shows only the black
			// clear.
			if(playerHealth<=0)
			{
				endTunePlays =0;
				gameState =71;
			}
			else if(opponentHealth<=0)
			{
				endTunePlays =0;
				gameState =72;
			}
			else
			{
				// The ring is drawn first, so the boxers and labels drawn later in the frame
				// appear on top.
				graphics.setColor(255,255,255);
				graphics.fillRect(0, 0, WIDTH, HEIGHT);
				graphics.drawImage(inside,0,0,20);
				graphics.drawImage(inside1,0,180,20);
				// Until start is true, the fighters' names cover the ring. Every block that moves,
				// scores or counts the clock needs start, and most also need bellring.
				if(start ==false)
				{
					cardFrames++;
					graphics.setColor(0,0,0);
					graphics.fillRect(0, 0, getWidth(),
							getHeight());
					graphics.setColor(0,0,255);
					graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
					graphics.drawImage(inside,0,0,20);
					graphics.drawImage(inside1,0,180,20);
					graphics.drawString(GameDataManager.nameStr+" (Blue)"
							,50,130,20);
					graphics.setColor(0,0,0);
					graphics.drawString("V/S",80,90,20);
					graphics.setColor(255,0,0);
					graphics.drawString("Mad Max(Red)",50,50,20);
					if(cardFrames %24 ==0)
						start = true;
				}
				graphics.setColor(0,0,0);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
				// clockTicks counts only after the bell. Every 8th tick adds a second, and 60
				// seconds roll over into a minute; for example, 0:59 becomes 1:00.
				if(start && bellring)
					clockTicks++;
				if(clockTicks%8 ==0 && start && bellring)
					sec++;
				if(sec>59)
				{
					min++;
					sec=0;
				}
				// Pads the seconds with a zero, so 1 minute 5 seconds is drawn as "1:05",
				// right-aligned at x 165.
				if(sec<10)
				{
					graphics.drawString(""+min+":0"+sec,165,188,Graphics.RIGHT|Graphics.TOP);
				}
				else
				{
					graphics.drawString(""+min+":"+sec,165,188,Graphics.RIGHT|Graphics.TOP);
				}
				int lt3=0;
				if(level ==1)
				{
					lt3=18;
				}
				else if(level ==2)
				{
					lt3=14;
				}
				else
				{
					lt3=11;
				}
				// place a health power-up at a random spot
				if( powerUpFrames ==0 && animate%12 ==0 && powercounter==0  && start && bellring)
				{
					// The roll is in 0..11 and the position in 10..129 on each axis.
					powerUpRoll = (random.nextInt() >>> 1)%12;
					powerUpX = (random.nextInt() >>>1)%(120)+10;
					powerUpY = (random.nextInt() >>>1)%(120)+10;
				}

				// Only rolls 1, 2 and 3 make the power-up appear, a 3-in-12 chance for each
				// placement.
				if(powerUpRoll<4 && powerUpRoll!=0 && start && bellring)
				{
					powerUpFrames++;

					if(poweron  == false)
						graphics.drawImage(powerUpImg,powerUpX,powerUpY,20);
					// The pickup test checks whether a point 25 px below the player's y, at either
					// playerX or playerX+35, lies strictly inside the 18 by 17 box. For example,
					// with the box at (50, 60) and the player at (20, 40), the point (55, 65) is
					// inside. A pickup adds 10 health and starts the bonus.
					if(playerX+35>powerUpX && playerX+35<(powerUpX+18)&&playerY+25 >powerUpY && playerY+25<(powerUpY+17) && !poweron)
					{
						poweron =true;
						playerHealth+=10;
						if(soundon)
						{
							sounds.stopSounds();
							sounds.playPower();
						}
					}
					else if(playerX>powerUpX&& playerX<(powerUpX+18)&& playerY+25 >powerUpY && playerY+25<(powerUpY+17)&& !poweron)
					{
						poweron =true;
						playerHealth+=10;
						if(soundon)
						{
							sounds.stopSounds();
							sounds.playPower();
						}
					}
					else if(playerX+35>powerUpX && playerX+35<(powerUpX+18)&&playerY+25 >powerUpY && playerY+25<(powerUpY+17)&& !poweron)
					{
						poweron =true;
						playerHealth+=10;
						if(soundon)
						{
							sounds.stopSounds();
							sounds.playPower();
						}
					}
					else if(playerX>powerUpX&& playerX<(powerUpX+18)&&playerY+25 >powerUpY && playerY+25<(powerUpY+17) && !poweron)
					{
						poweron =true;
						playerHealth+=10;
						if(soundon)
						{
							sounds.stopSounds();
							sounds.playPower();
						}
					}

					// The power-up stays for 16 frames. powerUpRoll is then set to 10, which fails
					// the check above, so it stays hidden until the next placement.
					if(powerUpFrames%16 ==0)
					{
						powerUpFrames=0;
						powerUpRoll=10;
					}
				}
				// The bonus lasts 24 frames. Each frame adds 10 to score, 240 in total, and sets
				// shock to 0, so the player cannot be held on the ropes while it runs.
				if(poweron)
				{
					powercounter ++;
					shock =0;
					graphics.setColor(255,0,0);
					score+=10;
					if(powercounter %24  ==0)
					{
						powercounter =0;
						poweron =false;
					}
				}
				// The player moves only when not being shocked. lastX is saved first so the idle
				// check below can tell whether movePlayer changed x.
				if(start && shock ==0 && bellring)
				{
					lastX =playerX;
					movePlayer();

					if(start && bellring)
					{
						// Only horizontal movement counts, so a player who moves only up or down
						// still builds up stillFrames.
						if(lastX ==playerX)
							stillFrames ++;
						else
							stillFrames=0;
						// the player stood still too long: nudge him and let the opponent punch
						if(stillFrames >=8)
						{
							stillFrames =0;
							// After 8 still frames (about one second), a 50/50 roll pushes the
							// player 5 px left or right, away from the near side of the ring, and
							// the opponent starts a punch.
							int moveRoll = (random.nextInt() >>>1)%80;
							opponentPunch =true;
							if(moveRoll<40)
							{
								if(playerX<130)
								{
									playerX+=5;
								}
								else
									playerX-=5;
							}
							else
							{
								if(playerX >10)
									playerX-=5;
								else
									playerX+=5;
							}
						}
					}
				}
				// Sets the opponent's difficulty. Easy allows moves on timeRoll 11..16 (6 of 30),
				// medium on 11..23 (13 of 30) and hard on 11..29 (19 of 30); targetSpread is how
				// far the aim may land to either side of the player.
				if(start && bellring)
				{
					if(level==1)
					{
						moveLimit =17;
						targetSpread=8;
					}
					else if(level==2)
					{
						moveLimit = 24;
						targetSpread=8;
					}
					else
					{
						moveLimit =35;
						targetSpread=6;
					}
					int timeRoll  = (random.nextInt() >>>1)%30;
					if(timeRoll >10 && timeRoll<moveLimit)
					{
						int distX =Math.abs(playerX-opponentX);
						int distY= Math.abs(playerY-opponentY);

						// The opponent starts a punch whenever he is within 13 px across and 14 px
						// vertically of the player, before he takes this frame's step.
						if(distX<14 && distY< 15)
						{
							opponentPunch =true;
						}
						// The aim point is playerX shifted left or right by 0..targetSpread-1 px,
						// and 5 px above playerY.
						int targetOffset = (random.nextInt() >>>1)%targetSpread;
						int flipRoll = (random.nextInt() >>>1)%2;
						int targetX=0,targetY=0;

						switch(flipRoll)
						{
						case 0:
							targetX= playerX-targetOffset;
							break;
						case 1:
							targetX= playerX+targetOffset;
							break;

						default:
							break;
						}
						targetY= playerY-5;

						// The opponent steps 5 px vertically and up to 8 px horizontally; the
						// horizontal step is cut short so it never passes the target x.
						if(opponentY<targetY) { opponentY+=5; }
						else if(opponentY>targetY) { opponentY-=5; }

						if(opponentX<targetX)
						{ opponentX+=8;
							if(opponentX>targetX) opponentX = targetX;
						}
						else if(opponentX>targetX)
						{ opponentX-=8;
							if(opponentX<targetX) opponentX = targetX;
						}

						// Keeps the opponent between x 10 and 130 and y 5 and 130. Reaching x 10
						// or 130 or y 10 or less puts him in the rope branch below.
						if(opponentX<10) opponentX = 10;
						if(opponentX>130) opponentX = 130;
						if (opponentY<=5) opponentY= 5;

						if(opponentY>130) opponentY = 130;
					}

					{
						// shockRoll is in 0..99, and ropeStayLimit is 25, 20 or 15 by level.
						int shockRoll = (random.nextInt()>>>1)%100;
						int i=0,ropeStayLimit;
						if(level ==1)
							ropeStayLimit=25;
						else if(level ==2)
							ropeStayLimit=20;
						else
							ropeStayLimit=15;
						// An opponent at x 10 or 130 is pushed 5 px back in unless the player is
						// being shocked and the roll is at or below the limit. Note that shock is
						// the player's counter, not the opponent's.
						if( shockRoll >ropeStayLimit || shock ==0)
						{
							if(opponentX <=10)
								opponentX +=5;
							else if(opponentX>=130)
								opponentX-=5;
						}

						// Punching and being hit happen only while the opponent is strictly inside
						// x 10..130 and below y 10; anywhere else the rope-shock branch runs.
						if(opponentX> 10&& opponentX<130&& opponentY> 10)
						{
							// Each frame of a punch moves opponentPunchFrame 0 to 1, then 1 back
							// to 0, after which the punch ends. The sprite set is chosen by which
							// side of the player he stands on.
							if(opponentPunch)
							{
								if(opponentPunchFrame<=0)
								{
									opponentPunchFrame++;
									if(opponentPunchFrame>=2)
										opponentPunchFrame=2;
								}
								else if(opponentPunchFrame<=2)
								{
									opponentPunchFrame--;
									if(opponentPunchFrame<=0)
									{
										opponentPunchFrame=0;
										opponentPunch=false;
									}
								}
								if(opponentX<playerX)
								{
									if(opponentPunchFrame==1&&opponentX==playerX&&opponentY==playerY)
									{
										graphics.drawImage(boxer1r[0],opponentX,opponentY,20);
									}
									else if(opponentPunchFrame==1&&opponentY>=playerY+5)
									{
										graphics.drawImage(boxer1r[opponentPunchFrame],opponentX,opponentY,20);
									}
									else if(opponentPunchFrame==1&&opponentY== playerY)
										graphics.drawImage(boxer1r[2],opponentX,opponentY,20);
									else
										graphics.drawImage(boxer1r[opponentPunchFrame],opponentX,opponentY,20);
								}
								else if(opponentX>playerX)
								{
									if(opponentPunchFrame==1&&opponentX==playerX&&opponentY==playerY)
										graphics.drawImage(boxer1l[0],opponentX,opponentY,20);
									else if(opponentPunchFrame==1&&opponentY>=opponentY+5)
										graphics.drawImage(boxer1l[punchFrame],opponentX,opponentY,20);
									else if(opponentPunchFrame==1&&opponentY== playerY)
										graphics.drawImage(boxer1l[2],opponentX,opponentY,20);
									else
										graphics.drawImage(boxer1l[opponentPunchFrame],opponentX,opponentY,20);
								}
								else
								{
									if(opponentY ==playerY)
										graphics.drawImage(boxer1l[0],opponentX,opponentY,20);
									else if(opponentY> playerY+5)
										graphics.drawImage(boxer1l[1],opponentX,opponentY,20);
									else
									{
										graphics.drawImage(boxer1l[2],opponentX,opponentY,20);
									}
								}
							}
							else
							{
								// The player's punch is tested here only when the opponent is not
								// punching, so a fighter in the middle of his own punch cannot be
								// hit.
								gapX=Math.abs(playerX-opponentX);
								gapY=Math.abs(opponentY-playerY);
								// Strong hit: punchFrame 1 with gapX 5..9 and gapY 1..17. It
								// scores 2, takes 3 of the opponent's health, counts toward the
								// streak and knocks him 8 px up.
								if(punchFrame==1 && gapX>4&& gapX<10 && gapY>0&&gapY<18)
								{
									hitY = opponentY;
									hitX = opponentX;
									hitShown=true;
									score+=2;
									{
										if(soundon)
										{
											sounds.stopSounds();
											sounds.playPunch();
										}
									}
									opponentHealth-=3;
									graphics.drawImage(red1,3,184,20);
									graphics.drawImage(boxerbk1,opponentX,opponentY,20);
									// The third strong hit in a row adds 2 more points and starts
									// the red bingo label at the opponent's height; the streak
									// then restarts.
									hitsInRow++;
									if(hitsInRow==3)
									{
										bingoShown=true;
										hitsInRow=0;
										score+=2;
										if(soundon)
										{
											sounds.stopSounds();
											sounds.playBingo();
										}
										bingoY = opponentY;
									}
									// A landed hit breaks the opponent's streak, so his bingo
									// needs three hits without a reply.
									opponentHitsInRow =0;
									if(opponentY>5)
										opponentY-=8;
								}
								else if(punchFrame==1 && gapX>-1&& gapX<4 && gapY>-1 && gapY<15)
								{
									// Close hit: punchFrame 1 with gapX 0..3 and gapY 0..14 (the
									// -1 bounds always hold for absolute values). It scores 1 and
									// costs 3 health but does not add to the streak. A gapX of
									// exactly 4 matches neither test.
									score++;
									{
										if(soundon)
										{
											sounds.stopSounds();
											sounds.playPunch();
										}
									}
									if(opponentY>5)
										opponentY-=8;
									hitY = opponentY;
									hitX = opponentX;
									hitShown=true;
									opponentHealth-=3;
									graphics.drawImage(boxerbk1,opponentX,opponentY,20);
								}
								else
									graphics.drawImage(boxer1,opponentX,opponentY,20);
							}
						}
						else
						{
							// the opponent touches the electrified ropes
							opponentShock++;
							// The shock sound restarts on every frame the opponent is on the
							// ropes.
							if(soundon)
							{
								sounds.stopSounds();
								sounds.playShock();
							}
							// Alternates between the shock sprite and the normal sprite on even
							// and odd frames, making a flicker.
							if(animate%2 ==0)
								graphics.drawImage(boxershock1,opponentX,opponentY,20);
							else
								graphics.drawImage(boxer1,opponentX,opponentY,20);
							// After 4 frames on the ropes, the opponent is pushed 10 px back from
							// whichever edge the chain below matches first. The player gains 2
							// points and the opponent loses 3 health.
							if(opponentShock >=4)
							{
								if(opponentX <=10 )
									opponentX += 10;
								else if(opponentX >= 130)
									opponentX -= 10;

								else if(opponentY <= 5)
								{
									opponentY += 10;

									// When the opponent is pushed off the top rope and ends up no
									// more than 5 px below the player's y, the player is pushed
									// down 10 px. For example, the opponent goes from 5 to 15, and
									// a player at 12 moves to 22.
									if(opponentY <= playerY+5)
										playerY+=10;
								}

								opponentShock=0;
								score+=2;
								opponentHealth-=3;
							}
						}

						// The red hit marker rises 20 px per frame from where the hit landed and
						// is hidden once it passes the top. Anchor 3 is HCENTER|VCENTER, and 20
						// elsewhere is TOP|LEFT.
						if(hitShown){
							hitY -= 20;
							graphics.setColor(0,0,0);
							if(labelBlink%2 ==0)
								graphics.drawImage(box,hitX,hitY,3);
							else
								graphics.drawImage(box,hitX,hitY,3);
							if(hitY <= 0)
							{
								hitY = getHeight()+20;
								hitShown =false;
							}
						}
					}
					// The blue marker for hits on the player falls 20 px per frame and is hidden
					// when it comes within 40 px of the bottom.
					if(opponentHitShown)
					{
						opponentHitY += 20;
						graphics.setColor(0,0,0);
						if(labelBlink%2 ==0)
							graphics.drawImage(bamblue,opponentHitX,opponentHitY,3);
						else
							graphics.drawImage(bamblue,opponentHitX,opponentHitY,3);
						if(opponentHitY >= getHeight()-40)
						{
							opponentHitY = 45;
							opponentHitShown=false;
						}
					}
				}
				// Runs on every fight frame. When the call above also ran, a held direction moves
				// the player twice this frame; for example, left moves 10 px.
				movePlayer();

				// A player exactly 5 px above the opponent is pushed 10 px down, to 5 px below.
				// For example, playerY 60 against opponentY 65 becomes 70.
				if(playerY+5 ==opponentY)
					playerY += 10;

				// During the intro card the opponent is drawn idle here, because his usual drawing
				// is inside the live-fight block.
				if(start==false)
				{
					graphics.drawImage(boxer1,opponentX,opponentY,20);
				}
				// The player can punch and be hit only inside x 10..130 and above y 135.
				// movePlayer clamps x to 10..135, so walking into either side rope lands in the
				// shock branch below.
				if(playerX>(10)&& playerX<130 && playerY<135)
				{
					if(fire  && bellring)
					{
						// Each frame moves punchFrame 0 to 1, then 1 back to 0 and clears fire, so
						// one fire press gives a single two-frame punch.
						if(punchFrame<=0)
						{
							punchFrame++;
							if(punchFrame>=2)
								punchFrame=2;
						}
						else if(punchFrame<=2)
						{
							punchFrame--;
							if(punchFrame<=0)
							{
								punchFrame=0;
								fire =false;
							}
						}
						// Picks the right-facing sprites when the player is left of the opponent
						// and the left-facing ones when he is right of him. When both have the
						// same x, the sprite depends only on vertical position.
						if(playerX<opponentX && bellring)
						{
							if(punchFrame==1&&playerX==opponentX&&playerY==opponentY)
							{
								graphics.drawImage(boxer2r[0],playerX,playerY,20);
							}
							else if(punchFrame==1&&playerY>=opponentY+5)
							{
								graphics.drawImage(boxer2r[punchFrame],playerX,playerY,20);
							}
							else if(punchFrame==1&&playerY== opponentY)
								graphics.drawImage(boxer2r[2],playerX,playerY,20);
							else
								graphics.drawImage(boxer2r[punchFrame],playerX,playerY,20);
						}
						else if(playerX>opponentX  && bellring)
						{
							if(punchFrame==1&&playerX==opponentX&&playerY==opponentY)
								graphics.drawImage(boxer2l[0],playerX,playerY,20);
							else if(punchFrame==1&&playerY>=opponentY+5)
							{
								graphics.drawImage(boxer2l[punchFrame],playerX,playerY,20);
							}
							else if(punchFrame==1&&playerY== opponentY)
								graphics.drawImage(boxer2l[2],playerX,playerY,20);
							else
								graphics.drawImage(boxer2l[punchFrame],playerX,playerY,20);
						}
						else
						{
							if(playerY ==opponentY && bellring)
								graphics.drawImage(boxer2l[0],playerX,playerY,20);
							else if(playerY> opponentY+5)
								graphics.drawImage(boxer2l[1],playerX,playerY,20);
							else graphics.drawImage(boxer2l[2],playerX,playerY,20);
						}
					}
					else
					{
						// The opponent's punch is tested only when the player is not punching,
						// matching the rule applied to the opponent above.
						gapX=Math.abs(playerX-opponentX);
						gapY=Math.abs(opponentY-playerY);
						// Strong hit on the player: opponentPunchFrame 1 with gapX 5..9 and gapY
						// 0..17. The opponent scores 2, the player loses 3 health and is knocked 8
						// px down while above y 135.
						if(opponentPunchFrame==1 && gapX>4&& gapX<10&& gapY>-1 && gapY<18 && bellring)
						{
							opponentScore+=2;
							{
								if(soundon)
								{
									sounds.stopSounds();
									sounds.playPunch();
								}
							}
							// The opponent's third strong hit in a row adds 5 more points and
							// starts the blue bingo label at the player's height.
							opponentHitsInRow++;
							if(opponentHitsInRow==3)
							{
								opponentBingoShown=true;
								opponentHitsInRow=0;
								opponentScore+=5;
								{
									if(soundon)
									{
										sounds.stopSounds();
										sounds.playBingo();
									}
								}

								opponentBingoY = playerY;
							}
							// Any hit on the player clears the player's own streak.
							hitsInRow =0;
							playerHealth-=3;

							opponentHitShown =true;
							opponentHitY = playerY;
							opponentHitX = playerX;
							// green1 flashes on the bar row at (61, 184) in the frame a strong hit
							// on the player lands, as red1 does at (3, 184) for the player's
							// strong hits.
							graphics.drawImage(green1,61,184,20);
							graphics.drawImage(boxerbk2,playerX,playerY,20);
							if(playerY<135)
								playerY+=8;
						}
						else if(opponentPunchFrame==1 && gapX<4&& gapY>-1&& gapY<18 && bellring)
						{
							// Close hit on the player: gapX 0..3 with gapY 0..17. The opponent
							// scores 1 and the player loses 3 health but the streak is not
							// counted.
							if(playerY<135)
								playerY+=8;
							opponentScore++;
							{
								if(soundon)
								{
									sounds.stopSounds();
									sounds.playPunch();
								}
							}

							opponentHitShown =true;
							opponentHitY = playerY;
							opponentHitX = playerX;
							playerHealth-=3;
							graphics.drawImage(boxerbk2,playerX,playerY,20);
						}
						else
							graphics.drawImage(boxer2,playerX,playerY,20);
					}
				}
				else
				{
					// the player touches the electrified ropes
					shock ++;
					// Every frame on the ropes restarts the shock sound. Because shock is
					// non-zero, movePlayer ignores the keys until the push below.
					if(soundon)
					{
						sounds.stopSounds();
						sounds.playShock();
					}
					if(animate%2 ==0)
						graphics.drawImage(boxershock2,playerX,playerY,20);
					else
						graphics.drawImage(boxer2,playerX,playerY,20);
					// After 4 frames the player loses 3 health and is pushed 5 px inward from
					// whichever edge the chain matches first, and shock restarts at 0.
					if(shock >=4)
					{
						shock =0;
						playerHealth-=3;
						if(playerX <=10 )
							playerX += 5;
						else if(playerX >= 130)
							playerX -= 5;

						else if(playerY >= 135)
						{
							playerY -= 5;
						}
					}
				}

				// Runs between the end of the card and the bell. bellY climbs 5 per frame from
				// -10, reaching 20 on the sixth frame; bang1 is then shown for one frame and bang2
				// on the next, when bellring becomes true and the fight logic starts.
				if(start == true && bellring ==false)
				{
					if(soundon)
					{
						sounds.stopSounds();
						sounds.playBell();
					}
					graphics.drawImage(boxer2,playerX,playerY,20);
					graphics.drawImage(boxer1,opponentX,opponentY,20);
					bellY+=5;
					if(bellFrame ==0 && bellY >=20)
						bellFrame =1;
					switch(bellFrame)
					{
					case 1:
						graphics.drawImage(bang1,20,20,20);
						bellFrame =2;
						break;
					case 2:
						graphics.drawImage(bang2,20,20,20);
						bellring = true;
						break;
					}
				}
				// Integer bars up to 24 px wide; for example, health 70 draws 70*24/100 = 16 px.
				// The player's bar starts at x 23 and the opponent's at x 85.
				graphics.setColor(0,0,255);
				graphics.fillRect(23,190,playerHealth*24/100,10);
				graphics.setColor(255,0,0);
				graphics.fillRect(85,190,opponentHealth*24/100,10);
				// The red bingo label rises 20 px per frame at the last hit's x, and the blue one
				// falls from the player's height. Each is hidden at the same limits as the hit
				// markers.
				if(bingoShown)
				{
					bingoY -= 20;
					graphics.setColor(0,0,0);
					if(labelBlink%2 ==0)
						graphics.drawImage(bingoRed,hitX,bingoY,3);
					else
						graphics.drawImage(bingoRed,hitX-15,bingoY,3);
					if(bingoY <= 0)
					{
						bingoY = getHeight()+20;
						bingoShown=false;
					}
				}
				if(opponentBingoShown)
				{
					opponentBingoY+=20;
					graphics.setColor(0,0,0);
					if(labelBlink%2 ==0)
						graphics.drawImage(bingoBlue,opponentHitX,opponentBingoY,3);
					else
						graphics.drawImage(bingoBlue,opponentHitX-15,opponentBingoY,3);
					if(opponentBingoY >= getHeight()-40)
					{
						opponentBingoY = getHeight()+20;
						opponentBingoShown=false;
					}
				}
			}
			break;
		case 5:
			DrawBackground(graphics);
			break;
		case 61:
			DrawCredits1(graphics);
			break;

		// Draws the stored best time for each difficulty.
		case -2:
			showHiScore(graphics);
			break;
		// Name entry draws GameDataManager's keyboard over the ring; keyReleased passes every
		// released key to it while in this state.
		case -1:
			{
				graphics.setColor(0,0,0);
				graphics.fillRect(0, 0, getWidth(),
						getHeight());

				graphics.drawImage(inside,0,0,20);
				graphics.drawImage(inside1,0,180,20);
				gameData.ShowKeyBoard(graphics);
				// nameTunePlays is zeroed when a difficulty is chosen, so each name entry plays
				// the tune on its first two frames.
				if(soundon && nameTunePlays <2)
				{
					sounds.stopSounds();
					sounds.playHiscore();
					nameTunePlays++;
				}
			}
			break;
		// Title screen. Its music is started at the top of paint, and a fire release moves on to
		// the main menu.
		case 0:
			graphics.setColor(0,20,255);
			graphics.fillRect(0,0,WIDTH,HEIGHT);
			graphics.drawImage(inside,0,0,20);
			graphics.drawImage(title,30,89, 20);
			graphics.drawImage(win2 , 48, 23, 20);

			graphics.setColor(204,153,102);
			graphics.fillRect(0, 180, getWidth(),
					getHeight());
			graphics.setColor(255,0,0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));

			graphics.setColor(189,31,0);
			// The prompt is drawn only when animate is a multiple of 4, one frame in four, so it
			// blinks.
			if(animate%4 ==0)
				graphics.drawString("Press joystick",30, 188, 20);

			break;

		case 71:

			// The lose tune starts on the first two frames after endTunePlays is zeroed. lose1 and
			// lose2 alternate so the figure moves.
			if(endTunePlays < 2 && soundon)
			{
				sounds.gameLoose();
				endTunePlays++;
			}
			graphics.drawImage(inside, 0,0, 20);
			graphics.drawImage(lose, 0,0, 20);
			if(animate % 4 == 0)
				graphics.drawImage(lose1, 88,28, 20);
			else
				graphics.drawImage(lose2, 84,33, 20);
			graphics.setColor(204,153,102);
			graphics.fillRect(0, 180, getWidth(),
					getHeight());

			graphics.setColor(255,0,0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			graphics.setColor(189,31,0);
			graphics.drawString("Menu",10, 188, 20);

			break;
		case 72:

			// Same as the lose screen, using the win tune and images. A soft key here can save the
			// time as a record.
			if(endTunePlays < 2 &&  soundon)
			{
				sounds.gameWin();
				endTunePlays++;
			}
			graphics.drawImage(inside, 0,0, 20);
			graphics.drawImage(win, 0,0, 20);
			if (animate % 4 ==0)
				graphics.drawImage(win1, 84,23, 20);
			else
				graphics.drawImage(win2, 84,23, 20);
			graphics.setColor(204,153,102);
			graphics.fillRect(0, 180, getWidth(),
					getHeight());

			graphics.setColor(255,0,0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
			graphics.setColor(189,31,0);
			graphics.drawString("Menu",10, 188, 20);
			break;
		// Shows only the ring; a fire release calls resetGame and returns to a menu.
		case 73:
			graphics.drawImage(inside, 0, 0, 20);
			break;
		case 99:
			DrawLevel(graphics);
			break;
		}

		// copy the back buffer to the screen
		if (graphics != screen) {
			screen.drawImage(offscreen, 0, 0, 20);
		}
	}

	/**
	 * First controls page, state 2. Rows start at i = 1, so they are drawn at y 75, 90 and so on,
	 * 15 px apart; a fire release moves to page 21.
	 */
	private void DrawControls1(Graphics graphics)
	{
		int i=0,top=0,lineHeight;
		int textX = 0;
		
		DrawBackground(graphics);
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("Game controls" , 50,  55, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=1;
		top = 60;
		lineHeight = 15;

		textX = 18;
		graphics.drawString("Options Key - Menu" , textX , top + i * lineHeight, 20);
		i++;
		graphics.drawString("Number Keys" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Num 5 - Punch" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Num 2 - Move up" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Num 4 - Move left" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Num 6 - Move right" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Num 8 - Move down" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Press joystick" , 90, 182, 20);
		
	}
	/**
	 * Second controls page, state 21, with the joystick keys laid out like page one; a fire
	 * release returns to the menu selected by menupaused.
	 */
	private void DrawControls2(Graphics graphics)
	{
		int i=0,top=0,lineHeight;
		int textX = 0;
		textX = 10;
		DrawBackground(graphics);
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("Game controls" , 50,  55, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=1;
		top = 60;
		lineHeight = 15;

		textX=20;
		graphics.drawString("Joystick keys" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Fire   - Punch" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Up    - Move up" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Left  - Move left" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Right - Move right" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Down - Move down" , textX ,top + i * lineHeight, 20);
		i++;
		graphics.drawString("Press joystick" , 90, 182, 20);
		
	}
	/**
	 * Difficulty screen, state 99. Row selRectPos n is highlighted, and keyReleased turns that
	 * choice into level n+1.
	 */
	private void DrawLevel(Graphics graphics)
    {
		DrawBackground(graphics);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
	    graphics.drawString("Difficulty level" , 45,  65, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
		graphics.drawString("    Easy" , 25,  85, 20);
		graphics.drawString("    Medium" , 25,  105, 20);
		graphics.drawString("    Hard" , 25,  125, 20);
		graphics.setColor(255,255,255);
		// The highlight is a filled rounded bar 5 px above the row's text, with the row's text
		// redrawn on it in the background colour.
		switch(selRectPos)
		{
		case 0:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 80, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Easy" , 25,  85, 20);
			break;
		case 1:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 100, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Medium" , 25,  105, 20);
			break;
		case 2:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 120, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Hard" , 25,  125, 20);
			break;
		}
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.drawString("\u00a9 Sampleworks 2002-2003." , 27, 180, 20);
    }
	/**
	 * In-game menu, state 6, with 8 rows 17 px apart from y 60. Their order matches the state-6
	 * switch in keyReleased, which begins with Continue (back to the fight).
	 */
	private void DrawSubMenu(Graphics graphics)
	{
		DrawBackground(graphics);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);

		graphics.drawString("    Continue" , 25,  60, 20);
		graphics.drawString("    New game" , 25,  77, 20);
		graphics.drawString("    Help" , 25,  94, 20);
		graphics.drawString("    Game controls" , 25,  111, 20);
		graphics.drawString("    High scores" , 25,  128, 20);
		graphics.drawString("    Settings" , 25,  145, 20);
		graphics.drawString("    About" , 25,  162, 20);
		graphics.drawString("    Exit" , 25,  179, 20);

		switch(selRectPos)
		{
		case 0:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 55, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Continue" , 25,  60, 20);
			break;
		case 1:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 72, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    New game" , 25,  77, 20);
			break;
		case 2:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 89, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Help" , 25,  94, 20);
			break;
		case 3:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 106, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Game controls" , 25,  111, 20);
			break;
		case 4:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 123, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    High scores" , 25,  128, 20);
			break;
		case 5:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 140, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Settings" , 25,  145, 20);
			break;
		case 6:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 157, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    About" , 25,  162, 20);
			break;
		case 7:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 174, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Exit" , 25,  179, 20);
			break;

		default : 
			break;
		
		}
	}

    /**
     * Shows one record per difficulty: rows 0, 1 and 2 are Easy, Medium and Hard, matching the
     * level-1 index used when a record is saved.
     */
    public void showHiScore(Graphics graphics)
    {
        int minutes ;
        int time;
        gameData.getRecords();
         graphics.setColor(237,182,137);
	graphics.drawImage(this.inside,0,0,Graphics.LEFT|Graphics.TOP);
	graphics.drawImage(this.inside1,0,180,Graphics.LEFT|Graphics.TOP);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
	graphics.setColor(200,82,38);
	graphics.drawString("High scores" , 55, 15, Graphics.LEFT|Graphics.TOP);
	graphics.drawString("Easy" , 45, 30, Graphics.LEFT|Graphics.TOP);
	graphics.drawString("Medium" , 45, 75, Graphics.LEFT|Graphics.TOP);
	graphics.drawString("Hard" , 45, 120, Graphics.LEFT|Graphics.TOP);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
gameData.getRecords();
        // scores are stored in hundredths of a second
        graphics.drawString("Name " + rnames[0], 45, 45, Graphics.LEFT|Graphics.TOP);
        // A record is in hundredths of a second. For example, 7550 gives 7550/6000 = 1 minute, and
        // the remainder 1550/100 = 15 seconds, drawn as "1:15". Seconds are not zero-padded, so
        // 6500 shows "1:5".
        minutes = rscores[0]/6000;
						time = rscores[0]- minutes * 6000;
						time = time/100;
						graphics.drawString("Time " + minutes + ":"+ time, 45 , 60,Graphics.LEFT|Graphics.TOP);

        graphics.drawString("Name " + rnames[1], 45, 90, Graphics.LEFT|Graphics.TOP);
        minutes = rscores[1]/6000;
						time = rscores[1]- minutes * 6000;
						time = time/100;
						graphics.drawString("Time " + minutes + ":"+ time, 45 , 105, Graphics.LEFT|Graphics.TOP);
        graphics.drawString("Name " + rnames[2], 45, 135, Graphics.LEFT|Graphics.TOP);
        minutes = rscores[2]/6000;
						time = rscores[2]- minutes * 6000;
						time = time/100;
						graphics.drawString("Time " + minutes + ":"+ time, 45 , 150, Graphics.LEFT|Graphics.TOP);
    }
	/**
	 * First about page, state 61; a fire release moves to 62 and then back to the menu.
	 */
	public void DrawCredits1(Graphics graphics)
	{
		int i =0,top=0,lineHeight=0;
		DrawBackground(graphics);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
		graphics.drawString("About" , 75,  58, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=1;
		top = 60;
		lineHeight = 13;
		graphics.drawString("Sampleworks XtremeBoxing 1.1" , 9,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("13th September 2002" , 9, top+i*lineHeight, 20);
		i++;
		graphics.drawString("Sampleworks Ltd." , 9, top+i*lineHeight, 20);
		i++;
		graphics.drawString("English Nokia 7650" , 9, top+i*lineHeight, 20);
		i++;
		graphics.drawString("www.sampleworks.example" , 9,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("info@sampleworks.example" , 9, top+i*lineHeight, 20);
		i++;
		graphics.drawString("\u00a9 Sampleworks 2002-2003." , 9, top+i*lineHeight, 20);
		i++;
		graphics.drawString("All rights reserved." , 9,  top+i*lineHeight, 20);
		i++;
		
		graphics.drawString("Press joystick" , 90, 185, 20);
	}
	/**
	 * Second about page, state 62, with the licence text.
	 */
	public void DrawCredits2(Graphics graphics)
	{
		int i =0,top=0,lineHeight=0;
		DrawBackground(graphics);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
		graphics.drawString("About" , 75,  58, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=1;
		top = 60;
		lineHeight = 13;
		graphics.drawString("By downloading this game" , 14,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("you have accepted all" , 14, top+i*lineHeight, 20);
		i++;
		graphics.drawString("terms & conditions of the" , 14, top+i*lineHeight, 20);
		i++;
		graphics.drawString("END-USER LICENSE AGREEMENT." , 14, top+i*lineHeight, 20);
		i++;
		graphics.drawString("www.sampleworks.example/eula.asp" , 14,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("Press joystick" , 90, 182, 20);
	}
	/**
	 * Handles at most one direction per call, in the order left, right, up, down, and clears the
	 * others. Nothing moves during the card, before the bell or while shocked.
	 */
	public void movePlayer()
	{
		 if(left && shock==0  && start && bellring)
		{
			playerX -= 5;
			if(playerX < 10 ) playerX = 10;
			right = false; up = false; down = false;
		}
		else if(right && shock ==0 && start && bellring)
		{
			playerX+=5;
			// The right limit of 135 is past the interior edge of 130 used in paint, so walking
			// right can reach the rope.
			if(playerX>= 135 ) playerX = 135;
			
			left = false; up = false; down = false;
		}
		else if(up && shock ==0 && start && bellring  )
		{
			
			// Up stops, and the up flag is cleared, once the player is less than 5 px below the
			// opponent. For example, at 72 against 65 he moves to 67, and the next frame stops
			// him.
			if(playerY - opponentY < 5) {
			  up = false;
			}
			else {
			   playerY -= 5;
			   if(playerY < -5) playerY = -5;
			}
			
			down = false; right = false; left = false;
		}
		else if(down && shock ==0 && start && bellring )
		{
			playerY+=5;
			// Down is clamped at 135, exactly where paint's test playerY < 135 starts a rope
			// shock.
			if(playerY >135) playerY = 135;
			up = false; right = false; left = false;
		}
	}
	/**
	 * Records input without acting on menu choices: arrows move selRectPos, fight keys set the
	 * direction or fire flag, and the soft keys pause or return to a menu. Selecting a menu item
	 * happens in keyReleased.
	 */
	protected void keyPressed(int keyCode) {
		// A second press before the release is ignored; keyReleased sets keyHeld back to 0.
		if(keyHeld ==0)
		{
			keyHeld=1;	
		
		if(keyCode!=FullCanvas.KEY_SOFTKEY1 && keyCode!=FullCanvas.KEY_SOFTKEY2){
			if(gameState == 1)
		{
			//menu navigation
			if(keyCode == upKey)
			{
				// Main-menu navigation wraps around: up from row 0 goes to row 6 (Exit), and down
				// from 6 returns to 0.
				if(selRectPos > 0) selRectPos--;
				else selRectPos = 6;
			}
			else if(keyCode == downKey)
			{
				if(selRectPos < 6) selRectPos++;
				else selRectPos = 0;
			}
		}
		else if(gameState == 221)
		{
			if(keyCode == upKey)
			{
				if(selRectPos > 0) selRectPos--;
				else selRectPos = 2;
			}
			else if(keyCode == downKey)
			{
				if(selRectPos < 2) selRectPos++;
				else selRectPos = 0;
			}
		}
                else if(gameState == 4)
                {
                    // -3/-4/-1/-2 are the left/right/up/down arrow key codes
					if(keyCode == -3 ||
                     getKeyName(keyCode).equals("4") || (keyCode == leftKey && bellring))
                    {
                        // A direction flag stays set until its key is released, so movePlayer
                        // keeps stepping 5 px per call while the key is held.
                        left = true; right = false; up = false; down = false;
                    } else if(keyCode == -4 ||
                      getKeyName(keyCode).equals("6") || (keyCode == rightKey && bellring))
                    {
                        right = true; left = false; up = false; down = false;
                    } else if(keyCode == -1 ||
                      getKeyName(keyCode).equals("2") || (keyCode == upKey && bellring))
                    {
                        up = true; left = false; right = false; down = false;
                    } else if(keyCode == -2 ||
                      getKeyName(keyCode).equals("8") || (keyCode == downKey && bellring))
                    {
                        down = true; up = false; right = false; left = false;
                    } 
					else if(keyCode == Canvas.KEY_NUM5 || keyCode == fireKey && start == true || keyCode == Canvas.KEY_NUM5 && bellring)
					{
						// Num 5 always sets fire, while the fire key does so only after the intro
						// card. fire is then cleared by the punch cycle in paint, not by the key
						// release.
						fire =true;
					}
                   
                }

		else if(gameState == 6)
		{
			//menu navigation
			if(keyCode == upKey)
			{
				if(selRectPos > 0) selRectPos--;
				else selRectPos = 7;
			}
			else if(keyCode == downKey)
			{
				if(selRectPos < 7) selRectPos++;
				else selRectPos = 0;
			}
		}
		else if(gameState == 99)
		{
			if(keyCode==upKey)
			{
				if(selRectPos > 0) selRectPos--;
				else selRectPos = 2;
			}
			else if(keyCode==downKey)
			{
				if(selRectPos < 2) selRectPos++;
				else selRectPos = 0;
			}
		}
		}
		else if(keyCode==FullCanvas.KEY_SOFTKEY1 || keyCode==FullCanvas.KEY_SOFTKEY2)
		{
			// A soft key during the fight pauses it into the in-game menu with the first row
			// highlighted.
			if(gameState ==4 || gameState == 101){
				menupaused = true;
				gameState = 6;
				selRectPos = 0;
			}
  else
if(gameState == 72 && (min*60*100+sec*100)<= rscores[level-1])
			{
				// store the winning time in hundredths of a second
				GameDataManager.winTime= (min*60*100+sec*100);
				GameDataManager.level =level;
				// The time in hundredths (for example, 1:30 is 1*6000 + 30*100 = 9000) is saved
				// only if it is at or below the stored record for this level. getRecords runs
				// straight after saveRecords.
				GameDataManager.saveRecords();
				gameData.getRecords();
}
			
			// Leaving a win or lose card starts a fresh match state and forgets the pause, so the
			// lines below send the player to the main menu.
			if(gameState == 71 || gameState == 72) { resetGame(); menupaused = false; }
				if(menupaused == false) gameState = 1; 
				else  gameState =  6 ; 
			}
	}
}

/**
 * Called when the canvas leaves the display. In any state it forces the in-game menu and marks the
 * game as paused.
 */
public void hideNotify() {
	menupaused = true;
	gameState = 6;
	selRectPos = 0;
}
	
	
	/**
	 * Carries out the action for the released key, but only when a press was seen first. The fire
	 * key walks the screen graph, number keys act as menu shortcuts, and name entry and fight
	 * direction keys are handled first.
	 */
	protected void keyReleased(int keyCode){
	
		if(keyHeld ==1)
		{
		
			if(gameState==-1)
           gameData.HandleKeyInput(keyCode);
			// Releasing a direction key clears only that direction's flag; a different held
			// direction keeps its own flag.
			if(gameState==4)
			{
			if(getKeyName(keyCode).equals("4") || (keyCode == leftKey ))
				left = false;
			else if(getKeyName(keyCode).equals("6") || (keyCode == rightKey))
				right = false;
			else if(getKeyName(keyCode).equals("2") || (keyCode == upKey ))
				up = false;
			else if(getKeyName(keyCode).equals("8") || (keyCode == downKey ))
				down = false;
			}
			if(keyCode == fireKey)
			{
                // Stops the hall tune and zeroes its counter so the next visit plays it again.
                if(gameState == -2)
							{
                                                sounds.stopSounds();
								  hallTunePlays =0;
                                                  if(menupaused==false)
								{
				 					gameState =1;
                                        }
				  else 
				  {
					gameState =6;   
				  }
								
							}
				 else if(gameState == 0)
							{
                                                sounds.stopSounds();
								if(menupaused==false)
								{
								gameState =1;
								}
								
                                        		else 
							{
								gameState =6;
							}
							}

					 else if(gameState ==5)
					 {
					if(menupaused==false)
						{
                                                    gameState =1;
                                                }
                                        		else 
							{
								gameState =6;
							}
					 }
					
                                        else if(gameState ==2 )
					{
                                            gameState = 21;
                                        }
				
					else if(gameState ==21 )
					{
                                            if(menupaused==false)
						{
                                                    gameState =1;
                                                }
                                        		else 
							{
								gameState =6;
							}
                                        }
					 else if(gameState ==1 && !gameData.okPressed)
					{
						// Main-menu actions by row: 0 new game (goes to difficulty), 1 help, 2
						// controls, 3 high scores, 4 settings, 5 about, 6 exit.
						switch(selRectPos)
						{
						case 0:
					
						 resetGame();
			    		 menupaused = false;
						System.gc();
						 gameState =99;
						
							break;
						case 1:
							gameState =3; 
							break;
						case 2:

							gameState =2;
							break;
						case 3:
                            gameState = -2;
							break;
						case 4:
                            // Settings opens with the current sound choice highlighted: row 0 if
                            // sound is on, row 1 if off.
                            if(soundon)
                   {
                      selRectPos =0;
                   }
                                else
                                {
                                    selRectPos =1;
                                }
			gameState =221;
							break;
						case 5:
							gameState =61;
							break;
						
						case 6:
							parent.exitMIDlet();
							break;
					
						}
					}
				else if(gameState ==221)
					{
						// Rows 0 and 1 only switch sound on or off and stay on the screen. Row 2
						// goes back and highlights Settings in the menu it returns to (row 4 in
						// the main menu, row 5 in the in-game menu).
						switch(selRectPos)
						{
						case 0:
                                                    soundon= true; 
                                                   
							break;
						case 1:
							soundon =false;
							break;
						case 2:
			
							if(menupaused==false)
							{
								gameState =1;
								selRectPos =4;
							}
							else
							{
								gameState =6;
								selRectPos =5;
							}
							break;
						}
                        
					}
				
					else if(gameState ==6)
					{
						// In-game menu actions by row; 0 returns to the fight, whose state was
						// kept, and 1 resets and goes to the difficulty screen.
						switch(selRectPos)
						{
						case 0:
							
							gameState = 4;
                                                	break;
						case 1:

                            resetGame();
			    		 menupaused = false;
						System.gc();
						 gameState =99;
							
							break;
						case 2:
  						
							gameState =3;
							break;
						case 3:
							gameState =2;
							break;
						case 4:
							
						    gameState = -2;
							break;
						case 5:
							selRectPos = 0;
							gameState =221;
							break;
						case 6:

							gameState =61;
							break;
						case 7:
							parent.exitMIDlet();
							break;
						}
					}
					else if(gameState ==99)
					{
						// The chosen row sets level 1, 2 or 3. resetGame then clears the match,
						// and play starts at once if a name is already stored; otherwise the
						// name-entry screen comes first.
						switch(selRectPos)
						{
						case 0:
            level =1;
		nameTunePlays =0;
			resetGame();
								if(GameDataManager.nameStr.length()==0)
								{
gameState =-1;
							}
							else
							{
								gameState =4;
								}
							break;
				case 1:
				if(gameState ==99)
				{
						level =2;
			nameTunePlays =0;	
					resetGame();
							if(GameDataManager.nameStr.length()==0)
							{
							
								gameState =-1;
							}
							else
							{
								gameState =4;
								}
				}
				else
				{
						resetGame();
							if(menupaused ==false)
							{								
							
								gameState =1;
							}
							else
								gameState =6;
				}

						
							break;
			case 2:
				if(gameState ==99)
				{
		level =3;
			nameTunePlays =0;	
			resetGame();
							if(GameDataManager.nameStr.length()==0)
							{
							
								gameState =-1;
							}
							else
							{
								gameState =4;
								}
				}
						break;
						}
					}
				
				else if(gameState ==3)
				{
					
				// The help pages run 3, then 31, then 32, then back to the menu chosen by
				// menupaused.
				gameState =31;
				}
				
				else if(gameState ==31)
				{
				gameState =32;
				
				}
                else if(gameState ==32)
				{
					if(menupaused ==false)
				gameState =1;
				else
				gameState =6;
				
				}
					

					else if(gameState ==21)
					{
                                            gameState =6;
                                        }
										 else if(gameState ==71)
					{
							// Leaving the lose card resets the match and clears the pause, so this
							// always returns to the main menu.
							resetGame();
							menupaused = false;
				    if(menupaused ==false)
				gameState =1;
				else
				gameState =6;
				}
					else if(gameState ==73)
					{

				resetGame();
				   if(menupaused ==false)
				gameState =1;
				else
				gameState =6;

				}
					else if(gameState ==61)
					{
				
				// The about pages run 61, then 62, then back to the menu chosen by menupaused.
				gameState =62;
				}
					else if(gameState ==62)
					{
							if(menupaused ==false)
				gameState =1;
				else
				gameState =6;
				}
					
			}
			else if(keyCode ==Canvas.KEY_NUM1)
			{
				 // Num 1 shortcuts: from the main menu to difficulty, from the in-game menu back
				 // to the fight, on difficulty to easy (always through name entry), and in
				 // settings to sound on.
				 if(gameState== 1){resetGame(); System.gc(); selRectPos = 0; gameState =99;} 
                                else if(gameState == 6){gameState =4;}	
				else
					if(gameState == 99){
					level =1;
					
					resetGame();
				
					
					gameState=-1;
					}
                                else if(gameState == 221)
                                    {
                                        soundon = true;
                                        selRectPos = 0;
                                    }
			}
			else if(keyCode ==Canvas.KEY_NUM2)
			{
				 // Num 2 shortcuts: help from the main menu, medium on difficulty and sound off in
				 // settings. From the in-game menu it goes to state 6 or 1 depending on
				 // menupaused.
				 if(gameState == 1) {gameState =3;}
                                else
 				if(gameState == 6) {
				if(menupaused ==false)
				gameState =1;
				else
				gameState =6;
				
				}
				else if(gameState ==99){ level = 2;	
					
				 resetGame();
					gameState =-1;}
				else if(gameState == 221)
                {
                    soundon = false;
                    selRectPos = 1;
                }
			}
			else if(keyCode ==Canvas.KEY_NUM3)
			{

				 // Num 3 shortcuts: controls (page 2 from the in-game menu), hard on difficulty,
				 // and leaving settings with row 3 or 4 highlighted.
				 if(gameState== 1) {gameState =2;}
                                else if(gameState== 6) 
				{gameState =21;}
				else 	if(gameState == 99){level = 3;
					
					 resetGame();
					gameState =-1;}
                                else if(gameState == 221)
                                    {
                                        if(menupaused ==false)
										{
										selRectPos = 3;
                                            gameState =1;
										}
                                        else
										{
                                            selRectPos = 4;
											gameState =6;
										}
                                    }
					
			}
			else if(keyCode ==Canvas.KEY_NUM4)
			{
				 // Num 4 opens settings from the main menu and exits the application from the
				 // in-game menu.
				 if(gameState== 1) {
					selRectPos = 0;
					
					gameState=221;
					}
                                else
 				if(gameState==6)parent.exitMIDlet();
							
			}
			else if(keyCode ==Canvas.KEY_NUM5)
			{
				 if(gameState== 1)  {gameState = -2;} 
			}
			else if(keyCode ==Canvas.KEY_NUM6){
							if(gameState== 1) {gameState = 61;}
			
			}
			else if(keyCode ==Canvas.KEY_NUM7)
			{
			if(gameState== 1) {parent.exitMIDlet();}
			}

		// Clearing keyHeld here is what lets the next key press be handled.
		keyHeld=0;	
		}
			
	}
/**
 * Another entry point that only calls resetGame.
 */
void RestartGame()
	{
		resetGame();
	}

	/**
	 * The help pages (states 3, 31 and 32) share one layout: rows from y 68, 16 px apart, starting
	 * at i = 0, on the common background.
	 */
	private void DrawHelp1(Graphics graphics)
	{
		int i=0,top=0,lineHeight;
		int textX = 0;
	
		DrawBackground(graphics);
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("Help" , 75,  56, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=0;
		top = 68;
		lineHeight = 16;

		textX = 12;
		graphics.drawString("Welcome to Xtreme Boxing,  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("a bloody & violent sport. " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("You are in the blue  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("corner pitted against the  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("best boxer.Stay clear of him " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("while boxing.   " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("Win the match.by hitting him.       " ,textX,  top+i*lineHeight, 20);
		i++;
		
		graphics.drawString("Press joystick" , 90, 182, 20);
	}
	
	private void DrawHelp2(Graphics graphics)
	{
		int i=0,top=0,lineHeight;
		int textX = 0;
	
		DrawBackground(graphics);
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("Help" , 75,  56, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=0;
		top = 68;
		lineHeight = 16;

		textX = 12;
		graphics.drawString("Get bonus points by pushing  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("him against the electrified  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("ring.In case you are hit or " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("electrocuted,collect the " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("health power to restore  " ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("your health. Punch him thrice" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("consecutively to score 5 Bingo" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("points" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("Press joystick" , 90, 182, 20);
	}
	private void DrawHelp3(Graphics graphics)
	{
		int i=0,top=0,lineHeight;
		int textX = 0;
	
		DrawBackground(graphics);
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString("Help" , 75,  56, 20);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		i=0;
		top = 68;
		lineHeight = 16;

		textX = 12;
		graphics.drawString("and try to be in the  center" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("of   the   ring   else  your" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("opponent  scores a 'shocking" ,textX,  top+i*lineHeight, 20);
		i++;
		graphics.drawString("win' over you." ,textX,  top+i*lineHeight, 20);
		i++;
		
		graphics.drawString("Press joystick" , 90, 182, 20);
	}

	/**
	 * Main menu, state 1, with 7 rows 17 px apart from y 65. Their order matches the state-1
	 * switch in keyReleased and the 0..6 wrap in keyPressed.
	 */
	private void DrawMainMenu(Graphics graphics)
	{
		DrawBackground(graphics);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
		
		graphics.drawString("    New game" , 25,  65, 20);
		graphics.drawString("    Help" , 25,  82, 20);
		graphics.drawString("    Game controls" , 25,  99, 20);
		graphics.drawString("    High scores" , 25,  116, 20);
		graphics.drawString("    Settings" , 25,  133, 20);
		graphics.drawString("    About" , 25,  150, 20);
		graphics.drawString("    Exit" , 25,  167, 20);
		
		// Each highlight bar starts 5 px above its row's y, so the bar and the text line up as in
		// the other menus.
		switch(selRectPos)
		{
		case 0:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 65-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    New game" , 25,  65, 20);
			break;
		case 1:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 82-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Help" , 25,  82, 20);
			break;
		case 2:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 99-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Game controls" , 25,  99, 20);
			break;
		case 3:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 116-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    High scores" , 25,  116, 20);
			break;
		case 4:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 133-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Settings" , 25,  133, 20);
			break;
		case 5:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 150-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    About" , 25,  150, 20);
			break;
		case 6:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 167-5, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Exit" , 25,  167, 20);
			break;

		default : 
			break;
		}
		graphics.setColor(151, 81, 0);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.drawString("\u00a9 Sampleworks 2002-2003." , 27, 182, 20);
	}
	 /**
	  * Settings screen, state 221: sound on, sound off and back to menu. "<<" marks the current
	  * setting, separately from the highlight bar.
	  */
	 private void DrawSoundMenu(Graphics graphics)
    {
        DrawBackground(graphics);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.setColor(151, 81, 0);
        graphics.drawString("Settings" , 55,  65, 20);
		
        if(soundon)
            graphics.drawString("    Sound on <<" , 25,  85, 20);
        else
            graphics.drawString("    Sound on" , 25,  85, 20);

		if(!soundon)
            graphics.drawString("    Sound off <<" , 25,  102, 20);
        else
            graphics.drawString("    Sound off" , 25,  102, 20);
           
		   graphics.drawString("    Menu", 25,  119, 20);
			
       switch(selRectPos)
		{
		case 0:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 80, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			if(soundon)
            graphics.drawString("    Sound on <<" , 25, 85, 20);
			else
            graphics.drawString("    Sound on" , 25,  85, 20);
			break;
		case 1:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 97, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			if(!soundon)
            graphics.drawString("    Sound off <<" , 25,  102, 20);
			else
            graphics.drawString("    Sound off" , 25,  102, 20);
			break;
		case 2:
			graphics.setColor(151, 81, 0);
			graphics.fillRoundRect(20, 114, 136, 18, 5, 5);
			graphics.setColor(207, 145, 82);
			graphics.drawString("    Menu" , 25,  119, 20);
			break;
		}
        graphics.setColor(151, 81, 0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("\u00a9 Sampleworks 2002-2003." , 27, 182, 20);
    }
	/**
	 * The shared menu background: a filled field, a 4 px border made of four nested 1 px frames,
	 * the title image at the top, and a black frame around the content area at (7, 53), 162 by
	 * 144.
	 */
	void DrawBackground(Graphics graphics)
	{
		graphics.setColor(207, 145, 82);
		graphics.fillRect(0,0,WIDTH,HEIGHT);

		graphics.setColor(151, 81, 0);
		graphics.drawRect(0, 0, WIDTH, HEIGHT);
		
		graphics.drawRect(1, 1, WIDTH-2, HEIGHT-2);
		graphics.drawRect(2, 2, WIDTH-4, HEIGHT-4);
		graphics.drawRect(3, 3, WIDTH-6, HEIGHT-6);
		graphics.drawImage(bgtitle,38,5,20);
                graphics.setColor(0,0,0);
                graphics.drawRect(7,53,162,144);
		
		
	}
	/**
	 * Puts a match back to its pre-bell state: full health, start positions, clock 0:00, and the
	 * bell sequence rewound (bellY -10, bellFrame 0, bellring false). It also rebuilds the record
	 * arrays and a new GameDataManager. level and cardFrames are left as they are.
	 */
	public void resetGame()
	{
				endTunePlays =0;
		playerHealth=100;opponentHealth=100;
		playerX=70;
		playerY=90;
		opponentX=70;
		opponentY=65;
		score=0;
		opponentScore=0;
		min=0;
		sec=0;
		 labelBlink =0;
	   bellX=20;
	    bellY=-10;
	    bellring =false;
		fire =false;
	     up=false;
        down=false;
        left=false;
        right=false;
		bellFrame =0;
		start =false;
         hitShown=false;
		 opponentHitShown=false;
    opponentHitY=0;
    opponentHitX=0;
     powerUpFrames =0;
	 powerUpRoll=0;
     powercounter=0;
	 start =false;
	 // The record arrays are replaced and blanked before the new GameDataManager is created and
	 // getRecords runs.
	 rnames =new String[MAX_TOP_SCORES];
	rscores =new int[MAX_TOP_SCORES];
	for(int i =0; i< MAX_TOP_SCORES; i++)
	{
		rnames[i] = "";
		rscores[i] = 0;
	}
		// The keyboard image from LoadMedia is passed to the new manager on every reset.
		gameData = new GameDataManager(this);
		gameData.SetupKeyBoard(kbImg);
		   
		gameData.getRecords();
			GameDataManager.winTime =0;
        bingoShown=false;
        opponentBingoShown =false;	
	}
	/**
	 * One record slot for each of the three difficulty levels.
	 */
	int MAX_TOP_SCORES =3;
	static String rname = "";
	int rscore;
   /**
    * Record names and times indexed by level-1; showHiScore draws them and keyPressed compares
    * against rscores.
    */
   static String [] rnames ;
	int [] rscores;
	/**
	 * The repaint heartbeat, scheduled every 125 ms by the constructor. It also performs the
	 * one-time switch from the logo canvas to this canvas.
	 */
	static class GameTimer extends TimerTask {

/**
 * owner and game refer to the same canvas.
 */
public GameTimer(GameCanvas canvas) {
			owner = canvas;
			game = canvas;
		}

/**
 * Runs on the Timer's thread. repaint only queues a paint, so paint and the key handlers do the
 * actual work.
 */
public final void run() {
				// switch to the game once the logo animation is over and all media is loaded
				if (owner.parent.logoCanvas != null && owner.parent.logoCanvas.mediaDone && owner.parent.logoCanvas.animEnd) {

				// Switching needs this canvas's media to be loaded and the logo animation flag to
				// be set. Setting logoCanvas to null makes the outer test fail on every later
				// tick, so the switch and the title state happen once.
				if (GameCanvas.mediaLoaded && LogoCanvas.logoAniDone) {
						owner.parent.display.setCurrent(game);
						owner.parent.logoCanvas = null;
						gameState = 0;
				}
		  }
			  // Requested on every tick, including during loading, while this canvas is not yet
			  // the one being shown.
			  owner.repaint();
		}
		private GameCanvas game;
		private final GameCanvas owner;
	} 

}
