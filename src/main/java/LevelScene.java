/*
 * Runs one vertical chase level in 1/256-pixel fixed point. The player climbs towards cameraY 0
 * under key control, and LevelData rows spawn pickups, stop markers, roadside obstacles and
 * Enemy2/Enemy opponents as the player reaches them. updateAndRender drives each frame in a fixed
 * order: level events, drawing, the scripted-motion step, player physics and collisions, then the
 * camera. Many timers share one timestamp, lastEventTime, which is reset by hits, halts, deaths
 * and restarts. loadLevel has to run before resetLevel, because resetLevel and spawnObjects read
 * worldWidth and mainLayer.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Names used here but not declared in this class (time, cameraX, cameraY, worldWidth, health,
 * lives, sprites, effects, random, game and the like) are inherited through GameBase.
 */
public final class LevelScene extends GameBase {
    /**
     * Set by the constructor, so it refers to the most recently constructed scene.
     */
    public static LevelScene current;
    /**
     * Speed constants are divided by these units, so they scale with screen size. With a
     * screenWidth of 176, unitX is 100. A smaller screen gives a larger unit and slower speeds.
     */
    private static final int unitX = 17600 / GameCanvas.screenWidth;
    private static final int unitY = 20800 / GameCanvas.screenHeight;
    /**
     * With unitX = 100, steerAccel is 230400, steerBoost is 384000 and maxSpeedX is 20480.
     */
    public static final int steerAccel = 0x15f9000 / unitX;
    public static final int steerBoost = 0x249f000 / unitX;
    /**
     * With unitY = 100, throttleAccel and cruiseSpeedY are both 38400, minSpeedY is 23040 and
     * maxSpeedY is 40960. A negative speedY moves the player up the level, towards cameraY 0.
     */
    public static final int throttleAccel = 3840000 / unitY;
    public static final int maxSpeedX = 2048000 / unitX;
    public static final int minSpeedY = 2304000 / unitY;
    /**
     * The cruise speed. With no vertical input, speedY settles at -cruiseSpeedY.
     */
    public static final int cruiseSpeedY = 3840000 / unitY;
    public static final int maxSpeedY = 4096000 / unitY;
    /**
     * mainLayer is drawn at the camera. overlayLayer is drawn half the world width further right,
     * and loadLevel doubles worldWidth to make room for it.
     */
    public LevelMap mainLayer;
    public LevelMap overlayLayer;
    /**
     * Speeds are added to positions as speed * delta >> 8 each frame. speedX is clamped to
     * ±maxSpeedX.
     */
    public int speedX;
    public int speedY;
    /**
     * Fixed-point camera movement from the last updateCamera call. It is negative while scrolling
     * up.
     */
    public int scrollDeltaY;
    /**
     * Replaced on every resetLevel. bounds[1] == 1 marks that the checkpoint row bounds[0] has
     * been passed, and events[i][4] / objects[i][4] == 1 mark rows already used.
     */
    public LevelData levelData;
    /**
     * 0 while alive, 1 while dying. The dying phase is entered in updatePlayer and ended only by
     * resetLevel.
     */
    private int phase;
    /**
     * Set by checkSpriteCollision and read by clampX in the same updatePlayer call, so wall damage
     * needs a sprite contact in that frame. It is cleared at the end of updatePlayer.
     */
    public boolean hitWall;
    /**
     * Set by checkStopHit. Cleared 256 ticks after lastEventTime. While it is set, input and
     * collision checks are skipped.
     */
    public boolean halted;
    /**
     * While true, vertical input is ignored and updatePlayer pushes speedY down until the
     * minSpeedY floor.
     */
    private boolean bouncing;
    /**
     * While true, player input and damage are off. scriptPhase selects the motion in updateScript:
     * 1 for the start-up run, 256 or 288 for the finish.
     */
    private boolean scripted;
    private int scriptPhase;
    /**
     * Number of drawPlayer calls that show the hurt sprite. It is set to 3 by every reduceHealth
     * call, even one where no damage is applied.
     */
    private int hurtTimer;
    /**
     * Recomputed from scratch on every drawHalt call.
     */
    private int bobX;
    private int bobY;
    /**
     * Fixed-point y of each collected extra-life pickup, with 0 marking a free slot. It is cleared
     * only in loadLevel, so collected pickups stay gone across resetLevel restarts. After 10
     * entries, further pickups are not recorded.
     */
    private int[] collectedY;

    /**
     * Registers this scene as both the shared game and current. loadLevel and resetLevel are still
     * needed before the first frame.
     */
    public LevelScene(int id) {
        game = this;
        current = this;
    }

    public final void loadLevel(int level) {
        this.levelId = level;
        time = 0;

        // Clearing here, and not in resetLevel, is what lets collected pickups stay gone until the
        // next level load.
        this.collectedY = new int[10];
        for (int i = 0; i < this.collectedY.length; ++i) {
            this.collectedY[i] = 0;
        }

        this.mainLayer = new LevelMap();
        this.overlayLayer = new LevelMap();

        // Only level ids 2 and 4 load map data. Load exceptions are swallowed, and the world size
        // below is still read from the layers.
        try {
            switch (this.levelId) {
                case 2:
                    this.mainLayer.load("/lev2_1a.bin", 4, false);
                    this.overlayLayer.load("/lev2_1b.bin", 5, false);
                    break;
                case 4:
                    this.mainLayer.load("/lev4_1a.bin", 4, false);
                    this.overlayLayer.load("/lev4_1b.bin", 5, false);
            }
        } catch (Exception e) {
            // load errors are ignored
        }

        // Map width in pixels, shifted into fixed point. Example: 11 columns of 16-pixel tiles
        // give 176 pixels, 45056 fixed. Doubled to 90112 for the side-by-side overlay, then halved
        // to 45056.
        worldWidth = this.mainLayer.cols[0] * this.mainLayer.tileW[0] << 8;
        worldWidth *= 2;
        worldHeight = this.mainLayer.rows[0] * this.mainLayer.tileH[0] << 8;
        // The halving matches the * 128 >> 8 applied to every LevelData coordinate in this class.
        worldWidth = worldWidth * 128 >> 8;
        worldHeight = worldHeight * 128 >> 8;
        // Requests the level's sounds up front. checkLevelEvents later asks for "/FinishGoodSP" by
        // the same name.
        SoundManager.getInstance().getSound("/ChaseTuneSP");
        SoundManager.getInstance().getSound("/FinishGoodSP");
        SoundManager.getInstance().getSound("/FinishBadSP");
    }

