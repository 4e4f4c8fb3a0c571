/*
 * Runs the whole game on one canvas: a screen state machine for intro, loading, menus, stage
 * intro, racing, stage and overall results and end screen, the keys that drive it, and a tile
 * renderer for a 2560 × 10240 pixel map that wraps horizontally. run() does at most one tick per
 * 110 ms, paints synchronously and requeues itself with callSerially. Key handlers mostly queue a
 * screen change in pendingAction, which the next tick hands to changeScreen before anything else.
 * The map view reuses the last frame kept in frameBuffer and draws only the tile strips that
 * scrolling exposes. Racer times and results sit in shared static arrays.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text tables, palettes, sizes, colours and referenceTimes used here without a declaration are
 * constants inherited from GameText. FullCanvas gives paint the whole display, and the Runnable
 * side is the frame loop in run().
 */
public class GameCanvas extends FullCanvas implements Runnable, GameText {
    /**
     * Bitmap font in which character code c is frame c − 32; drawText and measureText both index
     * it and charWidths with that offset.
     */
    public static SpriteSheet fontImages;
    public static SpriteSheet barSprites;
    public static SpriteSheet arrowSprites;
    public static SpriteSheet panelSprites;
    public static SpriteSheet backgroundSprites;
    /**
     * hudSprites, panelSprites, arrowSprites, itemSprites and barSprites are built in
     * loadAssetsStep; backgroundSprites is set to null when loading starts.
     */
    public static SpriteSheet hudSprites;
    public static SpriteSheet itemSprites;
    public static SpriteSheet tempSprite;

    /**
     * tileSprites serves tiles 0 to 63 as images; altTileSprites serves tiles from 64 up as raw 8
     * × 8 pixel arrays at index tile − 64. loadPalette builds both from CARACTER.BIN.
     */
    public static SpriteSheet tileSprites;
    public static SpriteSheet altTileSprites;


    public static final byte[] mirroredTiles = {0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};

