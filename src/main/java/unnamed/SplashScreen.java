/*
 * Startup screen that shows a logo, then the splash image with a progress bar while game assets
 * load, then the main menu panel. startLoading makes it the active screen and runs run on a
 * low-priority thread. paint picks what to draw from the showLogo and showProgress flags that run
 * advances. After loading, run reads saved options from the record store, then starts the game
 * thread and the menu music.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SplashScreen
    extends BaseScreen
    implements Runnable
{
	public SplashScreen(MIDlet midlet)
	{
		// The sound flag is on only while the menu panel is built.
		OptionItem.soundFlag = true;
		panel = new Commands((byte)2, true);
		OptionItem.soundFlag = false;
		splashX = 120;
		showLogo = true;
		showProgress = false;
		
		showCredits = true;
		CityCanvas.screenWidth = 240;
		CityCanvas.gridOffset = 300;
		logo = GameCanvas.loadImage("/icons/impossible.png");
	}
	public final void onKeyPressed(int keyCode)
	{
		// Keys go to the global panel while it is visible, otherwise to this screen's menu.
		if(GameCanvas.panel.visible){
			GameCanvas.panel.handleInput(CityCanvas.keyToAction(keyCode));
		}else{
			panel.handleInput(CityCanvas.keyToAction(keyCode));
		}
		System.gc();
	}
	public final void paint()
	{
		if(showLogo)
		{
			BaseScreen.graphics.setColor(0xffffff);
			BaseScreen.graphics.fillRect(0, 0, 240, 300);
			BaseScreen.graphics.drawImage(logo, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
			BaseScreen.graphics.setColor(0xFA761C);
			if(showCredits){
				BaseScreen.graphics.drawString("games.studio.example", 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
			}
			return;
		}
		
		BaseScreen.graphics.setColor(0x000000);
		BaseScreen.graphics.fillRect(0, 0, 240, 300);
		BaseScreen.graphics.drawImage(splash, splashX, 0, Graphics.HCENTER | Graphics.TOP);
		if(showProgress){
			BaseScreen.graphics.setColor(0xFA761C);
			// The bar is 100 pixels wide and centred on splashX, so progress maps straight to
			// pixels: at 50 it fills x 70 to 120.
			BaseScreen.graphics.fillRect(splashX - 50, 270, progress, 10);
			BaseScreen.graphics.setColor(0x6c6c6c);
			BaseScreen.graphics.drawRect(splashX - 50, 270, 100, 10);
		}else{
			panel.draw(BaseScreen.graphics);
    		if(GameCanvas.panel.visible) {
    			GameCanvas.panel.draw(BaseScreen.graphics);
    		}
		}
	}
	/**
	 * serviceRepaints blocks until the paint finishes, so each progress step is drawn before the
	 * next slow load begins.
	 */
	private static void repaintNow(){
		GameCanvas.instance.repaint();
		GameCanvas.instance.serviceRepaints();
	}

	public final void update(){
		panel.tick();
	}
	public final void run()
	{
		GameCanvas.totalImageBytes = 0;
		try{
			repaintNow();
			Thread.sleep(2000);
			repaintNow();
			splash = GameCanvas.loadImage("/icons/splash.png");
			System.gc();
			Thread.sleep(2000);
		}catch(Exception e){
		}
		showLogo = false;
		showProgress = true;
		logo = null;
		Building.loadIcons();
		progress = 25;
		repaintNow();
		Car.loadImage();
		TrainStation.loadTrainIcon();
		progress = 50;
		repaintNow();
		Cell.loadTiles();
		progress = 80;
		
		repaintNow();
		Campaign.loadCampaigns();
		progress = 100;
		repaintNow();
		System.out.println("Load vege");
		RecordStore recordstore = null; //load core options
		try
        {
            // Opening with create set to false throws when no save exists, which lands in the
            // outer handler: sound on and load option off.
            recordstore = RecordStore.openRecordStore("saveStorage", false);
		    try
		    {
		    	// Loading is offered only with exactly two records; record 1 holds the highest
		    	// completed level in byte 0 and the sound setting in byte 1.
		    	OptionItem.loadOption.enabled = recordstore.getNumRecords() == 2;
			    if(recordstore.getNumRecords() > 0){
			    	GameCanvas.economy.updateHighestCompleted(recordstore.getRecord(1)[0]);
				    if(recordstore.getRecord(1)[1] > 0){
					    GameCanvas.sound.playing = true;
				    }
			    }else{
			    	GameCanvas.sound.playing = true;
			    }
			    
		    }
		    catch(Exception exception)
		    {
		        System.out.println("Exception belso");
		        exception.printStackTrace();
		    }
		    recordstore.closeRecordStore();
        }
	    catch(Exception exception)
		{
	        System.out.println("Exception kulso");
			exception.printStackTrace();
			GameCanvas.sound.playing = true;
	    	OptionItem.loadOption.enabled = false;
		}
		showProgress = false;
		repaintNow();
		GameCanvas.instance.startThread();
		GameCanvas.playMusic((byte)2);
		System.out.println("Run vege");
	}

	public final void startLoading()
	{
		GameCanvas.activeScreen = this;
		if(showLogo){
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	public final void onHide()
	{
		if(GameCanvas.sound != null){
			System.out.println("Menu hidenotify ");
			GameCanvas.sound.paused = true;
			GameCanvas.sound.stopMusic();
		}
	}
	public final void onShow()
	{
		// Music restarts only after the logo phase, switching back to song 2.
		if(GameCanvas.sound != null && !showLogo){
			GameCanvas.sound.paused = false;
			GameCanvas.sound.stopMusic();
			GameCanvas.sound.playSong(2);
		}
	}
	private int progress;
	public boolean showCredits;
	private boolean showProgress, showLogo;
	private int splashX;
	private Commands panel;
	public static Image splash, logo;
}
