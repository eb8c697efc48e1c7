/*
 * Runs a vertical chase level in which the camera is placed from elapsed time along a track path,
 * and the player steers within the visible screen. Each frame, updateAndRender (in mode 2) moves
 * the camera, draws the map and blocks, spawns enemies whose rows come into view, runs the
 * scripted intro and goal phases, updates physics and collisions, then draws actors and overlays.
 * Positions are 8.8 fixed point, and every level or track coordinate is halved with *128>>8 to
 * match the half-size world. Block screen positions written by drawBlocks are read back by the
 * collision checks later in the same frame. One timestamp, lastEventTime, serves as the hit
 * cooldown, death timer, invulnerability timer and finish-animation clock, so any code that
 * restamps it shifts all of these.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Chase level: the camera follows a track path upwards while the player
 * steers around blocks and enemies.
 */
public final class RaceScreen extends GameBase {

    /**
     * Set by the constructor to the newest instance, next to the inherited game reference.
     */
    public static RaceScreen current;

    // screen-dependent divisors for the movement constants below
    private static final int scaleX = 11 * 1600 / GameCanvas.screenWidth * 9 / 10;
    /**
     * Integer division runs left to right, so for a 208-pixel-high screen this is 20800 / 208 =
     * 100, then *9 = 900, then /10 = 90. Smaller screens give larger divisors and so slower
     * movement constants.
     */
    private static final int scaleY = 13 * 1600 / GameCanvas.screenHeight * 9 / 10;

    /**
     * Velocity change per 256 units of dt, applied as (accel * dt) >> 8. With scaleX 90 this is
     * 13107200 / 90 = 145635.
     */
    public static final int steerAccel = 200 * 256 * 256 / scaleX;
    public static final int pitchAccel = 200 * 256 * 256 / scaleY;
    /**
     * The boost values replace the normal acceleration when a key pushes against the current
     * motion, so reversing is quicker than speeding up.
     */
    public static final int steerBoost = 300 * 256 * 256 / scaleX;
    public static final int pitchBoost = 300 * 256 * 256 / scaleY;
    /**
     * Cap on the size of velX. With scaleX 90 it is 4096000 / 90 = 45511.
     */
    private static final int maxSteer = 250 * 256 * 64 / scaleX;
    private static final int maxPitch = 250 * 256 * 64 / scaleY;

    /**
     * Screen-space top-left of each block's top face, indexed like map points and rewritten by
     * every drawBlocks call.
     */
    public int[] blockXs;
    /**
     * Value of elapsed at which pastCheckpoint is set. resetLevel does not clear pastCheckpoint,
     * so every restart after that point resumes from here.
     */
    private int checkpointTime = 11500;
    private boolean pastCheckpoint;
    /**
     * 8.8 velocities. Each frame the position moves by (vel * dt) >> 8.
     */
    public int velX, velY;
    private int state; // 0 - alive, 1 - dead
    /**
     * While true, elapsed stops, key input, drag and screen clamping are skipped, block hits are
     * ignored, and applyPhase drives the velocities instead.
     */
    private boolean frozen;
    private int phase; // 1 - intro, 2 - moving to the goal, 3 - finished
    public int[] blockYs;
    /**
     * Camera movement over the last updateCamera call. A deltaX of -1 marks a reset with no
     * previous camera position; updateCamera then zeroes deltaX alone.
     */
    public int deltaX, deltaY;

    public LevelData levelData;
    private TrackPath track;
    /**
     * elapsed drives the track position. wavePhase and arcAngle animate the lines drawn round the
     * player. steerSmooth eases toward steerDir. crashFrames counts draws left with the crash
     * sprite.
     */
    private int elapsed, wavePhase, arcAngle, steerDir, steerSmooth, crashFrames;
    /**
     * Y values of life pickups taken this run, with 0 marking a free slot. spawnEffects reads them
     * so that taken pickups do not come back after a reset.
     */
    private int[] collected;

    /**
     * Only registers the instance. The map, track and sounds are set up by loadLevel.
     */
    public RaceScreen(int levelId) {
        game = this;
        RaceScreen.current = this;
    }

