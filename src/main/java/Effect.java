/*
 * Short-lived world objects and effects, such as shots, grenades, blasts, crates, items, sparks,
 * trails, bombs and railings, all stored in one Effect type and told apart by the integer kind.
 * Each init method sets alive, kind and an 8.8 fixed-point position, often on the lane ground line
 * (1 - lane) * 32 + 64 pixels, and fills the params slots that kind needs. New instances come from
 * Stage.current.allocEffect, which may return null, so every spawn here is guarded. render is
 * called with the current time and both advances and draws the effect, clearing alive when it
 * expires or hits something. Shots probe the stage's effects through checkCollision, and isPassed
 * makes a crate flash and release its items.
 */
import javax.microedition.lcdui.Graphics;

// ===================================================================
// Effect - short-lived world objects and visual effects,
// dispatched by `kind`.
// ===================================================================
public final class Effect
{
    private static final int EFFECT_SHOT = 1;
    private static final int EFFECT_ANGLED_SHOT = 2;
    private static final int EFFECT_GRENADE = 3;
    private static final int EFFECT_BLAST = 4;
    private static final int EFFECT_HIT = 5;
    private static final int EFFECT_ITEM = 6;
    private static final int EFFECT_CRATE = 7;
    private static final int EFFECT_CRATE_STACK = 8;
    private static final int EFFECT_CRATE_ALT = 9;
    private static final int EFFECT_PUFF = 10;
    /**
     * Kinds 17 to 20 must stay consecutive: render works out the railing piece count as kind -
     * EFFECT_RAILING.
     */
    private static final int EFFECT_TRAIL = 12;
    private static final int EFFECT_BOMB = 13;
    private static final int EFFECT_SPARK = 14;
    private static final int EFFECT_AIMED = 15;
    private static final int EFFECT_HALT = 16;
    private static final int EFFECT_RAILING = 17;
    private static final int EFFECT_RAILING_2 = 18;
    private static final int EFFECT_RAILING_3 = 19;
    private static final int EFFECT_RAILING_4 = 20;

    public boolean alive;
    public int kind;            // EFFECT_* constant
    public int x;                 // 8.8 fixed-point world position
    public int y;
    public int row;               // lane index
    public int width;             // size in pixels
    public int height;
    public int[] params = new int[5];     // per-kind state
    private int startFrame;        // frame counter when activated

    /**
     * Written on each render call from x, y and elapsed time; x and y themselves stay at the spawn
     * point for moving shots.
     */
    private int targetX, targetY;       // moving position computed during render
    private boolean reversed;

    public Effect() {
        alive = false;
    }

    // ===================== Kind-specific initializers =====================
    public final void initProjectile(int startX, int lane, boolean reversed, int direction) {
        // Lane 0 sits at 96 px and lane 1 at 64 px; a higher lane index is higher on screen.
        alive = true;
        kind = EFFECT_SHOT;
        this.reversed = reversed;
        this.x = startX;
        this.y = (1 - lane) * 32;
        this.y += 64;
        // Subtraction binds tighter than the shift, so this is (y - offset) << 8; lane 0, not
        // reversed gives (96 - 15) << 8 = 20736.
        this.y = this.y - (reversed ? 25 : 15) << 8;
        this.row = lane;
        // Direction 0 moves the shot left, any other value moves it right, at 120 units (120/256
        // px) per time unit in render.
        params[0] = direction;
        startFrame = GameBase.game.time;
    }

    public final void initAngledShot(int startX, int lane, boolean reversed, int direction, int yVec) {
        alive = true;
        kind = EFFECT_ANGLED_SHOT;
        this.reversed = reversed;
        // Centres the shot on the spawn x using half the width of sprite 4, then moves it 9 px
        // toward the direction of travel.
        x = startX - ((GameBase.game.sprites[4].width >> 1) << 8);
        x += (direction == 0 ? -9 : 9) << 8;
        this.y = (1 - lane) * 32;
        this.y += 64;
        // The muzzle height depends on facing and on the sign of yVec: 19 or 11 px above the
        // ground for level shots, 27 for negative yVec, 5 for positive.
        this.y = this.y - (reversed ? (yVec == 0 ? 19 : (yVec < 0 ? 27 : 5)) : (yVec == 0 ? 11 : (yVec < 0 ? 27 : 5))) << 8;
        this.row = lane;
        params[0] = direction;
        // Vertical velocity factor; render moves the shot yVec * 70 units per time unit.
        params[1] = yVec;
        startFrame = GameBase.game.time;
    }

