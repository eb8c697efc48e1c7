/*
 * Runs and draws one enemy per frame, with positions and velocities in 8.8 fixed point: shifting
 * right by 8 gives pixels. updateAndRender is the per-frame entry. It latches death, culls
 * off-screen units, then dispatches by kind: kinds 1, 2 and 5 go through updateGround (AI or
 * external mode, movement, wall clamp, hazard contact, separation), and kind 3 only slides
 * sideways. It then draws. Every step reads shared scene state: the player position, the camera
 * and the 60-entry effects array from LevelScene.current, plus the clock and effect pool from
 * GameBase.game. A spawn method must run before the first update, because spawning is what sets
 * active, health and the timing fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit. Kinds 1 and 2 chase the player, kind 3 is a wall that moves
 * horizontally at a fixed speed. State 4 means dying.
 */
public final class Enemy2 {

    /**
     * Behaviour selector dispatched in updateAi: 0 idle, 1 chase, 2 chase and shoot, 3 retreat,
     * and 4 dying.
     */
    public int state;
    public boolean active = false;
    public int kind;
    /**
     * Game time at spawn; a kind 2 unit switches to retreating 1536 ticks after this.
     */
    private int lastTime;
    public int x;
    public int y;
    private int health;
    private int speed;
    private int maxSpeed;
    public int velocityX;
    public int velocityY;
    private int maxVelocity;      // cap horizontal speed
    private int groundVelY;        // upward speed cap while facing == 0
    private int airVelY;           // upward speed cap while facing == 1
    private int threshold;         // ceiling of upward glide
    private int facing;            // 1 = use airVelY cap, 0 = use groundVelY cap
    public int lastFireTime;
    public int nextFireTime;
    /**
     * Time of the last markHit; hit is cleared once more than 64 ticks have passed since then.
     */
    private int hitTime;
    /**
     * Limits wall-contact damage in bounceOffWall to once every 128 ticks.
     */
    private int lastBumpTime;
    public int deathTime;
    public boolean hit;
    private boolean wandering;
    public boolean modeSet;
    public int mode;
    private boolean skipMove;
    private boolean chasing;
    private int lastDirection;
    /**
     * Set to 3 by takeDamage and decremented once per drawn frame; while positive the damage-flash
     * sprite is drawn.
     */
    private int stunTimer;

    /**
     * Static, so every instance shares it; it is the dividing line between the left and right
     * halves of the playfield.
     */
    private static int midX;

    // ---- Spawning --------------------------------------------------------

    private void reset() {
        // Common setup for chasing kinds; spawnWall does not call this, so walls keep the default
        // flag values.
        active = true;
        chasing = true;
        modeSet = false;
        skipMove = false;
        stunTimer = 0;
        mode = 0;
        lastTime = GameBase.game.time;
        lastBumpTime = GameBase.game.time;
        // 17664 is halfway between the playfield bounds 11008 and 24320, that is (43 + 95) / 2 =
        // 69 pixels.
        midX = 17664;
    }

    public final void spawnBoat(int startX, int startY) {
        wandering = true;
        kind = 1;
        // Starts randomly in state 1 (chase) or state 2 (chase and shoot).
        state = (Math.abs(GameBase.random.nextInt() % 2) == 0) ? 1 : 2;
        lastFireTime = 256;
        // chaseAndShoot fires when time - lastFireTime >= nextFireTime. With spawn time T,
        // nextFireTime is T - 128, so the first shot comes at T + 128, and each later shot comes
        // 256 ticks after the previous one.
        nextFireTime = GameBase.game.time - lastFireTime / 2;
        x = startX;
        y = startY;
        speed = LevelScene.steerAccel * 8 / 9;
        maxSpeed = LevelScene.throttleAccel;
        velocityX = 0;
        velocityY = LevelScene.current.speedY;
        maxVelocity = LevelScene.maxSpeedX * 4 / 5;
        groundVelY = -LevelScene.cruiseSpeedY * 11 / 10;
        airVelY    = -LevelScene.cruiseSpeedY * 2;
        // The glide ceiling is picked at random from three heights 22 pixels apart; with
        // screenHeight 200, case 0 gives 222 << 8 = 56832.
        switch (Math.abs(GameBase.random.nextInt() % 3)) {
            case 0: threshold = (GameCanvas.screenHeight + 22) << 8;  break;
            case 1: threshold =  GameCanvas.screenHeight       << 8;  break;
            case 2: threshold = (GameCanvas.screenHeight - 22) << 8;  break;
        }
        facing = 1;
        health = 8;
        reset();
    }

