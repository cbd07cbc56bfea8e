import javax.microedition.lcdui.Image;

public class MatchCanvas extends ScoreScreen {
	private boolean waiting = false;
	private int stepCount;
	private int[] sinTable;
	private boolean bonusEnabled;
	private boolean awayWinner2;
	private int deathX;
	private int deathY;
	private int animTimer;
	private boolean started = false;
	private short[] armorFrames = null;
	private short[] accelTable = null;
	private short[] extraFrames = null;
	private short[] extraBox2 = null;
	private short[] ballSprite = null;
	private short[] extraBox1 = null;
	private int viewX;
	private int viewY;
	private int viewSize;
	private int commandPhase;
	private int phaseTimer;
	private int roundTimer;
	private int[] selectedUnits;
	private boolean[] actionQueued;
	private boolean[] aimed;
	private int cameraShift;
	private int attackPhase;
	private boolean dragging;
	private int eclipse;
	private int bounceCount;
	private int[] bestGoal;
	private int[] bestGoalX;
	private int[] liftHeight;
	private int[] badgeCounts;
	private int[] cityOwner;
	private int[] unitValues;
	private int[] unitCounters;
	private int[] cityPosY;
	private int[] ballStateSet;
	private int[] playerStateSet;
	private int[] cooldowns;
	private int[] idle;
	private int[] fireDelay;
	private int[] playerY;
	private int[] liftTimer;
	private int[] accelerationY;
	private int[] accelXs;
	private int[] accelYs;
	private int[] baseIcons;
	private int[] aiPhase;
	private int[] unitMarks;
	private int[] unitSteps;
	private boolean[] activeParticles;
	private int[] particleX;
	private int[] particleY;
	private int[] bulletSpeed;
	private int[] ballFrameSet;
	private int spriteWidth;
	private int spriteHeight2;
	private int storedState;
	private boolean[] unitMarked;
	private int[] goalX;
	private int[] goalY;
	private boolean[] flags;
	private boolean[] hasLeftBlock;
	private boolean[] fallenFlags;
	private boolean[] hasDownBlock;
	private boolean[] unitReady;
	private boolean[] unitVisible;
	private int baseValue;
	private int playerIndex;
	private int minutes;
	private int seconds;
	private int[] aiTarget;
	private boolean[] dodgeFlags;
	private int agroTimer;
	private Image backgroundImage = null;
	private Image spriteImage = null;
	private Image[] cupIcons;
	private int scrollOffset = 0;
	private int gameState;
	private int frameCounter;
	private int[] bumpers;
	private int[] playerCoins;
	private int[] hitCounts;
	private int[] lastFrameX;
	private int[] ballMarkSet;

	public int countAlive(int team) {
		int alive = 0;
		for (int i = 0; i < 4; i++) {
			// Team t owns units 4t to 4t + 3.
			if (isActive(i + team * 4)) {
				alive++;
			}
		}
		return alive;
	}

	public int pickSpriteFrame(int playerNumber) {
		int Gk1TeamNumber = playerCoins[getTeam(playerNumber)];
		int teamStates = countTeamStates(getTeam(playerNumber));
		int partnersBefore = 0;
		// Only active teammates in slots 1 up to this player's own slot are counted. Slot 0 is
		// never counted.
		for (int i = 1; i < playerNumber % 4; i++) {
			if (isActive(i + getTeam(playerNumber) * 4)) {
				partnersBefore++;
			}
		}
		if (countOpponents(playerNumber) == 0) {
			if (teamStates == 0) {
				if (Gk1TeamNumber == 2) {
					return 3;
				} else {
					if (Gk1TeamNumber == 1) {
						return 6;
					} else {
						return 9;
					}
				}
			}
			return 0;
		}
		if (Gk1TeamNumber == 1) {
			switch (partnersBefore) {
			case 0:
				if (randomInt(2) == 0) {
					return 6;
				}
				return 4;
			case 1:
				if (randomInt(2) == 0) {
					return 6;
				}
				return 5;
			case 2:
				return 9;
			}
		} else {
			if (Gk1TeamNumber == 2) {
				switch (partnersBefore) {
				case 0:
					if (teamStates > 1) {
						return 1;
					}
					return 3;
				case 1:
					return 2;
				case 2:
					return 9;
				}
			} else {
				if (Gk1TeamNumber == 0) {
					switch (partnersBefore) {
					case 0:
						if (teamStates > 1) {
							return 7;
						}
						return 9;
					case 1:
						return 8;
					case 2:
						return 6;
					}
				}
			}
		}
		return 0;
	}

