/*
 * Runs a ball-shooting puzzle game on a 176x208 canvas. A background thread in run steps a state
 * machine held in menu, while paint draws the screen that state selects and, on the animated
 * screens, also moves the state on. Balls sit in a hex grid, playground, whose even rows hold 9
 * cells and odd rows 8. A shot ball moves in fixed point until checkBallStops fixes it into the
 * grid; eatBalls and ballsFall then flood-fill the grid through the scratch array countground.
 * Explosions, falling balls, flashes and combo banners share one pool of parallel fallingBalls
 * arrays that animate draws and advances during paint, while key callbacks only set flags that
 * both threads read and clear.
 */
package jalnerex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// ======================================================================================================
//
// 								   GAME INTERFACE
//
// ======================================================================================================
class GameScreen extends GameCanvas implements Runnable
{
	/**
	 * Source for picking the next ball kind in newBall.
	 */
	private Random random; // Random Number Gen
	
	// ======================================================================================================
	//
	//									      DEBUG
	//
	// ======================================================================================================
	private static final boolean	DEBUG = false;
	
	// ======================================================================================================
	//
	//									      IMPORTANT CONSTANTS
	//
	// ======================================================================================================
	private static final int		BALLS = 9;
	/**
	 * Kinds 0..6 are plain balls; kinds 7 and 8 (of BALLS = 9) are the animated bonus balls
	 * handled separately by drawBall, checkBall and doNeighbourBall.
	 */
	private static final int		NORMALBALLS = 7;
	private static final int		SCREENWIDTH = 176;
	private static final int		SCREENHEIGHT = 208;
	private static final int		LEFTCROWDSIZE = 16;
	private static final int		RIGHTCROWDSIZE = 16;
	private static final int		TOPCROWDSIZE = 16;
	private static final int		TOPADDCROWDSIZE = 16;
	/**
	 * Even rows hold 9 cells, but odd rows hold only 8 and are shifted 8 px right; every bounds
	 * check writes this as PLAYGROUNDWIDTH-(cy&1).
	 */
	private static final int		PLAYGROUNDWIDTH = 9;
	private static final int		PLAYGROUNDHEIGHT = 13;
	/**
	 * loose() tests row PLAYGROUNDLOOSELEVEL-1-ingame_concrete_level, so each concrete step moves
	 * the losing row one row up.
	 */
	private static final int 		PLAYGROUNDLOOSELEVEL = 12;
	private static final int		BALLDIAMETER = 16;
	/**
	 * Square of BALLDIAMETER; touches compares the squared centre distance against it, so no
	 * square root is needed.
	 */
	private static final int		BALLDIAMETER2 = 256;
	private static final int		BALLRADIUS = 8;
	/**
	 * Rows are 13 px apart while balls are 16 px wide, so neighbouring rows overlap as the hex
	 * layout needs.
	 */
	private static final int		BALLSPACINGHEIGHT = 13;
	private static final int		BALLSPACINGWIDTH = 16;
	private static final int		CHANGEBACKGROUNDEACH = 10;
	private static final int		HALFSCREENWIDTH = 88; // (176/2)
	private static final int		HALFSCREENHEIGHT = 104; // (208/2)
	/**
	 * A held left or right key moves the cursor on the first tick, skips the next three, then
	 * moves on every tick from the fifth onward.
	 */
	private static final int		KEYREPEATTIME = 3; // VITESSE GAUCHE DROITE
	/**
	 * Values named fix are scaled by 1<<5 = 32, so >>FIXPOINT gives pixels: 160 means 5 px.
	 */
	private static final int		FIXPOINT = 5;
	private static final int		NOF_LEVELS = 50;
	/**
	 * Scale factors for the shot velocity. At cursor index 18, circleX is 0 and circleY 28, so dx
	 * = 0 and dy = -((28+2)*100)>>4 = -188, about -5.9 px per tick.
	 */
	private static final int		BALLSPEEDFIXX = 200;
	private static final int		BALLSPEEDFIXY = 100;
	/**
	 * Paint calls spent on each frame of the player's shooting strip.
	 */
	private static final int		PLAYERANIMSPEED = 4;
	/**
	 * Gravity added to a falling ball's dy on each tick, in 1/32 px.
	 */
	private static final int		FALLINGBALLSDY= 15;

	// sprites size
	private static int EXPLOSIONPARTWIDTH = 32;
	/**
	 * The explosion image is a horizontal strip of five 32-px frames, 160 px wide in all.
	 */
	private static int EXPLOSIONWIDTH  = EXPLOSIONPARTWIDTH *5;
	private static int EXPLOSIONHEIGHT  = 32;
	/**
	 * Clip size of one flash drawn from the spark image.
	 */
	private static int FLASHWIDTH = 14;
	private static int FLASHHEIGHT = 16;
	
	// ======================================================================================================
	//
	//										MOVED/OFFSET VALUEs
	//
	// ======================================================================================================
	int[]	circleX =
					 {-16,-15,-15,-14,-13,-13,-12,-11,-10,-9,-8,-7,-6,-5,-4,-3,-2,-1,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,19,19};
	/**
	 * circleX and circleY are read in pairs by ingame_cursorpos (0..NOFCURSORPOS-1). Each pair
	 * places the cursor sprite relative to the bottom centre in paint, and it sets the shot
	 * direction when fire is pressed.
	 */
	int[]	circleY =
					 {16,17,18,19,20,21,22,23,24,24,25,26,26,27,27,27,28,28,28,28,28,28,28,28,28,28,28,27,26,26,25,24,23,22,21,20,19,18,17,16};
    
	/**
	 * Used to centre the arc image on HALFSCREENWIDTH and as a term of the spawn height in
	 * newBall.
	 */
	private static int HALFCIRCLERADIUS = 20;	// d'apres le sprite
	/**
	 * The play loop clamps the cursor index to 0..39 against this count.
	 */
	private static int NOFCURSORPOS = 40; // nombre d'entrees dans circleX/circleY
	/**
	 * Vertical offset of a new ball. The shot's dy subtracts it from circleY, which adds 2 to the
	 * vertical factor.
	 */
	private static int NEWBALLDELTAY = -2;
	
	/**
	 * Screen states held in menu take the values 0..7, 10..14, 16, 98 and 99. All are distinct, so
	 * each equality test in run and paint picks exactly one screen.
	 */
	private static int MENU_INTRO_SPLASH=0;
	private static int MENU_INTRO_SPLASH_KEY_DOWN=MENU_INTRO_SPLASH+1;
	private static int MENU_MENU=MENU_INTRO_SPLASH+6;
	private static int MENU_MENU_DIFFICULTY=MENU_MENU+8;
	private static int MENU_YOU_DIED_ANIM=MENU_INTRO_SPLASH+2;
	private static int MENU_LOST_A_LIFE=MENU_INTRO_SPLASH+3;
	private static int MENU_LOST_A_LIFE_ANIM=MENU_INTRO_SPLASH+4;
	private static int MENU_HISCORE=MENU_INTRO_SPLASH+5;
	private static int MENU_PLAY_START=93+5;
	private static int MENU_PLAY=MENU_PLAY_START+1;
	private static int MENU_INTRO_LOGO=MENU_INTRO_SPLASH+7;
	private static int MENU_STAGE_CLEAR=MENU_INTRO_SPLASH+10;
	private static int MENU_STAGE_CLEAR_ANIM=MENU_INTRO_SPLASH+11;
	private static int MENU_HELP=MENU_INTRO_SPLASH+12;
	private static int MENU_CREDITS=MENU_INTRO_SPLASH+13;
	private static int MENU_PAUSE=MENU_INTRO_SPLASH+16;
	
	/**
	 * Created when a high-score table opens and set back to null once its run reports done; paint
	 * draws it only while it is non-null.
	 */
	hiscoreMenu hiscoremenu = null;
	/**
	 * Row count passed to every hiscoreMenu built here.
	 */
	private static int SHOW_NOF_HISCORES=7;
	
	/**
	 * Loop counter for startGame's image loading, kept as a field.
	 */
	int         ballonIndex;
	/**
	 * Cell indices walked by drawPlayGround's loops, kept as fields.
	 */
	int 				caseX, caseY;
	
    // ======================================================================================================
    //
    //									   MIDLET
    //
    // ======================================================================================================
    jalnerex_2 midlet;

	/**
	 * 15+6+16+80 = 117 slots shared by explosions, falling balls, flashes and combo banners. When
	 * every slot is taken, the add methods drop the new effect.
	 */
	private static int MAXNOFFALLINGTHINGS = 15+6+16+80;  //       MAXNOFFLYINGEXPLOSIONS     MAXNOFFLYINGBALLS
	
	// Animations (explosions, falling balls....)
	int[]         fallingBalls_x = new int[MAXNOFFALLINGTHINGS];
	int[]         fallingBalls_y = new int[MAXNOFFALLINGTHINGS];
	int[]         fallingBalls_dx = new int[MAXNOFFALLINGTHINGS];
	int[]         fallingBalls_dy = new int[MAXNOFFALLINGTHINGS];
	/**
	 * Slot kind: 0 is free, 1..99 a falling ball holding its grid value, 100..109 an explosion on
	 * its frame counter, 200 a flash and 300+n a combo banner. Falling balls and flashes keep x
	 * and y in 1/32 px, explosions use plain pixels, and banners keep a plain x with a fixed-point
	 * y.
	 */
	int[]         fallingBalls_what = new int[MAXNOFFALLINGTHINGS];
	/**
	 * Count of occupied slots. animate returns at once when it is 0 and stops after visiting this
	 * many.
	 */
	int           nofFallingBalls;

	font myfont;

	// Etat des menus
	int menu = MENU_INTRO_LOGO;
	/**
	 * Highlighted main-menu entry, 0..4, wrapping both ways: 0 play, 1 help, 2 high scores, 3
	 * credits, 4 quit.
	 */
	int menu_value = 0;

	// Images
	Image intro;
	Image crowd = null;
	Image banner = null;
	Image difficultyText = null;
	Image iHelp1 = null;
	Image iHelp2 = null;
	Image iHelp3 = null;
	Image[] ballon = new Image[BALLS];
	Image life;
	Image spark;
	Image scoreDigits;
	Image backgroundpeople;
	Image backgroundleft;
	Image backgroundright;
	Image background;
	Image halfCircle;
	Image nextBall;
	Image cursor;
	Image menuBackground;
	Image menuForeground;
	Image logo;
	Image logo1;
	Image logo2;
	Image playerAnim;
	Image arrow;
	Image player;
	int player_anim;
	Image explosion;