    public final void spawnPolice(int startX, int startY) {
        wandering = true;
        kind = 2;
        state = 1;
        x = startX;
        y = startY;
        speed = LevelScene.steerAccel * 8 / 9;
        maxSpeed = LevelScene.throttleAccel * 3 / 4;
        velocityX = 0;
        velocityY = 0;
        // Top horizontal speed is 4/5 of maxSpeedX plus a random extra from 0 up to just under a
        // further fifth, so police units differ slightly in speed.
        maxVelocity = LevelScene.maxSpeedX * 4 / 5 + Math.abs(GameBase.random.nextInt() % (LevelScene.maxSpeedX / 5));
        groundVelY = -LevelScene.maxSpeedY * 12 / 10;
        health = 8;
        reset();
    }

    /**
     * Places a horizontal wall moving at velX per 256 ticks. Its very large health keeps it alive
     * against the small damage amounts used here.
     */
    public final void spawnWall(int startX, int startY, int velX) {
        active = true;
        kind = 3;
        state = 0;
        x = startX;
        y = startY;
        health = 99999999;
        velocityX = velX;
        lastTime = GameBase.game.time;
    }

    /**
     * Opens a 64-tick window in which a kind 2 unit can lose health and bumps against the bounds
     * cause damage.
     */
    public final void markHit() {
        hitTime = GameBase.game.time;
        hit = true;
    }

    /**
     * Kind 2 only loses health while hit is set. Every kind gets the stun flash, even when no
     * health is lost.
     */
    public final void takeDamage(int amount) {
        if (kind == 2 && !hit) {
            // no health loss before hit
        } else {
            health -= amount;
        }
        stunTimer = 3;
    }

    // ---- Update / draw ---------------------------------------------------

    public final void updateAndRender(Graphics graphics, int dt) {
        // While paused no state changes happen, but the unit is still drawn.
        if (!GameBase.game.paused) {
            // Latches the death time once; later frames see state 4 and skip this.
            if (health <= 0 && state != 4) {
                deathTime = GameBase.game.time;
                state = 4;
            }
            if (state == 4) {
                updateDying();
                return;
            }
            // A culled unit is deactivated and not drawn this frame.
            if (isOffscreen()) return;
            // drawSprite keeps decrementing a kind 2 timer below zero, so a badly damaged police
            // unit flashes on a cycle: values 3, 2 and 1 draw the flash, 0 through -5 draw
            // normally, and at -6 this re-arms it to 3, giving 3 flash frames in every 9.
            if (kind == 2 && health <= 2 && stunTimer <= -6) {
                stunTimer = 3;
            }
            if (state != 4) {
                switch (kind) {
                    case 1:
                    case 2:
                    case 5:
                        updateGround(graphics, dt);
                        break;
                    case 3:
                        moveHorizontal(dt);
                        break;
                }
            }
        }
        // Drawing happens even while paused, but drawSprite draws nothing for a dying unit.
        drawSprite(graphics);
    }

    /**
     * Dying units are not drawn; instead, hit effects appear at random offsets around them until
     * they are removed.
     */
    private void updateDying() {
        int ox = 0;
        int oy = 0;
        // ANDing with 30 gives even values 0 to 30, so each offset is -15 to 15 pixels, and the
        // vertical one is shifted 11 pixels up.
        ox = (GameBase.random.nextInt() & 30) - 15;
        oy = (GameBase.random.nextInt() & 30) - 15;
        oy -= 11;
        ox <<= 8;
        oy <<= 8;
        // For the first 50 ticks roughly one frame in three spawns an effect; up to tick 192
        // roughly one in five does.
        if (GameBase.game.time - deathTime < 50) {
            if (GameBase.random.nextInt() % 3 == 0) {
                Effect effect = GameBase.game.allocEffect();
                if (effect != null)
                    effect.initHit(x + ox, y + oy);
            }
        } else if (GameBase.game.time - deathTime < 192) {
            if (GameBase.random.nextInt() % 5 == 0) {
                Effect effect = GameBase.game.allocEffect();
                if (effect != null)
                    effect.initHit(x + ox, y + oy);
            }
        }
        if (state == 4) {
            // The first frame of a police death records the level finish time, guarded by
            // finishLatched so it is recorded only once.
            if (kind == 2 && !LevelScene.current.finishLatched) {
                LevelScene.current.finishTime = LevelScene.current.time;
                LevelScene.current.finishLatched = true;
            }

            // After 256 ticks the unit is removed; a police death also costs a life and restarts
            // the level.
            if (GameBase.game.time - deathTime > 256) {
                if (kind == 2) {
                    LevelScene.current.lives--;
                    LevelScene.current.resetLevel();
                }
                active = false;
            }
        }
    }

