import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas extends ScoreScreen {

	public static final int SPRID_SCORETANK = 63;
	public static final int SPRID_SCOREAIR = 64;
	public static final int SPRID_SCORENS = 53;
	public static final int SPRID_SCORENUS = 74;
	public static final int SPRID_SCOREMARK2 = 52;
	public static final int SPRID_SCOREBOTL = 51;

	public static final int SPRID_MARK0 = 13;
	public static final int SPRID_MARK1 = 76;
	public static final int SPRID_MARK2 = 12;

	private boolean finished = false;
	private int screenState = -1;
	private boolean backgroundDrawn = false;
	private int excluded;
	private int chosenPlayer;
	private boolean bonusEnabled;
	private boolean awayWinner2;
	/**
	 * 프레임별 이미지 좌표 오프셋, 폭/높이 저장 순서 (x, y, width, height)
	 */
	private short scoreSprite[] = null;
	private short armorFrames[] = null;
	private short ballShadow[] = null;
	private short box4Data[] = null;
	private short accelTable[] = null;
	private short box3Data[] = null;
	private short extraFrames[] = null;
	private short extraBox2[] = null;
	private short ballSprite[] = null;
	private short extraBox3[] = null;
	private short extraBox1[] = null;
	private int posX = 0;
	private boolean finishFlag = false;
	private int playerIndex2;
	private int clock;
	private int selectedUnits[];
	private int pairCount;
	private boolean aimed[];
	private int accelX;
	private int attackPhase;
	private int goalId;
	private boolean dragging;
	private int awayGoals;
	private int cameraY;
	private int hudHeight;
	private int unitY[];
	private int jumpHeights[];
	private int badgeCounts[];
	private int cityOwner[];
	private int kinds[];
	private int alertCounts[];
	private int angle[];
	private int cityPosY[];
	private int playerStateSet[];
	private int cooldowns[];
	private int velocityX[];
	private int baseIcons[];
	private int animFrames[];
	private boolean disabledFlags[];
	private int spriteWidth;
	private int spriteHeight2;
	private boolean cupFlag = false;
	private boolean activeTargets[];
	private int goalX[];
	private int goalY[];
	private boolean ballFlags[];
	private boolean alive[];
	private boolean flags[];
	private int bonus;
	private int baseValue;
	private int extraValue;
	private int scores[];
	private int gameMode2;
	private int minutes;
	private int seconds;
	private int chargeIndex;
	private boolean isReady;
	private int agroTimer;
	private int fieldDepth;
	private int aiStep;
	private Image spriteImage = null;
	private int playerIndex = 0;
	private int gameState;

	public void paintFooter(Graphics graphics) {
		if (aiStep == 0 || screenState == 2) {
			int numberWidth = (getSpriteWidth(SPRID_SCORENUS) / 8);
			int numberHeight = (getSpriteHeight(SPRID_SCORENUS));
			int footerHalfWidth = (getSpriteWidth(SPRID_SCOREBOTL) / 2);
			int footerHeight = (getSpriteHeight(SPRID_SCOREBOTL));
			int educationWidth = (getSpriteWidth(SPRID_SCOREMARK2));
			// A nonzero aiStep keeps this footer from being redrawn on later calls unless
			// screenState is 2.
			if (gameState != 2) {
				aiStep = 2500;
			}
			// Reset before each draw, since every draw narrows the clip further.
			clipBottomArea(graphics);
			// The bottom sprite is split: its left half is drawn here and its right half at the
			// right end, with four SCOREMARK2 tiles between them.
			drawFrameInRectOffsetUnchecked(graphics, spriteImage, scoreSprite,
					SPRID_SCOREBOTL, 0, 208 - footerHeight, 0,
					0, footerHalfWidth, footerHeight);
			for (int i = 0; i < 4; i++) {
				clipBottomArea(graphics);
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, scoreSprite,
						SPRID_SCOREMARK2, footerHalfWidth + i
								* educationWidth, 208
								- footerHeight, 0, 0, educationWidth,
						footerHeight);
			}
			int rightX = footerHalfWidth + 4 * educationWidth;
			// Keep the right half inside the 176-pixel screen width.
			if (rightX + footerHalfWidth > 176) {
				rightX = 176 - footerHalfWidth;
			}
			clipBottomArea(graphics);
			drawFrameInRectOffsetUnchecked(graphics, spriteImage, scoreSprite,
					SPRID_SCOREBOTL, rightX, 208 - footerHeight,
					footerHalfWidth, 0, footerHalfWidth, footerHeight);
			if (gameState != 2) {
				int sideOffset = ((176 - measureCounts()) / 2)
						- numberWidth - 4;
				int y = (208 - getSpriteHeight(SPRID_SCOREBOTL))
						+ ((getSpriteHeight(SPRID_SCOREBOTL) - numberHeight) / 2);
				clipBottomArea(graphics);
				// SCORENUS is a strip of 8 equal cells; excluded and chosenPlayer each pick a
				// cell, so they must be 0..7. Each mark sits 4 pixels outside the centered score.
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, scoreSprite,
						SPRID_SCORENUS, sideOffset, y, excluded * numberWidth,
						0, numberWidth, numberHeight);
				sideOffset = (176 + measureCounts()) / 2 + 4;
				clipBottomArea(graphics);
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, scoreSprite,
						SPRID_SCORENUS, sideOffset, y, chosenPlayer
								* numberWidth, 0, numberWidth, numberHeight);
			}
			clipBottomArea(graphics);
			paintStats(graphics);
		}
		
	}

	/**
	 * Sum of digit sprite widths for value padded to at least width digits; this has to match
	 * drawNumber's loop. Value 0 with width 1 measures one "0"; with width 0 it measures nothing.
	 */
	private int measureNumber(int value, int width) {
		int drawn = 0;

		if (value < 0) {
			value = 0;
		}
		while (value > 0 || width > 0) {
			int digit = value % 10;
			value /= 10;
			drawn += getSpriteWidth(digitSpriteIndex(digit));
			width--;
		}
		return drawn;
	}

	private int measureCounts() {
		int barWidth = (getSpriteWidth(SPRID_SCOREAIR));
		int width = barWidth + measureNumber(scores[0], 1) + measureNumber(scores[1], 1);
		return width;
	}

	private int measureWaveWidth() {
		int barWidth = (getSpriteWidth(SPRID_SCORETANK));
		int width = barWidth + measureNumber(minutes, 1) + measureNumber(seconds, 2);
		return width;
	}

	private void paintStats(Graphics graphics) {
		if (gameState == 2)
		{
			if (gameMode2 == 1 && minutes == 0 && seconds == 0) {
				return;
			}
			int y = 20;
			// Countdown from 20 seconds, with clock in milliseconds. Example: clock 7500 gives 13,
			// shown centered at y 2.
			int remaining = 20 - (clock / 1000);
			if (remaining < 0) {
				remaining = 0;
			}
			drawNumber(
					graphics,
					(176 - measureNumber(remaining, 2)) / 2,
					2,
					remaining, 2);
			return;
		}
		int centerX = 88;
		// Vertical middle of the strip between fieldDepth and the 208-pixel screen bottom.
		int centerY = this.fieldDepth + (208 - this.fieldDepth) / 2;
		int left = centerX - measureCounts() / 2;
		int rowY = centerY - (getSpriteHeight(54) / 2);
		drawNumber(graphics, left, rowY, scores[0], 1);
		left += measureNumber(scores[0], 1);
		drawClippedSprite(graphics, left, rowY, SPRID_SCOREAIR);
		left += (getSpriteWidth(SPRID_SCOREAIR));
		drawNumber(graphics, left, rowY, scores[1], 1);
		// The time is right-aligned to x 171: minutes, then the separator sprite, then two-digit
		// seconds.
		left = 171 - measureWaveWidth();
		drawNumber(graphics, left, rowY, minutes, 1);
		left += measureNumber(minutes, 1);
		drawClippedSprite(graphics, left, rowY, SPRID_SCORETANK);
		left += (getSpriteWidth(SPRID_SCORETANK));
		drawNumber(graphics, left, rowY, seconds, 2);
		drawNumber(graphics, 5, rowY, this.baseValue + this.bonus + this.extraValue, 1);
	}

	private void drawClippedSprite(Graphics graphics, int x, int y, int spriteIndex) {
		graphics.setClip(0, 0, 176, 208);
		drawFrameSized(graphics, spriteImage, scoreSprite, spriteIndex, x, y);
	}

	/**
	 * Draws value right to left, least significant digit first, zero-padded to at least width
	 * digits; x is the left edge of the whole number. Negative values show as 0. Example: value 7
	 * with width 2 draws "07".
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, int width) {
		int digit = 0;

		if (value < 0) {
			value = 0;
		}
		// Start at the left edge of the last digit: total width minus the width of the units
		// digit.
		int left = x + (measureNumber(value, width) - measureNumber(value % 10, 1));
		while (value > 0 || width > 0) {
			digit = value % 10;
			value /= 10;
			int nextDigit = value % 10;
			graphics.setClip(0, 0, 176, 208);
			drawFrameSized(graphics, spriteImage, scoreSprite,
					digitSpriteIndex(digit), left, y);
			// Step left by the width of the digit drawn next; digit sprites may differ in width,
			// so each one is measured.
			left -= getSpriteWidth(digitSpriteIndex(nextDigit));
			width--;
		}
	}

	/**
	 * Digits 0..9 are the consecutive sprites 53..62.
	 */
	private int digitSpriteIndex(int digit) {
		return SPRID_SCORENS + digit;
	}

	public void paintProgressBar(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		// Empty at cityOwner 500 and all 23 cells (70 / 3) at 2000. Example: 1250 gives 750 * 23 /
		// 1500 = 11 cells. Below 500 no bar is drawn.
		int curSegments = ((cityOwner[playerIndex] - 500) * maxSegments) / 1500;
		int x = 1;
		int y = 208 - getSpriteHeight(SPRID_MARK2) - 1;

		clipFullScreen(graphics);
		drawFrameSized(graphics, spriteImage, scoreSprite, SPRID_MARK2, 2,
				y + 2);
		clipTopArea(graphics);
		if (curSegments > 0) {
			x += getSpriteWidth(SPRID_MARK2) + 2;
			y = fieldDepth - barHeight - 3;
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x, y, (curSegments * (cellWidth + cellGap)) + 1,
					barHeight + 2);
			for (int i = 0; i < curSegments; i++) {
				// Cells fade from yellow toward red as i grows.
				int color = i * 255 / maxSegments;
				graphics.setColor(255, 255 - color, 0);
				graphics.fillRect(x + 1 + (i * (cellWidth + cellGap)), y + 1,
						cellWidth, barHeight);
			}
		}
	}

	public void paintRightMeter(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		// agroTimer 1200 fills all 23 cells.
		int curSegments = agroTimer * maxSegments / 1200;
		int y = 1;
		int x = 175;

		// Squared, so the bar starts slowly: agroTimer 600 gives 11 cells linearly but only 121 /
		// 23 = 5 drawn. It grows leftward from x 175.
		int waveWidth = curSegments * curSegments / maxSegments;
		if (waveWidth > 0) {
			clipTopArea(graphics);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x - waveWidth * (cellWidth + cellGap) - 1, y,
					waveWidth * (cellWidth + cellGap) + 1, barHeight + 2);
			for (int i = 0; i < waveWidth; i++) {
				int color = i * 128 / maxSegments;
				graphics.setColor(192 - color, 192 - color, 255 - (color / 2));
				graphics.fillRect(x - (i + 1) * (cellWidth + cellGap), y + 1,
						cellWidth, barHeight);
			}
		}
		drawFrame(graphics, spriteImage, scoreSprite, SPRID_MARK1,
				x - getSpriteWidth(SPRID_MARK1), y + barHeight + 2 + 1);
	}

	public void paintLeftMeter(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		// Same scale as the right meter, but linear and growing rightward; its icon shows only
		// while the bar is non-empty.
		int curSegments = agroTimer * maxSegments / 1200;
		int y = 1;
		int x = 1;
		if (curSegments > 0) {
			clipTopArea(graphics);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x, y, (curSegments * (cellWidth + cellGap)) + 1,
					barHeight + 2);
			for (int i = 0; i < curSegments; i++) {
				int color = i * 255 / maxSegments;
				graphics.setColor(255, 255 - color, 0);
				graphics.fillRect(x + 1 + (i * (cellWidth + cellGap)), y + 1,
						cellWidth, barHeight);
			}
			drawFrame(graphics, spriteImage, scoreSprite, SPRID_MARK0, x, y
					+ barHeight + 2 + 1);
		}
	}

	/**
	 * Painter's order: each unit is drawn after every unit with a smaller or equal unitY, so lower
	 * units overlap higher ones. The selection cursor is drawn exactly once, slotted into that
	 * order.
	 */
	public void paintSortedUnits(Graphics graphics) {
		int sorted[] = new int[8];
		boolean cursorPainted = false;
		for (int i = 0; i < 8; i++) {
			sorted[i] = 0;
		}
		// count for each unit how many units are drawn before it
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (row != col) {
					int rowY = unitY[row];
					int colY = unitY[col];
					if (gameState == 6) {
						if (row == chargeIndex) {
							// During state 6 the charging unit is sorted by accelX << 7 instead of
							// its unitY, so accelX is compared on a scale 128 times finer.
							rowY = (accelX << 7);
						} else if (col == chargeIndex) {
							colY = (accelX << 7);
						}
					}
					// An inactive row unit always counts toward an active col unit, but an active
					// one never counts toward an inactive one, so inactive units rank earlier and
					// end up behind. Equal unitY counts both ways and gives tied ranks; tied units
					// are handled in the same pass in index order, so ranks stay within 0..7 and
					// every unit is visited.
					if (rowY <= colY) {
						if (isActive(col) || !isActive(row)) {
							sorted[col]++;
						}
					}
				}
			}
		}
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (row == sorted[col]) {
					// Without dragging, the cursor goes in just before the first unit whose unitY
					// exceeds getCursorY() + spriteHeight2, so that unit and all later ones cover
					// it.
					if (!cursorPainted && !dragging
							&& getCursorY()
									+ spriteHeight2 < unitY[col]) {
						cursorPainted = true;
						drawSelection(graphics);
					}
					// While dragging, the cursor goes just before the dragged unit (awayGoals)
					// when its icon is at most 1 or equal to 7; otherwise it goes just after that
					// unit.
					if (!cursorPainted
							&& dragging
							&& awayGoals == col
							&& (baseIcons[col] <= 1 || baseIcons[col] == 7)) {
						cursorPainted = true;
						drawSelection(graphics);
					}
					if (gameState == 6
							&& col == chargeIndex) {
						drawArrowButtons(graphics);
						paintUnit(graphics, chargeIndex);
					} else if (disabledFlags[col]) {
						paintUnit(graphics, col);
					}
					if (!cursorPainted && dragging && awayGoals == col) {
						cursorPainted = true;
						drawSelection(graphics);
					}
				}
			}
		}
		// If no slot matched, the cursor is drawn on top of everything.
		if (!cursorPainted) {
			drawSelection(graphics);
		}
	}

	/**
	 * Icons below 100 map to sprites from 14; icons from 100 map to sprites from 93.
	 */
	public int getSpriteIndex(int i) {
		return (i < 100) ? (14 + i) : (93 + (i - 100));
	}

	public void paintUnit(Graphics graphics, int i) {
		int pixelX = getPixelX(i) - getCameraX();
		int pixelY = getPixelY(i) - getCameraY();
		// The health bar is a third of the sprite width, centered 2 pixels below the sprite, with
		// cityPosY[i] read as a percentage. Example: spriteWidth 24 and cityPosY 50 fill 4 of 8
		// pixels; at least 1 pixel is always filled.
		int spriteWidth2 = spriteWidth / 3;
		int x2 = (this.cityPosY[i] * spriteWidth2) / 100;

		int x3 = pixelX + (spriteWidth - spriteWidth2) / 2;
		int y2 = pixelY + spriteHeight2 + 2;
		int baseIcon = this.baseIcons[i];
		if (this.cooldowns[i] <= 0 && isActive(i)) {
			if (gameState == 2)
			{
				if (cityOwner[i] > 0) {
					if (cityOwner[i] >= 500) {
						baseIcon = isFacingRight(i) ? 35 : 31;
					} else if (cityOwner[i] >= 250) {
						baseIcon = isFacingRight(i) ? 32 : 29;
					} else {
						baseIcon = isFacingRight(i) ? 33 : 30;
					}
				} else if (aimed[i]) {
					baseIcon = isFacingRight(i) ? 34 : 28;
				} else {
					boolean selected = false;
					for (int n = 0; n < pairCount && !selected; n++) {
						if (selectedUnits[n] == i) {
							selected = true;
						}
					}

					if (selected) {
						baseIcon = isFacingRight(i) ? 10 : 14;
					} else if (this.posX > countOpponents(i) * 200
							&& this.posX < countOpponents(i) * 100 + 600) {
						baseIcon = 26;
					} else {
						baseIcon = 27;
					}
				}
			} else if ((attackPhase == 1 && isFacingRight(i))
					|| (attackPhase == 2 && isEnemyUnit(i))
					|| (gameState == 5 && ((isFacingRight(i) && bonusEnabled) || (!isFacingRight(i) && awayWinner2)))) {
				// Icon 26 is used only while countOpponents(i) * 200 < posX < countOpponents(i) *
				// 100 + 600; 2 opponents gives 400..800, exclusive. From 6 opponents up the window
				// is empty.
				if (this.posX > countOpponents(i) * 200
						&& this.posX < countOpponents(i) * 100 + 600) {
					baseIcon = 26;
				} else {
					baseIcon = 27;
				}
			} else if (this.playerStateSet[i] > 0) {
				baseIcon += 16;
			} else if (animFrames[i] >= 450) {
				baseIcon += 8;
			} else if (animFrames[i] >= 300) {
				// Adding 100 switches to the extra set (extraFrames and sprites from 93), so the
				// icon plus 100 needs entries there.
				baseIcon += 100;
			} else if (animFrames[i] >= 150) {
				baseIcon += 8;
			}
		} else {
			// Inactive or cooling units use icon 24 or 25 and are drawn lower.
			if (baseIcon >= 4) {
				baseIcon = 24;
			} else {
				baseIcon = 25;
			}
			pixelY += getSpriteHeight(14) / 3;
		}

		clipTopArea(graphics);
		int drawX;
		int drawY;
		// armorFrames and extraFrames hold one (x, y) offset pair per icon.
		if (baseIcon < 100) {
			drawX = pixelX + armorFrames[baseIcon * 2];
			drawY = pixelY + armorFrames[baseIcon * 2 + 1];
		} else {
			drawX = pixelX + extraFrames[(baseIcon - 100) * 2];
			drawY = pixelY + extraFrames[(baseIcon - 100) * 2 + 1];
		}
		if (gameState == 2) {
			// jumpHeights is shifted down 7 bits to pixels and raises the sprite.
			drawY -= jumpHeights[i] >> 7;
		}
		if (baseIcon == 24 || baseIcon == 25) {
			drawY += this.spriteHeight2 / 8;
		}
		drawUnitSprite(graphics, spriteImage, scoreSprite, baseIcon,
				getSpriteIndex(baseIcon), drawX, drawY, i);
		if (gameState == 2 && this.badgeCounts[i] > 0) {
			int newPixelX = (getPixelX(i) - getCameraX()) + (spriteWidth - getSpriteWidth(9));
			int newPixelY = (getPixelY(i) - getCameraY()) + (spriteHeight2 - this
					.getSpriteHeight(9));
			clipTopArea(graphics);
			drawFrame(graphics, spriteImage, scoreSprite, 9,
					newPixelX, newPixelY);
		}
		if (this.cooldowns[i] == 0 && isActive(i) && this.gameState != 2
				&& (this.alertCounts[i] > 0 || this.angle[i] > 0)) {
			clipTopArea(graphics);
			int markSprite;
			if (this.alertCounts[i] > 0) {
				if (this.kinds[i] == 1) {
					markSprite = 13;
				} else {
					markSprite = 71;
				}
			} else {
				markSprite = 13;
			}
			int markW = getSpriteWidth(markSprite);
			int markH = getSpriteHeight(markSprite);
			int markX = (getPixelX(i) - getCameraX()) + (spriteWidth - markW) / 2;
			int markY = (getPixelY(i) - getCameraY()) - markH;
			drawFrame(graphics, spriteImage, scoreSprite,
					markSprite, markX, markY);
		}

		clipTopArea(graphics);
		if (isActive(i)) {
			if (x2 < 1) {
				x2 = 1;
			}
			this.setHealthColor(graphics, i);
			graphics.fillRect(x3, y2, x2, 2);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x3 + x2, y2, spriteWidth2 - x2, 2);
		}
	}

	/**
	 * Uses the frame's own width and height as the clip size.
	 */
	private void drawFrame(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y) {
		int base = index * 4;
		drawFrameInRect(graphics, image, spriteInfo, index, x, y,
				spriteInfo[base + 2], spriteInfo[base + 3]);
	}

	/**
	 * The whole sheet is drawn with anchor 20 (TOP | LEFT), shifted back by the frame's source
	 * offset so the frame lands at (x, y), and clipRect cuts away the rest. clipRect intersects
	 * with the current clip, so callers reset the clip before every call.
	 */
	private void drawFrameInRect(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int width,
			int height) {
		if (overlapsScreen(x, y, width, height)) {
			int base = index * 4;
			short sx = spriteInfo[base];
			short sy = spriteInfo[base + 1];
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - sx, y - sy, 20);
		}
	}

	/**
	 * offsetX and offsetY pick a sub-cell inside the frame, for strips of equally sized cells.
	 */
	private void drawFrameInRectOffset(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int offsetX,
			int offsetY, int width, int height) {
		if (overlapsScreen(x, y, width, height)) {
			int base = index * 4;
			short sx = spriteInfo[base];
			short sy = spriteInfo[base + 1];
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - sx - offsetX, y - sy - offsetY, 20);
		}
	}

	// same as drawFrameInRectOffset, but without the screen overlap test
	private void drawFrameInRectOffsetUnchecked(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int offsetX,
			int offsetY, int width, int height) {
		int base = index * 4;
		short sx = spriteInfo[base];
		short sy = spriteInfo[base + 1];
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - sx - offsetX, y - sy - offsetY, 20);
	}

	private void drawFrameSized(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y) {
		int base = index * 4;
		short width = spriteInfo[base + 2];
		short height = spriteInfo[base + 3];
		short sx = spriteInfo[base];
		short sy = spriteInfo[base + 1];
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - sx, y - sy, 20);
	}

	private int getSpriteWidth(int index) {
		return scoreSprite[(index * 4) + 2];
	}

	private int getSpriteHeight(int index) {
		return scoreSprite[(index * 4) + 3];
	}

	/**
	 * index is the icon that picks the colour boxes; unitKind is the sprite whose source rectangle
	 * is drawn. Four boxes per icon (x, y, width, height, relative to the sprite) are filled first
	 * and the sprite is drawn over them.
	 */
	private void drawUnitSprite(Graphics graphics, Image image,
			short[] spriteInfo, int index, int unitKind, int x, int y,
			int team) {
		int sprId = unitKind * 4;
		short sx = spriteInfo[sprId];
		short sy = spriteInfo[sprId + 1];
		short width = spriteInfo[sprId + 2];
		short height = spriteInfo[sprId + 3];

		if (!overlapsScreen(x, y, width, height)) {
			return;
		}
		graphics.clipRect(x, y, width, height);

		// Without opponents the first box is black instead of team colour 0; for icons from 100
		// the first box also uses this colour.
		if (countOpponents(team) == 0) {
			graphics.setColor(0, 0, 0);
		} else {
			setTeamColor(graphics, team, 0);
		}

		if (index < 100) {
			graphics.fillRect(x + box3Data[(index * 4)],
					y + box3Data[(index * 4) + 1], box3Data[(index * 4) + 2], // width
					box3Data[(index * 4) + 3]); // height
			setTeamColor(graphics, team, 1);
			graphics.fillRect(x + box4Data[(index * 4)], y
					+ box4Data[(index * 4) + 1], box4Data[(index * 4) + 2],
					box4Data[(index * 4) + 3]);// height
			this.setShadeColor(graphics, team, 0);
			graphics.fillRect(x + ballShadow[(index * 4)], y
					+ ballShadow[(index * 4) + 1], ballShadow[(index * 4) + 2],
					ballShadow[(index * 4) + 3]);
			this.setShadeColor(graphics, team, 1);
			graphics.fillRect(x + accelTable[(index * 4)], y
					+ accelTable[(index * 4) + 1], accelTable[(index * 4) + 2],
					accelTable[(index * 4) + 3]);
		} else {
			index -= 100;
			graphics.fillRect(x + extraBox3[(index * 4)], y
					+ extraBox3[(index * 4) + 1], extraBox3[(index * 4) + 2],
					extraBox3[(index * 4) + 3]);
			setTeamColor(graphics, team, 1);
			graphics.fillRect(x + ballSprite[(index * 4)], y
					+ ballSprite[(index * 4) + 1], ballSprite[(index * 4) + 2],
					ballSprite[(index * 4) + 3]);
			this.setShadeColor(graphics, team, 0);
			graphics.fillRect(x + extraBox2[(index * 4)], y
					+ extraBox2[(index * 4) + 1], extraBox2[(index * 4) + 2],
					extraBox2[(index * 4) + 3]);
			this.setShadeColor(graphics, team, 1);
			graphics.fillRect(x + extraBox1[(index * 4)], y
					+ extraBox1[(index * 4) + 1], extraBox1[(index * 4) + 2],
					extraBox1[(index * 4) + 3]);
		}
		graphics.drawImage(image, x - sx, y - sy, 20);
	}

	public void paintTargetMarkers(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			if (this.activeTargets[i]) {
				int markerW = getSpriteWidth(75) / 6;
				int markerH = getSpriteHeight(75) / 2;
				int relX = this.goalX[i] - getCameraX();
				int relY = this.goalY[i] - getCameraY();
				if (overlapsScreen(relX, relY, markerW, markerH)) {
					// Sprite 75 is 6 columns by 2 rows; posX 0..1999 steps through columns 0..5,
					// so posX 1000 gives 3. Targets 0 and 1 use row 0, and targets 2 and 3 use row
					// 1.
					int frame = ((6 * this.posX) / 2000);
					int row = 1;
					if (i < 2) {
						row = 0;
					}
					// The shadow (sprite 8) is centered on the goal point and uses the same
					// column; the marker's bottom sits half a cell above the point.
					int shadowX = relX - (markerW / 2);
					int shadowY = relY - (getSpriteHeight(8) / 2);
					clipTopArea(graphics);
					drawFrameInRectOffset(graphics, spriteImage, scoreSprite,
							8, shadowX, shadowY, frame * markerW, 0,
							markerW, getSpriteHeight(8));
					int markerX = relX - (markerW / 2);
					int markerY = relY - (3 * markerH / 2);
					clipTopArea(graphics);
					drawFrameInRectOffset(graphics, spriteImage, scoreSprite,
							75, markerX, markerY, frame * markerW, row
									* markerH, markerW, markerH);
				}
			}
		}
	}

}