	// Etat de la partie
	int ingame_level;
	int ingame_start_level = 0;
	/**
	 * Set to 4 when a game starts and reduced by run on each loss; paint shows lives-1 icons, so 4
	 * lives show 3.
	 */
	int ingame_lives;
	/**
	 * True from the shot until newBall resets it; while true, fire starts no second shot.
	 */
	boolean ingame_ball_rolling;
	/**
	 * The moving ball's position in 1/32 px, in grid space. paint draws it 8 px right and 8 px
	 * down, plus ingame_concrete_level*16 lower.
	 */
	int ingame_fix_x;
	int ingame_fix_y;
	int ingame_ball_fix_dx;
	int ingame_ball_fix_dy;
	/**
	 * Index into circleX and circleY.
	 */
	int ingame_cursorpos = 10;
	/**
	 * Number of concrete steps the grid has been pushed down. Grid rows are drawn 13 px lower per
	 * step and the moving ball 16 px lower.
	 */
	int ingame_concrete_level;
	/**
	 * Kind 0..8 of the ball in play; ingame_next_ball holds the kind shown waiting.
	 */
	int ingame_ball;
	int ingame_next_ball;
	/**
	 * Per kind, whether the grid holds it. countBalls rebuilds this, and newBall only draws kinds
	 * marked true.
	 */
	boolean[] ingame_ball_on = new boolean[BALLS];
	/**
	 * Set by countBalls once no ball is left. It blocks shooting and the concrete step.
	 */
	boolean ingame_level_completed;
	int ingame_score;
	/**
	 * Tick counter for the concrete step and for the bonus-ball frames; it returns to 0 at each
	 * concrete step.
	 */
	int ingame_time;
	/**
	 * Balls removed since the last scoring step. setBallCase raises it on each removal, and the
	 * play loop turns it into score and zeroes it every tick.
	 */
	int ingame_combo;
	boolean ingame_pause = false;

	// Touches
	boolean key_left = false;
	boolean key_right = false;
	boolean key_fire = false;
	boolean key_down = false;
	boolean key_up = false;
	/**
	 * key_menu_left follows remapped codes 20 and 21, and key_menu_right follows 22.
	 */
	boolean key_menu_right = false;
	boolean key_menu_left = false;
	int key_left_time = 0;
	int key_right_time = 0;
	int key_fire_time = 0;
	int key_down_time = 0;
	/**
	 * Select flag, raised by keys 2, 5 and 8 and by codes 20 and 21. It is cleared on their
	 * release and by each screen that consumes it.
	 */
	boolean key_numeric_5 = false;
	/**
	 * These latches are set on press. key_left_down and key_right_down are cleared only by the
	 * code that reads them, so a short press is not lost between loop passes.
	 */
	boolean key_left_down = false;
	boolean key_right_down = false;
	boolean key_fire_down = false;
	boolean key_down_down = false;
	boolean key_ok = false;

	// Animation de l'intro et du menu
	int prelude_x = 0;
	/**
	 * Together with prelude_x, the intro logo's position and velocity in 1/32 px; the main menu
	 * also uses prelude_x as a free-running frame counter.
	 */
	int prelude_y = 0;
	int prelude_dx = 0;
	int prelude_dy = 0;

	// ======================================================================================================
	//
	//								   Constructore for the canvas
	//
	// ======================================================================================================
	public GameScreen(jalnerex_2 midlet) 
    {
        // false leaves key events flowing to keyPressed and keyReleased rather than suppressing
        // the game keys.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
                
        // Init le random
        random = new Random();
        // Init bitmap font
        myfont = new font();
        // Init les Images
        try {
            // If this first image fails to load, the constructor returns before starting the game
            // thread, so the game never runs.
            arrow = Image.createImage("/gfx/menuscreen_arrow.png");
        }
        catch( Exception ioe )
        {
            System.out.println("ERROR: chargement des Images");
            ioe.printStackTrace();
            return;
        }
        
        // The game loop runs on its own thread while paint and the key callbacks run on the
        // display thread; both read and write the state fields.
        new Thread(this).start();
    }