	// AI movement for one computer-controlled unit
	public void updateUnit(int unit, int skill) {
		int level = skill;
		int outLevel = bumpers[getTeam(unit)];
		if (level < outLevel) {
			level = outLevel;
		}
		int Gk1TeamNumber = playerCoins[getTeam(unit)];
		countTeamStates(getTeam(unit));
		int role = pickSpriteFrame(unit);
		// level is at least the team's bumpers value and must be nonzero for these divisions. For
		// example, with bounceCount 0 and level 5, a pass is considered with odds of 1 in 20000 /
		// 4 / 5 = 1000.
		int chance = 6000 / level;
		boolean pass = (randomInt(20000 / (bounceCount + 4) / level) == 0);
		boolean shoot = (randomInt(chance) == 0);
		boolean gkPass = (randomInt(2 * chance) == 0);
		if (gameState != 3) {
			if (gameState == 1) {
				int dy = getPixelY(unit) - getPixelY(selectedUnits[0]);
				if (absValue(dy) < spriteHeight2 && unit != selectedUnits[0] && unit != selectedUnits[1]) {
					// Positions are fixed point with 7 fraction bits, so the pixel offset is
					// shifted left by 7 before it is added to the stored target.
					int tgtY = bestGoalX[unit] + (dy << 7);
					moveTo(unit, bestGoal[unit], tgtY);
					steerUnit(unit, skill);
				} else {
					resetUnit(unit);
					accelXs[unit] = 0;
					accelYs[unit] = 0;
				}
			} else if (gameState == 6) {
				int dy = getPixelY(unit) - (cameraShift >> 7);
				if (absValue(dy) < spriteHeight2) {
					int tgtY = bestGoalX[unit] + (dy << 7);
					moveTo(unit, bestGoal[unit], tgtY);
					steerUnit(unit, skill);
				} else {
					resetUnit(unit);
					accelXs[unit] = 0;
					accelYs[unit] = 0;
				}
			} else if (attackPhase == 0 && gameState != 4 && gameState != 5) {
				if (role != 0) {
					if (isEnemyUnit(unit) && isSelected(unit)) {
						int q = findBestPass(unit);
						if (q != -1 && countOpponents(q) != 0 && getTeam(q) == getTeam(unit) && pass
								&& estimateDistance(unit, q) < 128) {
							agroTimer = 0;
							aiTarget[unit] = 2;
						}
						int r = 128;
						int k = 512;
						setPosition(unit, r, k);
						steerUnit(unit, skill);
						if (aiTarget[unit] == 1 && frameCounter > 5000) {
							if (agroTimer == 1200 && isInDirection(unit, aiPhase[unit], r, k)) {
								aiTarget[unit] = 2;
							}
						} else if (aiTarget[unit] == 0 && frameCounter > 4000) {
							int sc = distanceScore(unit);
							if (sc < 128 || shoot && sc < 160) {
								aiTarget[unit] = 1;
							}
						}
					} else if (isLeader(unit) && !isSelected(unit)
							&& (!dragging || playerY[eclipse] == 0 || countOpponents(eclipse) != 0)) {
						int dist = ballDistance(unit);
						int bx = centerXOfBall();
						int by2 = centerYOfBall();
						if (dist > 64) {
							dist = 64;
						}
						// The lead distance grows with bounceCount and with the ball distance,
						// capped at 64. For example, bounceCount 3, spriteWidth 24 and dist 64
						// give 3 * 24 * 64 / 32 / 2 / 6 = 12.
						int ke = bounceCount * spriteWidth * dist / 32 / 2 / 6;
						int targetX, targetY;
						if (dragging) {
							if (ke > 2 * spriteWidth / 3) {
								ke = 2 * spriteWidth / 3;
							}
							targetX = bx + getDirectionX(baseIcons[eclipse]) * ke / 1024;
							targetY = by2 + getDirectionY(baseIcons[eclipse]) * ke / 1024;
						} else {
							targetX = bx + getScaledX() * ke / 1024;
							targetY = by2 + getScaledY() * ke / 1024;
						}
						moveTo(unit, targetX, targetY);
						steerUnit(unit, skill);
					} else if (!isAtTarget(unit) && hitCounts[unit] <= 1200) {
						int Gk = findTargetIndex(unit);
						if (Gk != -1 && (Gk < 2 || cityPosY[unit] < ballStateSet[unit])) {
							moveTo(unit, goalX[Gk], goalY[Gk]);
						}
						steerUnit(unit, skill);
					} else {
						int targetX = getUnitX(unit, role) + (randomInt(5) - 2) * 32;
						int targetY;
						if (role != 5 && role != 6 && role != 4) {
							targetY = randomInt(3) - 1;
						} else if (isFacingRight(unit)) {
							targetY = -randomInt(2);
						} else {
							targetY = randomInt(2);
						}
						moveTo(unit, targetX, getUnitY(unit, role) + targetY * 32);
					}
				} else if (isSelected(unit)) {
					if (aiTarget[unit] == 1) {
						aiPhase[unit] = 4;
						if (agroTimer > 800) {
							aiTarget[unit] = 2;
						}
					} else {
						int q = findBestPass(unit);
						if (q != -1 && getTeam(q) == getTeam(unit) && estimateDistance(unit, q) < 96
								&& randomInt(5) == 0) {
							agroTimer = 0;
							aiTarget[unit] = 2;
						} else {
							boolean rush = (randomInt((4 + bounceCount) * 100 / skill) == 0);
							if ((idle[unit] == 0 || rush) && aiTarget[unit] == 0) {
								aiTarget[unit] = 1;
							}
						}
					}
					clearFlags(unit);
					accelXs[unit] = 0;
					accelYs[unit] = 0;
				} else if (isNear(unit) && !isSelected(unit)) {
					int dist = ballDistance(unit);
					int bounces = bounceCount;
					int bx = centerXOfBall();
					int by2 = centerYOfBall();
					if (bounceCount < 6) {
						bounces = bounceCount + randomInt(6 - bounceCount + 1);
					}
					if (dist > 64) {
						dist = 64;
					}
					int ke;
					if (isEnemyUnit(unit)) {
						ke = (2 + bounces) * dist / 8;
					} else {
						ke = dist / 2;
					}
					int targetX, targetY;
					if (dragging) {
						if (ke > 2 * spriteWidth / 3) {
							ke = 2 * spriteWidth / 3;
						}
						targetX = bx + getDirectionX(baseIcons[eclipse]) * ke / 1024;
						targetY = by2 + getDirectionY(baseIcons[eclipse]) * ke / 1024;
					} else {
						targetX = bx + getScaledX() * ke / 1024;
						targetY = by2 + getScaledY() * ke / 1024;
					}
					if (isInDirection(unit, aiPhase[unit], targetX, targetY)
							&& ballDistance(unit) < 42
							&& (!dragging || getTeam(eclipse) != getTeam(unit))) {
						dodgeFlags[unit] = true;
					}
					moveTo(unit, targetX, targetY);
					steerUnit(unit, skill);
				} else {
					int alignX = centerXOfBall() - 128;
					int dy = absValue(centerYOfBall() - getUnitY(unit, 0));
					int alignStop = 21;
					int stopX = getUnitX(unit, 0);
					int stopY = getUnitY(unit, 0);
					if (dy != 0) {
						// The sideways shift shrinks as the ball gets vertically farther away,
						// then is clamped to plus or minus 21. For example, alignX 60 with dy 30
						// gives 32 * 60 / 30 / 3 = 21.
						alignX = 32 * alignX / dy / 3;
					}
					if (alignX > alignStop) {
						alignX = alignStop;
					} else if (alignX < -alignStop) {
						alignX = -alignStop;
					}
					moveTo(unit, stopX + alignX, stopY);
					steerUnit(unit, skill);
					if (isAtTarget(unit)) {
						clearFlags(unit);
						accelXs[unit] = 0;
						accelYs[unit] = 0;
						if (isFacingRight(unit)) {
							aiPhase[unit] = 0;
						} else {
							aiPhase[unit] = 4;
						}
					}
				}
			} else {
				resetUnit(unit);
				accelXs[unit] = 0;
				accelYs[unit] = 0;
			}
		}
	}

