/*
 * Runs the fight level as a two-lane side-scrolling track, with positions held in 1/256 px.
 * loadLevel reads the map and sizes the world, resetLevel rebuilds the player and places the
 * objects from the level data rows, and updateAndRender drives each frame after the base class has
 * had its turn. While no dialog is open, updatePlayer handles input, death and contact with
 * effects, and checkTrack marks checkpoints, lights spark fires and ends the level. pastCheckpoint
 * survives resetLevel, so a restart puts the player back at the last checkpoint passed. The public
 * hitsBlock, hitsBlockAt, addSpark, addDust and addSmoke methods answer map and blast queries
 * against the same map, effects and lane.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The fight level of chapters 1, 3 and 6. The player walks the track in two lanes, the front
 * one (0) at 96 px and the back one (1) at 64 px, shoots (FIRE, 1 up, 3 down), throws grenades
 * into the back lane (0), opens crates by passing them and disarms bombs with 5. The level data
 * rows are {kind, x in px, lane, a, b, c, d}: 1 companion, 2 checkpoint a, 7 to 9 crates with the
 * items a, b, c (-1 none) and extra d, 10 puff, 12 trail of speed a and range b, drifting when c
 * is 1, 13 bomb, with an arrow when a is 1, 14 spark fire.
 */
public final class Stage extends GameBase {
    /**
     * Points at the most recently constructed Stage.
     */
    public static Stage current;
    /** Sparks from initSpark still burning. */
    public int pending;
    /** The id of the last checkpoint passed; a restart begins there. */
    public int pastCheckpoint;
    /** Where life items were collected, so that a restart does not give them again. */
    public int[] collectedX;
    public int groundOffset;
    public LevelData levelData;
    /**
     * The player's lane, 0 or 1. Drawing puts the feet at (1 - lane) * 32 + 64, so lane 0 stands
     * at 96 px and lane 1 at 64 px.
     */
    private int lane;
    /**
     * 0 after a left step and 1 after a right step; it is passed to every shot as its direction.
     */
    private int facing;
    /**
     * Set on the first frame with health at 0 or below; until resetLevel clears it, updatePlayer
     * only runs the death timers.
     */
    private boolean dying;

    /**
     * Registers itself both as the base class's game and as current.
     */
    public Stage(int id) {
        game = this;
        current = this;
    }

    /**
     * Any exception from map.load is caught, and the world size is then read from whatever the map
     * holds.
     */
    public final void loadLevel(int level) {
        this.levelId = level;
        this.time = 0;
        this.collectedX = new int[10];
        this.map = new LevelMap();
        try {
            this.map.load("/lev" + level + ".bin", 1, false);
        } catch (Exception e) {
        }
        // Map layer 0 in 1/256 px; * binds before <<, so for example 100 columns of 16 px give
        // 1600 px, which is 409600.
        this.worldWidth = this.map.cols[0] * this.map.tileW[0] << 8;
        this.worldHeight = this.map.rows[0] * this.map.tileH[0] << 8;
        SoundManager.getInstance().getSound("/FightingTuneSP");
        SoundManager.getInstance().getSound("/FinishGoodSP");
        SoundManager.getInstance().getSound("/FinishBadSP");
    }