    /**
     * Starts an attempt. It is called after loadLevel and again from checkLevelEvents when a spare
     * life is spent.
     */
    public final void resetLevel() {
        super.resetLevel();
        health = 7;
        maxHealth = 7;
        this.scripted = false;
        // Timers measured from lastEventTime (halt, hit cooldowns, invulnerability expiry, death
        // sequence) all count from the restart.
        this.lastEventTime = time;
        this.phase = 0;
        this.bouncing = false;
        this.hurtTimer = 0;
        this.halted = false;
        this.speedX = this.speedY = 0;
        // The player starts at the bottom centre of the world. updateCamera clamps the camera into
        // range on the first frame.
        cameraX = worldWidth / 2;
        cameraY = worldHeight;
        this.playerX = worldWidth / 2;
        this.playerY = worldHeight;
        // Reads the previous attempt's LevelData before it is replaced, so a reached checkpoint
        // moves the start there. Example: bounds[0] = 1000 gives playerY = 500 << 8 = 128000.
        if (this.levelData != null) {
            if (this.levelData.bounds[1] == 1) {
                this.playerY = (this.levelData.bounds[0] * 128 >> 8) << 8;
                cameraY = this.playerY;
            }
        }

        // The new LevelData is built from levelId. The old one, with its used-row flags, is
        // dropped.
        this.levelData = null;
        this.levelData = new LevelData(this.levelId);
        // The pools are emptied before spawnObjects, so its allocEffect calls find free slots.
        this.clearEnemies2();
        this.clearEffects();
        this.clearEnemies();
        this.spawnObjects();
        // Script 1 accelerates the player from standstill up to cruise speed before control is
        // handed over.
        this.startScript(1);
    }

    /**
     * Returns GameState.TITLE or LEVEL_DONE when the base update reports them, otherwise 0. Only
     * mode 2 draws the level. Sprites are drawn before updatePlayer moves the player, so they show
     * last frame's positions, and the camera is updated last for the next frame.
     */
    public final int updateAndRender(Graphics graphics, int delta) {
        int result;
        if ((result = super.updateAndRender(graphics, delta)) == GameState.TITLE) {
            return GameState.TITLE;
        } else if (result == GameState.LEVEL_DONE) {
            return GameState.LEVEL_DONE;
        } else {
            // Level 4 clears the screen to black before the layers are drawn.
            if (mode == 2) {
                if (this.levelId == 4) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

                // Runs before drawing, so enemies and effects spawned here are drawn in the same
                // frame.
                this.checkLevelEvents();
                // While transitionTimer is 19 or more, the level is neither drawn nor simulated.
                if (transitionTimer < 19) {
                    this.drawLayers(graphics);
                    this.drawShadow(graphics);
                    this.drawEnemies2(graphics, delta);
                    this.drawEnemies(graphics, delta);
                    this.drawHalt(graphics);
                    this.drawPlayer(graphics);
                    // updateScript runs before updatePlayer, so scripted speed changes are applied
                    // to the position in the same frame.
                    this.updateScript(delta);
                    this.updatePlayer(graphics, delta);
                    this.drawEffects(graphics, delta);
                    this.drawHud(graphics, 1, 1);
                    this.updateCamera();
                }

                if (showIntro) {
                    this.drawIntro(graphics);
                }

                if (this.finishing) {
                    this.updateFinish();
                }

                // Game over takes precedence over the lost-life screen.
                if (showGameOver) {
                    this.drawGameOver(graphics);
                } else if (showLifeLost) {
                    this.drawLifeLost(graphics);
                }

                if (dialogOpen) {
                    this.drawDialog(graphics);
                }
            }

            return 0;
        }
    }

    /**
     * Damage is skipped while invulnerable, after finishing, during the lost-life screen or during
     * a script. hurtTimer is still set, so the hurt sprite flashes anyway.
     */
    private void reduceHealth(int amount) {
        if (!invulnerable && !finished && !showLifeLost && !this.scripted) {
            health -= amount;
        }

        this.hurtTimer = 3;
    }

    /**
     * Always returns 0. The -5/-22 offsets place the sprite over the 11x22 screen box that the
     * collision checks build from the same point.
     */
    private int drawPlayer(Graphics graphics) {
        if (this.phase == 0) {
            // While invulnerable, bit 5 of time blinks the player: 32 ticks visible, then 32 ticks
            // hidden. bonusUnlocked overrides the blinking.
            if (!invulnerable || (time & 32) == 0 || GameState.bonusUnlocked) {
                int screenX = this.playerX - cameraX >> 8;
                int screenY = this.playerY - cameraY >> 8;
                if (this.hurtTimer != 0) {
                    // hurtTimer counts down only on frames where the player is drawn, so blinking
                    // stretches the flash.
                    --this.hurtTimer;
                    sprites[93].draw(graphics, 0, screenX - 5, screenY - 22);
                } else {
                    sprites[5].draw(graphics, 0, screenX - 5, screenY - 22);
                }
            }
        }

        return 0;
    }

