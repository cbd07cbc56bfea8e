import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas extends ScoreScreen {
    private static final int TEX_TILE_START = 77;
    private static final int TEX_TILE_FIRST = 15;
    private static final int TEX_TILE_SKY = 14;

    private static final int TEX_ICON_STOPWATCH = 70;
    private static final int TEX_ICON_WINGBORDER = 73;
    private static final int TEX_TILE_FIELDBORDER = 72;

    private boolean finished = false;
    private boolean started = false;
    private boolean finished2;
    private int nextState;
    private boolean backgroundDrawn = false;
    private int excluded;
    private int chosenPlayer;
    private boolean awayWinner2;
    private int animTimer;
    private boolean dialogOpen = false;
    private short[] scoreSprite = null;
    private short[] specSprite = null;
    private short[] accelTable = null;
    private short[] box3Data = null;
    private int visible;
    private int lineHeight;
    private boolean cupFlag = false;
    // scroll position, fixed point (<< 7)
    private int scrollX;
    private int scrollY;
    // scroll speed
    private int ballY;
    private int ballX;
    // scroll target
    private int baseY;
    private int cameraY;
    private int[] selectedUnits;
    private int pairCount;
    private boolean[] aimed;
    private int spriteWidth2;
    private int spriteHeight;
    private int elapsedTime;
    private int duration;
    private boolean dragging;
    private int awayGoals;
    private int activePlayer;
    private int lastPicked;
    private int pulse;
    private int cooldown;
    private int prevAng;
    private int cooldown2;
    private int[] cityOwner;
    private int[] kinds;
    private int[] cityPosY;
    private int[] baseIcons;
    private int[] animFrames;
    private int spriteWidth;
    private int spriteHeight2;
    private boolean cupFlag2 = false;
    private boolean finished3 = false;
    private boolean[] flags;
    private boolean[] hasLeftBlock;
    private boolean[] fallenFlags;
    private boolean[] alive;
    private int chargeIndex;
    private int fieldDepth;
    private Image backgroundImage = null;
    private Image spriteImage = null;
    private Image bannerImage = null;
    private int playerIndex = 0;
    private int gameState;

    /**
     * Draws the shadow and then the marker, so the marker ends up on top. Nothing is drawn in
     * state 2.
     */
    public void drawSelection(Graphics g) {

        if (gameState == 2) {

            return;
        }
        int fy = 0;

        int width = spriteWidth2;
        int height = spriteHeight;
        // dragging - additive offsets for icons from primary
        int size = 0; // what we draw
        int offsetX, offsetY;
        if (dragging) {
            offsetX = getPixelX(awayGoals) - getCameraX() - spriteWidth2 / 2;
            offsetY = getPixelY(awayGoals) - getCameraY() - spriteHeight / 2;
            // Only values 0 to 7 move the marker; any other value leaves it centred on the unit.
            switch (baseIcons[awayGoals]) {
                case 0:
                    offsetX += spriteWidth * 4 / 7;
                    offsetY += 2 * spriteHeight2 / 6;
                    break;
                case 1:
                    offsetX += spriteWidth * 6 / 8;
                    offsetY += 2 * spriteHeight2 / 4;
                    break;
                case 2:
                    offsetX += spriteWidth * 5 / 6;
                    offsetY += 4 * spriteHeight2 / 5;
                    break;
                case 3:
                    offsetX += spriteWidth * 2 / 3;
                    offsetY += 7 * spriteHeight2 / 8;
                    break;
                case 4:
                    offsetX += spriteWidth * 1 / 2;
                    offsetY += 7 * spriteHeight2 / 8;
                    break;
                case 5:
                    offsetX += spriteWidth * 1 / 5;
                    offsetY += 7 * spriteHeight2 / 8;
                    break;
                case 6:
                    offsetX += spriteWidth * 1 / 6;
                    offsetY += 4 * spriteHeight2 / 5;
                    break;
                case 7:
                    offsetX += spriteWidth * 2 / 8;
                    offsetY += 2 * spriteHeight2 / 4;
                    break;
            }
        } else {
            // Raises the marker as elapsedTime grows, capped at spriteHeight2. For example, 35000
            // with spriteHeight2 of 24 gives a 12-pixel rise.
            fy = (elapsedTime * spriteHeight2) / 70000;
            if (fy > spriteHeight2) {
                fy = spriteHeight2;
            }
            offsetX = getCursorX() - getCameraX();
            offsetY = getCursorY() - getCameraY();
            // Frame 0 is used up to 20000, frame 1 up to 40000, and frame 2 after that.
            if (elapsedTime > 40000) {
                size = 2;
            } else if (elapsedTime > 20000) {
                size = 1;
            }
        }
        if (overlapsScreen(offsetX, offsetY, height, width)) {
            {
                // Frame 3 is the shadow, centred on the marker and offset 2 pixels right and down.
                int xx = offsetX - (getSpriteWidth(3) - spriteWidth2) / 2 + 2, yy = offsetY - (getSpriteHeight(3) - spriteHeight) / 2 + 2;
                clipTopArea(g);

                drawFrame(g, this.spriteImage, scoreSprite, 3, xx, yy);
            }

            // width and height are reused here as the draw position of the marker frame.
            width = offsetX - (getSpriteWidth(size) - spriteWidth2) / 2;
            height = offsetY - (getSpriteHeight(size) - spriteHeight) / 2 - fy;
            clipTopArea(g);
            drawFrame(g, this.spriteImage, scoreSprite, size, width, height);
        }
    }

    // board drawing
    public void drawBackdrop(Graphics g) {
        fillRegion(g, 64, 64, 256, 512, 124, 132, 148);
    }

    public void drawTerrain(Graphics g) {
        // Only rows 0 and 1 are drawn. The screen spans 5.5 tiles, so 6 columns are drawn, plus
        // one more when the shift leaves a gap: with shX 20, 6 * 32 - 20 = 172 < 176 gives 7.
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        int toY = 2;
        int toX = fromX + 5 + 1;
        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }
        if (fromY < toY) {
            for (int j = fromY; j < toY; j++) {
                for (int i = fromX; i < toX; i++) {
                    int x = (i - fromX) * 32 - shX;
                    int y = (j - fromY) * 32 - shY;

                    int tile = -1;
                    // draw tile here
                    g.setClip(x, y, 32, 32);
                    // Columns 3 and 4 form the gap between the two side runs; i % 3 cycles three
                    // tile variants on each side.
                    if (j == 0) {
                        if (i < 3) {
                            tile = 7 + i % 3;
                        } else if (i < 5) {
                            tile = 7 + 6;
                        } else {
                            tile = 7 + (i - 5) % 3;
                        }
                    } else {
                        if (i < 3) {
                            tile = 7 + 3 + i % 3;
                        } else if (i == 3) {
                            tile = -2;
                        } else if (i == 4) {
                            tile = -1;
                        } else {
                            tile = 7 + 3 + (i - 5) % 3;
                        }
                    }
                    clipTopArea(g);
                    if (tile >= 0) {
                        drawFrame(g, spriteImage, scoreSprite, TEX_TILE_START + tile, x, y);
                    } else {
                        g.setColor(124, 132, 148);
                        g.fillRect(x, y, 32, 32);
                        g.setColor(0, 0, 0);
                        g.fillRect(x, y, 32, (32) / 2);
                        // Tile -2 adds a black staircase below the top half, narrowing by 2 pixels
                        // per 2-pixel row, from 16 wide down to 2.
                        if (tile == -2) {
                            for (int dy = 0; dy < (32) / 2; dy += 2) {
                                g.fillRect(x, y + dy + (32) / 2, (32) / 2 - dy, 2);
                            }
                        }
                    }
                }
            }

        }
    }

    public void setTeamColor(Graphics g, int teamIndex, int strength) {
        // Team 0 takes its colour from excluded and the other team from chosenPlayer. An id
        // outside 0 to 7 leaves the current colour unchanged.
        int teamId = (getTeam(teamIndex) == 0 ? excluded : chosenPlayer);
        if (strength == 0) {
            switch (teamId) {
                case 0:
                    g.setColor(8, 150, 228);
                    break;

                case 1:
                    g.setColor(255, 190, 00);
                    break;

                case 2:
                    g.setColor(150, 60, 140);
                    break;

                case 3:
                    g.setColor(0, 232, 0);
                    break;

                case 4:
                    g.setColor(255, 255, 255);
                    break;

                case 5:

                    g.setColor(190, 0, 210);
                    break;

                case 6:
                    g.setColor(0, 0, 255);
                    break;

                case 7:
                    g.setColor(120, 120, 120);
                    break;
            }

        } else {
            switch (teamId) {
                case 0:
                    g.setColor(255, 255, 255);
                    break;

                case 1:
                    g.setColor(255, 190, 00);
                    break;

                case 2:
                    g.setColor(255, 255, 00);
                    break;

                case 3:
                    g.setColor(0, 232, 0);
                    break;

                case 4:
                    g.setColor(255, 0, 0);
                    break;

                case 5:

                    g.setColor(190, 0, 210);
                    break;

                case 6:
                    g.setColor(0, 0, 255);
                    break;

                case 7:
                    g.setColor(0, 0, 0);
                    break;
            }
        }
    }

    public void setShadeColor(Graphics g, int teamIndex, int strength) {
        int teamIdx = teamIndex;
        // setColor rejects components above 255, so strength must stay at 0 to 2 for palette 4 and
        // 0 to 5 for palette 2.
        int colVar = strength * 40;
        int paal = 0;

        if (teamIndex >= 4) {
            teamIdx -= 4;
            // Indexes 4 and up belong to the second team. For example, index 1 with team 2 gives
            // 27 % 5 = 2, yellow. A negative sum gives a negative remainder that matches no case,
            // so the colour stays unchanged.
            paal = (teamIdx + chosenPlayer) * 9 % 5;

        } else {
            paal = (teamIdx + excluded) * 9 % 5;
        }

        switch (paal) {
            case 0:
                g.setColor(colVar, colVar, colVar);
                break;

            case 1:
                g.setColor(255, colVar, colVar);
                break; // pink

            case 2:
                g.setColor(255, 255, 21 + colVar);
                break; // yellow

            case 3:
                g.setColor(168, 56, 00);
                break; // brown

            case 4:

                g.setColor(242, 142 + colVar, colVar / 2);
                break; // sand color
        }
    }

    /**
     * Takes world-space corners, not a width and height. The rectangle is clipped to the 176-pixel
     * width and to fieldDepth, and nothing is drawn if it ends up empty or inverted.
     */
    public void fillRegion(Graphics g, int x1, int y1, int x2, int y2, int col3R, int col3G, int col3B) {
        // clip to the screen
        x1 -= getCameraX();
        y1 -= getCameraY();

        x2 -= getCameraX();
        y2 -= getCameraY();
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 > 176) {
            x2 = 176;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (y2 > fieldDepth) {
            y2 = fieldDepth;
        }
        x2 -= x1;
        y2 -= y1;
        if (x2 > 0) {
            if (y2 > 0) {
                clipTopArea(g);
                g.setColor(col3R, col3G, col3B);
                g.fillRect(x1, y1, x2, y2);
            }
        }

    }

    /**
     * idx is relative to TEX_TILE_START, and xx and yy are tile cells, not pixels.
     */
    public void drawTileSprite(Graphics g, int xx, int yy, int idx) {
        idx += TEX_TILE_START;
        int x = 32 * xx, y = 32 * yy;

        x -= getCameraX();
        y -= getCameraY();
        clipTopArea(g);
        drawFrameInRect(g, spriteImage, scoreSprite, idx, x, y, 32, 32);
    }

    // ui
    public void drawBorders(Graphics g) {
        fillRegion(g, 0, 64, 64, 512, 90, 100, 110);
        fillRegion(g, 64, 64, 80, 160, 90, 100, 110);
    }

    public void drawRoads(Graphics g) {
        int x, y;
        // upper
        y = 270;
        fillRegion(g, 0, y, 96, y + 3, 202, 204, 208);
        fillRegion(g, 160, y, 256, y + 3, 202, 204, 208);

        x = 96;
        y = 61;
        fillRegion(g, x, y, x + 64, y + 3, 202, 204, 208);

        x = 64;
        y += 64;
        fillRegion(g, x, y, x + 128, y + 3, 202, 204, 208);

        y = 64;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
        x += 128;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);

        // bottom
        x = 96;
        y = 477;
        fillRegion(g, x, y, x + 64, y + 3, 202, 204, 208);

        x = 64;
        y -= 64;
        fillRegion(g, x, y, x + 128, y + 3, 202, 204, 208);
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
        x += 128;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
    }

    /**
     * Painter's order: each later layer draws over the earlier ones.
     */
    public void drawWorld(Graphics g2) {
        clipTopArea(g2);
        drawBackdrop(g2);
        drawTerrain(g2);
        drawBorders(g2);
        drawRoads(g2);
        drawTileSprite(g2, 1, 3, 0);
        drawTileSprite(g2, 3, 7, 3);
        drawTileSprite(g2, 4, 7, 4);
        drawTileSprite(g2, 3, 8, 5);
        drawTileSprite(g2, 4, 8, 6);
        drawTileSprite(g2, 5, 4, 1);
        drawTileSprite(g2, 6, 4, 2);
        drawTileSprite(g2, 2, 11, 1);
        drawTileSprite(g2, 3, 11, 2);
        drawTileSprite(g2, 1, 11, 0);
        drawTileSprite(g2, 7, 9, 0);
        drawTileSprite(g2, 2, 6, 1);
        drawTileSprite(g2, 3, 6, 2);
    }

    public void drawHud(Graphics g) {
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        // Counts rows the same way drawTerrain counts columns, then limits drawing to rows 13 and
        // 14.
        int toY = fromY + fieldDepth / 32 + 1;
        int toX = fromX + 5 + 1;

        if ((toY - fromY) * 32 - shY < fieldDepth) {
            toY++;
        }

        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }

        if (fromY < 13) {
            fromY = 13;
        }
        if (toY > 15) {
            toY = 15;
        }
        if (fromY < toY) {
            for (int j = fromY; j < toY; j++) {
                for (int i = fromX; i < toX; i++) {
                    // Columns 3 and 4 stay open to match the gap in the terrain.
                    if (i < 3 || i > 4) {
                        int tile = -1;
                        // draw tile here
                        if (j == 13) {
                            // drawTileSprite adds TEX_TILE_START, so these become frames 91 and
                            // 92.
                            tile = TEX_TILE_SKY;
                        } else {
                            tile = TEX_TILE_FIRST;
                        }
                        drawTileSprite(g, i, j, tile);
                    }
                }
            }
        }

        // left and right- walls
        int x = 0;
        int y = 416;
        fillRegion(g, x, y, x + 5, y + 64, 0, 0, 0);
        x = 251;
        fillRegion(g, x, y, x + 5, y + 64, 0, 0, 0);
        // bottom
        x = 96;
        y += 2;
        fillRegion(g, x, y, x + 64, y + 3, 0, 0, 0);
        y += 16;
        fillRegion(g, x, y, x + 64, y + 2, 0, 0, 0);

        {
            // Centres the stopwatch on world x 224.
            int xx = 224 - getSpriteWidth(TEX_ICON_STOPWATCH) / 2 - getCameraX(), yy = y - getCameraY();
            if (overlapsScreen(xx, yy, getSpriteWidth(TEX_ICON_STOPWATCH), getSpriteHeight(TEX_ICON_STOPWATCH))) {
                drawFrame(g, this.spriteImage, scoreSprite, TEX_ICON_STOPWATCH, xx, yy);
            }
        }

        drawTileSprite(g, 5, 15, 24);
        drawTileSprite(g, 6, 15, 25);
        drawTileSprite(g, 7, 15, 26);
        drawTileSprite(g, 0, 15, 27);

        drawEdges(g);
    }

    public void drawEdges(Graphics g) {
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        int toY = fromY + fieldDepth / 32 + 1;
        int toX = fromX + 5 + 1;

        if ((toY - fromY) * 32 - shY < fieldDepth) {
            toY++;
        }
        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }
        int shift = 0;

        // Border frames are two tiles tall, so drawing runs in row pairs starting on even rows. An
        // odd first row starts one tile higher, 32 pixels up, and stop is extended by one row to
        // cover the bottom.
        if (fromY % 2 == 1) {
            shift = 32;
        }
        int tst = fromY % 2;
        int stop = toY + tst;

        // test to spare CPU cycles
        // vertical
        if (fromX <= 0 || toX >= 8) {
            for (int j = fromY; j < stop; j = j + 2) {
                if (j - (tst) <= 13) {
                    int y = (j - fromY) * 32 - shY - shift;
                    int height = 64;

                    // j - tst is always even, so the last pair begins at row 12. It is cut to one
                    // tile there, leaving row 13 to drawHud's sky tiles.
                    if (j - (tst) == 12) {
                        height = 32;
                    }
                    if (fromX <= 0) {
                        {
                            int wd = getSpriteWidth(TEX_TILE_FIELDBORDER);

                            clipTopArea(g);
                            drawFrameInRect(g, spriteImage, scoreSprite, TEX_TILE_FIELDBORDER, 0 - shX, y, wd, height);
                        }
                    }

                    if (toX >= 8) {
                        {
                            int wd = getSpriteWidth(TEX_ICON_WINGBORDER);

                            clipTopArea(g);
                            // Aligns the right border flush with the right edge of column 7.
                            drawFrameInRect(g, spriteImage, scoreSprite, TEX_ICON_WINGBORDER, (7 - fromX) * 32 - shX + 32 - getSpriteWidth(TEX_ICON_WINGBORDER), y, wd, height);
                        }
                    }
                }
            }
        }
    }

    public void drawBanner(Graphics g) {
        // redraw background
        if (!backgroundDrawn) {
            // render basic background
            drawBackground(g);
            backgroundDrawn = true;
        }
        drawProgressBar(g);

        if (nextState == 0) {
            if (backgroundImage != null) {
                if (bannerImage != null) {
                    // bannerImage holds 9 frames side by side. The two icons are centred at x 44
                    // and x 132, a quarter and three quarters of the screen.
                    int iw = bannerImage.getWidth() / 9;
                    int ih = bannerImage.getHeight();
                    int iw2 = backgroundImage.getWidth();
                    int ih2 = backgroundImage.getHeight();

                    int ox = 44 - iw / 2;
                    int oy = (208 - ih) / 2;

                    setSmallFont(g);

                    // pick the result text by the second team
                    int ir = 0;
                    // chosenPlayer 0 to 1 selects string 55, 2 to 4 selects 56, and 5 and up
                    // selects 57.
                    if (chosenPlayer < 2) {
                        ir = 0;
                    } else if (chosenPlayer < 5) {
                        ir = 1;
                    } else {
                        ir = 2;
                    }

                    clipFullScreen(g);

                    drawOutlinedText(g, loadStringResource(excluded), ox, oy - lineHeight - 2, 0);
                    drawIconFrame(g, ox, oy, excluded);

                    clipFullScreen(g);
                    drawIconFrame(g, 132 - iw / 2, oy, chosenPlayer);

                    clipFullScreen(g);
                    // Right-aligns the name with the right edge of the second icon.
                    int px = 132 + iw / 2 - g.getFont().stringWidth(loadStringResource(chosenPlayer)), py = oy + ih + 2;
                    drawOutlinedText(g, loadStringResource(chosenPlayer), px, py, 0);


                    clipFullScreen(g);

                    px = 132 + iw / 2 - g.getFont().stringWidth(loadStringResource(55 + ir));
                    py = py + lineHeight;
                    drawOutlinedText(g, loadStringResource(55 + ir), px, py, 0);


                    clipFullScreen(g);


                    ox = (176 - iw2) / 2;
                    oy = (208 - ih2) / 2;
                    g.drawImage(backgroundImage, ox, oy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }


    }

    public void drawBackground(Graphics g) {
        int width, height, x, y;
        clipFullScreen(g);

        g.setColor(243, 152, 24);
        g.fillRect(0, 0, 176, 208);

        // lighter vertical stripes
        for (int i = 0; i < 3; i++) {
            // Stripes narrow as i grows: widths 17, 11 and 5, starting at x 6, 31 and 56.
            width = (3 - i) * 176 / 10 / 3;
            height = 204;
            x = 14 + i * 176 / 8 - width / 2;
            y = 2;

            g.setColor(249, 204 - 10 * i, 140 - 25 * i);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * The checks read the camera in pixels while the writes go to the fixed-point fields. 10240 is
     * 80 << 7, and 80 is the 256-pixel world width minus the 176-pixel screen.
     */
    private void clampScroll() {
        if (getCameraX() < 0) {
            scrollX = 0;
        }
        if (getCameraX() > 80) {
            scrollX = 10240;
        }
        if (getCameraY() < 0) {
            scrollY = 0;
        }
        if (getCameraY() > 512 - fieldDepth) {
            // Shift binds looser than minus, so this is (512 - fieldDepth) << 7.
            scrollY = 512 - fieldDepth << (7);
        }
    }

    /**
     * Moves the camera toward a target: states 1 and 2 centre on the midpoint of the two selected
     * units, state 6 on the charging unit, anything else on the ball. States 2, 3 and 6 jump
     * straight to the target; the rest accelerate toward it.
     */
    private void updateScroll(int delta) {
        int curScrollX = 0;
        int curScrollY = 0;
        int speedMax = 225 * 16;
        int accelle = 80;
        int reset = 0;

        if (gameState == 2 || gameState == 1) {
            int cx = (centerX(selectedUnits[0]) + centerX(selectedUnits[1])) / 2;
            int cy = ((centerY(selectedUnits[0]) + centerY(selectedUnits[1])) / 2) - spriteHeight2 / 2;
            curScrollX = cx;
            curScrollY = cy;
        } else {
            if (gameState == 6) {
                int cx = centerX(chargeIndex);
                int cy = centerY(chargeIndex);
                curScrollX = cx;
                curScrollY = cy;
            } else {
                int cx = centerXOfBall();
                int cy = centerYOfBall();

                curScrollX = cx;
                curScrollY = cy;
                if (dragging) {
                    if (isFacingRight(awayGoals)) {
                        accelle = 30;
                        speedMax = speedMax / 2;
                    }
                }
            }
        }
        if (gameState == 2 || gameState == 6 || gameState == 3) {
            reset = 1;
        }
        // center
        baseY = curScrollX - 88;
        cameraY = curScrollY - fieldDepth / 2;

        // A jump writes the target in the same << 7 fixed point as scrollX and scrollY, and leaves
        // the speeds in ballY and ballX as they were.
        if (reset != 0) {
            scrollX = baseY << (7);
            scrollY = cameraY << (7);
        } else {
            // ballY is the X speed and ballX the Y speed. Each call adds accelle * delta / 10
            // toward the target, e.g. 80 * 50 / 10 = 400 when delta is 50.
            if (getCameraX() < baseY) {
                ballY += accelle * delta / 10;
            }
            if (getCameraX() > baseY) {
                ballY -= accelle * delta / 10;
            }
            if (getCameraY() < cameraY) {
                ballX += accelle * delta / 10;
            }
            if (getCameraY() > cameraY) {
                ballX -= accelle * delta / 10;
            }

            // clamp speed
            if (ballY > speedMax) {
                ballY = speedMax;
            }
            if (ballY < -speedMax) {
                ballY = -speedMax;
            }
            if (ballX > speedMax) {
                ballX = speedMax;
            }
            if (ballX < -speedMax) {
                ballX = -speedMax;
            }

            // Converts speed to a fixed-point step: 3600 * 50 * 32 / 24 / 192 = 1250 units, about
            // 9.8 pixels at delta 50. The product is an int, so delta must stay below about 18600
            // at full speed.
            if (ballY > 0 && getCameraX() < baseY) {
                scrollX += ballY * delta * 32 / 24 / 192;
                // Snaps to the target on overshoot so the camera never oscillates past it.
                if (getCameraX() > baseY) {
                    scrollX = baseY << (7);
                }
            } else if (ballY < 0 && getCameraX() > baseY) {
                scrollX += ballY * delta * 32 / 24 / 192;
                if (getCameraX() < baseY) {
                    scrollX = baseY << (7);
                }
            }

            if (ballX > 0 && getCameraY() < cameraY) {
                scrollY += ballX * delta * 32 / 24 / 192;
                if (getCameraY() > cameraY) {
                    scrollY = cameraY << (7);
                }
            } else if (ballX < 0 && getCameraY() > cameraY) {
                scrollY += ballX * delta * 32 / 24 / 192;
                if (getCameraY() < cameraY) {
                    scrollY = cameraY << (7);
                }
            }
        }
        clampScroll();
    }


    private int absValue(int val) {
        if (val < 0) {
            return -val;
        }
        return val;
    }

    private boolean canSelect(int ig) {
        boolean inView = isNearView(ig);
        boolean consider = true;
        // The last pick is skipped while pulse is set. During cooldown, a unit counts only when
        // countOpponents is 0 and randomInt(4) is above 0.
        if (lastPicked == ig && pulse != 0) {
            consider = false;
        }
        if (inView && consider) {
            if (cooldown != 0) {
                if (countOpponents(ig) == 0 && randomInt(4) > 0) {
                } else {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Same as canSelect, but without the cooldown rule.
     */
    private boolean isInView(int it) {
        boolean near = isNearView(it);

        if (lastPicked == it && pulse != 0) {
            return false;
        }
        if (near) {
            return true;
        }

        return false;
    }

    private boolean isNearView(int idx) {
        // Compares the cursor centre with a point three quarters down the unit. The X limit is a
        // quarter of the combined widths and the Y limit a third of the combined heights.
        int hdx = absValue(getCursorX() + spriteWidth2 / 2 - (getPixelX(idx) + spriteWidth / 2));
        int hdy = absValue(getCursorY() + spriteHeight / 2 - (getPixelY(idx) + 3 * spriteHeight2 / 4));

        if (hdx < (spriteWidth + spriteWidth2) / 4 && hdy < (spriteHeight2 + spriteHeight) / 3) {
            return true;
        }
        return false;
    }

}