    /**
     * Runs on every restart as well as at the start. Health, lane, facing, the effects and the
     * level objects are rebuilt, but pastCheckpoint and collectedX are kept.
     */
    public final void resetLevel() {
        super.resetLevel();
        this.health = 6;
        this.maxHealth = 6;
        this.dying = false;
        this.lane = 0;
        this.facing = 1;
        this.pending = 0;
        this.cameraY = 0;
        // 16 px from the left edge, used only when no checkpoint row matches pastCheckpoint.
        this.playerX = 16 << 8;
        this.levelData = new LevelData(this.levelId);
        this.clearEffects();
        // One slot, which stays null when no row has kind 1.
        this.companions = new Companion[1];
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            int[] o = this.levelData.objects[i];
            int x = o[1] << 8;
            switch (o[0]) {
                case 1:
                    this.companions[0] = new Companion(x, o[2]);
                    break;
                case 2:
                    // Field a of a checkpoint row is its id; a restart starts at the x of the row
                    // whose id was last passed.
                    if (o[3] == this.pastCheckpoint) {
                        this.playerX = x;
                    }
                    break;
                case 7:
                    this.allocEffect().initCrate(x, o[2], o[3], o[4], o[5], o[6]);
                    break;
                case 8:
                    this.allocEffect().initCrateStack(x, o[2], o[3], o[4], o[5], o[6]);
                    break;
                case 9:
                    this.allocEffect().initCrateAlt(x, o[2], o[3], o[4], o[5], o[6]);
                    break;
                case 10:
                    this.allocEffect().initPuff(x, o[2]);
                    break;
                case 12:
                    this.allocEffect().initTrail(x, o[3], o[4], o[5] == 1);
                    break;
                case 13:
                    this.allocEffect().initBomb(x, o[2], o[3] == 1);
                    break;
            }
        }
    }

    /**
     * A nonzero signal from the base class, or any mode other than 2, returns before play, so
     * loading and exit codes pass straight through.
     */
    public final int updateAndRender(Graphics g, int dt) {
        int signal = super.updateAndRender(g, dt);
        if (signal != 0 || this.mode != 2) {
            return signal;
        }
        if (!this.dialogOpen) {
            this.updatePlayer(dt);
            this.checkTrack();
        }
        // The camera centres the player: screenWidth << 7 is half the screen in 1/256 px, for
        // example 64 px on a 128 px screen. It is then clamped to the range from 0 to worldWidth
        // minus one screen.
        this.cameraX = this.playerX - (GameCanvas.screenWidth << 7);
        this.cameraX = this.cameraX < 0 ? 0 : this.cameraX;
        this.cameraX = this.cameraX > this.worldWidth - (GameCanvas.screenWidth << 8) ? this.worldWidth - (GameCanvas.screenWidth << 8) : this.cameraX;

        // The scene is drawn only while transitionTimer is below 19. The intro, game over, life
        // lost and dialog overlays below are drawn in any case.
        if (this.transitionTimer < 19) {
            g.setColor(0x203040);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.map.draw(g, 0, -(this.cameraX >> 8), 0);
            this.drawEffects(g, dt);
            if (this.hasCompanion()) {
                this.companions[0].update(this.effects);
                this.companions[0].draw(g, this.sprites[14], this.cameraX);
            }
            // While invulnerable, the player is hidden on ticks where bit 32 of time is set, so it
            // blinks every 32 ticks. With bonusUnlocked it is always drawn.
            if (!this.dying && (!this.invulnerable || (this.time & 32) == 0 || GameState.bonusUnlocked)) {
                this.sprites[10].draw(g, 0, (this.playerX - this.cameraX >> 8) - this.sprites[10].width / 2, (1 - this.lane) * 32 + 64 - this.sprites[10].height);
            }
            this.drawHud(g, 1, 1);
        }
        if (this.showIntro) {
            this.drawIntro(g);
        }
        if (this.showGameOver) {
            this.drawGameOver(g);
        } else if (this.showLifeLost) {
            this.drawLifeLost(g);
        }
        if (this.dialogOpen) {
            this.drawDialog(g);
        }
        return 0;
    }

    /**
     * lastEventTime is shared by invulnerability, the hurt grace period and the death timers, so
     * each of them restarts the others' count.
     */
    private void updatePlayer(int dt) {
        if (this.invulnerable && !GameState.bonusUnlocked && this.time - this.lastEventTime > 384) {
            this.invulnerable = false;
        }
        // The spark is placed 10 px above the lane's ground, in screen px.
        if (this.health <= 0 && !this.dying) {
            this.dying = true;
            this.lastEventTime = this.time;
            this.spawnSpark(this.playerX - this.cameraX >> 8, (1 - this.lane) * 32 + 54, 3);
        }
        if (this.dying) {
            // as in the chases: the overlay after 256 ticks, the restart or the end 512 later
            if (this.time - this.lastEventTime > 256) {
                if (this.lives > 0) {
                    if (!this.showLifeLost) {
                        this.lastEventTime = this.time;
                        this.showLifeLost = true;
                    }
                } else if (!this.showGameOver) {
                    this.lastEventTime = this.time;
                    this.showGameOver = true;
                }
            }
            // With no lives left, no restart happens and the game over overlay stays.
            if (this.time - this.lastEventTime > 512 && this.lives > 0) {
                --this.lives;
                this.resetLevel();
            }
            return;
        }
        if (this.finishing) {
            return;
        }

        // The speed is 50 px for each 256 of dt; dt 256 gives a step of 12800, which is 50 px.
        int step = 12800 * dt >> 8;
        // wasKeyDown holds for as long as the key is down, so walking goes on. The isKeyDown
        // checks below count only on the first frame of a press, so each press gives one lane
        // change or one shot.
        if (GameCanvas.wasKeyDown(2)) {
            this.facing = 0;
            this.playerX -= step;
        }
        if (GameCanvas.wasKeyDown(4)) {
            this.facing = 1;
            this.playerX += step;
        }
        // 2048 is 8 px, the margin kept at each end of the world.
        this.playerX = this.playerX < 2048 ? 2048 : this.playerX;
        this.playerX = this.playerX > this.worldWidth - 2048 ? this.worldWidth - 2048 : this.playerX;
        // Up (bit 8) moves to the back lane and down (bit 16) to the front lane.
        if (GameCanvas.isKeyDown(8)) {
            this.lane = 1;
        }
        if (GameCanvas.isKeyDown(16)) {
            this.lane = 0;
        }

        Effect shot = null;
        // A shot needs a free effect slot; when allocEffect returns null, the press is lost.
        if (GameCanvas.isKeyDown(1) && (shot = this.allocEffect()) != null) {
            shot.initProjectile(this.playerX, this.lane, false, this.facing);
        }
        if (GameCanvas.isKeyDown(1024) && (shot = this.allocEffect()) != null) {
            shot.initAngledShot(this.playerX, this.lane, false, this.facing, -1);
        }
        if (GameCanvas.isKeyDown(4096) && (shot = this.allocEffect()) != null) {
            shot.initAngledShot(this.playerX, this.lane, false, this.facing, 1);
        }
        if (GameCanvas.isKeyDown(512) && (shot = this.allocEffect()) != null) {
            // Key 0 (bit 512) throws a grenade.
            shot.initGrenade(this.playerX, this.lane, false, this.facing, 1);
        }

        // The player's hit box in screen px is 11 wide and 22 tall, standing on the lane: for lane
        // 0, py is 96 - 22 = 74.
        int px = (this.playerX - this.cameraX >> 8) - 5;
        int py = (1 - this.lane) * 32 + 64 - 22;
        for (int i = 0; i < this.effects.length; ++i) {
            Effect e = this.effects[i];
            if (!e.alive) {
                continue;
            }
            // Crates whose params[4] is still 0 are checked against the player's position, lane
            // and facing.
            if ((e.kind == 7 || e.kind == 8 || e.kind == 9) && e.params[4] == 0) {
                e.isPassed(this.playerX, this.lane, this.facing);
            } else if (e.kind == 6 && e.row == this.lane && e.checkCollision(px, py, 11, 22) == 6) {
                this.collect(e);
            } else if (e.kind == 13 && e.params[0] == 0 && GameCanvas.isKeyDown(16384) && e.row == this.lane && e.checkCollision(px - 8, py, 27, 30) == 13) {
                // disarmed
                e.params[0] = 1;
            } else if (e.kind == 14 && e.row == -1 && GameBase.overlaps(px, py, 11, 22, e.x - this.cameraX >> 8, (e.y >> 8) - e.height, e.width, e.height) && this.lane == 0) {
                this.hurt(1);
            }
        }
    }

    /**
     * Item kind 0 refills health; kinds 2 and 3 add a life and record x in the first slot of
     * collectedX that holds 0. Once all ten slots are used, no more are recorded. Every item is
     * removed either way.
     */
    private void collect(Effect item) {
        switch (item.params[0]) {
            case 0:
                this.health = this.maxHealth;
                break;
            case 2:
            case 3:
                ++this.lives;
                for (int slot = 0; slot < this.collectedX.length; ++slot) {
                    if (this.collectedX[slot] == 0) {
                        this.collectedX[slot] = item.x;
                        break;
                    }
                }
                break;
        }
        item.alive = false;
    }

    private void hurt(int amount) {
        // A hit is ignored within 128 ticks of the last event, and never counts while
        // invulnerable.
        if (!this.invulnerable && this.time - this.lastEventTime > 128) {
            this.health -= amount;
            this.lastEventTime = this.time;
        }
    }

    /** Checkpoints, spark fires and the end of the track. */
    private void checkTrack() {
        // Only on level 6 do armed bombs (params[0] of 0) that are still alive block the finish.
        boolean bombsLeft = false;
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].alive && this.effects[i].kind == 13 && this.effects[i].params[0] == 0) {
                bombsLeft = true;
            }
        }
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            int[] o = this.levelData.objects[i];
            int x = o[1] << 8;
            // Field d of the row is set to 1 so that each checkpoint is taken once; pastCheckpoint
            // takes its id from field a.
            if (o[0] == 2 && x <= this.playerX && o[4] != 1) {
                o[4] = 1;
                this.pastCheckpoint = o[3];
            }
            // a fire starts its next spark once the last one has burnt out
            if (o[0] == 14 && this.pending == 0 && Math.abs(x - this.playerX) < GameCanvas.screenWidth << 8) {
                this.addSpark(x, 0);
            }
        }
        // The finish lies 16 px (4096) before the right edge of the world.
        if (!this.finishing && !this.dying && this.playerX >= this.worldWidth - 4096 && !(this.levelId == 6 && bombsLeft)) {
            this.finishLevel(0);
            ++this.gameState.progress;
            this.finished = true;
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FinishGoodSP"), 1);
        }
    }

    /** A shot at x in a lane stops on a solid block of that lane. */
    public final boolean hitsBlock(int x, int row, boolean reversed, int direction) {
        // The tile is probed 8 px above the lane's ground, at y 88 for lane 0 and 56 for lane 1.
        return this.map.tileAt(0, x >> 8, (1 - row) * 32 + 64 - 8) != 0;
    }

    /** An aimed shot stops on any solid block it reaches. */
    public final boolean hitsBlockAt(int x, int y, int row, boolean reversed, int direction, boolean aimed) {
        // x and y are in 1/256 px and are converted to px for the tile lookup.
        return this.map.tileAt(0, x >> 8, y >> 8) != 0;
    }

    /** A blast leaves a burning spark where it fell. */
    public final void addSpark(int x, int row) {
        // pending counts only sparks that got a slot.
        Effect spark = this.allocEffect();
        if (spark != null) {
            spark.initSpark(x);
            ++this.pending;
        }
    }

    /** A blast knocks down the puffs within 32 px in its lane and hurts the player within 16. */
    public final void addDust(int x, int row) {
        for (int i = 0; i < this.effects.length; ++i) {
            Effect e = this.effects[i];
            // e.x + (width << 7) is the puff's centre in 1/256 px, and 8192 is 32 px.
            if (e.alive && e.kind == 10 && e.row == row && Math.abs(e.x + (e.width << 7) - x) < 8192) {
                e.alive = false;
            }
        }
        // 4096 is 16 px; the 2 points of damage go through hurt's grace check.
        if (!this.dying && row == this.lane && Math.abs(this.playerX - x) < 4096) {
            this.hurt(2);
        }
    }

    /** Smoke rises from the blast. */
    public final void addSmoke(int x, int y, int row) {
        // x and y are in 1/256 px; the smoke goes up in screen px, 4 px left of and 20 px above
        // the blast.
        this.spawnSpark((x >> 8) - 4, (y >> 8) - 20, 2);
    }
}
