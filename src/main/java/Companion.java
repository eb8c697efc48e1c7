import javax.microedition.lcdui.Graphics;

/**
 * The person a fight level's data places on the track. Shots and blasts in their lane hurt them,
 * they step into the other lane out of a shot's way, and losing them costs the player a life.
 */
public final class Companion {
    public boolean alive;
    public int x;
    public int row;
    private int health;

    public Companion(int x, int row) {
        this.alive = true;
        this.x = x;
        this.row = row;
        this.health = 3;
    }

    /** True when a shot at (shotX, shotY) in lane shotRow meets the companion, who is hurt. */
    public final boolean checkShotHit(int shotX, int shotY, int shotRow, boolean reversed, boolean aimed) {
        // Lane line in 8.8: row 0 gives (1 - 0) * 32 + 64 = 96 px, row 1 gives 64 px. The whole
        // sum is shifted because + binds tighter than <<.
        int laneY = (1 - this.row) * 32 + 64 << 8;
        // The hit box runs from 5 px left to 6 px right of x (1280 and 1536 in 8.8), and from 22
        // px above the lane line (5632) down to it.
        if (!this.alive || shotRow != this.row || shotX < this.x - 1280 || shotX > this.x + 1536 || shotY < laneY - 5632 || shotY > laneY) {
            return false;
        }
        this.hurt(1);
        return true;
    }

    /** A blast in the same lane within 32 px hurts twice as much as a shot. */
    public final void onBlast(int blastX, int blastRow) {
        if (this.alive && blastRow == this.row && Math.abs(blastX - this.x) < 8192) {
            this.hurt(2);
        }
    }

    /** Steps into the other lane when a shot comes near in this one. */
    public final void update(Effect[] effects) {
        for (int i = 0; i < effects.length; ++i) {
            if (effects[i].alive && effects[i].isNearby(this.x, this.row)) {
                // Rows are only 0 and 1, so this swaps lanes. Returning at once makes it one swap
                // per frame however many shots are near.
                this.row = 1 - this.row;
                return;
            }
        }
    }

    public final void draw(Graphics g, Sprite sprite, int cameraX) {
        if (this.alive) {
            // Same lane line as in checkShotHit, in plain pixels, with the sprite's feet on it.
            sprite.draw(g, 0, (this.x - cameraX >> 8) - sprite.width / 2, (1 - this.row) * 32 + 64 - sprite.height);
        }
    }

    private void hurt(int amount) {
        this.health -= amount;
        if (this.health <= 0) {
            this.alive = false;
            // Losing the companion empties the player's health outright rather than taking off a
            // part of it.
            GameBase.game.health = 0;
        }
    }
}
