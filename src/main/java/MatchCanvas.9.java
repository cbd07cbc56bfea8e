import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Match screen that also lays out and pages scrolled text in a framed box, and keeps a small cup
 * save in the record store "CupSave".
 */
public class MatchCanvas extends ScoreScreen
{
  private boolean finished = false;
  private int idleTicks = 0;
  private boolean finished2;
  private int screenState = -1;
  private int gameMode;
  private boolean backgroundDrawn = false;
  private int excluded;
  private int phase;
  private boolean matchWon;
  private boolean paused;
  private int lastSelect;
  private boolean showFrame;
  private Font font;
  private int[] lineStyles = new int[100];
  private int areaWidth;
  private int areaHeight;
  private int areaX;
  private int areaY;
  private int lineCount = 0;
  private String[] lines = new String[100];
  private int lastState;
  private int firstLine;
  private int cursorDir;
  private boolean dialogOpen = false;
  private short[] scoreSprite = null;
  private short[] armorFrames = null;
  private short[] ballShadow = null;
  private short[] box4Data = null;
  private short[] accelTable = null;
  private short[] box3Data = null;
  private short[] extraFrames = null;
  private short[] extraBox2 = null;
  private short[] ballSprite = null;
  private short[] extraBox3 = null;
  private short[] extraBox1 = null;
  private int baseX;
  private int lineHeight;
  private int dir;
  private int activePlayer;
  private boolean[] playerFlags;
  private int cooldown;
  private int possession;
  private int[] kinds;
  private int[] angle;
  private int[] cityPosY;
  private int[] cooldowns;
  private int[] playerY;
  private int[] aiPhase;
  private int[] deadCount;
  private int[] timers;
  private int spriteWidth;
  private int spriteHeight2;
  private int counter;
  private boolean debugFlag = false;
  private boolean cupFlag = false;
  private boolean[] activeTargets;
  private int[] goalX;
  private int[] goalY;
  private boolean[] hasUpWall;
  private int lastEvent;
  private int savedScore;
  private int bonus;
  private int extraScore;
  private int matchScore;
  private int halfTime;
  private int[] aiTarget;
  private boolean[] dodgeFlags;
  private int aiStep;
  private static Random random;
  private Image arrowImage = null;
  private Image[] images;
  private int gameState;
  private List menuList = null;
  private int[] listIds;