	public boolean isNear(int unit) {
		int dx = getUnitX(unit, 0) + spriteWidth / 2 - centerXOfBall();
		int dy = getUnitY(unit, 0) + spriteHeight2 / 2 - centerYOfBall();
		// Vertical distance is weighted by 1.5, so the reach is shorter up and down than sideways.
		return approxDistance(dx, 3 * dy / 2) < 96;
	}

	public int distanceScore(int playerNumber) {
		int sc = 512 - 96;
		int dx = centerX(playerNumber) - 128;
		int dy = centerY(playerNumber) - 64;
		if (isEnemyUnit(playerNumber)) {
			dy = centerY(playerNumber) - 480;
		}
		int ke = approxDistance(dx, dy);
		if (ke > sc) {
			ke = sc;
		}
		// The distance is capped at 416 and mapped onto 0 to 128. For example, 208 gives 64. Enemy
		// units measure to (128, 480), the others to (128, 64).
		return (64 * 2) * ke / sc;
	}

	public int sinDegrees(int angle) {
		// This keeps the table index non-negative only for angles of -720 or more. The table must
		// hold entries 0 through 90.
		angle = (angle + 720) % 360;
		int angleRet = 0;
		if (angle < 90) {
			angleRet = sinTable[angle];
		} else if (angle < 180) {
			angleRet = sinTable[180 - angle];
		} else if (angle < 270) {
			angleRet = -sinTable[angle - 180];
		} else {
			angleRet = -sinTable[360 - angle];
		}
		return angleRet;
	}