    /**
     * Always loads the same map file, whatever levelId is, and swallows any load exception.
     */
    public final void loadLevel(int levelId) {
        this.levelId = levelId;
        time = 0;
        collected = new int[10];
        for (int i = 0; i < collected.length; i++)
            collected[i] = 0;
        blockXs = new int[32];
        blockYs = new int[32];
        map = new LevelMap();
        try {
            map.load("/lev5.bin", 0, false);
        } catch (Exception e) {
        }

        // world size in 8.8 fixed point, scaled by one half
        worldWidth = (map.cols[0] * map.tileW[0]) << 8;
        // Example: 40 columns of 16 px gives 640 px, which is 163840 in 8.8. The halving below
        // turns it into 81920, which is 320 px.
        worldHeight = (map.rows[0] * map.tileH[0]) << 8;
        worldWidth = worldWidth * 128 >> 8;
        worldHeight = worldHeight * 128 >> 8;

        track = new TrackPath();
        track.load(TrackPath.DEFAULT_TRACK);

        SoundManager.getInstance().getSound("/ChaseTuneSP");
        SoundManager.getInstance().getSound("/FinishGoodSP");
        SoundManager.getInstance().getSound("/FinishBadSP");
    }

    public final void resetLevel() {
        super.resetLevel();

        health = 8;
        maxHealth = 8;
        state = 0;
        elapsed = 0;
        crashFrames = 0;

        frozen = false;
        deltaX = -1;
        deltaY = -1;

        // The camera starts horizontally centred at the bottom of the world. Reaching cameraY 0 at
        // the top ends the chase in triggerSpawns.
        cameraX = worldWidth / 2 - (GameCanvas.screenWidth / 2 << 8);
        cameraY = worldHeight - (GameCanvas.screenHeight << 8);
        // The player starts at the first track point, moved half a screen plus 31 px further down.
        // The phase-1 intro in applyPhase then flies it up into view.
        playerX = track.pointAt(0)[0] << 8;
        playerY = track.pointAt(0)[1] << 8;
        playerX = playerX * 128 >> 8;
        playerY = playerY * 128 >> 8;
        playerY += (GameCanvas.screenHeight << 8) / 2 + (31 << 8);
        velX = 0;
        velY = 0;

        // A checkpoint restart puts the camera on the track point itself rather than centring it,
        // and puts the player one screen height below that point.
        if (pastCheckpoint) {
            elapsed = checkpointTime;

            // 28000 units of elapsed cover the whole 2^20 track range. Example: 11500 * 1048576 /
            // 28000 = 430665, about 41% along. The long keeps the product from overflowing an int.
            long pos = elapsed * 1048576L / 28000;
            cameraX = track.pointAt((int)pos)[0] << 8;
            cameraY = track.pointAt((int)pos)[1] << 8;
            cameraX = cameraX * 128 >> 8;
            cameraY = cameraY * 128 >> 8;
            playerX = cameraX;
            playerY = cameraY + (GameCanvas.screenHeight << 8);

        }

        levelData = null;
        // A new LevelData replaces the old one, whose events[i][7] flags were set as enemies
        // spawned.
        levelData = new LevelData(levelId);

        clearEnemies();
        clearEffects();
        spawnEffects();

        // The intro phase starts frozen, so the player can't steer until applyPhase releases it.
        setPhase(1);
    }

    /**
     * Damage is skipped while invulnerable or finished, but crashFrames is still set, so the crash
     * sprite shows for three draws either way.
     */
    private void hurtPlayer(int amount) {
        if (!invulnerable && !finished) {
            health -= amount;
        }
        crashFrames = 3;
    }

    /**
     * The order matters. The camera moves first so that everything after it uses this frame's
     * camera. drawWorld runs before updatePhysics because it fills blockXs and blockYs, which the
     * block collision reads. Of the updatePhysics result, only GameState.TITLE is passed on.
     */
    public final int updateAndRender(Graphics g, int dt) {
        int signal;

        if ((signal = super.updateAndRender(g, dt)) == GameState.TITLE)
            return GameState.TITLE;
        if (signal == GameState.LEVEL_DONE)
            return GameState.LEVEL_DONE;

        if (mode == 2) {
            updateCamera(dt);
            drawWorld(g);
            triggerSpawns();
            applyPhase(dt);
            int signal1 = updatePhysics(dt);
            drawEnemies(g, dt);
            drawPlayer(g, dt);
            drawEffects(g, dt);
            drawHud(g, 1, 1);
            if (showGameOver)
                drawGameOver(g);
            else if (showLifeLost)
                drawLifeLost(g);
            if (paused)
                drawPaused(g);

            if (signal1 == GameState.TITLE)
                return GameState.TITLE;
        }

        return 0;
    }

