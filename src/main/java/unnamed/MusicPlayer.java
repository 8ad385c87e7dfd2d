/*
 * Plays looping MIDI songs on a background thread that polls shared fields every 500 ms. prepare
 * must run once first: it builds and prefetches one Player per path and starts the thread.
 * playSong only records the wanted index. While playing is set and paused is clear, the run loop
 * creates the Player if needed, prefetches it, sets endless looping, applies the volume and starts
 * it. stopMusic clears the index so the loop idles, and stops the current Player without
 * discarding it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
    extends Thread
{

    public MusicPlayer(String paths[])
    {
        paused = false;
        volume = 2;
        running = true;
        playerState = 0;
        songIndex = 0;
        songs = paths;
        songCount = paths.length;
        players = new Player[songCount];
    }

    /**
     * Each level step is 25 on the VolumeControl 0 to 100 scale, e.g. the default 2 gives 50; the
     * level is stored even when nothing plays, and the loop applies it on the next start.
     */
    private void setVolume(int level)
    {
        volume = level;
        try
        {
            if(currentPlayer != null && playing)
            {
                VolumeControl volumecontrol = (VolumeControl)currentPlayer.getControl("VolumeControl");
                if(volumecontrol != null)
                {
                    volumecontrol.setLevel(volume * 25);
                }
            }
        }
        catch(Exception exception)
        {
            System.out.println("SetVolume probl. ");
            exception.printStackTrace();
        }
    }

    public final void prepare()
    {
        try
        {
            // If creation fails partway, the remaining entries stay null and the run loop creates
            // them when that song is requested.
            for(int i = 0; i < songCount; i++)
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(songs[i]), "audio/midi");
                players[i].prefetch();
            }
        }
        catch(Exception exception)
        {
        	System.out.println("start");
            exception.printStackTrace();
        }
        // Index -1 keeps the loop idle until playSong picks a song.
        songIndex = -1;
        currentPlayer = null;
		start();
    }


    public final void stopMusic()
    {
        currentSong = null;
        songIndex = -1;
        playerState = 0;
        stopPlayer();
        System.gc();
    }


    public final void run()
    {
    	try
    	{
        	synchronized(this)
        	{
        		while(running)
        		{
        			try
        	    	{
        				int index = songIndex;
        				if(playing && !paused)
        				{
        	   			 		currentSong = index < 0 ? null : songs[index];
        	   			 		if(currentSong != null)
        		    		 	{
        		    				if(players[index] == null)
        		    				{
        		    					players[index] = Manager.createPlayer(getClass().getResourceAsStream(currentSong), "audio/midi");
        		    				}
        	   			 			currentPlayer = players[index];
        	   			 			// playerState records how far startup got: 1, 4, 5 and 6 for
        	   			 			// each completed step, and 14, 15 or 16 for the step that
        	   			 			// failed.
        	   			 			playerState = 1;
        	   			 			try
        	   			 			{
        	   			 				currentPlayer.prefetch();
        	   			 				playerState = 4;
        	   			 			}
        	   			 			catch(Exception e)
        	   			 			{
        	   			 				playerState = 14;
        	   			 				currentPlayer.stop();
        	   			 			}
        	    				 	try
        	    				 	{
        	    				 		currentPlayer.setLoopCount(-1);
        	    				 		playerState = 5;
        	    				 	}
        	    				 	catch(Exception e)
        	   			 			{
        	    				 		playerState = 15;
        	   			 			}
        	   	    			 	setVolume(volume);
        	   	    			 	try
        	   	    			 	{
        	   	    			 		currentPlayer.start();
        	   	    				 	playerState = 6;
        	   	    			 	}
        	   	    			 	catch(Exception e)
        	   			 			{
        	   	    			 		playerState = 16;
        	    			 			// A Player that fails to start is closed and dropped, so
        	    			 			// the next pass builds a fresh one from the resource.
        	    			 			if(index > -1)
        	    			 			{
        	    			 				currentPlayer.close();
        	    			 				players[index] = null;
        	    			 			}
        	   			 			}
        	    				}
        				}
        	    		Thread.sleep(500);
        	   			}
        	   			catch(Exception e)
        	   			{
        	   				e.printStackTrace();
        	   				System.out.println("baj van de nagy");
        	   			}
        			}
        		}
        		
        	}
    	catch(Exception e)
		{
		}
    }




    private void stopPlayer()
    {
        try
        {
            if(currentPlayer != null)
            {
                currentPlayer.stop();
            }
        }
        catch(Exception exception)
        {
        }
    }

    public final void playSong(int index)
    {
    	try 
    	{
        	songIndex = index;
		    currentSong = songs[songIndex];
		    System.out.println((new StringBuffer()).append("inditom: ").append(playerState).append(" ez az: ").append(songIndex).append(", ").append(currentSong).toString());
		}
	    catch(Exception exception)
	    {
		}
	}
   
    /**
     * playing and paused are written by other classes and read by the loop thread, hence volatile.
     */
    public volatile boolean playing = false;
    public volatile boolean paused;
    private int volume;
    public String songs[];
    public int songCount;
    public Player currentPlayer;
    public Player players[];
    public volatile boolean running;
    public int playerState;
    public static String currentSong = null;
    public volatile int songIndex;
}