    // ======================================================================================================
    //
    //										RUN (main loop)
    //
    // ======================================================================================================
    public void run()
    {
        // Set only by the quit entry of the main menu; leaving the loop calls midlet.quit.
        boolean done = false;
		
        while( !done )
        {
        	if (menu==MENU_INTRO_LOGO)
        	{
        		// frames counts paint calls and is still 0 before the first paint, so this sets
        		// the logo's start at (-47, -56) px with velocities of 2 and 5 px per frame.
        		if (frames==0)
        		{
        			prelude_x 	= -47*32;
        			prelude_y 	= -56*32;
        			prelude_dx	= 64;
        			prelude_dy	= 64*5/2;
        		}
        	    
        		repaint();
        	}

			// "Press 5" touch icon
        	if (menu==MENU_INTRO_SPLASH || menu==MENU_INTRO_SPLASH_KEY_DOWN)
			{
				// After 16 splash paints the intro images are dropped. The next pass goes to the
				// main menu as soon as key 5 is not held, so a held key must be released first.
				if (frames>16 && menu==MENU_INTRO_SPLASH)
				{
					menu=MENU_INTRO_SPLASH_KEY_DOWN;
					logo1 = null;
					logo2 = null;
					intro = null;
					System.gc();
				}
				// Touch touch en Press touch any key
				if (menu==MENU_INTRO_SPLASH_KEY_DOWN && key_numeric_5==false)
				{
					menu_value=0;
					menu=MENU_MENU;
				}
				System.out.println("frames="+frames);
				if (menu==MENU_INTRO_SPLASH)
					repaint();
			}
			
			// Menu de DIFFICULTE (choix niveau 0,10 ou 20)
			if ((menu==MENU_MENU_DIFFICULTY))
			{
				// Up and down step the start level by 10 and wrap: 0 stepped up gives 20, and 20
				// stepped down gives 0.
				if (key_up)
				{
					key_up=false;
					ingame_start_level-=10;
				}
				if (key_down)
				{
					key_down=false;
					ingame_start_level+=10;
				}
				if (ingame_start_level<0)   ingame_start_level=20;
				if (ingame_start_level>20)  ingame_start_level=0;
				// Selecting starts a fresh game with 4 lives and score 0 at the chosen level.
				// background is nulled so that startGame loads it again.
				if (key_numeric_5==true)
				{
					menu=MENU_PLAY_START;
					ingame_lives=4;
					ingame_level=ingame_start_level;
					ingame_score=0;
					key_numeric_5=false;
					key_fire=false;
					background = null;
					System.gc();
				}
				else
					repaint();
				sleep(30);
			}

			// Main Menu (After Press Any Key)
			if ((menu==MENU_MENU))
			{
				// Each entry acts on key 5; the flag is cleared where the next screen would
				// otherwise see the same press.
				if (key_numeric_5==true && menu_value==0)
				{
					ingame_start_level=0;
					key_numeric_5=false;
					key_up=false;
					key_down=false;
					menu = MENU_MENU_DIFFICULTY;
				}
				if (key_numeric_5==true && menu_value==1)
				{
					key_numeric_5=false;
					menu = MENU_HELP;
				}
				if (key_numeric_5==true && menu_value==2)
				{
					// Game images are freed before the table is built; -1 is passed where a
					// finished game passes its score.
					stopGame();
					hiscoremenu = new hiscoreMenu(SHOW_NOF_HISCORES,-1,SCREENWIDTH,SCREENHEIGHT);
					key_fire_down=false;
					key_menu_left=false;
					menu = MENU_HISCORE;
				}
				if (key_numeric_5==true && menu_value==3)
				{
					key_numeric_5=false;
					menu = MENU_CREDITS;
				}
				if (key_numeric_5==true && menu_value==4)
				{
					done = true;
				}
				// Down moves the highlight forward and fire (Up raises it too) moves it back, both
				// wrapping over the five entries.
				if (key_down)
				{
					key_down=false;
					menu_value+=1;
					if (menu_value==5) menu_value=0;
				}
				if (key_fire)
				{ 
					key_fire=false;
					menu_value-=1;
					if (menu_value==-1) menu_value=4;
				}
				if (menu==MENU_MENU)
					repaint();
			}
				
			// Animation Perdu une Vie
            if( menu==MENU_LOST_A_LIFE )
            {
                // Runs once per loss. With lives left it moves to the lost-life animation;
                // otherwise it clears the key flags and starts the game-over animation.
                --ingame_lives;

                if( ingame_lives>0 )
				{
                    frames = 0;
                    menu = MENU_LOST_A_LIFE_ANIM;
				}
                else
                {
                    frames = 0;
                    key_numeric_5 = false;
                    key_fire = false;
					key_up = false;
                    menu = MENU_YOU_DIED_ANIM;
                }
            }

            // animate pour WASTED
			if( menu==MENU_YOU_DIED_ANIM )
			{
				// The animation states only repaint here; paint itself advances them and leaves
				// them.
				repaint();			
			}

			// animate pour win / game clear anim
			if( menu==MENU_STAGE_CLEAR_ANIM )
			{
				repaint();			
			}
			
			// Ecrans aide / credits
			if ((menu==MENU_HELP || menu==MENU_CREDITS))
			{
				repaint();
				// Leaving help or credits frees the help images.
				if (key_numeric_5==true)
				{
					key_numeric_5=false;
					iHelp1=null;
					iHelp2=null;
					iHelp3=null;
					System.gc();
					menu=MENU_MENU;
				}
			}
			
			// Niveau termine
			if( menu==MENU_STAGE_CLEAR )
            {
                // frames restarts so that the stage-clear animation times itself from 0.
                frames = 0;
				// on retourne au jeu avec le suivant
				repaint();
                menu = MENU_STAGE_CLEAR_ANIM;
            }
            
			// TABLEAU des hi-scores
			if ((menu==MENU_HISCORE))
			{
				// hiscoremenu.run returns true when the table is finished. Every pass then clears
				// the edge flags, so each press reaches the table once.
				if (hiscoremenu.run(key_left_down,key_right_down,key_fire_down,key_menu_left,key_menu_right,key_menu_left,key_menu_right)==true) // ranking loop
				{
					hiscoremenu=null;
					menu=MENU_MENU;
					key_menu_left=false;
					key_menu_right=false;
					key_numeric_5=false;
					key_fire=false;
					menu_value=0;
				}
				else
				{
					repaint();
				}
				key_left_down = false;
				key_right_down = false;
				key_fire_down = false;
				key_numeric_5=false;
				key_menu_left=false;
				key_menu_right=false;

				sleep(30);
			}
			
			// Animation perte d'une VIE
			if( menu==MENU_LOST_A_LIFE_ANIM )
			{
				repaint();
			}

			// Chargment des DONNEES + init des variables pour partie New GAME ETC etc
            if( menu==MENU_PLAY_START )
            {
            	// Menu and intro images are released before startGame loads the game set, so the
            	// two sets are not held at once.
            	intro = null;
				menuBackground = null;
				menuForeground = null;
				logo1 = null;
				logo2 = null;
				playerAnim = null;
				System.gc();
            	startGame();
				menu=MENU_PLAY;
			}

			// === PLAY ===
            if( menu==MENU_PLAY )
            {
                // cont keeps the inner loop going until a stage clear, a lost life or leaving from
                // pause sets it false; the outer loop then dispatches the new state.
                boolean cont = true;
///////////////////////////// CORPS DU JEU ///////////////////////////////
                while( cont )
                {
                    // - - CURSOR - -
                    if (key_left)
					{
                        // Not to fast
                        if (key_left_time==0||key_left_time>KEYREPEATTIME) // VITESSE GAUCHE DROITE
                        	if( --ingame_cursorpos<0 ) 
                        		ingame_cursorpos = 0;
						++key_left_time;
					}
                    else
                        key_left_time = 0;

                    if (key_right)
					{
                        // Not too fast
                        if( key_right_time==0||key_right_time>KEYREPEATTIME && (key_left_time&2)==0)
                            if( ++ingame_cursorpos>=(NOFCURSORPOS) ) 
                            	ingame_cursorpos = (NOFCURSORPOS)-1;
                        ++key_right_time;
                    }
                    else
                        key_right_time = 0;
                    
                    if (key_fire)
                    {
                        // SHOOT !!
                        if (!ingame_ball_rolling && !ingame_level_completed)
                        {
                            // The shot takes its velocity from the cursor's pair (see
                            // BALLSPEEDFIXX for index 18), and player_anim starts the shooting
                            // strip.
                            ingame_ball_rolling = true ;
                            player_anim = PLAYERANIMSPEED;
                            ingame_ball_fix_dx = circleX[ingame_cursorpos] * BALLSPEEDFIXX >> 4;
                            ingame_ball_fix_dy = -((circleY[ingame_cursorpos]-NEWBALLDELTAY)*BALLSPEEDFIXY)>>4;
                        }
                    }
                    
                    // Contact is tested before moving and again after each wall bounce, so a ball
                    // that already touches a neighbour is fixed where it is.
                    checkBallStops();
                    // - Move Ball -
                    ingame_fix_x += ingame_ball_fix_dx ;
                    ingame_fix_y += ingame_ball_fix_dy ;

                    // The right wall is at 176-9-32 = 135 px. The overshoot is mirrored, so x =
                    // 140 becomes 130, and dx flips.
                    if ((ingame_fix_x>>FIXPOINT)>SCREENWIDTH-9-BALLDIAMETER*2)
					{
                        // Bounce le bord droit
                        ingame_fix_x =  ( SCREENWIDTH-9-BALLDIAMETER*2-((ingame_fix_x>>FIXPOINT)-(SCREENWIDTH-9-BALLDIAMETER*2)) )<<FIXPOINT;
						ingame_ball_fix_dx = -ingame_ball_fix_dx;
						checkBallStops();
                    }
					// The left wall at 9 px is mirrored in 1/32 px: x = 5 px (160) becomes 576-160
					// = 416, which is 13 px.
					if ((ingame_fix_x>>FIXPOINT)<9)
					{
						// Bounce le bord gauche
						ingame_fix_x =  ((9+9)<<FIXPOINT)-ingame_fix_x;
						ingame_ball_fix_dx = -ingame_ball_fix_dx;
						checkBallStops();
					}
                    
                    // =====================
                    // = Concrete read lines =
                    // =====================
                    if (++ingame_time==(800-ingame_level*8))
                    {
                        // Every 800-8*level ticks (720 at level 10) the grid moves down one
                        // concrete step, unless the level is already finished.
                        ingame_time = 0 ;
                        if ( !ingame_level_completed)
                            ingame_concrete_level++;
                        
                        // A waiting ball is lifted 16 px, because paint adds
                        // ingame_concrete_level*16, so it stays at the same spot on screen.
                        if (!ingame_ball_rolling)
                            ingame_fix_y -= 16<<FIXPOINT ;
                    }

                    if ((ingame_time&3)==0) // toutes les 4 boucles, on recompte les balles
                    {
                        // A completed level ends only once every effect in the pool has finished,
                        // so the last explosions and falls play out first.
                        countBalls();
                        if (ingame_level_completed && nofFallingBalls==0
                        	&& menu!=MENU_STAGE_CLEAR)
                        {
                            menu = MENU_STAGE_CLEAR;
                            frames = 0 ;
                            cont = false;
                        }
                    }

					try {
						// About 30 ms per tick; the concrete timer and the key repeat both count
						// these ticks.
						Thread.sleep(30);
					} catch (InterruptedException e) {}
                    
                    repaint(); // draw all

                    if (win()) {	} // win-level tester 
                    
                    // A ball on the losing row ends this round and hands the loss to the
                    // MENU_LOST_A_LIFE step of the outer loop.
                    if (loose())
                    { // gameover tester
                    	menu=MENU_LOST_A_LIFE;
						cont = false;
					}

					// Example: 12 balls cleared give 60 points; p = 2 adds 12*5*2 = 120 more, 180
					// in all, and addCombo(2) shows "Combo 3". p is capped at 5.
					ingame_score+=ingame_combo*5; // 1 balle = 5points
					int p = ingame_combo/5; // un combo toutes les 5 balles
					if (p>0)
					{
						if (p>5) p=5;
						ingame_score+=ingame_combo*5*p;
						addCombo(p);
					}
					ingame_combo = 0;
					
					// PAUSE
					if (key_menu_right)
					{ 
						// Pause runs its own wait loop inside the play loop. Code 22 resumes,
						// while 20 or 21 frees the game images and returns to the splash.
						key_menu_right=false;
						menu = MENU_PAUSE;
						while (menu == MENU_PAUSE)
						{
							// SLEEP loop in PAUSE
							sleep(30);
							// CHOIX
							if (key_menu_right) // BACK
							{
								key_menu_right=false;
								menu = MENU_PLAY;
								menuBackground = null;
								System.gc();
							}
							else if (key_menu_left) // MENU
							{
								key_menu_left=false;
								stopGame();
								menu = MENU_INTRO_SPLASH;
								menu_value=1;
								cont = false;
							}
							else 
							{
								repaint();
							}
						}
					}
                }
            }
            sleep(30); // each pass lets the paints and key events in (a busy loop can hang under a JIT)
        }
        // Reached only after the quit entry ends the loop.
        midlet.quit();
    }

        
    // ======================================================================================================
    //
    //									   DRAWBALL
    //
    // ======================================================================================================
    Graphics glob_g;
    /**
     * Draws a 16-px ball through glob_g, which paint stores in the play state. Kinds 0..6 are
     * single images. Kinds 7 and 8 are strips of 16-px frames, shown by shifting the image left
     * under a 16-px clip. Kind 7 cycles frames 0,1,2,1 every 9 ticks (ingame_time 27 gives 27/9 =
     * 3, mapped to frame 1), and kind 8 cycles 0..4 every 10 ticks. Kinds 0..6 leave the clip at
     * the ball's square.
     */
    public void drawBall(int x, int y, int ball)
    {
		glob_g.setClip(x,y,BALLDIAMETER,BALLDIAMETER);
		if (ball<NORMALBALLS)
		{
			if (ballon[ball]!=null)
				glob_g.drawImage(ballon[ball],x,y,0);
		}
        else if (ball==7)
        {
            int d = (ingame_time/(9+(ball-7)))&3;
            if (d==3) d=1;
            if (ballon[ball]!=null)
            	glob_g.drawImage(ballon[ball],x-d*BALLDIAMETER,y,0);
            // reset apres "divers"
            glob_g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
        }
        else
        {
            int d = (ingame_time/(9+(ball-7)))%5;
            if (d<0) d=-d;
            if (ballon[ball]!=null)
            	glob_g.drawImage(ballon[ball],x-d*BALLDIAMETER,y,0);	
            // reset apres "divers"
            glob_g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
        }
    }

    // ======================================================================================================
    //
    //								   DRAWPLAYGROUND
    //
    // ======================================================================================================
    public void drawPlayGround(Graphics g)
    {
        // - - -  PLAYGROUND - - -
        int h = (ingame_concrete_level*BALLSPACINGHEIGHT)/32+1;
        // The crowd tile is stacked upward in 32-px steps from just above the field's top edge; h
        // is how many tiles cover that area.
        int yh = (ingame_concrete_level*BALLSPACINGHEIGHT)-32;
        if (backgroundpeople!=null) 
        {
        	for (int i=0; i<=h; i++)
        	{
        		g.drawImage(backgroundpeople,16,yh,0);
        		yh-=32;
        	}
        }
        // The field background moves down with the grid, 13 px per concrete step.
        if (background!=null)
        	g.drawImage(background,16,ingame_concrete_level*BALLSPACINGHEIGHT,0);
        if (backgroundleft!=null)
        	g.drawImage(backgroundleft,0,0,0);
        if (backgroundright!=null)
        	g.drawImage(backgroundright,160,0,0);
        // - - -  CURSOR - - -
        if (halfCircle!=null)
        	g.drawImage(halfCircle,HALFSCREENWIDTH-HALFCIRCLERADIUS,SCREENHEIGHT-halfCircle.getHeight()+12-26,0);
        // - - - BALLS - - -
        int delta = 0 ;
        // Rows alternate delta 0 and 8, the same odd-row shift xpixel uses. Cells are drawn 16 px
        // in from the edge, 16 px apart across and 13 px apart down.
        caseY = 0;
        while( caseY<PLAYGROUNDHEIGHT )
        {
            caseX = 0;
            while( caseX<PLAYGROUNDWIDTH )
            {
            	// Grid values are kind+1, so 0 means empty and the drawn kind is the value minus
            	// 1.
            	if (getBallCase(caseX,caseY)>0)
            		drawBall(delta+BALLRADIUS*2+caseX*BALLSPACINGWIDTH,BALLRADIUS*2+(ingame_concrete_level+caseY)*BALLSPACINGHEIGHT,getBallCase(caseX,caseY)-1) ;
                ++caseX;
            }
            delta = 8-delta ;
            ++caseY;
        }
    }