    /**
     * Draws sprite 78 while speedY is non-zero, cycling through 3 frames every 16 ticks.
     */
    private void drawShadow(Graphics graphics) {
        if (!this.halted) {
            if (this.phase == 0) {
                if (!invulnerable || (time & 32) == 0 || GameState.bonusUnlocked) {
                    int screenX = this.playerX - cameraX >> 8;
                    int screenY = this.playerY - cameraY >> 8;
                    int offsetY;
                    // The offset grows with upward speed and is capped at the sprite height.
                    // Example: speedY = -38400 gives 150 / 8 = 18 pixels. With a height of 16 that
                    // is 18 - 4 = 14, under the cap.
                    if ((offsetY = -(this.speedY >> 8) / 8 - sprites[78].height / 4) > sprites[78].height) {
                        offsetY = sprites[78].height;
                    }

                    if (this.speedY != 0) {
                        sprites[78].draw(graphics, (time >> 4) % 3, screenX - sprites[78].width / 2, screenY - sprites[78].height + offsetY);
                    }
                }
            }
        }
    }

    /**
     * While halted, the overlay sprite drifts away from the player over 85 ticks by up to 8
     * pixels. It holds there until time 170, then drifts back, and is clamped at 0. The result is
     * halved like other level offsets. At exactly 170 elapsed ticks no branch applies, so the
     * offset stays at 1 and 2.
     */
    private void drawHalt(Graphics graphics) {
        int screenX = this.playerX - cameraX >> 8;
        int screenY = this.playerY - cameraY >> 8;
        // Base offset of 1 and 2 pixels before the drift is added.
        this.bobX = 1;
        this.bobY = 2;
        if (this.halted) {
            int elapsed;
            if ((elapsed = time - this.lastEventTime) < 85) {
                this.bobX += elapsed / 10;
                this.bobY += elapsed / 10;
            } else if (elapsed < 170) {
                this.bobX += 8;
                this.bobY += 8;
            } else if (elapsed > 170) {
                this.bobX += 8;
                this.bobY += 8;
                this.bobX -= (elapsed - 170) / 10;
                this.bobY -= (elapsed - 170) / 10;
                if (this.bobX < 0) {
                    this.bobX = 0;
                }

                if (this.bobY < 0) {
                    this.bobY = 0;
                }
            }

            this.bobX = this.bobX * 128 >> 8;
            this.bobY = this.bobY * 128 >> 8;
            if (this.phase == 0) {
                if (!invulnerable || (time & 32) == 0 || GameState.bonusUnlocked) {
                    // Uses the same blink test as drawPlayer, so sprite 97 flashes with the
                    // player.
                    sprites[97].draw(graphics, 0, screenX - 5 + this.bobX, screenY - 22 + this.bobY);
                }
            }
        }
    }

    /**
     * Follows the player vertically and keeps the view horizontally centred on the world. It does
     * nothing while a dialog is open, so scrollDeltaY keeps its last value.
     */
    private void updateCamera() {
        if (!dialogOpen) {
            int oldCameraY = cameraY;
            // Puts the player half a screen plus 4/3 of a sprite-5 height below the top of the
            // view. Example: screenHeight 208 and a sprite height of 24 give playerY - 26624 -
            // 6144 - 2048.
            int targetY = this.playerY - (GameCanvas.screenHeight / 2 << 8);
            targetY -= sprites[5].height << 8;
            targetY -= (sprites[5].height << 8) / 3;
            // shift the view by the speed's difference from the cruise speed, twice as much above it
            int lookAhead = -this.speedY > cruiseSpeedY ? 14 : 7;
            // At cruise speed (speedY = -cruiseSpeedY) the term is 0. For example, with speedY =
            // -40960 and cruiseSpeedY = 38400, the result is (38400 - 40960) * 14 / 20 = -1792,
            // so targetY rises by 1792 (7 pixels).
            targetY -= (cruiseSpeedY + this.speedY) * lookAhead / 20;
            cameraY = targetY;
            // cameraX does not depend on playerX. The view is the middle screen-width of the
            // world.
            cameraX = (worldWidth - (GameCanvas.screenWidth << 8)) / 2;
            // The view is kept between the world top (0) and one screen above the world bottom.
            cameraY = cameraY < 0 ? 0 : cameraY;
            cameraY = cameraY > worldHeight - (GameCanvas.screenHeight << 8) ? worldHeight - (GameCanvas.screenHeight << 8) : cameraY;
            this.scrollDeltaY = cameraY - oldCameraY;
        }
    }

    /**
     * Layer positions are whole pixels. The overlay is shifted right by half the world width, the
     * width loadLevel doubled for it.
     */
    private void drawLayers(Graphics graphics) {
        this.mainLayer.draw(graphics, 0, -(cameraX >> 8), -(cameraY >> 8));
        this.overlayLayer.draw(graphics, 0, -(cameraX >> 8) + (worldWidth >> 8) / 2, -(cameraY >> 8));
    }

    /**
     * Runs every frame while dying (phase 1). It brakes vertical speed towards 0 at half
     * throttleAccel without crossing 0, and scatters hit effects around the player. "& 30" gives
     * even values 0 to 30, so the offsets are odd values from -15 to 15. The effects come on 1 in 3
     * frames for 100 ticks, then 1 in 5 frames until time 384.
     */
    private void updateDying(int delta) {
        if (this.phase == 1) {
            int brake = throttleAccel / 2;
            if (this.speedY < 0) {
                this.speedY += brake * delta >> 8;
                if (this.speedY > 0) {
                    this.speedY = 0;
                }
            } else {
                this.speedY -= brake * delta >> 8;
                if (this.speedY < 0) {
                    this.speedY = 0;
                }
            }
        }

        // Vertical speed keeps moving the player while it brakes, so the player coasts to a stop
        // during death.
        this.playerY += this.speedY * delta >> 8;
        int offsetX = (random.nextInt() & 30) - 15;
        int offsetY = (random.nextInt() & 30) - 15;
        int fixedOffsetX = offsetX << 8;
        int fixedOffsetY = offsetY << 8;
        Effect effect;
        if (time - this.lastEventTime < 100) {
            // nextInt() % 3 can be negative, so only a remainder of exactly 0 spawns an effect.
            if (random.nextInt() % 3 == 0) {
                if ((effect = this.allocEffect()) != null) {
                    effect.initHit(this.playerX + fixedOffsetX, this.playerY + fixedOffsetY);
                }

                return;
            }
        } else if (time - this.lastEventTime < 384) {
            if (random.nextInt() % 5 == 0) {
                if ((effect = this.allocEffect()) != null) {
                    effect.initHit(this.playerX + fixedOffsetX, this.playerY + fixedOffsetY);
                }
            }
        }
    }

