/*
 * Renders and drives the city view. Key codes become action bytes held in pendingAction, which a
 * caller reads with takePendingAction and passes back to handleInput. Movement actions shift the
 * selected tile. When the tile drifts out of the window around viewX/viewY, they scroll that view
 * centre and set viewportDirty, so paint recomputes the translation and the visible rows. paint
 * draws a 25-pixel HUD bar, then either the visible tiles with the build icon and overlays, or,
 * while the map is open, a minimap snapshot with a cursor frame. Many flags are static and shared
 * with keyToAction and other classes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityCanvas extends BaseScreen implements ViewMode {

	/**
	 * Shared screen size; only the first instance sets it to 240x300, so later instances reuse the
	 * stored values.
	 */
	public static int screenWidth, screenHeight;
	public static int gridOffset;
	public static int centerX, centerY;
	public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Per-level pixel heights indexed by levelIndex (0–4); paint adds up the entries below the
	 * current level to lift the icon.
	 */
	private static final byte[] levelOffsets = {14, 27, 20, 22, 15};
	/**
	 * Last decoded key action; 0 means none. It is cleared on read and by several toggles, so a
	 * stale key is not replayed.
	 */
	private byte pendingAction;
	private CityMap map;
	public Commands primaryButton, secondaryButton;
	public static byte levelIndex;
	private Painter painter;
	private Image buffer;
	public static Image iconImage;
	/**
	 * Derived in the constructor: with a 240x300 screen these are 3 and 10 pixels, and the
	 * rounded-up halves are 2 and 5, which size the alignment windows.
	 */
	private int cellWidth, cellHeight;
	private int halfCellWidth, halfCellHeight;
	private int offsetX, offsetY;
	private static boolean canBuild;
	private static boolean mapOpen;
	public static boolean panelOpen;
	public static boolean editMode; 
	public static boolean needsRedraw;
	
	private boolean viewportDirty;
	private boolean primaryActive;
	
	private int row, col;
	/**
	 * Scratch values reused by the alignment checks, paint and drawCursor; they carry nothing
	 * between calls.
	 */
	private int scratchX, scratchY;
	private int rangeRows, rangeEnd;
	private int viewX, viewY;
	/**
	 * Half-width in tiles of the drawn area: (10 + 3)/2 + 1 = 7 with the default sizes.
	 */
	private int viewRadius;
	private int rowStart, rowEnd;
	/**
	 * Tile under the cursor, 0–29 on each axis; viewX/viewY is the tile drawn at the screen
	 * centre.
	 */
	public int selectedX, selectedY;
	private Cell currentCell;
	public Command currentPage;
	private Campaign infoBox;
    private String message;
    private byte messageTimer;

    /**
     * Creates the inspect page and screen size only when no inspect page exists yet. It sizes a
     * 180x180 minimap buffer and starts with cursor and view at tile (15, 15) in edit mode, with
     * HUD and viewport marked dirty.
     */
    public CityCanvas(CityMap map) {
        pendingAction = 0;
        if(Commands.inspectPage == null) {
        	screenWidth = 240;
		    screenHeight = 300;
	    	centerX = screenWidth/2;
	    	centerY = screenHeight/2;
            Commands.inspectPage = new StatsPage(null);
        }
        painter = new Painter();
        painter.setViewport(screenWidth, screenHeight);
        buffer = Image.createImage(180, 180);
        cellWidth = screenWidth/61;
        cellHeight = screenHeight/29;
        halfCellWidth = (cellWidth + 1)/2;
        halfCellHeight = (cellHeight + 1)/2;
        selectedX = selectedY = 15;
        viewX = viewY = 15;       
        viewRadius = (cellHeight + cellWidth)/2 + 1;
        needsRedraw = true;
        editMode = true;
        viewportDirty = true;
        mapOpen = false;
        panelOpen = false;
        primaryButton = new Commands((byte)0, true);
        secondaryButton = new Commands((byte)1, false);
        this.map = map;
    }
    
    /**
     * True when the cursor stays inside the horizontal window of the view. The absolute difference
     * between the selection's y−x and the view's y−x must be under 2*halfCellWidth, which is 4 by
     * default. Example: selection (17,15) and view (15,15) give |−2 − 0| = 2, so true.
     */
    private final boolean isAlignedDiff(boolean editMode) {
    	if(editMode) scratchY = selectedY - selectedX - (viewY - viewX);
    	else scratchY = viewY - viewX - (selectedY - selectedX);
        if(scratchY < 0) {
            scratchY *= -1;
        }
        return scratchY < 2*halfCellWidth;
    }

    /**
     * Tests the vertical window with coordinate sums and no absolute value, so the flag picks the
     * side: true bounds how far the selection sum is below the view sum, false how far above. The
     * result must be under 2*halfCellHeight (10). Example: flag false, selection (18,15), view
     * (15,15) gives 33 − 30 + 2 = 5, true.
     */
    private final boolean isAlignedSum(boolean editMode) {
        if(editMode) scratchX = viewX + viewY - (selectedX + selectedY) + 2;
        else scratchX = selectedX + selectedY - (viewX + viewY) + 2;
        return scratchX < 2*halfCellHeight;
    }

    /**
     * Maps a key to an action byte and refreshes canBuild on every call. With canBuild, arrows and
     * 2/4/6/8 give single-axis moves 5–8, and 1/3/7/9 open build pages 15–18. Otherwise arrows
     * give combined moves 1–4, and 1/3/7/9 give single-axis moves. Unmatched keys yield 0.
     */
    public static final byte keyToAction(int keyCode) {
    	canBuild = editMode && !mapOpen && !panelOpen;
    	switch(keyCode) {
    		case -22: return 11; 
    		case -21: return 10;
    		case -8: return -8;
    		case '#': return 13;
    		case '*': return 12;
    		case '0': return 14;
    		case '1': return canBuild ? (byte)15 : (byte)5; 
    		case '2': return canBuild ? (byte)7 : (byte)1;
    		case '3': return canBuild ? (byte)16 : (byte)7;
    		case '4': return canBuild ? (byte)5 : (byte)3;
    		case '5': return 9;
    		case '6': return canBuild ? (byte)8 : (byte)4; 
    		case '7': return canBuild ? (byte)17 : (byte)6;
    		case '8': return canBuild ? (byte)6 : (byte)2;
    		case '9': return canBuild ? (byte)18 : (byte)8;
    		default:
		    	// Non-digit keys fall back to the canvas game action, so a directional pad matches
		    	// digits 2, 4, 6, 8 and 5.
		    	switch(GameCanvas.instance.getGameAction(keyCode)) {
			        case Canvas.UP:
			            return canBuild ? (byte)7 : (byte)1;
			        case Canvas.LEFT:
			            return canBuild ? (byte)5 : (byte)3;
			        case Canvas.RIGHT:
			            return canBuild ? (byte)8 : (byte)4;
			        case Canvas.DOWN:
			            return canBuild ? (byte)6 : (byte)2;
			        case Canvas.FIRE:
			            return 9;
			        default:
			        	return 0;
		    	}
    	}    	
    }
    
    /**
     * Returns the queued action and clears it, so each key press is acted on once.
     */
    public final byte takePendingAction() {
    	byte b = pendingAction;
        pendingAction = 0;
        return b;
    }
    
    public final void closeInfoBox() {
        infoBox = null;
    }

    /**
     * Actions 1–4 call both axis moves for a diagonal step, and 5–8 move one axis. Page actions
     * switch the HUD page and rebuild its content at once.
     */
    public final void handleInput(byte action) {
        switch(action) {                
            case -8:
                setPage(Commands.inspectPage);
                break;  
            case 1:               
                moveSelectionY(false);
                moveSelectionX(false);
                break;           
            case 2:               
                moveSelectionY(true);
                moveSelectionX(true);                
                break;           
            case 3:               
                moveSelectionY(false);
                moveSelectionX(true);                
                break;                   
            case 4:               
                moveSelectionY(true);
                moveSelectionX(false);
                break;           
            case 5:
                moveSelectionY(false);
                break;                      
            case 6:
                moveSelectionX(true);
                break;
            case 7:
                moveSelectionX(false);
                break;
            case 8: 
                moveSelectionY(true);
                break;
            case 9:
                // Confirm closes an open minimap; otherwise it asks the current page to describe
                // the selected tile.
                if(mapOpen) toggleMap();
                else if(currentPage != null) {
                    pendingAction = 0;
                    currentPage.buildCellInfo(map.tiles[selectedX][selectedY]);
                }
                break;        
            case 12:
        	    // An economy level above 2 shows the summary page; otherwise the finance page is
        	    // shown.
        	    setPage(GameCanvas.economy.level > 2 ? Commands.summaryPage : Commands.financePage);
        	    currentPage.buildPageContent();
                break;
            case 15:
                // Pressing again while the apartment page is current switches to the shop page,
                // and back.
                setPage(currentPage == Commands.apartmentPage ? Commands.shopPage : Commands.apartmentPage);
                currentPage.buildPageContent();
                break;
            case 16:
        	    setPage(Commands.powerPage);
        	    currentPage.buildPageContent();
                break;              
            case 17:
                setPage(Commands.roadPage);
                currentPage.buildPageContent();
                break;    
            case 18:
                setPage(Commands.parkPage);
                currentPage.buildPageContent();
                break;              
        }       
    }
    
    public final void onKeyPressed(int keyCode) {
        pendingAction = keyToAction(keyCode);
    }
    
    /**
     * Held keys keep producing the same action, so holding a direction keeps moving.
     */
    public final void onKeyRepeated(int keyCode) {
        pendingAction = keyToAction(keyCode);
    }
    
    public final void paint() {
        // Recomputed only after the view moves. The translation puts the view tile's pixel
        // position at the screen centre, 25 pixels lower to clear the HUD. Rows are limited to
        // viewX±viewRadius within 0–30, with the end exclusive; for example viewX 15 gives rows 8
        // to 21.
        if(viewportDirty) {
            currentCell = map.tiles[viewX][viewY];
            offsetX = centerX - currentCell.getX();
            offsetY = (centerY - currentCell.getY()) + 25;
            rowStart = viewX - viewRadius;
            if(rowStart < 0) {
                rowStart = 0;
            }
            rowEnd = viewX + viewRadius;
            if(rowEnd >= 30) {
                rowEnd = 30;
            }
            viewportDirty = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 25, screenWidth, screenHeight);
        // The HUD is repainted only when flagged, such as after a page change or onShow.
        if(needsRedraw) {
            drawHud(graphics);
            needsRedraw = false;
        }
        graphics.translate(offsetX, offsetY);
        painter.graphics = graphics;
        painter.setOrigin(-offsetX, -offsetY + 25);
        if(mapOpen) {
            drawCursor(painter);
        } else {
            // The selected tile is flagged only while the tiles draw, so its own draw can mark it.
            currentCell = map.tiles[selectedX][selectedY];
            currentCell.highlighted = true;
            // draw only the tiles around the view centre that fit on screen
            for(row = rowStart; row < rowEnd; row++) {
                // Row width grows near the view row: rangeRows = 10 − (viewX − row), capped at 7.
                // With viewX 15, row 8 gives 3 and draws columns viewY−4 to viewY+3. From row 12
                // on, rows are capped at viewY−8 to viewY+7, and the right end never passes 29.
                rangeRows = cellHeight - (viewX - row);
                if(rangeRows > viewRadius) {
                    rangeRows = viewRadius;
                }
                rangeEnd = viewY - rangeRows - 1;
                if(rangeEnd < 0) {
                    rangeEnd = 0;
                }
                for(col = rangeEnd; col < viewY; col++) {
                    map.tiles[row][col].draw(painter);
                }
                map.tiles[row][viewY].draw(painter);
                rangeEnd = viewY + rangeRows;
                if(rangeEnd >= 30) {
                    rangeEnd = 29;
                }
                for(col = viewY + 1; col <= rangeEnd; col++) {
                    map.tiles[row][col].draw(painter);
                }
            }
            currentCell.highlighted = false;
            if(editMode) {
            	// Row and col are reused as the cursor's pixel position. For levelIndex > 0 the
            	// image is lifted by the sum of the earlier level heights; level 2 lifts it 14 +
            	// 27 = 41 pixels.
            	row = currentCell.getX();
            	col = currentCell.getY();
                painter.drawIcon(row, col, 27, levelOffsets[levelIndex]);
                if(levelIndex != 0) {
                	scratchY = 0;
                    for(scratchX = 0; scratchX < levelIndex; scratchX++) scratchY += levelOffsets[scratchX];                    	
                	col -= scratchY; 
                }
                painter.drawImage(iconImage, row, col);
            }
            // Each overlay below first undoes the accumulated translation, because
            // Graphics.translate adds to the current origin.
            painter.flush();
            if(panelOpen) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                (primaryActive ? primaryButton : secondaryButton).draw(graphics);
            }
            if(messageTimer > 0) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setColor(0xf9f28f);
                graphics.setFont(Campaign.smallFont);
                // A message shows for 40 frames. Its offset above the centre shrinks from 20
                // pixels to 0 as messageTimer counts down, and the text is dropped at 0.
                graphics.drawString(message, centerX, centerY - (messageTimer/2), Graphics.HCENTER | Graphics.BOTTOM);
                if(--messageTimer == 0) {
                    message = null;
                }
            }
            if(infoBox != null) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                infoBox.draw(graphics);
            }
            if(GameCanvas.panel.visible) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                GameCanvas.panel.draw(graphics);
            }
        }
    }

    /**
     * Draws the minimap snapshot made in toggleMap and a frame around the selected tile. With
     * default cell sizes the frame is (3+2)*5 = 25 by 10*5 = 50 pixels, centred on the tile's
     * position.
     */
    private final void drawCursor(Painter painter) {
        currentCell = map.tiles[selectedX][selectedY];
        currentCell.highlighted = true;
        painter.drawImageAt(buffer, 0, (buffer.getHeight()/2));
        scratchX = (cellWidth + 2)*5;
        scratchY = cellHeight*5;
        painter.graphics.setColor(0xf9f28f);
        painter.graphics.drawRect(currentCell.getX() - scratchX/2, currentCell.getY() - scratchY/2, scratchX, scratchY);
        currentCell.highlighted = false;
    }

    /**
     * Paints the 25-pixel top bar: the page icon clipped to its 25x15 box and the page title. The
     * date is red before the game starts, and cash is red when it is zero or less.
     */
    private final void drawHud(Graphics g) {
        g.setFont(labelFont);
        g.setColor(0x313131);
        g.fillRect(0, 0, screenWidth, 25);
        g.setColor(0xacacac);
        g.drawRect(0, 0, screenWidth-1, 24);
        g.setColor(0x6C6C6C);
        g.drawRect(1, 1, screenWidth-3, 22);
        g.drawRect(5, 4, 26, 16);        
        if(currentPage != null) {
            g.setClip(6, 5, 25, 15);
            currentPage.drawIcon(g, 18, 13);
            g.setClip(0, 0, screenWidth, 25);
            String str;
            if((str = currentPage.getTitle()) != null) {
                g.setColor(0xffffff);
                g.drawString(str, 33, 20, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        g.setColor(GameCanvas.instance.gameStarted ? 0xffffff : 0xe81212);
        g.drawString(GameCanvas.instance.getDateString(), centerX - 10, 20, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(GameCanvas.money > 0 ? 0xffffff : 0xe81212);
        g.drawString(new StringBuffer().append("Cash: ").append(GameCanvas.money).append("$").toString(), screenWidth - 5, 20, Graphics.RIGHT | Graphics.BOTTOM);        
    }    

    public final void showMessage(String str) {
        message = str;
        messageTimer = 40;
    }                    
    
    public final void clearPendingAction() {
    	pendingAction = 0;
    }
    
    /**
     * In edit mode the cursor moves first and stops at the 0–29 edge; if it stays inside both
     * windows, the view stays put. Otherwise, or outside edit mode, the view centre scrolls one
     * tile. At the x edge it slides along y instead unless already aligned, and viewportDirty is
     * set only when the view moved.
     */
    private void moveSelectionX(boolean forward) {
        if(editMode) {
            if(forward) {
                if(selectedX < 29) {
                    selectedX++;
                    if(isAlignedDiff(true) && isAlignedSum(false)) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if(selectedX > 0) {
                    selectedX--;
                    if(isAlignedDiff(false) && isAlignedSum(true)) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        if(forward) {
            if(viewX < 29) {
                viewX++;
            } else {
                if(isAlignedDiff(forward)) {
                    return;
                }
                if(viewY > 0) {
                    viewY--;
                } else {
                    return;
                }
            }
        } else {
            if(viewX > 0) {
                viewX--;
            } else {
                if(isAlignedDiff(forward)) {
                    return;
                }
                if(viewY < 29) {
                    viewY++;
                } else {
                    return;
                }
            }
        }
        viewportDirty = true;
    }

    /**
     * Mirror of moveSelectionX for the y axis; at the y edge the view slides along x instead.
     */
    private void moveSelectionY(boolean forward) {
        if(editMode) {
            if(forward) {
                if(selectedY < 29) {
                	selectedY++;
                    if(isAlignedDiff(false) && isAlignedSum(false)) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if(selectedY > 0) {
                	selectedY--;
                    if(isAlignedDiff(true) && isAlignedSum(true)) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        if(forward) {
            if(viewY < 29) {
                viewY++;
            } else {
                if(isAlignedDiff(forward)) {
                    return;
                }
                if(viewX > 0) {
                    viewX--;
                } else {
                    return;
                }
            }
        } else {
            if(viewY > 0) {
                viewY--;
            } else {
                if(isAlignedDiff(forward)) {
                    return;
                }
                if(viewX < 29) {
                    viewX++;
                } else {
                    return;
                }
            }
        }
        viewportDirty = true;
    }   
    
    /**
     * The inspect page rebuilds its content whenever it is selected. Any page change repaints the
     * HUD, which shows the page's icon and title.
     */
    public final void setPage(Command command) {
        if(command == Commands.inspectPage) {
            command.buildPageContent();
        }
        currentPage = command;
        needsRedraw = true;
    }

    /**
     * Closes an open panel before showing the list on the active button, and takes the input
     * controller only when keys are enabled.
     */
    public final void setMenu(Commands list) {
        if(panelOpen) {
            toggleMenu(primaryActive);
        }
        (primaryActive ? primaryButton : secondaryButton).show(list);
        if(GameCanvas.instance.keysEnabled) {
            GameCanvas.instance.controller = this;
        }
    }

    /**
     * The minimap is closed first because the info box is drawn only in the tile view.
     */
    public final void setInfoBox(Campaign infoBox) {
        if(mapOpen) {
            toggleMap();
        }
        this.infoBox = infoBox;
    }

    public final void onHide() {
        if(GameCanvas.sound != null) {
            System.out.println("Game hidenotify ");
            GameCanvas.sound.paused = true;
            GameCanvas.sound.stopMusic();
        }
    }

    /**
     * Repaints the HUD and restarts the last song from the beginning.
     */
    public final void onShow() {
        needsRedraw = true;
        if(GameCanvas.sound != null) {
            GameCanvas.sound.paused = false;
            GameCanvas.sound.stopMusic();
            GameCanvas.sound.playSong(GameCanvas.lastSound);
        }
    }
    
    /**
     * Closes an open menu panel first. Opening forces edit mode and renders all 30x30 tiles into
     * the buffer once, so the minimap is a snapshot until it is reopened. Closing centres the view
     * on the cursor.
     */
    public final void toggleMap() {    	
    	 System.out.println("ToggleMap");    	 
        pendingAction = 0;        
        if(panelOpen) toggleMenu(true);    
        if(!mapOpen) { // if map not open
            if(!editMode) {
                toggleEditMode();
            }
            Graphics g = buffer.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            g.translate(buffer.getWidth()/2, 3);
            for(scratchX = 0; scratchX < 30; scratchX++) {
                for(scratchY = 0; scratchY < 30; scratchY++) {
                    map.tiles[scratchX][scratchY].draw(g);
                }
            }                        
        } else { // if map already open
        	// center view on selected cursor position
            viewX = selectedX;
            viewY = selectedY;
        }
        viewportDirty = true;
        // The new state is mirrored into Cell so tiles see the same flag.
        Cell.mapOpen =
        mapOpen = !mapOpen;
    }       
    
    /**
     * Does nothing while the minimap is open. Closing releases the button chosen when the panel
     * opened, before primaryActive can change. Opening records the active button and returns it
     * instead of this canvas.
     */
    public final ViewMode toggleMenu(boolean primary) {
        if(mapOpen) {
            return this;
        }
        pendingAction = 0;
        if(!(panelOpen = !panelOpen)) {
            (primaryActive ? primaryButton : secondaryButton).release();
            return this;
        }
        primaryActive = primary;
        return primary ? primaryButton : secondaryButton;
    }
    
    /**
     * Leaving edit mode takes two calls when another page is showing, because the first only
     * switches back to the inspect page. Entering edit mode recentres the view on the cursor.
     */
    public final void toggleEditMode() {    	
    	if(editMode && currentPage != Commands.inspectPage) {
            setPage(Commands.inspectPage);
            return;
        } else {
            editMode = !editMode;
        }
        if(editMode) {
            viewX = selectedX;
            viewY = selectedY;
            viewportDirty = true;
        }        
        setPage(Commands.inspectPage);
    }    
}