    private void drawWorld(Graphics g) {
        // The map is offset by the camera in whole pixels. The 8.8 fraction is dropped.
        map.draw(g, 0, -(cameraX >> 8), -(cameraY >> 8));
        drawBlocks(g);
    }

    /**
     * The camera is recomputed from elapsed on each call rather than added up. It returns early
     * while paused or dead, which leaves the camera and its deltas unchanged.
     */
    private void updateCamera(int dt) {
        if (paused)
            return;

        if (state == 1)
            return;

        int oldX = cameraX, oldY = cameraY;
        if (!frozen)
            elapsed += dt;

        long pos = elapsed * 1048576L / 28000;
        // Clamps to the last valid index. At elapsed 28000, pos would be exactly 1048576.
        if (pos >= 1048576)
            pos = 1048575;
        int[] sol = track.pointAt((int)pos);
        cameraX = sol[0] << 8;
        cameraY = sol[1] << 8;
        // Track points are in full map units, while the world is stored at half size, so the same
        // *128>>8 halving as worldWidth/worldHeight keeps the camera in world space.
        cameraX = cameraX * 128 >> 8;
        cameraY = cameraY * 128 >> 8;
        cameraX -= (GameCanvas.screenWidth << 8) / 2;
        cameraY -= (GameCanvas.screenHeight << 8) / 2;

        if (cameraX < 0)
            cameraX = 0;
        // Example: a 320 px world (81920) and a 176 px screen (45056) give a largest cameraX of
        // 36864, which is 144 px.
        if (cameraX > worldWidth - (GameCanvas.screenWidth << 8))
            cameraX = worldWidth - (GameCanvas.screenWidth << 8);
        if (cameraY < 0)
            cameraY = 0;
        if (cameraY > worldHeight - (GameCanvas.screenHeight << 8))
            cameraY = worldHeight - (GameCanvas.screenHeight << 8);
        if (deltaX != -1) {
            deltaX = cameraX - oldX;
            deltaY = cameraY - oldY;
        } else
            deltaX = 0;
    }