    // ======================================================================================================
    //
    //								   PAINT
    //
    // ======================================================================================================
	int frames = 0;
	/**
	 * Called on the display thread. It draws the screen for menu and, on the logo, stage-clear,
	 * lost-life and game-over screens, also moves to the next state once their timing or key 5
	 * calls for it. frames counts these calls and is the clock those animations use.
	 */
	public void paint( Graphics g )
	{
        ++frames;
        
        if (menu==MENU_PLAY)
        {
            glob_g = g;
            
            drawPlayGround(g);
            
            // Quand tu tires la boule
            drawBall((ingame_fix_x>>FIXPOINT)-BALLRADIUS+BALLRADIUS*2,(ingame_fix_y>>FIXPOINT)-BALLRADIUS+BALLRADIUS*2+ingame_concrete_level*16,ingame_ball);

            g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
            
            // CURSOR
            if (cursor!=null)
                g.drawImage(cursor,HALFSCREENWIDTH+circleX[ingame_cursorpos]-3,SCREENHEIGHT-circleY[ingame_cursorpos]-28,0);
            
            // NEXTBALL + balle en cours
            int y = nextBall.getHeight();
            g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
            if (nextBall!=null)
            	g.drawImage(nextBall,0,getHeight()+4,36);
            // The waiting ball is drawn at a fixed spot inside its frame.
            drawBall(26,187,ingame_next_ball);
			
            // LIFES
            g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
            if (life!=null)
            {
            	for (int l=0; l<ingame_lives-1; l++) 
					g.drawImage(life,117+l*17,189,0);
            }
            
            // SCORE

            // Check how many digits the score has
            int s = ingame_score;
            // sl counts the decimal digits, at least 1, so a score of 0 still shows one digit.
            int sl = 0;
            while( s>0 )
            {
                s = s/10;
                ++sl;
            }
            s = ingame_score;
            // full score display -____-
            if (sl==0) sl=1;
            
            int sx = 90;
            int sy = 194;
            // Digits go right to left from x = 90, 7 px apart, each cut from a strip of 6-px
            // glyphs: 305 draws 5 at 90, 0 at 83 and 3 at 76.
            for (int i=0; i<sl; i++)
            {
                int n = s%10;
                s/=10;
                g.setClip(sx,sy,6,9);
                g.drawImage(scoreDigits,sx-6*n,sy,0);
                sx-=7;
            }
            
            // A shot sets player_anim to 4. It counts up on each paint and returns to 0 at 20, so
            // pl = player_anim/4 plays frames 1..4 once and then rests on frame 0.
            if (player_anim>0)
            {
                ++player_anim;
                if (player_anim>=(5*PLAYERANIMSPEED)) 
                	player_anim = 0 ;
            }
			int pl = player_anim/PLAYERANIMSPEED; // PISTOLET
			// cordonnees joueurs
			int x = player.getWidth();
			y = player.getHeight();
			// taille du frame
			int n = (x / 5);
			g.setClip(HALFSCREENWIDTH+8,SCREENHEIGHT-y-26,n,y);
			if (player!=null)
				g.drawImage(player,HALFSCREENWIDTH+8-pl*n,SCREENHEIGHT-y-26,0);

			// - Draw all falling balls
            animate(g);
	        // reset apres animate
            g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
        }

		// its help (1/2)
        if (menu==MENU_HELP)
        {
        	// Help images are loaded on first draw; run frees them when the screen is left.
        	if (menuBackground==null)  menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
        	if (menuBackground!=null) g.drawImage(menuBackground,0,0,0);

        	if (iHelp1==null) iHelp1 = reLoadImage("/gfx/ballon7.png");
        	if (iHelp2==null) iHelp2 = reLoadImage("/gfx/bonus_color.png");
        	if (iHelp3==null) iHelp3 = reLoadImage("/gfx/bonus_spark_01.png");

			// rehaussement
			int n=0;
        	myfont.print(g,n+0,8,"      HELP");
        	myfont.print(g,n+10,22,"Shoot the balls");
        	myfont.print(g,n+10,34,"on balls of same");
        	myfont.print(g,n+10,46,"color to make");
        	myfont.print(g,n+10,58,"them go away");
        	myfont.print(g,n+10,70,"1 ball counts");
        	myfont.print(g,n+10,82,"5 points");
        	myfont.print(g,n+10,94,"      Combo");
        	myfont.print(g,n+10,106,"  5 Balls  2x");
        	myfont.print(g,n+10,118," 10 Balls  3x");
        	myfont.print(g,n+10,130," 15 Balls  4x");
        	myfont.print(g,n+10,142," Bonus Balls");
        	myfont.print(g,n+10,156,"    a Player");
        	myfont.print(g,n+10,170,"   Colorchanger");
        	myfont.print(g,n+10,184,"    Flash");
			//
        	g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
        	g.drawImage(iHelp1,24,17+136,0);
			
        	// color changer
			n = (frames>>1)&3;
			// As in drawBall, frame 3 of the colour-changer cycle reuses frame 1, giving 0,1,2,1,
			// with each frame lasting two paints.
			if (n==3) n = 1;
			g.setClip(14,31+136,BALLDIAMETER,BALLDIAMETER);
			g.drawImage(iHelp2,14-n*BALLDIAMETER,31+136,0);
        	// flash
			n = (frames>>1)%5;
			if (n<0) n=-n;
			// The flash sprite steps through frames 0..4, two paints each.
			g.setClip(24,45+136,BALLDIAMETER,BALLDIAMETER);
			g.drawImage(iHelp3,24-n*BALLDIAMETER,45+136,0);
			
        	myfont.print(g,2,191,"OK");
		}

        // its credits (1/2)
        if (menu==MENU_CREDITS)
        {
        	if (menuBackground==null)  menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
        	if (menuBackground!=null) g.drawImage(menuBackground,0,0,0);

        	// rehaussement
			int n=12;
        	myfont.print(g,n,10,"    Credits");
        	myfont.print(g,n,30,"Lead developper");
        	myfont.print(g,n,44,"Tom Rivers");
        	myfont.print(g,n,65,"Lead designer");
        	myfont.print(g,n,79,"Lea Brook");
        	//
        	myfont.print(g,n,140," Bubble Soccer");
        	myfont.print(g,n-5,152,"is the exclusive");
        	myfont.print(g,n,164,"  property of");
        	myfont.print(g,n-5,176,"Acme Games 2003");
        	//
        	myfont.print(g,2,191,"OK");
		}

		// logo (up) (!!!)
        if( menu==MENU_INTRO_LOGO )
		{
			// The logo works in 1/32 px: its floor line at y = 60 px is 60<<5 = 1920.
			int y = 60;
			
			if (logo1==null) logo1 = reLoadImage("/gfx/logo_mediaplazza_01.png");
			if (logo2==null) logo2 = reLoadImage("/gfx/logo_mediaplazza_02.png");
			prelude_x+=prelude_dx;
			prelude_y+=prelude_dy;
			// After 50 paints the logo gives way to the splash, and frames is zeroed for the
			// splash's own count.
			if( frames>50 )
            {
                frames = 0;
                menu = MENU_INTRO_SPLASH;
            }
            else
            {
				if (frames<46)
				{
					// Adds 34/32 px of gravity per paint until paint 46; after that the logo
					// stops.
					prelude_dy+=34;
				}
				else
				{
					prelude_dx = 0;
					prelude_dy = 0;
				}

				// Passing the floor line mirrors the overshoot and halves the speed upward, so
				// each bounce is lower than the last.
				if (prelude_y>y<<5)
				{
					prelude_y =  (y<<5)-(prelude_y-(y<<5));
					prelude_dy = -(prelude_dy/2);
					if (frames>45)
					{
						prelude_dx=0;
						prelude_dy=0;
					}
				}
			}
			g.setColor(255,255,255);
			g.fillRect(0,0,SCREENWIDTH,SCREENHEIGHT);
			g.drawImage(logo2,28,118,0);
			g.drawImage(logo1,60,prelude_y>>5,0);
        }
		
		// splash screen (up) (!!!)
        if( menu==MENU_INTRO_SPLASH )
        {
			if( intro == null )
				intro = reLoadImage("/gfx/introscreen.png");
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
            g.drawImage(intro,0,0,0);
        }

		// niveau reussi
		if( menu==MENU_STAGE_CLEAR || menu==MENU_STAGE_CLEAR_ANIM )
        {
			// Images for this screen are loaded on its first paint and freed when it ends.
			if (playerAnim==null) playerAnim = reLoadImage("/gfx/player_run.png");
			if (crowd==null) crowd = reLoadImage("/gfx/stage_clear_foule.png");
			if (banner==null) banner = reLoadImage("/gfx/stage_clear_text.png"); 
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			int i;
			// gauche
			for (i=0; i<ingame_concrete_level; i++)
				g.drawImage(backgroundpeople,16,i*16,0);
			g.drawImage(background,16,ingame_concrete_level*16,0);
			g.drawImage(backgroundleft,0,0,0);
			// droite
			g.drawImage(backgroundright,160,0,0);

			// cheer
			for (i=-1; i<SCREENWIDTH/crowd.getWidth()+1; i++)
				g.drawImage(crowd,i*crowd.getWidth()+frames%crowd.getWidth(),SCREENHEIGHT-crowd.getHeight(),0);
			// The banner slides in from the left 1 px per paint, while the crowd strip above
			// shifts 1 px per paint and wraps every tile width.
			g.drawImage(banner,frames-banner.getWidth(),SCREENHEIGHT-banner.getHeight(),0);

			// joueur
			int x = 8+128;
            int y = SCREENHEIGHT-playerAnim.getHeight()/2;
            // The running player is a 4x2 sheet of 34x42 cells. n = frames&7 picks column n&3 and
            // row n>>2, so frame 6 is column 2, row 1.
            int n = (frames&7);
			int dy = (n>>2)*42;
			int dx = (n&3)*34;
			g.setClip(x,y,34,42);
			g.drawImage(playerAnim,x-dx,y-dy,0);

			// The screen ends after (88+3*crowd width)/2 paints or on key 5, loading the next
			// level and returning to play.
			if( frames>(88+crowd.getWidth()*3)/2 || key_numeric_5==true)
            {
				getNextLevel();
				playerAnim=null;
				crowd=null;
				banner=null;
				System.gc();
           		menu = MENU_PLAY;
				key_numeric_5=false;
				key_fire=false;
			}
        }

		// vie perdue
		if( menu==MENU_LOST_A_LIFE_ANIM )
		{
			// Redraws the grid and the HUD under the player_cry strip of three 38-px frames, two
			// paints each.
			if (playerAnim==null) playerAnim = reLoadImage("/gfx/player_cry.png");
		    if (crowd==null) crowd = reLoadImage("/gfx/stage_clear_foule.png");
            if (banner==null) banner = reLoadImage("/gfx/gameover.png");
	        if (nextBall==null) nextBall = reLoadImage("/gfx/interface_next.png");
	        if (life==null) life = reLoadImage("/gfx/lives.png");
			
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			drawPlayGround(g);

			// copy du play
		    // NEXTBALLBG
            g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
            g.drawImage(nextBall,0,SCREENHEIGHT-22,0);
            if (life!=null)
            {
            	for (int l=0; l<ingame_lives-1; l++) 
					g.drawImage(life,117+l*17,189,0);
            }
			
			// joueur
			int x = 98;
			int y = SCREENHEIGHT-playerAnim.getHeight()-25;
            int n = ((frames/2)%3);
			int dx = (n)*38;
			g.setClip(x,y,38,37);
			g.drawImage(playerAnim,x-dx,y,0);

			// After 26 paints, lowering ingame_level before getNextLevel raises it again keeps the
			// same level; MENU_PLAY_START then reloads the game images and the level.
			if( frames>26 )
            {
				playerAnim=null;
				crowd=null;
				banner=null;
				nextBall=null;
				System.gc();
				ingame_level--;
				getNextLevel();
				menu = MENU_PLAY_START;
				key_numeric_5=false;
			}
		}


		// partie perdue
		if( menu==MENU_YOU_DIED_ANIM )
		{
		    if (playerAnim==null) playerAnim = reLoadImage("/gfx/player_cry.png");
		    if (crowd==null) crowd = reLoadImage("/gfx/stage_clear_foule.png");
            if (banner==null) banner = reLoadImage("/gfx/gameover.png");
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			drawPlayGround(g);

			// cheer
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			int i;
			for (i=-1; i<SCREENWIDTH/crowd.getWidth()+1; i++)
				g.drawImage(crowd,i*crowd.getWidth(),SCREENHEIGHT-crowd.getHeight(),0);
			g.drawImage(banner,104-banner.getWidth()/2-20,SCREENHEIGHT-banner.getHeight(),0);
			
			// joueur
			int x = 146;
            int y = SCREENHEIGHT-playerAnim.getHeight();
			int n = ((frames/2)%3);
			int dx = (n)*38;
			g.setClip(x-10,y,38,37);
			g.drawImage(playerAnim,x-dx-10,y,0);

			// After 34 paints or on key 5, the game images are freed and the high-score table
			// opens with the final score.
			if( frames>34 || key_numeric_5==true )
            {
				key_numeric_5=false;
				playerAnim=null;
				crowd=null;
				banner=null;
				System.gc();

				// chargement du tableau des hi-scores
				stopGame();
				hiscoremenu = new hiscoreMenu(SHOW_NOF_HISCORES,ingame_score,SCREENWIDTH,SCREENHEIGHT);
				key_fire_down=false;
				key_menu_left=false; key_left_down=false; key_right_down=false;
				menu = MENU_HISCORE;
				key_numeric_5=false;
			}
		}

        // Hiscores menu
        if( menu==MENU_HISCORE && hiscoremenu!=null )
        {
            hiscoremenu.paint(g);
        }

		// pause
		if (menu==MENU_PAUSE)
		{
		    if (menuBackground==null)  menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
			g.drawImage(menuBackground,0,0,0);
			myfont.print(g,53,84,"Game in");
			myfont.print(g,53,99," Pause");
			myfont.print(g,49,114,"  Mode");
			myfont.print(g,2,191,"MENU");
			myfont.print(g,134,191,"BACK");
		}
		
		if( (menu==MENU_MENU_DIFFICULTY) )
		{
		    if (menuBackground==null)  menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
		    if (difficultyText==null) difficultyText = reLoadImage("/gfx/menuscreen_text_02.png");
			if (arrow==null)  arrow = reLoadImage("/gfx/menuscreen_arrow.png");
			g.drawImage(menuBackground,0,0,0);
			g.drawImage(difficultyText,(SCREENWIDTH-difficultyText.getWidth())/2,(SCREENHEIGHT-difficultyText.getHeight())/2,0);
			int xs,ys;
			// The arrow image holds six frames: the right arrow uses 0..2 and the left 3..5, each
			// frame held two paints.
			xs = arrow.getWidth()/6;
			ys = arrow.getHeight();
			int x=0;
			int y=(SCREENHEIGHT+difficultyText.getHeight())/2;
			y=-10;
			// Each start level (0, 10, 20) sets its own arrow row and spread, and the two arrows
			// mirror around the screen centre.
			if( ingame_start_level == 0 ){ x=45; y+=78; }
            if( ingame_start_level == 10 ){ x=60; y+=104;  }
            if( ingame_start_level == 20 ){ x=49; y+=130; }
            g.setClip(HALFSCREENWIDTH+x-13,y,xs,ys);
			g.drawImage(arrow,HALFSCREENWIDTH+x-13-((frames>>1)%3)*xs,y,0);
			g.setClip(HALFSCREENWIDTH-x-13,y,xs,ys);
			g.drawImage(arrow,HALFSCREENWIDTH-x-13-(3+(frames>>1)%3)*xs,y,0);
            myfont.print(g,2,191,"OK");
		}

        // its menu (2/2) (!!!)
        if( (menu==MENU_MENU) )
        {
            if (playerAnim==null) playerAnim = reLoadImage("/gfx/player_run.png");
            if (menuForeground==null)  menuForeground = reLoadImage("/gfx/menuscreen_text.png");
            if (menuBackground==null)  menuBackground = reLoadImage("/gfx/menuscreen_bg.png");
            if (logo==null)  logo = reLoadImage("/gfx/menuscreen_logo.png");
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			g.drawImage(menuBackground,0,0,0);

			// joueur
			prelude_x++;
			int px = 0;
			int x = SCREENWIDTH/2+36;
            int y = 8;
            // Same 4x2 sheet of 34x42 running frames as the stage-clear screen.
            int n = prelude_x&7;
			int dy = (n>>2)*42;
			int dx = (n&3)*34;
			g.setClip(x,y,34,42);
			g.drawImage(playerAnim,x-dx,y-dy,0);
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
			g.drawImage(menuForeground,41,61,0);
			g.drawImage(logo,2,2,0);
			
			myfont.print(g,2,191,"OK");

			// menu selection
			if (menu_value==0) px=40;
			if (menu_value==1) px=40;
			if (menu_value==2) px=63;
			if (menu_value==3) px=55;
			if (menu_value==4) px=42;
			
			x = HALFSCREENWIDTH-px-12;
			y = 60+menu_value*25;
			// Arrow frames run 0,1,2,1; the left arrow reads the strip 75 px further on, three
			// frames later.
			n = (prelude_x&3);
            if (n==3) n=1;
            g.setClip(x,y,25,18);
			g.drawImage(arrow,x-75-n*25,y,0);
			if (menu_value<2) px-=2;
			x = HALFSCREENWIDTH+px-12;
			g.setClip(x,y,25,18);
			g.drawImage(arrow,x-n*25,y,0);
			g.setClip(0,0,SCREENWIDTH,SCREENHEIGHT);
		}
    }