    private void moveHorizontal(int dt) {
        // dt scales velocity in 1/256 steps, so a velocity of 512 with dt 256 moves the unit 512
        // units, which is 2 pixels.
        int dx = velocityX * dt >> 8;
        x += dx;
    }

    // ---- AI / movement ---------------------------------------------------

    private void updateGround(Graphics graphics, int dt) {
        // Once setMode has been called, the external mode replaces the AI on every frame.
        if (modeSet) runMode(dt);
        else updateAi(dt);

        // Velocities are set first and then integrated, so collision handling below sees the new
        // position.
        if (state != 4) {
            int dx = velocityX * dt >> 8;
            int dy = velocityY * dt >> 8;
            x += dx;
            y += dy;
        }
        bounceOffWall();
        hitHazard();
        if (kind != 3)
            separateFromOthers(graphics);

        // hit lasts 64 ticks after markHit.
        if (hit && GameBase.game.time - hitTime > 64) {
            hit = false;
        }
    }

    /**
     * Chooses a state and then runs its steering, unless obstacle avoidance takes the frame.
     */
    private void updateAi(int dt) {
        // flicker wandering off
        if (kind == 1) {
            // Both rolls run every call, so a unit that stopped wandering on the first line is
            // usually restarted on the second. The unit ends the call idle, in state 0, only when
            // the second roll gives zero, about one call in 40.
            if (wandering && GameBase.random.nextInt() % 100 != 0) wandering = false;
            if (!wandering && GameBase.random.nextInt() % 40 != 0) wandering = true;
            if (!wandering) state = 0;
            if (wandering) {
                // A unit more than 33 pixels (8448) away from the player vertically shoots; a
                // closer one chases.
                state = Math.abs(y - LevelScene.current.playerY) > 8448 ? 2 : 1;
            }
            if (hit) state = 1;
        }

        if (kind == 2) {
            // After 1536 ticks the upward cap drops to a quarter of maxSpeedY and the unit
            // switches to retreat (state 3) for good, since nothing here sets wandering true
            // again.
            if (GameBase.game.time - lastTime >= 1536) {
                groundVelY = -LevelScene.maxSpeedY * 1 / 4;
                wandering = false;
            }
            if (!wandering) state = 3;
            if (wandering) state = 1;
        }

        // When an obstacle or wall forced a dodge, the state behaviour and friction are both
        // skipped for this frame.
        if (!checkObstacleHit(dt)) {
            if (state == 3) retreat(dt);
            if (state == 0) idle(dt);
            if (state == 1) chasePlayer(dt);
            if (state == 2) chaseAndShoot(dt);
            // accelerateLeft and accelerateRight set skipMove, so friction only applies on frames
            // when the unit did not push itself. The line below clears the flag for the next frame.
            if (!skipMove) applyFriction(dt);
        }
        skipMove = false;
    }

    /**
     * Aligns vertically first. Within 18 pixels (4608) vertically it pushes sideways toward the
     * player. Within 13 pixels (3328) horizontally but not aligned, it dodges sideways.
     */
    private void chasePlayer(int dt) {
        alignVertically(dt);
        boolean alignedY = Math.abs(y - LevelScene.current.playerY) < 4608;
        if (alignedY) {
            if (x < LevelScene.current.playerX) {
                // blockedLeft probes boxes at and to the right of the unit, so it gates rightward
                // pushes.
                if (!blockedLeft()) accelerateRight(dt, 100);
            } else {
                if (!blockedRight()) accelerateLeft(dt, 100);
            }
        } else if (Math.abs(x - LevelScene.current.playerX) < 3328) {
            // At the start of a dodge, the unit heads toward the centre line midX. If that side is
            // blocked, it returns with chasing still true and retries next frame.
            if (chasing) {
                if (x < midX) {
                    if (blockedLeft()) return;
                    accelerateRight(dt, 100);
                } else {
                    if (blockedRight()) return;
                    accelerateLeft(dt, 100);
                }
                chasing = false;
            } else {
                // The dodge keeps its lastDirection until it comes within 22 pixels of the far
                // bound. For example, moving right at x = 20000, 24320 - 20000 = 4320 < 5632, so
                // chasing is re-armed. A 1-in-100 roll can also re-arm it.
                if (lastDirection == 1) {
                    if (!blockedLeft())
                        accelerateRight(dt, 100);
                    if (24320 - x < 5632)
                        chasing = true;
                } else {
                    if (!blockedRight())
                        accelerateLeft(dt, 100);
                    if (x - 11008 < 5632)
                        chasing = true;
                }
                if (GameBase.random.nextInt() % 100 == 0)
                    chasing = true;
            }
        } else {
            chasing = true;
        }
    }

