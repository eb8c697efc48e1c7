/*
 * Runs the cutscenes that lead into each chapter: initStage picks the first scene and queues a
 * loading scene, then updateScene is called once per frame with the elapsed ticks. A scene change
 * goes through queueScene, which only records the target and resets text state, and buildScene,
 * which at the start of the next updateScene makes it current, restarts the scene clock and fills
 * parallel entry arrays with sprites, chapter labels and text ids. renderEntries moves each entry
 * from its start to its end position over scene time and types text out page by page, while
 * updateScene reads keys to page, speed up, advance or skip. Leaving the cutscene releases all
 * sprites, sets GameState.chapter and returns the GameState value of the next mode; every other
 * frame returns 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds one cutscene run at a time; the entry arrays, sprite slots and text renderer are created
 * in initStage, so it must be called before the first updateScene.
 */
public final class Cutscene {
    /**
     * Scene being shown: 0 before any scene is built, 1 while sprites load. On a skip, values
     * below 200 map to chapter 1 and the cut points 301, 400, 500, 601 and 701 select the later
     * chapters and the closing scenes.
     */
    public int currentScene;
    /**
     * Scene to switch to at the next buildScene; 0 means nothing is pending, so queueing 0 has no
     * effect.
     */
    private int queuedScene;
    /**
     * Scene that the loading scene hands over to once every sprite slot is filled; set from the
     * cutscene index in initStage.
     */
    private int firstScene;
    /**
     * Parallel to spritePaths; slots stay null until the loading scene creates them and are nulled
     * again by releaseSprites. Entry types below 64 index this array directly.
     */
    public Sprite[] sprites;
    /**
     * Next slot the loading scene fills; it moves on by one each frame, whether or not that slot
     * needed loading.
     */
    private int spriteLoadIndex;
    /**
     * Resources loaded in this order by scene 1. Index 2 is the font passed to every text draw, 14
     * the prompt shown while a page waits, 15 and 16 the chapter label and its number frames, and
     * 10 the box used to place titles and text.
     */
    private final String[] spritePaths;
    /**
     * Second argument to Sprite.create for the path at the same index; both arrays must keep the
     * same length.
     */
    private final int[] spriteKinds;
    /**
     * Number of used entry slots; reset to 0 for each scene. No scene adds more than four entries,
     * inside the 16 slots, and addEntry does no bounds check.
     */
    private int entryCount;
    /**
     * The entry arrays are parallel and indexed by slot. A type below 64 is a sprite index, 64 to
     * 69 a chapter number frame, and 128 or more a text id.
     */
    private int[] entryType;
    private int[] entryX;
    private int[] entryY;
    private int[] entryEndX;
    private int[] entryEndY;
    /**
     * Last drawn position, seeded with the start by addEntry and rewritten by renderEntries every
     * frame.
     */
    private int[] entryCurX;
    private int[] entryCurY;
    /**
     * Scene time at which an entry starts moving; with entryDuration it gives progress scaled so
     * that 256 means the whole duration has passed.
     */
    private int[] entryStartTime;
    private int[] entryDuration;
    /**
     * Endpoints passed to MathUtil.lerpAlpha; every caller uses 0 and 128, and the result is used
     * only as the weight between start and end position.
     */
    private int[] entryAlphaFrom;
    private int[] entryAlphaTo;
    /**
     * Display mode per text id, indexed by id minus 128, so the 55 slots cover ids 128 to 182. The
     * add methods record 0 for captions, 1 for dialog, 2 for titles and 3 for alerts;
     * renderEntries draws 2 and 4 in one call and every other value with the typewriter.
     */
    private int[] textModes;
    public TextRenderer textRenderer;
    /**
     * Scene clock: sums the clamped elapsed values and is reset to 0 whenever a scene is built, so
     * entry start times count from the scene's first frame.
     */
    private int frameTicks;
    /**
     * frameTicks value when the current text finished typing; the scene moves on by itself once
     * frameTicks is more than 400 past it. Title scenes leave it at 0, so they move on after 400
     * ticks of scene time.
     */
    private int waitStartTick;
    /**
     * True once the scene has nothing left to type; set by the typewriter when it reaches the end,
     * or directly by buildScene for title and image-only scenes. Advancing to the next scene waits
     * on it.
     */
    public boolean textFinished;
    /**
     * Typewriter progress in sixths of a character: each elapsed tick adds 1, or 3 when
     * fast-forwarding, and charScrollPos / 6 characters are drawn. This and the paging fields are
     * single values per instance, which works because each scene adds at most one text entry.
     */
    private int charScrollPos;
    /**
     * Page of the current text; each page lifts the text by one line height. Advanced by a key
     * while waitingForInput is set.
     */
    private int pageIndex;
    /**
     * Value returned by the last typewriter drawText call; if it stays the same while more
     * characters are requested, the box is treated as full.
     */
    private int lastCharPos;
    /**
     * Set when the box is full; it stops charScrollPos from growing and shows the prompt until a
     * key turns the page.
     */
    public boolean waitingForInput;
    /**
     * Triples typing speed; set while key 1 is reported by wasKeyDown with text remaining, cleared
     * once it is not, and left unchanged while waitingForInput.
     */
    private boolean fastForward;

