import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas extends ScoreScreen
{
    private boolean finishFlag = false;
    private boolean cupFlag = false;
    private boolean winnerFound;
    private int accelX;
    private int excluded;
    private int chosenPlayer;
    private boolean bonusEnabled2;
    private boolean awayWinner2;
    private int deathX;
    private int deathY;
    private int animTimer;
    private boolean dialogOpen = false;
    private short scoreSprite[] = null;
    private short armorFrames[] = null;
    private short accelTable[] = null;
    private short extraBox1[] = null;
    private short extraBox2[] = null;
    private short ballSprite[] = null;
    private short effectSprite[] = null;
    private int baseX;
    private int scroll = 0;
    private int animTick = 0;
    private int lineHeight;
    private boolean scoredLastFrame = false;
    private int pairCount;
    private int commandPhase;
    private int cursorRawY;
    private int[] selectedUnits;
    private int startingPlayer;
    private boolean aimed[];
    private int charge;
    private int cameraShift;
    private int chargeDelay;
    private int tileSize;
    private int attackPhase;
    private int distanceCount;
    private int hitCounter;
    private int accelY;
    private int elapsedTime;
    private int activePlayer;
    private boolean dragging;
    private int hintTimer;
    private int cooldown2;
    private int mapTimer;
    private int lastPicked;
    private int pulse;
    private int cooldown;
    private int lastSelected;
    private int bounceCount;
    private int dir;
    private int[] bestGoal;
    private int[] bestGoalX;
    private int[] velocityX;
    private int playerStateA[];
    private int playerSpeed[];
    private int[] alertCounts;
    private int[] angle;
    private int[] cityPosY;
    private int[] ballStateSet;
    private int[] playerStateSet;
    private int[] cooldowns;
    private int idle[];
    private int accelYs[];
    private int[] foulCounter;
    private int[] accelerationY;
    private int accelXs[];
    private int[] playerY;
    private int[] baseIcons;
    private int[] aiPhase;
    private int[] animFrames;
    private int[] moveTicks;
    private boolean[] particlePhase;
    private int particleX[];
    private int particleY[];
    private int[] particleType;
    private boolean[] disabledFlags;
    private int spriteWidth;
    private int spriteHeight2;
    private int[] eventArg;
    private int[] cooldownSet;
    private int eventType[];
    private boolean continuePressed = false;
    private int combo = 0;
    private int cupRound = 0;
    private boolean[] flaggedUnits;
    private boolean[] markedUnits;
    private int[] scores;
    private int gameMode2;
    private int minutes;
    private int seconds;
    private int chargeIndex;
    private int[] aiTarget;
    private boolean isReady;
    private int agroTimer;
    private int fieldDepth;
    private Image spriteImage = null;
    private Image arrowImage = null;
    private int playerIndex = 0;
    private boolean initialized = false;
    private int gameState;
    private int frameCounter;
    private int[] playerCoins;
    private int[] hitCounts;
    private int[] deadCount;
    private int[] lastFrameX;
    private int[] ballMarkSet;

    public void setUnitFrame(int i)
    {
        int j;
        // Frames 7 and 8 pick their own icon pairs (7/5 and 1/3). Any other frame gets 0 facing
        // right or 4 facing left.
        if(pickSpriteFrame(i) == 7)
        {
            if(isFacingRight(i))
                j = 7;
            else
                j = 5;
        } else
        if(pickSpriteFrame(i) == 8)
        {
            if(isFacingRight(i))
                j = 1;
            else
                j = 3;
        } else
        if(isFacingRight(i))
            j = 0;
        else
            j = 4;
        // Both arrays start from the same value.
        baseIcons[i] = j;
        aiPhase[i] = j;
    }

    public void resetGame(int i)
    {
        animTimer = 0;
        cooldown2 = 0;
        distanceCount = 0;
        attackPhase = 0;
        lastSelected = 0;
        hitCounter = 0;
        hintTimer = 0;
        pulse = 0;
        cooldown = 0;
        lastPicked = 0;
        mapTimer = 1000;
        agroTimer = 0;
        elapsedTime = 0;
        activePlayer = 0;
        initialized = true;
        playerCoins[0] = 0;
        playerCoins[1] = 0;
        for(int j = 0; j < 2; j++)
            cooldownSet[j] = 0;

        // Every per-unit array here must hold at least 8 entries, and cooldownSet at least 2.
        for(int k = 0; k < 8; k++)
        {
            // Positions are fixed point with 7 fraction bits, and the subtraction binds before the
            // shift. Example: x 128, spriteWidth 16 gives (128 - 8) << 7 = 15360.
            bestGoal[k] = getUnitX(k, pickSpriteFrame(k)) - spriteWidth / 2 << 7;
            // The anchor sits three quarters of the sprite height above the spot, so the unit's
            // feet land near it.
            bestGoalX[k] = getUnitY(k, pickSpriteFrame(k)) - 3 * spriteHeight2 / 4 << 7;
            velocityX[k] = 0;
            angle[k] = 0;
            setUnitFrame(k);
            playerStateA[k] = getPixelX(k);
            playerSpeed[k] = getPixelY(k);
            alertCounts[k] = 0;
            playerStateSet[k] = 0;
            cooldowns[k] = 0;
            idle[k] = 0;
            foulCounter[k] = 0;
            accelerationY[k] = 0;
            playerY[k] = 0;
            accelXs[k] = 0;
            accelYs[k] = 0;
            moveTicks[k] = 0;
            animFrames[k] = 0;
            deadCount[k] = 0;
            hitCounts[k] = 0;
            // Last-frame positions start equal to the new targets, so nothing jumps on the first
            // update.
            lastFrameX[k] = bestGoal[k];
            ballMarkSet[k] = bestGoalX[k];
            resetUnit(k);
        }

        System.out.println("setStartingPlayers");
        // This runs only after all 8 units have been placed and reset.
        pickStartingPlayer(i);
        System.out.println("setStartingPlayers ok");
        isReady = false;
    }

    public void drawPlayerTags(Graphics g)
    {
        for(int i = 0; i < 2; i++)
        {
            if(cooldownSet[i] > 0)
            {
                int j;
                int k;
                // A negative eventArg anchors the tag to the ball instead of a unit.
                if(eventArg[i] >= 0)
                {
                    j = centerX(eventArg[i]) - getSpriteWidth(eventType[i]) / 2;
                    k = getPixelY(eventArg[i]);
                } else
                {
                    j = centerXOfBall() - getSpriteWidth(eventType[i]) / 2;
                    k = getCursorY();
                }
                // The tag rises from 0 to 32 pixels as cooldownSet falls from 1200. At 600 it has
                // risen 16.
                int l = j - getCameraX();
                // the tag rises as its timer runs down
                int i1 = k - (1200 - cooldownSet[i]) * 32 / 1200 - getCameraY();
                clipTopArea(g);
                drawFrame(g, spriteImage, scoreSprite, eventType[i], l, i1);
            }
        }

    }

    public void drawCountdown(Graphics g)
    {
        if(animTimer > 0)
        {
            // i climbs 3 steps per 1000 of elapsed time. It is clamped at 3, so frames 4 to 7 play
            // and the last one holds once animTimer is below 7000.
            int i = 24 * (8000 - animTimer) / 8000;
            int j = deathX - getCameraX();
            int k = deathY - getCameraY();
            clipTopArea(g);
            if(i > 3)
                i = 3;
            int i1 = 4 + i;
            drawFrame(g, spriteImage, scoreSprite, i1, j - getSpriteWidth(i1) / 2, k);
        }
    }

    public void paintGame(Graphics g)
    {
        // In state 1, after frameCounter passes 3000, the 176x208 screen is blanked and only the
        // footer shows.
        if(gameState == 1 && frameCounter > 3000)
        {
            clipFullScreen(g);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            paintFooter(g);
        } else
        {
            drawWorld(g);
            for(int i = 0; i < 8; i++)
            {
                // Only units with disabledFlags set get marker sprite 66 drawn under them.
                if(!disabledFlags[i])
                    continue;
                int l = getPixelX(i) - getCameraX();
                int j1 = getPixelY(i) - getCameraY();
                clipTopArea(g);
                drawFrame(g, spriteImage, scoreSprite, 66, l + (spriteWidth - getSpriteWidth(66)) / 2, j1 + spriteHeight2 - getSpriteHeight(66) / 3);
            }

            // The selector is drawn before the units so they cover it. The pointer below is drawn
            // late so it stays on top.
            if(isActive(playerIndex) && !isInputBlocked())
                drawSelector(g);
            drawCountdown(g);
            paintTargetMarkers(g);
            paintSortedUnits(g);
            drawHud(g);
            if(dragging && aiTarget[playerIndex] > 0)
            {
                paintLeftMeter(g);
                paintRightMeter(g);
            }
            if(attackPhase == 1 || attackPhase == 2)
                drawRotatingStrip(g, cupRound, spriteImage, scoreSprite);
            drawPlayerTags(g);
            if(isActive(playerIndex) && !isInputBlocked())
                drawPointer(g);
            paintFooter(g);
            if(gameState == 2)
                drawStatBars(g);
            drawMessage(g);
        }
    }

    public void drawRotatingStrip(Graphics g, int i, Image image, short aword0[])
    {
        int k = 200;
        short word0 = aword0[k + 2];
        short word1 = aword0[k + 3];
        short word2 = aword0[k];
        short word3 = aword0[k + 1];
        int l = getSpriteWidth(50);
        int i1 = getSpriteHeight(50);
        int j1 = 88;
        int k1 = 103 + 1;
        // Only round 2 draws anything.
        if(i == 2)
        {
            int l1 = j1 - l / 2;
            int j2 = k1 - i1 / 2;
            // draw the sprite one column at a time, shifted along a moving sine wave
            for(int l2 = 0; l2 < l; l2++)
            {
                // Two full waves span the sprite width (720 degrees), and the phase turns 360
                // degrees for every 2000 of combo.
                int i6 = i1 * sinDegrees(720 * l2 / l + 360 * (combo % 2000) / 2000) / 256 / 6;
                clipTopArea(g);
                // The 1-pixel-wide clip makes the full image draw below show only the current
                // column. word2 and word3 place that column of the sheet at the target.
                g.clipRect(l1 + l2, j2 + i6, 1, word1);
                g.drawImage(image, l1 - word2, (j2 - word3) + i6, 20);
            }

        }
    }

    public void drawArrowButtons(Graphics g)
    {
        // charge and cameraShift are fixed point, so the shift by 7 gives pixels.
        int i = (charge >> 7) - getCameraX();
        int j = (cameraShift >> 7) - getCameraY();
        int k = getSpriteWidth(10) / 4;
        int l = getSpriteHeight(10);
        int j1 = 0;
        // Outside the open range 0 to 1000 of chargeDelay the arrows blink, with j1 toggling 0/1
        // every 250 ticks of animTick.
        if(chargeDelay <= 0 || chargeDelay >= 1000)
            j1 = animTick % 500 / 250;
        clipTopArea(g);
        // Sprite 10 is cut into quarter-width cells. The left arrow uses cell 0 or 2 and the right
        // arrow uses cell 1 or 3.
        drawUnitSpriteOffset(g, spriteImage, scoreSprite, 10, i, j, 2 * k * j1, 0, k, l);
        clipTopArea(g);
        drawFrame(g, spriteImage, scoreSprite, 11, i + k, j + l - getSpriteHeight(11));
        clipTopArea(g);
        drawUnitSpriteOffset(g, spriteImage, scoreSprite, 10, i + k + getSpriteWidth(11), j, k + 2 * k * j1, 0, k, l);
    }

    public boolean isSelectionValid()
    {
        // Only indices 0 to 4 count as valid.
        return baseX >= 0 && baseX < 5;
    }

    public void drawMessage(Graphics g)
    {
        boolean flag = false;
        // At most 5 lines are ever filled (state 2, phase 0).
        String as[] = new String[10];
        int j = 0;
        if(!dialogOpen)
        {
            if(gameState == 6)
            {
                flag = true;
                as[j] = loadStringResource(40);
                j++;
            } else
            if(gameState == 2)
            {
                if(commandPhase == 0)
                {
                    flag = true;
                    if(isSelectionValid())
                    {
                        as[j] = loadStringResource(26);
                        j++;
                        as[j] = loadStringResource(27);
                        j++;
                        if(minutes == 0 && seconds == 0 && gameMode2 == 1)
                        {
                            as[j] = loadStringResource(61);
                            j++;
                        }
                        as[j] = "\n";
                        j++;
                    }
                    as[j] = loadStringResource(36);
                    j++;
                } else
                if(commandPhase == 2)
                {
                    flag = true;
                    if(isActive(selectedUnits[0]) && isActive(selectedUnits[1]))
                    {
                        as[j] = loadStringResource(44);
                        j++;
                    } else
                    if(!isActive(selectedUnits[0]))
                    {
                        as[j] = loadStringResource(41);
                        j++;
                    } else
                    if(!isActive(selectedUnits[1]))
                    {
                        as[j] = loadStringResource(43);
                        j++;
                    }
                }
            } else
            if(gameState == 1)
            {
                flag = true;
                if(minutes == 0 && seconds == 0 && gameMode2 == 1)
                {
                    as[j] = loadStringResource(50);
                    j++;
                    as[j] = loadStringResource(28);
                    j++;
                } else
                {
                    as[j] = loadStringResource(25);
                    j++;
                }
            } else
            if(gameState == 3)
            {
                flag = true;
                // This fires only at exactly 90 seconds in mode 0. baseX advances on every call
                // that gets here.
                if(minutes * 60 + seconds == 90 && gameMode2 == 0 && isSelectionValid())
                {
                    if(baseX > 4)
                        as[j] = (new StringBuffer()).append(loadStringResource(53 + baseX)).append("\n").toString();
                    else
                        as[j] = (new StringBuffer()).append(loadStringResource(20 + baseX)).append("\n").toString();
                    j++;
                    baseX++;
                }
                as[j] = loadStringResource(36);
                j++;
            } else
            if(gameState == 4)
            {
                flag = true;
                as[j] = loadStringResource(51);
                j++;
            } else
            if(gameState == 5)
            {
                // A wiped-out side is checked before scores, so it decides the result even when
                // scores differ. On a tie with neither flag set, no line is added.
                int i = countAlive(1);
                int k = countAlive(0);
                flag = true;
                if(i == 0)
                {
                    as[j] = loadStringResource(45);
                    j++;
                    as[j] = loadStringResource(42);
                    j++;
                } else
                if(k == 0)
                {
                    as[j] = loadStringResource(46);
                    j++;
                    as[j] = loadStringResource(41);
                    j++;
                } else
                if(scores[0] > scores[1])
                {
                    as[j] = loadStringResource(50);
                    j++;
                    as[j] = loadStringResource(42);
                    j++;
                } else
                if(scores[0] < scores[1])
                {
                    as[j] = loadStringResource(50);
                    j++;
                    as[j] = loadStringResource(41);
                    j++;
                } else
                if(awayWinner2)
                {
                    as[j] = loadStringResource(41);
                    j++;
                } else
                if(bonusEnabled2)
                {
                    as[j] = loadStringResource(42);
                    j++;
                }
            }
            if(flag)
            {
                int l = 83;
                // A 172-wide box centred on the 176 screen starts at x 2.
                int i1 = 172;
                int j1 = lineHeight * 2;
                int k1 = 2;
                // The height is at least 83, or two arrow heights plus two text lines plus 2 if
                // that is taller.
                int l1 = arrowImage.getHeight() * 2 + j1 + k1;
                setSmallFont(g);
                if(l < l1)
                    l = l1;
                beginText(g, (176 - i1) / 2, 0, i1, l, true);
                for(int i2 = 0; i2 < j; i2++)
                    setText(as[i2], 2);

            }
        }
        // In state 6 the open dialog waits until bestGoalX[chargeIndex] has reached cameraShift.
        // In state 2 it is hidden during command phase 1.
        if(dialogOpen && (gameState != 6 || bestGoalX[chargeIndex] == cameraShift) && (gameState != 2 || commandPhase != 1))
        {
            clipFullScreen(g);
            paintText(g);
        }
    }

    public void setSmallFont(Graphics g)
    {
        // This is a proportional, bold, small font. lineHeight is cached here for later layout.
        g.setFont(Font.getFont(64, 1, 8));
        lineHeight = g.getFont().getHeight();
    }

    public void setLargeFont(Graphics g)
    {
        // Size 0 is the medium font.
        g.setFont(Font.getFont(64, 1, 0));
        lineHeight = g.getFont().getHeight();
    }

    public int getUnitX(int i, int j)
    {
        int k = 0;
        int l = 0;
        // Frames 3, 6 and 9 keep the centre column, frames 2, 5 and 8 move 48 left, and frames 1,
        // 4 and 7 move 48 right. A unit with no opponents always stays at 128.
        if(countOpponents(i) == 0 || j == 3 || j == 6 || j == 9)
            k = 0;
        else
        if(j == 2 || j == 5 || j == 8)
            k = -48;
        else
        if(j == 1 || j == 4 || j == 7)
            k = 48;
        return k + 128;
    }

    public int getUnitY(int i, int j)
    {
        int k = 0;
        // With no opponents the row is fixed at 202 before mirroring, whatever the frame.
        if(countOpponents(i) == 0)
            k = 202;
        else
        if(j == 5 || j == 6 || j == 4)
            k = 144;
        else
        if(j == 1 || j == 3 || j == 2)
            k = -160;
        else
        if(j == 7 || j == 9 || j == 8)
            k = 32;
        // The enemy side mirrors around 272. Example: frame 5 gives 416 for an own unit and 128
        // for an enemy one.
        if(isEnemyUnit(i))
            k = -k;
        return 270 + 2 + k;
    }

    private void setColorIndex(Graphics g, int i)
    {
        switch(i)
        {
        case 1:
            g.setColor(0, 0, 0);
            break;

        case 2:
            g.setColor(255, 255, 0);
            break;

        case 0:
            g.setColor(255, 255, 255);
            break;

        case 3:
            g.setColor(255, 0, 0);
            break;

        case 4:
            g.setColor(0, 0, 255);
            break;
        }
    }

    private void drawColoredText(Graphics g, String s, int i, int j, int k)
    {
        setColorIndex(g, k);
        g.drawString(s, i, j, 20);
    }

    private void drawOutlinedText(Graphics g, String s, int i, int j, int k)
    {
        boolean flag = false;
        // The left edge is clamped to 0. Text too wide for 176 switches to the small font, which
        // stays set on g and lineHeight. If it still does not fit, nothing is drawn.
        if(i < 0)
            i = 0;
        if(i + g.getFont().stringWidth(s) > 176)
        {
            setSmallFont(g);
            if(i + g.getFont().stringWidth(s) > 176)
                flag = true;
        }
        if(!flag)
        {
            // A black copy one pixel right gives the shadow.
            g.setColor(0, 0, 0);
            g.drawString(s, i + 1, j, 20);
            setColorIndex(g, k);
            g.drawString(s, i, j, 20);
        }
    }

    private void drawCenteredText(Graphics g, String s, int i, int j, int k)
    {
        // Vertical centring uses the cached lineHeight, not the current font's height.
        drawOutlinedText(g, s, i - g.getFont().stringWidth(s) / 2, j - lineHeight / 2, k);
    }

    public void drawSelector(Graphics g)
    {
        int i = getPixelX(playerIndex) - getCameraX();
        int j = getPixelY(playerIndex) - getCameraY() + spriteHeight2;
        int k = i + (spriteWidth - getSpriteWidth(65)) / 2;
        int l = j - getSpriteHeight(65) / 2;
        clipTopArea(g);
        drawFrame(g, spriteImage, scoreSprite, 65, k, l);
    }

    public void drawStatBars(Graphics g)
    {
        int i = 58;
        clipTopArea(g);
        for(int k = 0; k < 64; k++)
        {
            if(!particlePhase[k])
                continue;
            int j = (particleX[k] >> 7) - getCameraX();
            int l = (particleY[k] >> 7) - getCameraY();
            g.setColor(192, 0, 0);
            g.fillRect(j, l, 2, 2);
        }

        clipTopArea(g);
        int i1 = ballStateSet[selectedUnits[0]];
        int j1 = cityPosY[selectedUnits[0]];
        int k1 = 10;
        // The left bar starts at 15 and the right bar at 103.
        int l1 = (88 - i) / 2;
        int i2 = 2;
        // The bar width scales to 58. Example: 5 of 10 gives 29. A unit with any health left
        // always shows at least 1 pixel.
        int j2 = i * j1 / i1;
        if(j2 < 1 && j1 > 0)
            j2 = 1;
        g.setColor(0, 0, 0);
        g.fillRect(l1 - 1, i2 - 1, i + 2, k1 + 2);
        setHealthColor(g, selectedUnits[0]);
        g.fillRect(l1, i2, j2, k1);
        clipTopArea(g);
        int k2 = ballStateSet[selectedUnits[1]];
        int l2 = cityPosY[selectedUnits[1]];
        int i3 = 88;
        l1 += i3;
        j2 = i * l2 / k2;
        if(j2 < 1 && l2 > 0)
            j2 = 1;
        i3 = i - j2;
        g.setColor(0, 0, 0);
        g.fillRect(l1 - 1, i2 - 1, i + 2, k1 + 2);
        setHealthColor(g, selectedUnits[1]);
        // The right bar grows leftward from its right end at 161.
        g.fillRect(l1 + i3, i2, i - i3, k1);
        int j3 = getSpriteWidth(74) / 8;
        int k3 = getSpriteHeight(74);
        clipFullScreen(g);
        int l3 = (88 - i) / 2;
        int i4 = i2 + k1 + 4;
        clipTopArea(g);
        drawUnitSpriteOffset(g, spriteImage, scoreSprite, 74, l3, i4, excluded * j3, 0, j3, k3);
        // The right icon's right edge lines up with 161, the end of the right bar.
        l3 += 88 + i;
        l3 -= j3;
        clipTopArea(g);
        drawUnitSpriteOffset(g, spriteImage, scoreSprite, 74, l3, i4, chosenPlayer * j3, 0, j3, k3);
        paintProgressBar(g);
    }

    public void setHealthColor(Graphics g, int i)
    {
        int j = cityPosY[i];
        int k = ballStateSet[i];
        // Below one third of the maximum is red and below two thirds is yellow. Integer division:
        // a maximum of 10 gives thresholds 3 and 6.
        if(j < k / 3)
            g.setColor(255, 0, 0);
        else
        if(j < 2 * k / 3)
        {
            g.setColor(255, 255, 0);
        } else
        {
            g.setColor(0, 255, 0);
        }
    }

    // draws an edge arrow pointing towards the selected unit when it is off screen
    public void drawPointer(Graphics g)
    {
        int i = (getPixelX(playerIndex) + spriteWidth / 2) - getCameraX();
        int j = (getPixelY(playerIndex) + spriteHeight2 / 2) - getCameraY();
        if(!overlapsScreen(i, j, 0, 0))
        {
            int k = -1;
            int l = -1;
            int i1 = 8;
            int j1 = 8;
            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            boolean flag3 = false;
            // Coordinates are clamped to the 176-wide screen and fieldDepth, and the flags record
            // which edges were hit.
            if(i <= 0)
            {
                flag2 = true;
                i = 0;
            } else
            if(i + i1 >= 176)
            {
                flag3 = true;
                i = 176 - i1;
            }
            if(j <= 0)
            {
                flag = true;
                j = 0;
            } else
            if(j + j1 >= fieldDepth)
            {
                flag1 = true;
                j = fieldDepth - j1;
            }
            clipTopArea(g);
            g.setColor(255, 255, 0);
            // Corners draw diagonal triangles. Plain edges draw a 5-row wedge whose point faces
            // that edge. Example: top rows are 1, 3, 5, 7, 9 wide, centred at i + 4.
            if(flag && flag3)
            {
                for(int k1 = 0; k1 < i1 - 1; k1++)
                    g.fillRect(i + k1, j + k1, i1 - 1 - k1, 1);

            } else
            if(flag && flag2)
            {
                for(int l1 = 0; l1 < i1 - 1; l1++)
                    g.fillRect(i, j + l1, i1 - 1 - l1, 1);

            } else
            if(flag)
            {
                for(int i2 = 0; i2 < i1 - 3; i2++)
                    g.fillRect((i + 4) - i2, j + i2, 1 + 2 * i2, 1);

            } else
            if(flag1 && flag3)
            {
                for(int j2 = 0; j2 < i1 - 1; j2++)
                    g.fillRect((i + i1 - 1) - 1 - j2, j + j2, 1 + j2, 1);

            } else
            if(flag1 && flag2)
            {
                for(int k2 = 0; k2 < i1 - 1; k2++)
                    g.fillRect(i, j + k2, 1 + k2, 1);

            } else
            if(flag1)
            {
                for(int l2 = 0; l2 < i1 - 3; l2++)
                    g.fillRect(i + l2, j + l2, 1 + (4 - l2) * 2, 1);

            } else
            if(flag2)
            {
                for(int i3 = 0; i3 < i1 - 3; i3++)
                    g.fillRect((i + 4) - i3, j + i3, 1, 1 + (4 - i3) * 2);

            } else
            {
                for(int j3 = 0; j3 < i1 - 3; j3++)
                    g.fillRect(i + j3, j + j3, 1, 1 + (4 - j3) * 2);

            }
        }
    }

}