    // ======================================================================================================
    //
    //                                     Level management
    //
    // ======================================================================================================
    public void loadLevel( int nr )
    {
        // Level numbers wrap every 50, and each file holds five levels: level 12 reads
        // levelmax3.txt, inner level 2.
        nr %= NOF_LEVELS;
        System.out.print("Chargement Level(0..):"+nr);
        
        int x, y;
        
		// Clear tableau
        for( y=0; y<PLAYGROUNDHEIGHT; ++y ) for( x=0; x<PLAYGROUNDWIDTH; ++x ) setBallCase(x,y,0);
        for( x=0; x<PLAYGROUNDWIDTH; ++x ) ingame_ball_on[x] = false ;
        x = 0 ;
        y = 0 ;
        
		// le fichier dans lequel lire (5 niveaux par fichier)
        int fileIndex = nr / 5;
        System.out.print(" levelmax"+(fileIndex+1)+".txt");

        // le niveau au sein du fichier .txt
        nr = nr % 5;
        
        System.out.println(" Inner level:"+nr+" (0-4)");
        
        byte[] bb = new byte[1];
		// ouvrir le fichier
		InputStream is = getClass().getResourceAsStream("/level/levelmax"+(fileIndex+1)+".txt");
		try
		{
            // on cherche le bon niveau
            boolean done = false;
            // Levels in a file are separated by 'X', and inner level k starts after k of them are
            // skipped.
            if (nr==0) done=true;
            while (!done)
            {
                is.read(bb);
                if (bb[0]=='X')
                    if (--nr==0) done=true;
            }
            
            // on lit le niveau en entier
            is.read(bb);
            // Cells are read one digit per byte until the next 'X'. Line ends are skipped, so only
            // the count of digits decides the layout.
            while( bb[0]!=-1 && bb[0]!='X' )
            {
            	if (bb[0]=='\n' || bb[0]=='\r')
            	{
            		// on ignore les fins de ligne
            	}
            	else
	            {
	            	// mis a jour du tableau
                	byte bc = (byte) (bb[0]-'0');
					// Each digit is stored as a grid value (kind+1, 0 empty). Even rows take 9
					// digits and odd rows 8 before moving to the next row.
					setBallCase(x++,y,bc) ;
					if ((y/2)*2==y && x==PLAYGROUNDWIDTH)
					{
						x = 0;
						y++;
					}
					else if ((y/2)*2!=y && x==PLAYGROUNDWIDTH-1)
					{
						x = 0;
						y++;
					}
				}
				is.read(bb);
			}
        }
        catch (IOException e)
		{
			System.out.println("ERROR: chargement Level");
		}
		finally
		{
			// The stream is closed whether or not reading failed.
			try { is.close(); } catch (IOException e) {}
		}

        // - Reset les variables pour le niveau a joueur -
        ingame_level_completed = false ;
        // A loaded level starts with no concrete steps and a fresh timer; countBalls then marks
        // the kinds present and the completed flag.
        ingame_concrete_level = 0;
        ingame_time = 0 ;
        countBalls();
    }
    
    // ======================================================================================================
    //
    //								   startGame
    //
    // ======================================================================================================
    public void startGame()
    {
        // Slots 0..6 load ballon1.png to ballon7.png; slots 7 and 8 hold the two bonus strips.
        for (ballonIndex=0;ballonIndex<NORMALBALLS;ballonIndex++)
		{
			ballon[ballonIndex] = reLoadImage("/gfx/ballon"+(ballonIndex+1)+".png");
		}
		ballon[7] = reLoadImage("/gfx/bonus_color.png"); /* chgt couleur */
		ballon[8] = reLoadImage("/gfx/bonus_spark_01.png"); /* eclair */
		spark = reLoadImage("/gfx/bonus_spark_02.png"); /* eclair */
        life = reLoadImage("/gfx/lives.png"); /* vie supp */
		
        // background is kept when it is already loaded.
        if( background==null )
			background = reLoadImage("/gfx/bg_A_02.png");
        backgroundleft = reLoadImage("/gfx/bg_A_01.png");
        backgroundright = reLoadImage("/gfx/bg_A_03.png");
        backgroundpeople = reLoadImage("/gfx/bg_A_04.png");

        halfCircle = reLoadImage("/gfx/interface_cercle.png");
        nextBall = reLoadImage("/gfx/interface_next.png");
        cursor = reLoadImage("/gfx/interface_viseur.png");
        player = reLoadImage("/gfx/player.png");
        explosion = reLoadImage("/gfx/explode.png");
        scoreDigits = reLoadImage("/gfx/interface_score.png");
        
        System.gc();
        
        ingame_ball_rolling = false ;
            
        // 40/2-2 = 18, where circleX is 0, so the first aim is straight up.
        ingame_cursorpos = (NOFCURSORPOS)/2-2;
        ingame_concrete_level = 0;

        loadLevel(ingame_level);
        
        ingame_combo = 0;
        // The first call only fills ingame_next_ball from the level's kinds; the second moves that
        // ball into play and draws a new waiting one.
        newBall();
        newBall() ;

        // Effects left from a previous level or game are dropped.
        resetAnimations();
        player_anim = 0;
        ingame_time = 0;
    }