    /**
     * Like the dodge part of chasePlayer, but only closes in vertically when 44 or more pixels
     * away, and fires on its own timer.
     */
    private void chaseAndShoot(int dt) {
        approachIfFar(dt);
        // nextFireTime holds the time of the last shot, so shots are spaced lastFireTime (256)
        // ticks apart.
        if (GameBase.game.time - lastFireTime >= nextFireTime) {
            nextFireTime = GameBase.game.time;
            Effect projectile = GameBase.game.allocEffect();
            if (projectile != null)
                projectile.initAimed(x, y - 2816, -1);
        }

        if (Math.abs(x - LevelScene.current.playerX) < 3328) {
            if (chasing) {
                if (x < midX) {
                    if (blockedLeft()) return;
                    accelerateRight(dt, 100);
                } else {
                    if (blockedRight()) return;
                    accelerateLeft(dt, 100);
                }
                chasing = false;
            } else {
                if (lastDirection == 1) {
                    if (!blockedLeft())
                        accelerateRight(dt, 100);
                    if (24320 - x < 5632)
                        chasing = true;
                } else {
                    if (!blockedRight())
                        accelerateLeft(dt, 100);
                    if (x - 11008 < 5632)
                        chasing = true;
                }
                if (GameBase.random.nextInt() % 100 == 0)
                    chasing = true;
            }
        } else {
            chasing = true;
        }
    }

    private void idle(int dt) {
        approachIfFar(dt);
    }

    /**
     * When vertically aligned, it pushes away from the player, each push gated by the blocked
     * check on that side. It always steers downward.
     */
    private void retreat(int dt) {
        boolean alignedY = Math.abs(y - LevelScene.current.playerY) < 4608;
        if (alignedY) {
            if (x < LevelScene.current.playerX) {
                if (!blockedRight()) accelerateLeft(dt, 100);
            } else {
                if (!blockedLeft()) accelerateRight(dt, 100);
            }
        }
        steerDown(dt, 1);
    }

    private void approachIfFar(int dt) {
        // Units within 44 pixels (11264) of the player vertically keep their vertical speed.
        if (Math.abs(y - LevelScene.current.playerY) < 11264) return;
        alignVertically(dt);
    }

    private void alignVertically(int dt) {
        if (y > LevelScene.current.playerY) steerUp(dt, 1);
        if (y < LevelScene.current.playerY) steerDown(dt, 1);
    }

