/*
 * Menu entries whose behaviour is chosen by their label: execute exits, pauses or resumes, returns
 * to the menu, shows objectives, help or about, loads or saves, toggles sound or sets game speed.
 * Pause, Continue, Objectives, Save and speed changes then put Commands.gameMenu back on the view.
 * getLabel marks the current sound and speed settings, and isUnlocked decides visibility while
 * swapping one item between Pause and Continue. The static loadOption links Save to the Load
 * entry.
 */
package unnamed;

import cz.dj.simtown.CityTycoonMidlet;

public final class OptionItem extends Command {
    /**
     * Also shows the Sound entry as on in getLabel.
     */
    public static boolean soundFlag = false;
    /**
     * Set by the constructor of the Load item so Save can enable it; null until such an item is
     * built.
     */
    public static OptionItem loadOption;

    public OptionItem(String label, boolean enabled) {
        super(label);
        this.enabled = enabled;
        // Labels are compared with ==, which matches the same interned constants, so items must be
        // built with these literals.
        if (label == "Load") {
            loadOption = this;
        }
    }

    public final void execute() {
        if (this.label == "Exit") {
            CityTycoonMidlet.instance.exit();
            return;
        }
        if (this.label == "Pause") {
            GameCanvas.instance.gameStarted = false;
            GameCanvas.instance.view.setMenu(Commands.gameMenu);
            CityCanvas.needsRedraw = true;
            return;
        }
        // Needs GameCanvas to be ready; resumes an active game screen, otherwise starts the game
        // and shows the canvas.
        if (this.label == "Continue") {
            if (!GameCanvas.instance.ready) {
                return;
            }
            CityCanvas.panelOpen = false;
            if (GameCanvas.instance.isGameScreenActive()) {
                GameCanvas.instance.gameStarted = true;
            } else {
                GameCanvas.instance.repaint();
                GameCanvas.instance.startGame();
                CityTycoonMidlet.instance.showCanvas();
            }
            GameCanvas.instance.view.setMenu(Commands.gameMenu);
            GameCanvas.playMusic((byte) 0);
            CityCanvas.needsRedraw = true;
            return;
        }
        if (this.label == "Menu") {
            GameCanvas.instance.endGame();
            return;
        }
        if (this.label == "Objectives") {
            GameCanvas.economy.showBriefing();
        } else {
            // Sets up a new game and music before loadGame, then enters the game and shows the
            // canvas.
            if (this.label == "Load") {
                System.out.println("Loadgame GameStart");
                GameCanvas.instance.initGame();
                GameCanvas.instance.newGame();
                GameCanvas.playMusic((byte) 0);
                GameCanvas.instance.loadGame();
                GameCanvas.instance.enterGame(true);
                CityTycoonMidlet.instance.showCanvas();
                return;
            }
            if (this.label == "Save") {
                GameCanvas.instance.saveGame();
                loadOption.enabled = true;
            } else {
                if (this.label == "Sound") {
                    GameCanvas.setSoundEnabled(!GameCanvas.isSoundEnabled());
                    GameCanvas.instance.repaint();
                    GameCanvas.playMusic((byte) 2);
                    return;
                }
                if (this.label == "Help") {
                    GameCanvas.panel.showPage(null, 7);
                    return;
                }
                if (this.label == "About") {
                    GameCanvas.panel.showPage(null, 8);
                    return;
                }
                // Each speed pairs a frame delay with ticks per month.
                if (this.label == "Normal") {
                    GameCanvas.frameDelay = 70;
                    GameCanvas.ticksPerMonth = 120;
                } else {
                    if (this.label == "Fast") {
                        GameCanvas.frameDelay = 40;
                        GameCanvas.ticksPerMonth = 70;
                    } else {
                        // Unknown labels return without changing the menu.
                        if (this.label != "Fastest") {
                            return;
                        }
                        GameCanvas.frameDelay = 30;
                        GameCanvas.ticksPerMonth = 40;
                    }
                }
            }
        }
        GameCanvas.instance.view.setMenu(Commands.gameMenu);
    }

    public final String getLabel() {
        // Active settings get "  x" and inactive speeds three spaces, both three characters, so
        // entries keep the same width.
        if ((this.label == "Sound" && (GameCanvas.isSoundEnabled() || soundFlag)) || ((this.label == "Normal" && GameCanvas.frameDelay == 70) || ((this.label == "Fast" && GameCanvas.frameDelay == 40) || (this.label == "Fastest" && GameCanvas.frameDelay == 30)))) {
            return this.label.concat("  x");
        }
        if ((this.label == "Normal" && GameCanvas.frameDelay != 70) || ((this.label == "Fast" && GameCanvas.frameDelay != 40) || (this.label == "Fastest" && GameCanvas.frameDelay != 30))) {
            return this.label.concat("   ");
        }
        return this.label;
    }

    /**
     * Renames itself Continue when the game is ready but stopped, and Pause when it runs on the
     * active game screen; away from that screen Continue shows only if the game is ready, running
     * and not started.
     */
    public final boolean isUnlocked() {
        if (this.label != "Continue") {
            if (this.label == "Pause" && GameCanvas.instance.ready && !GameCanvas.instance.gameStarted) {
                this.label = "Continue";
                return true;
            }
        } else {
            if (!GameCanvas.instance.ready || !GameCanvas.instance.isGameScreenActive()) {
                if (!GameCanvas.instance.ready || !GameCanvas.instance.running || GameCanvas.instance.gameStarted) {
                    return false;
                }
                return true;
            }
            if (GameCanvas.instance.gameStarted) {
                this.label = "Pause";
                return true;
            }
        }
        return this.enabled;
    }
}