	/**
	 * Drops every game image reference before collecting, so menu screens can load theirs into the
	 * freed memory.
	 */
	public void stopGame()
	{
        for (int i=0;i<BALLS;i++)
			ballon[i] = null;
        spark = null;
        life = null;
        background = null;
        backgroundleft = null;
        backgroundright = null;
        backgroundpeople = null;
		
        halfCircle = null;
        nextBall = null;
        cursor = null;
        player = null;
        explosion = null;
        scoreDigits = null;
		
        System.gc();
	}
    /**
     * Advances the level, reloads the grid and picks the background by level mod 4 (bg_A to bg_D):
     * level 5 uses bg_B_02.png. The old image is released before the new one loads.
     */
    public void getNextLevel()
    {
        ++ingame_level;

        loadLevel(ingame_level);

        ingame_combo = 0;
        
        background=null;
        System.gc();
        background = reLoadImage(("/gfx/bg_"+(char)('A'+(ingame_level%4))+"_02.png"));

        newBall() ;
        newBall() ;


        resetAnimations();
        player_anim = 0;
    }
    
    // ======================================================================================================
    //
    //								   GESTION BALLUCHE
    //
    // ======================================================================================================
    public int xpixel(int x, int y)
    {
        // Centre x of a cell is 8 + 16x, plus 8 on odd rows: cell (2, 3) is at 48.
        int r = (BALLRADIUS+x*BALLSPACINGWIDTH);
        if( (y&1)==1 )
            r += 8 ;
        return r;
    }
    /**
     * Centre y is 8 + 13y, without the concrete offset.
     */
    public int ypixel(int x, int y)
    { return BALLRADIUS+y*BALLSPACINGHEIGHT; }

    /**
     * Offsets applied to a pixel before it is turned into a cell.
     */
    private static int MAGICX  = 0;
    private static int MAGICY  = -3;
    
    public int xcase(int xpix, int ypix)
    {
        // Inverse of xpixel and ypixel. The row is (y-3)/13, and odd rows remove their 8-px shift
        // before dividing by 16: pixel (40, 30) gives row 27/13 = 2, column 40/16 = 2.
        int x = xpix+MAGICX; 
        int y = ypix+MAGICY; 
        y/=BALLSPACINGHEIGHT;
        if( (y&1)==1 ) 
			x = (x-BALLRADIUS)/BALLSPACINGWIDTH;
        else
			x /= BALLSPACINGWIDTH;
        return x;
    }
    public int ycase(int xpix, int ypix)
    {
        int y = ypix+MAGICY; 
        y/=BALLSPACINGHEIGHT;
        return y;
    }

    public void setBallCase(int cx, int cy, int newball)
    {
        // Writes outside the grid, including the ninth cell that odd rows lack, are ignored.
        int d = (cy&1);
        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        {
        	// chaque balle retiree compte pour le combo
            if (newball==0 && ((playground[cx][cy]))>0) ingame_combo++;
            playground[cx][cy] = (byte) newball;
        }
    }
    /**
     * Returns 0 outside the grid, so out-of-range neighbours read as empty.
     */
    public byte getBallCase(int cx, int cy) // attention pas visible en dehors les impaires 
    {
        int d = (cy&1);
        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        { return (playground[cx][cy]); }
        else
        { return 0; }
    }
    public boolean inBallCase(int cx, int cy) // attention pas visible en dehors les impaires 
    {
        int d = (cy&1);
        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        { return true; }
        else
        { return false; }
    }

    public boolean touches(int x1, int y1, int x2, int y2)
    {
        // Centres closer than 16 px touch: (40, 34) and (52, 40) give 144+36 = 180 < 256.
        if ( ((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2)) < BALLDIAMETER2) 
			return true;
        return false;
    }

    // BONUS des Balles
    public void doBonusBallColorChanger(int cx, int cy)
    {
        // Clears every ball with the value at (cx, cy), then drops what lost support. An empty
        // cell or value 7 returns after the single explosion at the target.
        int color = getBallCase(cx,cy);
        addExplosion(xpixel(cx,cy),ypixel(cx,cy));
        if (color==7)  return;
        if (color==0)  return;

        int x,y;
        for (y=0; y<PLAYGROUNDHEIGHT; y++)
            for (x=0; x<PLAYGROUNDWIDTH ; x++)
				if ( getBallCase(x,y)==color )
                {
                    setBallCase(x,y,0);                    
                    addExplosion(xpixel(x,y),ypixel(x,y));
                }
		ballsFall();
    }
	
    public void doBonusBallFlash(int cx, int cy)
    {
		// One flash heads left and one heads right from the same cell.
		addFlash(cx,cy,-1);
		addFlash(cx,cy,1);
	}
	
    public void doNeighbourBall(int cx, int cy, int mycx, int mycy)
    {
        // b is the neighbour's kind. An empty cell gives -1, and it returns at once like every
        // plain kind.
        int b = getBallCase(cx,cy)-1;

        if (b<NORMALBALLS) return; // not bonus ball
        // A colour changer in the grid beside the landed ball clears every ball of the landed
        // value, then removes itself.
        if (b==7) 
        {
            doBonusBallColorChanger(mycx,mycy);
            setBallCase(cx,cy,0);
            addExplosion(xpixel(cx,cy),ypixel(cx,cy));
        }
		if (b==8)
		{
			// A flash ball in the grid fires from the row above its own cell.
			doBonusBallFlash(cx,cy-1);
		}
    }

    public boolean checkBall(int cx, int cy, int x, int y)
    {
        // Only an occupied cell whose centre is within 16 px stops the ball. The ball is then
        // placed in the cell its own pixel maps to, not in the touched one.
        if( getBallCase(cx,cy)>0 )
            if( touches(xpixel(cx, cy), ypixel(cx, cy), x, y) ) // contact avec la balle voisine
            {
                // Plain kinds are placed and matched; bonus kinds act on the touched cell and are
                // never placed.
                if (ingame_ball<NORMALBALLS) // Quelle balle envoyer ?
                {
                    setBallCase(xcase(x, y), ycase(x, y), ingame_ball+1);
                    eatBalls(xcase(x,y), ycase(x,y), (byte) (ingame_ball+1));
                }
                else
				{
                    if (ingame_ball==7)
					{
                        doBonusBallColorChanger(cx,cy);
					}
                    if (ingame_ball==8)
					{
						doBonusBallFlash(cx,cy);
                    }
				}
                // newBall resets position and velocity, which ends this shot.
                newBall();
                return true;
            }
        return false;
    }
    
    public void checkBallStops()
    {  
        // The ball's pixel position; cx and cy are the cell under it.
        int x = (ingame_fix_x>>FIXPOINT);
        int y = (ingame_fix_y>>FIXPOINT);

        int cx = xcase(x, y);
        int cy = ycase(x, y);
		// Below the top, the eight cells around (cx, cy) are tried in order and the || chain stops
		// at the first one that holds the ball. With no contact the method returns and the ball
		// flies on.
		int d  = (cy & 1);

        // At the top (y <= 8) the ball sticks in row 0 at its column, even with no neighbour.
        if( y<=BALLRADIUS )
        {
            if (ingame_ball<NORMALBALLS)
            {
                setBallCase(xcase(x, 0), ycase(x, 0), ingame_ball+1);
                eatBalls(xcase(x,y), ycase(x,y), (byte) (ingame_ball+1));
            }
            else
            {
                if (ingame_ball==7) 
                    doBonusBallColorChanger(cx,cy); 

                if (ingame_ball==8) 
                    doBonusBallFlash(cx,-1);
            }
            newBall();
        }
        else
        // Check hit any ball
        if( !(
            checkBall( cx-1, cy-1, x, y ) ||
            checkBall( cx+0, cy-1, x, y ) ||
            checkBall( cx+1, cy-1, x, y ) ||
            checkBall( cx-1, cy+0, x, y ) ||
            checkBall( cx+1, cy+0, x, y ) ||
            checkBall( cx-1, cy+1, x, y ) ||
            checkBall( cx+0, cy+1, x, y ) ||
            checkBall( cx+1, cy+1, x, y ) 
           ) )
            return;

        // DO BONUS from NEIGBOURS :
        d = ((cy&1)*2-1);
        // After a stop, d is +1 on odd rows and -1 on even rows, which names the two diagonal
        // neighbours in the hex layout; all six neighbours are checked for bonus balls.
        doNeighbourBall(cx+1, cy  , cx, cy );
        doNeighbourBall(cx-1, cy  , cx, cy );
        doNeighbourBall(cx  , cy+1, cx, cy );
        doNeighbourBall(cx  , cy-1, cx, cy );
        doNeighbourBall(cx+d, cy-1, cx, cy );
        doNeighbourBall(cx+d, cy+1, cx, cy );
    }

    public boolean loose()
    { // ligne number (PLAYGROUNDLOOSELEVEL-1) occupée ?
        // Checks row 11 - ingame_concrete_level: with 3 concrete steps, any ball in row 8 costs a
        // life.
        int a;
        for( a=0; a<PLAYGROUNDWIDTH; ++a )
			if( getBallCase( a,(PLAYGROUNDLOOSELEVEL-ingame_concrete_level)-1 ) > 0 )
			{
                return true;
			}
        return false;
    }

    public boolean win()
    {
        return false;
    }
    
    public void newBall()
    {
        // 200 tirages au hasard au maximum
        int  n = 200 ;
        ingame_ball_rolling = false ;
        boolean done = false;
        // The waiting ball goes into play, and a new waiting kind is drawn from those countBalls
        // marked present.
        ingame_ball = ingame_next_ball;
        while (!done)
        {
            // Math.abs of nextInt()%9 gives 0..8.
            ingame_next_ball = Math.abs(random.nextInt()%BALLS);
            done = ingame_ball_on[ingame_next_ball];
            -- n ;
            // After 200 misses, the highest marked kind among 1..7 is used, or 0 when none of them
            // is marked.
            if( n==0 )
            {
                ingame_next_ball = 0;
                if (ingame_ball_on[1]) ingame_next_ball = 1;
                if (ingame_ball_on[2]) ingame_next_ball = 2;
                if (ingame_ball_on[3]) ingame_next_ball = 3;
                if (ingame_ball_on[4]) ingame_next_ball = 4;
                if (ingame_ball_on[5]) ingame_next_ball = 5;
                if (ingame_ball_on[6]) ingame_next_ball = 6;
                if (ingame_ball_on[7]) ingame_next_ball = 7;
                done = true ;
            }
        }
        // A new ball starts at x = 72 px and y = 198 minus the arc image's height, lifted 16 px
        // per concrete step against the offset paint adds.
        ingame_fix_x = (SCREENWIDTH/2-BALLRADIUS*2)<<FIXPOINT;
        ingame_fix_y = ((SCREENHEIGHT-12-halfCircle.getHeight()+NEWBALLDELTAY-16+HALFCIRCLERADIUS)-ingame_concrete_level*16)<<FIXPOINT;
        ingame_ball_fix_dx = 0;
        ingame_ball_fix_dy = 0;
    }
    