    /**
     * Each frame: expire invulnerability and halt, check for death, then either run the dying step
     * or apply input, integrate speeds, and check collisions, edge clamp and pickups. The
     * collision boxes use the camera from the previous frame.
     */
    private void updatePlayer(Graphics graphics, int delta) {
        if (!dialogOpen) {
            // Invulnerability lasts 384 ticks after the last lastEventTime. Anything that resets
            // lastEventTime also extends it.
            if (invulnerable && !GameState.bonusUnlocked && time - this.lastEventTime > 384) {
                invulnerable = false;
            }

            if (this.phase != 1) {
                if (this.halted) {
                    // A halt ends 256 ticks after the checkStopHit that set lastEventTime.
                    if (time - this.lastEventTime > 256) {
                        this.halted = false;
                    }
                }
            }

            // Health at or below 0 starts the dying phase once. lastEventTime is then the time of
            // death, which checkLevelEvents uses.
            if (mode == 2 && health <= 0) {
                if (this.phase != 1) {
                    this.lastEventTime = time;
                    this.phase = 1;
                }
            }

            if (this.phase == 1) {
                this.updateDying(delta);
            } else {
                // Vertical keys are read only with wasKeyDown. Horizontal keys (key 2 lowers
                // speedX, key 4 raises it) also accept isKeyDown.
                int horizontalInput = 0;
                int verticalInput = 0;
                if (!this.halted && !this.scripted && !this.bouncing) {
                    if (this.phase != 1 && GameCanvas.wasKeyDown(8)) {
                        verticalInput = 1;
                        int accel = throttleAccel;
                        // Above cruise speed the up key accelerates at half rate, and the speed is
                        // capped at maxSpeedY.
                        if (-this.speedY > cruiseSpeedY) {
                            accel /= 2;
                        }

                        // Example with throttleAccel 38400 and delta 256: from cruise speed
                        // -38400, speedY drops to -76800 and is capped at -40960. Once past cruise
                        // speed, further steps use half the rate.
                        this.speedY -= accel * delta >> 8;
                        if (-this.speedY > maxSpeedY) {
                            this.speedY = -maxSpeedY;
                        }
                    }

                    if (this.phase != 1 && GameCanvas.wasKeyDown(16)) {
                        verticalInput = 1;
                        this.speedY += throttleAccel * delta >> 8;
                        // The down key cannot slow the climb below minSpeedY. Upward speed only
                        // goes down to that floor and never reverses.
                        if (-this.speedY < minSpeedY) {
                            this.speedY = -minSpeedY;
                        }
                    }

                    // Example: at speedY -23040 with delta 256, the subtraction gives -61440,
                    // which overshoots cruise speed and is snapped to -38400.
                    if (verticalInput == 0) {
                        // settle back to the cruise speed
                        if (-this.speedY < cruiseSpeedY) {
                            this.speedY -= throttleAccel * delta >> 8;
                            if (-this.speedY > cruiseSpeedY) {
                                this.speedY = -cruiseSpeedY;
                            }
                        } else {
                            this.speedY += throttleAccel * delta >> 8;
                            if (-this.speedY < cruiseSpeedY) {
                                this.speedY = -cruiseSpeedY;
                            }
                        }
                    }
                }

                // A bounce pushes speedY down at three times throttleAccel until upward speed
                // reaches the minSpeedY floor. Then the bounce ends and input returns.
                if (this.bouncing) {
                    this.speedY += (throttleAccel * 3 * delta >> 8);
                    if (-this.speedY < minSpeedY) {
                        this.speedY = -minSpeedY;
                        this.bouncing = false;
                    }
                }

                // Steering is not blocked by bouncing, only by a halt or a script.
                if (!this.halted && !this.scripted) {
                    if (this.phase != 1) {
                        if (GameCanvas.wasKeyDown(2) || GameCanvas.isKeyDown(2)) {
                            horizontalInput = 1;
                            // steering against the current direction uses the stronger acceleration
                            this.speedX -= ((this.speedX > 0 ? steerBoost : steerAccel) * delta >> 8);
                        }

                        if (GameCanvas.wasKeyDown(4) || GameCanvas.isKeyDown(4)) {
                            horizontalInput = 1;
                            this.speedX += ((this.speedX < 0 ? steerBoost : steerAccel) * delta >> 8);
                        }
                    }

                    // Without horizontal input the speed decays towards 0 at steerAccel and stops
                    // exactly at 0 instead of changing sign.
                    if (horizontalInput == 0) {
                        // Each branch applies the decay to speedX first, then replaces it with 0
                        // if the sign flipped.
                        this.speedX = this.speedX < 0
                                ? ((this.speedX += (steerAccel * delta >> 8)) > 0 ? 0 : this.speedX)
                                : ((this.speedX -= (steerAccel * delta >> 8)) < 0 ? 0 : this.speedX);
                    }
                }

                this.speedX = this.speedX > maxSpeedX ? maxSpeedX : this.speedX;
                this.speedX = this.speedX < -maxSpeedX ? -maxSpeedX : this.speedX;
                if (this.phase != 1) {
                    this.playerY += this.speedY * delta >> 8;
                }

                if (this.phase != 1) {
                    this.playerX += this.speedX * delta >> 8;
                }

                // Dying skips all of these. A halt skips only the hit checks, while the edge clamp
                // and pickups still apply.
                if (this.phase != 1) {
                    if (!this.halted) {
                        this.checkSpriteCollision(graphics);
                        this.checkBounceHit();
                        this.checkStopHit();
                    }

                    this.clampX();
                    this.checkPickups();
                }

                this.hitWall = false;
            }
        }
    }