    /**
     * Only the resource table is set up here; everything a run needs comes from initStage.
     */
    public Cutscene() {
        this.currentScene = 0;
        this.queuedScene = 0;
        this.firstScene = 0;
        this.spritePaths = new String[]{"/s_i0", "/s_i1", "/h_f", "/i_largo", "/i_charity", "/i_marcini", "/i_sullivan", "/i_freddy", "/i_domenica", "/i_zorzi", "/s_c1", "/s_c3", "/s_c4", "/s_c6", "/o_tinyArrow", "/m_chapt", "/h_f4", "/s_c2", "/s_c5"};
        this.spriteKinds = new int[]{4, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Prepares a run for one cutscene index and queues scene 1, so the next updateScene starts
     * loading sprites. An index with no case below leaves firstScene at its previous value.
     */
    public final void initStage(int cutsceneIndex) {
        // Starts the title theme, with -1 as play's second argument, only when the sound manager
        // reports nothing playing.
        if (!SoundManager.getInstance().playing) {
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/TitleThemeSP"), -1);
        }
        // Index 0 starts the intro at scene 3, which runs on into chapter 1's scene 100; 1, 6, 2,
        // 7, 8 and 4 start chapters 1 to 6 at their title scenes; 5 starts the closing scenes at
        // 701.
        switch (cutsceneIndex) {
            case 0: {
                this.firstScene = 3;
                break;
            }
            case 1: {
                this.firstScene = 100;
                break;
            }
            case 2: {
                this.firstScene = 301;
                break;
            }
            case 4: {
                this.firstScene = 601;
                break;
            }
            case 5: {
                this.firstScene = 701;
                break;
            }
            case 6: {
                this.firstScene = 200;
                break;
            }
            case 7: {
                this.firstScene = 400;
                break;
            }
            case 8: {
                this.firstScene = 500;
                break;
            }
        }
        // The entry arrays are recreated with a fixed 16 slots for each run; buildScene only
        // resets entryCount.
        this.entryCount = 0;
        this.entryType = new int[16];
        this.entryX = new int[16];
        this.entryY = new int[16];
        this.entryEndX = new int[16];
        this.entryEndY = new int[16];
        this.entryCurX = new int[16];
        this.entryCurY = new int[16];
        this.entryStartTime = new int[16];
        this.entryDuration = new int[16];
        this.entryAlphaFrom = new int[16];
        this.entryAlphaTo = new int[16];
        // Every slot starts empty so scene 1 loads each one again.
        this.sprites = new Sprite[this.spritePaths.length];
        for (int i = 0; i < this.spritePaths.length; ++i) {
            this.sprites[i] = null;
        }
        // One mode slot for each text id from 128 to 182.
        this.textModes = new int[55];
        this.textRenderer = new TextRenderer();
        this.queueScene(1);
    }

    /**
     * Records the next scene and clears all text state for it; the switch itself waits for
     * buildScene at the start of the next updateScene, so the rest of this frame still draws the
     * old entries.
     */
    private void queueScene(final int queuedScene) {
        this.queuedScene = queuedScene;
        this.waitStartTick = 0;
        this.textFinished = false;
        this.charScrollPos = 0;
        this.pageIndex = 0;
        this.waitingForInput = false;
    }

    /**
     * Applies a queued scene: makes it current, restarts the scene clock, clears the entries and
     * adds the ones the scene draws. Returns at once when nothing is queued, so updateScene can
     * call it every frame.
     */
    private void buildScene() {
        if (this.queuedScene == 0) {
            return;
        }
        // Clearing queuedScene keeps the same scene from being rebuilt on the next frame.
        this.currentScene = this.queuedScene;
        this.queuedScene = 0;
        this.frameTicks = 0;
        this.entryCount = 0;
        switch (this.currentScene) {
            // Scene 1 only restarts loading and adds no entries, since the add methods read sprite
            // sizes and the sprites are not loaded yet.
            case 1: {
                this.spriteLoadIndex = 0;
                break;
            }
            case 2: {
                // Scene 2 has no text, so textFinished is set here to let it move on after 400
                // ticks.
                this.addCenteredSprite(0, true);
                this.textFinished = true;
                break;
            }
            // Scenes 3 to 12 pair a background (sprite 0, then sprite 1 from scene 8) with one
            // text entry; banner scenes add a sprite from 3 to 8 along the bottom of sprite 0's
            // box before the caption.
            case 3: {
                this.addCenteredSprite(0, true);
                this.addDialog(128);
                break;
            }
            case 4: {
                this.addCenteredSprite(0, false);
                this.addBanner(4);
                this.addCaption(129);
                break;
            }
            case 5: {
                this.addCenteredSprite(0, false);
                this.addBanner(3);
                this.addCaption(130);
                break;
            }
            case 6: {
                this.addCenteredSprite(0, false);
                this.addBanner(4);
                this.addCaption(131);
                break;
            }
            case 7: {
                this.addCenteredSprite(0, false);
                this.addBanner(5);
                this.addCaption(132);
                break;
            }
            case 8: {
                this.addCenteredSprite(1, true);
                this.addDialog(133);
                break;
            }
            case 9: {
                this.addCenteredSprite(1, false);
                this.addBanner(6);
                this.addCaption(134);
                break;
            }
            case 10: {
                this.addCenteredSprite(1, false);
                this.addBanner(3);
                this.addCaption(135);
                break;
            }
            case 11: {
                this.addCenteredSprite(1, false);
                this.addBanner(6);
                this.addCaption(136);
                break;
            }
            case 12: {
                this.addCenteredSprite(1, false);
                this.addBanner(3);
                this.addCaption(137);
                break;
            }
            // Each chapter opens with a title scene: its background, a title sliding in from the
            // right and a chapter label dropping in from above; later scenes of the chapter place
            // the label at rest. textFinished is preset because the title is not typed.
            case 100: {
                this.addCenteredSprite(10, false);
                this.addTitleText(138, true);
                this.addChapterLabel(1, true);
                this.textFinished = true;
                break;
            }
            case 101: {
                this.addCenteredSprite(10, false);
                this.addDialog(139);
                this.addChapterLabel(1, false);
                break;
            }
            case 102: {
                this.addCenteredSprite(10, false);
                this.addAlert(140);
                this.addChapterLabel(1, false);
                break;
            }
            case 200: {
                this.addCenteredSprite(17, false);
                this.addTitleText(166, true);
                this.addChapterLabel(2, true);
                this.textFinished = true;
                break;
            }
            case 201: {
                this.addCenteredSprite(17, false);
                this.addDialog(167);
                this.addChapterLabel(2, false);
                break;
            }
            case 202: {
                this.addCenteredSprite(17, false);
                this.addBanner(3);
                this.addCaption(168);
                this.addChapterLabel(2, false);
                break;
            }
            case 203: {
                this.addCenteredSprite(17, false);
                this.addBanner(6);
                this.addCaption(169);
                this.addChapterLabel(2, false);
                break;
            }
            case 204: {
                this.addCenteredSprite(17, false);
                this.addBanner(3);
                this.addCaption(170);
                this.addChapterLabel(2, false);
                break;
            }
            case 205: {
                this.addCenteredSprite(17, false);
                this.addAlert(171);
                this.addChapterLabel(2, false);
                break;
            }
            case 301: {
                this.addCenteredSprite(11, false);
                this.addTitleText(143, true);
                this.addChapterLabel(3, true);
                this.textFinished = true;
                break;
            }
            case 302: {
                this.addCenteredSprite(11, false);
                this.addDialog(144);
                this.addChapterLabel(3, false);
                break;
            }
            case 303: {
                this.addCenteredSprite(11, false);
                this.addBanner(5);
                this.addCaption(145);
                this.addChapterLabel(3, false);
                break;
            }
            case 304: {
                this.addCenteredSprite(11, false);
                this.addBanner(8);
                this.addCaption(146);
                this.addChapterLabel(3, false);
                break;
            }
            case 305: {
                this.addCenteredSprite(11, false);
                this.addBanner(3);
                this.addCaption(147);
                this.addChapterLabel(3, false);
                break;
            }
            case 306: {
                this.addCenteredSprite(11, false);
                this.addAlert(148);
                this.addChapterLabel(3, false);
                break;
            }
            case 400: {
                this.addCenteredSprite(12, false);
                this.addTitleText(172, true);
                this.addChapterLabel(4, true);
                this.textFinished = true;
                break;
            }
            case 401: {
                this.addCenteredSprite(12, false);
                this.addDialog(173);
                this.addChapterLabel(4, false);
                break;
            }
            case 402: {
                this.addCenteredSprite(12, false);
                this.addBanner(8);
                this.addCaption(174);
                this.addChapterLabel(4, false);
                break;
            }
            case 403: {
                this.addCenteredSprite(12, false);
                this.addBanner(3);
                this.addCaption(175);
                this.addChapterLabel(4, false);
                break;
            }
            case 404: {
                this.addCenteredSprite(12, false);
                this.addAlert(176);
                this.addChapterLabel(4, false);
                break;
            }
            case 500: {
                this.addCenteredSprite(18, false);
                this.addTitleText(177, true);
                this.addChapterLabel(5, true);
                this.textFinished = true;
                break;
            }
            case 501: {
                this.addCenteredSprite(18, false);
                this.addDialog(178);
                this.addChapterLabel(5, false);
                break;
            }
            case 502: {
                this.addCenteredSprite(18, false);
                this.addBanner(7);
                this.addCaption(179);
                this.addChapterLabel(5, false);
                break;
            }
            case 503: {
                this.addCenteredSprite(18, false);
                this.addBanner(3);
                this.addCaption(180);
                this.addChapterLabel(5, false);
                break;
            }
            case 504: {
                this.addCenteredSprite(18, false);
                this.addAlert(181);
                this.addChapterLabel(5, false);
                break;
            }
            case 601: {
                this.addCenteredSprite(13, false);
                this.addTitleText(153, true);
                this.addChapterLabel(6, true);
                this.textFinished = true;
                break;
            }
            case 602: {
                this.addCenteredSprite(13, false);
                this.addDialog(154);
                this.addChapterLabel(6, false);
                break;
            }
            case 603: {
                this.addCenteredSprite(13, false);
                this.addBanner(6);
                this.addCaption(155);
                this.addChapterLabel(6, false);
                break;
            }
            case 604: {
                this.addCenteredSprite(13, false);
                this.addBanner(3);
                this.addCaption(156);
                this.addChapterLabel(6, false);
                break;
            }
            case 605: {
                this.addCenteredSprite(13, false);
                this.addBanner(6);
                this.addCaption(157);
                this.addChapterLabel(6, false);
                break;
            }
            case 606: {
                this.addCenteredSprite(13, false);
                this.addBanner(3);
                this.addCaption(158);
                this.addChapterLabel(6, false);
                break;
            }
            case 607: {
                this.addCenteredSprite(13, false);
                this.addAlert(159);
                this.addChapterLabel(6, false);
                break;
            }
            // Scene 701 shows only the background, so it is pre-finished like the title scenes.
            case 701: {
                this.addCenteredSprite(13, false);
                this.textFinished = true;
                break;
            }
            case 702: {
                this.addCenteredSprite(13, false);
                this.addDialog(160);
                break;
            }
            case 703: {
                this.addCenteredSprite(13, false);
                this.addBanner(4);
                this.addCaption(161);
                break;
            }
            case 704: {
                this.addCenteredSprite(13, false);
                this.addBanner(3);
                this.addCaption(162);
                break;
            }
            case 705: {
                this.addCenteredSprite(13, false);
                this.addBanner(6);
                this.addCaption(163);
                break;
            }
            case 706: {
                this.addCenteredSprite(13, false);
                this.addBanner(3);
                this.addCaption(164);
                break;
            }
            // Scene 707 has a caption with no banner and is the last closing scene; when it
            // finishes the cutscene returns to the title.
            case 707: {
                this.addCenteredSprite(13, false);
                this.addCaption(165);
                break;
            }
            default: {
            }
        }
    }

    /**
     * Adds a sprite whose end position centres it horizontally and puts it 10 pixels above
     * vertical centre; with slideIn it starts at the right screen edge and moves in. The shift
     * binds looser than the subtraction, so a 176 wide screen and a 160 wide sprite give x = (176
     * - 160) >> 1 = 8. The sprite must already be loaded.
     */
    private void addCenteredSprite(final int spriteIndex, final boolean slideIn) {
        int startX = GameCanvas.screenWidth;
        if (!slideIn) {
            startX = GameCanvas.screenWidth - this.sprites[spriteIndex].width >> 1;
        }
        // Starts at scene tick 102 and runs 102 ticks; without slideIn the start and end are the
        // same point.
        this.addEntry(spriteIndex, startX, (GameCanvas.screenHeight - this.sprites[spriteIndex].height >> 1) - 10, GameCanvas.screenWidth - this.sprites[spriteIndex].width >> 1, (GameCanvas.screenHeight - this.sprites[spriteIndex].height >> 1) - 10, 102, 102, 0, 128);
    }

    /**
     * Text entries sit 3 pixels below the bottom edge of a centred sprite 10 box, lifted 10 like
     * every other entry, and start at tick 51 over 204 ticks. Dialog, alert and caption differ
     * only in the mode they record.
     */
    private void addDialog(final int textId) {
        // The mode is keyed by text id, so an id must lie in 128..182 to fit textModes.
        this.textModes[textId - 128] = 1;
        this.addEntry(textId, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, 51, 204, 0, 128);
    }

    /**
     * Same placement as addDialog; records mode 3.
     */
    private void addAlert(final int textId) {
        this.textModes[textId - 128] = 3;
        this.addEntry(textId, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, 51, 204, 0, 128);
    }

    /**
     * Same placement as addDialog; records mode 0.
     */
    private void addCaption(final int textId) {
        this.textModes[textId - 128] = 0;
        this.addEntry(textId, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight + this.sprites[10].height >> 1) + 3 - 10, 51, 204, 0, 128);
    }

    /**
     * The title ends at the left edge of a centred sprite 10 box, 7 pixels below its top less the
     * usual 10, and starts at tick 25 over 102 ticks, ahead of the background; with slideIn it
     * begins at the right screen edge.
     */
    private void addTitleText(final int textId, final boolean slideIn) {
        this.textModes[textId - 128] = 2;
        int startX = GameCanvas.screenWidth;
        if (!slideIn) {
            startX = GameCanvas.screenWidth - this.sprites[10].width >> 1;
        }
        this.addEntry(textId, startX, (GameCanvas.screenHeight - this.sprites[10].height >> 1) + 7 - 10, GameCanvas.screenWidth - this.sprites[10].width >> 1, (GameCanvas.screenHeight - this.sprites[10].height >> 1) + 7 - 10, 25, 102, 0, 128);
    }

    /**
     * Adds two entries that move together: label sprite 15 and, to its right, the matching number.
     * Both end above the top of the sprite 10 box by 5/4 of the label's height, so a 16 pixel
     * label leaves a 20 pixel gap. With slideIn both start from y -100, above the screen, and drop
     * into place.
     */
    private void addChapterLabel(final int chapter, final boolean slideIn) {
        int startY = -100;
        if (!slideIn) {
            startY = (GameCanvas.screenHeight - this.sprites[10].height >> 1) - this.sprites[15].height * 5 / 4;
        }
        // One pixel right of the sprite 10 box's left edge.
        this.addEntry(15, (GameCanvas.screenWidth - this.sprites[10].width >> 1) + 1, startY - 10, (GameCanvas.screenWidth - this.sprites[10].width >> 1) + 1, (GameCanvas.screenHeight - this.sprites[10].height >> 1) - this.sprites[15].height * 5 / 4 - 10, 25, 102, 0, 128);
        // Entry types 64..69 draw the matching frame of the chapter number sprite
        int numberEntry = 0;
        // Callers pass 1 to 6; any other value leaves type 0, which renderEntries draws as sprite
        // 0.
        switch (chapter) {
            case 1: {
                numberEntry = 64;
                break;
            }
            case 2: {
                numberEntry = 65;
                break;
            }
            case 3: {
                numberEntry = 66;
                break;
            }
            case 4: {
                numberEntry = 67;
                break;
            }
            case 5: {
                numberEntry = 68;
                break;
            }
            case 6: {
                numberEntry = 69;
                break;
            }
        }
        // The number sits the label's width plus 4 pixels to the right and 2 pixels lower, with
        // the same timing so both arrive together.
        this.addEntry(numberEntry, (GameCanvas.screenWidth - this.sprites[10].width >> 1) + this.sprites[15].width + 4, startY + 2 - 10, (GameCanvas.screenWidth - this.sprites[10].width >> 1) + this.sprites[15].width + 4, (GameCanvas.screenHeight - this.sprites[10].height >> 1) - this.sprites[15].height * 5 / 4 + 2 - 10, 25, 102, 0, 128);
    }

    /**
     * Places a banner at the left screen edge with its bottom 3 pixels below the bottom of a
     * centred sprite 0 box, less 10. For a 208 high screen, a 160 high sprite 0 and a 40 high
     * banner: y = 24 + 160 - 40 + 3 - 10 = 137.
     */
    private void addBanner(final int spriteIndex) {
        // Start and end are the same point, with the background's timing of tick 102 over 102
        // ticks.
        this.addEntry(spriteIndex, 0, (GameCanvas.screenHeight - this.sprites[0].height) / 2 + this.sprites[0].height - this.sprites[spriteIndex].height + 3 - 10, 0, (GameCanvas.screenHeight - this.sprites[0].height) / 2 + this.sprites[0].height - this.sprites[spriteIndex].height + 3 - 10, 102, 102, 0, 128);
    }

    /**
     * Appends one entry at slot entryCount with no capacity check, relying on the 16 slots from
     * initStage. The current position is seeded with the start so it holds a value before the
     * first render.
     */
    private void addEntry(final int type, final int x, final int y, final int endX, final int endY, final int startTime, final int duration, final int alphaFrom, final int alphaTo) {
        this.entryType[this.entryCount] = type;
        this.entryX[this.entryCount] = x;
        this.entryY[this.entryCount] = y;
        this.entryCurX[this.entryCount] = x;
        this.entryCurY[this.entryCount] = y;
        this.entryEndX[this.entryCount] = endX;
        this.entryEndY[this.entryCount] = endY;
        this.entryStartTime[this.entryCount] = startTime;
        this.entryDuration[this.entryCount] = duration;
        this.entryAlphaFrom[this.entryCount] = alphaFrom;
        this.entryAlphaTo[this.entryCount] = alphaTo;
        ++this.entryCount;
    }

    /**
     * Runs one frame: applies any queued scene, clears to black except while loading, draws the
     * scene, then handles keys for skipping, advancing, paging and fast-forward. Returns a
     * GameState value when the cutscene ends and 0 otherwise; elapsed is counted in the same ticks
     * as the entry timings.
     */
    public final int updateScene(final Graphics graphics, int elapsed) {
        // Restarts the title theme whenever GameState.playTitleMusic is set and nothing is
        // playing.
        if (GameState.playTitleMusic && !SoundManager.getInstance().playing) {
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/TitleThemeSP"), -1);
        }
        // Clamp the frame delta
        if (elapsed > 128) {
            // A delta over 128 counts as 128, so entries and typing cannot jump far ahead in one
            // frame.
            elapsed = 128;
        }
        this.frameTicks += elapsed;
        // buildScene runs after the clock update, so a new scene's clock is reset and its first
        // frame draws at tick 0.
        this.buildScene();
        // Scene 1 skips the black fill.
        if (this.currentScene != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        switch (this.currentScene) {
            case 0: {
                break;
            }
            case 1: {
                // Load one sprite per frame
                if (this.sprites[this.spriteLoadIndex] == null && this.spritePaths[this.spriteLoadIndex] != null) {
                    // Slot 2 is created with the bytes of "/pal_font4.pal" and true as the last
                    // argument; every other slot gets no palette and false.
                    if (this.spriteLoadIndex == 2) {
                        this.sprites[this.spriteLoadIndex] = Sprite.create(this.spritePaths[this.spriteLoadIndex], this.spriteKinds[this.spriteLoadIndex], null, Sprite.readBytes("/pal_font4.pal", true), true);
                    }
                    else {
                        this.sprites[this.spriteLoadIndex] = Sprite.create(this.spritePaths[this.spriteLoadIndex], this.spriteKinds[this.spriteLoadIndex], null, null, false);
                    }
                }
                // The index moves on even if the slot was already filled, so each call covers
                // exactly one slot and all 19 take 19 frames.
                ++this.spriteLoadIndex;
                if (this.spriteLoadIndex >= this.spritePaths.length) {
                    // After the last slot the first scene is queued, to be built on the next
                    // frame, and GameState.screen.startLoading is called once.
                    this.queueScene(this.firstScene);
                    GameState.screen.startLoading();
                    break;
                }
                break;
            }
            default: {
                this.renderEntries(graphics, elapsed);
                // Key 64 or 32 skips the rest of the cutscene; the mode comes from the range
                // currentScene falls in, so scene 250 is below 301 and gives chapter 2 and
                // BOAT_CHASE. loadNextSprite is called once here and its result is not checked.
                if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(32)) {
                    GameState.screen.loadNextSprite(graphics);
                    SoundManager.getInstance().stop();
                    this.releaseSprites();
                    if (this.currentScene < 200) {
                        GameState.chapter = 1;
                        return GameState.FIGHT;
                    }
                    if (this.currentScene < 301) {
                        GameState.chapter = 2;
                        return GameState.BOAT_CHASE;
                    }
                    if (this.currentScene < 400) {
                        GameState.chapter = 3;
                        return GameState.FIGHT;
                    }
                    if (this.currentScene < 500) {
                        GameState.chapter = 4;
                        return GameState.BOAT_CHASE;
                    }
                    if (this.currentScene < 601) {
                        GameState.chapter = 5;
                        return GameState.HELICOPTER_CHASE;
                    }
                    if (this.currentScene < 701) {
                        GameState.chapter = 6;
                        return GameState.FIGHT;
                    }
                    // Scenes from 701 up return to the title with chapter reset to 1.
                    GameState.chapter = 1;
                    return GameState.TITLE;
                }
                else if (this.textFinished && (this.frameTicks - this.waitStartTick > 400 || GameCanvas.isKeyDown(1))) {
                    // Scene 12 ends the intro and goes to chapter 1's title scene rather than
                    // scene 13.
                    if (this.currentScene == 12) {
                        this.queueScene(100);
                        break;
                    }
                    // The last scene of each chapter calls loadNextSprite each frame and returns 0
                    // while it returns true; only once it returns false are sprites released and
                    // the chapter and mode returned.
                    if (this.currentScene == 102) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 1;
                        return GameState.FIGHT;
                    }
                    else if (this.currentScene == 205) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 2;
                        return GameState.BOAT_CHASE;
                    }
                    else if (this.currentScene == 306) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 3;
                        return GameState.FIGHT;
                    }
                    else if (this.currentScene == 404) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 4;
                        return GameState.BOAT_CHASE;
                    }
                    else if (this.currentScene == 504) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 5;
                        return GameState.HELICOPTER_CHASE;
                    }
                    else if (this.currentScene == 607) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 6;
                        return GameState.FIGHT;
                    }
                    else if (this.currentScene == 707) {
                        if (GameState.screen.loadNextSprite(graphics)) {
                            return 0;
                        }
                        SoundManager.getInstance().stop();
                        this.releaseSprites();
                        GameState.chapter = 1;
                        return GameState.TITLE;
                    }
                    else {
                        // Any other scene goes to the next number, so the scenes between a
                        // chapter's title and its last scene must be numbered without gaps.
                        this.queueScene(this.currentScene + 1);
                        this.waitStartTick = 0;
                        break;
                    }
                }
                break;
            }
        }
        // Scenes 0 and 1 have no text, so key handling and the prompt are skipped.
        if (this.currentScene == 0 || this.currentScene == 1) {
            return 0;
        }
        // While the box is full, key 16 or 1 turns to the next page and resumes typing; once the
        // text is finished these keys do nothing here.
        if (this.waitingForInput) {
            if ((GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(1)) && !this.textFinished) {
                ++this.pageIndex;
                this.waitingForInput = false;
            }
        }
        else if (GameCanvas.wasKeyDown(1)) {
            if (!this.textFinished) {
                this.fastForward = true;
            }
        }
        else {
            this.fastForward = false;
        }
        // The prompt is centred on the bottom edge, its last row one pixel below the screen, and
        // only while a page waits for a key.
        if (this.waitingForInput && !this.textFinished) {
            this.sprites[14].draw(graphics, 0, GameCanvas.screenWidth / 2 - this.sprites[14].width / 2, GameCanvas.screenHeight - this.sprites[14].height + 1);
        }
        return 0;
    }

    /**
     * Drops every sprite reference, calls Sprite.releaseAll and requests a collection. The slots
     * are then null, so initStage must run again before the next updateScene.
     */
    private void releaseSprites() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
        Sprite.releaseAll();
        System.gc();
    }

    /**
     * Draws entries in slot order, so text and labels added after the background are drawn over
     * it.
     */
    private void renderEntries(final Graphics graphics, final int elapsed) {
        for (int i = 0; i < this.entryCount; ++i) {
            // Scene time since the entry's start, times 256, over its duration: at frameTicks 153
            // an entry starting at 102 with duration 102 gets (51 << 8) / 102 = 128. It is
            // negative before the start and over 256 after the end; every caller passes a non-zero
            // duration.
            final int progress = (this.frameTicks - this.entryStartTime[i] << 8) / this.entryDuration[i];
            final int alpha = MathUtil.lerpAlpha(this.entryAlphaFrom[i], this.entryAlphaTo[i], progress);
            // The lerpAlpha result is the one weight used for both x and y, so the two axes move
            // on the same curve.
            final int x = MathUtil.lerp(this.entryX[i], this.entryEndX[i], alpha);
            final int y = MathUtil.lerp(this.entryY[i], this.entryEndY[i], alpha);
            this.entryCurX[i] = x;
            this.entryCurY[i] = y;
            // Types below 64 draw frame 0 of that sprite index.
            if (this.entryType[i] < 64) {
                this.sprites[this.entryType[i]].draw(graphics, 0, x, y);
            }
            else if (this.entryType[i] < 128) {
                switch (this.entryType[i]) {
                    case 64: {
                        this.sprites[16].draw(graphics, 0, x, y);
                        break;
                    }
                    case 65: {
                        this.sprites[16].draw(graphics, 1, x, y);
                        break;
                    }
                    case 66: {
                        this.sprites[16].draw(graphics, 2, x, y);
                        break;
                    }
                    case 67: {
                        this.sprites[16].draw(graphics, 3, x, y);
                        break;
                    }
                    case 68: {
                        this.sprites[16].draw(graphics, 4, x, y);
                        break;
                    }
                    case 69: {
                        this.sprites[16].draw(graphics, 5, x, y);
                        break;
                    }
                }
            }
            else {
                // Types from 128 up are text ids: the id selects the string here and its mode from
                // textModes.
                String text = null;
                switch (this.entryType[i]) {
                    case 128: {
                        text = "Paris, France: Wednesday, 14:00 Aboard a site seeing boat on the river Seine.";
                        break;
                    }
                    case 129: {
                        text = "Charity: Largo, why don't you come with me to Venice? It's the perfect time for Venice!";
                        break;
                    }
                    case 130: {
                        text = "Largo: I have an important meeting concerning Winch Corp's oil interests that I can't get out of.";
                        break;
                    }
                    case 131: {
                        text = "Charity: Meeting! You used to be so wild and carefree. Sigh...";
                        break;
                    }
                    case 132: {
                        text = "Marchini: .........";
                        break;
                    }
                    case 133: {
                        text = "New York, United States (Thursday 09:15) At Winch Corporation's headquarters.";
                        break;
                    }
                    case 134: {
                        text = "Sullivan: Largo, this fax just came in! What do you make of it?";
                        break;
                    }
                    case 135: {
                        text = "Largo: John, something about this fax tells me that it is something I should take care of personally.";
                        break;
                    }
                    case 136: {
                        text = "Sullivan: I don't like it. It could be an attempt to kidnap you. You are billionaire after all.";
                        break;
                    }
                    case 137: {
                        text = "Largo: Don't worry about me John, I can take care of myself.";
                        break;
                    }
                    case 138: {
                        text = "Zorzi's message";
                        break;
                    }
                    case 139: {
                        text = "Venice, Italy (Saturday 01:30) Along the Grand Canal.";
                        break;
                    }
                    case 140: {
                        text = "Find the informant.";
                        break;
                    }
                    case 143: {
                        text = "Marchini's move";
                        break;
                    }
                    case 144: {
                        text = "Venice, Italy (Saturday 09:00) Domenica's house.";
                        break;
                    }
                    case 145: {
                        text = "Marchini: You'll be joining your friend Charity.";
                        break;
                    }
                    case 146: {
                        text = "Domenica: To hell I will.... Help! Largo!";
                        break;
                    }
                    case 147: {
                        text = "Largo: .........";
                        break;
                    }
                    case 148: {
                        text = "Follow Marchini and rescue Domenica.";
                        break;
                    }
                    case 153: {
                        text = "Last chance";
                        break;
                    }
                    case 154: {
                        text = "New York, United States (Saturday 17:30) Entrance to the Winch Corporation\u2019s head office.";
                        break;
                    }
                    case 155: {
                        text = "Sullivan: I took care of the police and they understand our situation. The building is currently being evacuated. Largo... I think the bombs are in the building...";
                        break;
                    }
                    case 156: {
                        text = "Largo: I have to go! Time is running out for Charity.";
                        break;
                    }
                    case 157: {
                        text = "Sullivan: Good luck Largo!";
                        break;
                    }
                    case 158: {
                        text = "Largo: Thanks John. I'll need it.";
                        break;
                    }
                    case 159: {
                        text = "Press the 5 key near a bomb to disarm it.";
                        break;
                    }
                    case 160: {
                        text = "New York, United States (Saturday 18:00) Roof top of the Winch Head Office building.";
                        break;
                    }
                    case 161: {
                        text = "Charity: Largo! I was so scared! Marchini was going to blow up the Winch Head office along with you and me!!!";
                        break;
                    }
                    case 162: {
                        text = "Largo: It's all over now.";
                        break;
                    }
                    case 163: {
                        text = "Sullivan: Largo! Are you and Charity ok?";
                        break;
                    }
                    case 164: {
                        text = "Largo: Yeah, we are ok, thank you. Just contact the police and have them arrest Cotton. I want to make sure that he is put away for a very long time.";
                        break;
                    }
                    case 165: {
                        text = "With Charity as a witness and evidence found on Marchini, Largo has enough evidence for the Police to have Cotton arrested for attempted murder. It is assured that Cotton will be in jail for a long time to come.......";
                        break;
                    }
                    case 166: {
                        text = "Fast getaway";
                        break;
                    }
                    case 167: {
                        text = "Venice, Italy (Saturday 02:00) In a power boat on the canals of Venice.";
                        break;
                    }
                    case 168: {
                        text = "Largo: John, It seems a \"Mr.Brown\" has it in for us. I want you to see what you can find out. In the mean time I am going lay low at a friend's.";
                        break;
                    }
                    case 169: {
                        text = "Sullivan: Ok Largo, I'll see what I can find out. Will you be back in time for the important...";
                        break;
                    }
                    case 170: {
                        text = "Largo: John... I have to go. I have to deal with some uninvited guests.";
                        break;
                    }
                    case 171: {
                        text = "Keep Largo's boat from being destroyed by the obstacles.";
                        break;
                    }
                    case 172: {
                        text = "Areckless chase";
                        break;
                    }
                    case 173: {
                        text = "Venice, Italy (Saturday 09:30) Along the Grand Canal.";
                        break;
                    }
                    case 174: {
                        text = "Domenica: Largo! They have Charity! Quick he is getting away with her.";
                        break;
                    }
                    case 175: {
                        text = "Largo: We\u2019ll take that boat over there. I can hotwire this boat in a second.";
                        break;
                    }
                    case 176: {
                        text = "Avoid the destruction of any police boats, while follow Marchini to rescue Charity.";
                        break;
                    }
                    case 177: {
                        text = "Freddy's stunts";
                        break;
                    }
                    case 178: {
                        text = "New York, United States (Saturday 16:00) JFK Airport.";
                        break;
                    }
                    case 179: {
                        text = "Freddy: Largo the no tolerance NYPD are never going to let us fly this helicopter through the city.";
                        break;
                    }
                    case 180: {
                        text = "Largo: I don't give a damn! We won't make in time if we don't.";
                        break;
                    }
                    case 181: {
                        text = "Dodge the buildings and helicopters.";
                        break;
                    }
                    case 182: {
                        text = "Loading";
                        break;
                    }
                }
                final int length = text.length();
                // Mode 2 draws the whole string in one call, 6 pixels above the entry's y.
                if (this.textModes[this.entryType[i] - 128] == 2) {
                    this.textRenderer.drawText(graphics, this.sprites[2], text, x, y - 6);
                }
                else if (this.textModes[this.entryType[i] - 128] == 4) {
                    this.textRenderer.drawText(graphics, this.sprites[2], text, length, 0, 100, (GameCanvas.screenWidth - this.sprites[0].width) / 2, (GameCanvas.screenWidth + this.sprites[0].width) / 2, x, y, 1, 1);
                }
                else {
                    // Typewriter text: characters appear over time, paging when the box is full
                    final int prevChars = this.charScrollPos / 6;
                    // Typing pauses while a page waits for a key.
                    if (!this.waitingForInput) {
                        this.charScrollPos += (this.fastForward ? (elapsed * 3) : elapsed);
                    }
                    // Typing ends when fewer than 2 × (pageIndex + 1) characters remain unshown.
                    // With 50 characters on page 0 that is charScrollPos ≥ 288, or 48 characters;
                    // it then snaps to 300 so all 50 show, and the 400 tick wait starts from this
                    // frame.
                    if (this.charScrollPos + (this.pageIndex + 1) * 12 >= length * 6 && !this.textFinished) {
                        this.charScrollPos = length * 6;
                        this.textFinished = true;
                        this.waitStartTick = this.frameTicks;
                    }
                    final int shownChars = this.charScrollPos / 6;
                    // Line height is measured from a fixed sample string; it sets how far each
                    // page lifts the text.
                    final int lineHeight = this.textRenderer.lineHeight(this.sprites[2], "ABCDEFGHIJKLMNOUPRSTUWXYZabcdefghijklmnouprstuwxyz");
                    final int previousCharPos = this.lastCharPos;
                    // Requests charScrollPos / 6 characters, with y lifted by one line height per
                    // page and a horizontal range from the left edge of a centred sprite 0 box to
                    // 2 pixels inside its right edge. The return value is kept to detect a full
                    // box.
                    this.lastCharPos = this.textRenderer.drawText(graphics, this.sprites[2], text, this.charScrollPos / 6, this.pageIndex, 2, (GameCanvas.screenWidth - this.sprites[0].width) / 2, (GameCanvas.screenWidth + this.sprites[0].width) / 2 - 2, 1, y - this.pageIndex * lineHeight, 3, 0);
                    // If this frame requested more characters but drawText returned the same value
                    // as before, nothing new fit, so typing stops and the prompt waits for a key.
                    if (prevChars != shownChars && previousCharPos == this.lastCharPos) {
                        this.waitingForInput = true;
                    }
                }
            }
        }
    }
}