    // obstacle tiles are kinds 17..20; walls are units of kind 3
    private boolean blockedLeft() {
        // The probes work in camera-relative pixels with the unit's 11 by 22 box at (screen x - 5,
        // screen y - 22). Two columns at offsets 0 and +22 and three rows at +11, 0 and -11 are
        // tested against live effects of kinds 17 to 20.
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
                int localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
                int minX = localMinX + dx * 11 * 2;
                int minY = localMinY - dy * 11;
                for (int i = 0; i < 60; i++)
                    if (LevelScene.current.effects[i].alive &&
                        (LevelScene.current.effects[i].kind == 17 ||
                        LevelScene.current.effects[i].kind == 18 ||
                        LevelScene.current.effects[i].kind == 19 ||
                        LevelScene.current.effects[i].kind == 20))
                        if (GameBase.overlaps(LevelScene.current.effects[i].x - LevelScene.current.cameraX >> 8, LevelScene.current.effects[i].y - LevelScene.current.cameraY >> 8,
                                                 LevelScene.current.effects[i].width, LevelScene.current.effects[i].height, minX, minY, 11, 22)) return true;
            }
        }
        // Also looks for walls in three boxes at +0, +22 and +44 pixels, 5 pixels higher, using
        // findEnemy.
        for (int dx = 0; dx < 3; dx++) {
            int localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
            int localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
            int minX = localMinX + dx * 11 * 2;
            int minY = localMinY - 5;
            Enemy2 other = LevelScene.current.findEnemy(minX, minY, 11, 22, this);
            if (other != null && other.kind == 3) return true;
        }
        return false;
    }

    /**
     * Mirror of blockedLeft: the same probes go to the left (offsets 0, -22 and -44), so it gates
     * leftward pushes.
     */
    private boolean blockedRight() {
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                int localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
                int localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
                int minX = localMinX - dx * 11 * 2;
                int minY = localMinY - dy * 11;
                for (int i = 0; i < 60; i++)
                    if (LevelScene.current.effects[i].alive &&
                        (LevelScene.current.effects[i].kind == 17 ||
                        LevelScene.current.effects[i].kind == 18 ||
                        LevelScene.current.effects[i].kind == 19 ||
                        LevelScene.current.effects[i].kind == 20))
                        if (GameBase.overlaps(LevelScene.current.effects[i].x - LevelScene.current.cameraX >> 8, LevelScene.current.effects[i].y - LevelScene.current.cameraY >> 8,
                                                 LevelScene.current.effects[i].width, LevelScene.current.effects[i].height, minX, minY, 11, 22)) return true;
            }
        }
        for (int dx = 0; dx < 3; dx++) {
            int localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
            int localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
            int minX = localMinX - dx * 11 * 2;
            int minY = localMinY - 5;
            Enemy2 other = LevelScene.current.findEnemy(minX, minY, 11, 22, this);
            if (other != null && other.kind == 3) return true;
        }
        return false;
    }

    /**
     * Probes two columns, at -1 and +12 pixels, and four rows, at +22, 0, -22 and -44 pixels.
     * Since screen y grows downward, it looks mostly ahead above the unit. The first obstacle or
     * wall found makes the unit sidestep and drop back.
     */
    private boolean checkObstacleHit(int dt) {
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = -1; dy < 3; dy++) {
                int localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
                int localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
                localMinX--;
                int minX = localMinX + dx * 13;
                int minY = localMinY - dy * 22;
                for (int i = 0; i < 60; i++)
                    if (LevelScene.current.effects[i].alive &&
                        (LevelScene.current.effects[i].kind == 17 ||
                        LevelScene.current.effects[i].kind == 18 ||
                        LevelScene.current.effects[i].kind == 19 ||
                        LevelScene.current.effects[i].kind == 20))
                        if (GameBase.overlaps(LevelScene.current.effects[i].x - LevelScene.current.cameraX >> 8, LevelScene.current.effects[i].y - LevelScene.current.cameraY >> 8,
                                                 LevelScene.current.effects[i].width, LevelScene.current.effects[i].height, minX, minY, 11, 22)) {
                            // An obstacle whose x equals the left bound 11008 pushes the unit
                            // right; any other obstacle pushes it left. Either push is 1.6 times
                            // the normal acceleration.
                            if (LevelScene.current.effects[i].x == 11008) {
                                if (blockedLeft()) return true;
                                accelerateRight(dt, 160);
                                // A larger divisor gives a weaker pull: with facing 1 the full
                                // maxSpeed is applied, otherwise a quarter of it.
                                if (facing == 1) steerDown(dt, 1);
                                else steerDown(dt, 4);
                            } else {
                                if (blockedRight()) return true;
                                accelerateLeft(dt, 160);
                                if (facing == 1) steerDown(dt, 1);
                                else steerDown(dt, 4);
                            }
                            // Returns true even when the sidestep was blocked, so updateAi still
                            // skips normal steering.
                            return true;
                        }
                localMinX = (x - LevelScene.current.cameraX >> 8) - 5;
                localMinY = (y - LevelScene.current.cameraY >> 8) - 22;
                localMinX -= 5;
                minX = localMinX + 10;
                minY = localMinY - dy * 22;
                Enemy2 other = null;
                // The wall probe is a 22 by 22 pixel box starting at the unit's own screen x, in
                // the same rows.
                if ((other = LevelScene.current.findEnemy(minX, minY, 22, 22, this)) != null && other.kind == 3) {
                    // A wall more than 6 pixels (1536) left of the centre line sends the unit
                    // right; any other wall sends it left.
                    if (other.x + 1536 < midX) {
                        if (blockedLeft()) return true;
                        accelerateRight(dt, 160);
                        if (facing == 1) steerDown(dt, 1);
                        else steerDown(dt, 4);
                    } else {
                        if (blockedRight()) return true;
                        accelerateLeft(dt, 160);
                        if (facing == 1) steerDown(dt, 1);
                        else steerDown(dt, 4);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void steerUp(int dt, int divisor) {
        // The threshold is in 8.8 units of screen height (see spawnBoat). Once the unit is above
        // it, facing becomes 0 and stays 0, because only spawnBoat sets it back to 1.
        if (y - LevelScene.current.cameraY < threshold) facing = 0;
        int target = (facing == 1) ? airVelY : groundVelY;
        // The upward speed grows by one step per call until it passes the cap, then snaps to it.
        // With target -1000 and velocityY -990 at a step of 50, the next value is -1040; on the
        // following call 1040 < 1000 fails and it becomes -1000.
        velocityY = (-velocityY < -target)
            ? velocityY - (((maxSpeed / divisor) * dt) >> 8)
            : target;
    }

    private void steerDown(int dt, int divisor) {
        // The divisor scales the acceleration; divisor 4 applies a quarter of maxSpeed.
        int newVel = velocityY + (((maxSpeed / divisor) * dt) >> 8);
        // The result may never be greater than -(minSpeedY / 2); any larger value is replaced
        // by that limit.
        velocityY = (-newVel >= LevelScene.minSpeedY / 2) ? newVel : -(LevelScene.minSpeedY / 2);
    }

    /**
     * multiplier is a percentage of speed, so 160 gives 1.6 times the normal push. The result is
     * clamped to maxVelocity.
     */
    private void accelerateRight(int dt, int multiplier) {
        lastDirection = 1;
        int accel = (speed * multiplier) / 100;
        velocityX += (accel * dt) >> 8;
        if (velocityX > maxVelocity) velocityX = maxVelocity;
        skipMove = true;
    }

    private void accelerateLeft(int dt, int multiplier) {
        lastDirection = 0;
        int accel = (speed * multiplier) / 100;
        velocityX -= (accel * dt) >> 8;
        // Same as accelerateRight, mirrored, with the magnitude clamped to maxVelocity.
        if (-velocityX > maxVelocity) velocityX = -maxVelocity;
        skipMove = true;
    }

    private void applyFriction(int dt) {
        // Slows the unit toward zero by speed per 256 ticks without crossing zero, so friction
        // never reverses the direction.
        int decel = (speed * dt) >> 8;
        if (velocityX < 0) velocityX = Math.min(velocityX + decel, 0);
        else if (velocityX > 0) velocityX = Math.max(velocityX - decel, 0);
    }

    // Clamps to the horizontal bounds of the playfield; a hit unit takes damage on contact.
    private boolean bounceOffWall() {
        if (state == 4) return false;
        // The playfield spans 43 to 95 pixels (11008 to 24320). A unit outside it is put back one
        // pixel inside, at 44 or 94 pixels, and stops horizontally.
        if (x < 11008 || x > 24320) {
            // Bumps only hurt while hit is set, at most once per 128 ticks. 10 damage kills a kind
            // 1 unit, which spawns with 8 health.
            if (hit && GameBase.game.time - lastBumpTime > 128) {
                if (kind == 1) takeDamage(10);
                if (kind == 2) takeDamage(1);
                lastBumpTime = GameBase.game.time;
            }
            velocityX = 0;
            if (x < 11008) x = 11264;
            else if (x > 24320) x = 24064;
            else return true;
            return true;
        }
        return false;
    }

    /**
     * Checks the unit's own 11 by 22 pixel box against live obstacles. Only the first overlapping
     * obstacle is handled per frame.
     */
    private boolean hitHazard() {
        if (state == 4) return false;
        int sx = (x - LevelScene.current.cameraX >> 8) - 5;
        int sy = (y - LevelScene.current.cameraY >> 8) - 22;
        for (int i = 0; i < 60; i++) {
            if (!LevelScene.current.effects[i].alive) continue;
            if (LevelScene.current.effects[i].kind == 17 ||
                LevelScene.current.effects[i].kind == 18 ||
                LevelScene.current.effects[i].kind == 19 ||
                LevelScene.current.effects[i].kind == 20) {
                if (GameBase.overlaps(LevelScene.current.effects[i].x - LevelScene.current.cameraX >> 8, LevelScene.current.effects[i].y - LevelScene.current.cameraY >> 8,
                                         LevelScene.current.effects[i].width, LevelScene.current.effects[i].height, sx, sy, 11, 22)) {
                    if (kind == 1) takeDamage(10);
                    // A police unit only takes damage from hazards while hit is set.
                    if (kind == 2) if (hit) takeDamage(1);
                    // Touching an obstacle halves vertical speed, scatters six sparks inside the
                    // obstacle's box and removes the obstacle. Its width and height must be
                    // positive, or the modulo below divides by zero.
                    velocityY /= 2;
                    int srcH, srcW;
                    srcW = srcH = 0;
                    for (int j = 0; j < 6; j++) {
                        srcW = Math.abs(GameBase.random.nextInt() % LevelScene.current.effects[i].width);
                        srcH = Math.abs(GameBase.random.nextInt() % LevelScene.current.effects[i].height);
                        srcW <<= 8;
                        srcH <<= 8;
                        Effect effect = GameBase.game.allocEffect();
                        if (effect != null)
                            effect.initHit(LevelScene.current.effects[i].x + srcW, LevelScene.current.effects[i].y + srcH);
                    }
                    LevelScene.current.effects[i].alive = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves overlap with the one unit findEnemy reports for this unit's own box. Units more
     * than 40 pixels above or below the screen are skipped.
     */
    private boolean separateFromOthers(Graphics graphics) {
        if (state == 4) return false;
        boolean needCheck = false;
        int localMinX = (x - LevelScene.current.cameraX >> 8);
        int localMinY = (y - LevelScene.current.cameraY >> 8);
        if (localMinY < -40 || localMinY > GameCanvas.screenHeight + 40) return false;
        int minX = localMinX - 5;
        int minY = localMinY - 22;
        Enemy2 other = null;
        if ((other = LevelScene.current.findEnemy(minX, minY, 11, 22, this)) != null) {
            if (other.state == 4) return false;
            needCheck = true;
        } else {
            return false;
        }
        // needCheck ends up false when the two units are more than 17 pixels (4352) apart
        // vertically; they are then separated vertically, otherwise horizontally.
        if (Math.abs(y - other.y) > 4352) {
            needCheck = false;
        }
        if (needCheck == false) {
            // Places this unit 22 pixels (5632) above or below the other, and swaps vertical
            // speeds with another moving unit.
            if (y < other.y) y = other.y - 5632;
            else             y = other.y + 5632;
            if (other.kind == 2 ||
                other.kind == 1 ||
                other.kind == 5) {
                int temp = velocityY;
                velocityY = other.velocityY;
                other.velocityY = temp;
            }
            // Both units take 1 damage even when the other is a wall; a wall contact then adds 10
            // more to this unit.
            takeDamage(1);
            other.takeDamage(1);
            if (other.kind != 3) return true;
            takeDamage(10);
            velocityY /= 2;
            // Six sparks scatter over a 19 by 9 pixel area, offset from the wall's position by
            // fixed amounts and by sprite 49's size. The wall is then removed.
            for (int i = 0; i < 6; i++) {
                int ex = Math.abs(GameBase.random.nextInt() % 19);
                int ey = Math.abs(GameBase.random.nextInt() % 9);
                ex <<= 8;
                ey <<= 8;
                Effect effect = GameBase.game.allocEffect();
                if (effect != null)
                    effect.initHit(other.x + ex - 52 - 26 - GameBase.game.sprites[49].width,
                               other.y + ey - 24 - 12 - GameBase.game.sprites[49].height);
            }
            other.active = false;
            return true;
        } else {
            if (other.kind == 2 ||
                other.kind == 1 ||
                other.kind == 5) {
                int newX, otherX;
                // Pushes the two units apart so that each sits 11 pixels (2816) to the far side of
                // the other's old position, and swaps their horizontal speeds.
                if (x < other.x) { newX = other.x - 2816;
                                   otherX = x + 2816; }
                else             { newX = other.x + 2816;
                                   otherX = x - 2816; }
                // A unit resting exactly on a playfield bound keeps its x; only the other unit is
                // moved.
                if (x != 11008 && x != 24320) x = newX;
                other.x = otherX;
                int temp = velocityX;
                velocityX = other.velocityX;
                other.velocityX = temp;
                takeDamage(1);
                other.takeDamage(1);
            }
            if (other.kind != 3) return true;
            takeDamage(10);
            velocityY /= 2;
            for (int i = 0; i < 6; i++) {
                int ex = Math.abs(GameBase.random.nextInt() % 19);
                int ey = Math.abs(GameBase.random.nextInt() % 9);
                ex <<= 8;
                ey <<= 8;
                Effect effect = GameBase.game.allocEffect();
                if (effect != null)
                    effect.initHit(other.x + ex - 52 - 26 - GameBase.game.sprites[49].width,
                               other.y + ey - 24 - 12 - GameBase.game.sprites[49].height);
            }
            other.active = false;
            return true;
        }
    }

    /**
     * Deactivates the unit once it has left the screen vertically;
     * walls (kind 3) are culled closer to the bottom edge than other kinds.
     */
    private boolean isOffscreen() {
        // Uses the game camera rather than the scene camera. With screenHeight 160, walls are
        // culled below 210 pixels and other kinds below 360 pixels.
        int screenY = (y - GameBase.game.cameraY) >> 8;
        if (screenY < -100) {
            active = false;
            return true;
        }

        if (kind == 3) {
            if (screenY > GameCanvas.screenHeight + 50) {
                active = false;
                return true;
            }
        } else if (screenY > GameCanvas.screenHeight + 200) {
            active = false;
            return true;
        }

        return false;
    }

    private void drawSprite(Graphics graphics) {
        int screenX = (x - GameBase.game.cameraX) >> 8;
        int screenY = (y - GameBase.game.cameraY) >> 8;
        // Dying units draw nothing; updateDying's effects stand in for them.
        if (state == 4) return;
        // The wake sprite 78 moves by one eighth of the upward pixel speed, minus a quarter of its
        // height, capped at its full height. For example, velocityY -2048 gives 8 pixels per step,
        // so the shift is 1 minus height/4. Its frame changes every 16 ticks across 3 frames.
        int shadowBase = -(velocityY >> 8) / 8 - GameBase.game.sprites[78].height / 4;
        if (shadowBase > GameBase.game.sprites[78].height) shadowBase = GameBase.game.sprites[78].height;
        if (kind == 1 || kind == 2) {
            if (velocityY != 0)
                GameBase.game.sprites[78].draw(graphics, (GameBase.game.time >> 4) % 3,
                           screenX - GameBase.game.sprites[78].width / 2,
                           screenY - GameBase.game.sprites[78].height + shadowBase);
        }
        if (kind == 1) {
            // For kind 1 the flash ends once stunTimer reaches 0. For kind 2 (below) the count
            // keeps going negative, which updateAndRender relies on.
            if (stunTimer != 0) {
                stunTimer--;
                GameBase.game.sprites[94].draw(graphics, 0, screenX - 5, screenY - 22);
            } else {
                GameBase.game.sprites[6].draw(graphics, 0, screenX - 5, screenY - 22);
            }
        } else if (kind == 2) {
            if (stunTimer > 0) {
                stunTimer--;
                GameBase.game.sprites[94].draw(graphics, 0, screenX - 5, screenY - 22);
            } else {
                // The timer keeps counting down past zero here; updateAndRender reads that
                // negative count for the low-health flash cycle.
                stunTimer--;
                GameBase.game.sprites[77].draw(graphics, (GameBase.game.time >> 6) % 2, screenX - 5, screenY - 22);
            }
        } else if (kind == 3) {
            // A wall's sprite is chosen by its direction of travel: 7 when moving left, 8
            // otherwise.
            GameBase.game.sprites[velocityX < 0 ? 7 : 8].draw(graphics, 0,
                           screenX - 13,
                           screenY - 12);
        }
    }

    // ---- External mode hooks --------------------------------------------

    public final void setMode(int m) {
        // Nothing in this class clears modeSet except reset, so the mode stays in force until the
        // next spawn of a chasing kind.
        modeSet = true;
        mode = m;
    }

    /**
     * Modes 256 and 288 push away from the player horizontally, dodge obstacles and climb; the
     * result of checkObstacleHit is ignored. Any other mode leaves the velocities unchanged. No
     * friction is applied in either case, so the unit keeps drifting.
     */
    private void runMode(int dt) {
        switch (mode) {
            case 256:
            case 288:
                if (x < LevelScene.current.playerX) {
                    if (!blockedRight()) accelerateLeft(dt, 100);
                } else {
                    if (!blockedLeft()) accelerateRight(dt, 100);
                }
                checkObstacleHit(dt);
                steerUp(dt, 1);
                return;
            default:
                return;
        }
    }
}