  private short[] readPacked(String aResName, int d)
  {
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      short[] arrayOfShort = new short[d * 4];
      // each value is one byte, or two when the first byte is negative (7 bits from each)
      for (int f = 0; f < d * 4; f++) {
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
      }
      localDataInputStream.close();
      return arrayOfShort;
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
      return null;
    }
  }

  /**
   * Reads 105 records of four values (420 shorts) after skipping a one-short header.
   */
  private short[] loadBounds(String aResName)
  {
    int d = 105;
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      localDataInputStream.readShort();
      short[] arrayOfShort = new short[d * 4];
      int f;
      // same packed format as readPacked, after a short header
      for (f = 0; f < d * 4; f++) {
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
        f++;
        arrayOfShort[f] = (short)localDataInputStream.readByte();
        if (arrayOfShort[f] < 0) {
          arrayOfShort[f] &= 127 + ((short)localDataInputStream.readByte() << 7);
        }
      }
      System.out.println("Loaded " + f + " bounds ");
      localDataInputStream.close();
      return arrayOfShort;
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
      return null;
    }
  }

  /**
   * Reads d*2 plain signed bytes, without the packed two-byte form.
   */
  private short[] readFrames(String aResName, int d)
  {
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      short[] arrayOfShort = new short[d * 2];
      for (int f = 0; f < d * 2; f++) {
        arrayOfShort[f] = ((short)localDataInputStream.readByte());
      }
      localDataInputStream.close();
      return arrayOfShort;
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
      return null;
    }
  }

  /**
   * Each table is loaded only while still null, so a failed load returns null and is retried on
   * the next call.
   */
  private void loadAssets()
  {
    if (this.scoreSprite == null) {
      this.scoreSprite = loadBounds("/soccer.bin");
    }
    if (this.armorFrames == null) {
      this.armorFrames = readFrames("/frames.bin", 36);
    }
    if (this.ballShadow == null) {
      this.ballShadow = readPacked("/box2.bin", 36);
    }
    if (this.box4Data == null) {
      this.box4Data = readPacked("/box4.bin", 36);
    }
    if (this.box3Data == null) {
      this.box3Data = readPacked("/box3.bin", 36);
    }
    if (this.accelTable == null) {
      this.accelTable = readPacked("/box1.bin", 36);
    }
    if (this.extraFrames == null) {
      this.extraFrames = readFrames("/extraframes.bin", 8);
    }
    if (this.extraBox2 == null) {
      this.extraBox2 = readPacked("/extrabox2.bin", 8);
    }
    if (this.ballSprite == null) {
      this.ballSprite = readPacked("/extrabox4.bin", 8);
    }
    if (this.extraBox3 == null) {
      this.extraBox3 = readPacked("/extrabox3.bin", 8);
    }
    if (this.extraBox1 == null)
      this.extraBox1 = readPacked("/extrabox1.bin", 8);
  }

  public int estimateDistance(int aPlr1, int aPlr2) {
    return approxDistance(getPixelX(aPlr1) - getPixelX(aPlr2), 
      getPixelY(aPlr1) - getPixelY(aPlr2));
  }

  /**
   * Octagonal estimate without a square root: the larger axis plus 2/5 of the smaller. For dx=30
   * and dy=40 it gives 40 + 2*30/5 = 52, where the true distance is 50.
   */
  public int approxDistance(int aDx, int aDy) {
    int d1 = absValue(aDx);
    int d2 = absValue(aDy);
    if (d1 > d2) {
      return d1 + 2 * d2 / 5;
    }
    return d2 + 2 * d1 / 5;
  }

  /**
   * Measures centre to centre, whereas estimateDistance compares top-left pixel positions.
   */
  public int ballDistance(int aPlr)
  {
    return approxDistance(centerX(aPlr) - centerXOfBall(), 
      centerY(aPlr) - centerYOfBall());
  }

  /**
   * Looks only at teammates: players 0..3, or 4..7 when aPlr's team is 1. Range is capped at 192,
   * and -1 means no candidate.
   */
  public int findPassTarget(int aPlr) {
    int j = -1;
    int i = 64 * 3;
    int h = 0;
    if (getTeam(aPlr) == 1) {
      h = 4;
    }
    for (int k = h; k < h + 4; k++)
      if ((k != aPlr) && 
        (isActive(k)) && (
        (this.cooldowns[k] == 0) || (countOpponents(aPlr) != 0)))
      {
        int d = estimateDistance(aPlr, k);
        if ((d < i) && 
          (isInCone(aPlr, this.aiPhase[aPlr], centerX(k), 
          centerY(k)))) {
          j = k;
          i = d;
        }
      }
    return j;
  }

  /**
   * Unlike the pass searches, this scans all eight players, skips the isActive check and has no
   * practical range cap.
   */
  public int findFreeTarget(int aPlr) {
    int j = -1;
    int i = 100000;
    for (int h = 0; h < 8; h++) {
      if ((h != aPlr) && 
        (this.cooldowns[h] == 0))
      {
        int d = estimateDistance(aPlr, h);
        if ((d < i) && 
          (isInDirection(aPlr, this.aiPhase[aPlr], centerX(h), 
          centerY(h)))) {
          j = h;
          i = d;
        }
      }
    }
    return j;
  }

  public int findBestPass(int aPlr) {
    int j = -1;
    int i = 64 * 3;
    for (int h = 0; h < 8; h++)
      if ((h != aPlr) && 
        (isActive(h)) && (
        (this.cooldowns[h] == 0) || (countOpponents(aPlr) != 0)))
      {
        int k = getPixelX(h) - getPixelX(aPlr);
        int l = getPixelY(h) - getPixelY(aPlr);
        int d = estimateDistance(aPlr, h);

        // Weights the distance before comparing. A target on the side the player is not facing
        // costs 3/2, and one in the facing direction costs 2/3. A raw 90 becomes 135 or 60, and
        // the 192 cap applies to the weighted value.
        if (((isFacingRight(aPlr)) && (l > 0)) || 
          ((!isFacingRight(aPlr)) && (l < 0)))
        {
          d = 3 * d / 2;
        }

        if (isInDirection(aPlr, this.aiPhase[aPlr], centerX(h), 
          centerY(h)))
        {
          d = 2 * d / 3;
        }

        if ((d < i) && 
          (isInCone(aPlr, this.aiPhase[aPlr], centerX(h), 
          centerY(h)))) {
          j = h;
          i = d;
        }
      }
    return j;
  }

  /**
   * Searches the four goal points, only those flagged active, within 64 pixels in the facing
   * direction.
   */
  public int findTargetIndex(int aPlr) {
    int j = -1;
    int i = 64;
    for (int h = 0; h < 4; h++) {
      if (!this.activeTargets[h]) {
        continue;
      }
      int k = approxDistance(this.goalX[h] - centerX(aPlr), 
        this.goalY[h] - centerY(aPlr));
      if ((k < i) && 
        (isInDirection(aPlr, this.aiPhase[aPlr], 
        this.goalX[h], this.goalY[h]))) {
        j = h;
        i = k;
      }
    }
    return j;
  }

  public int centerX(int aPlr) {
    return getPixelX(aPlr) + this.spriteWidth / 2;
  }

  public int centerY(int aPlr) {
    return getPixelY(aPlr) + this.spriteHeight2 / 2;
  }

  /**
   * aRight is a direction 0..7 with screen y growing downward: 0 up, 2 right, 4 down, 6 left, and
   * odd values are the diagonal quadrants between them. Any other value returns false. A point at
   * the player's own centre matches every direction.
   */
  public boolean isInDirection(int aLeft, int aRight, int aTop, int aBottom) {
    int m = centerX(aLeft);
    int l = centerY(aLeft);
    boolean flag = false;
    int i = aTop - m;
    int j = aBottom - l;
    int h = absValue(i);
    int k = absValue(j);
    switch (aRight) {
    case 0:
      // Uses integer division, so k/h >= 1 means |dy| >= |dx|. For dx=3 and dy=-5, 5/3 = 1 is
      // accepted.
      if (j <= 0)
        if (h == 0)
          flag = true;
        else
          flag = k / h >= 1;
      break;
    case 1:
      if ((j <= 0) && (i >= 0))
        flag = true;
      break;
    case 2:
      if (i >= 0)
        if (k == 0)
          flag = true;
        else
          flag = h / k >= 1;
      break;
    case 3:
      if ((j >= 0) && (i >= 0))
        flag = true;
      break;
    case 4:
      if (j >= 0)
        if (h == 0)
          flag = true;
        else
          flag = k / h >= 1;
      break;
    case 5:
      if ((j >= 0) && (i <= 0))
        flag = true;
      break;
    case 6:
      if (i <= 0)
        if (k == 0)
          flag = true;
        else
          flag = h / k >= 1;
      break;
    case 7:
      if ((j <= 0) && (i <= 0))
        flag = true;
      break;
    }
    return flag;
  }

  /**
   * Tests only the two neighbouring directions, (aRight+1)%8 and (aRight+7)%8, not aRight itself.
   * Together they cover a wider wedge centred on aRight.
   */
  public boolean isInCone(int aLeft, int aRight, int aTop, int aBottom)
  {
    return (isInDirection(aLeft, (aRight + 1) % 8, aTop, aBottom)) || 
      (isInDirection(aLeft, (aRight + 7) % 8, aTop, aBottom));
  }

  /**
   * Returns 0..aSeed-1. nextInt() % aSeed is negative for negative draws, so those are redrawn.
   * aSeed <= 0 yields 0.
   */
  public int randomInt(int aSeed) {
    if (aSeed <= 0)
      return 0;
    int j = -1;
    while (j < 0) {
      j = random.nextInt() % aSeed;
    }
    return j;
  }

  /**
   * With aKeep false, counter is set to -1 in memory and in the store, which the next loadGame
   * treats as out of range and resets. setRecord needs record 1 to exist already, as loadGame
   * ensures.
   */
  public void saveGame(String aFile, boolean aKeep)
    throws Exception
  {
    RecordStore localRecordStore = RecordStore.openRecordStore(aFile, 
      true);

    if (!aKeep) {
      this.counter = -1;
    }
    byte[] arrayOfByte = serializeState();
    localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);

    localRecordStore.closeRecordStore();
  }

  /**
   * The layout is four ints: counter, excluded, savedScore, baseX. loadGame reads the third slot
   * back into lastEvent, so both methods must change together.
   */
  private byte[] serializeState()
    throws Exception
  {
    ByteArrayOutputStream localByteArrayOutputStream = null;
    DataOutputStream localDataOutputStream = null;
    try {
      localByteArrayOutputStream = new ByteArrayOutputStream();
      localDataOutputStream = new DataOutputStream(
        localByteArrayOutputStream);
      localDataOutputStream.writeInt(this.counter);
      localDataOutputStream.writeInt(this.excluded);
      localDataOutputStream.writeInt(this.savedScore);
      localDataOutputStream.writeInt(this.baseX);
      return localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException) {
      throw localException;
    } finally {
      if (localByteArrayOutputStream != null) {
        localByteArrayOutputStream.close();
      }
      localByteArrayOutputStream = null;
      localDataOutputStream = null;
    }
  }

  /**
   * Any failure to open or parse the store ends with a fresh store holding one default record. The
   * default has counter -1, so every later load resets it again until a save writes counter 0..5.
   */
  public void loadGame(String aFile) throws Exception {
    RecordStore localRecordStore = null;
    boolean flag = false;
    try {
      localRecordStore = 
        RecordStore.openRecordStore(aFile, true);
    } catch (Exception localException1) {
      RecordStore.deleteRecordStore(aFile);
      localRecordStore = 
        RecordStore.openRecordStore(aFile, true);
      flag = true;
    }
    byte[] arrayOfByte;
    if (localRecordStore.getNumRecords() != 0) {
      arrayOfByte = localRecordStore.getRecord(1);
      DataInputStream localDataInputStream = null;

      try
      {
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        this.counter = localDataInputStream.readInt();
        this.excluded = localDataInputStream.readInt();
        this.lastEvent = localDataInputStream.readInt();
        this.baseX = localDataInputStream.readInt();
        // Only counter values 0..5 are accepted as a valid save.
        if ((this.counter >= 0) && (this.counter <= 5)) {
          localDataInputStream.close();
          localDataInputStream = null;
        } else {
          // out-of-range data: start the store afresh
          localDataInputStream.close();
          localDataInputStream = null;
          localRecordStore.closeRecordStore();
          RecordStore.deleteRecordStore(aFile);
          localRecordStore = 
            RecordStore.openRecordStore(aFile, true);
          flag = true;
        }
      }
      catch (Exception localException2)
      {
        localRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore(aFile);

        localRecordStore = 
          RecordStore.openRecordStore(aFile, true);

        this.baseX = 0;

        flag = true;
      } finally {
        if (localDataInputStream != null) {
          localDataInputStream.close();
        }
        localDataInputStream = null;
      }
    }

    // debugFlag is set only when an existing, valid record was read.
    if ((localRecordStore.getNumRecords() != 0) && (!flag))
    {
      this.debugFlag = true;
    }
    else
    {
      this.debugFlag = false;
      this.counter = -1;
      this.lastEvent = 0;
      this.savedScore = 0;
      this.excluded = 0;
      // The store was just recreated or was empty, so addRecord makes this record 1, which
      // saveGame later overwrites.
      arrayOfByte = serializeState();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
    }

    localRecordStore.closeRecordStore();
  }

  public void beginText(Graphics g, int anX, int anY, int aWidth, int aHeight, boolean aBorder)
  {
    int k = this.arrowImage.getHeight();
    this.showFrame = aBorder;
    this.dialogOpen = false;

    this.font = g.getFont();
    this.areaWidth = aWidth;
    // Wrap width, 4 pixels inside the box.
    this.lastSelect = (aWidth - 4);
    this.areaHeight = aHeight;
    this.areaX = anX;
    this.areaY = anY;

    // Visible line count, leaving room for the up and down arrows. With height 120, arrow height
    // 10 and lineHeight 14 it is (120-20-2)/14 = 7. arrowImage must be loaded and lineHeight
    // non-zero.
    this.lastState = ((this.areaHeight - 2 * k - 2) / this.lineHeight);
    this.lineCount = 0;
    this.cursorDir = 0;
    this.firstLine = 0;
    for (int h = 0; h < 100; h++)
      this.lines[h] = null;
  }

  /**
   * Call after beginText, which sets the font and wrap width. lines and lineStyles hold 100
   * entries, and more overflows them. A trailing "\n" adds one blank line, and empty text adds
   * none.
   */
  public void setText(String aText, int aType)
  {
    int j = 0; int k = 0;
    String str = "\n";
    while (j < aText.length()) {
      j = aText.indexOf(str, k);
      if (j == -1) {
        j = aText.length();
      }
      String s = aText.substring(k, j);
      if (k == j) {
        this.lines[this.lineCount] = "";
        this.lineStyles[this.lineCount] = aType;
        this.lineCount += 1;
      } else {
        wrapLine(s, aType);
      }
      k = j + str.length();
    }
    for (int h = this.lineCount; h < this.lines.length; h++) {
      this.lines[h] = null;
    }
    this.dialogOpen = true;
  }

  /**
   * Greedy wrap at spaces: j is the last break whose prefix still fits. A single word wider than
   * the box goes on a line of its own rather than being split.
   */
  public void wrapLine(String aString, int aType)
  {
    int j = -1;
    int m = 0; int n = 0;
    while (m < aString.length()) {
      int k = aString.indexOf(' ', n);
      if (k == -1) {
        k = aString.length();
      }
      String s = aString.substring(m, k);

      int l = this.font.stringWidth(s);
      if ((l <= this.lastSelect) && (k != aString.length()))
      {
        // still fits: remember this break and look for the next space
        j = k;
        n = k + 1;
        continue;
      }
      if (m < j)
      {
        // The remainder fits entirely, so it is taken to the end instead of to the last space.
        if ((k == aString.length()) && (l <= this.lastSelect)) {
          j = aString.length();
        }
        String str = aString.substring(m, j);
        this.lines[this.lineCount] = str;
        this.lineStyles[this.lineCount] = aType;
        this.lineCount += 1;
        m = j + 1;
        n = m;
        continue;
      }
      this.lines[this.lineCount] = s;
      this.lineStyles[this.lineCount] = aType;
      this.lineCount += 1;
      m = k;
    }
  }

  public void paintText(Graphics g)
  {
    int m = this.areaX;
    int l = this.areaY;
    // menu_arrows.png is a strip of three equal frames. Each draw below clips to one frame and
    // shifts the image left by k times the frame index.
    int k = this.arrowImage.getWidth() / 3;
    int j = this.arrowImage.getHeight();
    int i1 = this.font.getHeight();

    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    g.setFont(this.font);
    if (this.showFrame)
    {
      int h = 192;
      int i = 0;
      int n = 50;
      int i2 = 95;
      int i3 = m;
      int i4 = l + j / 2;
      // Alpha 192 of 255, so the box fill is about 75% opaque.
      DirectUtils.getDirectGraphics(g).setARGBColor(h << 24 | i << 16 | n << 8 | i2);
      g.fillRect(i3 + 1, i4 + 1, this.areaWidth - 2, this.areaHeight - j - 2);
      g.setColor(255, 255, 255);
      g.drawRect(i3, i4, this.areaWidth - 1, this.areaHeight - k - 1);
    }

    if (canScrollUp()) {
      int i5 = this.areaX + (this.areaWidth - k) / 2;
      int i6 = this.areaY;
      g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
      g.clipRect(i5, i6, k, j);
      g.drawImage(this.arrowImage, i5 - k, i6, 20);
    }

    // The bottom arrow shows frame 0 while more text follows and frame 2 at the end.
    int i = (!canScrollDown()) ? 2 : 0;
    int i5 = this.areaX + (this.areaWidth - k) / 2;
    int i6 = this.areaY + this.areaHeight - j;
    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    g.clipRect(i5, i6, k, j);
    g.drawImage(this.arrowImage, i5 - k * i, i6, 20);

    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    // Centres the block of lastState rows vertically, using the font height rather than
    // lineHeight.
    int i2 = this.areaY + (this.areaHeight - i1 * this.lastState) / 2;
    int i3 = this.areaX;
    for (int i7 = 0; i7 < this.lastState; i7++) {
      int i8 = i7 + this.firstLine;
      if (i8 < this.lineCount)
      {
        int i9 = g.getFont().stringWidth(this.lines[i8]);
        drawColoredText(g, this.lines[i8], i3 + (this.areaWidth - i9) / 2, 
          i2, this.lineStyles[i8]);
      }
      i2 += i1;
    }
  }

  public boolean canScrollDown()
  {
    return this.firstLine + this.lastState < this.lineCount;
  }

  public boolean canScrollUp() {
    return this.firstLine > 0;
  }

  /**
   * Pages by a full screen of lines. cursorDir is cleared so each request moves only once, and an
   * upward move clamps at line 0.
   */
  public void applyScroll()
  {
    if (this.cursorDir > 0) {
      this.cursorDir = 0;
      if (canScrollDown())
        this.firstLine += this.lastState;
    }

    if (this.cursorDir < 0) {
      this.cursorDir = 0;
      if (canScrollUp())
        this.firstLine -= this.lastState;
      if (this.firstLine < 0)
        this.firstLine = 0;
    }
  }

  /**
   * Non-zero only while in play in mode 0 (gameMode 0, gameState 5, screenState 0, not finished).
   * A win adds 1000, and 500 more when countAlive(1) is 0.
   */
  public int computeScore()
  {
    int i = 0;
    if ((this.gameMode == 0) && (this.gameState == 5) && (this.screenState == 0) && (!this.finished)) {
      i = this.lastEvent + this.matchScore + this.bonus + this.extraScore;
      if (this.matchWon) {
        i += 1000;

        if (countAlive(1) == 0) {
          i += 500;
        }
      }
    }
    return i;
  }

  public boolean isReady()
  {
    return this.finished2;
  }

  public boolean isFinished()
  {
    return this.finished;
  }

  /**
   * On failure arrowImage stays null, and beginText and paintText then throw NullPointerException.
   */
  public void loadArrows()
  {
    if (this.arrowImage == null)
      try {
        this.arrowImage = Image.createImage("/menu_arrows.png");
      }
      catch (Exception localException)
      {
      }
  }

  public void start()
  {
    this.lastEvent = 0;
    this.counter = 0;
    this.finished = false;
    this.finished2 = false;
    this.idleTicks = 0;
    // -1 means no screen state has been set yet, so there is nothing to refresh.
    if (this.screenState != -1) {
      refreshForState(this.screenState);
    }
    loadArrows();
    changeScreen(2);
    super.start();
  }

  public void pause() {
    SoundManager.stopSound();
    super.pause();
  }

  public void resume()
  {
    this.aiStep = 0;
    this.backgroundDrawn = false;

    // Runs once after cupFlag is set: reloads the cup save and opens screen 6.
    if (this.cupFlag) {
      this.finished = false;
      this.gameMode = 0;
      try {
        loadGame("CupSave");
      } catch (Exception localException1) {
      }
      loadArrows();
      this.finished2 = true;
      this.cupFlag = false;

      changeScreen(6);
    }

    super.resume();
  }

  public void stop()
  {
    // loadGame overwrites counter, excluded, lastEvent and baseX. Only baseX is put back from
    // before the call, and savedScore takes the lastEvent just loaded.
    int i = this.baseX;
    try
    {
      MenuScreen.soundSetting.save();
    }
    catch (Exception localException1) {
    }
    try {
      loadGame("CupSave");
      this.debugFlag = false;
      this.savedScore = this.lastEvent;
      this.baseX = i;
      saveGame("CupSave", true);
    } catch (Exception localException3) {
    }
    SoundManager.stopSound();

    super.stop();
  }

  public void onTick()
  {
  }

  public void hideNotify() {
    // Pauses and shows the menu only during play and when not already stopped.
    if ((this.screenState == 0) && 
      (!isStopped())) {
      pause();
      showMenuList();
    }
  }
}