    /**
     * Tests the player's 11x22 screen box against Enemy2 objects and returns true on any contact.
     * Enemies in state 4 are ignored. A vertical gap over 4352 (17 pixels) is treated as a head-on
     * contact, anything closer as a side contact. Kind 3 explodes on either contact and starts a
     * bounce.
     */
    private boolean checkSpriteCollision(Graphics graphics) {
        int screenX = this.playerX - cameraX >> 8;
        int screenY = this.playerY - cameraY >> 8;
        Enemy2 enemy;
        if ((enemy = this.findEnemy(screenX - 5, screenY - 22, 11, 22, (Enemy2) null)) != null && enemy.state != 4) {
            this.hitWall = true;
            boolean farApart = false;
            if (Math.abs(this.playerY - enemy.y) > 4352) {
                farApart = true;
            }

            if (!farApart) {
                if (enemy.kind == 3) {
                    if (time - this.lastEventTime > 50) {
                        this.reduceHealth(1);
                        this.lastEventTime = time;
                    }

                    // The player is pushed back through the bounce in updatePlayer, while the
                    // kind-3 enemy is removed.
                    this.bouncing = true;

                    for (int i = 0; i < 6; ++i) {
                        int offsetX = Math.abs(random.nextInt() % 19) << 8;
                        int offsetY = Math.abs(random.nextInt() % 9) << 8;
                        Effect effect;
                        if ((effect = game.allocEffect()) != null) {
                            effect.initHit(enemy.x + offsetX - 52 - 26 - sprites[49].width, enemy.y + offsetY - 24 - 12 - sprites[49].height);
                        }
                    }

                    enemy.active = false;
                    return true;
                }

                enemy.markHit();
                // push both apart, each based on the other's old position
                int newPlayerX;
                int newEnemyX;
                if (this.playerX < enemy.x) {
                    newPlayerX = enemy.x - 2816;
                    newEnemyX = this.playerX + 2816;
                } else {
                    newPlayerX = enemy.x + 2816;
                    newEnemyX = this.playerX - 2816;
                }

                this.playerX = newPlayerX;
                enemy.x = newEnemyX;

                // Whoever moves faster towards the other wins. The loser takes 1 damage and gets
                // 1.5 times the winner's speed, and the winner rebounds. A 50-time cooldown on
                // each side stops repeated hits from one contact.
                if (this.speedX > 0 && this.speedX > enemy.velocityX || this.speedX < 0 && this.speedX < enemy.velocityX) {
                    if (time - enemy.deathTime > 50) {
                        enemy.takeDamage(1);
                        enemy.velocityX = this.speedX * 6 / 4;
                        this.speedX *= -1;
                        enemy.deathTime = time;
                        return true;
                    }
                } else if (time - this.lastEventTime > 50) {
                    this.reduceHealth(1);
                    this.speedX = enemy.velocityX * 6 / 4;
                    enemy.velocityX *= -1;
                    this.lastEventTime = time;
                }

                return true;
            }

            if (enemy.kind == 3) {
                if (time - this.lastEventTime > 50) {
                    this.reduceHealth(1);
                    this.lastEventTime = time;
                }

                this.bouncing = true;

                for (int i = 0; i < 6; ++i) {
                    int offsetX = Math.abs(random.nextInt() % 19) << 8;
                    int offsetY = Math.abs(random.nextInt() % 9) << 8;
                    Effect effect;
                    if ((effect = game.allocEffect()) != null) {
                        effect.initHit(enemy.x + offsetX - 52 - 26 - sprites[49].width, enemy.y + offsetY - 24 - 12 - sprites[49].height);
                    }
                }

                enemy.active = false;
                return true;
            }

            // A head-on contact moves the enemy 5632 (22 pixels) further ahead of or behind the
            // player, keeping its side. It causes no damage.
            if (this.playerY < enemy.y) {
                enemy.y = this.playerY + 5632;
                return true;
            }

            enemy.y = this.playerY - 5632;
            return true;
        }

        return false;
    }

    /**
     * Keeps the player between 11008 and 24320 (43 to 95 pixels). It only damages on a frame where
     * hitWall was set, with a 128-time cooldown. Returns true when the position was clamped.
     */
    private boolean clampX() {
        if (this.playerX >= 11008 && this.playerX <= 24320) {
            return false;
        } else {
            // Damage applies only on a frame where a sprite contact set hitWall. Going past the
            // edge on its own is just clamped.
            if (this.hitWall) {
                if (time - this.lastEventTime > 128) {
                    this.reduceHealth(1);
                    this.lastEventTime = time;
                }
            }

            // The limits are the same 11008 and 11008 + 13312 = 24320 that checkLevelEvents uses
            // to place the roadside obstacles.
            if (this.playerX < 11008) {
                this.playerX = 11008;
            } else if (this.playerX > 24320) {
                this.playerX = 24320;
            }

            this.hitWall = false;
            return true;
        }
    }