    public final void initAimed(int startX, int startY, int direction) {
        alive = true;
        kind = EFFECT_AIMED;
        x = startX;
        y = startY;

        int baseSpeed = 0;
        // Direction -1 aims the shot at the player by taking the raw 8.8 offset from the spawn
        // point to playerX/playerY as its velocity.
        if (direction == -1)
        {
            params[0] = GameBase.game.playerX - x;
            params[1] = GameBase.game.playerY - y;
            // Speeds depend on the exact GameState.stateId value. Any other value leaves baseSpeed at
            // 0.
            baseSpeed = (GameState.stateId == GameState.HELICOPTER_CHASE) ? 204 : 0;
            if (GameState.stateId == GameState.BOAT_CHASE) baseSpeed = 128;
        }
        else
        {
            // Other directions are scaled by this fixed ratio into the angle unit of GameBase.sin
            // and GameBase.cos, which then give the unit velocity.
            int angle = direction * 71111 / 100000;
            params[0] = GameBase.sin(angle);
            params[1] = GameBase.cos(angle);
            baseSpeed = (GameState.stateId == GameState.HELICOPTER_CHASE) ? 128 : 0;
            if (GameState.stateId == GameState.BOAT_CHASE) baseSpeed = 170;
        }

        // Final speeds: helicopter chase 102 when aimed at the player and 64 otherwise; boat chase
        // 76 and 102. These are the |vx| + |vy| targets for the loops below.
        if (GameState.stateId == GameState.HELICOPTER_CHASE) baseSpeed = baseSpeed * 5 / 10;
        if (GameState.stateId == GameState.BOAT_CHASE) baseSpeed = baseSpeed * 6 / 10;

        // Scale the velocity until its magnitude matches baseSpeed; tenths of an offset under 10
        // units on both axes are zero, so such a shot keeps its raw offset
        while (Math.abs(params[0]) + Math.abs(params[1]) < baseSpeed && (Math.abs(params[0]) >= 10 || Math.abs(params[1]) >= 10))
        {
            params[0] += params[0] / 10;
            params[1] += params[1] / 10;
        }
        // Each pass removes a tenth of each component, truncated toward zero, and the loop stops
        // once |vx| + |vy| is at most baseSpeed; an offset of (300, 400) against 102 shrinks step
        // by step from 700 down.
        while (Math.abs(params[0]) + Math.abs(params[1]) > baseSpeed)
        {
            params[0] -= params[0] / 10;
            params[1] -= params[1] / 10;
        }

        startFrame = GameBase.game.time;
    }

    public final void initGrenade(int startX, int lane, boolean reversed, int direction, int targetLane) {
        alive = true;
        kind = EFFECT_GRENADE;
        this.reversed = reversed;
        // Same horizontal placement as the angled shot: half of sprite 4 left of the spawn x, then
        // 9 px toward the throw.
        x = startX - ((GameBase.game.sprites[4].width >> 1) << 8);
        x += (direction == 0 ? -9 : 9) << 8;
        this.y = (1 - lane) * 32;
        this.y += 64;
        // The grenade starts on the thrower's lane ground line; render lifts it into an arc from
        // there.
        this.y <<= 8;
        this.row = lane;
        params[0] = direction;
        // Lane the grenade lands on; it decides the arc height and the ground level that ends the
        // flight.
        params[1] = targetLane;
        startFrame = GameBase.game.time;
    }

    public final void initBlast(int startX, int lane) {
        alive = true;
        kind = EFFECT_BLAST;
        // The blast is placed on the lane ground line, shifted left by half of sprite 4's width.
        x = startX - ((GameBase.game.sprites[4].width >> 1) << 8);
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        this.row = lane;
        startFrame = GameBase.game.time;
        // Spawn a small explosion spark
        GameBase.game.spawnSpark((x >> 8) - 15 + (GameBase.random.nextInt() % 7),
                        (this.y >> 8) - 40 + (GameBase.random.nextInt() % 7), 1);
    }

    public final void initHit(int startX, int startY) {
        // While paused the call leaves this instance untouched, so the slot keeps whatever alive
        // state it already had.
        if (GameCanvas.paused) return;
        alive = true;
        kind = EFFECT_HIT;
        this.x = startX;
        this.y = startY;
        startFrame = GameBase.game.time;
    }

    public final void initItem(int startX, int lane, int variant, int extra) {
        alive = true;
        kind = EFFECT_ITEM;
        this.x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        // Items float 7 px above the lane ground; together with the 14x14 size, checkCollision and
        // render centre the box on this point.
        this.y -= 7;
        this.y <<= 8;
        this.width = 14;
        this.height = 14;
        params[0] = variant;
        // Carried from the crate's params[3]; this class only stores it.
        params[1] = extra;
        startFrame = GameBase.game.time;
    }

