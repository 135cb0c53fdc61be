/*
 * Loads and caches the game's resources from the application jar. Sprite images go into a shared
 * static array, and per-level platform, bomb and enemy tables come from one packed level file.
 * Text and raw byte resources are also loaded here. The three level getters all go through
 * loadLevel, which keeps only one stored level in the static arrays at a time, so an array
 * returned earlier is replaced rather than updated when another level loads. init must run before
 * any getImage call.
 */
package melteren;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader {
	public static int FRAMERATE=MelteRenScreen.FRAMERATE;	
	public static final int BOMB=0;
	public static final int ENEMYROBOT=1;
	public static final int ENEMYBIRD=2;
	public static final int ENEMYUFO=3;
	public static final int ENEMYAPPEAR=4;
	public static final int ENEMYBALL1=5;
	public static final int ENEMYBALL2=6;
	public static final int ENEMYHAT=7;
	public static final int ENEMYANTENNA=8;
	public static final int PLAYER=9;
	public static final int SCORES=10;
	public static final int SMILEY=11;
	public static final int STATUS=12;
	public static final int EXTRAS=13;	
	public static final int LOGO=14;
	public static final int EEMO=15;
	public static final int ELITE=16;
	

	/**
	 * Maps each of the 64 playable level numbers to one of the 21 level blocks stored in the level
	 * file; entries repeat, so several level numbers reuse the same layout.
	 */
	private static final int[] levelmap={
		0,  1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 6,
		3, 12, 14, 17,  7, 16, 10,  9,  5,  2, 13, 15,  9, 8, 11, 16,  5,  4,  7, 17, 6,  3,  9, 2, 12,  8, 18, 19, 10, 15, 20,
		13,  4,  0, 16,  5,  7,  9, 17,  6,  3,  2
	};

	public static Image[] images;
	private static byte[][] pfdata;
	private static byte[][] bombdata;
	private static short[][] enemydata;
	/**
	 * Index of the stored level whose data the three arrays hold; -1 means nothing is loaded yet,
	 * so the first getter call always reads the file.
	 */
	private static int levelLoaded=-1;

	public static final byte HORIZONTAL=1;
	public static final byte HORIZONTAL_BIG=2;
	public static final byte VERTICAL_TN=3;
	public static final byte VERTICAL_TL=4;
	public static final byte VERTICAL_TR=5;
	public static final byte VERTICAL_TB=6;
	public static final byte VERTICAL_BN=10;
	public static final byte VERTICAL_BL=20;
	public static final byte VERTICAL_BR=30;
	public static final byte VERTICAL_BB=40;		

	public static Image getImage(int which) {
		return images[which];
	}

    /**
     * Fills the images in the slot order given by the constants above; one failed load jumps to
     * the catch and leaves that slot and every later slot null.
     */
    public static void init()
    {
    	try {
			images=new Image[17];
			images[BOMB]=Image.createImage("/v600/bomb.png");
			images[ENEMYROBOT]=Image.createImage("/v600/EnemyRobot.png");
			images[ENEMYBIRD]=Image.createImage("/v600/EnemyBird.png");
			images[ENEMYUFO]=Image.createImage("/v600/EnemyUfo.png");
			images[ENEMYAPPEAR]=Image.createImage("/v600/EnemyAppear.png");
			images[ENEMYBALL1]=Image.createImage("/v600/EnemyBall1.png");
			images[ENEMYBALL2]=Image.createImage("/v600/EnemyBall2.png");
			images[ENEMYHAT]=Image.createImage("/v600/EnemyHat.png");
			images[ENEMYANTENNA]=Image.createImage("/v600/EnemyAntenna.png");			
			images[PLAYER]=Image.createImage("/v600/jack.png");
			images[SCORES]=Image.createImage("/v600/scores.png");
			images[SMILEY]=Image.createImage("/v600/smiley.png"); 
			images[STATUS]=Image.createImage("/v600/status.png");
			images[EXTRAS]=Image.createImage("/v600/extras.png");
			images[LOGO]=Image.createImage("/v600/logo.png");
			images[EEMO]=Image.createImage("/v600/eemo.png");
			images[ELITE]=Image.createImage("/v600/elite.png");						
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static byte[][] getPlatformData(int level) {
    	// Levels above 63 step back by 32 until they fit the table, so 64 plays as 32 and 100 as
    	// 36.
    	while (level>63)
    		level-=32;
    	// Reloads only when the mapped level differs, so fetching platforms, bombs and enemies for
    	// one level reads the file once.
    	if (levelLoaded!=levelmap[level])
    		loadLevel(levelmap[level]);
    	return pfdata; 
    }
    
    public static byte[][] getBombData(int level) {
    	while (level>63)
    		level-=32;
    	if (levelLoaded!=levelmap[level])
    		loadLevel(levelmap[level]);
    	return bombdata; 
    }      
    
    public static short[][] getEnemyData(int level) {
    	while (level>63)
    		level-=32;    	
    	if (levelLoaded!=levelmap[level])
    		loadLevel(levelmap[level]);
    	return enemydata; 
    }        
    
    private final static void loadLevel(int level) {
    	try {
            if (levelLoaded==level)return;
            // Dropping the old arrays before the gc call lets their memory be reclaimed before the
            // new level is allocated.
            pfdata=null;
            bombdata=null;
            enemydata=null;
        	System.gc();
        	DataInputStream dis=new DataInputStream(MelteRenScreen.parent.getClass().getResourceAsStream("/levels.dat"));
			// header: one offset per level, followed by the level blocks
			int position=0;
			// The header holds 21 ints and all are read, so the stream sits just past the header
			// when the kept offset is skipped; offsets therefore count from the end of the header.
			for(int i=0;i<21;i++) {
				if (i==level)
					position=dis.readInt();
				else
					dis.readInt();
			}
			dis.skip(position);
			// Each platform entry is 4 bytes, preceded by a one-byte count; bombs follow as 2-byte
			// entries with their own count.
			pfdata=new byte[dis.readByte()][4];
			for(int i=0;i<pfdata.length;i++){
				pfdata[i][0]=dis.readByte();
				pfdata[i][1]=dis.readByte();				
				pfdata[i][2]=dis.readByte();
				pfdata[i][3]=dis.readByte();
			}
			bombdata=new byte[dis.readByte()][2];
			for(int i=0;i<bombdata.length;i++){
				bombdata[i][0]=dis.readByte();
				bombdata[i][1]=dis.readByte();				
			}
			enemydata=new short[dis.readByte()][];
			for(int i=0;i<enemydata.length;i++){
				// Enemy records vary in length: type 1 carries six more shorts and any other type
				// two more, with the type itself stored as element 0.
				short type=dis.readShort();
				if (type==1) {
					enemydata[i]=new short[7];
					enemydata[i][0]=type;
				} else {
					enemydata[i]=new short[3];
					enemydata[i][0]=type;
				}
				for(int a=1;a<enemydata[i].length;a++) {
					enemydata[i][a]=dis.readShort();
				}
			}
			dis.close();
            // Set only after a full read; if reading throws, the stack trace is printed,
            // levelLoaded keeps its old value, and the arrays may stay null or partly filled.
            levelLoaded=level;
            dis=null;
        	System.gc();            
		} catch (Exception e) {
			e.printStackTrace();
		}		
    }
    
    public final static String[] loadText(String resource) {
		try {
	    	DataInputStream dis=new DataInputStream(MelteRenScreen.parent.getClass().getResourceAsStream(resource));
	    	byte[] data=new byte[1024];
	    	// The whole resource is taken from a single read into a 1024-byte buffer.
	    	int size=dis.read(data);
	    	dis.close();
	    	dis=null;
	    	int c=0;
	    	// Lines are counted by newline bytes, so any text after the last newline is not
	    	// returned.
	    	for(int i=0;i<size;i++)
	    		if (data[i]=='\n') c++;
	    	String[] lines=new String[c];
	    	int line=0;
	    	c=0;
	    	for(int i=0;i<size;i++) {
	    		if (data[i]=='\n') {
	    			lines[line]=new String(data,c,i-c);
	    			// This placeholder line is replaced by a line built from the MIDlet-Version
	    			// application property.
	    			if (lines[line].equals("00[VER]"))
	    				lines[line]="11Version: "+MelteRenScreen.parent.getAppProperty("MIDlet-Version");
	    			line++;
	    			c=i+1;
	    		}
	    	}
	    	data=null;
        	System.gc();	    	
	    	return lines;	    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;   	
    }
    
    public final static byte[] loadData(String resource,int size) {
		try {
	    	DataInputStream dis=new DataInputStream(MelteRenScreen.parent.getClass().getResourceAsStream(resource));
	    	byte[] data=new byte[size];
	    	int k=0;
	    	// Reads repeatedly until exactly size bytes are in the buffer, since one read may
	    	// return fewer.
	    	while((k+=dis.read(data,k,size-k))!=size) {}
	    	dis.close();
	    	dis=null;
	    	return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;   	
    }    
    
}