    /**
     * Checks obstacle effects of kinds 17 to 20 that are on screen vertically. The player's box is
     * shrunk to 8x15, inset 1 and 3 pixels. The first obstacle hit costs 1 health, with a 50-tick
     * cooldown, starts a bounce, scatters 6 hit effects inside the obstacle's bounds and removes
     * it. It then returns true without checking the rest.
     */
    private boolean checkBounceHit() {
        int playerLeft = this.playerX - cameraX >> 8;
        int playerTop = this.playerY - cameraY >> 8;
        playerLeft -= 5;
        playerTop -= 22;

        for (int i = 0; i < 60; ++i) {
            if (effects[i].alive) {
                if (effects[i].kind == 17 || effects[i].kind == 18 || effects[i].kind == 19 || effects[i].kind == 20) {
                    int effectX = effects[i].x - cameraX >> 8;
                    int effectY;
                    if ((effectY = effects[i].y - cameraY >> 8) > 0 && effectY < GameCanvas.screenHeight
                            && overlaps(effectX, effectY, effects[i].width, effects[i].height, playerLeft + 1, playerTop + 3, 8, 15)) {
                        if (time - this.lastEventTime > 50) {
                            this.reduceHealth(1);
                            this.lastEventTime = time;
                        }

                        this.bouncing = true;

                        for (int j = 0; j < 6; ++j) {
                            int offsetX = Math.abs(random.nextInt() % effects[i].width) << 8;
                            int offsetY = Math.abs(random.nextInt() % effects[i].height) << 8;
                            Effect effect;
                            if ((effect = game.allocEffect()) != null) {
                                effect.initHit(effects[i].x + offsetX, effects[i].y + offsetY);
                            }
                        }

                        effects[i].alive = false;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Kind-16 effects are the stop markers placed by spawnObjects. Their y is taken as the bottom
     * edge, so the top is y minus height.
     */
    private boolean checkStopHit() {
        int playerLeft = this.playerX - cameraX >> 8;
        int playerTop = this.playerY - cameraY >> 8;
        playerLeft -= 5;
        playerTop -= 22;

        for (int i = 0; i < 60; ++i) {
            if (effects[i].alive && effects[i].kind == 16) {
                int effectX = effects[i].x - cameraX >> 8;
                int effectTop = (effects[i].y - cameraY >> 8) - effects[i].height;
                if (effectTop > 0 && effectTop < GameCanvas.screenHeight
                        && overlaps(effectX, effectTop, effects[i].width, effects[i].height, playerLeft, playerTop, 11, 22)) {
                    // Only a player moving up or standing still is halted, and the halt zeroes
                    // only speedX. The method returns true on overlap either way.
                    if (this.speedY <= 0) {
                        this.halted = true;
                        this.speedX = 0;
                        this.lastEventTime = time;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Kind-6 effects are the pickups placed by spawnObjects. The position is treated as 7 pixels
     * right of and below the box corner. params[0] 0 refills health, 2 or 3 add a life up to 3,
     * and other values are just consumed. A pickup that would be wasted stays on the field and
     * ends the scan with false.
     */
    private boolean checkPickups() {
        int playerLeft = this.playerX - cameraX >> 8;
        int playerTop = this.playerY - cameraY >> 8;
        playerLeft -= 5;
        playerTop -= 22;

        for (int i = 0; i < 60; ++i) {
            if (effects[i].alive) {
                if (effects[i].kind == 6) {
                    int effectX = effects[i].x - cameraX >> 8;
                    int effectY;
                    if ((effectY = effects[i].y - cameraY >> 8) - 7 > 0 && effectY - 7 < GameCanvas.screenHeight
                            && overlaps(effectX - 7, effectY - 7, effects[i].width, effects[i].height, playerLeft, playerTop, 11, 22)) {
                        switch (effects[i].params[0]) {
                            case 0:
                                if (health == maxHealth) {
                                    return false;
                                }

                                health = maxHealth;
                                break;
                            case 2:
                            case 3:
                                if (lives >= 3) {
                                    return false;
                                }

                                ++lives;

                                // remember the pickup so it is not spawned again on restart
                                for (int slot = 0; slot < this.collectedY.length; ++slot) {
                                    if (this.collectedY[slot] == 0) {
                                        this.collectedY[slot] = effects[i].y;
                                        break;
                                    }
                                }
                        }

                        effects[i].alive = false;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Takes a rectangle in screen pixels and compares it with the same shrunken 8x15 player box as
     * checkBounceHit. On overlap it calls reduceHealth(1) with no cooldown of its own.
     */
    public final boolean collidesRect(int x, int y, int width, int height) {
        int playerLeft = this.playerX - cameraX >> 8;
        int playerTop = this.playerY - cameraY >> 8;
        playerLeft -= 5;
        playerTop -= 22;
        if (overlaps(x, y, width, height, playerLeft + 1, playerTop + 3, 8, 15)) {
            this.reduceHealth(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports whether a screen-pixel rectangle overlaps any live obstacle of kinds 17 to 20. It
     * causes no damage.
     */
    public final boolean collidesObstacle(int x, int y, int width, int height) {
        for (int i = 0; i < 60; ++i) {
            if (effects[i].alive && (effects[i].kind == 17 || effects[i].kind == 18 || effects[i].kind == 19
                    || effects[i].kind == 20) && overlaps(x, y, width, height, effects[i].x - cameraX >> 8,
                    effects[i].y - cameraY >> 8, effects[i].width, effects[i].height)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Spawn rows hold kind, x and y, and object rows hold kind, x, y, flag and used. Coordinates
     * are halved and converted to fixed point, and x is moved half a tile right to the tile
     * centre.
     */
    private void spawnObjects() {
        for (int i = 0; i < this.levelData.spawnCount; ++i) {
            int slot;
            // Searches collectedY for this spawn's y. The loop ends early only on a match.
            for (slot = 0; slot < this.collectedY.length
                    && this.collectedY[slot] != this.levelData.spawns[i][2] * 128 >> 8 << 8; ++slot) {
            }

            // skip spawns that were already collected
            if (slot >= this.collectedY.length) {
                Effect effect;
                if ((effect = this.allocEffect()) != null) {
                    effect.initPickup((this.levelData.spawns[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8,
                            this.levelData.spawns[i][2] * 128 >> 8 << 8, this.levelData.spawns[i][0]);
                }
            }
        }

        // Only kind-16 objects are placed at load time. Other object kinds are spawned as the
        // player approaches, in checkLevelEvents.
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            if (this.levelData.objects[i][0] == 16) {
                Effect effect;
                if ((effect = this.allocEffect()) != null) {
                    effect.initHalt((this.levelData.objects[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8,
                            this.levelData.objects[i][2] * 128 >> 8 << 8);
                }
            }
        }
    }

    /**
     * Slot 0 of enemies2 is used as the chaser. It counts as near while active and within one
     * screen height of the player vertically.
     */
    private boolean isChaserNear() {
        return this.enemies2[0].active && Math.abs(this.playerY - this.enemies2[0].y) < GameCanvas.screenHeight << 8;
    }

    /**
     * The order matters. The finish checks come first, then the death sequence, completion,
     * checkpoint, chaser triggers, and finally the row-driven spawns. An early return on a finish
     * frame skips everything after it.
     */
    private void checkLevelEvents() {
        if (dialogOpen) {
            return;
        }

        // updateFinish, which runs while finishing is set, starts script 288. That sets scripted
        // and stops this branch from firing again.
        if (this.levelId == 2 && cameraY <= 0 && !this.scripted) {
            this.finishLevel(288);
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FinishGoodSP"), 1);
            return;
        }

        // The !finishing guard makes this fire once. Kind 5 and 15 effects are removed before the
        // finish starts.
        if (this.levelId == 4 && cameraY <= 0 && !this.finishing) {
            for (int i = 0; i < 60; ++i) {
                if ((effects[i].kind == 5 || effects[i].kind == 15) && effects[i].alive) {
                    effects[i].alive = false;
                }
            }

            this.finishLevel(256);
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FinishGoodSP"), 1);
            return;
        }

        // 256 ticks after death, a lost life or game over is shown and lastEventTime is reset. 512
        // ticks after that, a spare pickup is spent to restart, or the game stays over.
        if (this.phase == 1) {
            if (time - this.lastEventTime > 256) {
                if (lives > 0) {
                    if (!showLifeLost) {
                        this.lastEventTime = time;
                        showLifeLost = true;
                    }
                } else if (!showGameOver) {
                    this.lastEventTime = time;
                    showGameOver = true;
                }
            }

            if (time - this.lastEventTime > 512) {
                if (lives <= 0) {
                    showGameOver = true;
                    return;
                }

                --lives;
                this.resetLevel();
            }
        }

        // Level 2 completes only once the finish script has brought both speeds to 0 at the top
        // and all 8 Enemy2 slots are inactive.
        if (this.levelId == 2 && cameraY <= 0 && this.scripted && this.speedX == 0 && this.speedY == 0) {
            for (int i = 0; i < 8; ++i) {
                if (this.enemies2[i].active) {
                    return;
                }
            }

            ++gameState.progress;
            finished = true;
            return;
        }

        // Level 4 completes at the top once the intro overlay is gone.
        if (this.levelId == 4 && cameraY <= 0 && !showIntro) {
            ++gameState.progress;
            finished = true;
            return;
        }

        // Passing the checkpoint row sets the flag that resetLevel reads to choose the restart
        // position.
        if (this.levelData.bounds[1] != 1 && this.playerY <= (this.levelData.bounds[0] * 128 >> 8) << 8) {
            this.levelData.bounds[1] = 1;
        }

        if (!this.scripted) {
            for (int i = 0; i < this.levelData.triggerCount; ++i) {
                Enemy2 chaser;
                // Trigger rows give a halved pixel range that is compared with playerY in pixels.
                // While the player is inside a range and the chaser is not near, it is respawned
                // 7040 (27.5 pixels) below the bottom of the screen.
                if (this.levelData.scrollTriggers[i][0] * 128 >> 8 <= this.playerY >> 8
                        && this.levelData.scrollTriggers[i][1] * 128 >> 8 >= this.playerY >> 8
                        && !this.isChaserNear() && (chaser = this.enemies2[0]) != null) {
                    chaser.spawnBoat(this.playerX, cameraY + (GameCanvas.screenHeight << 8) + 7040);
                }
            }
        }

        for (int i = 0; i < this.levelData.eventCount; ++i) {
            // A row fires once, when the player reaches its y. After the checkpoint, only rows
            // above the checkpoint can fire, so restarted attempts skip the events behind it.
            if ((this.levelData.bounds[1] != 1
                    || this.levelData.events[i][2] * 128 >> 8 < this.levelData.bounds[0] * 128 >> 8)
                    && this.levelData.events[i][4] != 1
                    && this.levelData.events[i][2] * 128 >> 8 >= this.playerY >> 8) {
                this.levelData.events[i][4] = 1;
                int spawnY = cameraY;
                // flag 1 spawns below the screen instead of above it
                if (this.levelData.events[i][3] == 1) {
                    spawnY += GameCanvas.screenHeight << 8;
                    spawnY += 5632;
                }

                switch (this.levelData.events[i][0]) {
                    case 1: {
                        Enemy2 enemy;
                        if ((enemy = this.allocEnemy2()) != null) {
                            enemy.spawnBoat((this.levelData.events[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8, spawnY);
                        }
                        break;
                    }
                    case 2: {
                        Enemy2 enemy;
                        if ((enemy = this.allocEnemy2()) != null) {
                            enemy.spawnPolice((this.levelData.events[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8, spawnY);
                        }
                        break;
                    }
                    case 9: {
                        Enemy enemy;
                        if ((enemy = this.allocEnemy()) != null) {
                            enemy.spawnSide((this.levelData.events[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8);
                        }
                        break;
                    }
                    case 10: {
                        Enemy enemy;
                        if ((enemy = this.allocEnemy()) != null) {
                            enemy.spawnSideRight((this.levelData.events[i][1] * 128 >> 8) + this.mainLayer.tileW[0] / 2 << 8);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Kind-3 rows spawn a crossing Enemy2 one screen ahead of the player. The speed is 20 to
        // 39 pixels halved: a random remainder of 5 gives (25 << 8) * 128 >> 8 = 3200. Flag 1
        // starts it at the right and reverses the speed.
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            if (this.levelData.objects[i][0] == 3
                    && this.levelData.objects[i][2] * 128 >> 8 >= (this.playerY >> 8) - GameCanvas.screenHeight
                    && this.levelData.objects[i][4] != 1) {
                this.levelData.objects[i][4] = 1;
                int spawnX = 13 + this.mainLayer.tileW[0] / 2 << 8;
                int velocityX = (Math.abs(random.nextInt() % 20) + 20 << 8) * 128 >> 8;
                if (this.levelData.objects[i][3] == 1) {
                    spawnX = worldWidth - 3328 - (this.mainLayer.tileW[0] / 2 << 8);
                    velocityX *= -1;
                }

                Enemy2 enemy;
                if ((enemy = this.allocEnemy2()) != null) {
                    enemy.spawnWall(spawnX, this.levelData.objects[i][2] * 128 >> 8 << 8, velocityX);
                }
            }
        }

        // Obstacles are placed two screens ahead of the player. Example: kind 18 with flag 1 gives
        // 11008 + 13312 - 4096 = 20224.
        for (int i = 0; i < this.levelData.objectCount; ++i) {
            if ((this.levelData.objects[i][0] == 17 || this.levelData.objects[i][0] == 18
                    || this.levelData.objects[i][0] == 19 || this.levelData.objects[i][0] == 20)
                    && this.levelData.objects[i][2] * 128 >> 8 >= (this.playerY >> 8) - GameCanvas.screenHeight * 2
                    && this.levelData.objects[i][4] != 1) {
                this.levelData.objects[i][4] = 1;
                // flag 1 places the object against the right edge, wider kinds further in
                int spawnX = 0;
                if (this.levelData.objects[i][0] == 17) {
                    spawnX = 11008;
                    if (this.levelData.objects[i][3] == 1) {
                        spawnX += 13312;
                        spawnX -= 2048;
                    }
                } else if (this.levelData.objects[i][0] == 18) {
                    spawnX = 11008;
                    if (this.levelData.objects[i][3] == 1) {
                        spawnX += 13312;
                        spawnX -= 4096;
                    }
                } else if (this.levelData.objects[i][0] == 19) {
                    spawnX = 11008;
                    if (this.levelData.objects[i][3] == 1) {
                        spawnX += 13312;
                        spawnX -= 6144;
                    }
                } else if (this.levelData.objects[i][0] == 20) {
                    spawnX = 11008;
                    if (this.levelData.objects[i][3] == 1) {
                        spawnX += 13312;
                        spawnX -= 8192;
                    }
                }

                Effect effect;
                if ((effect = this.allocEffect()) != null) {
                    effect.initRailing(spawnX, this.levelData.objects[i][2] * 128 >> 8 << 8,
                            this.levelData.objects[i][0]);
                }
            }
        }
    }

    /**
     * finishStage 256 (level 4) runs once. It starts the script, switches the Enemy2s to finish
     * mode, spawns a scripted Enemy, shows message 15, then moves to 257, which falls through to
     * default. Stage 288 (level 2) repeats every frame while finishing.
     */
    private void updateFinish() {
        switch (this.finishStage) {
            case 256: {
                if (!this.scripted) {
                    this.startScript(this.finishStage);
                }

                for (int i = 0; i < 8; ++i) {
                    if (this.enemies2[i].active && this.enemies2[i].kind != 3) {
                        this.enemies2[i].setMode(this.finishStage);
                    }
                }

                Enemy enemy;
                if ((enemy = this.allocEnemy()) != null) {
                    enemy.spawnPattern(17664, -12800, 1000, 0);
                    enemy.setScript(this.finishStage);
                }
                this.showMessage(15);
                ++this.finishStage;
                break;
            }
            case 288:
                if (!this.scripted) {
                    this.startScript(this.finishStage);
                }

                for (int i = 0; i < 8; ++i) {
                    if (this.enemies2[i].active && this.enemies2[i].kind != 3) {
                        this.enemies2[i].setMode(this.finishStage);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The script then runs from updateScript on each frame that has no dialog open.
     */
    private void startScript(int scriptId) {
        this.scriptPhase = scriptId;
        this.scripted = true;
    }

    /**
     * Script 1 accelerates upward until cruise speed and then hands control back. Scripts 256 and
     * 288 never clear scripted, so input and damage stay off until resetLevel.
     */
    private void updateScript(int delta) {
        if (!dialogOpen) {
            if (this.scripted) {
                switch (this.scriptPhase) {
                    case 1:
                        this.speedY -= throttleAccel * delta >> 8;
                        if (-this.speedY >= cruiseSpeedY) {
                            this.scripted = false;
                            return;
                        }
                        break;
                    case 256:
                    case 288: {
                        this.speedY += throttleAccel * delta >> 8;
                        // Braking would otherwise carry speedY past 0 into downward motion.
                        if (-this.speedY <= 0) {
                            this.speedY = 0;
                        }

                        // steer towards the nearer side of the road and stop there
                        int steer = steerAccel / 5 * delta >> 8;
                        // 17664 is the midpoint of the 11008 to 24320 band. The player drifts to
                        // the nearer side at most maxSpeedX / 3 and stops at 24064 or 11264, one
                        // pixel inside the band edges.
                        if (this.playerX > 17664) {
                            if (this.speedX < 0) {
                                this.speedX = 0;
                            }

                            if (this.playerX < 24064) {
                                this.speedX += steer;
                            } else {
                                this.speedX = 0;
                            }
                        } else {
                            if (this.speedX > 0) {
                                this.speedX = 0;
                            }

                            if (this.playerX > 11264) {
                                this.speedX -= steer;
                            } else {
                                this.speedX = 0;
                            }
                        }

                        if (this.speedX > maxSpeedX / 3) {
                            this.speedX = maxSpeedX / 3;
                        }

                        if (this.speedX < -maxSpeedX / 3) {
                            this.speedX = -maxSpeedX / 3;
                        }
                        break;
                    }
                    default:
                        return;
                }
            }
        }
    }
}