    /**
     * Places an item at any given 8.8 point instead of on a lane; params[1] is not written here.
     */
    public final void initPickup(int startX, int startY, int variant) {
        alive = true;
        kind = EFFECT_ITEM;
        this.x = startX;
        this.y = startY;
        this.width = 14;
        this.height = 14;
        params[0] = variant;
        startFrame = GameBase.game.time;
    }

    public final void initBomb(int startX, int lane, boolean hasArrow) {
        alive = true;
        kind = EFFECT_BOMB;
        // 0 means armed: render animates it and draws the bobbing marker above it. Any other value
        // draws a still sprite.
        params[0] = 0;
        // params[1] is written only when hasArrow is true and is not cleared otherwise.
        if (hasArrow) params[1] = 1;
        x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        // The collision box uses the size of sprite 64, the sprite render draws.
        this.width = GameBase.game.sprites[64].width;
        this.height = GameBase.game.sprites[64].height;
    }

    /** Spawn a railing whose width depends on its kind. */
    public final void initRailing(int startX, int startY, int type) {
        alive = true;
        // type should be one of EFFECT_RAILING..EFFECT_RAILING_4; for any other value width keeps
        // its earlier value.
        kind = type;
        x = startX;
        this.y = startY;
        switch (kind) {
            case EFFECT_RAILING:       width = 8; break;
            case EFFECT_RAILING_2:     width = 16; break;
            case EFFECT_RAILING_3:     width = 24; break;
            case EFFECT_RAILING_4:     width = 32; break;
        }
        height = 9;
    }

    public final void initHalt(int centerX, int startY) {
        alive = true;
        kind = EFFECT_HALT;
        // 3072 is 12 px in 8.8, half the 24 px width, so x becomes the left edge of a box centred
        // on centerX.
        x = centerX - 3072;
        y = startY;
        width = 24;
        height = 5;
    }

    /** A crate that releases up to three items when passed. */
    public final void initCrate(int startX, int lane, int first, int second, int third, int extra) {
        alive = true;
        kind = EFFECT_CRATE;
        // The three item variants released by isPassed; -1 in a slot means that item is not
        // spawned.
        params[0] = first;
        params[1] = second;
        params[2] = third;
        params[3] = extra;
        // Flash counter: isPassed sets it to 2, and render then draws one white frame before
        // removing the crate.
        params[4] = 0;
        this.x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        width = GameBase.game.sprites[53].width;
        height = GameBase.game.sprites[53].height;
    }

    public final void initCrateAlt(int startX, int lane, int first, int second, int third, int extra) {
        alive = true;
        // Acts exactly like EFFECT_CRATE in render and checkCollision; only the stored kind
        // differs.
        kind = EFFECT_CRATE_ALT;
        params[0] = first;
        params[1] = second;
        params[2] = third;
        params[3] = extra;
        params[4] = 0;
        this.x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        width = GameBase.game.sprites[53].width;
        height = GameBase.game.sprites[53].height;
    }

    /** Two stacked crates, double height. */
    public final void initCrateStack(int startX, int lane, int first, int second, int third, int extra) {
        alive = true;
        kind = EFFECT_CRATE_STACK;
        params[0] = first;
        params[1] = second;
        params[2] = third;
        params[3] = extra;
        params[4] = 0;
        this.x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        width = GameBase.game.sprites[53].width;
        height = GameBase.game.sprites[53].height;
        // Doubled so collision covers both crates; render draws sprite 53 twice, half the height
        // apart.
        height *= 2;
    }

    public final void initPuff(int startX, int lane) {
        alive = true;
        kind = EFFECT_PUFF;
        x = startX;
        this.row = lane;
        this.y = (1 - lane) * 32;
        this.y += 64;
        this.y <<= 8;
        // The puff's size comes from sprite 55 and is used by checkCollision, so a puff blocks
        // shots like a crate does.
        width = GameBase.game.sprites[55].width;
        height = GameBase.game.sprites[55].height;
    }

    /** Spawn a spark at a random height. */
    public final void initSpark(int startX) {
        alive = true;
        kind = EFFECT_SPARK;
        x = startX;
        // Row -1 keeps sparks out of row-based checks such as isNearby and isPassed.
        row = -1;
        params[0] = 0;                 // counted in the track's pending total
        // Abs of nextInt() % 13 is 0 to 12, so the spark sits between 128 and 140 px down.
        this.y = 140 - Math.abs(GameBase.random.nextInt() % 13);
        this.y <<= 8;
        startFrame = GameBase.game.time;
        width = GameBase.game.sprites[70].width;
        height = GameBase.game.sprites[70].height;
    }