    /**
     * Pairs of a frame number and a DirectGraphics manipulation; drawSign reads only the second
     * value of entry signIndex. Values such as 180, 270, 8282 and 8462 are rotations, alone or
     * added to FLIP_HORIZONTAL (8192) or FLIP_VERTICAL (16384).
     */
    public static final short[][] signFrames = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {0, 8192}, {1, 8192}, {2, 8192}, {3, 8192}, {4, 8192}, {5, 8192}, {6, 8192}, {7, 8192}, {8, 90}, {9, 8192}, {10, 8192}, {11, 8192}, {12, 8192}, {13, 8192}, {14, 8192}, {15, 8192}, {1, 16384}, {2, 16384}, {12, 16384}, {1, 180}, {2, 180}, {12, 180}, {0, 90}, {1, 90}, {2, 90}, {3, 90}, {4, 90}, {5, 90}, {6, 90}, {10, 90}, {11, 90}, {12, 90}, {13, 90}, {14, 90}, {0, 8282}, {1, 8282}, {2, 8282}, {3, 8282}, {4, 8282}, {5, 8282}, {6, 8282}, {10, 8282}, {11, 8282}, {12, 8282}, {14, 8282}, {4, 270}, {5, 270}, {7, 270}, {4, 8462}, {5, 8462}, {7, 8462}, {8, 8282}};

    /**
     * Indexed by the three manipulation bits of a block entry. The values are DirectGraphics
     * flags: 8192 FLIP_HORIZONTAL, 16384 FLIP_VERTICAL, 90 ROTATE_90, and their sums, so index 5
     * (8282) is a 90 degree turn plus a horizontal flip. Index 0 means no transform, which lets
     * the tile loops use plain drawImage.
     */
    public static final short[] manipulations = {0, 8192, 16384, 24576, 90, 8282, 16474, 24666};

    /**
     * Super-tile ids for one stage, 5 per 256-pixel row and 40 rows, which makes the map 5 × 512 =
     * 2560 wide and 40 × 256 = 10240 tall. STAGES.BIN holds 200 bytes per stage.
     */
    public static byte[] stageLayout = new byte[200];
    /**
     * Same 200-byte size, read from STAGESI.BIN for the chosen stage variant.
     */
    public static byte[] itemLayout = new byte[200];
    /**
     * 64 blocks of 8 × 8 entries, row by row. Each entry packs a tile number and a manipulation
     * index, decoded by blockIndex and blockIndexCol.
     */
    public static short[] blockData = new short[4096];
    /**
     * 64 super tiles of 4 rows × 8 columns of block ids, 32 bytes each. A block id above 63 names
     * the mirrored copy of block id − 64.
     */
    public static byte[] superTileData = new byte[2048];
    /**
     * lineData, lineOffsetData and cosSinTable are filled at loading step 2 from big-endian shorts
     * and ints; this class only fills them.
     */
    public static short[] lineData = new short[2559];
    public static short[] lineOffsetData = new short[64];
    public static int[] cosSinTable = new int[64];
    private static Random random;
    /**
     * 128 × 96 pixels in the 4444 ARGB format passed to every drawPixels and getPixels call here,
     * holding the map view from screen y 32 down as last drawn. drawImageRows also decodes its
     * rows into it, which overwrites that copy.
     */
    public static short[] frameBuffer = new short[12288];


    /**
     * musicIntro and musicMain are stopped and set to null on entering loading and on leaving the
     * menu for a race; sfxAlarm plays on frame 1 of each stage.
     */
    public static Sound musicIntro;
    public static Sound musicMain;
    public static Sound sfxAlarm;
    public static Sound sfxPress;

    /**
     * One Racer object serves every racer and stage; startStage resets it at the stage's start
     * point.
     */
    public static Racer player;

    /**
     * When set, the next drawWorld paints all 17 × 13 tiles instead of shifting the saved frame.
     * startStage sets it together with needsBackground.
     */
    public static boolean fullRedraw;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * 0 while running; the pause paths set -1. A nonzero value stops frameCount and play updates
     * in tick and silences playSound.
     */
    public static byte paused;
    /**
     * 0 or 1. Unpausing with 1 selected queues pendingAction 1, which goes back to the main menu.
     */
    public static byte pauseCursor;
    /**
     * Remaining clock per racer; startStage sets 90000, which drawTimeDigits shows as the digits
     * 9, 0 and 0.
     */
    public static int timeLeft[] = new int[2];
    /**
     * [racer][level] stage time in the units drawTime formats, 1000 per ' and 60000 per h, grown
     * each running tick by timeGainTable.
     */
    public static int playerScores[][] = new int[2][4];
    /**
     * Per racer, the sum of completed levels' playerScores, added by changeScreen when leaving
     * state 9.
     */
    public static int totalTimes[] = new int[2];
    /**
     * Entries 0 to 2 are times sorted ascending and entries 3 to 5 the matching racer ids, where
     * id 2 is the reference entry. Only playerCount + 1 of each are filled.
     */
    public static int rankScores[] = new int[6];
    /**
     * World position of the top-left screen pixel: screen (sx, sy) shows world (scrollX + sx,
     * scrollY + sy), so the map view starting at screen y 32 begins at world y scrollY + 32.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Last frame's scroll, subtracted in updateScrollDelta to get how far the view moved.
     */
    public static int prevScrollX;
    public static int prevScrollY;
    /**
     * 1 once a racer has run out of time. It stays set across levels until resetStageState, and
     * index 2 is the reference entry, which rankScores ids can point at.
     */
    public static byte[] racerOut = new byte[3];
    /**
     * 0 or 1: in two-player games both racers drive each level in turn, and the one driving now
     * owns timeLeft and playerScores updates.
     */
    public static byte currentRacer;
    /**
     * In play, the held game key as 52, 53 or 54, since keyPressed passes left and right on as
     * keypad codes; any release clears it.
     */
    public static byte lastKey;

    
    /**
     * applyTimeGain only charges time while this is 1; startStage sets it to 0.
     */
    public static byte clockRunning;
    /**
     * Entry of signFrames whose manipulation drawSign applies.
     */
    public static byte signIndex;

    /**
     * Ticks since the last screen change. tick does not advance it while paused. Several screens
     * draw their static part only at frame 0 or 1, and key handlers set it to 0 to force that
     * redraw.
     */
    public static int frameCount;
    public static byte playerCount;
    /**
     * run() spins frameTimer forward until it is at least 110 ms past lastFrameTime.
     */
    private long lastFrameTime;
    private long frameTimer;
    /**
     * Counts 5 down to 0 while loading; drawLoading fills 5 − loadStep fifths of the bar.
     */
    private byte loadStep;
    /**
     * 7 intro, 2 loading, 1 menus, 3 stage intro, 4 racing, 9 stage results, 10 overall results, 8
     * end screen. changeScreen(127) steps 7, 2, 1, 3, 4 and 9, 10, then 3 or 8, and 8 back to 1.
     */
    private byte screenState;

    /**
     * Last digits drawn by drawTimeDigits. startStage sets all three to -1 so every digit differs
     * on the first frame.
     */
    private byte prevSecondsDigit;
    private byte prevTenthsDigit;
    private byte prevTensDigit;

    /**
     * Every item of the current menu joined, and the result repeated three times so the middle
     * copy can slide either way.
     */
    private String menuTitle;
    /**
     * Pixel width of each item, stored as a byte, so each width must stay under 128.
     */
    private byte[] menuTextWidths;
    /**
     * 0 main menu, 1 vibration and sound options, 2 player count, as activateMenuItem handles
     * them.
     */
    private byte menuType;
    /**
     * Variant drawn for racer 0 on the current level, reused when racer 1 drives it.
     */
    private byte lastStageIndex;
    private byte menuIndex;
    /**
     * -6 or -7 only while onSoftKey runs, so the synchronous repaint inside it highlights that
     * soft key; 0 at all other times.
     */
    private byte pressedKey;
    /**
     * Output of blockIndex and blockIndexCol, read straight after each call by the tile loops to
     * pick the transform.
     */
    private byte manipulationIndex;
    /**
     * Inside state 1: 0 records pages, 1 menu strip, 2 help pages.
     */
    private byte subState;
    /**
     * Screen change for the next tick: 127 steps along the changeScreen chain, other values are
     * screenState targets (1, 3 or 9); 0 means none.
     */
    private byte pendingAction;
    /**
     * Page number in help or records.
     */
    private byte optionIndex;
    /**
     * Set by startStage so drawGameScreen paints the 24-row HUD background once per stage.
     */
    private boolean needsBackground;
    /**
     * offsetX/offsetY and sourceX/sourceY feed drawFrameBuffer; the prepareScroll methods set one
     * of each pair to the scroll amount and the other to 0.
     */
    private int offsetX;
    private int offsetY;
    private int viewWidth;
    private int visibleHeight;
    /**
     * Column strip: columnStripWidth tile columns from world x columnStripX at screen x
     * columnStripScreenX. Row strip: rowStripHeight tile rows from world y rowStripY at view y
     * rowStripViewY, which is screen y rowStripViewY + 32.
     */
    private int columnStripWidth;
    private int rowStripHeight;
    private int columnStripX;
    private int sourceX;
    private int sourceY;
    /**
     * scrollX wrapped into 0 to 2559 and scrollY as is, set at the start of drawWorld.
     */
    private int worldX;
    private int worldY;
    private int rowStripViewY;
    private int columnStripScreenX;
    private int rowStripY;
    private short menuTextX;
    /**
     * Set by setSlideOffsets: 0 to 80 across and 0 to 48 down, added to the view centre in
     * updateScroll.
     */
    private short offsetXFraction;
    private short offsetYFraction;
    private int scrollDeltaX;
    private int scrollDeltaY;
    /**
     * Start points as (x, y) pairs for 4 levels × 3 variants, read by startStage at levelIndex × 6
     * + stageVariant × 2.
     */
    private short[] stagePositions;
    private Font titleFont;
    private Font labelFont;
    private final String levelNames[];
    /**
     * Both tables are indexed by levelIndex × 3 + stageVariant. Each running tick takes the cost
     * value off timeLeft and adds the gain value to the racer's stage score.
     */
    private final short timeCostTable[] = {165, 167, 165, 170, 185, 170, 159, 149, 157, 149, 149, 153};
    private final short timeGainTable[] = {105, 116, 108, 114, 122, 109, 145, 148, 159, 142, 152, 149};
    /**
     * Level 0 to 3; reaching 4 in changeScreen leads to the end screen.
     */
    private byte levelIndex;
    /**
     * 0 to 2, chosen in loadStageVariant.
     */
    private byte stageVariant;
    /**
     * 1 once racer 1 has finished a level after racer 0 ran out; loadStageVariant then draws fresh
     * variants for racer 1.
     */
    private byte secondStageDone;

    public GameCanvas() {

    levelNames = new String[] {"RABAT > SMARA", "ZOUCRAT > TICHIT", "TIOJIKJA > BAMAKO", "BAMAKO > DAKAR"};
    // Corners of the popup box drawn with fillPolygon in drawGameScreen: x 10 to 118, y 36 to 124.
    popupXs = new int[] {10, 118, 118, 10};
    popupYs = new int[] {36, 36, 124, 124};
    pressedKey = 0;
    stagePositions = new short[] {424, 10152, 1448, 10152, 2472, 10152, 424, 10152, 1448, 10152, 2472, 10152, 936, 10152, 1448, 10152, 2472, 10152, 936, 10152, 1960, 10152, 2472, 10152};

    // initGame ends by running the first frame; any exception it throws is dropped and the
    // constructor still returns.
    try {
        initGame();
    } catch(Exception e) {
        return;
    }

    }

    // Adds an offset to a horizontal map position, wrapping at the 2560 pixel map width.
    public static int wrapAdd(int pos, int offset) {
        // Wraps once only, so pos plus offset must be below 5120. Example: 2555 + 8 = 2563 becomes
        // 3.
        int result = pos + offset;
        if (result >= 2560L) {
            result = (int)(result - 2560L);
        }
        return result;
    }

    /**
     * 127 means go to the screen that follows the current one; any other value is taken as the
     * target. The first chain picks the new state, the second runs the setup for entering 2, 1, 9
     * or 10, so a direct target gets the same setup as a stepped one. Each path sets frameCount to
     * 0, so the new screen's first paint sees frame 0.
     */
    private void changeScreen(byte nextState) {
    System.gc();
    if(nextState != 127) {
        this.screenState = nextState;
        frameCount = 0;
    }
    else if(this.screenState == 7) {
        this.screenState = 2;
        frameCount = 0;
    }
    else if(this.screenState == 2) {
        this.screenState = 1;
        frameCount = 0;
    }
    else if(this.screenState == 1) {
        // Leaving the menu for a race stops the menu music and drops it.
        if(musicMain != null) {
            musicMain.stop();
            musicMain = null;
        }
        this.screenState = 3;
        frameCount = 0;
    }
    else if(this.screenState == 3) {
        this.screenState = 4;
        frameCount = 0;
        // startStage runs only on this step from 3 to 4, so a direct change to 3 from
        // updatePlayStep still reaches it when that stage intro is dismissed.
        startStage();
    }
    else if(this.screenState == 9) {
        // Adds this level's stage times to the totals before entering state 10, whose setup ranks
        // totalTimes through applyResult(5).
        for(int i = 0; i < playerCount; i++) {
            totalTimes[i] = totalTimes[i] + playerScores[i][levelIndex];
        }
        this.screenState = 10;
        frameCount = 0;
    }
    else if(this.screenState == 10) {
        frameCount = 0;
        // racerOut persists across levels, so once racer 0 is out every later level starts with
        // racer 1.
        currentRacer = racerOut[0] != 0? (byte)1 : 0;
        levelIndex++;
        if(levelIndex == 4) {
            this.screenState = 8;
        }
        else {
            this.screenState = 3;
        }
    }
    else
    if(this.screenState == 8) {
        frameCount = 0;
        this.screenState = 1;
    }
    // Entering loading: the intro sound and background sprites are released and loading restarts
    // at step 5.
    if(this.screenState == 2) {
        musicIntro.stop();
        backgroundSprites = null;
        musicIntro = null;
        System.gc();
        loadStep = 5;
    }
    else
    if(this.screenState == 1) {
        // Entering the menu from any screen clears all racer results and levels, then opens the
        // main menu at its default item.
        resetStageState();
        openMenu((byte)0, defaultSelection[0]);
    }
    else if(this.screenState == 9)
        applyResult(levelIndex);
    else if(this.screenState == 10)
        applyResult((byte)5);
    }

    /**
     * Frame for the help and records pages: splash background, a translucent square (alpha 0xcf)
     * over it, an orange title bar with the first text centred, and a grey bottom bar with the
     * second text at the left and the third at the right. In drawText, align 1 centres, 4 starts
     * at x and 8 ends at x.
     */
    private void drawHeader(Graphics graphics, DirectGraphics directGraphics, byte firstTip, byte secondTip, byte thirdTip) {
        drawSplashBackground(directGraphics, (short)108);
        directGraphics.fillPolygon(new int[] {
            9, screenWidth - 9, screenWidth - 9, 9
        }, 0, new int[] {
            9, 9, screenWidth - 9, screenWidth - 9
        }, 0, 4, 0xcf555555);
        fontImages.paletteIndex[0] = 3;
        graphics.setColor(0xffff7f00);
        graphics.fillRect(9, 9, screenWidth - 18, 17);
        drawText(uiTexts[firstTip], screenWidth / 2, 11, 1, directGraphics);
        graphics.setColor(0xff555555);
        graphics.fillRect(0, 108, screenWidth, screenWidth - 108);
        graphics.setColor(0);
        graphics.fillRect(0, 108, screenWidth, 1);
        drawText(uiTexts[secondTip], 2, 111, 4, directGraphics);
        drawText(uiTexts[thirdTip], screenWidth - 2, 111, 8, directGraphics);
    }

    // Redraws the still valid part of the previous frame, shifted by the scroll delta.
    private void drawFrameBuffer(DirectGraphics graphics) {
        // The source offset picks pixel (sourceX, sourceY) in the 128-wide buffer, and
        // the image is drawn at (offsetX, offsetY + 32). The setup methods zero either the source
        // or the destination offset on each axis. Example: scrolling right by 3 reads from offset
        // 3 and draws 125 columns at x 0.
        graphics.drawPixels(frameBuffer, false, sourceX + sourceY * 128, 128, offsetX, offsetY + 32, viewWidth, visibleHeight, 0, 4444);
    }

    /**
     * Called once per racing tick from updatePlayStep. Example at level 0, variant 0: timeLeft
     * falls by 165 a tick, so 90000 lasts 546 ticks (546 × 165 = 90090), while the stage score
     * grows by 105 each tick.
     */
    private void applyTimeGain() {
        // Charges once per call while clockRunning is 1 and the current racer is still running.
        if(clockRunning == 1 && !player.ended && racerOut[currentRacer] == 0) {
            playerScores[currentRacer][levelIndex] += timeGainTable[levelIndex * 3 + stageVariant];
            timeLeft[currentRacer] -= timeCostTable[levelIndex * 3 + stageVariant];
            // Running out of time clamps timeLeft to 0 and marks the racer out in racerOut. It
            // also books 0x30d40 (200000, shown as 3h20'0'') for all four levels. frameCount
            // restarts, so updatePlayStep waits 30 frames before moving on.
            if(timeLeft[currentRacer] <= 0) {
                timeLeft[currentRacer] = 0;
                frameCount = 0;
                racerOut[currentRacer] = 1;
                for(int i = 0; i < 4; i++)
                    playerScores[currentRacer][i] = 0x30d40;
                return;
            }
        }
    }

    /**
     * Reads 4096 big-endian shorts into blockData. The lookup is repeated until
     * getResourceAsStream returns a stream, so the resource must be present; an IOException leaves
     * the rest of blockData as it was.
     */
    private void loadBlocks() {
    try {
        InputStream stream = null;
        do
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
        while(stream == null);
        DataInputStream dis = new DataInputStream(stream);
        for(int i = 0; i < 0x1000; i++)
            blockData[i] = dis.readShort();

        stream.close();
        dis.close();
        dis = null;
        stream = null;
        return;
    }
    catch(IOException ioexception) {
        return;
    }
    }

    /**
     * Reads 174 bytes, adds 6 to each and hands them, with an 8 × 8 size, to the two tile sheets
     * built from CARACTER.BIN. The sheets take 0x40 and 0x6e (64 and 110) as first numeric
     * arguments, and 64 + 110 is the 174 bytes read.
     */
    private void loadPalette() {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
        byte palette[] = new byte[174];
        int dim[] = {
            8, 8
        };
        for(int j = 0; j < 174; j++)
            palette[j] = (byte)(stream.read() + 6);

        tileSprites = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)0x40, (short)0, palette, spriteFormat, (byte)6, dim);
        altTileSprites = new SpriteSheet(null, "/dakar/resources/CARACTER.BIN", (short)0x6e, (short)0x40, palette, spriteFormat, (byte)18, dim);
        palette = null;
        stream.close();
        stream = null;
        return;
    }
    catch(IOException ioexception) {
        return;
    }
}

    /**
     * Picks the variant and reads its 200 item bytes from STAGESI.BIN, stored as 3 variants of 200
     * bytes per stage. A new random variant is drawn for racer 0, or for racer 1 once racer 0 is
     * out and secondStageDone is set; otherwise racer 1 gets racer 0's. Example: stage 2, variant
     * 1 skips 2 × 600 + 200 = 1400 bytes.
     */
    private void loadStageVariant(byte stageId) {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
        if(currentRacer == 0 || racerOut[0] == 1 && secondStageDone == 1) {
            // randomUpTo(2) yields 0, 1 or 2.
            stageVariant = (byte)randomUpTo(2);
            lastStageIndex = stageVariant;
        } 
         else {
            stageVariant = lastStageIndex;
        }
        stream.skip((long)(stageId * 40 * 5 * 3 + stageVariant * 40 * 5));
        stream.read(itemLayout);
        stream.close();
        stream = null;
        return;
    }
        catch(IOException ioexception) {
        return;
    }
    }

    /**
     * Skips 200 bytes per earlier stage, so stage 3 starts at byte 600, then fills stageLayout.
     */
    private void loadStageLayout(byte stageId) {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
        stream.skip((long)(stageId * 40 * 5));
        stream.read(stageLayout);
        stream.close();
        stream = null;
        return;
    }
        catch(IOException ioexception) {
        return;
    }
    }

    /**
     * Reads the 2048 bytes of super tiles into superTileData with the same lookup loop as
     * loadBlocks.
     */
    private void loadSuperTiles() {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
        stream.read(superTileData);
        stream.close();
        stream = null;
        return;
    }
        catch(IOException ioexception) {
        return;
    }
    }

    // Prepares the horizontal strip of new rows at the bottom when scrolling down.
    private void prepareScrollDown() {
        // drawFrameBuffer multiplies sourceY by 128, so the kept image is read starting
        // scrollDeltaY rows down.
        sourceY = scrollDeltaY;
        offsetY = 0;
        // Example: worldY 21, scrollDeltaY 4 gives visibleHeight 92 and remainder 3.
        // rowStripViewY is 3 + 11 × 8 = 91, rowStripHeight 1 and rowStripY 144. The single new
        // tile row lands at screen y 123 and covers the 4 new rows at the bottom.
        int remainder = 8 - worldY % 8;
        rowStripViewY = remainder + ((visibleHeight - remainder) / 8) * 8;
        rowStripHeight = (96 - rowStripViewY + 7) / 8;
        rowStripY = worldY + (rowStripViewY + 32);
    }

    /**
     * Draws one HUD digit frame at y 4; value 10 is the frame drawTimeDigits uses for the blinking
     * phase.
     */
    private void drawDigit(byte digitValue, Graphics graphics, short xPos) {
        panelSprites.loadFrame(digitValue, (byte)1);
        panelSprites.renderFrame((byte)0, (byte)1, null, null);
        graphics.drawImage(panelSprites.images[0], xPos, 4, 0);
    }

    /**
     * Four slots in Racer.hitSlots: bit 0x8000 of entry 0 marks one to draw, and entries 1 and 2
     * act as world x and y, turned into screen space by subtracting the scroll. Only items below
     * screen y 24 are drawn. Anchor 20 is Graphics.TOP | LEFT.
     */
    private void drawItems(Graphics graphics) {
        for(int i = 0; i < 4; i++) {
            if((Racer.hitSlots[i][0] & 0x8000) != 0 && Racer.hitSlots[i][2] - scrollY > 24)
                graphics.drawImage(Racer.frames[i], Racer.hitSlots[i][1] - scrollX, Racer.hitSlots[i][2] - scrollY, 20);
        }
    }
    /**
     * Prints h, then the ' part with a leading zero below 10, then tenths; anchor 17 is
     * Graphics.TOP | HCENTER. Example: 125300 gives 125300 / 60000 = 2, remainder 5300 is below
     * 10000 so a 0 is added, then 5 and 3, printed as 2h05'3''.
     */
    private void drawTime(short xPos, short yPos, int timeMillis, Graphics graphics) {
        String secondSuffix;
        if(timeMillis % 60000 < 10000)
            secondSuffix = "0";
        else
            secondSuffix = "";
        graphics.drawString((new StringBuffer()).append(Integer.toString(timeMillis / 60000)).append("h").append(secondSuffix).append(Integer.toString((timeMillis % 60000) / 1000)).append("'").append(Integer.toString((timeMillis % 1000) / 100)).append("''").toString(), xPos, yPos, 17);
    }

    /**
     * Drawn only while showArrows is set; startStage clears it.
     */
    private void drawSign(DirectGraphics directGraphics) {
        if(showArrows) {
            // Centred using arrowSize[0] on both axes; the second value of signFrames[signIndex]
            // is the manipulation.
            directGraphics.drawImage(arrowSprites.images[0], (screenWidth - arrowSize[0]) / 2, (screenHeight - arrowSize[0]) / 2, 0, signFrames[signIndex][1]);
        }
    }

    /**
     * Gate for drawSign, cleared by startStage.
     */
    public static boolean showArrows = false;

    /**
     * Shows speed as up to 28 steps of 3 pixels, full at 0x4400 (17408). The first clip shows
     * barSprites image 0 from x 0 for 128 − (28 − hudOffset) × 3 pixels, the second HUD image 26
     * from x 40 + hudOffset × 3 to the edge. Example: speed 0x2200 gives hudOffset 14, a first
     * clip 86 wide and a second from x 82, 46 wide. The final setClip stops later drawing being
     * cut.
     */
    private void drawSpeedBar(Graphics graphics) {
        byte hudOffset = (byte)((player.speed * 28) / 0x4400);
        graphics.setClip(0, 24, 128 - (28 - hudOffset) * 3, 8);
        graphics.drawImage(barSprites.images[0], 0, 24, 20);
        graphics.setClip(40 + hudOffset * 3, 24, 88 - hudOffset * 3, 8);
        graphics.drawImage(hudSprites.images[26], 40, 24, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Three digits: tens at x 90, units at x 99, tenths at x 112. From 10000 up a digit is drawn
     * only when it changed or the racer has ended, relying on earlier digits staying on screen;
     * below 10000 all three are drawn every frame, as frame 10 when frameCount % 4 is 2 or 3 and
     * time is left. Example: 45670 gives 4, 5 and 6.
     */
    private void drawTimeDigits(Graphics graphics, DirectGraphics directGraphics) {
        int xPos = 112;
        byte digitValue = (byte)((timeLeft[currentRacer] % 1000) / 100);
        if(digitValue != prevTenthsDigit && timeLeft[currentRacer] >= 10000 || player.ended)
            drawDigit(digitValue, graphics, (short)xPos);
        else if(timeLeft[currentRacer] < 10000) {
            if(frameCount % 4 >= 2 && timeLeft[currentRacer] != 0)
                drawDigit((byte)10, graphics, (short)xPos);
            else
                drawDigit(digitValue, graphics, (short)xPos);
        }
        prevTenthsDigit = digitValue;
        short xPos2 = (short)(xPos - 22);
        digitValue = (byte)(timeLeft[currentRacer] / 10000);
        if(digitValue != prevTensDigit && timeLeft[currentRacer] >= 10000 || player.ended)
            drawDigit(digitValue, graphics, xPos2);
        else if(timeLeft[currentRacer] < 10000) {
            if(frameCount % 4 >= 2 && timeLeft[currentRacer] != 0)
                drawDigit((byte)10, graphics, xPos2);
            else
                drawDigit(digitValue, graphics, xPos2);
        }
        prevTensDigit = digitValue;
        digitValue = (byte)((timeLeft[currentRacer] % 10000) / 1000);
        short xPos3 = (short)(xPos2 + 9);
        if(digitValue != prevSecondsDigit && timeLeft[currentRacer] >= 10000 || player.ended) {
            drawDigit(digitValue, graphics, xPos3);
        }
        else if(timeLeft[currentRacer] < 10000) {
            if(frameCount % 4 >= 2 && timeLeft[currentRacer] != 0)
                drawDigit((byte)10, graphics, xPos3);
            else
                drawDigit(digitValue, graphics, xPos3);
        }
        prevSecondsDigit = digitValue;
    }

    /**
     * Block id at world x inside super tile index, where y is already the row offset 0, 8, 16 or
     * 24 within its 4 × 8 table.
     */
    private int superTileAt(int x, int y, int index) {
        int col = (x % 512) / 64;
        return superTileData[index * 4 * 8 + y + col];
    }

    /**
     * Column-major counterpart: the block column is given and the row offset comes from world y as
     * (y % 256) / 64 × 8.
     */
    private int superTileAtCol(int col, int y, int index) {
        int col2 = ((y % 256) / 64) * 8;
        return superTileData[index * 4 * 8 + col2 + col];
    }

    // Block ids above 63 are mirrored copies; the low three bits select the transform.
    private int blockIndex(int x, int rowOffset, int blockId) {
        // rowOffset is the tile row inside the block times 8 (0 to 56), and col is the tile column
        // 0 to 7.
        int col = (x % 64) / 8;
        if(blockId > 63) {
            blockId -= 64;
            // Reading column 7 − col makes the mirrored block the source block read right to left.
            int blockValue = (int)(blockData[blockId * 8 * 8 + rowOffset + (7 - col)] >> 5);
            // XOR 1 swaps the index with its neighbour (0 and 1, 2 and 3, and so on). In
            // manipulations this toggles the 8192 bit, DirectGraphics.FLIP_HORIZONTAL, so each tile
            // is flipped to match its mirrored block.
            manipulationIndex = (byte)((blockValue & 7) ^ 1);
            // A block entry packs the tile number in bits 8 to 15 and the manipulation index in bits
            // 5 to 7. Example: 0x1234 gives index 1 and tile 18. Tiles below 64 are drawn from
            // tileSprites, higher ones from altTileSprites.
            return (short)(blockValue >> 3) & 0xff;
        }
        int blockValue = (int)(blockData[blockId * 8 * 8 + rowOffset + col] >> 5);
        manipulationIndex = (byte)(blockValue & 7);
        return (short)(blockValue >> 3) & 0xff;
    }

    /**
     * Same decoding as blockIndex, with the tile column given and the tile row taken from world y
     * as (y % 64) / 8.
     */
    private int blockIndexCol(int col, int y, int blockId) {
        int col2 = ((y % 64) / 8) * 8;
        if(blockId > 63) {
            blockId -= 64;
            int blockValue = (int)(blockData[blockId * 8 * 8 + col2 + (7 - col)] >> 5);
            manipulationIndex = (byte)((blockValue & 7) ^ 1);
            return (short)(blockValue >> 3) & 0xff;
        }
        int blockValue = (int)(blockData[blockId * 8 * 8 + col2 + col] >> 5);
        manipulationIndex = (byte)(blockValue & 7);
        return (short)(blockValue >> 3) & 0xff;
    }

    /**
     * Reads 64 big-endian ints into cosSinTable with the same lookup loop as the other loaders.
     */
    private void loadCosSinTable() {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
        DataInputStream dis = new DataInputStream(stream);
        for(int i = 0; i < 64; i++)
            cosSinTable[i] = dis.readInt();

        stream.close();
        stream = null;
        dis.close();
        dis = null;
        return;
    }
    catch(IOException ioexception) {
        return;
    }
    }

    // Turns the camera angle towards the racer's angle by at most 6 steps and centres the view.
    private void updateScroll() {
        // Angles run 0 to 319. The difference is turned into the shorter way round: above 160 it
        // becomes 320 minus it and the direction flips. Example: angle 10, lastAngle 300 gives
        // −290, then 30 with reversed true, so lastAngle goes 306, 312, 318, wraps to 4, then
        // steps to 10.
        short lastAngle = player.angle;
        lastAngle -= player.lastAngle;
        boolean reversed = false;
        if(lastAngle < 0) {
            lastAngle = (short)(-lastAngle);
            reversed = true;
        }
        if(lastAngle > 160) {
            lastAngle = (short)(320 - lastAngle);
        } else {
            reversed = !reversed;
        }
        short angleStep = 6;
        if(lastAngle < angleStep)
            player.lastAngle = player.angle;
        else if(reversed) {
            player.lastAngle += angleStep;
            if(player.lastAngle >= 320)
                player.lastAngle -= 320;
        } else {
            player.lastAngle -= angleStep;
            if(player.lastAngle < 0)
                player.lastAngle += 320;
        }
        // The eased angle, not the racer's own, positions the racer in the view, so the view
        // swings round gradually.
        setSlideOffsets(player.lastAngle);
        short centerX = (short)(16 + offsetXFraction);
        short centerY = (short)(16 + offsetYFraction + 32);
        
        // Once the racer has ended, scrollX and scrollY stay put and only the racer's screen
        // position follows it.
        if(!player.ended)
        {
            // posX and posY are 16.16 fixed point, so >> 16 gives the pixel; Racer.offsets adds a
            // per-heading shift in x and y.
            scrollX = (int) ((player.posX >> 16) + Racer.offsets[player.drawHeading * 2] - centerX);
            scrollY = (int) ((player.posY >> 16) + Racer.offsets[player.drawHeading * 2 + 1] - centerY);
        }
        player.screenX = (short)((player.posX >> 16) - scrollX);
        player.screenY = (short)((player.posY >> 16) - scrollY);
    }

    /**
     * Walks the view centre round a rectangle as the angle turns: xStep is 100 and yStep 60, so x
     * runs 80 to 1 in segment 0, y 0 to 47 in segment 1, x 0 to 79 with y 47 in segment 2, and y
     * 48 to 0 with x 79 in segment 3. Example: angle 100 is segment 1, offset 20, giving x 0 and y
     * 12.
     */
    private void setSlideOffsets(short angle) {
        byte step = 80;
        short xStep = (short)(8000 / step);
        short yStep = (short)(4800 / step);
        byte segment = 0;
        // Caps the segment at 4; angles below 320 give 0 to 3.
        for(byte i = 0; i < 4 && angle >= 80 * (i + 1); i++)
            segment = (byte)(i + 1);

        short offset = (short)(angle % 80);
        if(segment == 0) {
            offsetXFraction = (short)(((step - offset) * xStep) / 100);
            offsetYFraction = 0;
        }
        else if(segment == 1) {
            offsetXFraction = 0;
            offsetYFraction = (short)((offset * yStep) / 100);
        }
        else if(segment == 2) {
            offsetXFraction = (short)((offset * xStep) / 100);
            offsetYFraction = (short)(((step - 1) * yStep) / 100);
        }
        else {
            offsetXFraction = (short)(((step - 1) * xStep) / 100);
            offsetYFraction = (short)(((step - offset) * yStep) / 100);
        }
    }

    /**
     * x is world x and y is a row base (super row × 5) from drawTileGridH.
     */
    private int stageTileAt(int x, int y) {
        x /= 512;
        return stageLayout[x + y];
    }

    /**
     * x is the super-tile column 0 to 4 and y is world y; each 256-pixel row holds 5 entries.
     */
    private int stageTileAtRow(int x, int y) {
        y = (y / 256) * 5;
        return stageLayout[y + x];
    }

    /**
     * Reads 2559 shorts from LINEAS.BIN and 64 from LINEASO.BIN, each with the same lookup loop as
     * loadBlocks.
     */
    private void loadLines() {
    try {
        InputStream stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
        DataInputStream dis = new DataInputStream(stream);
        for(int i = 0; i < 2559; i++)
            lineData[i] = dis.readShort();

        // Closing dis also closes the first stream before the variable is reused for the second
        // file.
        dis.close();
        stream = null;
        while(stream == null)
            stream = (new Object()).getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
        dis = new DataInputStream(stream);
        for(int i = 0; i < 64; i++)
            lineOffsetData[i] = dis.readShort();

        stream.close();
        stream = null;
        dis.close();
        dis = null;
        return;
    }
        catch(IOException ioexception) {
        return;
    }   
    } 


    /**
     * Pauses with the cursor on row 0 on every screen except intro, loading and menus.
     */
    protected void hideNotify() {
        if(screenState != 7 && screenState != 2 && screenState != 1) {
            paused = -1;
            pauseCursor = 0;
        }
    }

    /**
     * Layout first, then the variant; startStage reads stageVariant straight after this.
     */
    private void loadStageData(byte stageId) {
        loadStageLayout(stageId);
        loadStageVariant(stageId);
        System.gc();
    }

    /**
     * frameCount 0 makes the next tick reach 1, the only frame on which drawHelp paints the page.
     */
    private void openHelp() {
        subState = 2;
        frameCount = 0;
        optionIndex = 0;
    }

    /**
     * Fresh game: clears the out flags of all three entries, the level, the turn and all stage
     * scores and totals.
     */
    private void resetStageState() {
        racerOut[0] = 0;
        racerOut[1] = 0;
        racerOut[2] = 0;
        levelIndex = 0;
        currentRacer = 0;
        secondStageDone = 0;
        totalTimes[0] = 0;
        totalTimes[1] = 0;
        for(int i = 0; i < 4; i++) {
            playerScores[0][i] = 0;
            playerScores[1][i] = 0;
        }

    }

    /**
     * frameCount 0 makes the next tick reach 1, the only frame on which drawRecords paints its
     * page.
     */
    private void openRecords() {
        subState = 0;
        frameCount = 0;
        optionIndex = 0;
    }

    /**
     * Rebuilds the strip for menuId. selectedIndex 127 keeps menuIndex, so toggling an option
     * redraws with the new label without moving the selection. Items 0 and 1 of menu 1 get
     * switchLabels for the current vibration and sound values appended, both in the strip and in
     * the measured widths.
     */
    private void openMenu(byte menuId, byte selectedIndex) {
        if(selectedIndex != 127)
            menuIndex = selectedIndex;
        menuType = menuId;
        subState = 1;
        menuTitle = "";
        menuTextWidths = new byte[menuItems[menuType].length];
        for(int i = 0; i < menuItems[menuType].length; i++) {
            String itemText = menuItems[menuType][i];
            if(menuType == 1)
                if(i == 0)
                    itemText = (new StringBuffer()).append(itemText).append(switchLabels[MainClass.instance.vibration]).toString();
                else
                if(i == 1)
                    itemText = (new StringBuffer()).append(itemText).append(switchLabels[MainClass.instance.sound]).toString();
            menuTitle = (new StringBuffer()).append(menuTitle).append(itemText).toString();
            menuTextWidths[i] = (byte)measureText(itemText);
        }

        // Three copies let drawMenuList put the middle copy's selected item at the centre with a
        // full copy on each side.
        menuTitle = (new StringBuffer()).append(menuTitle).append(menuTitle).append(menuTitle).toString();
    }

    /**
     * Sets up the random source, the racer, five 16 × 16 fully transparent images in Racer.frames
     * (0 to 3 for items, 4 for help pictures), the screen size and two bold fonts, then enters the
     * intro. frameTimer equals lastFrameTime here, so the first run() waits the full 110 ms.
     */
    private void initGame() throws Exception {
        System.gc();
        lastFrameTime = System.currentTimeMillis();
        frameTimer = lastFrameTime;
        random = new Random();
        player = new Racer();
        for(int i = 0; i < 5; i++)
            Racer.frames[i] = DirectUtils.createImage(16, 16, 0);

        frameCount = 0;
        paused = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // A direct target, so only the entry setup chain applies and state 7 has none.
        changeScreen((byte)7);
        pendingAction = 0;
        run();
    }

    /**
     * Key codes: -6 and -7 are the soft keys, -1 to -4 up, down, left and right, and 52, 53 and 54
     * keypad 4, 5 and 6. Any non-soft key outside menus, loading and racing, while not paused,
     * queues pendingAction 127, which is how the intro, stage intro, results and end screens are
     * skipped.
     */
    protected synchronized void keyPressed(int keyCode) {
    if(keyCode == -6 || keyCode == -7) {
        // Set only around the call, so the repaint inside onSoftKey shows this key pressed and
        // later frames do not.
        pressedKey = (byte)keyCode;
        onSoftKey(keyCode);
        pressedKey = 0;
    }
    else {
        if(keyCode == -1)
            onUpKey();
        else
        if(keyCode == -2)
            onDownKey();
        else
        if(keyCode == -3 || keyCode == 52)
            onLeftKey(52);
        else
        if(keyCode == -4 || keyCode == 54)
            onRightKey(54);
        else
        if(keyCode == 53)
            onFireKey(keyCode);
        if(paused == 0 && screenState != 1 && screenState != 2 && screenState != 4)
            pendingAction = 127;
    }
}

    /**
     * Any release clears the held key, even while another key is still down.
     */
    protected synchronized void keyReleased(int keyevent) {
        lastKey = 0;
    }

    // Prepares the vertical strip of new columns at the left when scrolling left.
    private void prepareScrollLeft() {
        sourceX = 0;
        offsetX = -scrollDeltaX;
        columnStripScreenX = -worldX % 8;
        // Example: worldX 13, delta -3 gives columnStripScreenX -5 and columnStripWidth
        // (5 + 3 + 7) / 8 = 1. columnStripX is 8, so one tile column at screen x -5 covers the 3
        // new pixels.
        columnStripWidth = (-columnStripScreenX - scrollDeltaX + 7) / 8;
        columnStripX = wrapDelta(worldX, -columnStripScreenX);
    }

    private void loadAssetsStep() {
    // One asset group per tick, counting loadStep down from 5, so drawLoading can grow its bar
    // by a fifth each step.
    if(loadStep == 5)
        loadBlocks();
    else
    if(loadStep == 4)
        loadPalette();
    else
    if(loadStep == 3)
        loadSuperTiles();
    else
    if(loadStep == 2) {
        // Step 2 also fills cosSinTable, lineData and lineOffsetData.
        hudSprites = new SpriteSheet(null, "/dakar/resources/Imagenes.bin", (short)0x1f, (short)0, imagePalette, overlayFormat, (byte)5, imageSizes);
        panelSprites = new SpriteSheet(null, "/dakar/resources/Imagenes.bin", (short)11, (short)0x1f, imagePalette, spriteFormat, (byte)9, imageSizes);
        loadCosSinTable();
        loadLines();
    }
    else
    if(loadStep == 1) {
        arrowSprites = new SpriteSheet(null, "/dakar/resources/flechas.bin", (short)0x10, (short)0, arrowPalette, overlayFormat, (byte)9, arrowSize);
        itemSprites = new SpriteSheet(null, "/dakar/resources/byteArrays.bin", (short)13, (short)0, itemPalette, spriteFormat, (byte)10, itemImageSize);
        barSprites = new SpriteSheet(null, "/dakar/resources/BarColor.bin", (short)1, (short)0, barPalette, spriteFormat, (byte)6, barSize);
    }
    // tick stops calling this once loadStep reaches 0 and moves on to the menu.
    loadStep--;
}

    /**
     * Must run after player.update(); the delta is how far the view moved this frame and chooses
     * which strips drawWorld paints. It is 0 once the racer has ended, matching the frozen scroll
     * in updateScroll, and 0 on the first frame since startStage copies the scroll into
     * prevScrollX and prevScrollY.
     */
    private void updateScrollDelta() {
        updateScroll();

        if(player.ended) {
            scrollDeltaX = 0;
            scrollDeltaY = 0;
        } 
        else
        {
            scrollDeltaX = scrollX - prevScrollX;
            scrollDeltaY = scrollY - prevScrollY;
        }
        prevScrollX = scrollX;
        prevScrollY = scrollY;
    }

    /**
     * Every screen is drawn through drawWorldScreen, picked by screenState.
     */
    protected void paint(Graphics graphics) {
        drawWorldScreen(graphics);
    }

    /**
     * Paints columnCount columns of rowCount tiles, column by column, from world (startX, startY)
     * at screen (startOutX, startOutY). The super-tile column and block column are fixed per
     * column; each tile then looks up stageLayout, the super tile and the block entry for
     * currentY. Only x wraps at 2560.
     */
    private void drawTileGridV(int startX, int startY, int columnCount, int rowCount, int startOutX, int startOutY, DirectGraphics directGraphics, Graphics graphics) {
        int currentX = startX;
        int currentY = startY;
        int outX = startOutX;
        int outY = startOutY;
        for(int c = 0; c < columnCount; c++) {
            int tempY = currentY;
            int tempOutY = outY;
            int superIndex = currentX / 512;
            int superCol = (currentX % 512) / 64;
            int blockCol = (currentX % 64) / 8;
            for(int r = 0; r < rowCount; r++) {
                int blockValue = superTileAtCol(superCol, currentY, stageTileAtRow(superIndex, currentY));
                int blockIndex = blockIndexCol(blockCol, currentY, blockValue);
                try {
                    // Tiles below 64 come from tileSprites, through plain drawImage when there is
                    // no transform; higher ones from altTileSprites.pixels as 8 × 8 pixels with
                    // the transform.
                    if(blockIndex < 64) {
                        if(manipulations[manipulationIndex] == 0)
                            graphics.drawImage(tileSprites.images[blockIndex], outX, outY, 0);
                        else
                            directGraphics.drawImage(tileSprites.images[blockIndex], outX, outY, 0, manipulations[manipulationIndex]);
                    }
                    else
                        directGraphics.drawPixels(altTileSprites.pixels[blockIndex - 64], false, 0, 8, outX, outY, 8, 8, manipulations[manipulationIndex], 4444);
                }
                catch(RuntimeException _ex) { }
                outY += 8;
                currentY += 8;
            }
            outX += 8;
            // Next column, wrapping from 2559 back to the map's left edge.
            currentX = wrapAdd(currentX, 8);
            outY = tempOutY;
            currentY = tempY;
        }
    }


    /**
     * Row-by-row twin of drawTileGridV. Example for world (1300, 700): stageLayout[10 + 1300 /
     * 512] = stageLayout[12], super-tile row offset (700 % 256) / 64 × 8 = 16 and column (1300 %
     * 512) / 64 = 4, then block row offset (700 % 64) / 8 × 8 = 56 and tile column (1300 % 64) / 8
     * = 2.
     */
    private void drawTileGridH(int startX, int startY, int columnCount, int rowCount, int startOutX, int startOutY, DirectGraphics directGraphics, Graphics graphics) {
        int currentX = startX;
        int currentY = startY;
        int outX = startOutX;
        int outY = startOutY;
        for(int r = 0; r < rowCount; r++) {
            int tempX = currentX;
            int tempOutX = outX;
            int superIndex = (currentY / 256) * 5;
            int superRow = ((currentY % 256) / 64) * 8;
            int blockRow = ((currentY % 64) / 8) * 8;
            for(int c = 0; c < columnCount; c++) {
                int blockValue = superTileAt(currentX, superRow, stageTileAt(currentX, superIndex));
                int blockIndex = blockIndex(currentX, blockRow, blockValue);
                // A RuntimeException while drawing one tile only skips that tile; the lookups
                // above sit outside the try.
                try {
                if(blockIndex < 64) {
                    if(manipulations[manipulationIndex] == 0)
                        graphics.drawImage(tileSprites.images[blockIndex], outX, outY, 0);
                    else
                        directGraphics.drawImage(tileSprites.images[blockIndex], outX, outY, 0, manipulations[manipulationIndex]);
                }
                else
                    directGraphics.drawPixels(altTileSprites.pixels[blockIndex - 64], false, 0, 8, outX, outY, 8, 8, manipulations[manipulationIndex], 4444);
                }
                catch(RuntimeException _ex) { }
                outX += 8;
                currentX = wrapAdd(currentX, 8);
            }
            outY += 8;
            currentY += 8;
            outX = tempOutX;
            currentX = tempX;
        }
    }

    /**
     * Shown after level 4: a title blinking on frames where frameCount % 6 is below 3, then the
     * name of each player still in, 14 pixels apart, between two fixed lines, with the pause box
     * on top when paused.
     */
    private void drawEndScreen(Graphics graphics, DirectGraphics directGraphics) {
        drawSplashBackground(directGraphics, (short)0x1e);
        graphics.setColor(0xff000080);
        graphics.fillRect(0, 30, screenWidth, 108);
        graphics.setFont(labelFont);
        graphics.setColor(0xffd4ff00);
        if(frameCount % 6 < 3)
            graphics.drawString(gameTexts[6], 65, 36, 17);
        graphics.drawString(gameTexts[17], 64, 54, 17);
        int linePos = 68;
        for(int i = 0; i < playerCount; i++) {
            graphics.setColor(playerColors[i]);
            if(racerOut[i] == 0) {
                graphics.drawString(gameTexts[i], 64, linePos, 17);
                linePos += 14;
            }
        }
        graphics.setColor(0xffd4ff00);
        graphics.drawString(gameTexts[18], 64, linePos, 17);
        graphics.drawString(gameTexts[7], 64, 116, 17);
        drawPauseBox(graphics);
    }

    /**
     * While paused only the pause box is drawn over what is already on screen.
     */
    private void drawGameScreen(Graphics graphics, DirectGraphics directGraphics) {
        if(paused != 0)
            drawPauseBox(graphics);
        else
        {
            // The 24-row HUD background starts 1664 bytes into byteArrays.bin. drawImageRows
            // overwrites frameBuffer, which is safe here because startStage sets fullRedraw at the
            // same time.
            if(needsBackground) {
            InputStream stream = null;
            while(stream == null)
                stream = getClass().getResourceAsStream("/dakar/resources/byteArrays.bin");
            try {
                stream.skip(1664L);
            }
            catch(Exception _ex) { }
            drawImageRows(directGraphics, (short)24, stream, hudBackgroundPalette, (short)0);
            needsBackground = false;
            }
            // A racer out of time gets a popup with its name and how much of the course it
            // covered: (10240 − y) × 100 / 10240, so y 7680 shows 25%. The map is not redrawn
            // while it shows.
            if(racerOut[currentRacer] == 1 && frameCount > 0) {
            directGraphics.fillPolygon(popupXs, 0, popupYs, 0, 4, 0x80000080);
            graphics.setColor(playerColors[currentRacer]);
            graphics.setFont(titleFont);
            graphics.drawString(gameTexts[currentRacer], 64, 44, 17);
            graphics.setColor(textColors[2]);
            graphics.drawString(uiTexts[8], 64, 68, 17);
            graphics.drawString((new StringBuffer()).append(Integer.toString(((10240 - (player.posY >> 16)) * 100) / 10240)).append("% ").append(uiTexts[11]).toString(), 64, 94, 17);
            } 
            else 
            {
            // Map first, which also refreshes frameBuffer, then items, sign, racer and HUD on top;
            // these overlays are not in frameBuffer, so the next frame's shifted copy holds the
            // map only.
            drawWorld(graphics, directGraphics);
            drawItems(graphics);
            drawSign(directGraphics);
            player.paintEffects(directGraphics);
            player.paintSprite(directGraphics);
            player.paintHud(graphics);
            drawTimeDigits(graphics, directGraphics);
            drawSpeedBar(graphics);
            // Start message for the first 20 frames; once the racer has ended and stopped, a popup
            // with the stage time.
            if(frameCount < 20 && racerOut[currentRacer] == 0 && !player.ended) {
                directGraphics.fillPolygon(new int[] {
                        28, 99, 99, 28
                    }, 0, new int[] {
                        48, 48, 72, 72
                    }, 0, 4, 0x80000080);
                graphics.setColor(textColors[2]);
                graphics.setFont(labelFont);
                graphics.drawString(gameTexts[14], 64, 56, 17);
                } 
                else if(player.ended && player.speed == 0) {
                    directGraphics.fillPolygon(popupXs, 0, popupYs, 0, 4, 0x80000080);
                    graphics.setColor(textColors[2]);
                    graphics.setFont(titleFont);
                    graphics.drawString(uiTexts[9], 64, 44, 17);
                    graphics.setFont(labelFont);
                    graphics.drawString(gameTexts[16], 64, 78, 17);
                    drawTime((short)64, (short)90, playerScores[currentRacer][levelIndex], graphics);
                }
            }
        }
    }

    /**
     * Draws height rows of Dakar_SCR_A.bin from y 0. Only at height 108 is Dakar_SCR_B.bin drawn
     * as well, 108 rows from y 30 over A's rows from 30 down; height 30 draws A's top rows only.
     */
    private void drawSplashBackground(DirectGraphics directGraphics, short height) {
        InputStream stream = null;
        System.gc();
        while(stream == null)
            stream = getClass().getResourceAsStream("/dakar/resources/Dakar_SCR_A.bin");
        drawImageRows(directGraphics, height, stream, splashPalette, (short)0);
        if(height == 108) {
            stream = null;
            while(stream == null)
                stream = getClass().getResourceAsStream("/dakar/resources/Dakar_SCR_B.bin");
            drawImageRows(directGraphics, height, stream, splashPalette, (short)0x1e);
        }
    }


    /**
     * A 4 × 4 grid of backgroundSprites image 2 stepped by sizes[4] across and sizes[5] down, each
     * tile turned by a DirectGraphics rotation that shifts 90 a frame, plus 180 on odd rows; then
     * a line every second row and images 0 and 1 with random jitter. phase is 0 or 1, and each
     * image is left out on frames that divide by 30 to 35 or 20 to 26.
     */
    private void drawIntroScreen(Graphics graphics, DirectGraphics directGraphics) {
        int offset = (frameCount % 4) * 90;
        int random = randomUpTo(15) + 1;
        int phase = (frameCount % random) * 2 / random;
        int y = 0;
        for(int r = 0; r < 4; r++) {
            int angle = offset + (r % 2) * 180;
            if(angle >= 360)
                angle = 0;
            int x = 0;
            for(int c = 0; c < 4; c++) {
                directGraphics.drawImage(backgroundSprites.images[2], x, y, 0, angle);
                angle += 90;
                if(angle >= 360)
                    angle = 0;
                x += backgroundSprites.sizes[4];
            }
            y += backgroundSprites.sizes[5];
        }
        graphics.setColor(153, 170, 0);
        for(int line = 0; line < screenHeight / 2; line++) {
            graphics.fillRect(0, line * 2, screenWidth, 1);
        }
        if(frameCount % (30 + randomUpTo(5)) != 0) {
            directGraphics.drawImage(backgroundSprites.images[0], 0 + randomUpTo(4) * phase, 49 + randomUpTo(3) * phase, 0, 0);
        }
        if(frameCount % (20 + randomUpTo(6)) != 0) {
            directGraphics.drawImage(backgroundSprites.images[1], 41 + randomUpTo(2) * phase, 90 + randomUpTo(1) * phase, 0, 0);
        }
    }

    /**
     * At frame 0 the splash and label are painted once; every frame repaints only the bar.
     * Example: after two steps loadStep is 3, so the red bar is 2 × (loadingBarSize[0] / 5) wide.
     */
    private void drawLoading(Graphics graphics, DirectGraphics directGraphics) {
        if(frameCount == 0) {
            drawSplashBackground(directGraphics, (short)108);
            graphics.setColor(0xff555555);
            graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
            graphics.setColor(0);
            graphics.fillRect(0, 108, screenWidth, 1);
            fontImages.paletteIndex[0] = 3;
            drawText(uiTexts[2], 4, 110, 4, directGraphics);
        }
        graphics.setColor(0);
        graphics.fillRect(measureText(uiTexts[2]) + 8, 114, loadingBarSize[0] + 2, loadingBarSize[1] + 2);
        graphics.setColor(0xffff0000);
        graphics.fillRect(measureText(uiTexts[2]) + 9, 115, (loadingBarSize[0] / 5) * (5 - loadStep), loadingBarSize[1]);
    }


    private void drawMenu(Graphics graphics, DirectGraphics directGraphics) {
    if(subState == 1)
        drawMenuList(graphics, directGraphics);
    else
    if(subState == 0)
        drawRecords(graphics, directGraphics);
    else
    if(subState == 2)
        drawHelp(graphics, directGraphics);
    }

    /**
     * Two 12-pixel rows with an orange bar under the row in pauseCursor; uiTexts[0] is row 0 and
     * uiTexts[1] row 1.
     */
    private void drawPauseBox(Graphics graphics) {
        int pauseBoxY = 44;
        if(paused != 0) {
            graphics.setColor(0);
            graphics.fillRect(9, pauseBoxY, 112, 26);
            graphics.setColor(0xff555555);
            graphics.fillRect(10, pauseBoxY + 1, 110, 24);
            graphics.setColor(0xffff7f00);
            graphics.fillRect(10, pauseBoxY + 1 + pauseCursor * 12, 110, 12);
            graphics.setFont(labelFont);
            graphics.setColor(0xffffffff);
            graphics.drawString(uiTexts[0], screenWidth / 2, pauseBoxY + 3, 17);
            graphics.drawString(uiTexts[1], screenWidth / 2, pauseBoxY + 15, 17);
        }
    }

    // Decodes the image one row at a time from the stream and draws each row.
    private void drawImageRows(DirectGraphics directGraphics, short rows, InputStream stream, byte[] palette, short offsetY) {
    try {
        for(int row = 0; row < rows; row++) {
            // Each row is a new one-frame SpriteSheet built on the same stream and decoded into
            // the first screenWidth pixels of frameBuffer.
            tempSprite = new SpriteSheet(stream, null, (short)1, (short)0, palette, spriteFormat, (byte)10, rowSize);
            tempSprite.decodeRow(tempSprite.frameData[0], frameBuffer, tempSprite.paletteIndex[0], screenWidth, 0, 0);
            directGraphics.drawPixels(frameBuffer, false, 0, screenWidth, 0, row + offsetY, screenWidth, 1, 0, 4444);
        }
        stream.close();
        stream = null;
        tempSprite = null;
        System.gc();
        return;
    }
    catch(Exception _ex) {
        return;
    }
}


    /**
     * Ranking drawn after state 10's applyResult: one row per player plus the reference entry, 14
     * pixels apart, in sorted order. An out racer shows gameTexts[5] instead of a time.
     */
    private void drawOverallResults(Graphics graphics, DirectGraphics directGraphics) {
        drawSplashBackground(directGraphics, (short)0x1e);
        graphics.setColor(0xff003040);
        graphics.fillRect(0, 30, screenWidth, 108);
        graphics.setFont(labelFont);
        graphics.setColor(0xffd4ff00);
        String winText = levelIndex == 3 ? gameTexts[8] : gameTexts[9];
        graphics.drawString((new StringBuffer()).append(winText).append(gameTexts[10]).toString(), 65, 36, 17);
        for(int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(textColors[rankScores[i + 3]]);
            // In one-player games on the last level, when the player ranks ahead of the reference
            // and is at or under bestTimes[4], the first row blinks a record text; at frame 0 that
            // total is stored and saved.
            if(i == 0 && playerCount == 1 && rankScores[3] != 2 && rankScores[0] <= MainClass.bestTimes[4] && frameCount % 8 < 4 && levelIndex == 3) {
                graphics.drawString(gameTexts[4], 4, 58, 20);
                if(frameCount == 0) {
                    MainClass.bestTimes[4] = rankScores[0];
                    MainClass.instance.saveSettings((byte)0);
                }
            }
            else
            {
                graphics.drawString(gameTexts[rankScores[i + 3]], 4, 58 + i * 14, 20);
                if(racerOut[rankScores[i + 3]] == 1)
                    graphics.drawString(gameTexts[5], 62, 58 + i * 14, 20);
                else
                    drawTime((short)78, (short)(58 + i * 14), rankScores[i], graphics);
            }
            // Gaps use whole thousands: 95300 against a leader at 93800 prints +2' (95 − 93).
            if(i > 0 && racerOut[rankScores[i + 3]] == 0)
                graphics.drawString((new StringBuffer()).append("+").append(Integer.toString((rankScores[i] / 1000) - (rankScores[0] / 1000))).append("'").toString(), 102, 58 + i * 14, 20);
        }
        graphics.setColor(0xffd4ff00);
        graphics.drawString(gameTexts[7], 64, 116, 17);
        drawPauseBox(graphics);
    }

    /**
     * Same layout as drawOverallResults for the level just run, coloured by playerColors per racer
     * id.
     */
    private void drawStageResults(Graphics graphics, DirectGraphics directGraphics) {
        drawSplashBackground(directGraphics, (short)0x1e);
        graphics.setColor(0xff300040);
        graphics.fillRect(0, 30, screenWidth, 108);
        graphics.setFont(labelFont);
        graphics.setColor(0xffffffff);
        graphics.drawString((new StringBuffer()).append(gameTexts[11]).append(Integer.toString(levelIndex + 1)).append(gameTexts[12]).toString(), 65, 36, 17);
        for(int i = 0; i < playerCount + 1; i++) {
            graphics.setColor(playerColors[rankScores[i + 3]]);
            // As in drawOverallResults, but against bestTimes[levelIndex], and only if the player
            // is not out.
            if(i == 0 && playerCount == 1 && rankScores[3] != 2 && rankScores[0] <= MainClass.bestTimes[levelIndex] && racerOut[rankScores[i + 3]] == 0 && frameCount % 8 < 4) {
                graphics.drawString(gameTexts[3], 4, 58, 20);
                if(frameCount == 0) {
                    MainClass.bestTimes[levelIndex] = rankScores[0];
                    MainClass.instance.saveSettings((byte)0);
                }
            } else {
                graphics.drawString(gameTexts[rankScores[i + 3]], 4, 58 + i * 14, 20);
                if(racerOut[rankScores[i + 3]] == 1)
                    graphics.drawString(gameTexts[5], 62, 58 + i * 14, 20);
                else
                    drawTime((short)78, (short)(58 + i * 14), rankScores[i], graphics);
            }
            if(i > 0 && racerOut[rankScores[i + 3]] == 0)
                graphics.drawString((new StringBuffer()).append("+").append(Integer.toString((rankScores[i] / 1000) - (rankScores[0] / 1000))).append("'").toString(), 102, 58 + i * 14, 20);
        }
        graphics.setColor(0xffffffff);
        graphics.drawString(gameTexts[7], 64, 116, 17);
        drawPauseBox(graphics);
    }

    /**
     * Dispatches on screenState; a value with no drawer paints nothing.
     */
    private void drawWorldScreen(Graphics graphics) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    if(screenState == 7)
        drawIntroScreen(graphics, directGraphics);
    else
    if(screenState == 2)
        drawLoading(graphics, directGraphics);
    else
    if(screenState == 1)
        drawMenu(graphics, directGraphics);
    else
    if(screenState == 3)
        drawStageIntro(graphics, directGraphics);
    else
    if(screenState == 9)
        drawStageResults(graphics, directGraphics);
    else
    if(screenState == 10)
        drawOverallResults(graphics, directGraphics);
    else
    if(screenState == 8)
        drawEndScreen(graphics, directGraphics);
    else
    if(screenState == 4)
        drawGameScreen(graphics, directGraphics);
    }

    /**
     * The stage number is drawn twice, black one pixel down and right, then white, as a shadow.
     * The racer line is red for racer 0 and blue for racer 1.
     */
    private void drawStageIntro(Graphics graphics, DirectGraphics directGraphics) {
        drawSplashBackground(directGraphics, (short)0x1e);
        graphics.setColor(0x80);
        graphics.fillRect(0, 30, screenWidth, 108);
        graphics.setFont(titleFont);
        graphics.setColor(0);
        graphics.drawString((new StringBuffer()).append(gameTexts[11]).append(Integer.toString(levelIndex + 1)).toString(), 65, 40, 17);
        graphics.setColor(0xffffffff);
        graphics.drawString((new StringBuffer()).append(gameTexts[11]).append(Integer.toString(levelIndex + 1)).toString(), 64, 39, 17);
        graphics.setFont(labelFont);
        graphics.setColor(0xffffffff);
        graphics.drawString(gameTexts[7], 64, 116, 17);
        graphics.setColor(0xffd4ff00);
        graphics.drawString(levelNames[levelIndex], 64, 62, 17);
        graphics.setColor(currentRacer != 0 ? 0xff0088ce : 0xffee3624);
        graphics.drawString((new StringBuffer()).append(gameTexts[13]).append(Integer.toString(currentRacer + 1)).toString(), 64, 83, 17);
        graphics.drawString(gameTexts[14], 64, 97, 17);
        drawPauseBox(graphics);
    }

    /**
     * Plays once (loop count 1), only with sound on and the game not paused.
     */
    public static void playSound(Sound sound) {
        if(MainClass.instance.sound == 1 && paused == 0)
            sound.play(1);
    }

    /**
     * Vibrates at level 100 for millis ms when vibration is on; an IllegalStateException from
     * startVibra stops the vibrator instead.
     */
    public static void vibrate(int millis) {
    if(MainClass.instance.vibration == 1)
        try {
            DeviceControl.startVibra(100, millis);
        }
        catch(IllegalStateException _ex) {
            DeviceControl.stopVibra();
        }
    }

    /**
     * Character code c uses font frame c − 32 and moves x on by charWidths[c − 32], so only codes
     * from 32 up are drawable. A one-glyph buffer is made per call and each glyph is drawn with
     * transparency.
     */
    private void drawText(String text, int x, int y, int align, DirectGraphics directGraphics) {
        byte[] chars = text.getBytes();
        int textWidth = measureText(text);
        if(align == 8)
            x -= textWidth;
        else
        if(align == 1)
            x -= textWidth / 2;
        short[] glyphBuffer = new short[fontImages.sizes[0] * fontImages.sizes[1]];
        for(int i = 0; i < text.length(); i++) {
            if(x > -10 || x < screenWidth) {
                fontImages.copyFrame(glyphBuffer, (byte)(chars[i] - 32));
                directGraphics.drawPixels(glyphBuffer, true, 0, fontImages.sizes[0], x, y, fontImages.sizes[0], fontImages.sizes[1], 0, 4444);
            }
            x += charWidths[chars[i] - 32];
        }
        glyphBuffer = null;
    }

    /**
     * The page is painted once when frameCount is 1; the up and down marks every frame. The title
     * is centred at y 29 and later lines start at x 19, 13 pixels apart.
     */
    private void drawHelp(Graphics graphics, DirectGraphics directGraphics) {
        int textY = 29;
        if(frameCount == 1) {
            drawHeader(graphics, directGraphics, (byte)6, (byte)7, (byte)3);
            // Pages 0 and 1 are text only. Pages 2 to 8 show itemSprites frame page + 2 through
            // Racer.frames[4] above the text.
            if(optionIndex < 2) {
            drawText(helpPages[optionIndex][0], screenWidth / 2, textY, 1, directGraphics);
            for(int i = 0; i < helpPages[optionIndex].length - 1; i++)
                drawText(helpPages[optionIndex][i + 1], 19, textY + 13 * (i + 1), 4, directGraphics);

            } 
            else if(optionIndex < 9) {
            itemSprites.loadFrame((byte)((optionIndex - 2) + 4), (byte)1);
            itemSprites.renderFrame((byte)0, (byte)1, Racer.frames[4], null);
            graphics.drawImage(Racer.frames[4], screenWidth / 2 - itemImageSize[0] / 2, textY + 2, 0);
            drawText(helpPages[optionIndex][0], screenWidth / 2, textY + 6 + itemImageSize[1], 1, directGraphics);
            for(int i = 0; i < helpPages[optionIndex].length - 1; i++)
                drawText(helpPages[optionIndex][i + 1], 19, textY + 6 + itemImageSize[1] + 13 * (i + 1), 4, directGraphics);

            }
        }
        if(optionIndex > 0)
            drawText("^", screenWidth / 2, 108, 1, directGraphics);
        if(optionIndex < helpPages.length - 1)
            drawText("_", screenWidth / 2, 113, 1, directGraphics);
    }

    /**
     * Page 0 lists the four stage records from y 33, 17 pixels apart; page 1 shows the total
     * record bestTimes[4]. Both use drawTime's h ' '' format, painted once at frame 1.
     */
    private void drawRecords(Graphics graphics, DirectGraphics directGraphics) {
    if(frameCount == 1) {
        drawHeader(graphics, directGraphics, (byte)5, (byte)4, (byte)3);
        if(optionIndex == 0) {
            for(int i = 0; i < 4; i++) {
                String pad = MainClass.bestTimes[i] % 60000 < 10000 ? "0" : "";
                drawText((new StringBuffer()).append(gameTexts[11]).append(Integer.toString(i + 1)).append("  ").append(Integer.toString(MainClass.bestTimes[i] / 60000)).append("h").append(pad).append(Integer.toString((MainClass.bestTimes[i] % 60000) / 1000)).append("'").append(Integer.toString((MainClass.bestTimes[i] % 1000) / 100)).append("''").toString(), 16, 33 + 17 * i, 4, directGraphics);
            }

        } else {
            drawText(gameTexts[15], 64, 48, 1, directGraphics);
            String pad = MainClass.bestTimes[4] % 60000 < 10000 ? "0" : "";
            drawText((new StringBuffer()).append(Integer.toString(MainClass.bestTimes[4] / 60000)).append("h").append(pad).append(Integer.toString((MainClass.bestTimes[4] % 60000) / 1000)).append("'").append(Integer.toString((MainClass.bestTimes[4] % 1000) / 100)).append("''").toString(), 64, 64, 1, directGraphics);
        }
    }
    if(optionIndex > 0)
        drawText("^", screenWidth / 2, 108, 1, directGraphics);
    if(optionIndex < 1)
        drawText("_", screenWidth / 2, 113, 1, directGraphics);
}

    /**
     * Frame 1 paints the splash; later frames redraw the bottom bar: the strip and selected item
     * when no soft key is being handled, then the two 20-pixel soft-key boxes.
     */
    private void drawMenuList(Graphics graphics, DirectGraphics directGraphics) {
    if(frameCount == 1)
        drawSplashBackground(directGraphics, (short)108);
    else
    if(frameCount >= 1) {
        if(pressedKey == 0) {
            // Scrolls the triple menu strip so the selected item sits in the centre.
            menuTextX = (short)(screenWidth / 2);
            for(int i = 0; i < menuItems[menuType].length; i++)
                menuTextX -= menuTextWidths[i];

            for(int i = 0; i < menuIndex; i++)
                menuTextX -= menuTextWidths[i];

            // Example: widths 30, 40 and 20 with menuIndex 1 start the strip at 64 − 90 − 30 − (20
            // − g), g being half the width of ">", which puts the middle copy's second item at 44
            // + g, 40 pixels wide around 64 + g.
            menuTextX -= menuTextWidths[menuIndex] / 2 - measureText(">") / 2;
            graphics.setColor(0xff555555);
            graphics.fillRect(0, 108, screenWidth, screenHeight - 108);
            fontImages.paletteIndex[0] = 4;
            drawText(menuTitle, menuTextX, 111, 4, directGraphics);
            fontImages.paletteIndex[0] = 3;
            String selectedItem = (new StringBuffer()).append("<").append(menuItems[menuType][menuIndex]).toString();
            if(menuType == 1)
                if(menuIndex == 0)
                    selectedItem = (new StringBuffer()).append(selectedItem).append(switchLabels[MainClass.instance.vibration]).toString();
                else
                if(menuIndex == 1)
                    selectedItem = (new StringBuffer()).append(selectedItem).append(switchLabels[MainClass.instance.sound]).toString();
            // The selected item with "<" in front is drawn again with palette index 3, over its
            // place in the strip drawn with index 4.
            drawText(selectedItem, screenWidth / 2 - menuTextWidths[menuIndex] / 2 - measureText(">") / 2 - 1, 111, 4, directGraphics);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 108, screenWidth, 1);
        graphics.fillRect(0, 108, 20, screenWidth - 108);
        // The box of the soft key in pressedKey turns orange; this only shows in the repaint made
        // inside onSoftKey.
        if(pressedKey == -6) {
            graphics.setColor(0xffff7f00);
            graphics.fillRect(1, 109, 18, (screenWidth - 108) - 2);
        }
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 20, 108, 20, screenWidth - 108);
        if(pressedKey == -7) {
            graphics.setColor(0xffff7f00);
            graphics.fillRect(screenWidth - 19, 109, 18, (screenWidth - 108) - 2);
        }
        drawText(uiTexts[10], 3, 111, 4, directGraphics);
        drawText(uiTexts[10], screenWidth - 17, 111, 4, directGraphics);
    }
}

    /**
     * Only keypad 5 reaches here; in play it becomes lastKey.
     */
    protected void onFireKey(int keyCode) {
        if(screenState == 4)
            lastKey = (byte)keyCode;
    }

    /**
     * -7 goes back to the main menu; -1 and -2 page through helpPages within its bounds.
     * frameCount 0 makes drawHelp repaint on the next frame.
     */
    private void onHelpKey(int keyCode) {
    if(keyCode == -7)
        openMenu((byte)0, defaultSelection[0]);
    else
    if(keyCode == -1 && optionIndex != 0)
        optionIndex--;
    else
    if(keyCode == -2 && optionIndex < helpPages.length - 1)
        optionIndex++;
    frameCount = 0;
}

    /**
     * In menus it pages help or records and does nothing in the strip; elsewhere, while paused, it
     * moves the pause cursor to row 1.
     */
    protected void onDownKey() {
    if(screenState == 1) 
    {
        if(subState == 2)
            onHelpKey(-2);
        else
        if(subState == 0)
            onRecordsKey(-2);
    } 
    else if(paused != 0 && pauseCursor != 1)
        pauseCursor = 1;
}

    /**
     * One racing tick. For the first 20 frames nothing moves, and frame 1 plays the alarm, unless
     * the racer is already out or ended. After that an out racer waits 30 frames from running out
     * before the turn passes on; otherwise the racer, view and clock advance in that order.
     */
    private void updatePlayStep() {
        if(frameCount > 20 || racerOut[currentRacer] != 0 || player.ended) {
            if(racerOut[currentRacer] == 1) {
                if(frameCount > 30) {
                    // Game over when nobody is left to drive: one player, or both out. Otherwise
                    // racer 0 running out hands the same level to racer 1 through the stage intro,
                    // and racer 1 running out leads to the results.
                    if(playerCount == 1 || racerOut[0] == 1 && racerOut[1] == 1)
                        pendingAction = 1;
                    else {
                        if(currentRacer == 0) {
                            currentRacer++;
                            changeScreen((byte)3);
                        }
                        else {
                            changeScreen((byte)9);
                        }
                    }
                }
            }
            else
            {
                player.update();
                updateScrollDelta();
                applyTimeGain();
                // frameCount still counts from the stage start here, so after frame 25 the change
                // is queued on the first tick that finds the racer ended.
                if(player.ended && frameCount > 25) {
                    if(playerCount == 2 && currentRacer == 0 && racerOut[1] == 0) {
                        currentRacer++;
                        pendingAction = 3;
                    }
                    else {
                        // Racer 1 finished while racer 0 is out, so loadStageVariant draws fresh
                        // variants for racer 1 on later levels.
                        if(currentRacer == 1 && racerOut[0] == 1)
                            secondStageDone = 1;
                        pendingAction = 9;
                    }
                }
            }
        }
        else if(frameCount == 1)
            playSound(sfxAlarm);
    }

    /**
     * -7 goes back to the main menu. -6 calls MainClass.resetStageTimes on page 0 or
     * resetTotalTime on page 1 and saves straight away. Up and down switch between the two pages.
     */
    private void onRecordsKey(int keyCode) {
    if(keyCode == -7)
        openMenu((byte)0, defaultSelection[0]);
    else
    if(keyCode == -6)
    {
        if(optionIndex == 0)
            MainClass.resetStageTimes();
        else
            MainClass.resetTotalTime();
        MainClass.instance.saveSettings((byte)0);
    }
    else
    if(keyCode == -1 && optionIndex != 0)
        optionIndex--;
    else
    if(keyCode == -2 && optionIndex < 1)
        optionIndex++;
    frameCount = 0;
}

    /**
     * In menus the pressed box is painted synchronously first, then the key goes to the strip,
     * records or help by subState. Running, outside menus: stage intro and result screens advance,
     * any other screen but the intro pauses. While paused it resumes, and with the cursor on row 1
     * also queues pendingAction 1.
     */
    protected void onSoftKey(int keyCode) {
    if(screenState == 1) {
        repaint();
        serviceRepaints();
        if(subState == 1)
            activateMenuItem();
        else
        if(subState == 0)
            onRecordsKey(keyCode);
        else
            onHelpKey(keyCode);
    }
    else
    if(paused == 0 && (screenState == 3 || screenState == 9 || screenState == 10))
        pendingAction = 127;
    else
    if(paused == 0 && screenState != 7) {
        paused = -1;
        pauseCursor = 0;
    }
    else
    if(paused != 0) {
        paused = 0;
        if(pauseCursor != 0)
            pendingAction = 1;
    }
}

    /**
     * In menus it moves to the next item, wrapping to 0; coming back round to the default item
     * rebuilds the menu through openMenu. In play keypad 6 becomes lastKey.
     */
    protected void onRightKey(int keyCode) {
    if(screenState == 1) {
        menuTextX -= menuTextWidths[menuIndex];
        menuIndex++;
        if(menuIndex > menuItems[menuType].length - 1)
            menuIndex = 0;
        if(defaultSelection[menuType] == menuIndex)
            openMenu(menuType, defaultSelection[menuType]);
    }
    else
    if(screenState == 4)
        lastKey = (byte)keyCode;
}

    /**
     * Main menu: records, help, player-count menu, options menu, exit. Player-count menu: 1 or 2
     * players and changeScreen(127), which goes from the menu to the first stage intro, or back.
     * Options: items 0 and 1 flip vibration and sound between 0 and 1 with ~v & 1 and reopen in
     * place; any other item saves and returns, the only path here that saves the toggles.
     */
    private void activateMenuItem() {

    if(menuType == 0) {
        if(menuIndex == 0)
            openRecords();
        else
        if(menuIndex == 1)
            openHelp();
        else
        if(menuIndex == 2)
            openMenu((byte)2, defaultSelection[2]);
        else
        if(menuIndex == 3)
            openMenu((byte)1, defaultSelection[1]);
        else
        if(menuIndex == 4)
            MainClass.exitGame();
    }
    else
    if(menuType == 2) {
        if(menuIndex == 0) {
            playerCount = 1;
            changeScreen((byte)127);
        }
        else
        if(menuIndex == 1) {
            playerCount = 2;
            changeScreen((byte)127);
        }
        else
        if(menuIndex == 2)
            openMenu((byte)0, defaultSelection[0]);
    }
    else
    if(menuType == 1)
        if(menuIndex == 0) {
            MainClass.instance.vibration = (byte)(~MainClass.instance.vibration & 1);
            openMenu((byte)1, (byte)127);
        }
        else
        if(menuIndex == 1) {
            MainClass.instance.sound = (byte)(~MainClass.instance.sound & 1);
            openMenu((byte)1, (byte)127);
        }
        else {
            openMenu((byte)0, defaultSelection[0]);
            MainClass.instance.saveSettings((byte)0);
        }
}

    /**
     * menuIndex is a byte, so stepping left from 0 gives -1 and wraps to the last item; the strip
     * offset then adds the width of the newly selected item.
     */
    protected void onLeftKey(int keyCode) {
    if(screenState == 1) {
        menuIndex--;
        if(menuIndex < 0)
            menuIndex = (byte)(menuItems[menuType].length - 1);
        menuTextX += menuTextWidths[menuIndex];
        if(defaultSelection[menuType] == menuIndex)
            openMenu(menuType, defaultSelection[menuType]);
    } 
    else if(screenState == 4)
        lastKey = (byte)keyCode;
}

    /**
     * A pending action takes the whole tick: the screen changes, frameCount stays 0 for that
     * paint, and nothing else runs.
     */
    private void tick() {
        if(pendingAction != 0) {
            changeScreen(pendingAction);
            pendingAction = 0;
            return;
        }
        if(paused == 0)
            frameCount++;

        if(screenState == 7) {
            if(frameCount == 5)
                playSound(musicIntro);
            if(frameCount > 20) {
                // The intro moves on once the jingle has finished, but not before frame 21.
                if(musicIntro.getState() == Sound.SOUND_STOPPED)
                    changeScreen((byte)127);
            }
        } 
        else if(screenState == 2) {
            // Menu music starts on the first loading tick; one asset group loads per tick, and at
            // loadStep 0 the menu opens.
            if(frameCount == 1)
                playSound(musicMain);
            if(loadStep != 0) {
                loadAssetsStep();
            } 
            else {
                System.gc();
                changeScreen((byte)127);
            }
        }
        else if(screenState == 4 && paused == 0)
        {
            updatePlayStep();
        }
    }

    /**
     * Mirror of onDownKey: pages back, or moves the pause cursor to row 0.
     */
    protected void onUpKey() {
    if(screenState == 1) {
        if(subState == 2)
            onHelpKey(-1);
        else
        if(subState == 0)
            onRecordsKey(-1);
    }
    else
    if(paused != 0 && pauseCursor != 0)
        pauseCursor = 0;
}

    // Prepares the vertical strip of new columns at the right when scrolling right.
    private void prepareScrollRight() {
    sourceX = scrollDeltaX;
    offsetX = 0;
    int columnWidth = 8 - worldX % 8;
    // columnStripScreenX is the first tile boundary at or after the right edge of the kept image.
    // Example: worldX 13, delta 3 gives viewWidth 125 and columnWidth 3. columnStripScreenX is
    // 3 + 15 × 8 = 123, columnStripWidth is (128 - 123 + 7) / 8 = 1, and columnStripX is 136,
    // which is tile-aligned.
    columnStripScreenX = columnWidth + ((viewWidth - columnWidth) / 8) * 8;
    columnStripWidth = (128 - columnStripScreenX + 7) / 8;
    columnStripX = wrapAdd(worldX, columnStripScreenX);
}

    /**
     * Returns 0 to max: a value from 0 to 99 is divided by 101 / (max + 1) and clamped. Example:
     * max 2 divides by 33, giving 0 for 0 to 32, 1 for 33 to 65, 2 for 66 to 98 and 3 for 99,
     * clamped to 2. random is created in initGame, which must run first.
     */
    public static int randomUpTo(int max) 
    {
          int result = Math.abs(random.nextInt()) % 100 / (101 / (max + 1));
        if(result > max)
            result = max;
        return result;
    }

    /**
     * Busy-waits until 110 ms have passed since the last frame, runs one tick, paints with
     * serviceRepaints, and queues itself with callSerially, which runs it on the event thread in
     * turn with key events. The loop ends once MainClass.instance is null.
     */
    public void run() {
        for(; frameTimer - lastFrameTime < 110L; frameTimer = System.currentTimeMillis());
        lastFrameTime = frameTimer;
        tick();
        repaint();
        serviceRepaints();
        if(MainClass.instance != null)
            Display.getDisplay(MainClass.instance).callSerially(this);
    }

    // Draws the visible map: fully after a reset, otherwise by shifting the last frame and filling the new strips.
    private void drawWorld(Graphics graphics, DirectGraphics directGraphics) {
        worldX = scrollX;
        worldY = scrollY;
        // World x wraps into 0 to 2559; world y is used as it stands.
        if(worldX >= 2560L)
            worldX = (int)(worldX - 2560L);
        else if(worldX < 0)
            worldX = (int)(worldX + 2560L);
        if(fullRedraw) {
            // 17 × 8 = 136 and 13 × 8 = 104 pixels cover the 128 × 96 view plus a partly visible
            // tile on each axis; the result is then copied into frameBuffer for the next frame.
            drawTileGridH(worldX - worldX % 8, (worldY - worldY % 8) + 32, 17, 13, -worldX % 8, (-worldY % 8) + 32, directGraphics, graphics);
            directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
            fullRedraw = false;
        }
        else {
            // The kept part of the old frame shrinks by the scroll amount on each axis; the
            // prepare methods read these sizes, so they are set first.
            visibleHeight = 96 - Math.abs(scrollDeltaY);
            viewWidth = 128 - Math.abs(scrollDeltaX);
            if(scrollDeltaX <= 0) {
                prepareScrollLeft();
                if(scrollDeltaY <= 0) {
                    prepareScrollUp();
                    drawFrameBuffer(directGraphics);
                    // When both axes scroll, the column strip spans all 13 rows. The row strip
                    // skips the columnStripWidth columns the column strip already drew, so the
                    // corner is painted once.
                    drawTileGridV(columnStripX, rowStripY, columnStripWidth, 13, columnStripScreenX, rowStripViewY + 32, directGraphics, graphics);
                    drawTileGridH(columnStripX + columnStripWidth * 8, rowStripY, 17 - columnStripWidth, rowStripHeight, columnStripScreenX + columnStripWidth * 8, rowStripViewY + 32, directGraphics, graphics);
                    // Each path ends by copying the finished view back into frameBuffer, before
                    // drawGameScreen adds items and the racer.
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
                else if(scrollDeltaY > 0) {
                    prepareScrollDown();
                    drawFrameBuffer(directGraphics);
                    // Scrolling left and down, the column strip starts at the top tile row, since
                    // the new rows are at the bottom.
                    drawTileGridV(columnStripX, worldY - worldY % 8 + 32, columnStripWidth, 13, columnStripScreenX, -worldY % 8 + 32, directGraphics, graphics);
                    drawTileGridH(columnStripX + columnStripWidth * 8, rowStripY, 17 - columnStripWidth, rowStripHeight, columnStripScreenX + columnStripWidth * 8, rowStripViewY + 32, directGraphics, graphics);
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
                else {
                    // Horizontal movement only, or none: rows stay in place and only the left
                    // column strip is filled. With no movement it repaints the partly visible left
                    // column, or nothing when worldX is a multiple of 8.
                    sourceY = 0;
                    offsetY = 0;
                    drawFrameBuffer(directGraphics);
                    drawTileGridV(columnStripX, worldY - worldY % 8 + 32, columnStripWidth, 13, columnStripScreenX, -worldY % 8 + 32, directGraphics, graphics);
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
            }
            else if(scrollDeltaX > 0) {
                prepareScrollRight();
                if(scrollDeltaY < 0) {
                    prepareScrollUp();
                    drawFrameBuffer(directGraphics);
                    drawTileGridV(columnStripX, rowStripY, columnStripWidth, 13, columnStripScreenX, rowStripViewY + 32, directGraphics, graphics);
                    // Scrolling right, the row strip starts at the left tile edge and stops short
                    // of the column strip at the right.
                    drawTileGridH(worldX - worldX % 8, rowStripY, 17 - columnStripWidth, rowStripHeight, -worldX % 8, rowStripViewY + 32, directGraphics, graphics);
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
                else if(scrollDeltaY > 0) {
                    prepareScrollDown();
                    drawFrameBuffer(directGraphics);
                    drawTileGridV(columnStripX, worldY - worldY % 8 + 32, columnStripWidth, 13, columnStripScreenX, -worldY % 8 + 32, directGraphics, graphics);
                    drawTileGridH(worldX - worldX % 8, rowStripY, 17 - columnStripWidth, rowStripHeight, -worldX % 8, rowStripViewY + 32, directGraphics, graphics);
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
                else {
                    sourceY = 0;
                    offsetY = 0;
                    drawFrameBuffer(directGraphics);
                    drawTileGridV(columnStripX, worldY - worldY % 8 + 32, columnStripWidth, 13, columnStripScreenX, -worldY % 8 + 32, directGraphics, graphics);
                    directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
                }
            }
            else if(scrollDeltaY < 0) {
                prepareScrollUp();
                sourceX = 0;
                offsetX = 0;
                drawFrameBuffer(directGraphics);
                drawTileGridH(worldX - worldX % 8, rowStripY, 17, rowStripHeight, -worldX % 8, rowStripViewY + 32, directGraphics, graphics);
                directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
            }
            else if(scrollDeltaY > 0) {
                prepareScrollDown();
                sourceX = 0;
                offsetX = 0;
                drawFrameBuffer(directGraphics);
                drawTileGridH(worldX - worldX % 8, rowStripY, 17, rowStripHeight, -worldX % 8, rowStripViewY + 32, directGraphics, graphics);
                directGraphics.getPixels(frameBuffer, 0, 128, 0, 32, 128, 96, 4444);
            }
        }
    }

    /**
     * Sets up the current racer's run of the current level. Stage data comes first because the
     * start point index uses stageVariant. The view is placed and the scroll copied so the first
     * delta is 0, the clock set to 90000 with clockRunning 0, and the digits forced to redraw.
     */
    private void startStage() {
    loadStageData(levelIndex);
    fullRedraw = true;
    needsBackground = true;
    player.reset(stagePositions[levelIndex * 6 + stageVariant * 2], stagePositions[levelIndex * 6 + stageVariant * 2 + 1]);
    updateScroll();
    prevScrollX = scrollX;
    prevScrollY = scrollY;
    scrollDeltaX = 0;
    scrollDeltaY = 0;
    timeLeft[currentRacer] = 90000;
    prevTenthsDigit = -1;
    prevTensDigit = -1;
    prevSecondsDigit = -1;
    showArrows = false;
    clockRunning = 0;
    }

    // Fills rankScores with the times (first three) and the matching racer ids (last three), sorted.
    private void applyResult(byte playerIndex) {
    int index = 0;
    // playerIndex is a level index, or 5 for the totals. After the players, slot playerCount takes
    // the reference: referenceTimes for that level, or for totals the sum of referenceTimes up to
    // levelIndex.
    if(playerIndex != 5) {
        for(index = 0; index < playerCount; index++) {
            rankScores[index] = playerScores[index][levelIndex];
            rankScores[index + 3] = index;
        }

        rankScores[index] = referenceTimes[playerIndex];
    } else {
        for(index = 0; index < playerCount; index++) {
            rankScores[index] = totalTimes[index];
            rankScores[index + 3] = index;
        }

        rankScores[index] = 0;
        for(int i = 0; i < levelIndex + 1; i++)
            rankScores[index] += referenceTimes[i];

    }
    rankScores[index + 3] = 2;
    // Bubble sort over playerCount + 1 entries, swapping ids along with times; equal times keep
    // their order. Example with one player: times 50000 and 48000 with ids 0 and 2 become 48000
    // and 50000 with ids 2 and 0.
    for(int i = 0; i < playerCount; i++) {
        for(int j = 0; j < playerCount - i; j++)
            if(rankScores[j] > rankScores[j + 1]) {
                int temp = rankScores[j];
                rankScores[j] = rankScores[j + 1];
                rankScores[j + 1] = temp;
                temp = rankScores[j + 3];
                rankScores[j + 3] = rankScores[j + 3 + 1];
                rankScores[j + 3 + 1] = temp;
            }

    }

}

    /**
     * Sum of charWidths for each character code − 32; drawText uses it to align text.
     */
    private int measureText(String text) {
        byte[] bytes = text.getBytes();
        int length = text.length();
        int width = 0;
        for(int i = 0; i < length; i++)
            width += charWidths[bytes[i] - 32];

        return width;
    }

    // Subtracts from a horizontal map position, wrapping at the 2560 pixel map width.
    public static int wrapDelta(int a, int b) {
        // Wraps once only. Example: 5 − 8 gives −3, then 2557.
        int result = a - b;
        if(result < 0)
            result = (int)(result + 2560L);
        return result;
    }

    // Prepares the horizontal strip of new rows at the top when scrolling up.
    private void prepareScrollUp() {
        sourceY = 0;
        // sourceY stays 0 and the old image is drawn lower by the scroll amount, leaving the new
        // rows at the top.
        offsetY = -scrollDeltaY;
        // Example: worldY 21, scrollDeltaY -4 gives rowStripViewY -5 and rowStripHeight
        // (5 + 4 + 7) / 8 = 2. rowStripY is 48, so two tile rows from screen y 27 cover the 4 new
        // rows under the HUD.
        rowStripViewY = -worldY % 8;
        rowStripHeight = (-rowStripViewY - scrollDeltaY + 7) / 8;
        rowStripY = worldY + (rowStripViewY + 32);
    }

    /**
     * Set in the constructor; the popup spans x 10 to 118 and y 36 to 124.
     */
    int popupXs[];
    int popupYs[];
}