    /**
     * Cell values are kind+1, indexed [x][y]; on odd rows x = 8 is outside the grid.
     */
    byte[][] playground = new byte[PLAYGROUNDWIDTH][PLAYGROUNDHEIGHT]; // 0 = case vide
	/**
	 * Scratch marks for eatBalls and ballsFall, each of which clears them before use.
	 */
	byte[][] countground = new byte[PLAYGROUNDWIDTH][PLAYGROUNDHEIGHT]; // 0 = case vide
    // Check pour compter les balles 
    public byte getCountCase(int cx, int cy) // attention pas visible en dehors les impaires 
    {
        // Cells outside the grid read as already marked, which stops both flood fills at the
        // borders.
        int d = (cy&1);
        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        { return (countground[cx][cy]); }
        else
        { return 1; } // exterieur DONE
    }
    public void setCountCase(int cx, int cy)
    {
        int d = (cy&1);
        if( cx>=0 && cx<PLAYGROUNDWIDTH-d && cy<PLAYGROUNDHEIGHT && cy>=0 )
        { countground[cx][cy] = 1; } // DONE
    }
    public void reSetCountCase(int cx, int cy)
    {
        // Clears all 9 columns, odd rows included.
        if( cx>=0 && cx<PLAYGROUNDWIDTH && cy<PLAYGROUNDHEIGHT && cy>=0 )
        { countground[cx][cy] = 0; }
    }
    
	/**
	 * Target value and a found-anything flag shared across countBallsRec's recursion.
	 */
	byte r_ball;
	boolean b_check_out;
    /**
     * Counts and marks the cells connected to (cx, cy) that hold r_ball. Neighbours are left,
     * right, up and down, plus the diagonal pair on the row's shifted side: cx+1 on odd rows, cx-1
     * on even rows.
     */
    public int countBallsRec(int cx, int cy) // attention pas visible en dehors les impaires 
    {
        int r=0;
        byte c = getCountCase(cx,cy);
        if (getBallCase(cx,cy) == r_ball && c==0) // case pas encore comptee et de la bonne couleur
        {
            r++;
            setCountCase(cx,cy); 
			b_check_out = true;
            r+=countBallsRec(cx-1,cy);
            r+=countBallsRec(cx+1,cy);
            r+=countBallsRec(cx,cy-1);
            r+=countBallsRec(cx,cy+1);
            if ((cy&1)==1)
            {
                r+=countBallsRec(cx+1,cy-1);
                r+=countBallsRec(cx+1,cy+1);
            }
            else
            {
                r+=countBallsRec(cx-1,cy-1);
                r+=countBallsRec(cx-1,cy+1);
            }
        }
        return r;
    }
    
    /**
     * Flood-fills from the placed ball. Three or more connected balls of its value are removed
     * with explosions; then unsupported balls fall, and if the fill found anything the present
     * kinds are recounted.
     */
    public void eatBalls(int cx,int cy,byte ball) // cx et cy sont les coordonnees de la balle envoyee
    {
		int x,y;
		b_check_out = false;
        for (y=0; y<PLAYGROUNDHEIGHT; y++)
            for (x=0; x<PLAYGROUNDWIDTH ; x++)
            { reSetCountCase(x,y); }

        r_ball = ball;
		int n;
		n=countBallsRec(cx,cy);
        if (n>2)
        { // On fait le vide si on a + de 2 balles de la meme couleur
            for (y=0; y<PLAYGROUNDHEIGHT; y++)
            {
                for (x=0; x<PLAYGROUNDWIDTH ; x++)
                {
                    // The scan covers all 9 columns. On odd rows, x = 8 reads as marked from
                    // getCountCase, so setBallCase ignores it and the column test below skips its
                    // explosion.
                    if (getCountCase(x,y)>0) 
                    {
                       	setBallCase(x,y,0);
                        if (x<PLAYGROUNDWIDTH-(y&1))
							addExplosion(xpixel(x,y),ypixel(x,y));
					}
                }
            }
        }
        // Runs even with no match, so every landing rechecks the grid for unsupported balls.
        ballsFall();
		if (b_check_out)
			countBalls();
    }
    
    // marque toutes les balles reliees a la premiere ligne
    // (les autres tombent)
    void fallingBallsRec(int cx, int cy)
    {
        // A marked or empty cell ends this branch; outside cells count as marked.
        if (getCountCase(cx,cy)>0) 
            return;
        if (getBallCase(cx,cy) == 0) // Si aucune balle dans la case
            return;

        setCountCase(cx,cy); 
        fallingBallsRec(cx-1,cy);
        fallingBallsRec(cx+1,cy);
        fallingBallsRec(cx,cy-1);
        fallingBallsRec(cx,cy+1);
        if ((cy&1)==1)
        {
            fallingBallsRec(cx+1,cy-1);
            fallingBallsRec(cx+1,cy+1);
        }
        else
        {
            fallingBallsRec(cx-1,cy-1);
            fallingBallsRec(cx-1,cy+1);
        }
    }

    /**
     * Marks everything connected to row 0, then turns each unmarked ball into a falling effect.
     * Each removal also feeds ingame_combo through setBallCase.
     */
    public void ballsFall()
    {
        // On re-init le tableau
        for (int y=0; y<PLAYGROUNDHEIGHT; y++) for (int x=0; x<PLAYGROUNDWIDTH ; x++) reSetCountCase(x,y); 
        
        // On demarre les 9 balles de la premiere ligne
        for( int x=0; x<PLAYGROUNDWIDTH; ++x )
            if (getBallCase(x,0)>0)
                fallingBallsRec(x,0);

        // Les balles non reliees a la premiere ligne tombent
        for (int y=0; y<PLAYGROUNDHEIGHT; ++y)
            for (int x=0; x < PLAYGROUNDWIDTH ; ++x)
				if (getCountCase(x,y)==0 && getBallCase(x,y)>0)
                {
                    addFallingBall(x,y,getBallCase(x,y));
                    setBallCase(x,y,0);
                }
    }

    // Comptage des couleurs presentes (pour le tirage de la balle suivante)
    public void countBalls()
    {
        // Rebuilds the kind table from every grid cell.
        for( int a=0; a<BALLS; a++ ) ingame_ball_on[a] = false;

        for (int y=0; y<PLAYGROUNDHEIGHT; y++)
            for (int x=0; x<PLAYGROUNDWIDTH; x++)
            {
                byte b = getBallCase(x,y);
                if (b>0 && b<=BALLS)
                    ingame_ball_on[b-1]=true;
            }

        // Completion is decided before kind 6 is cleared from the table, so a grid holding only
        // kind 6 still counts as unfinished, although newBall never draws kind 6.
        ingame_level_completed = true;
        for( int a=0; a<BALLS; a++ ) if( ingame_ball_on[a] ) ingame_level_completed = false;
        ingame_ball_on[6] = false;
    }

	// Majic combo	
    public void addCombo(int niv)
    {
        int i;
        // Takes the first free slot; with the pool full, the banner is dropped.
        for( i=0; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0; i++ ) {}
        if (i>=MAXNOFFALLINGTHINGS) return;

        if (fallingBalls_what[i]==0)
        {
            // Stored as 300+niv and shown as niv+1. The banner starts at -7 px, falls at 4 px per
            // tick plus 1/32 px more each tick, and is printed no higher than y = 65.
            fallingBalls_what[i] = 300+niv;
            fallingBalls_x[i] = 53;
            fallingBalls_y[i] = -(2*112);
            fallingBalls_dy[i] = (4<<FIXPOINT);
            ++nofFallingBalls;
        }
    }
    
    public void addFlash(int x, int y, int xdir)
    {
        int i;
        // On cherche une case libre
        for( i=0; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0; i++ ) {}
        if (i>=MAXNOFFALLINGTHINGS) return;

        if (fallingBalls_what[i]==0)
        {
            fallingBalls_what[i] = 200;
            // Starts 14 px below the cell centre and moves 5 px per tick in the direction xdir.
            fallingBalls_x[i] = (xpixel(x,y)<<FIXPOINT);
            fallingBalls_y[i] = ((ypixel(x,y)+14)<<FIXPOINT);
            fallingBalls_dx[i] = (5*xdir<<FIXPOINT);
            ++nofFallingBalls;
        }
    }
    
    public void addExplosion(int x, int y)
    {
        int i;
        // On cherche une case libre
        for( i=0; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0; i++ ) {}
        if (i>=MAXNOFFALLINGTHINGS) return;
        
        if (fallingBalls_what[i]==0)
        {
            // Explosion counters run 100..109; animate shows frame (what-100)/2, so each of the
            // five frames lasts two ticks.
            fallingBalls_what[i] = 100;
            // Plain pixel coordinates, 3 px above the cell centre.
            fallingBalls_x[i] = x;
            fallingBalls_y[i] = y-3;
            nofFallingBalls++;
        }
    }
    
    public void addFallingBall(int x, int y, int ball)
    {
        int i;
        // On cherche une case pour la balle qui tombe
        for( i=0; i<MAXNOFFALLINGTHINGS && fallingBalls_what[i]>0; i++ ) {}
        if (i>=MAXNOFFALLINGTHINGS) return;
        
        if (fallingBalls_what[i]==0)
        {
            // The slot keeps the grid value (kind+1) and starts at the cell centre in 1/32 px.
            fallingBalls_what[i] = ball;
            fallingBalls_x[i] = xpixel(x,y)<<FIXPOINT;
            fallingBalls_y[i] = ypixel(x,y)<<FIXPOINT;
            // A 1-px-per-tick upward kick, then FALLINGBALLSDY of gravity each tick. Balls right
            // of the screen centre drift right 2 px per tick; the rest drift left.
            fallingBalls_dy[i] = -32;
            if (xpixel(x,y)>HALFSCREENWIDTH)
               fallingBalls_dx[i] = 2<<FIXPOINT ; 
            else        
               fallingBalls_dx[i] = -2<<FIXPOINT ; 
            ++nofFallingBalls;
        }
    }