    /**
     * Used for the trail's dust: the caller gives an exact 8.8 point, and params[0] = 1 keeps the
     * pending count unchanged when the spark ends.
     */
    private void initSparkAt(int startX, int startY) {
        alive = true;
        kind = EFFECT_SPARK;
        x = startX;
        row = -1;
        params[0] = 1;                 // not counted in the pending total
        this.y = startY;
        width = GameBase.game.sprites[70].width;
        height = GameBase.game.sprites[70].height;
        startFrame = GameBase.game.time;
    }

    /** Trail segment that advances by speed until it has covered range. */
    public final void initTrail(int startX, int speed, int range, boolean drifting) {
        alive = true;
        kind = EFFECT_TRAIL;
        x = startX;
        // With row -1 the lane formula gives (1 + 1) * 32 = 64, and the steps below make y = 64 -
        // 5 + 1 + 64 + 1 = 125 px.
        row = -1;
        this.y = (1 - row) * 32;
        this.y -= 5;
        ++this.y;
        this.y += 64;
        ++this.y;
        this.y <<= 8;
        params[0] = speed;
        // Start position in whole pixels; render compares the distance covered against this.
        params[1] = x >> 8;
        params[2] = range;
        params[3] = drifting ? 1 : 0;
        // A trail that both moves and drifts gets params[4] = 1; render then never advances it and
        // draws the bobbing marker above it.
        if (params[0] != 0 && params[3] != 0)
            params[4] = 1;
        else
            params[4] = 0;
        width = GameBase.game.sprites[63].width;
        height = GameBase.game.sprites[63].height;
    }

    /**
     * True only for a live-or-dead shot on the given row whose x lies within 80 px (80 << 8 in
     * 8.8) of px on either side; alive is not checked.
     */
    public final boolean isNearby(int px, int targetRow) {
        if (kind != EFFECT_SHOT) return false;
        if (targetRow != row) return false;
        if (px > x - (80 << 8) && px < x + (80 << 8))
            return true;
        return false;
    }

