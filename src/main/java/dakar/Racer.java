/*
 * Simulates and draws one racer that moves on a track of tiles which wraps around horizontally.
 * update() runs once per tick. It samples the tiles under the racer and resolves hazard reactions
 * and jumps. It then applies steering and acceleration, adds the 16.16 velocity to the position,
 * and runs the command stream in GameCanvas.lineData, which sets steering targets, checkpoints,
 * item spawns and cell changes. Three meters (charge, fly time, power) fill during play; each one
 * that fills lowers the speed cap, and a matching item pickup raises it again. paintSprite,
 * paintEffects and paintHud draw the racer, its effect sprites and the HUD badges, and paintHud
 * clears the one-shot badge states it reads.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Racer implements GameText {
  /**
   * Acceleration added per tick, indexed by speedPhase / 3; the later entries grow quickly, so a
   * racer that keeps accelerating gains more each tick.
   */
  public static final short[] speedSteps = new short[] { 8, 12, 18, 27, 42, 73, 128, 225, 393, 650 };
  /**
   * Acceleration phase, 0..27. The value 0 means not yet seeded: applyDrag seeds it from the
   * current speed and sets it back to 0 whenever the racer brakes.
   */
  private byte speedPhase;
  /**
   * Four item slots. In [0], bit 0x8000 is set while the slot is active, 0x4000 marks an item read
   * from the low nibble of its itemLayout byte, and the low four bits hold the item kind. [1] and
   * [2] hold its world x and y. The array is static, so all Racer instances share it.
   */
  public static short[][] hitSlots = new short[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
  /**
   * Entries 0..3 hold the rendered image for the hitSlots entry of the same index; entry 4 is
   * scratch space for paintBadge.
   */
  public static Image[] frames = new Image[5];
  /**
   * Set to 1 or 2 from the tile majority in checkJump and cleared again before that method
   * returns; reset and the checkpoint respawn also clear it.
   */
  public short pendingKind;
  /**
   * Written by applyDrag each tick and added to charge by tickTimers. It is 0 while braking or
   * blocked, speedPhase / 3 while accelerating, and 1 at the speed cap.
   */
  private byte moveState;
  /**
   * Ticks left on the bonus effect; bonusState is 1 on pickup and 2 when the timer runs out, for
   * paintHud.
   */
  public short bonusTimer;
  public byte bonusState;
  /**
   * Ticks left on the boost effect; boostState follows the same 1 on pickup, 2 on expiry pattern.
   */
  public short boostTimer;
  public byte boostState;
  /**
   * Shield effect state and timer, with the same 1 on pickup, 2 on expiry pattern as boost and
   * bonus.
   */
  public byte shieldState;
  public short shieldTimer;
  /**
   * Ticks left in a moveMode 2 reaction; chooseHeading sets it to 3.
   */
  private byte stunTimer;
  /**
   * Ticks left after a moveMode 1 reaction stops. At 0 the racer is released and, unless ended,
   * put back at the checkpoint.
   */
  private byte hitTimer;
  /**
   * Each step of a moveMode 1 reaction takes stepLimit ticks. stepCount counts steps up to
   * stepTarget, and stepTick counts ticks within the current step.
   */
  private byte stepLimit;
  private byte stepCount;
  private byte stepTick;
  /**
   * Per-heading x,y pairs for 32 headings, added to the position to get the sprite's draw point,
   * which is also the point whose tiles updateTiles samples.
   */
  public static final byte[] offsets = new byte[] { -5, -11, -5, -11, -6, -12, -6, -12, -8, -12, -9, -12, -9, -12, -10, -11, -10, -11, -12, -10, -12, -7, -12, -6, -12, -4, -12,
      -4, -12, -3, -11, -3, -10, -3, -9, -3, -8, -3, -8, -3, -8, -3, -7, -3, -7, -3, -6, -2, -5, -3, -4, -3, -3, -3, -3, -4, -3, -4, -3, -6, -3, -7, -3, -10 };
  /**
   * Per-heading x,y pairs that shift the under-layer image (hudSprites image animTable[h][0] + 21)
   * relative to the sprite point.
   */
  public static final byte[] drawOffsets = new byte[] { 1, 3, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, -1, 3, 1, 0, 0, 0, 0, -1, 0, -2, 0, -1, 0, -1, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0,
      0, 1, -1, 0, 0, 0, -1, 0, -1, 1, 0, 0, 0, -1, 0, -1, 1, -2, 0, -1, 0, 0, 0, 0 };
  /**
   * Origin of the current track cell. x is a multiple of 512, which 0xb00 moves keep within
   * 512..3071; y is a multiple of 256. Coordinates in lineData are relative to this origin.
   */
  private short cellBaseX;
  private short cellBaseY;
  /**
   * Screen-space anchor that the paint methods add offsets to.
   */
  public short screenX;
  public short screenY;
  // position in 16.16 fixed point
  public int posX;
  public int posY;
  /**
   * Checkpoint position in world pixels, taken from the last 0x800 command.
   */
  private short savedX;
  private short savedY;
  /**
   * stageLayout entry of the current cell. It selects both the tile zone and the start of the
   * cell's command stream in lineOffsetData.
   */
  private short cellIndex;
  /**
   * Turn amount gathered by steerCw since its last lean step; ccwTurnCount plays the same role for
   * steerCcw.
   */
  private byte cwTurnCount;
  /**
   * Side of a hazard reaction: 1 when targetHeading is 16 or more steps forward of facing, else 2.
   * It selects the row used in turnTable, stunImages and spriteIndex.
   */
  private byte turnSide;
  /**
   * Steering state: 0 idle, 1 a key is steering, 2 heading is stepping back to facing.
   */
  public byte actionState;
  /**
   * Direction of travel, 0..31, which drives velocity through cosSinTable; heading is the drawn
   * value and can lead it.
   */
  private byte facing;
  private byte targetHeading;
  /**
   * Facing restored by the checkpoint respawn.
   */
  private byte checkpointHeading;
  /**
   * Mode 0 uses the even directionTable column, forward distances and key 54; mode 1 uses the odd
   * column, backward distances and key 52.
   */
  private byte trackMode;
  /**
   * Direction that autoSteer eases facing back to when no key is held outside path mode.
   */
  private byte lastHeading;
  /**
   * Tick counter for moveMode 1 reactions and jumps. Its value indexes jitterTable, and its
   * multiples of 8 gate effect sprites, pickups, flyTimer and vibration.
   */
  private byte moveTick;
  /**
   * Index in tiles where findNextTile resumes its scan.
   */
  private byte candidateIndex;
  /**
   * The four tile types sampled by updateTiles: [0] at the grid point, [1] one tile right, [2] one
   * tile down, [3] down and right.
   */
  public static byte[] tiles = new byte[4];
  /**
   * cellType of the last reaction; while moving, a hazard of this type does not start another one.
   */
  private byte lastCellType;
  /**
   * Highest-ranked tile type under the racer by tileRank; chooseHeading may switch it to another
   * hazard tile found in tiles.
   */
  private byte cellType;
  /**
   * Three squared-distance limits per distanceClass for checkAhead. 256 * 9 is 48 squared, so the
   * class 0 bands end at 48, 64 and 80 pixels.
   */
  public static final int[] distanceThresholds = new int[] { 256 * 9, 256 * 16, 256 * 25, 256 * 25, 256 * 36, 256 * 49, 256 * 121, 256 * 144, 256 * 169 };
  public boolean jumpPause;
  /**
   * Bits 3..7 of the last 0xb00 word; reset starts it at 25.
   */
  private byte lastAngleIndex;
  /**
   * Drawn direction. During a reaction it instead holds a hudSprites image index taken from
   * turnTable or stunImages.
   */
  public byte heading;
  /**
   * Number of steps that heading leads facing while steering.
   */
  private byte pathCount;
  /**
   * Per drawHeading: [0] plus 21 is the under-layer image index, and [1] is the manipulation
   * passed to DirectGraphics.drawImage.
   */
  public static final short[][] animTable = new short[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 8192 }, { 2, 8192 }, { 1, 8192 }, { 0, 8192 }, { 1, 270 },
      { 2, 270 }, { 3, 270 }, { 4, 270 }, { 3, 16654 }, { 2, 16654 }, { 1, 16654 }, { 0, 24576 }, { 1, 24576 }, { 2, 24576 }, { 3, 24576 }, { 4, 16384 }, { 3, 16384 },
      { 2, 16384 }, { 1, 16384 }, { 0, 16384 }, { 1, 90 }, { 2, 90 }, { 3, 90 }, { 4, 90 }, { 3, 16474 }, { 2, 16474 }, { 1, 16474 } };
  /**
   * Per heading: [0] is the top image index, which collectSlots also uses to index offsets; [1] is
   * that image's manipulation value.
   */
  public static final short[][] frameTable = new short[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 3, 8192 }, { 2, 8192 }, { 1, 8192 }, { 0, 8192 }, { 16, 8192 },
      { 15, 8192 }, { 14, 8192 }, { 13, 8192 }, { 12, 8192 }, { 11, 8192 }, { 10, 8192 }, { 9, 8192 }, { 8, 8192 }, { 7, 8192 }, { 6, 8192 }, { 5, 0 }, { 6, 0 }, { 7, 0 }, { 8, 0 },
      { 9, 0 }, { 10, 0 }, { 11, 0 }, { 12, 0 }, { 13, 0 }, { 14, 0 }, { 15, 0 }, { 16, 0 } };
  /**
   * Braking decrements used by applyDrag; the index grows each tick the braking lasts.
   */
  public static final short[] dragSteps = new short[] { 128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400 };
  private byte dragStep;
  /**
   * Set by checkAhead when facing is more than two steps off the path. On the next tick it blocks
   * acceleration and triggers applyPenalty.
   */
  private boolean slowDown;
  /**
   * Meter filled by moveState up to 650; when it fills, the speed cap is lowered.
   */
  public int charge;
  public byte chargeState;
  /**
   * Key that started steering: 1 for key 54, 2 for key 52.
   */
  private byte inputMode;
  /**
   * Direction pairs indexed by checkAhead's angleIdx, which is a quadrant base of 0, 18, 36 or 54
   * plus 2 per slope threshold passed. The even entry serves trackMode 0 and the odd entry
   * trackMode 1.
   */
  public static final byte[] directionTable = new byte[] { 16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7,
      24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24 };
  /**
   * Set by 0x400 and cleared by 0x200, 0x300 and 0xd00. While set, the track key yields moveResult
   * 10, and either key restarts steering from handleInput state 2.
   */
  private byte pathFlag;
  /**
   * Set to 1 by a 0xd00 fork command and cleared by 0x200 and 0x300.
   */
  private byte turnPending;
  /**
   * Lets followPath try the next trigger pair when the current one fails; set by 0x400 and cleared
   * once a trigger passes.
   */
  private boolean lookAhead;
  private byte ccwTurnCount;
  /**
   * Speed caps by level. 17408, the first cap, is also the divisor in applyDrag's phase seed and
   * in chooseHeading's power gain.
   */
  public static final short[] speedLimits = new short[] { 17408, 14506, 13056, 11605 };
  /**
   * Direction last used for drawing. collectSlots and paintEffects read it, so they see the value
   * from the latest paint or jump.
   */
  public byte drawHeading;
  /**
   * Turn rate that checkAhead chooses in path mode; update copies it into turnStep on the next
   * tick.
   */
  private byte moveResult;
  /**
   * First short of a trigger pair: bits 15..14 pick the axis and the low 14 bits hold the signed
   * bound.
   */
  private short pathFlags;
  /**
   * Current command word: bit 15 gives the trigger direction, bits 14..13 chain commands, bits
   * 12..8 hold the opcode and the low byte its argument.
   */
  private short pathWord;
  /**
   * Column (0..4) and row offset (row * 5) of the current cell in stageLayout and itemLayout.
   */
  private short cellX;
  private short cellRow;
  /**
   * Scalar speed. recalcVelocity builds velocity from it, and computeSpeed re-derives it from
   * velocity each tick.
   */
  public short speed;
  /**
   * Offsets of the eight neighbour cells as x,y pairs, chosen by the low three bits of a 0xb00
   * word. Each x step is one 512-wide cell and each y step one 256-high cell.
   */
  private final short[] neighborOffsets;
  /**
   * Four effect sprites. [0] holds 0x8000 while alive plus a frame counter, [1] and [2] the world
   * position, and [3] and [4] the drift per tick.
   */
  private short[][] effects = new short[][] { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
  /**
   * pathIndex just past the last 0x800 command, restored by the respawn.
   */
  private short savedPath;
  /**
   * Per-heading anchors for the second effect sprite of each pair; anchorsA serves the first.
   */
  public static final byte[] anchorsB = new byte[] { 14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13,
      4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 15, 8, 14, 7 };
  public static final byte[] anchorsA = new byte[] { 9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12,
      11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 12, 3, 10, 3 };
  /**
   * Read position in GameCanvas.lineData. It is static, so all instances share it.
   */
  public static short pathIndex;
  /**
   * Animation frame 0..3 of a moveMode 1 reaction, passed to setHeadingFor.
   */
  private byte frame;
  /**
   * Meter raised by hazard reactions; tickTimers clamps it to 250.
   */
  public int power;
  public byte powerState;
  /**
   * Lift used for the top image in the previous paint; it alternates while flyTimer is full.
   */
  private byte flicker;
  /**
   * Set by the 0x700 command. After that, followPath does nothing, braking takes 2200 a tick,
   * autoSteer ignores keys, effect sprites are cleared and no respawn follows a reaction.
   */
  public boolean ended;
  /**
   * Priority of tile types 0..21 when updateTiles picks cellType: hazards rank 10, jump tiles 19
   * and 20 rank 3, type 1 ranks 2 and type 2 ranks 1.
   */
  public static final byte[] tileRank = new byte[] { 0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 3, 10 };
  /**
   * Ticks spent on tile type 2, counting up to 40.
   */
  public int flyTimer;
  public byte flyState;
  /**
   * Selects the distanceThresholds triple; it comes from the low two bits of a 0x300 or 0xd00
   * word.
   */
  private byte distanceClass;
  /**
   * Current cap, speedLimits[level].
   */
  private short speedLimit;
  /**
   * True during the second phase of a jump, which starts when speed is still above 8704.
   */
  public boolean landed;
  /**
   * 0 free steering, 1 chasing the target point from 0x300 or 0xd00, 2 heading for desiredHeading
   * after a 0x200 arrives in mode 1.
   */
  private byte pathMode;
  /**
   * Speed lost per tick while jumping.
   */
  private short jumpSpeed;
  public boolean jumping;
  /**
   * Rows of three, one per levelForSpeed result: ticks per reaction step, step count, and the
   * divisor of speed that gives the slowdown per tick.
   */
  public static final byte[] zoneTable = new byte[] { 2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30 };
  /**
   * Ascending limits on the slope dy * 256 / dx; each one passed adds 2 to angleIdx.
   */
  public static final short[] slopeThresholds = new short[] { 25, 78, 137, 210, 312, 479, 844, 2599, 0x7fff };
  /**
   * Per arcIndex: an image and manipulation pair for turnSide 1, then one for turnSide 2, used by
   * moveMode 2 reactions.
   */
  public static final short[][] stunImages = new short[][] { { 19, 90, 19, 16384 }, { 17, 90, 17, 8282 }, { 19, 180, 19, 8282 }, { 17, 180, 17, 8192 }, { 19, 270, 19, 8192 },
      { 17, 270, 17, 8462 }, { 19, 0, 19, 16474 }, { 17, 0, 17, 16384 } };
  /**
   * Reaction directions for hazard tile types 3..18. dirOffsetsA is used when facing is below 4 or
   * at least 21.
   */
  public static final byte[] dirOffsetsB = new byte[] { 15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11 };
  public static final byte[] dirOffsetsA = new byte[] { 15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11 };
  /**
   * Jump jitter once landed, indexed by moveTick 0..3.
   */
  public static final byte[] jitterTableB = new byte[] { 0, 2, 3, 2 };
  /**
   * Four rows of eight offsets, with amplitude shrinking row by row. levelForSpeed starts moveTick
   * at row 0 for the highest speeds.
   */
  public static final byte[] jitterTable = new byte[] { 0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1 };
  /**
   * Row arcIndex * 2 serves turnSide 1 and row arcIndex * 2 + 1 serves turnSide 2. Each row holds
   * four image and manipulation pairs, one for each frame 0..3.
   */
  public static final short[][] turnTable = new short[][] { { 19, 180, 20, 180, 20, 8282, 19, 8282 }, { 19, 16474, 20, 16474, 20, 0, 19, 0 }, { 17, 16384, 18, 16384, 18, 0, 17, 0 },
      { 17, 180, 18, 180, 18, 8192, 17, 8192 }, { 19, 270, 20, 270, 20, 8192, 19, 8192 }, { 19, 16384, 20, 16384, 20, 90, 19, 90 }, { 17, 270, 18, 270, 18, 8462, 17, 8462 },
      { 17, 8282, 18, 8282, 18, 90, 17, 90 }, { 19, 0, 20, 0, 20, 16474, 19, 16474 }, { 19, 8282, 20, 8282, 20, 180, 19, 180 }, { 17, 0, 18, 0, 18, 16384, 17, 16384 },
      { 17, 8192, 18, 8192, 18, 180, 17, 180 }, { 19, 90, 20, 90, 20, 16384, 19, 16384 }, { 19, 8192, 20, 8192, 20, 270, 19, 270 }, { 17, 90, 18, 90, 18, 8282, 17, 8282 },
      { 17, 8462, 18, 8462, 18, 270, 17, 270 } };
  /**
   * Heading from the last 0x200 command; a jump also sets facing to it.
   */
  private byte desiredHeading;
  /**
   * Ticks a jump pause lasts.
   */
  private byte cooldown;
  private byte stepTarget;
  /**
   * Index into speedLimits; a higher index means a lower cap.
   */
  public byte level;
  /**
   * Velocity in 16.16 fixed point, added to posX and posY each tick.
   */
  private int velX;
  private int velY;
  /**
   * Speed removed per tick during a moveMode 1 reaction.
   */
  private short stepDelta;
  /**
   * Angle units per steering call: 6 outside path mode, else moveResult.
   */
  private byte turnStep;
  /**
   * Whole-pixel velocity captured before this tick's speed changes; spawnEffects reads it.
   */
  private short intVelX;
  private short intVelY;
  /**
   * Steering angle 0..319, ten units per heading step.
   */
  public short angle;
  /**
   * Angle saved by reset and by the checkpoint respawn.
   */
  public short lastAngle;
  /**
   * 0 none, 1 a reaction that ends in a respawn, 2 a short reaction.
   */
  public byte moveMode;
  /**
   * Sector 0..7 of the reaction direction, four headings per sector.
   */
  private byte arcIndex;
  /**
   * Manipulation value for the top image while moving.
   */
  private short riderManipulation;
  /**
   * Drawn direction during moveMode 1, indexed by arcIndex * 2 + (turnSide - 1).
   */
  public static final byte[] spriteIndex = new byte[] { 8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20 };
  /**
   * Steering target in rotated coordinates: targetX is compared with x + y, targetY with y - x.
   */
  private short targetX;
  /**
   * True while a hazard reaction runs.
   */
  public boolean moving;
  /**
   * Set when another hazard hits during a moveMode 1 reaction. turnSide then stays as it was and
   * the animation continues from the current frame.
   */
  private boolean turning;
  private short targetY;

  public Racer() {
    neighborOffsets = new short[] { -256 * 2, 256, -256 * 2, 0, -256 * 2, -256, 0, -256, 256 * 2, -256, 256 * 2, 0, 256 * 2, 256, 0, 256, };
  }

  /**
   * Chooses one of three cases. Braking applies when no reaction runs and key 53 is held at speed
   * 5120 or more, or the race has ended, or a jump runs, or speed is above the cap. Acceleration
   * applies below the cap with no slowDown, reaction or jump. Otherwise speed is left alone.
   * Example from rest: the phase seeds to 15, so the steps go 73, 128, 225, 393, then 650 each
   * tick.
   */
  private void applyDrag() {
    moveState = 0;
    if (moving == false && ((GameCanvas.lastKey == 53 && speed >= 5120) || ended == true || jumping == true || speed > speedLimit)) {
      speedPhase = 0;
      // Ending brakes to a stop at 0. A jump loses jumpSpeed per tick. Otherwise the decrement
      // grows each tick along dragSteps, with a floor of 5120.
      if (ended == true) {
        speed -= 2200;
        if (speed <= 0)
          speed = 0;
      } else if (jumping == true) {
        speed -= jumpSpeed;
      } else {
        speed -= dragSteps[dragStep];
        dragStep++;
        if (dragStep > 9)
          dragStep = 9;
        if (speed < 5120)
          speed = 5120;
      }
      recalcVelocity();
    } else if (slowDown == false && moving == false && jumping == false) {
      dragStep = 0;
      if (speed < speedLimit) {
        if (speedPhase == 0)
          speedPhase = (byte) ((5 - speed * 5 / 17408) * 3);
        short step = speedSteps[speedPhase / 3];
        // Steering (state 1) and easing back (state 2) cut the step to 80% and 90%; state 1 also
        // advances the phase by 2 instead of 3.
        if (actionState == 1) {
          step = (short) (step * 8 / 10);
          speedPhase += 2;
        } else if (actionState == 2) {
          step = (short) (step * 9 / 10);
          speedPhase += 3;
        } else {
          speedPhase += 3;
        }
        speed += step;
        if (speed > speedLimit)
          speed = speedLimit;
        if (speedPhase > 27)
          speedPhase = 27;
        recalcVelocity();
        // Reported to tickTimers, so charge fills faster the longer acceleration has run.
        moveState = (byte) (speedPhase / 3);
      } else
        moveState = 1;
    } else {
      moveState = 0;
    }
  }

  /**
   * Emits a pair of effect sprites each tick while moving on tile type 0 or 2, but only on every
   * eighth moveTick while jumping or in moveMode 1. Each of the two passes takes the first free
   * slot, so a pass emits nothing when all four are busy. A sprite starts at the sprite point plus
   * its anchor minus 4, pushed ahead by two thirds of the whole-pixel velocity, and it drifts by
   * that same amount each tick.
   */
  private void spawnEffects() {
    if (speed > 0) {
      if (cellType == 0 || cellType == 2) {
        if (jumping != true || moveTick % 8 == 0) {
          if (moveMode != 1 || moveTick % 8 == 0) {
            for (int pass = 0; pass < 2; pass++) {
              for (int slot = 0; slot < 4; slot++) {
                if ((effects[slot][0] & 0x8000) == 0) {
                  // Random start frame, 0x8000 or 0x8002. updateEffects runs before this in
                  // update, so the sprite paints as image 27 or 29, then 28 or 30, and is cleared
                  // on the tick after.
                  effects[slot][0] = (short) ((GameCanvas.randomUpTo(1) == 0 ? 0x8000 : 0x8002));
                  if (pass == 0) {
                    effects[slot][1] = (short) ((posX >> 16) + offsets[heading * 2] + anchorsA[heading * 2] - 4);
                    effects[slot][2] = (short) ((posY >> 16) + offsets[heading * 2 + 1] + anchorsA[heading * 2 + 1] - 4);
                  } else {
                    effects[slot][1] = (short) ((posX >> 16) + offsets[heading * 2] + anchorsB[heading * 2] - 4);
                    effects[slot][2] = (short) ((posY >> 16) + offsets[heading * 2 + 1] + anchorsB[heading * 2 + 1] - 4);
                  }
                  effects[slot][3] = (short) (intVelX * 2 / 3);
                  effects[slot][4] = (short) (intVelY * 2 / 3);
                  effects[slot][1] = (short) (effects[slot][1] + (short) (intVelX * 2 / 3));
                  effects[slot][2] = (short) (effects[slot][2] + (short) (intVelY * 2 / 3));
                  break;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Moves index forward around the 32 headings, steps times; 30 plus 3 gives 1.
   */
  private byte stepForward(byte index, byte steps) {
    for (int i = 0; i < steps; i++) {
      index++;
      if (index >= 32)
        index = 0;
    }
    return index;
  }

  /**
   * Wraps only once, so delta must stay below 320; for example 315 plus 9 gives 4.
   */
  private void advanceAngle(short delta) {
    angle += delta;
    if (angle >= 320)
      angle -= 320;
  }

  /* path logic */

  public void followPath() {
    // Runs once per tick after the move; nothing runs after the finish. The trigger pair at
    // pathIndex must pass pathClear for the current position. If it fails and a 0x400 command
    // armed lookAhead, the following pair is tried and taken instead. Once a trigger passes,
    // commands run until one ends the step, and the next call starts at the new pathIndex.
    if (ended == true)
      return;
    // Rotated coordinates: sum is x + y and diff is y - x, matching the two diagonal trigger axes
    // and the steering target.
    short px = (short) (posX >> 16);
    short py = (short) (posY >> 16);
    short sum = (short) (py + px);
    short diff = (short) (py - px);
    // pathWord must be loaded before pathClear: shortOfTarget reads the direction bit 0x8000 from
    // pathWord, not from pathFlags.
    pathFlags = GameCanvas.lineData[pathIndex];
    pathWord = GameCanvas.lineData[pathIndex + 1];
    if (pathClear(px, py, sum, diff) == false) {
      if (lookAhead == true) {
        pathFlags = GameCanvas.lineData[pathIndex + 2];
        pathWord = GameCanvas.lineData[pathIndex + 3];
        if (pathClear(px, py, sum, diff) == true) {
          pathIndex += 2;
        } else {
          return;
        }
      } else {
        return;
      }
    }
    boolean done = false;
    lookAhead = false;
    // run the path commands until one ends the step
    while (done == false) {
      pathWord = GameCanvas.lineData[pathIndex + 1];
      short flags = (short) (pathWord & 0x1F00);
      // A word whose bits 14..13 equal 0x4000 ends the step: it skips two shorts and runs no
      // opcode.
      if ((pathWord & 0x6000) == 0x4000) {
        pathIndex += 2;
        done = true;
        break;
      } else if (flags == 0x200) {
        turnPending = 0;
        pathFlag = 0;
        desiredHeading = (byte) (pathWord & 0xFF);
        if (pathMode == 1)
          pathMode = 2;
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0x300) {
        turnPending = 0;
        pathFlag = 0;
        pathMode = 1;
        distanceClass = (byte) (pathWord & 3);
        byte track = (byte) (pathWord & 0x80);
        if (track == 0)
          trackMode = 0;
        else
          trackMode = 1;
        targetX = (short) (GameCanvas.lineData[pathIndex + 2] + (cellBaseY + cellBaseX));
        targetY = (short) (GameCanvas.lineData[pathIndex + 3] + (cellBaseY - cellBaseX));
        done = advancePath(pathWord, (short) 4);
        continue;
      } else if (flags == 0xd00) {
        pathMode = 1;
        turnPending = 1;
        distanceClass = (byte) (pathWord & 3);
        if (GameCanvas.lastKey == 54) {
          trackMode = 1;
          targetX = (short) (GameCanvas.lineData[pathIndex + 4] + (cellBaseY + cellBaseX));
          targetY = (short) (GameCanvas.lineData[pathIndex + 5] + (cellBaseY - cellBaseX));
        } else {
          trackMode = 0;
          targetX = (short) (GameCanvas.lineData[pathIndex + 2] + (cellBaseY + cellBaseX));
          targetY = (short) (GameCanvas.lineData[pathIndex + 3] + (cellBaseY - cellBaseX));
        }
        done = advancePath(pathWord, (short) 6);
        continue;
      } else if (flags == 0x700) {
        ended = true;
        GameCanvas.frameCount = 0;
        GameCanvas.clockRunning = 0;
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0x600) {
        GameCanvas.clockRunning = 1;
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0x900) {
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0) {
        GameCanvas.showArrows = true;
        GameCanvas.signIndex = (byte) (pathWord & 0xFF);
        GameCanvas.arrowSprites.loadFrame((byte) GameCanvas.signFrames[GameCanvas.signIndex][0], (byte) 1);
        GameCanvas.arrowSprites.renderFrame((byte) 0, (byte) 1, null, null);
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0x100) {
        GameCanvas.showArrows = false;
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0x800) {
        checkpointHeading = (byte) (pathWord & 0x1F);
        savedX = (short) (GameCanvas.lineData[pathIndex + 2] + cellBaseX);
        savedY = (short) (GameCanvas.lineData[pathIndex + 3] + cellBaseY);
        done = advancePath(pathWord, (short) 4);
        savedPath = pathIndex;
        continue;
      } else if (flags == 0x500) {
        short cell = (short) GameCanvas.itemLayout[cellRow + cellX];
        short slot;
        if ((pathWord & 255) == 0)
          slot = (short) ((cell & 240) >> 4 | 0x8000);
        else
          slot = (short) (cell & 15 | 0xC000);
        if ((slot & 15) != 15) {
          for (int slotSearch = 0; slotSearch < 4; slotSearch++) {
            if ((hitSlots[slotSearch][0] & 0x8000) == 0) {
              hitSlots[slotSearch][0] = slot;
              hitSlots[slotSearch][1] = (short) (GameCanvas.lineData[pathIndex + 2] + cellBaseX);
              hitSlots[slotSearch][2] = (short) (GameCanvas.lineData[pathIndex + 3] + cellBaseY);
              // The item image frame is the kind plus 4; masking with 0x3FFF leaves only the kind.
              GameCanvas.itemSprites.loadFrame((byte) ((slot & 0x3FFF) + 4), (byte) 1);
              GameCanvas.itemSprites.renderFrame((byte) 0, (byte) 1, frames[slotSearch], null);
              break;
            }
          }
        }
        done = advancePath(pathWord, (short) 4);
        continue;
      } else if (flags == 0x400) {
        lookAhead = true;
        pathFlag = 1;
        done = advancePath(pathWord, (short) 2);
        continue;
      } else if (flags == 0xA00) {
        done = advancePath(pathWord, (short) (byte) ((pathWord & 255) + 2));
        continue;
      } else if (flags == 0xb00) {
        // move to the neighbouring cell, wrapping around horizontally
        short newCellX = (short) (cellBaseX + neighborOffsets[(pathWord & 7) * 2]);
        // The world is five cells wide. Crossing an end shifts the scroll, position, active items
        // and target by 2560; the target moves by -2560 in x + y and +2560 in y - x. Example:
        // origin 2560 moving right gives 3072, which becomes 512.
        if (newCellX >= 512 * 6) {
          newCellX -= 512 * 5;
          GameCanvas.scrollX -= 512 * 5;
          posX -= 512 * 5 << 16;
          GameCanvas.prevScrollX -= 512 * 5;
          targetX -= 512 * 5;
          targetY += 512 * 5;
          for (int i = 0; i < 4; i++)
            if ((hitSlots[i][0] & 0x8000) != 0)
              hitSlots[i][1] -= 512 * 5;
        } else if (newCellX < 512) {
          newCellX += 512 * 5;
          GameCanvas.scrollX += 512 * 5;
          posX += 512 * 5 << 16;
          GameCanvas.prevScrollX += 512 * 5;
          targetX += 512 * 5;
          targetY -= 512 * 5;
          for (int i = 0; i < 4; i++)
            if ((hitSlots[i][0] & 0x8000) != 0)
              hitSlots[i][1] += 512 * 5;
        }
        // setCell changes cellIndex, so reading continues from the start of the new cell's command
        // stream and the step ends here.
        setCell(newCellX, (short) (cellBaseY + neighborOffsets[(pathWord & 7) * 2 + 1]));
        // Bits 3..7 are remembered so a later 0xc00 command can skip a block: when its low five
        // bits match, it jumps lineData[pathIndex+2]+3 shorts.
        lastAngleIndex = (byte) ((pathWord & 248) >> 3);
        pathIndex = GameCanvas.lineOffsetData[cellIndex];
        done = true;
        continue;
      } else if (flags == 0xc00) {
        if ((pathWord & 31) == lastAngleIndex) {
          pathIndex += GameCanvas.lineData[pathIndex + 2] + 3;
          done = true;
          continue;
        } else {
          done = advancePath(pathWord, (short) 3);
          continue;
        }
      }
    }
  }

  /**
   * Rebuilds speed from velocity by inverting recalcVelocity along the larger velocity component:
   * speed = |vel| * 1024 / |table value|. When that table value is 0, a shift is used instead of
   * dividing by it.
   */
  private void computeSpeed() {
    int absVelX = Math.abs(velX);
    int absVelY = Math.abs(velY);
    if (absVelX > absVelY) {
      int magnitude = Math.abs(GameCanvas.cosSinTable[facing * 2]);
      if (magnitude != 0)
        speed = (short) (absVelX * 1024 / magnitude);
      else
        speed = (short) (absVelX * 1024 >> 16);
    } else {
      int magnitude = Math.abs(GameCanvas.cosSinTable[facing * 2 + 1]);
      if (magnitude != 0)
        speed = (short) (absVelY * 1024 / magnitude);
      else
        speed = (short) (absVelY * 1024 >> 16);
    }
  }

  /**
   * Runs the active reaction. moveMode 2 only waits out stunTimer. A moveMode 1 reaction slows by
   * stepDelta each tick and steps its animation every stepLimit ticks, with stepLimit growing
   * every eight steps. After stepTarget steps or at speed 0 it stops, and hitTimer waits 7 ticks.
   * The racer is then moved back to the checkpoint's position, heading and path index unless the
   * race has ended.
   */
  private void updateMovement() {
    if (moving == true) {
      if (moveMode == 2) {
        stunTimer--;
        if (stunTimer == 0) {
          moving = false;
          moveMode = 0;
          heading = facing;
        }
      } else {
        if (hitTimer == 0) {
          speed -= stepDelta;
          if (speed < 0)
            speed = 0;
          recalcVelocity();
          stepTick++;
          if (stepTick == stepLimit) {
            stepTick = 0;
            stepCount++;
            moveTick++;
            if (stepCount % 8 == 0)
              stepLimit++;
            frame++;
            if (frame == 4)
              frame = 0;
            setHeadingFor(frame);
            if (stepCount == stepTarget || speed == 0) {
              hitTimer = 7;
              speed = 0;
              recalcVelocity();
            }
          }
        } else {
          hitTimer--;
          if (hitTimer == 0) {
            moving = false;
            if (ended == false) {
              lastHeading = checkpointHeading;
              facing = checkpointHeading;
              angle = (short) (facing * 10);
              lastAngle = angle;
              drawHeading = checkpointHeading;
              heading = checkpointHeading;
              moveMode = 0;
              turning = false;
              pathMode = 0;
              GameCanvas.showArrows = false;
              pathIndex = savedPath;
              posX = savedX << 16;
              posY = savedY << 16;
              setCell(savedX, savedY);
              pendingKind = 0;
              // Re-samples tiles at the restored position, so chooseHeading later in this tick
              // does not act on the tiles at the old spot.
              updateTiles();
              GameCanvas.fullRedraw = true;
            }
          }
        }
      }
    }
  }

  /**
   * Starts a hazard reaction when cellType is 3..18 or 21; canTurnTo supplies the target
   * direction. The folded angle to the target picks the mode. 4..11 steps, or type 21, give
   * moveMode 1. 1..3 or 12..15 steps give moveMode 2, or moveMode 1 if a moveMode 1 reaction is
   * already running. 8 steps or more also reverse the target. Each hazard tile under the racer is
   * tried in turn through findNextTile until canTurnTo accepts one.
   */
  private void chooseHeading() {
    if (jumping == true) {
      return;
    }
    candidateIndex = 0;
    if ((cellType < 3 || cellType >= 19) && cellType != 21) {
      return;
    }
    if (moving == true) {
      // While a reaction runs, the tile type that caused it cannot start it again; only a
      // different hazard tile can.
      if (cellType == lastCellType) {
        if (findNextTile(candidateIndex) == false)
          return;
      }
    }
    do {
      if (canTurnTo() == true) {
        lastCellType = cellType;

        // moveMode still holds the previous reaction here, so a hit during moveMode 1 sets
        // turning.
        if (moveMode == 1)
          turning = true;
        else
          frame = 0;

        // Folds the circular difference into 0..16: facing 2 and target 30 give 28, which folds to
        // 4.
        byte diff = (byte) Math.abs(facing - targetHeading);
        if (diff >= 16)
          diff = (byte) ((byte) (diff - 32) * -1);
        if (diff >= 8) {
          if (diff < 12)
            moveMode = 1;
          else if (diff >= 16)
            return;
          else if (turning == true)
            moveMode = 1;
          else
            moveMode = 2;
          // Large differences reverse the target to the opposite direction.
          targetHeading += 16;
          if (targetHeading >= 32)
            targetHeading -= 32;
        } else if (diff >= 4) {
          moveMode = 1;
        } else if (diff > 0) {
          if (turning == true)
            moveMode = 1;
          else
            moveMode = 2;
        } else if (cellType == 21) {
          moveMode = 1;
        } else {
          return;
        }

        moving = true;
        byte gap = (byte) (targetHeading - facing);
        if (gap < 0) {
          gap += 32;
        }

        // turnSide is fixed by the first hit of a moveMode 1 reaction; later hits keep it.
        if (turning == false) {
          if (gap >= 16)
            turnSide = 1;
          else
            turnSide = 2;
        }

        // Finds the four-heading sector of the target. Sector 0 covers 30, 31, 0 and 1, sector 1
        // covers 2..5, and so on up to sector 7 for 26..29; target 7 gives sector 2.
        byte winStart = 30;
        byte winEnd = 2;
        for (byte sector = 0; sector < 8; sector++) {
          if (winStart > winEnd ? targetHeading >= winStart || targetHeading < winEnd : targetHeading >= winStart && targetHeading < winEnd) {
            arcIndex = sector;
            break;
          }
          winStart += 4;
          if (winStart > 31)
            winStart -= 32;
          winEnd += 4;
        }

        if (moveMode == 2) {
          GameCanvas.vibrate(200);
          // increase power only while below 250 and no bonus is active
          if (power < 250 && bonusTimer == 0) {
            // Example: speed 8704 adds 40 + 10 = 50.
            power += 40 + speed * 20 / 17408;
          }
          if (turnSide == 2) {
            heading = (byte) stunImages[arcIndex][2];
            riderManipulation = stunImages[arcIndex][3];
          } else {
            heading = (byte) stunImages[arcIndex][0];
            riderManipulation = stunImages[arcIndex][1];
          }
          stunTimer = 3;
          // moveMode 2 costs a third of the speed.
          speed -= speed / 3;
        } else {
          GameCanvas.vibrate(500);
          // increase power only while below 250 and no bonus is active
          if (power < 250 && bonusTimer == 0) {
            // Example: speed 8704 adds 80 + 20 = 100.
            power += 80 + speed * 40 / 17408;
          }
          if (turning == false) {
            setHeadingFor((byte) 0);
            // A new moveMode 1 reaction takes its zoneTable row from speed. Example: 12000 is
            // above 11605, so row 2 gives 1 tick per step, 16 steps and 12000 / 25 = 480 speed
            // lost per tick.
            byte index = levelForSpeed(speed);
            stepLimit = zoneTable[index * 3];
            stepTarget = zoneTable[index * 3 + 1];
            stepDelta = (short) (speed / zoneTable[index * 3 + 2]);
            stepTick = 0;
            stepCount = 0;
          } else {
            setHeadingFor(frame);
          }
        }

        // Velocity turns to the reaction direction at once; the drawn heading follows the
        // animation.
        facing = targetHeading;
        angle = (short) (facing * 10);
        resetMove();
        recalcVelocity();
        return;
      }
    } while (findNextTile(candidateIndex));
  }

  /**
   * True when the top or bottom edge of the racer's box lies within the item's 0..16 span in y and
   * its left or right edge lies within the 0..16 span in x, bounds included. The box size comes
   * from hudSprites.sizes for image dir.
   */
  private boolean overlapsSlot(short px, short py, short dir, int slot) {
    if (py >= hitSlots[slot][2] && py <= hitSlots[slot][2] + 16) {
      if (px >= hitSlots[slot][1] && px <= hitSlots[slot][1] + 16 || px + GameCanvas.hudSprites.sizes[dir * 2] >= hitSlots[slot][1] && px + GameCanvas.hudSprites.sizes[dir * 2] <= hitSlots[slot][1] + 16)
        return true;
    } else if (py + GameCanvas.hudSprites.sizes[dir * 2 + 1] >= hitSlots[slot][2] && py + GameCanvas.hudSprites.sizes[dir * 2 + 1] <= hitSlots[slot][2] + 16
        && (px >= hitSlots[slot][1] && px <= hitSlots[slot][1] + 16 || px + GameCanvas.hudSprites.sizes[dir * 2] >= hitSlots[slot][1] && px + GameCanvas.hudSprites.sizes[dir * 2] <= hitSlots[slot][1] + 16))
      return true;
    return false;
  }

  /**
   * Steps needed to go forward from from to to around the 32 headings: 30 to 2 gives 4, and equal
   * values give 0.
   */
  private byte forwardDistance(byte from, byte to) {
    byte dist = 0;
    while (from != to) {
      from = stepForward(from, (byte) 1);
      dist++;
    }
    return dist;
  }

  /**
   * The same count going backward: 2 to 30 gives 4.
   */
  private byte backwardDistance(byte from, byte to) {
    byte dist = 0;
    while (from != to) {
      from = stepBack(from, (byte) 1);
      dist++;
    }
    return dist;
  }

  /**
   * True while value is below target when bit 15 of pathWord is clear, or above it when that bit
   * is set.
   */
  private boolean shortOfTarget(short value, short target) {
    if ((pathWord & 0x8000) == 0) {
      if (value >= target)
        return false;
    } else {
      if (value <= target)
        return false;
    }
    return true;
  }

  /**
   * Tests the trigger pair in pathFlags and pathWord against the position. Bits 15..14 select x, x
   * + y, y or y - x, and the bound is offset by the matching cell origin. The low 14 bits form a
   * signed bound: bit 13 extends the sign, so 0x3FF0 becomes -16.
   */
  private boolean pathClear(short px, short py, short sum, short diff) {
    short bound;
    if ((pathFlags & 0x2000) != 0)
      bound = (short) (pathFlags | 0xc000);
    else
      bound = (short) (pathFlags & 0x3fff);
    int type = pathFlags & 0xc000;
    if (type == 0) {
      if (shortOfTarget(px, (short) (bound + cellBaseX)) == true)
        return true;
    } // x
    else if (type == 0x4000) {
      if (shortOfTarget(sum, (short) (bound + (cellBaseY + cellBaseX))) == true)
        return true;
    } // x+y
    else if (type == 0x8000) {
      if (shortOfTarget(py, (short) (bound + cellBaseY)) == true)
        return true;
    } // y
    else {
      if (shortOfTarget(diff, (short) (bound + (cellBaseY - cellBaseX))) == true)
        return true;
    } // y-x
    return false;
  }

  /**
   * Sets slowDown and moveResult, which update uses as turnStep on the next tick. In mode 1 the
   * angle to the target picks a base direction, which the distance band bends by up to two steps.
   * In mode 2 the direction is desiredHeading. Holding the key that matches trackMode gives 3, or
   * 10 after a fork or 0x400 (in mode 2: 1 when facing is 1..15 steps short, else 3). Without it,
   * a facing 1..15 steps short gives 20 (10 in mode 2), and anything else gives 0; mode 2 also
   * snaps facing onto desiredHeading.
   */
  private void checkAhead() {
    slowDown = false;

    if (pathMode != 0) {
      if (pathMode != 2) {
        short px = (short) (posX >> 16);
        short py = (short) (posY >> 16);
        short sum = (short) (py + px);
        short diff = (short) (py - px);
        int dx = sum - targetX;
        int dy = diff - targetY;
        int distSq = dx * dx + dy * dy;
        int band;
        // Example: with class 0, distSq 3000 lies between 2304 and 4096, so band 1.
        if (distSq < distanceThresholds[distanceClass * 3])
          band = 0;
        else if (distSq < distanceThresholds[distanceClass * 3 + 1])
          band = 1;
        else if (distSq < distanceThresholds[distanceClass * 3 + 2])
          band = 2;
        else
          band = 3;
        // Returns before the slope division, leaving moveResult unchanged.
        if (dx == 0)
          return;
        // Quadrant base: 0 for dx > 0 and dy >= 0, 18 for dx > 0 and dy < 0, 36 for dx < 0 and dy
        // < 0, 54 for dx < 0 and dy >= 0. Example: dx 100 and dy 50 give slope 128, which passes
        // 25 and 78, so angleIdx is 4.
        short angleIdx = 0;
        if (dx > 0) {
          if (dy < 0) {
            dy = -dy;
            angleIdx += 16 + 2;
          }
        } else {
          dx = -dx;
          angleIdx += 36;
          if (dy < 0)
            dy = -dy;
          else
            angleIdx += 16 + 2;
        }
        short slope = (short) (dy * 256 / dx);
        for (int k = 0; k < 9; k++)
          if (slope >= slopeThresholds[k])
            angleIdx += 2;
          else
            break;
        if (trackMode == 0) {
          byte baseDir = directionTable[angleIdx];
          byte dirOut;
          // Near bands bend the direction backward and far bands forward; trackMode 1 reverses
          // both.
          if (band == 0)
            dirOut = stepBack(baseDir, (byte) 2);
          else if (band == 1)
            dirOut = stepBack(baseDir, (byte) 1);
          else if (band == 3)
            dirOut = stepForward(baseDir, (byte) 2);
          else
            dirOut = stepForward(baseDir, (byte) 1);
          // Only a direction 1..15 steps forward of facing counts as off course.
          byte dist = forwardDistance(facing, dirOut);
          if (dist < 16 && dist != 0) {
            if (GameCanvas.lastKey == 54) {
              if (turnPending == 0 && pathFlag == 0)
                moveResult = 3;
              else
                moveResult = 10;
            } else {
              // Being more than two steps off also costs speed through applyPenalty and blocks
              // acceleration.
              if (dist > 2)
                slowDown = true;
              moveResult = 20;
            }
          } else {
            if (GameCanvas.lastKey == 54) {
              if (turnPending == 0 && pathFlag == 0)
                moveResult = 3;
              else
                moveResult = 10;
            } else {
              moveResult = 0;
            }
          }
        } else {
          byte baseDirB = directionTable[angleIdx + 1];
          byte dirOut;
          if (band == 0)
            dirOut = stepForward(baseDirB, (byte) 2);
          else if (band == 1)
            dirOut = stepForward(baseDirB, (byte) 1);
          else if (band == 3)
            dirOut = stepBack(baseDirB, (byte) 2);
          else
            dirOut = stepBack(baseDirB, (byte) 1);
          byte dist = backwardDistance(facing, dirOut);
          if (dist < 16 && dist != 0) {
            if (GameCanvas.lastKey == 52) {
              if (turnPending == 0 && pathFlag == 0)
                moveResult = 3;
              else
                moveResult = 10;
            } else {
              if (dist > 2)
                slowDown = true;
              moveResult = 20;
            }
          } else {
            if (GameCanvas.lastKey == 52) {
              if (turnPending == 0 && pathFlag == 0)
                moveResult = 3;
              else
                moveResult = 10;
            } else {
              moveResult = 0;
            }
          }
        }
      } else {
        // With steering released, mode 2 ends; autoSteer then eases facing toward desiredHeading
        // through lastHeading.
        if (actionState == 0) {
          pathMode = 0;
          lastHeading = desiredHeading;
        } else if (trackMode == 0) {
          byte dist = forwardDistance(facing, desiredHeading);
          if (dist < 16 && dist != 0) {
            if (GameCanvas.lastKey == 54) {
              moveResult = 1;
            } else {
              moveResult = 10;
            }
          } else {
            if (GameCanvas.lastKey == 54) {
              moveResult = 3;
            } else {
              moveResult = 0;
              facing = desiredHeading;
              angle = (short) (facing * 10);
              recalcVelocity();
            }
          }
        } else {
          byte dist = backwardDistance(facing, desiredHeading);
          if (dist < 16 && dist != 0) {
            if (GameCanvas.lastKey == 52) {
              moveResult = 1;
            } else {
              moveResult = 10;
            }
          } else {
            if (GameCanvas.lastKey == 52) {
              moveResult = 3;
            } else {
              moveResult = 0;
              facing = desiredHeading;
              angle = (short) (facing * 10);
              recalcVelocity();
            }
          }
        }
      }
    }
  }

  /**
   * Moves to the next larger cap, stopping at index 0. It is called when an item spends a full
   * meter.
   */
  private void raiseSpeedLimit() {
    level--;
    if (level < 0) {
      level = 0;
    }
    speedLimit = speedLimits[level];
  }

  /**
   * Steering state machine. In state 1, the key that started steering keeps turning. Any other
   * input ends steering, at once if heading already equals facing, or else through state 2, where
   * heading steps back two per tick. In state 2, the starting key, or either key while pathFlag is
   * set, restarts steering. In state 0 with a path active, a key starts steering.
   */
  private void handleInput() {
    if (actionState == 1) {
      if (GameCanvas.lastKey == 54) {
        if (inputMode == 1) {
          steerCw();
        } else if (facing == heading) {
          resetMove();
        } else {
          actionState = 2;
          // steerCcw left heading ahead of facing, so stepping back returns it.
          stepBackToward();
        }
      } else if (GameCanvas.lastKey == 52) {
        if (inputMode == 2) {
          steerCcw();
        } else if (facing == heading) {
          resetMove();
        } else {
          actionState = 2;
          stepForwardToward();
        }
      } else if (facing == heading) {
        resetMove();
      } else {
        actionState = 2;
        seekHeading();
      }
    } else if (actionState == 2) {
      if (GameCanvas.lastKey == 54) {
        if (inputMode == 1 || pathFlag == 1) {
          actionState = 0;
          beginSteer();
        } else {
          stepBackToward();
        }
      } else if (GameCanvas.lastKey == 52) {
        if (inputMode == 2 || pathFlag == 1) {
          actionState = 0;
          beginSteer();
        } else {
          stepForwardToward();
        }
      } else {
        seekHeading();
      }
    } else if (pathMode != 0) {
      beginSteer();
    }
  }

  /**
   * Checks active items against the racer's sprite point. An item in the same 512x256 cell as that
   * point is collected on overlap, only on every eighth moveTick while jumping or in moveMode 1.
   * An item in neither that cell nor the current path cell is dropped. In both cases clearSlot
   * marks it 15 in itemLayout, so it is not spawned again.
   */
  private void collectSlots() {
    short px = (short) ((posX >> 16) + offsets[frameTable[drawHeading][0] * 2]);
    short py = (short) ((posY >> 16) + offsets[frameTable[drawHeading][0] * 2 + 1]);
    short cx = (short) (px / 512 * 512);
    short cy = (short) (py / 256 * 256);
    for (int i = 0; i < 4; i++) {
      if ((hitSlots[i][0] & 0x8000) != 0) {
        short sx = (short) (hitSlots[i][1] / 512 * 512);
        short sy = (short) (hitSlots[i][2] / 256 * 256);
        if ((cx == sx) && (cy == sy) || ((cellBaseX == sx) && (cellBaseY == sy))) {
          if (((cx == sx ? 1 : 0) & (cy == sy ? 1 : 0)) != 0) {
            if (overlapsSlot(px, py, frameTable[drawHeading][0], i)) {
              if (jumping != true || moveTick % 8 == 0) {
                if (moveMode != 1 || moveTick % 8 == 0) {
                  GameCanvas.playSound(GameCanvas.sfxPress);
                  byte kind = (byte) (hitSlots[i][0] & 15);
                  if (kind == 0)
                    useChargePower();
                  else if (kind == 1)
                    useFlyPower();
                  else if (kind == 2)
                    useBonusPower();
                  else if (kind >= 6 && kind <= 8) {
                    // Items 6, 7 and 8 add 3000, 6000 and 9000 to the current racer's time, capped
                    // at 99000.
                    GameCanvas.timeLeft[GameCanvas.currentRacer] += (kind - 5) * 3 * 1000;
                    if (GameCanvas.timeLeft[GameCanvas.currentRacer] > 99000)
                      GameCanvas.timeLeft[GameCanvas.currentRacer] = 99000;
                  } else if (kind == 3) {
                    // Items 3, 4 and 5 also spend their meter, start their timed effect and cancel
                    // the other two effects.
                    useChargePower();
                    boostTimer = 150;
                    boostState = 1;
                    bonusTimer = 0;
                    shieldTimer = 0;
                  } else if (kind == 4) {
                    useFlyPower();
                    shieldState = 1;
                    shieldTimer = 200;
                    boostTimer = 0;
                    bonusTimer = 0;
                  } else if (kind == 5) {
                    useBonusPower();
                    bonusState = 1;
                    bonusTimer = 200;
                    boostTimer = 0;
                    shieldTimer = 0;
                  }
                  clearSlot(i);
                }
              }
            }
          }
        } else {
          clearSlot(i);
        }
      }
    }
  }

  /**
   * Frees the slot and sets the item's nibble in its itemLayout byte to 15: the high nibble for
   * items read from there, the low nibble for 0x4000 ones, matching the read in 0x500. The layout
   * index is row * 5 + column, taken from the slot's position.
   */
  private void clearSlot(int slot) {
    hitSlots[slot][0] &= 0x7fff;
    byte oldTile = GameCanvas.itemLayout[(hitSlots[slot][2] / 256) * 5 + hitSlots[slot][1] / 512];
    byte newTile;
    if ((hitSlots[slot][0] & 0x4000) == 0)
      newTile = (byte) (oldTile | 0xf0);
    else
      newTile = (byte) (oldTile | 15);
    GameCanvas.itemLayout[(hitSlots[slot][2] / 256) * 5 + hitSlots[slot][1] / 512] = newTile;
  }

  /**
   * Leaves steering, clearing the state and the lean counters so the next steer starts with
   * heading on facing.
   */
  private void resetMove() {
    actionState = 0;
    ccwTurnCount = 0;
    cwTurnCount = 0;
    pathCount = 0;
  }

  /**
   * Maps speed to 0..3 with limits 8704, 11605 and 14506. It also starts moveTick at 24, 16, 8 or
   * 0, so higher speeds use the larger jitterTable rows. Example: 9000 gives level 1 and moveTick
   * 16.
   */
  private byte levelForSpeed(short speed) {
    int level = 0;
    moveTick = 24;
    if (speed > 14506) {
      level = 3;
      moveTick = 0;
    } else if (speed > 11605) {
      level = 2;
      moveTick = 8;
    } else if (speed > 8704) {
      level = 1;
      moveTick = 16;
    }
    return (byte) level;
  }

  /**
   * Returns the 5-bit tile type at world pixel (x, y). A cell is 512x256 pixels made of 8x4 blocks
   * of 64 pixels, each holding 8x8 tiles of 8 pixels. Example: (600, 300) is column 1, row 1, so
   * stageLayout[6]. Inside that cell, (88, 44) falls in block row 0, column 1, and tile row 5,
   * column 3.
   */
  private byte tileAt(short x, short y) {
    byte zone = GameCanvas.stageLayout[y / 256 * 5 + x / 512];
    int col = x % 512 / 64;
    int index = GameCanvas.superTileData[zone * 4 * 8 + y % 256 / 64 * 8 + x % 512 / 64];
    short tileValue;
    if (index > 63) {
      // mirrored tile
      index -= 64;
      // Mirrored blocks read the tile column in reverse and remap the value through mirroredTiles.
      short tileIdx = GameCanvas.blockData[index * 8 * 8 + y % 64 / 8 * 8 + (7 - x % 64 / 8)];
      tileValue = (short) GameCanvas.mirroredTiles[(byte) (tileIdx & 31)];
    } else {
      tileValue = GameCanvas.blockData[index * 8 * 8 + y % 64 / 8 * 8 + x % 64 / 8];
    }
    return (byte) (tileValue & 31);
  }

  /**
   * Stores the unwrapped cell origin, then wraps x into the five columns for the lookup. Example:
   * x 2600 has origin 2560 but column 0.
   */
  private void setCell(short x, short y) {
    cellBaseX = (short) (x / 512 * 512);
    cellBaseY = (short) (y / 256 * 256);
    if (x >= 512 * 5)
      x -= 512 * 5;
    else if (x < 0)
      x += 512 * 5;
    cellRow = (short) (y / 256 * 5);
    cellX = (short) (x / 512);
    cellIndex = (short) GameCanvas.stageLayout[cellRow + cellX];
  }

  /**
   * Key 54 lowers the angle and key 52 raises it, by turnStep. Released, outside path mode,
   * facing eases back toward lastHeading by 9 angle units per tick, taking the shorter way.
   */
  private void autoSteer() {
    // Runs only when idle, moving, and neither reacting nor jumping. ended blocks key turns but
    // not the easing back.
    if (actionState == 0 && speed != 0 && moving == false && jumping == false) {
      if (GameCanvas.lastKey == 54 && ended == false) {
        turnRight(turnStep);
      } else if (GameCanvas.lastKey == 52 && ended == false) {
        turnLeft(turnStep);
      } else {
        if (pathMode == 0 && facing != lastHeading) {
          if (facing > lastHeading) {
            if (facing - lastHeading < 16)
              turnRight((short) 9);
            else
              turnLeft((short) 9);
          } else if (lastHeading - facing < 16)
            turnLeft((short) 9);
          else
            turnRight((short) 9);
        }
      }
    }
  }

  /**
   * Moves to the next, smaller cap in speedLimits, stopping at index 3.
   * tickTimers calls it each time a meter fills.
   */
  private void lowerSpeedLimit() {
    level++;
    if (level == 4)
      level = 3;
    speedLimit = speedLimits[level];
  }

  /**
   * Places the racer at (x, y) facing 24, with zero speed, empty meters and the first cap, and
   * starts that cell's command stream. It also clears the effect sprites and the shared item
   * slots.
   */
  public void reset(short x, short y) {
    setCell(x, y);
    pathIndex = GameCanvas.lineOffsetData[cellIndex];
    lastAngleIndex = 25;
    posX = x << 16;
    posY = y << 16;
    drawHeading = 24;
    heading = 24;
    facing = 24;
    desiredHeading = 24;
    lastHeading = 24;
    angle = (short) (facing * 10);
    lastAngle = angle;
    speed = 0;
    bonusTimer = 0;
    bonusState = 0;
    boostTimer = 0;
    boostState = 0;
    shieldState = 0;
    shieldTimer = 0;
    power = 0;
    charge = 0;
    flyTimer = 0;
    powerState = 0;
    chargeState = 0;
    flyState = 0;
    moveMode = 0;
    actionState = 0;
    cellType = 0;
    moving = false;
    turning = false;
    pendingKind = 0;
    speedLimit = speedLimits[0];
    level = 0;
    recalcVelocity();
    ended = false;
    lookAhead = false;
    landed = false;
    jumping = false;
    jumpPause = false;
    moveTick = 0;
    for (int i = 0; i < 4; i++) {
      effects[i][0] = 0;
      hitSlots[i][0] = 0;
    }
  }

  /**
   * Advances the meters and effect timers once per tick. flyTimer counts ticks on tile type 2,
   * gated like the effect sprites, unless a shield runs. charge adds moveState unless a boost
   * runs. power is raised by reactions, so here it is only clamped. A meter that fills sets its
   * badge state to 1 and lowers the cap once. An effect timer that reaches 0 sets its state to 2.
   */
  private void tickTimers() {
    if (flyTimer < 40 && shieldTimer == 0) {
      if (cellType == 2) {
        if (jumping != true || moveTick % 8 == 0) {
          if (moveMode != 1 || moveTick % 8 == 0) {
            flyTimer++;
            if (flyTimer == 40) {
              flyState = 1;
              lowerSpeedLimit();
            }
          }
        }
      }
    }
    if (charge < 650) {
      if (boostTimer == 0) {
        charge += moveState;
        if (charge >= 650) {
          charge = 650;
          chargeState = 1;
          lowerSpeedLimit();
        }
      }
    }
    if (power > 250) {
      power = 250;
      powerState = 1;
      lowerSpeedLimit();
    }
    if (boostTimer != 0) {
      boostTimer--;
      if (boostTimer == 0)
        boostState = 2;
    }
    if (shieldTimer != 0) {
      shieldTimer--;
      if (shieldTimer == 0)
        shieldState = 2;
    }
    if (bonusTimer != 0) {
      bonusTimer--;
      if (bonusTimer == 0)
        bonusState = 2;
    }
  }

  /**
   * Samples four tiles around the sprite point. The point is moved to the nearer 8-pixel grid line
   * on each axis, and the 2x2 tiles starting there are read, with x going through wrapAdd.
   * Example: (101, 46) has remainders 5 and 6, so the block starts at (104, 48). cellType becomes
   * the highest tileRank, the earliest on ties. A point with negative y stops the racer and leaves
   * tiles unchanged.
   */
  private void updateTiles() {
    short footX = (short) ((posX >> 16) + offsets[heading * 2]);
    if (footX >= 512 * 5)
      footX -= 512 * 5;
    else if (footX < 0)
      footX += 512 * 5;
    short footY = (short) ((posY >> 16) + offsets[heading * 2 + 1]);
    if (footY < 0) {
      speed = 0;
      recalcVelocity();
      return;
    }
    byte offX = (byte) (footX % 8);
    byte offY = (byte) (footY % 8);
    short cellX0 = (short) (footX / 8 * 8);
    short cellY0 = (short) (footY / 8 * 8);
    if (offY >= 4)
      cellY0 += 8;
    if (offX >= 4)
      cellX0 = (short) GameCanvas.wrapAdd(cellX0, 8);
    tiles[0] = tileAt(cellX0, cellY0);
    tiles[1] = tileAt((short) GameCanvas.wrapAdd(cellX0, 8), cellY0);
    tiles[2] = tileAt(cellX0, (short) (cellY0 + 8));
    tiles[3] = tileAt((short) GameCanvas.wrapAdd(cellX0, 8), (short) (cellY0 + 8));
    cellType = 0;
    for (int i = 0; i < 4; i++)
      if (tileRank[tiles[i]] > tileRank[cellType])
        cellType = tiles[i];
  }

  /**
   * The order here matters. Tiles are sampled before heading logic so cellType is current.
   * turnStep takes the moveResult written by the previous tick's checkAhead. Position is
   * integrated only after every speed change. followPath runs last so it tests the new position.
   */
  public void update() {
    updateTiles();
    updateMovement();
    chooseHeading();
    if (pathMode == 0) {
      // 6 angle units is just over half a heading step.
      turnStep = 6;
    } else {
      turnStep = moveResult;
    }
    tickTimers();
    intVelX = (short) (velX >> 16);
    intVelY = (short) (velY >> 16);
    // Speed is re-derived from velocity every tick, so rounding in recalcVelocity feeds back into
    // it.
    computeSpeed();
    handleInput();
    autoSteer();
    applyDrag();
    updateEffects();
    applyPenalty();
    updateAirborne();
    checkJump();
    spawnEffects();
    posX += velX;
    posY += velY;
    checkAhead();
    collectSlots();
    followPath();
  }

  /**
   * Ages each live sprite by one and moves it by its drift. Frame values 2 and 4 end it, so a
   * sprite started at 0 or 2 lives for two updates. After the finish every sprite is cleared.
   */
  private void updateEffects() {
    for (int i = 0; i < 4; i++) {
      if ((effects[i][0] & 0x8000) != 0) {
        effects[i][0]++;
        effects[i][1] += effects[i][3];
        effects[i][2] += effects[i][4];
        if (((effects[i][0] & 0x7) == 2) || ((effects[i][0] & 0x7) == 4) || ended) {
          effects[i][0] = 0;
        }
      }
    }
  }

  /**
   * Moves past a command of step shorts. With chain bits 14..13 clear, pathIndex lands on the next
   * trigger pair and the step ends. Otherwise it stops one short, so lineData[pathIndex + 1] is
   * the next command word and the loop continues. Example: a chained 4-short command read at 100
   * leaves 103, and the next word is read at 104.
   */
  private boolean advancePath(short pathCode, short step) {
    if ((pathCode & 0x6000) == 0) {
      pathIndex += step;
      return true;
    }
    pathIndex += step - 1;
    return false;
  }

  /**
   * Draws an under-layer image from animTable with drawOffsets, then a top image. In moveMode 1,
   * drawHeading comes from spriteIndex and the under-layer shakes by jitterTable[moveTick], which
   * is zero at speed 0. moveMode 2 uses arcIndex * 4 with no shake, and a jump shakes by the jump
   * tables. Otherwise the top image lifts one pixel at random while moving, more often on tile
   * type 2, or on alternate paints once flyTimer is full, and never after the finish.
   */
  public void paintSprite(DirectGraphics graphics) {
    drawHeading = heading;
    if (moving == true) {
      byte jitterX;
      if (moveMode == 1) {
        if (turnSide == 1)
          drawHeading = spriteIndex[arcIndex * 2];
        else
          drawHeading = spriteIndex[arcIndex * 2 + 1];
        jitterX = jitterTable[moveTick];
        if (speed == 0)
          jitterX = 0;
        if (moveTick % 8 == 0)
          GameCanvas.vibrate(200);
      } else {
        drawHeading = (byte) (arcIndex * 4);
        jitterX = 0;
      }
      graphics.drawImage(GameCanvas.hudSprites.images[animTable[drawHeading][0] + 21], (int) (screenX + offsets[drawHeading * 2] + drawOffsets[drawHeading * 2] + jitterX),
                         (int) (screenY + offsets[drawHeading * 2 + 1] + drawOffsets[drawHeading * 2 + 1] + jitterX), 0, animTable[drawHeading][1]);
      // The top image index is heading itself, set from turnTable or stunImages.
      graphics.drawImage(GameCanvas.hudSprites.images[heading], (int) (screenX + offsets[drawHeading * 2]), (int) (screenY + offsets[drawHeading * 2 + 1]), 0, riderManipulation);
    } else if (jumping == true) {
      byte jitterX;
      if (landed == true)
        jitterX = jitterTableB[moveTick];
      else
        jitterX = jitterTable[moveTick];
      if (moveTick % 8 == 0)
        GameCanvas.vibrate(200);
      graphics.drawImage(GameCanvas.hudSprites.images[animTable[heading][0] + 21], (int) (screenX + offsets[heading * 2] + drawOffsets[heading * 2] + jitterX),
                         (int) (screenY + offsets[heading * 2 + 1] + drawOffsets[heading * 2 + 1] + jitterX), 0, animTable[heading][1]);
      graphics.drawImage(GameCanvas.hudSprites.images[frameTable[heading][0]], (int) (screenX + offsets[heading * 2]), (int) (screenY + offsets[heading * 2 + 1]), 0, frameTable[heading][1]);
    } else {
      graphics.drawImage(GameCanvas.hudSprites.images[animTable[heading][0] + 21], (int) (screenX + offsets[heading * 2] + drawOffsets[heading * 2]),
                         (int) (screenY + offsets[heading * 2 + 1] + drawOffsets[heading * 2 + 1]), 0, animTable[heading][1]);
      byte alt;
      if ((byte) GameCanvas.randomUpTo(5) >= ((cellType == 2) ? 4 : 5) && speed != 0)
        alt = 1;
      else
        alt = 0;
      if (cellType == 2) {
        if (ended == false)
          GameCanvas.vibrate(10);
      } else if (flyTimer >= 40) {
        alt = (byte) (flicker ^ 1);
        if (alt == 1 && ended == false)
          GameCanvas.vibrate(10);
      }
      if (ended == true)
        alt = 0;
      flicker = alt;
      graphics.drawImage(GameCanvas.hudSprites.images[frameTable[heading][0]], (int) (screenX + offsets[heading * 2]), (int) (screenY + offsets[heading * 2 + 1] - alt), 0, frameTable[heading][1]);
    }
  }

  /**
   * Draws meter and effect badges at y 4 and clears every one-shot state it reads, so a state of 1
   * or 2 shows for a single paint. An effect with 1..29 ticks left blinks: its active icon when
   * frameCount % 8 is 0, the other icon at 4. Boost, shield and bonus share x 66.
   */
  public void paintHud(Graphics graphics) {
    if (flyState == 1)
      paintBadge((byte) 5, (short) 25, graphics);
    else if (flyState == 2)
      paintBadge((byte) 1, (short) 25, graphics);
    flyState = 0;

    if (chargeState == 1)
      paintBadge((byte) 4, (short) 7, graphics);
    else if (chargeState == 2)
      paintBadge((byte) 0, (short) 7, graphics);
    chargeState = 0;

    if (powerState == 1)
      paintBadge((byte) 6, (short) 43, graphics);
    else if (powerState == 2)
      paintBadge((byte) 2, (short) 43, graphics);
    powerState = 0;

    if (boostState == 1) {
      paintBadge((byte) 7, (short) 66, graphics);
    } else if (boostState == 2) {
      paintBadge((byte) 3, (short) 66, graphics);
    } else if (boostTimer != 0 && boostTimer < 30) {
      if (GameCanvas.frameCount % 8 == 0)
        paintBadge((byte) 7, (short) 66, graphics);
      else if (GameCanvas.frameCount % 8 == 4 && ended == false)
        paintBadge((byte) 3, (short) 66, graphics);
    }
    boostState = 0;

    if (shieldState == 1)
      paintBadge((byte) 8, (short) 66, graphics);
    else if (shieldState == 2)
      paintBadge((byte) 3, (short) 66, graphics);
    else if (shieldTimer != 0 && shieldTimer < 30) {
      if (GameCanvas.frameCount % 8 == 0)
        paintBadge((byte) 8, (short) 66, graphics);
      else if (GameCanvas.frameCount % 8 == 4 && ended == false)
        paintBadge((byte) 3, (short) 66, graphics);
    }
    shieldState = 0;

    if (bonusState == 1)
      paintBadge((byte) 9, (short) 66, graphics);
    else if (bonusState == 2)
      paintBadge((byte) 3, (short) 66, graphics);
    else if (bonusTimer != 0 && bonusTimer < 30) {
      if (GameCanvas.frameCount % 8 == 0)
        paintBadge((byte) 9, (short) 66, graphics);
      else if (GameCanvas.frameCount % 8 == 4 && ended == false)
        paintBadge((byte) 3, (short) 66, graphics);
    }
    bonusState = 0;
  }

  /**
   * Renders item frame kind into the scratch image frames[4] and draws it at (x, 4); anchor 20 is
   * Graphics.TOP | Graphics.LEFT.
   */
  private void paintBadge(byte kind, short x, Graphics graphics) {
    GameCanvas.itemSprites.loadFrame(kind, (byte) 1);
    GameCanvas.itemSprites.renderFrame((byte) 0, (byte) 1, frames[4], null);
    graphics.drawImage(frames[4], x, 4, 20);
  }

  /**
   * Draws live sprites as image 27 plus their frame counter. During moveMode 1 every sprite is
   * drawn at the racer's sprite point instead of its own position.
   */
  public void paintEffects(DirectGraphics graphics) {
    for (int i = 0; i < 4; i++) {
      if ((effects[i][0] & 0x8000) != 0) {
        if (moveMode == 1)
          graphics.drawImage(GameCanvas.hudSprites.images[(effects[i][0] & 0x3fff) + 26 + 1], screenX + offsets[drawHeading * 2], screenY + offsets[drawHeading * 2 + 1], 0, 0);
        else
          graphics.drawImage(GameCanvas.hudSprites.images[(effects[i][0] & 0x3fff) + 26 + 1], (int) (effects[i][1] - GameCanvas.scrollX), (int) (effects[i][2] - GameCanvas.scrollY), 0, 0);
      }
    }
  }

  /**
   * Scans tiles from index from for a hazard type other than cellType. On a hit it makes that type
   * current and records where the next scan resumes. Without a hit candidateIndex ends at 4, so
   * later calls this tick find nothing.
   */
  private boolean findNextTile(byte from) {
    int i = from;
    for (; i < 4; i++) {
      byte tile = tiles[i];
      if (tile != cellType && ((tile >= 3 && tile < 19) || tile == 21)) {
        cellType = tile;
        candidateIndex = (byte) (i + 1);
        return true;
      }
    }
    candidateIndex = (byte) i;
    return false;
  }

  /**
   * Takes the image and manipulation for frame variant 0..3 from the turnTable row chosen by
   * arcIndex and turnSide.
   */
  private void setHeadingFor(byte variant) {
    if (turnSide == 1) {
      heading = (byte) turnTable[arcIndex * 2][variant * 2];
      riderManipulation = turnTable[arcIndex * 2][variant * 2 + 1];
    } else {
      heading = (byte) turnTable[arcIndex * 2 + 1][variant * 2];
      riderManipulation = turnTable[arcIndex * 2 + 1][variant * 2 + 1];
    }
  }

  /**
   * Each velocity component is speed * table value / 1024 for facing. The y component is negated,
   * so a positive second table value decreases posY.
   */
  private void recalcVelocity() {
    velX = speed * GameCanvas.cosSinTable[facing * 2] / 1024;
    velY = -(speed * GameCanvas.cosSinTable[facing * 2 + 1]) / 1024;
  }

  /**
   * Moves heading back up to two steps toward facing; reaching it ends steering.
   */
  private void stepBackToward() {
    for (int i = 0; i < 2; i++) {
      heading = stepBack(heading, (byte) 1);
      if (heading == facing) {
        actionState = 0;
        ccwTurnCount = 0;
        cwTurnCount = 0;
        break;
      }
    }
  }

  /**
   * Moves heading forward up to two steps toward facing; reaching it ends steering.
   */
  private void stepForwardToward() {
    for (int i = 0; i < 2; i++) {
      heading = stepForward(heading, (byte) 1);
      if (heading == facing) {
        actionState = 0;
        ccwTurnCount = 0;
        cwTurnCount = 0;
        break;
      }
    }
  }

  /**
   * steerCw leaves heading behind facing, so inputMode 1 steps forward to return; otherwise
   * heading steps back.
   */
  private void seekHeading() {
    if (inputMode == 1) {
      stepForwardToward();
    } else {
      stepBackToward();
    }
  }

  /**
   * Spends the power meter: when full it raises the cap and flags the badge, and the meter
   * restarts at 0 either way.
   */
  private void useBonusPower() {
    if (power >= 250) {
      raiseSpeedLimit();
      powerState = 2;
    }
    power = 0;
  }

  /**
   * Spends the fly meter the same way, with 40 as full.
   */
  private void useFlyPower() {
    if (flyTimer >= 40) {
      raiseSpeedLimit();
      flyState = 2;
    }
    flyTimer = 0;
  }

  /**
   * Spends the charge meter the same way, with 650 as full.
   */
  private void useChargePower() {
    if (charge >= 650) {
      raiseSpeedLimit();
      chargeState = 2;
    }
    charge = 0;
  }

  /**
   * While chasing a target point more than two steps off course, the racer loses 270 per tick, not
   * below 5120.
   */
  private void applyPenalty() {
    if (pathMode == 1 && moving == false && slowDown == true) {
      speed -= 270;
      if (speed < 5120)
        speed = 5120;
      recalcVelocity();
    }
  }

  /**
   * Times a jump in moveTick. Before landing, a pause starts when moveTick % 8 is 4 and lasts
   * until cooldown runs down. At each multiple of 8 the jump either ends, at speed 8704 or less,
   * or switches to the landed phase with moveTick reset. In the landed phase it pauses one tick at
   * moveTick 2 and ends at 4.
   */
  private void updateAirborne() {
    if (jumping == false) {
      return;
    }
    if (jumpPause == true) {
      cooldown--;
      if (cooldown <= 0) {
        jumpPause = false;
      }
    } else {
      moveTick++;
      if (landed == false) {
        if (moveTick % 4 == 0 && (moveTick / 4 & 1) != 0)
          jumpPause = true;
        if (moveTick % 8 != 0)
          return;
        if (speed > 8704) {
          landed = true;
          moveTick = 0;
        } else
          jumping = false;
      } else if (moveTick == 2) {
        jumpPause = true;
        cooldown = 1;
      } else if (moveTick == 4) {
        landed = false;
        jumping = false;
      }
    }
  }

  /**
   * Starts a jump on tile 19 or 20 when not in moveMode 1. The first three tiles decide: more 19s
   * than 20s gives kind 1 with half the speed as penalty, else kind 2 with four fifths. The
   * penalty only picks the pause length and the starting moveTick through levelForSpeed. Facing
   * snaps to desiredHeading and steering stops. Example: speed 16000 with kind 2 gives 12800,
   * level 2, cooldown 1 and moveTick 9.
   */
  private void checkJump() {
    if (jumping == false && moveMode != 1 && (cellType == 19 || cellType == 20)) {
      int leftCount = 0;
      int rightCount = 0;
      for (int i2 = 0; i2 < 3; i2++) {
        if (tiles[i2] == 19)
          leftCount++;
        if (tiles[i2] == 20)
          rightCount++;
      }
      if (leftCount > rightCount)
        pendingKind = 1;
      else
        pendingKind = 2;
      if (pendingKind != 0) {
        short penalty = 0;
        if (pendingKind == 1)
          penalty = (short) (speed * 1 / 2);
        else if (pendingKind == 2)
          penalty = (short) (speed * 4 / 5);
        jumpSpeed = 64;
        pendingKind = 0;
        actionState = 0;
        moving = false;
        facing = desiredHeading;
        angle = (short) (facing * 10);
        heading = facing;
        drawHeading = facing;
        landed = false;
        cooldown = (byte) (levelForSpeed(penalty) - 1);
        moveTick++;
        jumpPause = false;
        jumping = true;
        recalcVelocity();
      }
    }
  }

  /**
   * Picks the reaction direction for cellType from the table that matches facing's range; type 21
   * keeps facing. The direction is accepted only when facing is 0..15 steps forward of it.
   * Example: facing 10 passes with target 5 (difference 5) and fails with target 15 (difference
   * 27).
   */
  private boolean canTurnTo() {
    if (cellType == 21) {
      targetHeading = facing;
      return true;
    }
    byte current = facing;
    if (facing < 4 || facing >= 21)
      targetHeading = dirOffsetsA[cellType - 3];
    else
      targetHeading = dirOffsetsB[cellType - 3];
    if (current < targetHeading)
      current += 32;
    if ((byte) (current - targetHeading) >= 16) {
      return false;
    }
    return true;
  }

  /**
   * Starts steering with key 54 (inputMode 1, steerCw) or key 52 (inputMode 2, steerCcw) unless a
   * reaction or jump runs; the lean restarts at 0.
   */
  private void beginSteer() {
    if (GameCanvas.lastKey == 54 && moving == false && jumping == false) {
      inputMode = 1;
      actionState = 1;
      pathCount = 0;
      steerCw();
    } else if (GameCanvas.lastKey == 52 && moving == false && jumping == false) {
      inputMode = 2;
      actionState = 1;
      pathCount = 0;
      steerCcw();
    }
  }

  /**
   * Moves backward around the 32 headings: 1 minus 3 gives 30.
   */
  private byte stepBack(byte from, byte steps) {
    for (int i = 0; i < steps; i++) {
      from--;
      if (from < 0)
        from += 32;
    }
    return from;
  }

  /**
   * Lowers angle and wraps once into 0..319.
   */
  private void retreatAngle(short amount) {
    angle -= amount;
    if (angle < 0)
      angle += 320;
  }

  /**
   * Rounds angle to the nearest heading: 244 gives 24, and 316 gives 32, which wraps to 0.
   */
  private void snapHeading() {
    facing = (byte) ((angle + 5) / 10);
    if (facing >= 32)
      facing = 0;
    heading = facing;
    recalcVelocity();
  }

  /**
   * Steers toward lower angles by turnStep, and facing follows the rounded angle when it changes.
   * In pathMode 2, facing snaps onto desiredHeading once the rounded angle reaches or passes it.
   * cwTurnCount adds 4 per facing change (1 in mode 2), or turnStep otherwise. Each time it
   * reaches 4 while heading is within 4 steps below the new target, pathCount grows and heading is
   * drawn that many steps behind facing. With facing steady at 10, heading goes 9, 8, 7, 6 and
   * then stays.
   */
  private void steerCw() {
    retreatAngle(turnStep);
    byte target = (byte) ((angle + 5) / 10);
    if (target == 32)
      target = 0;
    byte bump;
    if (pathMode == 2) {
      byte dist = backwardDistance(target, desiredHeading);
      if (dist < 16 && dist != 0) {
        if (target != facing) {
          facing = target;
          recalcVelocity();
          bump = 1;
        } else {
          bump = turnStep;
          if (bump == 0)
            bump = 1;
        }
      } else {
        facing = desiredHeading;
        angle = (short) (facing * 10);
        recalcVelocity();
        bump = 0;
      }
    } else {
      if (target != facing) {
        facing = target;
        recalcVelocity();
        bump = 4;
      } else {
        bump = turnStep;
        if (bump == 0)
          bump = 4;
      }
    }
    cwTurnCount += bump;
    byte gap = (byte) (target - heading);
    if (gap < 0)
      gap += 32;
    if (gap < 4 && cwTurnCount >= 4) {
      cwTurnCount = 0;
      pathCount++;
    }
    heading = stepBack(facing, pathCount);
  }

  /**
   * Mirror of steerCw toward higher angles: facing follows the rounded angle, and heading is drawn
   * pathCount steps ahead of it.
   */
  private void steerCcw() {
    advanceAngle(turnStep);
    byte target = (byte) ((angle + 5) / 10);
    if (target == 32)
      target = 0;
    byte bump;
    if (pathMode == 2) {
      byte dist = forwardDistance(target, desiredHeading);
      if (dist < 16 && dist != 0) {
        if (target != facing) {
          facing = target;
          recalcVelocity();
          bump = 1;
        } else {
          bump = turnStep;
          if (bump == 0)
            bump = 1;
        }
      } else {
        facing = desiredHeading;
        angle = (short) (facing * 10);
        recalcVelocity();
        bump = 0;
      }
    } else {
      if (target != facing) {
        facing = target;
        recalcVelocity();
        bump = 4;
      } else {
        bump = turnStep;
        if (bump == 0)
          bump = 4;
      }
    }
    ccwTurnCount += bump;
    byte gap = (byte) (heading - target);
    if (gap < 0)
      gap += 32;
    if (gap < 4 && ccwTurnCount >= 4) {
      ccwTurnCount = 0;
      pathCount++;
    }
    heading = stepForward(facing, pathCount);
  }

  /**
   * Raises angle by amount, then snaps facing and heading to it.
   */
  private void turnLeft(short amount) {
    advanceAngle(amount);
    snapHeading();
  }

  /**
   * Lowers angle by amount, then snaps facing and heading to it.
   */
  private void turnRight(short amount) {
    retreatAngle(amount);
    snapHeading();
  }
}