    // **********************************************************************************
    // 
    //                                    Draw Explosions & FallingBalls  & Combo & Bonus
    // 
    // **********************************************************************************
    public void animate(Graphics g)
    {
        // Draws and advances pool slots in index order; the concrete offset applies to explosions,
        // falling balls and flashes.
        int i = 0;
        int n = 0; // gestion nbr animations
        int concreteY = ingame_concrete_level*16;
        // With no occupied slot, the skip loop below would never stop, so this guard is required.
        if (nofFallingBalls==0) return;
        
        // flag pour la mise à jour des balles
        boolean checkBallsFall = false;
        boolean done = false;
        while( !done )
        {
        	// on saute les cases libres
            while( fallingBalls_what[i]==0 )
            {
                ++i ;
                // The scan wraps past the end of the pool.
                if (i==MAXNOFFALLINGTHINGS) i=0;
            }

            ///// DRAW COMBO
            if( fallingBalls_what[i]>=300 && fallingBalls_what[i]<300+40 )
            {
            	// A banner stored as 300+niv shows niv+1.
            	int p = fallingBalls_what[i]-(300-1);
               	String s = "Combo "+p;
            	int y = fallingBalls_y[i]>>FIXPOINT;
            	if (y<(80-15)) y = 80-15;
            	myfont.print(g,fallingBalls_x[i],y,s);
            	fallingBalls_y[i]+=fallingBalls_dy[i];
            	fallingBalls_dy[i]++;
            	if ((fallingBalls_y[i]>>FIXPOINT)>SCREENHEIGHT)
                {
                    fallingBalls_what[i] = 0;
                    nofFallingBalls--;
                }
            	
            }
            ///// DRAW EXPLOSION
            else
            if( fallingBalls_what[i]>=100 && fallingBalls_what[i]<200 )
            {
                g.setClip(fallingBalls_x[i],fallingBalls_y[i]+concreteY,EXPLOSIONPARTWIDTH,EXPLOSIONHEIGHT);
                // Frame (what-100)/2 of the strip is shown by shifting it left under a 32-px clip;
                // the slot frees itself when the counter reaches 110.
                g.drawImage(explosion,fallingBalls_x[i]-(((fallingBalls_what[i]-100)/2)*EXPLOSIONPARTWIDTH),fallingBalls_y[i]+concreteY,0);

                if( ++fallingBalls_what[i]==(100+(10)) )
                {
                    fallingBalls_what[i] = 0;
                    --nofFallingBalls;                    
                }
            }
            ///// DRAW FALLING BALL
            else
			if( fallingBalls_what[i]<100 )
            {
                // A falling ball is drawn, then moved by its velocity, and freed once y passes 208
                // px.
                g.setClip(fallingBalls_x[i]>>FIXPOINT,(fallingBalls_y[i]>>FIXPOINT)+concreteY,8,8);
                // Quelle boule afficher ?
                drawBall(fallingBalls_x[i]>>FIXPOINT,(fallingBalls_y[i]>>FIXPOINT)+concreteY,fallingBalls_what[i]-1);
                fallingBalls_x[i] += fallingBalls_dx[i];
                fallingBalls_y[i] += fallingBalls_dy[i] ;
                fallingBalls_dy[i] += FALLINGBALLSDY;
                if ((fallingBalls_y[i]>>FIXPOINT)>SCREENHEIGHT)
                {
                    fallingBalls_what[i] = 0;
                    --nofFallingBalls;
                }
            }
            ///// DRAW FLASH
			else
			{
                g.setClip(fallingBalls_x[i]>>FIXPOINT,(fallingBalls_y[i]>>FIXPOINT)+concreteY,FLASHWIDTH,FLASHHEIGHT);
        		// A flash heading left is drawn to the left of its point.
        		if (fallingBalls_dx[i]<0)
					g.drawImage(spark,(fallingBalls_x[i]>>FIXPOINT)-FLASHWIDTH,(fallingBalls_y[i]>>FIXPOINT)+concreteY,0);
				else
                    g.drawImage(spark,(fallingBalls_x[i]>>FIXPOINT),(fallingBalls_y[i]>>FIXPOINT)+concreteY,0);
                fallingBalls_x[i] += fallingBalls_dx[i];            
                // Quelle est la ligne et la col dans la grille ???
                int x = fallingBalls_x[i]>>FIXPOINT;
                int y = fallingBalls_y[i]>>FIXPOINT;
                int cx = xcase(x, y);
                int cy = ycase(x, y);
                // l'eclair est sorti de l'ecran
                if (x<-8||x>SCREENWIDTH) 
               	{
                	fallingBalls_what[i] = 0;
                	--nofFallingBalls;
                }

                // Si l'eclair touche une balle on l'explose
                if (getBallCase(cx,cy)>0)
                {
                    // Each ball the flash passes over explodes and is cleared. The flash keeps
                    // going, and support is rechecked once after the loop.
                    addExplosion(x,y);
                    setBallCase(cx,cy,0);
                    checkBallsFall = true;
                }
			}
            i++;
            n++;
            // Stops after visiting as many slots as the current count.
            if( n>=nofFallingBalls )
                done = true;
        }

        // A single ballsFall covers every cell that flashes cleared in this pass.
        if (checkBallsFall) ballsFall();
    }

    public void resetAnimations()
    {
        // Frees every slot and zeroes the count that animate relies on.
        for( int i=0; i<MAXNOFFALLINGTHINGS; i++ )
            fallingBalls_what[i] = 0;
        nofFallingBalls = 0;
    }

    // **********************************************************************************
    // 
    //                                   I/O
    // 
    // **********************************************************************************
    public void sleep( int time )
    {
        try
        { Thread.sleep( time ); }
        catch( InterruptedException e )
        { }
    }

    /**
     * Logs the name and returns null when loading fails.
     */
    Image reLoadImage(String name)
    {
        Image im = null;
        try
        {
            im = Image.createImage(name);
            System.out.println("LOAD img["+name+"] mem free(after):"+Runtime.getRuntime().freeMemory());
        }
        catch( Exception ioe )
        {
            System.out.println("ERROR: reLoadImage(): chargement des Images ("+name+")");
            ioe.printStackTrace();
        }
        return im;
    }

    /**
     * Draws only when the image is present, otherwise logs the position.
     */
    void drawImage(Graphics g, Image im, int x, int y)
    {
        if (im!=null)
            g.drawImage(im,x,y,0);
        else
            System.out.println("IMAGE == NULL    at (x,y)="+x+" "+y);
    }

	/**
	 * Codes arrive already remapped: directions as Canvas constants, special keys as 20..23. Keys
	 * 2, 5 and 8 raise both fire and select; Up raises fire and up, so in the main menu Up moves
	 * the highlight back.
	 */
	public void handleKeyPressed(int keyCode) 
	{
		System.out.println(""+keyCode);
		
		if (keyCode == Canvas.UP)
        {
            key_fire = true;
            
            key_fire_down = true;
			key_up=true;
        }
        if (keyCode==Canvas.KEY_NUM2||keyCode==Canvas.KEY_NUM5||keyCode==Canvas.KEY_NUM8)
        {
			key_fire = true;
		}
        if (keyCode==Canvas.KEY_NUM1||keyCode==Canvas.KEY_NUM2||keyCode==Canvas.KEY_NUM3)
        {
			key_up=true;
		}
        if (keyCode == Canvas.DOWN)
        {
            key_down = true;
            
            key_down_down = true;
        }
        if (keyCode == Canvas.LEFT||keyCode==Canvas.KEY_NUM1||
								   keyCode==Canvas.KEY_NUM4||
								   keyCode==Canvas.KEY_NUM7)
        {
            key_left = true;
            key_left_down = true;
        }
        if (keyCode == Canvas.RIGHT||keyCode==Canvas.KEY_NUM3||
								     keyCode==Canvas.KEY_NUM6||
								     keyCode==Canvas.KEY_NUM9)
        {
            key_right = true;
            key_right_down = true;
        }
		// HABITUELLEMENT LE MENU DANS LES MENUS SE SITUE EN DESSOUS
        if (keyCode == 20||keyCode == 21) key_menu_left = true; // MENU 
        // Code 22 pauses during play and resumes from pause.
        if (keyCode == 22) key_menu_right = true; // BACK
		// KEY5 = SELECT
        if (keyCode == Canvas.KEY_NUM2||keyCode == Canvas.KEY_NUM5||keyCode == Canvas.KEY_NUM8||
			keyCode == 20||keyCode == 21)
        	key_numeric_5 = true; 
    }
    /**
     * Platform callback; every key goes through remapKey first.
     */
    protected void keyPressed(int keyCode)
    {
        handleKeyPressed(remapKey(keyCode));
    }

    /**
     * Release mirrors press, except that the left and right down latches stay set until their
     * reader clears them.
     */
    public void handleKeyReleased(int keyCode)
    {
		if (keyCode==Canvas.KEY_NUM1||keyCode==Canvas.KEY_NUM2||keyCode==Canvas.KEY_NUM3)
			key_up=false;
        if (keyCode == Canvas.UP)
        {
            key_fire = false;
            key_fire_down = false;
        }
        if (keyCode==Canvas.KEY_NUM2||keyCode==Canvas.KEY_NUM5||keyCode==Canvas.KEY_NUM8)
        {
			key_fire = false;
		}
        if( keyCode == Canvas.DOWN )
            key_down = false;
        if (keyCode == Canvas.LEFT||keyCode==Canvas.KEY_NUM1||
								   keyCode==Canvas.KEY_NUM4||
								   keyCode==Canvas.KEY_NUM7)
        {
            key_left = false;
        }
        if (keyCode == Canvas.RIGHT||keyCode==Canvas.KEY_NUM3||
								     keyCode==Canvas.KEY_NUM6||
								     keyCode==Canvas.KEY_NUM9)
        {
            key_right = false;
        }
        if (keyCode == 20||keyCode == 21) key_menu_left = false; // MENU
        if (keyCode == 22) key_menu_right = false; // BACK
		// KEY5 = SELECT
        if (keyCode == Canvas.KEY_NUM2||keyCode == Canvas.KEY_NUM5||keyCode == Canvas.KEY_NUM8||
			keyCode == 20||keyCode == 21)
        	key_numeric_5 = false; 
    }

    protected void keyReleased(int keyCode)
    {
        handleKeyReleased(remapKey(keyCode));
    }

    // touches du telephone -> directions Canvas, touches speciales -> 20..23
    protected int remapKey(int keyCode)
    {
        // Codes -1..-4 become Canvas.UP, DOWN, LEFT and RIGHT, and -5..-8 become 20..23; any other
        // code passes through unchanged.
        switch( keyCode )
        {
            case -1:
                return Canvas.UP;
            case -2:
                return Canvas.DOWN;
            case -3:
                return Canvas.LEFT;
            case -4:
                return Canvas.RIGHT;
            case -5:
                return 20;
            case -6:
                return 21;
            case -7:
                return 22;
            case -8:
                return 23;
            default:
                return keyCode;
        }
    }
}
