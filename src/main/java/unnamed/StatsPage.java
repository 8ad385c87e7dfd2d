/*
 * Fills a shared info box for a page. With a null label it describes the selected tile's building,
 * coverage and hazards; with "Summary" or "Finances" it lists city totals or percentage rows. The
 * box is filled by setLineCount, then exactly that many addLine/addValueRow calls, then build.
 * When the box closes, onPanelClosed copies the finance rows back into the game and returns the
 * view to the inspect page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatsPage extends Command implements CampaignStep {

	private Campaign infoBox;

	
	public StatsPage(String s) {
		super(s);
		infoBox = new Campaign(this);
	}

	/**
	 * Only the page with a null label describes tiles. The line count must equal the lines added
	 * below. A category-4 building of type 5 gets 7 coverage lines, building and utilization,
	 * population, access and electricity, and three hazard lines: 15 in all. An empty tile gets 2
	 * + 3 = 5.
	 */
	public final void buildCellInfo(Cell cell) {
		if(label == null) {
			infoBox.setLineCount(cell.building != null ? 
				cell.building.category == 4 ? cell.building.type == 5 ? 15 : 12 : 
				cell.building.type < 22 ? 9 : 6 : 5);			
			
			if(cell.building != null && cell.building.category == 4) {				
				boolean roadAccess = cell.building.roadAccess;
				infoBox.addLine("Coverage: ", null, 0);
				infoBox.addLine("Bus station: ", starRating(roadAccess ? cell.busCoverage : 0, 0), 0);
				infoBox.addLine("Train station: ", starRating(roadAccess ? cell.trainCoverage : 0, 0), 0);				
				if(cell.building.type == 5) {
					infoBox.addLine("School: ", starRating(cell.school, 0), 0);
					infoBox.addLine("Hospital: ", starRating(cell.hospital, 0), 0);
					infoBox.addLine("Goods: ", starRating(((Factory)cell.building).getGoods(), 0), 0);
				}				  
				infoBox.addLine(" ", null, -1);
			}
			infoBox.addLine(new StringBuffer().append("Building: ").append(cell.getName()).toString(), null, 0);			
			infoBox.addLine(new StringBuffer().append("Utilization: ").append(cell.getUtilization()).toString(), null, 0);
			if(cell.building != null && cell.building.type < 22)				
				infoBox.addLine(new StringBuffer().append("Population: ").append(String.valueOf(cell.getPopulation())).toString(), null, 0);
			if(cell.building != null && cell.building.type < 22) {
				String answer = "Traff.accesibility: ";
				answer += cell.building.roadAccess ? "Yes" : "No";
				infoBox.addLine(answer, null, 0);
				answer = "Electricity: ";
				answer += cell.building.powered ? "Yes" : "No";
				infoBox.addLine(answer, null, 0);				
			}
			infoBox.addLine("Pollution: ", starRating(cell.pollution, cell.getPollutionMax()), 5);			
			infoBox.addLine("Crime: ", starRating(cell.getCrime(), 10), 5);			
			infoBox.addLine("Fire hazard: ", starRating(cell.getFireHazard(), 10), 5);			 
			if(cell.building != null && cell.building.category != 4) {
				infoBox.addLine(new StringBuffer().append("Costs: ").append(cell.building.getCosts()).toString(), null, 0);
			}		
			infoBox.build();
			System.gc();
		}
	}
	
	/**
	 * Rows 2–6 are the five value rows that buildPageContent adds after the title and blank line,
	 * so the two orders must stay matched.
	 */
	public final void onPanelClosed(Campaign infoBox) {
		if(label == "Finances") {
			GameCanvas.instance.setTaxRate((byte)infoBox.getValue(2));
			Building.transitFactor = (byte)infoBox.getValue(3);
			Building.policeFactor = (byte)infoBox.getValue(4);
			Building.fireFactor = (byte)infoBox.getValue(5);
			Building.serviceFactor = (byte)infoBox.getValue(6);
		}	
		GameCanvas.instance.view.setPage(Commands.inspectPage);
	}

	/**
	 * Resets the build level to 0; the summary refreshes map statistics before reading them.
	 */
	public final void buildPageContent() {
		CityCanvas.levelIndex = 0;
		if(label == "Summary") {
			GameCanvas.map.computeStats(true);		
			infoBox.setLineCount(9);
			infoBox.addLine("Summary", null, 0);			
			infoBox.addLine(" ", null, 0);
			infoBox.addLine(new StringBuffer().append("Cash: ").append(GameCanvas.money).append("$").toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Last income: ").append(GameCanvas.lastIncome).append("$").toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Last costs: ").append(GameCanvas.lastCosts).append("$").toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Population: ").append(GameCanvas.population).toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Labour: ").append(GameCanvas.map.labour).toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Unemployment: ").append(GameCanvas.map.unemployment).append("%").toString(), null, 0);
			infoBox.addLine(new StringBuffer().append("Electricity: ").append(GameCanvas.map.coverage).append("%").toString(), null, 0);
			infoBox.build();
		}
		else if(label == "Finances") {
			infoBox.setLineCount(7);
			infoBox.addLine("Finances", null, 0);			
			infoBox.addLine(" ", null, 0);
			infoBox.addValueRow("Tax rate: ", GameCanvas.taxRate, "%");
			infoBox.addValueRow("Transportation", Building.transitFactor, "%");			
			infoBox.addValueRow("Police station", Building.policeFactor, "%");
			infoBox.addValueRow("Fire station", Building.fireFactor, "%");
			infoBox.addValueRow("Services", Building.serviceFactor, "%");			
			infoBox.build();
		}	
		System.gc();
	}
	
	private static String starRating(int value, int max) {
		// With a positive max, the value maps to fifths of max, capped at 5: max 10 and value 7
		// give 7/2 = 3 stars. With max 0, each 20 units is one star, so 45 gives 2.
		int n = max > 0 ? value >= max ? 5 : value/(max/5) : value/20;
		switch(n) {
		case 0: return "";
		case 1: return "*";
		case 2: return "**";
		case 3: return "***";
		case 4: return "****";
		default: return "*****";		
		}
	}	
	
	public final void drawIcon(Graphics g, int x, int y) {
		// The icon offsets differ between edit mode and other modes.
		y -= CityCanvas.editMode ? 8 : 91; 
		int offX = CityCanvas.editMode ? 9 : 6;
		g.drawImage(CityCanvas.iconImage, x + offX, y, Graphics.HCENTER | Graphics.TOP);
	}

}