    // ===================== Per-kind render/update =====================
    public final void render(Graphics g, int dt, boolean up, boolean down, boolean fast) {
        // Time units since the init call; every moving kind works out its position from this
        // instead of adding up steps, so skipped frames do not change the path.
        int elapsed = GameBase.game.time - startFrame;
        switch (kind) {
            case EFFECT_SHOT:
                // Speed is 120/256 px per time unit; after 256 units a right-moving shot is 120 px
                // from where it started.
                targetX = x + (params[0] == 0 ? -120 : 120) * elapsed;
                targetY = y;
                {
                    int screenX = (targetX - GameBase.game.cameraX) >> 8;
                    int screenY = (targetY - GameBase.game.cameraY) >> 8;
                    // Stop on contact with crates and puffs (kinds 7 to 10)
                    for (int i = 0; i < 60; ++i)
                    {
                        int hit = Stage.current.effects[i].checkCollision(screenX, screenY, 2, 6);
                        // checkCollision returns the kind of the hit effect, or -1. Kinds 7 to 10
                        // are the crate and puff objects, which stop shots.
                        if (hit == 7 || hit == 9 || hit == 8 || hit == 10) { alive = false; return; }
                    }
                    // A track block in the shot's path ends it before it is drawn.
                    if (Stage.current.hitsBlock(targetX, row, reversed, params[0]))
                    {
                        alive = false;
                        return;
                    }
                    int timer = (GameBase.game.time - startFrame);
                    // The frame advances every 32 time units and cycles through four frames with &
                    // 3.
                    int wobble = timer >> 5;
                    wobble &= 3;
                    GameBase.game.sprites[11].draw(g, wobble, screenX, screenY);
                    // The shot is removed once it is more than 20 px past either screen edge; the
                    // frame that crosses is still drawn.
                    if (screenX > GameCanvas.screenWidth + 20) alive = false;
                    if (screenX < -GameBase.game.sprites[11].width - 20) alive = false;
                }
                break;

            case EFFECT_ANGLED_SHOT:
            {
                int velY = params[1];
                targetX = x + (params[0] == 0 ? -70 : 70) * elapsed;
                // Diagonal motion: 70 units per time unit sideways and velY * 70 vertically, so
                // yVec sets the slope.
                targetY = y + velY * 70 * elapsed;
                int sx = (targetX - GameBase.game.cameraX) >> 8;
                int sy = (targetY - GameBase.game.cameraY) >> 8;
                for (int i = 0; i < 60; ++i)
                {
                    int hit = Stage.current.effects[i].checkCollision(sx, sy, 1, 1);
                    if (hit == 7 || hit == 9 || hit == 8 || hit == 10) { alive = false; return; }
                }
                if (Stage.current.hitsBlockAt(targetX, targetY, row, reversed, params[0], params[1] != 0))
                {
                    alive = false;
                    return;
                }
                // Only companion 0 is tested, and only when hasCompanion reports one.
                if (GameBase.game.hasCompanion()
                        && GameBase.game.companions[0].checkShotHit(targetX, targetY, row, reversed, params[1] != 0))
                {
                    alive = false;
                    return;
                }
                if (sx > GameCanvas.screenWidth) alive = false;
                if (sx < -GameBase.game.sprites[4].width) alive = false;
                // Remove once the shot reaches the ground line
                int groundY = (GameBase.groundLevel >> 8) - (Stage.current.cameraY >> 8) - 32 - Stage.current.groundOffset;
                if (sy + GameBase.game.sprites[4].height > groundY) alive = false;
                GameBase.game.sprites[4].draw(g, 0, sx, sy);
            }
            break;

            case EFFECT_AIMED:
            {
                if (!GameBase.game.finished)
                    if (GameState.stateId == GameState.BOAT_CHASE) y += LevelScene.current.scrollDeltaY;
                int velX = params[0], velY = params[1];
                targetX = x + velX * elapsed;
                targetY = y + velY * elapsed;
                int sx = (targetX - GameBase.game.cameraX) >> 8;
                int sy = (targetY - GameBase.game.cameraY) >> 8;
                if (GameState.stateId == GameState.HELICOPTER_CHASE)
                {
                    if (RaceScreen.current.collidesRect(sx, sy,
                        GameBase.game.sprites[4].width, GameBase.game.sprites[4].height)) { alive = false; return; }
                    if (RaceScreen.current.collidesBlock(sx, sy,
                        GameBase.game.sprites[4].width, GameBase.game.sprites[4].height)) { alive = false; return; }
                }
                else
                {
                    if (LevelScene.current.collidesObstacle(sx, sy,
                        GameBase.game.sprites[4].width, GameBase.game.sprites[4].height)) { alive = false; return; }
                    if (LevelScene.current.collidesRect(sx, sy,
                        GameBase.game.sprites[4].width, GameBase.game.sprites[4].height)) { alive = false; return; }
                    // Outside the helicopter chase the shot is limited to 8.8 x from 11008 to
                    // 24320 (43 to 95 px) and is removed outside that band.
                    if (targetX < 11008) { alive = false; return; }
                    if (targetX > 24320) { alive = false; return; }
                }
                GameBase.game.sprites[4].draw(g, 0, sx, sy);
                // Leaving the screen on any side removes the shot after this frame's draw.
                if (sy > GameCanvas.screenHeight) alive = false;
                if (sy < -GameBase.game.sprites[4].height) alive = false;
                if (sx > GameCanvas.screenWidth) alive = false;
                if (sx < -GameBase.game.sprites[4].width) alive = false;
            }
            break;
            case EFFECT_GRENADE:
                // The time is slowed to three quarters; the grenade moves 60 units sideways per
                // step of vel.
                int vel = elapsed * 3 / 4;
                targetX = x + (params[0] == 0 ? -60 : 60) * vel;
                // Shifting vel by 40 makes vel * vel fall to 0 at vel 40 (about 53 time units),
                // the top of the arc, and grow on both sides.
                vel -= 40;
                // Parabolic arc towards the target lane
                if (row < params[1]) targetY = this.y - 67 * 256 + vel * vel;
                else if (row == params[1]) targetY = this.y - 35 * 256 + vel * vel;
                else targetY = this.y - 3 * 256 + vel * vel;
                {
                    int sx = (targetX - GameBase.game.cameraX) >> 8;
                    int sy = (targetY - GameBase.game.cameraY) >> 8;
                    // hit ground = explosion
                    int ge = (1 - params[1]) * 32;
                    ge += 64;
                    if (targetY >> 8 > ge)
                    {
                        Effect fx = Stage.current.allocEffect();
                        // If allocEffect has no free slot, the grenade still disappears without a
                        // blast.
                        if (fx != null) fx.initBlast(targetX, params[1]);
                        alive = false;
                        return;
                    }
                    int timer = (GameBase.game.time - startFrame);
                    int wobble = timer >> 5;
                    wobble &= 3;
                    GameBase.game.sprites[12].draw(g, wobble, sx - 8, sy - 8);
                }
                break;
            case EFFECT_BLAST:
                // The track effects run only when render is called at the same time value as
                // initBlast.
                if ((GameBase.game.time - startFrame) == 0)
                {
                    // First frame: apply the blast to the track
                    Stage.current.addSpark(x, row);
                    Stage.current.addDust(x, row);
                    Stage.current.addSmoke(x, y, row);
                    if (GameBase.game.hasCompanion()) {
                        GameBase.game.companions[0].onBlast(x, row);
                    }
                }
                // Render explosion frames
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    int timer = (GameBase.game.time - startFrame);
                    // A new explosion frame every 32 time units; the blast ends after the last
                    // frame of sprite 13.
                    int frame = timer >> 5;
                    if (frame >= GameBase.game.sprites[13].frameCount)
                    {
                        alive = false;
                        return;
                    }
                    GameBase.game.sprites[13].draw(g, frame, sx - 15, sy - 35 + 1);
                }
                break;

            case EFFECT_HIT:
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    int timer = (GameBase.game.time - startFrame);
                    // Hit flashes animate twice as fast as blasts, a new frame every 16 time
                    // units.
                    int frame = timer >> 4;
                    if (frame >= GameBase.game.sprites[49].frameCount) { alive = false; return; }
                    GameBase.game.sprites[49].draw(g, frame, sx - 5, sy - 5);
                }
                break;

