/*
 * Runs one on-screen enemy: it is spawned in one of several variants, moves by fixed-point steps,
 * fires through pooled effects, dies after a timed hit sequence, and draws as a rotating
 * crosshair. Positions use 8 fractional bits, so `>> 8` turns world units into pixels. A spawn
 * method sets type, shot interval and pattern and then calls reset(). After that, updateAndRender
 * is called once a frame: it plays hit effects, fires, checks collisions, removes the enemy when
 * its death time runs out, moves it by type through steer, culls it off screen and draws it. steer
 * keeps its own heading and origin fields between calls, and all timing reads the shared
 * GameBase.game.time.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {
   /**
    * Divisor set once in the static block from the screen size. Spawn speeds are multiplied by 100
    * and divided by it, and updateBoss divides its turn limit by it.
    */
   private static final int SPEED_SCALE;
   public boolean alive;
   /**
    * 1 means hit and dying; reset() sets 0, and no other value is written here.
    */
   public int state;
   public boolean scripted;
   public int scriptCommand;
   public int type;
   /**
    * Game time of the first hit. It sets the hit-effect rates and removes the enemy 256 ticks
    * later.
    */
   public int hitTime;
   public int x;
   public int y;
   /**
    * A shot is due once time minus interval reaches this. With pattern -1 (spawnSimple) no case
    * fires, so such an enemy never shoots.
    */
   public int lastShotTime;
   public int interval;
   public int pattern;
   /**
    * Angle and spin are accumulators with 8 fractional bits that rotate the crosshair lines and
    * the arc.
    */
   private int angle;
   private int spin;
   private int speed;
   private int direction;
   private int spawnTime;
   private boolean canFire;
   /**
    * heading, travel and threshold hold steer's last arguments. A change in any of them restarts
    * the origin.
    */
   private int heading;
   private int travel;
   private int threshold;
   private int originX;
   private int originY;
   /**
    * Reused: updateHorizontal keeps lateral speed here, and updateBoss keeps its growing exit
    * speed here.
    */
   private int sway;
   private int climb;
   private int turnSpeed;

   public Enemy() {
      this.alive = false;
   }

   /**
    * Spawn methods call this after setting type, interval and pattern and before setting position.
    * Zeroing the steer fields makes the first steer call take a fresh origin.
    */
   private void reset() {
      this.alive = true;
      this.scripted = false;
      this.scriptCommand = 0;
      this.canFire = true;
      this.state = 0;
      this.spawnTime = GameBase.game.time;
      this.heading = 0;
      this.travel = 0;
      this.threshold = 0;
      this.originX = 0;
      this.originY = 0;
      this.speed = 0;
      this.sway = 0;
      this.climb = 0;
      this.turnSpeed = 0;
   }

   public final void spawnSimple(int sx, int sy, int enemyType) {
      this.type = enemyType;
      this.interval = -1;
      // lastShotTime is set to now.
      this.lastShotTime = GameBase.game.time;
      this.pattern = -1;
      this.reset();
      this.x = sx;
      this.y = sy;
      // Adds 3328 (13 pixels) to x; every shot subtracts it again, so shots leave from the given
      // sx.
      this.x = this.x + 3328;
   }

   public final void spawnPattern(int sx, int sy, int interval, int pattern) {
      this.type = 0;
      this.interval = interval;
      // Dating the last shot half an interval back makes the first shot come sooner. With interval
      // 100, it fires 50 ticks after spawn.
      this.lastShotTime = GameBase.game.time - interval / 2;
      this.pattern = pattern;
      this.reset();
      this.x = sx;
      this.y = sy;
      this.x = this.x + 3328;
   }

   public final void spawnSpeed(int sx, int sy, int dir, int spd, int interval, int pattern) {
      this.type = 1;
      this.interval = interval;
      this.lastShotTime = GameBase.game.time - interval / 2;
      this.pattern = pattern;
      this.reset();
      this.speed = spd;
      // On the 128×128 screen SPEED_SCALE is (137 + 162) / 2 = 149, so spd 20 becomes 2000 / 149 =
      // 13.
      this.speed = this.speed * 100 / SPEED_SCALE;
      this.direction = dir;
      this.x = sx;
      this.y = sy;
      this.x = this.x + 3328;
   }

   public final void spawnSide(int sx) {
      this.type = 9;
      this.interval = 100;
      this.lastShotTime = GameBase.game.time - this.interval / 2;
      this.pattern = 1;
      this.reset();
      this.speed = 20;
      this.speed = this.speed * 100 / SPEED_SCALE;
      this.x = sx;
      // Starts 20480 units (80 px) above the camera top. spawnSideRight starts the same distance
      // below the bottom edge.
      this.y = LevelScene.current.cameraY - 20480;
   }

   public final void spawnSideRight(int sx) {
      this.type = 10;
      this.interval = 100;
      this.lastShotTime = GameBase.game.time - this.interval / 2;
      this.pattern = 1;
      this.reset();
      this.speed = 20;
      this.speed = this.speed * 100 / SPEED_SCALE;
      this.x = sx;
      this.y = LevelScene.current.cameraY + (GameCanvas.screenHeight << 8) + 20480;
   }

   /**
    * While paused, all simulation is skipped but drawTarget still runs, so the enemy stays on
    * screen frozen.
    */
   public final void updateAndRender(Graphics g, int dt) {
      int dx = 0;
      int dy = 0;
      if (!GameBase.game.paused) {
         if (this.state == 1) {
            // scatter hit effects around the dying enemy
            dx = (GameBase.random.nextInt() & 30) - 15;
            // `& 30` gives an even 0..30 even for negative nextInt values. After subtracting 15,
            // each offset is an odd pixel count from -15 to 15, then shifted into fixed point.
            dy = (GameBase.random.nextInt() & 30) - 15;
            dx <<= 8;
            dy <<= 8;
            // Effects appear with about 1 in 3 odds each frame for the first 50 ticks, then 1 in 5
            // until tick 192, then none until removal at 256.
            if (GameBase.game.time - this.hitTime < 50) {
               if (GameBase.random.nextInt() % 3 == 0) {
                  Effect e = GameBase.game.allocEffect();
                  if (e != null) {
                     e.initHit(this.x + dx, this.y + dy);
                  }
               }
            } else if (GameBase.game.time - this.hitTime < 192) {
               if (GameBase.random.nextInt() % 5 == 0) {
                  Effect e = GameBase.game.allocEffect();
                  if (e != null) {
                     e.initHit(this.x + dx, this.y + dy);
                  }
               }
            }
         }

         if (this.state != 1 && this.canFire) {
            // Example: with interval 100 and last shot at 1000, the next shot fires on the first
            // frame at or after time 1100.
            if (GameBase.game.time - this.interval >= this.lastShotTime) {
               this.lastShotTime = GameBase.game.time;
               switch(this.pattern) {
               case 0:
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, -1);
                  break;
               case 1:
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 0);
                  break;
               // Four shots with arguments 90 apart, all shifted by time / 5, so the four-way
               // spread turns as time advances.
               case 11:
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 0 - GameBase.game.time / 5);
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 180 - GameBase.game.time / 5);
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 90 - GameBase.game.time / 5);
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 270 - GameBase.game.time / 5);
                  break;
               case 12:
                  // One shot whose argument swings with the sine of the current time, divided by
                  // 7.
                  GameBase.game.allocEffect().initAimed(this.x - 3328, this.y, 0 - GameBase.sin(GameBase.game.time) / 7);
               }
            }
         }

         int screenX;
         int screenY;
         // Screen coordinates come from the camera of the active scene: RaceScreen in the
         // helicopter chase, LevelScene otherwise.
         if (GameState.stateId == GameState.HELICOPTER_CHASE) {
            screenX = this.x - RaceScreen.current.cameraX >> 8;
            screenY = this.y - RaceScreen.current.cameraY >> 8;
         } else {
            screenX = this.x - LevelScene.current.cameraX >> 8;
            screenY = this.y - LevelScene.current.cameraY >> 8;
         }

         // checkHit gets the sprite's top-left corner (19, 14 pixels up and left of the position),
         // the same offset the drawing uses. The state test keeps hitTime from the first hit only.
         if (this.checkHit(screenX - 19, screenY - 14) && this.state != 1) {
            this.hitTime = GameBase.game.time;
            this.state = 1;
         }

         if (GameState.stateId == GameState.HELICOPTER_CHASE) {
            this.collideWith(g);
         }

         // Removed 256 ticks after the hit. The early return skips movement, culling and drawing
         // for that frame.
         if (this.state == 1 && GameBase.game.time - this.hitTime > 256) {
            this.alive = false;
            return;
         }

         // A script replaces type movement and runs even while dying. Types not listed below only
         // move when a script moves them.
         if (this.scripted) {
            this.runScript(dt);
         } else if (this.state != 1) {
            switch(this.type) {
            case 1:
               this.steer(this.direction, this.speed, -1, dt);
               break;
            case 9:
            case 10:
               // Side enemies are carried by the level's scroll before their own movement.
               this.y = this.y + LevelScene.current.scrollDeltaY;
               this.updateHorizontal(dt);
               break;
            case 13:
            case 14:
               this.updateBoss(dt);
            }
         }

         // Culling uses the screenY taken before this frame's move: over 200 px below the bottom
         // or 228 px above the top.
         if (screenY > GameCanvas.screenHeight + 200) {
            this.alive = false;
         }

         if (screenY < -228) {
            this.alive = false;
         }
      }

      this.drawTarget(g, dt);
   }

   private void updateBoss(int dt) {
      // After 2400 ticks the boss accelerates away and stops firing; the interval is left to the
      // type's own pattern below, so canFire is what stops it.
      if (GameBase.game.time - this.spawnTime > 2400) {
         this.sway += dt;
         this.steer(180, this.sway / 5, -1, dt);
         this.canFire = false;
      }

      // With SPEED_SCALE 149 this is 1700 / 149 = 11, so turnSpeed stays within ±22.
      int maxTurn = 1700 / SPEED_SCALE;
      // climb grows by dt up to 60, so the forward speed climb / 20 ramps up to 3.
      this.climb += dt;
      if (this.climb > 60) {
         this.climb = 60;
      }

      switch(this.type) {
      case 13:
         this.interval = 50;
         this.pattern = 11;
         this.steer(180, this.climb / 20, -1, dt);
         return;
      case 14:
         // fire in bursts, alternating every 200 ticks
         if ((GameBase.game.time - this.spawnTime) / 200 % 2 == 0) {
            this.interval = 20;
         } else {
            this.interval = 10000;
         }

         this.pattern = 12;
         // Compares x less 4864 with the player's x less 1280: on the left, turnSpeed builds
         // toward the positive limit, otherwise toward the negative one. The sideways motion
         // therefore eases toward the player.
         if (this.x - 4864 < RaceScreen.current.playerX - 1280) {
            this.turnSpeed += dt / 2;
            if (this.turnSpeed > maxTurn * 2) {
               this.turnSpeed = maxTurn * 2;
            }
         } else {
            this.turnSpeed -= dt / 2;
            if (this.turnSpeed < -maxTurn * 2) {
               this.turnSpeed = -maxTurn * 2;
            }
         }

         // Two steer calls with different arguments make steer restart its origin each time. With
         // radius -1 the origin is never read, so the two moves simply add.
         this.steer(90, this.turnSpeed / 2, -1, dt);
         this.steer(180, this.climb / 20, -1, dt);
      }

   }

   /**
    * Three phases. First it enters with speed > 0 and no firing, slowing by dt / 2 once past the
    * camera edge. Then it hovers at speed 0, drifting sideways toward the player and firing. After
    * 768 ticks it leaves, climbing and not firing.
    */
   private void updateHorizontal(int dt) {
      if (this.speed != 0) {
         this.canFire = false;
         if (this.type == 9) {
            this.steer(0, this.speed, -1, dt);
         } else {
            this.steer(180, this.speed, -1, dt);
         }

         if (this.type == 9 && this.y > LevelScene.current.cameraY || this.type == 10 && this.y - 3584 < LevelScene.current.cameraY) {
            this.speed -= dt / 2;
            if (this.speed < 0) {
               this.speed = 0;
            }
         }
      }

      // Not an else, so the hover starts on the same frame the speed reaches 0.
      if (this.speed == 0) {
         this.canFire = true;
         if (this.x - 4864 < LevelScene.current.playerX - 1280) {
            this.sway += dt / 2;
            if (this.sway > 9) {
               this.sway = 9;
            }
         } else {
            this.sway -= dt / 2;
            if (this.sway < -9) {
               this.sway = -9;
            }
         }

         this.steer(90, this.sway, -1, dt);
      }

      // Runs on top of the hover steer. climb grows by 1 per frame, not per tick, so the exit
      // speeds up with the frame rate.
      if (this.speed == 0 && GameBase.game.time - this.spawnTime > 768) {
         this.canFire = false;
         ++this.climb;
         this.steer(0, this.climb, -1, dt);
      }
   }

   /**
    * Uses GameBase.game's camera, not the scene cameras that updateAndRender uses. It draws the
    * shadow, the sprite (sheet 91 for types 13 and 14), four spinning lines and a white arc, and
    * draws nothing while dying.
    */
   private void drawTarget(Graphics g, int dt) {
      if (this.state != 1) {
         this.drawShadow(g);
         int px = this.x - GameBase.game.cameraX >> 8;
         int py = this.y - GameBase.game.cameraY >> 8;
         int frame = (GameBase.game.time - this.spawnTime >> 4) & 0;
         if (this.type != 13 && this.type != 14) {
            GameBase.game.sprites[3].draw(g, frame, px - 19, py - 14);
         } else {
            GameBase.game.sprites[91].draw(g, frame, px - 19, py - 14);
         }

         if (!GameBase.game.paused) {
            // The angle advances by 600 × dt per unpaused frame. After `>> 8`, `& 255` keeps the
            // table index within 0..255.
            this.angle += 600 * dt;
         }

         int a = this.angle >> 8;
         int mx = GameBase.sin(a & 255) * 24;
         int my = GameBase.cos(a & 255) * 24;
         mx >>= 8;
         my >>= 8;
         int xpos = px - 19 + 6;
         int ypos = py - 14 + 20;
         g.setColor(0);
         // Each line turns the last by a quarter: (mx, my), (-my, mx), (-mx, -my), (my, -mx) form
         // an evenly spaced cross around the sprite point (6, 20).
         g.drawLine(xpos, ypos, xpos + mx, ypos + my);
         g.drawLine(xpos, ypos, xpos - my, ypos + mx);
         g.drawLine(xpos, ypos, xpos - mx, ypos - my);
         g.drawLine(xpos, ypos, xpos + my, ypos - mx);
         if (!GameBase.game.paused) {
            this.spin += 2400 * dt;
         }

         // The arc start is spin in whole units modulo 360, which drawArc reads as degrees; it
         // draws a 45° slice of a 48 px circle.
         int startAngle = this.spin >> 8;
         startAngle %= 360;
         g.setColor(16777215);
         g.drawArc(xpos - 24, ypos - 24, 48, 48, startAngle, 45);
      }

   }

   /**
    * Pulls the shadow toward the bottom-right corner by keeping 6/8 of the horizontal and 7/8 of
    * the vertical distance. On a 128 px width, px 40 gives distance 88, then 66, then px 62.
    */
   private void drawShadow(Graphics g) {
      if (this.state != 1) {
         int px = this.x - GameBase.game.cameraX >> 8;
         int py = this.y - GameBase.game.cameraY >> 8;
         int distX = GameCanvas.screenWidth - px;
         int distY = GameCanvas.screenHeight - py;
         distX *= 6;
         distX >>= 3;
         distY *= 7;
         distY >>= 3;
         px = GameCanvas.screenWidth - distX;
         py = GameCanvas.screenHeight - distY;
         GameBase.game.sprites[29].draw(g, 0, px - 9 + 15, py - 7 + 15);
      }

   }

   /**
    * Tests a 13×28 box at the given top-left against every block of the race map, only in the
    * helicopter chase and never for types 13 and 14.
    */
   private boolean checkHit(int x, int y) {
      if (this.state == 1) {
         return false;
      } else {
         if (GameState.stateId == GameState.HELICOPTER_CHASE && this.type != 13 && this.type != 14) {
            for(int b = 0; b < RaceScreen.current.map.pointCount; ++b) {
               if (GameBase.overlaps(x, y, 13, 28, RaceScreen.current.blockXs[b], RaceScreen.current.blockYs[b], RaceScreen.current.sprites[28].width, RaceScreen.current.sprites[28].height)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Asks RaceScreen for another enemy whose box overlaps this one's 13×28 box. Every non-boss in
    * an overlapping pair is marked dying; types 13 and 14 survive but still destroy the other.
    */
   private boolean collideWith(Graphics g) {
      if (this.state == 1) {
         return false;
      } else {
         int selfScreenX = this.x - RaceScreen.current.cameraX >> 8;
         int selfScreenY = this.y - RaceScreen.current.cameraY >> 8;
         Enemy e = RaceScreen.current.findEnemy(selfScreenX - 19, selfScreenY - 14, 13, 28, this);
         if (e != null && e.state != 1) {
            if (this.type != 13 && this.type != 14) {
               this.hitTime = GameBase.game.time;
               this.state = 1;
            }

            if (e.type != 13 && e.type != 14) {
               e.hitTime = GameBase.game.time;
               e.state = 1;
            }

            return true;
         } else {
            return false;
         }
      }
   }

   // moves along a heading; returns true once the given radius from the start point is reached
   private boolean steer(int dir, int distance, int radius, int dt) {
      // Scales dir by 0.71111 in integers: 90 becomes 63 and 180 becomes 127.
      int unitHeading = dir * 71111 / 100000;
      // Repeated calls with the same arguments keep one origin, so the radius is measured from
      // where the current leg began.
      if (unitHeading != this.heading || distance != this.travel || radius != this.threshold) {
         this.heading = unitHeading;
         this.travel = distance;
         this.threshold = radius;
         this.originX = this.x;
         this.originY = this.y;
      }

      if (radius != -1) {
         int dx = this.x - this.originX;
         int dy = this.y - this.originY;
         int dist = dx * dx + dy * dy >> 8;
         dist = GameBase.distance(dist);
         if (dist >= radius << 8) {
            return true;
         }
      }

      // Multiplying before dividing by 40 keeps precision; dt multiplies last, so the step grows
      // with the frame time.
      this.x += GameBase.sin(this.heading) * this.travel / 40 * dt;
      this.y += GameBase.cos(this.heading) * this.travel / 40 * dt;
      return false;
   }

   /**
    * From now on, runScript replaces type movement and cannot be turned off here.
    */
   public final void setScript(int cmd) {
      this.scripted = true;
      this.scriptCommand = cmd;
   }

   private void runScript(int dt) {
      switch(this.scriptCommand) {
      // Command 256 moves at speed 3 with heading 0 each frame; any other command leaves the enemy
      // where it is.
      case 256:
         this.steer(0, 3, -1, dt);
      default:
      }
   }

   static {
      // speed normalisation derived from the screen size
      SPEED_SCALE = (17600 / GameCanvas.screenWidth + 20800 / GameCanvas.screenHeight) / 2;
   }
}
