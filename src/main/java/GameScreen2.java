/*
 * Runs the game loop on its own thread over a full-screen GameCanvas. Each tick pauses the
 * controller while the canvas is hidden; mainControler then applies the difficulty keys and runs
 * Main.controller.update, after which the loop sleeps frameDelay milliseconds and flushes the
 * canvas. keyPressed latches the last key in a static field, which the static key checks read
 * during the next update. Errors are kept in static strings instead of being thrown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen2 extends GameCanvas implements Runnable { public Graphics activeGraphics;

    /**
     * The keyBit constants are distinct single bits from 1 to 2048, so any of them can be combined
     * in one mask.
     */
    public static int         keyNull                = 0,
                            keySoftLeft            = 0,
                            keySoftRight           = -133,
                            keyFire              = -135,

                            keyBitOne              = 1 << 0,
							keyBitTwo = 1 << 1,
							keyBitThirtyTwo = 1 << 5,
							keyBitFour = 1 << 2,
							keyBitEight = 1 << 3,
							keyBitSixtyFour = 1 << 6,
							keyBitOneTwentyEight = 1 << 7,
							keyBit256 = 1 << 8,
							keyBit512 = 1 << 9,
							keyBit1024 = 1 << 10,
							keyBit2048 = 1 << 11,
							keyBitSixteen = 1 << 4;
							
private MIDlet      midLet;
    private int                 screenMode;         
    private Image               backBuffer;
    public Graphics          	backGraphics;
    private volatile Thread     gamethread;
    public static int         frameDelay          = 10;
private String                  onDrawText=null;
private String                  onDrawMore=null;
    public boolean              hideNotify          =   false;
    public boolean              shown               =   false;
    
    public static boolean       run                 =   true;
    
	public static String 		onRunError			="";
	public static String 		paintError			="";
	public static String 		paintTrace			="";

	/**
	 * Set on the event thread and reset after each update, so a press is seen by the next update
	 * only, and a later press before then replaces it.
	 */
	public static int           keyPressedInt=-100; //-100 for none 
	public GameScreen2(MIDlet p,int mode,boolean debug) {
		// false keeps key events flowing to keyPressed.
		super(false);
			  
		midLet = p;
		screenMode = mode;
		
		if(debug){
		   	backBuffer = Image.createImage(176, 204);
				backGraphics = backBuffer.getGraphics();
		}
		
		setFullScreenMode(true);
    }
	
 	public synchronized void start(){
		gamethread = new Thread(this);
		gamethread.start();
    }
    
    /**
     * Nulling gamethread makes the loop's identity check fail, so the thread exits after its
     * current tick.
     */
    public synchronized void stop() {
		run = false;
		gamethread = null;
    }
    
	public void showNotify() {
		shown = true;
	}
	
	public void hideNotify() {
		hideNotify = true;
		shown = false;
	}
	
	public void resumeApp(){
		Main.controller.setPaused(false);
	}
	
	public void pauseApp(){
		Main.controller.setPaused(true);
	}

    public void refreshScreen(){
		try{
			flushGraphics();
		} catch(Exception e){ 
		}
    }

	public void run() {
		Thread mythread = Thread.currentThread();
        try {
          while (( mythread == gamethread )) {
		    try {     
			
			    // While hidden, the controller stays paused and the loop polls every 10 ms until
			    // showNotify runs or stop is called.
			    if(hideNotify ){
                    pauseApp();
					while(!shown && mythread == gamethread)
						Thread.sleep(10);
						
					hideNotify = false;
					shown = false;
                    resumeApp();
                }
               mainControler(getGraphics());
			   try{
				 Thread.sleep(frameDelay);
			   } catch(Exception e1){}
			   
    		   refreshScreen();
            
           } catch (Exception e) {
		    	// A failed tick is recorded and the loop goes on to the next one.
		    	onRunError="r_"+e.toString();
           }
           
          }
		
       } catch(Throwable e){return;}
		
    }
   
    public void mainControler(Graphics g){
		try{
			onDrawText=null;
			onDrawMore=null;
			
			// draw into the back buffer when one was created
			if(backBuffer==null)activeGraphics=g;else activeGraphics=backGraphics;
			
			// From here, difficulty never drops below 0 and has no upper bound.
			if(isKeyDecrease()&&GameScreen.difficulty>0)
				GameScreen.difficulty--;
			else if(isKeyIncrease())GameScreen.difficulty++;
			
			Main.controller.update();
			
			// Cleared after update so that one press acts only once.
			keyPressedInt=-100;
			if(backBuffer!=null)g.drawImage(backBuffer,0,0,0);
			
		}catch(Exception e){
			paintError="p_"+e.toString();
		}  
    } 

	/**
	 * Both signs are accepted because keyPressed negates only the codes 1, 2, 5, 6 and 20.
	 */
	public static boolean isRightSoftKey(){
		return keyPressedInt==-22||keyPressedInt==22;
	}

	public static boolean isSelectOrRightSoftKey(){
		return keyPressedInt==KEY_NUM5||keyPressedInt==-20||keyPressedInt==-22||keyPressedInt==22;
	}
	
	public static boolean isLeftSoftKey(){
		return keyPressedInt==-21||keyPressedInt==21;
	}
	
	public static boolean isSelectOrLeftSoftKey(){
		return keyPressedInt==KEY_NUM5||keyPressedInt==-20||keyPressedInt==-21||keyPressedInt==21;
	}

	public static boolean isKeyIncrease(){
		return keyPressedInt==KEY_NUM8||keyPressedInt==-6;
	}

	public static boolean isKeyDecrease(){
		return keyPressedInt==KEY_NUM2||keyPressedInt==-1;
	}
public void keyPressed(int kc) {
		try{
			
		  // The positive codes 1, 2, 5, 6 and 20 become negative, so 6 becomes -6 and matches
		  // isKeyIncrease.
		  if ( kc == 1) {
			kc = - 1;
		  } else if( kc == 6) {
			kc = - 6; 
		  } else if(kc == 2) {
			  
			  kc=-2;
		  
		  } else if (kc == 5) {
          kc = -5;
		  } else if (kc == 20) {
          kc = -20;
		  }
		
		  keyPressedInt = kc;

		  // handle key
		  if(Main.menuEnabled){
			  
			  // Star cycles menuIndex through 0 to 5, going from -1 to 0 on the first press; pound
			  // sets it back to -1.
			  if(kc==KEY_STAR){
			   menuIndex++;
			   if(menuIndex>=6){
				menuIndex=0;
			   }
			  }
              
			  if(kc==KEY_POUND){
			   menuIndex=-1;
			  }
		  }		  
        } catch(Exception e){}
		
	} 
	
	public void keyReleased(int kc) {
	} 
	
	public static int menuIndex=-1;


public static long startTimeMillis=System.currentTimeMillis();
public static long lastTimeMillis=System.currentTimeMillis();


    
}
