package dakar;

/**
 * Texts, colours and sprite constants shared by GameCanvas, Racer and MainClass.
 */
public interface GameText {
    public static final String[] uiTexts = {"CONTINUE", "QUIT", "LOADING", "BACK", "RESET", "RECORDS", "HELP", "", "OUT OF TIME", "FINISH", "OK", "DONE"};

    public static final String[] gameTexts = {"RACER 1", "RACER 2", "PRO", "NEW RECORD", "NEW TOTAL RECORD", "OUT", "THE END", "PRESS A KEY", "FINAL", "OVERALL", " RESULTS", "STAGE ", " RESULTS", "RACER ", "GET READY", "TOTAL", "TIME", "REACHING THE END:", "WELL DONE!"};

    /**
     * Main menu, settings menu and race menu. The labels are joined into one strip, so each ends
     * with its own spacing.
     */
    public static final String[][] menuItems = {{"RECORDS  ", "HELP  ", "RACE  ", "SETTINGS  ", "EXIT  "}, {"VIBRATION ", "SOUND ", "BACK  "}, {"ONE RACER  ", "TWO RACERS  ", "BACK  "}};
    public static final String[] switchLabels = {"OFF  ", "ON  "};
    public static final byte[] defaultSelection = {2, 0, 0};

    /**
     * Entry 0 of a page is its title. Pages 2 to 8 tell of item kinds 0 to 6.
     */
    public static final String[][] helpPages = {
        {"CONTROLS", "4 6: STEER", "5: BRAKE", "SOFT KEY: PAUSE", "REACH THE END", "IN TIME."},
        {"THE TRACK", "ROUGH GROUND", "TIRES THE BIKE.", "ROCKS MAKE YOU", "FALL, RAMPS", "MAKE YOU JUMP."},
        {"ENGINE KIT", "COOLS THE", "ENGINE."},
        {"SHOCK KIT", "FIXES THE", "SUSPENSION."},
        {"REPAIR KIT", "MENDS CRASH", "DAMAGE."},
        {"ENGINE GUARD", "COOLS AND KEEPS", "IT COOL."},
        {"SHOCK GUARD", "KEEPS ROUGH", "GROUND HARMLESS"},
        {"CRASH GUARD", "KEEPS CRASHES", "HARMLESS."},
        {"TIME BONUS", "ADDS SECONDS", "TO THE CLOCK."}};

    /**
     * Advance of each font glyph, from character 32 (space) to 104 ('h').
     */
    public static final byte[] charWidths = {
        4, 3, 5, 7, 7, 7, 7, 3, 4, 4, 6, 6, 3, 5, 3, 6,
        6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 6, 6, 6, 6,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 7, 8, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 4, 6, 4, 6, 6,
        4, 6, 6, 6, 6, 6, 6, 6, 6};

    public static final int[] playerColors = {0xffee3624, 0xff0088ce, 0xffffffff};
    public static final int[] textColors = {0xffff7f00, 0xff00c0ff, 0xffffffff};

    /**
     * The reference rider's time for each stage, in playerScores units.
     */
    public static final int[] referenceTimes = {31500, 35000, 48500, 48700};

    /**
     * SpriteSheet formats: overlayFormat treats colour 0 as see-through.
     */
    public static final int spriteFormat = 0;
    public static final int overlayFormat = 1;

    /**
     * Palette numbers per frame, indexed by frame in the resource.
     */
    public static final byte[] imagePalette = new byte[42];
    public static final byte[] arrowPalette = new byte[16];
    public static final byte[] itemPalette = new byte[13];
    public static final byte[] barPalette = {0};
    public static final byte[] splashPalette = {0};
    public static final byte[] hudBackgroundPalette = {0};
    public static final byte[] fontPalette = new byte[73];
    public static final byte[] introPalette = new byte[3];

    /**
     * Imagenes.bin: riders 0..20, shadows 21..25, bar cover 26, dust 27..30, then digits 0..9 and
     * the blank digit.
     */
    public static final int[] imageSizes = {
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 88, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14, 8, 14};
    public static final int[] arrowSize = {32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    public static final int[] itemImageSize = {16, 16};
    public static final int[] barSize = {128, 8};
    public static final int[] rowSize = {128, 1};
    public static final int[] loadingBarSize = {60, 6};
    public static final int[] fontSize = {8, 10};
    /**
     * Intro images: the two title pictures, then the tile repeated 4 x 4 over the screen.
     */
    public static final int[] introSizes = {120, 36, 80, 30, 32, 32};
}