            case EFFECT_ITEM:
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    // params[0], the variant, picks the sprite 50 frame, drawn centred on the item
                    // point.
                    GameBase.game.sprites[50].draw(g, params[0], sx - 7, sy - 7 - 1);
                }
                break;

            case EFFECT_CRATE:
            case EFFECT_CRATE_ALT:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                // Crates are drawn upward from y, so y is their bottom edge; + 1 puts the sprite's
                // last row on the ground line.
                GameBase.game.sprites[53].draw(g, 0, sx, sy - height + 1);
                if (params[4] != 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy - height + 1, width, height);
                    --params[4];
                    // Starting from 2, the first decrement reaches 1 and removes the crate, so the
                    // white box is shown for exactly one frame.
                    if (params[4] == 1) { alive = false; return; }
                }
            }
            break;
            case EFFECT_CRATE_STACK:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                // Two stacked copies of the sprite
                GameBase.game.sprites[53].draw(g, 0, sx, sy - height / 2 - height / 2 + 1);
                GameBase.game.sprites[53].draw(g, 0, sx, sy - height / 2 + 1);
                if (params[4] != 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(sx, sy - height + 1, width, height);
                    --params[4];
                    if (params[4] == 1) { alive = false; return; }
                }
            }
            break;
            case EFFECT_PUFF:
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    GameBase.game.sprites[55].draw(g, 0, sx, sy - height + 1);
                }
                break;

            case EFFECT_SPARK:
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    // Sparks animate every 32 time units and die after the last frame of sprite
                    // 70.
                    int frame = (GameBase.game.time - startFrame) >> 5;
                    if (frame >= GameBase.game.sprites[70].frameCount)
                    {
                        alive = false;
                        if (params[0] == 0)
                        {
                            // Only sparks from initSpark (params[0] == 0) lower the stage's
                            // pending count, so it tracks the sparks still playing.
                            --Stage.current.pending;
                        }
                        return;
                    }
                    GameBase.game.sprites[70].draw(g, frame, sx, sy - height);
                }
                break;

            case EFFECT_TRAIL:
                // Advance the trail until it has covered its range
                {
                    int sx = (x - GameBase.game.cameraX) >> 8;
                    int sy = (y - GameBase.game.cameraY) >> 8;
                    // Any movement input, a drifting moving trail, or the stage's pastCheckpoint
                    // being 14 or 3 keeps the trail where it is this frame.
                    boolean noInterp = (up || down || fast || params[4] != 0
                            || Stage.current.pastCheckpoint == 14 || Stage.current.pastCheckpoint == 3);
                    int distance = 0;
                    if (!noInterp)
                    {
                        // The trail moves while it has covered less than range * 128 >> 8, that is
                        // half of range in pixels.
                        if ((x >> 8) - params[1] < (params[2] * 128) >> 8)
                        {
                            // Each step moves x by speed * dt / 5 * 128 >> 8 units; speed 10 with
                            // dt 50 gives 50 units, about 0.2 px.
                            x += (params[0] * dt / 5 * 128) >> 8;
                            distance = 1;
                        }
                        else
                            params[0] = 0;
                    }
                    // Off-screen trails skip the dust and the draw but have already advanced
                    // above.
                    if (sx > GameCanvas.screenWidth) return;
                    if (sx + width < 0) return;
                    if (distance != 0)
                    {
                        // Dust starts between a sixth of the width and a sixth plus a half of the
                        // width across the trail, 8 px (2048) below y.
                        int ox = x + width / 6 * 256 + Math.abs(GameBase.random.nextInt() % ((width / 2) *256));
                        int oy = y + 2048;
                        // nextInt() % 3 ranges over -2 to 2, so about one frame in three spawns a
                        // dust spark.
                        if (GameBase.random.nextInt() % 3 == 0)
                        {
                            Effect fx = Stage.current.allocEffect();
                            if (fx != null) fx.initSparkAt(ox, oy);
                        }
                    }
                    GameBase.game.sprites[63].draw(g, 0, sx, sy - height);
                    if (params[4] != 0)
                    {
                        int k = sx + (width / 2) - GameBase.game.sprites[79].width / 2;
                        // sin over elapsed time divided by 50 bobs the marker above the trail.
                        int s = GameBase.sin((GameBase.game.time - startFrame)) / 50;
                        GameBase.game.sprites[79].draw(g, 0, k, sy - height - s);
                    }
                }
                break;

            case EFFECT_BOMB:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                if (params[0] == 0)
                {
                    int frame = (GameBase.game.time - startFrame) >> 4;
                    // An armed bomb toggles between two frames every 16 time units; startFrame is
                    // not set by initBomb, so the phase comes from an earlier use of the field.
                    int anim = frame % 2;
                    GameBase.game.sprites[64].draw(g, anim, sx, sy - height + 1);
                    int center = sx + (width / 2);
                    int k = center - GameBase.game.sprites[79].width / 2;
                    int s = GameBase.sin((GameBase.game.time - startFrame)) / 50;
                    // The marker floats half a bomb height above the bomb's top and bobs with the
                    // same sine as the trail marker.
                    GameBase.game.sprites[79].draw(g, 0, k, sy - height * 3 / 2 - s);
                }
                else
                {
                    GameBase.game.sprites[64].draw(g, 0, sx, sy - height + 1);
                }
            }
            break;
            case EFFECT_HALT:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                // A vertical bob from the sine of double the elapsed time, shared by all three
                // sprites below.
                int d2 = GameBase.sin(elapsed * 2) >> 7;
                GameBase.game.sprites[75].draw(g, 0, sx - 1, sy + d2 - height);
                // The two sprite 75 pieces sit 1 px outside each half of the 24 px width.
                GameBase.game.sprites[75].draw(g, 0, sx + (width / 2) + 1, sy + d2 - height);
                int frame = (GameBase.game.time - startFrame) >> 5;
                // The centre sprite steps up 5 px per step over a three-step cycle, one step every
                // 32 time units.
                int anim = frame % 3;
                GameBase.game.sprites[87].draw(g, 0
                        , sx + width / 2 - GameBase.game.sprites[87].width / 2
                        , sy + d2 - height + 25 - anim * 5);
            }
            break;
            case EFFECT_RAILING:
            case EFFECT_RAILING_2:
            case EFFECT_RAILING_3:
            case EFFECT_RAILING_4:
            {
                // Remove once far below the camera
                if (y > LevelScene.current.cameraY + GameCanvas.screenHeight * 256 * 2) { alive = false; return; }
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                if (kind == EFFECT_RAILING)
                {
                    // A single-piece railing uses the end sprite 89 left of 26 px and the body
                    // sprite 76 elsewhere.
                    if (x < 26 << 8) GameBase.game.sprites[89].draw(g, 0, sx, sy);
                    else GameBase.game.sprites[76].draw(g, 0, sx, sy);
                }
                else
                {
                    // Body pieces followed by the end piece
                    GameBase.game.sprites[76].draw(g, 0, sx, sy);
                    // RAILING_3 and RAILING_4 add body pieces using frame 1 of sprite 76, placed
                    // one sprite width apart.
                    if (kind >= EFFECT_RAILING_3)
                        GameBase.game.sprites[76].draw(g, 1, sx + GameBase.game.sprites[76].width, sy);
                    if (kind == EFFECT_RAILING_4)
                        GameBase.game.sprites[76].draw(g, 1, sx + GameBase.game.sprites[76].width * 2, sy);
                    // The number of pieces before the end piece is 1 for RAILING_2, 2 for RAILING_3
                    // and 3 for RAILING_4.
                    int pieces = kind - EFFECT_RAILING;
                    GameBase.game.sprites[89].draw(g, 0, sx + GameBase.game.sprites[76].width * pieces, sy);
                }
            }
            break;
            default:
                break;
        }
    }

    // ===================== Collision =====================
    public final int checkCollision(int otherX, int otherY, int otherW, int otherH) {
        // Dead effects never collide; otherwise the kind is returned on overlap and -1 when there
        // is none.
        if (!alive) return -1;
        switch (kind) {
            case EFFECT_ITEM:
            {
                // All boxes are in screen pixels, the same space the shots pass in from render.
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                sx -= 7;  // box centred on the sprite
                sy -= 7;
                if (GameBase.overlaps(otherX, otherY, otherW, otherH, sx, sy, 14, 14))
                    return kind;
            }
            break;
            case EFFECT_CRATE:
            case EFFECT_CRATE_ALT:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                // The box runs from sy - height up to sy, matching the bottom-anchored draw; for
                // the stack height is already doubled.
                if (GameBase.overlaps(otherX, otherY, otherW, otherH, sx, sy - height, width, height))
                {
                    return kind;
                }
            }
            break;
            case EFFECT_CRATE_STACK:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                if (GameBase.overlaps(otherX, otherY, otherW, otherH, sx, sy - height, width, height))
                {
                    return kind;
                }
            }
            break;
            case EFFECT_PUFF:
            {
                int sx = (x - GameBase.game.cameraX) >> 8;
                int sy = (y - GameBase.game.cameraY) >> 8;
                if (GameBase.overlaps(otherX, otherY, otherW, otherH, sx, sy - height, width, height))
                {
                    return kind;
                }
            }
            break;
            case EFFECT_BOMB:
                // Unlike the crates, the bomb's box starts at sy and extends downward.
                if (GameBase.overlaps(otherX, otherY, otherW, otherH, (x - GameBase.game.cameraX) >> 8, (y - GameBase.game.cameraY) >> 8, width, height))
                    return kind;
                break;
            default:
                break;
        }
        return -1;
    }

    // ===================== Utility methods =====================
    public final boolean isPassed(int targetX, int targetRow, int direction) {
        // Works for crates: params 0 to 2 hold item variants and params[4] is the flash counter.
        boolean passed = false;
        int edge = this.x;
        // Uses the crate's near edge: its right edge when it lies left of targetX, its left edge
        // otherwise.
        if (this.x < targetX) edge += width << 8;
        int dist = edge - targetX;
        if (direction == 0) dist = -dist;
        // dist is the gap on the side the mover is heading, less 16 units, in whole pixels; for
        // direction 1 and a crate 10 px ahead it is (2560 - 16) >> 8 = 9.
        dist = dist - 16;
        dist >>= 8;
        // A mover going left (0) cannot pass a crate to its right, and one going right (1) cannot
        // pass a crate to its left.
        if (edge > targetX && direction == 0) return false;
        if (edge < targetX && direction == 1) return false;
        // Passed when on the same row and within 18 px; the example gap of 9 px counts.
        if (targetRow == this.row && dist < 18)
            passed = true;
        if (passed) {
            // Starts the one-frame white flash; render removes the crate on its next call.
            params[4] = 2;
            if (params[0] != -1) {
                // In a fight, variants 2 and 3 at a centre already in collectedX are not spawned
                // again, and the return also skips the second and third items.
                if (GameState.stateId == GameState.FIGHT && (params[0] == 2 || params[0] == 3)) {
                    // Skip if the item here was already collected
                    for (int i = 0; i < Stage.current.collectedX.length; ++i)
                    {
                        if (Stage.current.collectedX[i] == this.x + ((width << 8) / 2))
                            return passed;
                    }
                }

                Effect fx = Stage.current.allocEffect();
                // The first item appears at the crate's centre, the second half a width further
                // on, the third a full width further, each on the crate's row with params[3]
                // passed along.
                if (fx != null) fx.initItem(
                        this.x + ((width << 8) / 2),
                        this.row, params[0], params[3]);
            }
            if (params[1] != -1) {
                Effect fx = Stage.current.allocEffect();
                if (fx != null) fx.initItem(
                        this.x + ((width << 8) / 2) + ((width << 8) / 2),
                        this.row, params[1], params[3]);
            }
            if (params[2] != -1) {
                Effect fx = Stage.current.allocEffect();
                if (fx != null) fx.initItem(
                        this.x + ((width << 8) / 2) + ((width << 8) / 2)
                                + ((width << 8) / 2),
                        this.row, params[2], params[3]);
            }
        }
        return passed;
    }
}