	public boolean isSelected(int player) {
		if (dragging && eclipse == player) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLeader(int playerNumber) {
		boolean leader = true;
		int start = 0;
		int dist = ballDistance(playerNumber);
		if (isEnemyUnit(playerNumber)) {
			start = 4;
		}
		for (int i = start; i < start + 4 && leader; i++) {
			if (i != playerNumber && isActive(i)) {
				if (ballDistance(i) < dist && cooldowns[i] == 0) {
					leader = false;
				}
			}
		}
		return leader;
	}

	public boolean isAtTarget(int playerNumber) {
		// The tolerance of 768 in fixed point is 6 pixels on each axis.
		int go2 = 384 * 2;
		int d = absValue(lastFrameX[playerNumber] - bestGoal[playerNumber]);
		if (absValue(ballMarkSet[playerNumber] - bestGoalX[playerNumber]) < go2 && d < go2) {
			return true;
		}
		return false;
	}

	public void steerUnit(int unit, int skill) {
		int level = skill;
		int outLevel = bumpers[getTeam(unit)];
		if (level < outLevel) {
			level = outLevel;
		}
		// Each axis gets a 512 fixed-point dead zone, which is 4 pixels, before a move flag is
		// set.
		int max = 512;
		int dx = absValue(lastFrameX[unit] - bestGoal[unit]);
		int dy = absValue(ballMarkSet[unit] - bestGoalX[unit]);

		// For unit 0, this rate is replaced below by one based on skill alone.
		int a3 = (bounceCount < 2) ? (12000 - bounceCount * 1000) / level
				: (8000 - bounceCount * 1000) / level;
		boolean shoot = (randomInt(a3) == 0);
		if (unit == 0) {
			shoot = (randomInt(4000 / skill) == 0);
		}
		clearFlags(unit);
		if (dx > max) {
			if (lastFrameX[unit] < bestGoal[unit]) {
				hasLeftBlock[unit] = true;
			} else {
				if (lastFrameX[unit] > bestGoal[unit]) {
					flags[unit] = true;
				}
			}
		}
		if (dy > max) {
			if (ballMarkSet[unit] < bestGoalX[unit]) {
				fallenFlags[unit] = true;
			} else {
				if (ballMarkSet[unit] > bestGoalX[unit]) {
					hasDownBlock[unit] = true;
				}
			}
		}
		// up to three tries to turn away from a nearby unit
		boolean placed = false;
		int tries = 0;
		while (!placed && tries < 3) {
			tries++;
			int q = findFreeTarget(unit);
			if (q == -1 || estimateDistance(unit, q) >= 32) {
				placed = true;
			} else {
				if ((isEnemyUnit(unit) || countOpponents(unit) == 0)
						&& !isSelected(unit)
						&& playerStateSet[unit] == 0
						&& getTeam(q) != getTeam(unit) && shoot) {
					dodgeFlags[unit] = true;
					q = -1;
					placed = true;
				}
				if (q != -1) {
					// Each blocked try turns the unit one step around the 8 directions.
					aiPhase[unit] = (aiPhase[unit] + 1) % 8;
				}
			}
		}

		// The direction is applied only when at least one turn happened; a first-try success or a
		// dodge leaves it unchanged.
		if (tries > 1) {
			setDirection(unit, aiPhase[unit]);
		}
	}

	public void moveTo(int unit, int x, int y) {
		setPosition(unit, x, y);
		clampShiftedPosition(unit);
	}

	public void setPosition(int unit, int x, int y) {
		// The given point is taken as the unit's foot position: horizontal center, three quarters
		// down the sprite.
		int left = x - spriteWidth / 2;
		int top = y - 3 * spriteHeight2 / 4;
		lastFrameX[unit] = left << 7;
		ballMarkSet[unit] = top << 7;
		// clamp when the unit leaves the allowed strip
		if (getPixelX(unit) > 160 || getPixelX(unit) + spriteWidth < 96) {
			clampShiftedPosition(unit);
		}
	}

	public void updateParticles(int elapsed) {
		for (int i = 0; i < 64; i++) {
			if (activeParticles[i]) {
				// Speeds are per 1000 units of elapsed time. The vertical speed rises by 2.5 per
				// unit as gravity, and a particle is freed once that speed passes 2000.
				particleX[i] += elapsed * bulletSpeed[i] / 1000;
				particleY[i] += elapsed * ballFrameSet[i] / 1000;
				ballFrameSet[i] += 5 * elapsed / 2;
				if (ballFrameSet[i] > 2000) {
					activeParticles[i] = false;
				}
			}
		}
	}

	public void updateCommander(int elapsed, int team) {
		int p = selectedUnits[team];
		animTimer = decayTowardZero(animTimer, elapsed);
		int ent2 = -1;
		// The opponent is the neighboring entry of selectedUnits on the facing side, so team + 1
		// or team - 1 must be a valid index.
		if (isFacingRight(p)) {
			ent2 = selectedUnits[team + 1];
		} else {
			ent2 = selectedUnits[team - 1];
		}

		// Frame, particles and scroll advance in every phase, before the phase-specific logic
		// runs.
		updateFrame(elapsed);
		updateParticles(elapsed);
		updateScroll(elapsed);

		if (commandPhase == 1) {
			resolveCombat(elapsed, p, ent2);
		} else if (commandPhase == 2) {
			updateDying(elapsed, p, ent2);
		}
	}

	public void resolveCombat(int elapsed, int p, int ent2) {
		badgeCounts[p] = decayTowardZero(badgeCounts[p], elapsed);

		// cityOwner[p] acts as a charge clock: 0 is idle, 500 to 2000 is charging, and 499 marks a
		// released strike that then decays toward zero. Holding the charge to 2000 fires the full
		// strength of 34 on its own.
		if (actionQueued[p] && cityOwner[p] < 2000 && cityOwner[p] >= 500) {
			cityOwner[p] += elapsed;
			if (cityOwner[p] >= 2000) {
				fireDelay[p] = 34;
				cityOwner[p] = 499;
				actionQueued[p] = false;
			}
		} else if (actionQueued[p] && cityOwner[p] == 0) {
			cityOwner[p] = 500;
		} else if (!actionQueued[p] && cityOwner[p] >= 500) {
			// strength grows with the time spent above 500
			fireDelay[p] = 6 + 28 * (cityOwner[p] - 500) * (cityOwner[p] - 500) / 1500 / 1500;
			cityOwner[p] = 499;
		} else {
			// The strike lands only on the frame the decaying clock crosses 250. Because the clock
			// restarts from 499, each release hits once.
			if (cityOwner[p] >= 250 && cityOwner[p] - elapsed < 250) {
				int KnF = fireDelay[p];
				// A defender that is aiming and not charging takes only 4, and the group setup is
				// skipped.
				if (aimed[ent2] && cityOwner[ent2] == 0) {
					KnF = 4;
				} else {
					initPlayerGroup(p, ent2, KnF);
				}
				if (cityPosY[ent2] > 0 && cityPosY[p] > 0) {
					if (ent2 == selectedUnits[0] || ent2 == selectedUnits[1]) {
						cityPosY[ent2] -= KnF;
					}
					if (p == selectedUnits[0]) {
						if (!isActive(ent2)) {
							enqueueEvent(68, p);
							baseValue += 100;
						} else if (KnF > 12) {
							enqueueEvent(67, p);
							baseValue += 10;
						} else if (KnF > 4) {
							enqueueEvent(69, p);
							baseValue += 5;
						}
					}
					Game.playHit();
				}

				// A defender at or below zero is clamped to 0 and launched upward, with the
				// horizontal push sign set by which way it faces.
				if (cityPosY[ent2] <= 0) {
					cityPosY[ent2] = 0;
					accelerationY[ent2] = 1500;
					liftTimer[ent2] = 1000;
					if (isFacingRight(ent2)) {
						liftTimer[ent2] = -liftTimer[ent2];
					}
				}
			}

			cityOwner[p] = decayTowardZero(cityOwner[p], elapsed);
		}
		updateCooldown(elapsed, p, ent2);
	}

	public void updateTimers(int elapsed) {
		if (roundTimer < 20000 && commandPhase == 1) {
			// The round clock holds still in the state where playerIndex is 1 and the match clock
			// reads zero.
			if (playerIndex != 1 || minutes != 0 || seconds != 0) {
				roundTimer += elapsed;
			}
			// The clock clamps at 20000, so the horn sounds only once per round.
			if (roundTimer >= 20000) {
				roundTimer = 20000;
				Game.playHorn();
			}
		}
		if (phaseTimer < 20000) {
			phaseTimer += elapsed;
			if (phaseTimer > 20000) {
				phaseTimer = 20000;
			}
		}

		// After 5000 in phase 2, the next selectable unit is picked and the match moves to state
		// 6.
		if (commandPhase == 2 && phaseTimer > 5000 && findSelectableUnit() != -1) {
			selectUnit(findSelectableUnit());
			setMatchState(6);
		}

		// round ends when the timer expires or either selected unit is out
		if (commandPhase == 1 && (roundTimer == 20000 || !isActive(selectedUnits[0]) || !isActive(selectedUnits[1]))) {
			if (minutes == 0 && seconds == 0 && playerIndex == 1) {
				if (isActive(selectedUnits[0])) {
					bonusEnabled = true;
					awayWinner2 = false;
				} else {
					awayWinner2 = true;
					bonusEnabled = false;
				}
			}
			if (!isActive(selectedUnits[0])) {
				Game.onFirstUnitDown();
			} else if (!isActive(selectedUnits[1])) {
				Game.onSecondUnitDown();
			}
			started = false;
			commandPhase = 2;
			phaseTimer = 0;
		}
	}

	// random actions for the computer-controlled side
	public void updateCooldown(int elapsed, int p, int ent2) {
		if (p != selectedUnits[0]) {
			// Zero elapsed is raised to 1 so the divisions below cannot divide by zero. Dividing
			// by elapsed keeps the odds per unit of time about constant; for example, 800 / 50
			// gives a 1 in 16 chance each frame.
			if (elapsed == 0) {
				elapsed = 1;
			}
			boolean KO1 = (randomInt((3000 - bounceCount * 400) / elapsed) == 0);
			boolean KO2 = (randomInt(800 / elapsed) == 0);
			boolean loop = (randomInt((1500 - bounceCount * 100) / elapsed) == 0);

			// Start aiming only when idle and the opponent has charged more than 500 past the
			// charge start.
			if (cityOwner[p] == 0 && loop && cityOwner[ent2] - 500 > 500) {
				aimed[p] = true;
			} else if (aimed[p] && cityOwner[ent2] > 500 && cityOwner[ent2] - 500 < 500
					|| !aimed[p] || cityOwner[ent2] == 0) {
				aimed[p] = false;
				if (cityOwner[p] == 0 && KO1) {
					if (randomInt(3) < 2) {
						cityOwner[p] = 499;
						fireDelay[p] = 6;
					} else {
						actionQueued[p] = true;
					}
				} else if (cityOwner[p] > 0 && cityOwner[p] - 500 > 1000 && KO2) {
					actionQueued[p] = false;
				}
			}
		}
	}

	public void updateDying(int elapsed, int p, int ent2) {
		badgeCounts[p] = decayTowardZero(badgeCounts[p], elapsed);
		cityOwner[p] = decayTowardZero(badgeCounts[p], elapsed);
		if (!isActive(p)) {
			if (accelerationY[p] > 0 || liftHeight[p] > 0) {
				// Motion is scaled by 1/400 of elapsed time, and the upward speed loses 3 per unit
				// while airborne.
				bestGoal[p] += elapsed * liftTimer[p] / 400;
				liftHeight[p] += elapsed * accelerationY[p] / 400;
				if (liftHeight[p] > 0) {
					accelerationY[p] -= 3 * elapsed;
				}
			}
			// Landing stops all motion. The death animation starts at the unit's feet, and only if
			// none is already running.
			if (liftHeight[p] < 0) {
				liftTimer[p] = 0;
				accelerationY[p] = 0;
				liftHeight[p] = 0;
				if (animTimer == 0) {
					deathX = getPixelX(p) + spriteWidth / 2;
					deathY = getPixelY(p) + 10 * spriteHeight2 / 8;
					animTimer = 8000;
				}
			}
		}
	}
}