    /**
     * Draws each block as a fake 3D stack. Layers 0 to 3 are side faces and layer 4 is the top
     * face. Each layer's offset from the screen centre is scaled by (34 + 3j) / 34. Map points are
     * used as screen coordinates, with no camera offset.
     */
    private void drawBlocks(Graphics g) {
        for (int i = 0; i < map.pointCount; i++) {
            int x = map.pointX[i];
            x += 4;
            int y = map.pointY[i];
            y += 3;

            int offX = sprites[28].width / 2;
            int offY = sprites[28].height / 2;
            x += offX;
            y += offY;
            int rotX, rotY;
            // five layers, each pushed a bit further out from the screen centre
            for (int j = 0; j < 5; j++) {
                int srcX = x - GameCanvas.screenWidth / 2;
                int srcY = y - GameCanvas.screenHeight / 2;
                // Example: a block 20 px right of centre lands 20 * 46 / 34 = 27 px out at layer
                // 4. Integer division truncates toward zero, so the scaling is the same on both
                // sides.
                rotX = (srcX * (34 + j * 3)) / 34;
                rotY = (srcY * (34 + j * 3)) / 34;
                int drawX = rotX + GameCanvas.screenWidth / 2;
                int drawY = rotY + GameCanvas.screenHeight / 2;

                switch (j) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // A side face is drawn only on the side away from the centre. Layers exactly
                    // on a centre line draw no face for that axis. Left and top faces are shifted
                    // by 32 px.
                    if (drawX > GameCanvas.screenWidth / 2)
                        sprites[43 + j].draw(g, 0, drawX - offX, drawY - offY);
                    if (drawX < GameCanvas.screenWidth / 2)
                        sprites[39 + j].draw(g, 0, drawX - offX + 32, drawY - offY);
                    if (drawY > GameCanvas.screenHeight / 2)
                        sprites[35 + j].draw(g, 0, drawX - offX, drawY - offY);
                    if (drawY < GameCanvas.screenHeight / 2)
                        sprites[31 + j].draw(g, 0, drawX - offX, drawY - offY + 32);
                    break;
                case 4:
                    sprites[28].draw(g, 0, drawX - offX, drawY - offY);
                    // Only the top face's position is kept, and it is what all block collisions
                    // test against.
                    blockXs[i] = drawX - offX;
                    blockYs[i] = drawY - offY;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Tests the player box against each live enemy not already hit, in the first 8 slots. It stops
     * at the first overlap, so at most one enemy is handled per call.
     */
    private boolean checkObjectHits() {
        if (invulnerable)
            return false;

        int ex, ey;
        for (int i = 0; i < 8; i++) {
            if (!enemies[i].alive || enemies[i].state == 1)
                continue;
            ex = (enemies[i].x - cameraX) >> 8;
            ey = (enemies[i].y - cameraY) >> 8;
            ex -= 19;
            ey -= 14;
            // All boxes are in screen pixels. The player box is 7x16 at (-4, -3) from its centre.
            // The enemy box is 9x19 at (-17, -10) from the enemy position.
            if (overlaps((((playerX - cameraX) >> 8) - 6) + 2, ((((playerY - cameraY) >> 8) - 8) + 5), 7, 16, ex + 2, ey + 4, 9, 19)) {
                // Damage and bounce wait for more than 50 time units since the last event. The
                // enemy is still marked as hit below even inside that window.
                if (time - lastEventTime > 50) {
                    hurtPlayer(2);
                    lastEventTime = time;
                    velX *= -1;
                    velY *= -1;
                    if (velY == 0 && velX == 0)
                        velY -= deltaY * 100;
                }
                // Types 13 and 14 are never marked as hit, so they stay and can strike again after
                // the cooldown.
                if (!(enemies[i].type == 13 || enemies[i].type == 14)) {
                    enemies[i].hitTime = time;
                    enemies[i].state = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored while frozen, so the scripted intro and goal approach can pass over blocks.
     */
    private boolean checkBlockHits() {
        if (invulnerable || frozen)
            return false;

        for (int i = 0; i < map.pointCount; i++) {
            int bx = blockXs[i];
            int by = blockYs[i];
            int px = ((playerX - cameraX) >> 8);
            int py = ((playerY - cameraY) >> 8);
            int lx = px - 6;
            int ly = py - 8;
            // The first test uses a 13x20 player box and a cooldown of 30. The edge tests below
            // use a taller 13x24 box against strips one eighth as thick on the bottom, left and
            // right of the face.
            if (time - lastEventTime > 30 && overlaps(lx, ly, 13, 20, bx, by, sprites[28].width, sprites[28].height)) {
                lastEventTime = time;
                int bottom = 0, left = 0, right = 0;
                if (overlaps(lx, ly, 13, 24, bx, by + sprites[28].height * 7 / 8, sprites[28].width, sprites[28].height / 8)) {
                    bottom = 1;
                }
                if (overlaps(lx, ly, 13, 24, bx, by, sprites[28].width / 8, sprites[28].height)) {
                    left = 1;
                }
                if (overlaps(lx, ly, 13, 24, bx + sprites[28].width * 7 / 8, by, sprites[28].width / 8, sprites[28].height)) {
                    right = 1;
                }

                hurtPlayer(1);

                // A bottom hit reverses vertical speed and adds a push against the scroll. Side
                // hits reverse only motion heading into that edge.
                if (bottom != 0) {
                    velY *= -1;
                    velY -= deltaY * 100;
                }
                if (left != 0 && velX > 0)
                    velX *= -1;
                if (right != 0 && velX < 0)
                    velX *= -1;

                return true;
            }
        }
        return false;
    }

    /**
     * Looks for pickup effects (kind 6) among the 60 effect slots. The effect is removed before
     * its checks, so a pickup touched at full health or at 3 lives is used up, but the method
     * returns false.
     */
    private boolean checkPickups() {
        int px, py, ex, ey;

        for (int i = 0; i < 60; i++) {
            if (!effects[i].alive || effects[i].kind != 6)
                continue;
            px = ((playerX - cameraX) >> 8);
            py = ((playerY - cameraY) >> 8);
            px -= 6;
            py -= 8;
            ex = (effects[i].x - cameraX) >> 8;
            ey = (effects[i].y - cameraY) >> 8;
            ex -= 7;
            ey -= 7;
            if (overlaps(ex, ey, effects[i].width, effects[i].height, px, py, 13, 31)) {
                effects[i].alive = false;
                // Type 0 refills health. Types 2 and 3 give a life and record the pickup's y, so
                // it is skipped when spawnEffects runs again. Any other type is just removed.
                switch (effects[i].params[0]) {
                case 0:
                    if (health == maxHealth)
                        return false;
                    health = maxHealth;
                    break;
                case 2:
                case 3:
                    if (lives >= 3)
                        return false;
                    lives++;
                    for (int j = 0; j < collected.length; j++) {
                        if (collected[j] != 0)
                            continue;
                        collected[j] = effects[i].y;
                        return true;
                    }
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the 13x24 player box and damages by 1 on every overlapping call. Unlike the internal
     * checks, it has no cooldown.
     */
    public final boolean collidesRect(int x, int y, int w, int h) {
        if (invulnerable)
            return false;

        int px = ((playerX - cameraX) >> 8);
        int py = ((playerY - cameraY) >> 8);
        px -= 6;
        py -= 8;
        if (overlaps(x, y, w, h, px, py, 13, 24)) {
            hurtPlayer(1);
            return true;
        }
        return false;
    }

    /**
     * Compares against the top-face positions from the last drawBlocks call, so the caller's
     * rectangle must be in screen pixels.
     */
    public final boolean collidesBlock(int x, int y, int w, int h) {
        for (int i = 0; i < map.pointCount; i++) {
            if (overlaps(x, y, w, h, blockXs[i], blockYs[i], sprites[28].width, sprites[28].height))
                return true;
        }
        return false;
    }

    private int updatePhysics(int dt) {
        if (paused)
            return 0;

        // Death happens once: velocity is zeroed, state becomes 1, and the time is stamped for the
        // death sequence in triggerSpawns.
        if (mode == 2 && health <= 0 && state != 1) {
            lastEventTime = time;
            health = 0;
            velX = 0;
            velY = 0;
            state = 1;
        }
        // Invulnerability wears off 768 time units after the last event, unless the bonus is
        // unlocked.
        if (invulnerable && !GameState.bonusUnlocked && time - lastEventTime > 768) {
            invulnerable = false;
        }

        steerDir = 0;
        boolean boost;

        boost = false;
        if (state == 0) {
            // Key bit 2 pushes velX negative and bit 4 pushes it positive. boost is reused as a
            // "key held" flag, which turns off drag below.
            if (!frozen && GameCanvas.wasKeyDown(2)) {
                boost = true;
                steerDir = -3 << 10;
                int accel = steerAccel;
                if (velX > 0)
                    accel = steerBoost;
                velX -= (accel * dt) >> 8;
                // velX is negative here after the subtraction, so clamping to -maxSteer keeps the
                // direction.
                if (Math.abs(velX) > maxSteer)
                    velX = -maxSteer;
            }
            if (!frozen && GameCanvas.wasKeyDown(4)) {
                boost = true;
                steerDir = 3 << 10;
                int accel = steerAccel;
                if (velX < 0)
                    accel = steerBoost;
                velX += (accel * dt) >> 8;
                if (Math.abs(velX) > maxSteer)
                    velX = maxSteer;
            }
            if (!boost && !frozen) {
                // Drag is a third of the acceleration and stops at zero instead of overshooting.
                // Example: steerAccel 145635 gives a drag of 48545, and dt 32 removes 48545 * 32
                // >> 8 = 6068 per frame.
                int drag = steerAccel / 3;
                if (velX < 0) {
                    velX += (drag * dt) >> 8;
                    if (velX > 0)
                        velX = 0;
                } else {
                    velX -= (drag * dt) >> 8;
                    if (velX < 0)
                        velX = 0;
                }
            }
            // Position still moves while frozen, which is how applyPhase's velocities move the
            // player.
            playerX += (velX * dt) >> 8;

            boost = false;
            if (!frozen && GameCanvas.wasKeyDown(8)) {
                boost = true;
                int accel = pitchAccel;
                if (velY > 0)
                    accel = pitchBoost;
                velY -= (accel * dt) >> 8;
                if (-velY > maxPitch)
                    velY = -maxPitch;
            }
            if (!frozen && GameCanvas.wasKeyDown(16)) {
                boost = true;
                int accel = pitchAccel;
                if (velY < 0)
                    accel = pitchBoost;
                velY += (accel * dt) >> 8;
                if (velY > maxPitch)
                    velY = maxPitch;
            }
            if (!boost && !frozen) {
                int drag = pitchAccel / 3;
                if (velY < 0) {
                    velY += (drag * dt) >> 8;
                    if (velY > 0)
                        velY = 0;
                } else {
                    velY -= (drag * dt) >> 8;
                    if (velY < 0)
                        velY = 0;
                }
            }
            playerY += (velY * dt) >> 8;

            // Adding the camera's move keeps the player on the same screen row while the view
            // scrolls.
            playerY += deltaY;

            // Keeps the player 15 px from the top, 23 px from the bottom and 13 px from each side,
            // and zeroes any speed into the edge. This is skipped while frozen, so the intro can
            // start below the screen.
            if (!frozen) {
                if (playerY < cameraY + (15 << 8)) {
                    playerY = cameraY + (15 << 8);
                    velY = 0;
                }
                if (playerY > cameraY + ((GameCanvas.screenHeight - 23) << 8)) {
                    playerY = cameraY + ((GameCanvas.screenHeight - 23) << 8);
                    velY = 0;
                }
                int pos = (playerX - cameraX) >> 8;
                if (pos < 13) {
                    playerX += (13 - pos) << 8;
                    if (velX < 0)
                        velX = 0;
                }
                if (pos > GameCanvas.screenWidth - 13) {
                    playerX += (GameCanvas.screenWidth - 13 - pos) << 8;
                    if (velX > 0)
                        velX = 0;
                }
            }
            // Pickups are checked even while invulnerable, but hazards are not.
            checkPickups();
            if (!invulnerable) {
                checkObjectHits();
                checkBlockHits();
            }
        }
        if (state == 1) {
            // Masking with 0x1e gives even values from 0 to 30, so the offsets are odd values from
            // -15 to 15 px.
            int ox = (random.nextInt() & 0x1e) - 15;
            int oy = (random.nextInt() & 0x1e) - 15;
            ox <<= 8;
            oy <<= 8;

            // Debris is denser (a 1-in-3 chance) for the first 50 time units after death, then 1
            // in 5 until 384. nextInt can be negative, but a remainder of 0 still fits these odds.
            if (time - lastEventTime < 50) {
                if (random.nextInt() % 3 == 0) {
                    Effect p = allocEffect();
                    if (p != null)
                        p.initHit(playerX + ox, playerY + oy);
                }
            } else if (time - lastEventTime < 384 && random.nextInt() % 5 == 0) {
                Effect p = allocEffect();
                if (p != null)
                    p.initHit(playerX + ox, playerY + oy);
            }
        }

        return 0;
    }

    /**
     * Besides drawing, this counts down crashFrames, moves the animation phases and sets finished
     * during phase 3. Skipping it would freeze those.
     */
    private void drawPlayer(Graphics g, int tick) {
        if (state == 0) {
            int px = ((playerX - cameraX) >> 8);
            int py = ((playerY - cameraY) >> 8);
            int frame = 0;
            if (steerDir < 0)
                frame = 1;
            if (steerDir > 0)
                frame = 2;
            // While invulnerable, the sprite is hidden whenever bit 0x20 of time is set, which
            // makes it flash.
            if (mode == 2 && (!invulnerable || (time & 0x20) == 0 || GameState.bonusUnlocked)) {
                drawIndicator(g);
                int base;
                if (crashFrames != 0) {
                    crashFrames--;
                    base = 98;
                } else {
                    base = 0;
                }
                sprites[base + frame].draw(g, 0, px - 6, py - 8);
            }

            if (!paused) {
                int slowdown = 0;
                if (phase == 3) {
                    // In phase 3, slowdown grows by half the time since the goal was reached. At
                    // 1200 time units it caps at 600, the spin stops and finished is set.
                    if ((slowdown = (time - lastEventTime) / 2) > 600) {
                        slowdown = 600;
                        finished = true;
                    }
                }
                wavePhase += (600 - slowdown) * tick;
            }

            int wave = wavePhase >> 8 & 0xff;
            // Eases toward steerDir. At full steer (3 << 10 = 3072) idx settles near 12, which
            // narrows radius from 24 to 12.
            steerSmooth += (((steerDir - steerSmooth) * tick) >> 8) * 2;
            int idx = steerSmooth >> 8;
            int mag = Math.abs(idx);

            int radius = 24 - mag;
            int ox = px;
            int oy = py;
            if (steerDir < 0)
                ox -= 3;
            if (steerDir > 0)
                ox += 3;
            for (int j = 0; j < 4; j++) {
                for (int w = 0; w < 1; w++) {
                    int dx = sin((wave + (j << 6) + (w << 1))) * radius;
                    int dy = cos((wave + (j << 6) + (w << 1))) * 24;
                    dx >>= 8;
                    dy >>= 8;
                    g.setColor((w << 2), (w << 2), (w << 2));
                    g.drawLine(ox, oy, ox + dx, oy + dy);
                }
            }
            if (!paused)
                arcAngle += 150 * 16 * tick;
            int angle = arcAngle >> 8;
            int startAngle = angle % 360;
            int sweep = 45;
            if (phase == 3)
                if ((sweep = 45 - (time - lastEventTime) / 10) < 0)
                    sweep = 0;
            g.setColor(0xffffff);
            g.drawArc(ox - radius, oy - 24, radius * 2, 48, startAngle, sweep);
        }
    }

    /**
     * Sprite 30 sits 30 px down and right of the player. In phase 3 it slides in by 1 px per 8
     * time units and reaches the player after 240.
     */
    private void drawIndicator(Graphics g) {
        int px = ((playerX - cameraX) >> 8);
        int py = ((playerY - cameraY) >> 8);
        int dx = 30;
        int dy = 30;
        if (phase == 3) {
            dx = 30 - (time - lastEventTime) / 8;
            dy = 30 - (time - lastEventTime) / 8;
            if (dx < 0)
                dx = 0;
            if (dy < 0)
                dy = 0;
        }
        sprites[30].draw(g, 0, px - 2 + dx, py - 3 + dy);
    }

    /**
     * Every phase change freezes the controls. Only phase 1 is released by applyPhase.
     */
    private void setPhase(int ph) {
        phase = ph;
        frozen = true;
    }

    private void applyPhase(int dt) {
        int px, py;
        int midX = 0, midY = 0;

        if (paused)
            return;

        if (frozen)
            switch (phase) {
            case 1:
                velY -= (pitchAccel / 6 * dt) >> 8;
                if (-velY > maxPitch)
                    velY = -maxPitch;
                if (playerY > cameraY + (GameCanvas.screenHeight << 8) - (31 << 8))
                    break;
                frozen = false;
                break;
            case 2:
                int ox = map.pointX[0];
                ox += 4;
                int oy = map.pointY[0];
                oy += 3;
                int srcX = ox - GameCanvas.screenWidth / 2;
                int srcY = oy - GameCanvas.screenHeight / 2;
                // The same 46/34 scaling as layer 4 in drawBlocks, so the target is block 0's top
                // face.
                int rotX = (srcX * 46) / 34;
                int rotY = (srcY * 46) / 34;
                ox = rotX + GameCanvas.screenWidth / 2;
                oy = rotY + GameCanvas.screenHeight / 2;

                midX = ox + sprites[28].width / 2;
                midY = oy + (sprites[28].height * 3) / 4;
                px = playerX - cameraX;
                py = playerY - cameraY;
                px >>= 8;
                py >>= 8;
                px += 6;
                py += 15;
                // These locals shadow the camera-delta fields. They are per-frame steps at a
                // quarter of the normal acceleration.
                int deltaX = (steerAccel / 4) * dt;
                int deltaY = (pitchAccel / 4) * dt;
                deltaX >>= 8;
                deltaY >>= 8;
                // The player point (6, 15) px from its centre must lie inside a zone one third of
                // the sprite's size, down and right of the target mid-point. Inside, the player
                // brakes at 4x the step. Once fully stopped, phase 3 starts and the time is
                // stamped for the finish animation.
                if (px > midX && px < midX + sprites[28].width / 3 && py > midY && py < midY + sprites[28].height / 3) {
                    if (velX > 0) {
                        velX -= deltaX * 4;
                        if (velX < 0)
                            velX = 0;
                    }
                    if (velX < 0) {
                        velX += deltaX * 4;
                        if (velX > 0)
                            velX = 0;
                    }
                    if (velY > 0) {
                        velY -= deltaY * 4;
                        if (velY < 0)
                            velY = 0;
                    }
                    if (velY < 0) {
                        velY += deltaY * 4;
                        if (velY > 0)
                            velY = 0;
                    }
                    if (velX == 0 && velY == 0) {
                        lastEventTime = time;
                        phase++;
                    }
                } else {
                    // Outside the zone, the player steers toward the mid-point at up to a third of
                    // the maximum speeds.
                    if (px > midX) {
                        velX -= deltaX;
                        if (-velX > maxSteer / 3)
                            velX = -maxSteer / 3;
                    } else {
                        velX += deltaX;
                        if (velX > maxSteer / 3)
                            velX = maxSteer / 3;
                    }
                    if (py > midY) {
                        velY -= deltaY;
                        if (-velY > maxPitch / 3)
                            velY = -maxPitch / 3;
                    } else {
                        velY += deltaY;
                        if (velY > maxPitch / 3)
                            velY = maxPitch / 3;
                    }
                }
                break;
            }
    }

    private void triggerSpawns() {
        if (paused)
            return;

        // 256 time units after death, an overlay appears and the time is restamped. 512 units
        // after that, a life is spent and the level restarts, or game over holds.
        if (state == 1) {
            if (time - lastEventTime > 256) {
                if (lives > 0) {
                    if (!showLifeLost) {
                        lastEventTime = time;
                        showLifeLost = true;
                    }
                } else if (!showGameOver) {
                    lastEventTime = time;
                    showGameOver = true;
                }
            }
            if (time - lastEventTime > 512) {
                if (lives <= 0) {
                    showGameOver = true;
                    return;
                } else {
                    lives--;
                    resetLevel();
                }
            }
        }

        // Reaching the top of the world triggers the goal approach once, since setPhase freezes
        // and blocks the repeat. Nothing spawns after this.
        if (cameraY <= 0) {
            if (!frozen) {
                setPhase(2);
                SoundManager.getInstance().stop();
                SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FinishGoodSP"), 1);
            }
            return;
        }
        if (!pastCheckpoint && (elapsed) >= checkpointTime)
            pastCheckpoint = true;
        // Event rows hold type, x and y, then four parameters, then a spawned flag at index 7.
        // Coordinates are halved, so raw y up to 4001 still passes the checkpoint limit (4001 *
        // 128 >> 8 = 2000).
        for (int i = 0; i < levelData.eventCount; i++) {
            // past the checkpoint only entries up to y = 2000 are spawned
            if (pastCheckpoint && levelData.events[i][2] * 128 >> 8 > 2000)
                continue;

            if (levelData.events[i][7] == 1)
                continue;
            // An event spawns as soon as the top of the view has risen above its halved y, and is
            // flagged so it spawns only once.
            if ((levelData.events[i][2]) * 128 >> 8 <= (cameraY >> 8))
                continue;
            levelData.events[i][7] = 1;

            Enemy p = allocEnemy();
            switch (levelData.events[i][0]) {
            case 1:
                if (p != null) {
                    // Halved coordinates are turned into 8.8 and moved up by 56 px.
                    p.spawnSpeed((levelData.events[i][1] * 128 >> 8) << 8, (levelData.events[i][2] * 128 >> 8 << 8) - (56 << 8),
                            levelData.events[i][3], levelData.events[i][4], levelData.events[i][6], levelData.events[i][5]);
                }
                break;
            case 13:
            case 14:
                if (p != null) {
                    p.spawnSimple((levelData.events[i][1] * 128 >> 8) << 8, (levelData.events[i][2] * 128 >> 8 << 8) - (56 << 8),
                            levelData.events[i][0]);
                }
                break;
            }
        }
    }

    /**
     * Creates pickups from the level's spawn table. If allocEffect returns null, that pickup is
     * skipped.
     */
    private void spawnEffects() {
        for (int i = 0; i < levelData.spawnCount; i++) {
            // entries already collected in this run are not spawned again
            boolean taken = false;
            for (int j = 0; j < collected.length; j++) {
                // Compared in the same halved 8.8 form that is passed to initPickup below.
                if (collected[j] == (((levelData.spawns[i][2] * 128 >> 8) << 8))) {
                    taken = true;
                    break;
                }
            }
            if (taken)
                continue;

            Effect s = allocEffect();
            if (s != null) {
                s.initPickup((levelData.spawns[i][1] * 128 >> 8) << 8, (levelData.spawns[i][2] * 128 >> 8) << 8,
                        levelData.spawns[i][0]);
            }
        }
    }
}
