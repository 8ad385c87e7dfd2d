/*
 * A menu command that starts a new game at the level given by its type, 0 to 6, each with its own
 * label. execute shows it in the panel; when that panel closes, onPanelClosed resets the game and
 * starts it at that level unless the command is quiet.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class BuildCommand
    extends Command
    implements CampaignStep
{
	public BuildCommand(int type)
	{
		super(null);
		quiet = false;
		this.type = (byte)type;
		switch(type){
		case 0:
			label = "Build village";
			break;
		case 1:
			label = "Build small town";
			break;
		case 2:
			label = "Build town";
			break;
		case 3:
			label = "Build big town";
			break;
		case 4:
			label = "Build city";
			break;
		case 5:
			label = "Build capital";
			break;
		case 6:
			label = "Free";
			break;
		}
	}
	public BuildCommand(int type, boolean quiet)
	{
		this(type);
		this.quiet = quiet;
	}
	public final void onPanelClosed(Campaign campaign)
	{
		if(quiet){
			return;
		}
		System.out.println("CampaignCommand GameStart");
		GameCanvas.instance.initGame();
		GameCanvas.economy.setLevel(type);
		GameCanvas.instance.newGame();
		GameCanvas.instance.enterGame(true);
		CityTycoonMidlet.instance.showCanvas();
		GameCanvas.playMusic((byte)0);
	}
	public final void execute()
	{
		GameCanvas.panel.showCommand(this, type);
		if(GameCanvas.instance.ready){
			GameCanvas.instance.view.setMenu(Commands.campaignMenu);
		}
	}
	/**
	 * Type 0 is always open; any other type opens once it is no higher than highestCompleted, e.g.
	 * highestCompleted 2 unlocks types 0 to 2.
	 */
	public final boolean isUnlocked()
	{
		if(type == 0){
			return true;
		}
		if(type - GameCanvas.economy.highestCompleted < 1){
			return true;
		}
		return false;
	}
	private byte type;
	private boolean quiet;
}
