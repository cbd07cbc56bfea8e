import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen: ball flight, goals, player movement and icon loading.
 */
public class MatchCanvas extends ScoreScreen
{
	private boolean awayWinner2;
	private int gameMode;
	private boolean finished2;
	private boolean debugFlag = false;
	private short[] extraBox2 = null;
	private short[] extraBox1 = null;
	private short[] extraFrames = null;
	private short[] accelTable = null;
	private short[] ballShadow = null;
	private short[] armorFrames = null;
	private int agroStep;
	private boolean[] aimed;
	// ball position in 1/128 pixel units
	private int crowdCount;
	/**
	 * Ball y in 1/128 pixel units.
	 */
	private int cursorRawY;
	private int attackPhase;
	// ball position at the end of the previous step
	private int bounceTimer;
	/**
	 * The y counterpart of bounceTimer.
	 */
	private int bumpCount;
	private int distanceCount;
	private int hitCounter;
	private int spriteWidth2;
	private int spriteHeight;
	// ball height above the ground and its vertical speed
	private int elapsedTime;
	private int velocity;
	private boolean dragging;
	// index of the player who holds or last touched the ball
	private int awayGoals;
	/**
	 * Remaining flight time of the ball.
	 */
	private int hintTimer;
	private int cooldown2;
	/**
	 * Full flight length set at the kick, used as a divisor for the curl.
	 */
	private int mapTimer;
	private int lastPicked;
	private int pulse;
	private int cooldown;
	/**
	 * Bounds each ball speed component.
	 */
	private int lastSelected;
	private int accelX;
	private int accelY;
	private int bounceCount;
	private int[] bestGoal;
	private int[] bestGoalX;
	private int[] playerSpeed;
	private int[] kinds;
	private int[] alertCounts;
	private int[] angle;
	private int[] cityPosY;
	private int[] ballStateSet;
	private int[] playerStateSet;
	private int[] cooldowns;
	private int[] idle;
	private int[] fireDelay;
	private int[] playerY;
	private int[] foulCounter;
	private int[] accelerationY;
	private int[] accelXs;
	private int[] accelYs;
	private int[] baseIcons;
	private int[] aiPhase;
	private int[] deadCount;
	private int[] animFrames;
	private int[] cursorBoost;
	private int spriteWidth;
	private int spriteHeight2;
	private boolean cupFlag = false;
	private boolean dialogOpen = false;
	private int combo = 0;
	private int cupRound = 0;
	private boolean[] activeTargets;
	private int[] goalX;
	private int[] goalY;
	private boolean[] flags;
	private boolean[] hasLeftBlock;
	private boolean[] fallenFlags;
	private boolean[] hasDownBlock;
	private boolean[] hasUpWall;
	private boolean[] alive;
	private boolean[] ballFlags;
	private boolean[] activeFlags;
	private int extraValue;
	private int[] scores;
	private int minutes;
	private int seconds;
	private int targetCount;
	private int[] aiTarget;
	private boolean[] dodgeFlags;
	// how long the kick key has been held, up to 1200
	private int agroTimer;
	private int aiStep;
	private Image backgroundImage = null;
	private Image spriteImage = null;
	private Image backImage = null;
	private Image[] playerImages;
	private Image[] cupIcons;
	private int gameState;
	private int frameCounter;
	private int[] particleY;
	private int[] keyHoldTicks;
	private int[] lastFrameX;
	private int[] ballMarkSet;

	private boolean handleBounds()
	{
		boolean bounced = false;
		boolean specialBounce = false;
		// The goal mouth is where the ball centre lies between x 96 and 160. Elsewhere the goal
		// lines act as walls.
		if(	this.centerXOfBall() > 96 && this.centerXOfBall() < 160 )
		{
			if( this.getCursorY() > 42 && this.getCursorY() < 64 )
			{
				if( this.getCursorY() + spriteHeight < 64 )
				{
					// ball is inside the top goal
					if( attackPhase == 0 && gameState == 0 && (minutes > 0 || seconds > 0) )
					{
						combo = 0;
						cupRound = 2;
						scores[0]++;
						SoundManager.playGoal();
						attackPhase = 1;
						aiStep = 0;
						frameCounter = 0;
						// Only the top goal queues event 68 and adds 100 to extraValue.
						enqueueEvent( 68, -1 );
						extraValue += 100;
					}
					else
						bounced = true;
				}
				else
					specialBounce = true;
			}
			else if( this.getCursorY() + spriteHeight > 480 && this.getCursorY() + spriteHeight < 512 )
			{
				if( this.getCursorY() > 480 )
				{
					// ball is inside the bottom goal
					if( attackPhase == 0 && gameState == 0 && (minutes > 0 || seconds > 0) )
					{
						combo = 0;
						cupRound = 2;
						scores[1]++;
						SoundManager.playGoal();
						attackPhase = 2;
						aiStep = 0;
						frameCounter = 0;
					}
					else
						bounced = true;
				}
				else
					specialBounce = true;
			}
			else if( attackPhase != 0 )
				bounced = true;
		}
		else if( attackPhase != 0 )
			bounced = true;
		// Stopping zeroes the height, both speeds, the curl and the flight timer. This also covers
		// a goal that did not count and any position after a goal.
		if( bounced )
		{
			this.elapsedTime = 0;
			this.velocity = 0;
			this.distanceCount = 0;
			this.hitCounter = 0;
			this.accelX = 0;
			this.accelY = 0;
			this.hintTimer = 0;
			bounced = true;
		}
		if( attackPhase == 0 && !specialBounce )
		{
			// bounce off the side lines
			if( this.getCursorX() < 16 )
			{
				bounced = true;
				// 2048 is 16 << 7, the left side line in 1/128 pixel units.
				this.crowdCount = 2048;
				this.distanceCount = -this.distanceCount;
				this.accelX = -this.accelX;
			}
			else if( this.getCursorX() + spriteWidth2 > 240 )
			{
				bounced = true;
				this.crowdCount = (240 - spriteWidth2) << 7;
				this.distanceCount = -this.distanceCount;
				this.accelX = -this.accelX;
			}
			// bounce off the goal lines
			if( this.getCursorY() < 64 )
			{
				bounced = true;
				// 8192 is 64 << 7, the top goal line.
				this.cursorRawY = 8192;
				this.hitCounter = -this.hitCounter;
				this.accelY = -this.accelY;
			}
			else if( this.getCursorY() > 480 - spriteHeight )
			{
				bounced = true;
				this.cursorRawY = (480 - spriteHeight) << 7;
				this.hitCounter = -this.hitCounter;
				this.accelY = -this.accelY;
			}
			if( bounced )
				SoundManager.playCrash();
		}
		// True makes updatePhysics stop stepping this frame.
		return bounced;
	}

	private void aimTowards( final int aiPlayer )
	{
		int scalar = this.estimateDistance( aiPlayer, this.awayGoals );
		// Leads the receiver by adding its current speed times scalar/5120 to its position.
		int targetX = this.getPixelX( aiPlayer ) + scalar * this.foulCounter[aiPlayer] / 1024 / 5;
		int targetY = this.getPixelY( aiPlayer ) + scalar * this.accelerationY[aiPlayer] / 1024 / 5;
		int ballTargetX = targetX - this.getPixelX( this.awayGoals );
		int ballTargetY = targetY - this.getPixelY( this.awayGoals );
		// Both components start at the same magnitude. Only the minor one is reduced, and the
		// signs are applied afterwards.
		int sourceX = 5 * getDirectionX( 2 );
		int sourceY = 5 * getDirectionX( 2 );
		int dx = absValue( ballTargetX );
		int dy = absValue( ballTargetY );
		// shorten the minor component until the speed ratio matches the distance ratio
		if( dx > dy )
		{
			if( dy == 0 )
				sourceY = 0;
			else
			{
				// For dx 100 and dy 50 this is 2048, so sourceY drops in steps of 64 until
				// sourceX/sourceY reaches 2. sourceY > 0 is tested first, so the division never
				// sees zero.
				int fullAngle = 1024 * dx / dy;
				while( sourceY > 0 && 1024 * sourceX / sourceY < fullAngle )
					sourceY -= 64;
			}
		}
		else if( dx < dy )
		{
			if( dx == 0 )
				sourceX = 0;
			else
			{
				int vectorAngle = 1024 * dy / dx;
				while( sourceX > 0 && 1024 * sourceY / sourceX < vectorAngle )
					sourceX -= 64;
			}
		}
		if( ballTargetX < 0 )
			sourceX = -sourceX;
		if( ballTargetY < 0 )
			sourceY = -sourceY;
		this.launch( sourceX, sourceY, 0 );
	}

	private void launch( int sourceX, int sourceY, final int aimSource )
	{
		int entry = 0;
		int dirX = 0;
		int dirY = 0;
		// a charged shot lifts the ball and curls it sideways to its direction
		if( aimSource > 0 )
		{
			entry = aiPhase[this.awayGoals];
			// Facing 0 or 4 gives no lean, so the curl goes to 2 or 6 depending on whether the
			// ball centre is left of x 128.
			if( entry == 0 || entry == 4 )
			{
				entry = this.getCursorX() + this.spriteWidth2 / 2 < 128 ? 2 : 6;
				int distance = 0;
			}
			else
			{
				if( this.isFacingRight( this.awayGoals ) )
				{
					// Turns the curl direction two of the eight steps either way, depending on
					// facing. % 8 wraps past 7.
					if( entry > 4 )
						entry = (entry + 2) % 8;
					else if( entry < 4 )
						entry = (entry + 6) % 8;
				}
				else
				{
					if( entry > 4 )
						entry = (entry + 6) % 8;
					else if( entry < 4 )
						entry = (entry + 2) % 8;
				}
			}
			dirX = getDirectionX( entry );
			dirY = this.getDirectionY( entry );
			// Only charged shots set velocity. A pass keeps the old value, which is zero while
			// dribbling.
			velocity = 300 * aimSource + this.randomInt( 700 * aimSource );
			if( velocity > 70000 )
				velocity = 70000;
		}
		// cap the ball speed
		this.lastSelected = approxDistance( sourceX, sourceY );
		// lastSelected also bounds each speed component in updatePhysics while the curl acts.
		if( lastSelected > 6 * getDirectionX( 2 ) )
			lastSelected = 6 * getDirectionX( 2 );
		// With aimSource 0, dirX and dirY stay 0, so there is no curl.
		this.accelX = 16 * aimSource * dirX / 100;
		this.accelY = 16 * aimSource * dirY / 100;
		this.distanceCount = sourceX;
		this.hitCounter = sourceY;
	}

	private void updatePhysics( final int bounce )
	{
		// Possession ends if the holder is no longer active.
		if( dragging && !this.isActive( awayGoals ) )
			dragging = false;
		if( this.dragging )
			this.cooldown2 = 0;
		else
			this.cooldown2 = this.decayTowardZero( this.cooldown2, bounce );
		this.updateTimers();
		if( this.dragging )
		{
			// the ball stays at the feet of the player holding it
			this.elapsedTime = 0;
			this.velocity = 0;
			// Division binds tighter than <<, so the half-size gap is taken in pixels first and
			// then scaled to 1/128 units.
			this.crowdCount = this.bestGoal[this.awayGoals] + ((spriteWidth - spriteWidth2) / 2 << 7);
			this.cursorRawY = this.bestGoalX[this.awayGoals] + ((spriteHeight2 - spriteHeight) / 2 << 7);
			// aiTarget 2 fires the kick. Value 1, below, keeps charging.
			if( this.aiTarget[this.awayGoals] == 2 )
			{
				SoundManager.playKick();
				int playerID = this.findPassTarget( this.awayGoals );
				this.lastPicked = this.awayGoals;
				this.dragging = false;
				// A hold of 300 or more, or no team mate to pass to, gives a shot.
				if( this.agroTimer >= 300 || playerID == -1 )
				{
					// shot: strength grows with the time the key was held
					int sourceX = 5 * (this.agroTimer / 2 + 600) * getDirectionX( aiPhase[this.awayGoals] ) / 1200;
					int sourceY = 5 * (this.agroTimer / 2 + 600) * this.getDirectionY( aiPhase[this.awayGoals] ) / 1200;
					int rating = this.agroTimer - 300;
					// Flight time runs from 1500 to 3000, so pulse runs from 1600 down to 800 and
					// never divides by zero.
					this.hintTimer = 1500 + 1500 * this.agroTimer / 1200;
					this.mapTimer = this.hintTimer;
					this.pulse = 2400000 / this.hintTimer;
					this.cooldown = this.hintTimer / 2;
					if( rating < 0 )
						rating = 0;
					// Curl grows with the square of the hold past 300. agroTimer 750 gives value
					// 50 and aiAim 25, and 1200 gives 100.
					int value = 100 * rating / 900;
					int aiAim = value * value / 100;
					if( aiAim > 100 )
						aiAim = 100;
					this.launch( sourceX, sourceY, aiAim );
					// 500 locks the kicker: updateFacing ignores input until resetPos counts it
					// down.
					this.playerStateSet[this.awayGoals] = 500;
					this.fireDelay[this.awayGoals] = 0;
				}
				else
				{
					// short press: pass to a team mate
					this.agroTimer = 1200;
					this.hintTimer = 1500 + 1500 * this.agroTimer / 1200;
					this.mapTimer = this.hintTimer;
					this.pulse = 2400000 / this.hintTimer;
					this.cooldown2 = this.mapTimer;
					this.aimTowards( playerID );
					this.playerStateSet[this.awayGoals] = 500;
					this.fireDelay[this.awayGoals] = 0;
					this.cooldown = 0;
				}
			}
			if( this.aiTarget[this.awayGoals] == 1 )
			{
				if( this.agroTimer < 1200 )
				{
					// angle, started by a pickup in checkGoals, doubles the charge rate.
					if( this.angle[this.awayGoals] > 0 )
						this.agroTimer += 2 * bounce;
					else
						this.agroTimer += bounce;
				}
				if( this.agroTimer > 1200 )
					this.agroTimer = 1200;
			}
		}
		else
		{
			int newX;
			int newY;
			int keepGoing = 1;
			newX = this.crowdCount;
			newY = this.cursorRawY;
			// The charge is lost as soon as the ball is free.
			this.agroTimer = 0;
			if( this.hintTimer > 0 )
			{
				// mapTimer is the whole flight time, so over a full flight the curl adds about
				// accelX in total.
				this.distanceCount += this.accelX * bounce / this.mapTimer;
				this.hitCounter += this.accelY * bounce / this.mapTimer;
				if( this.distanceCount > lastSelected )
					this.distanceCount = lastSelected;
				if( this.distanceCount < -lastSelected )
					this.distanceCount = -lastSelected;
				if( this.hitCounter > lastSelected )
					this.hitCounter = lastSelected;
				if( this.hitCounter < -lastSelected )
					this.hitCounter = -lastSelected;
				newX = this.crowdCount + getScaledX() * bounce * 32 / 24 / 192;
				newY = this.cursorRawY + getScaledY() * bounce * 32 / 24 / 192;
				this.hintTimer -= bounce;
				// When the flight time runs out the ball stops rolling.
				if( this.hintTimer <= 0 )
				{
					this.hintTimer = 0;
					this.distanceCount = 0;
					this.hitCounter = 0;
				}
				this.elapsedTime += this.velocity * bounce / 1000;
				if( this.elapsedTime < 0 )
				{
					// A landing faster than 10000 rebounds at a third of that speed. Slower
					// landings stay on the ground.
					if( this.velocity < -10000 )
						this.velocity = -this.velocity / 3;
					this.elapsedTime = 0;
				}
				this.velocity -= bounce * 100;
			}
			else
			{
				this.elapsedTime = 0;
				this.velocity = 0;
			}
			int dx = this.distanceCount;
			int dy = this.hitCounter;
			int horizontal;
			int vertical;
			horizontal = (newX >> 7) - this.getCursorX();
			vertical = (newY >> 7) - this.getCursorY();
			int width = (newX >> 7) - this.getCursorX();
			int height = (newY >> 7) - this.getCursorY();
			int alphaX = width;
			int alphaY = height;
			// move one pixel at a time along the longer axis so each position is checked
			while( keepGoing != 0 )
			{
				if( absValue( alphaX ) > absValue( alphaY ) )
				{
					if( width > 0 )
					{
						this.crowdCount += 128;
						--width;
						// Interpolates y between the previous step's end (bumpCount) and the
						// target newY. With alphaX 4 and width now 3 the result is old*3/4 +
						// new*1/4. alphaX is never zero here because its magnitude exceeds that of
						// alphaY.
						this.cursorRawY = this.bumpCount * width / alphaX + newY * (alphaX - width) / alphaX;
					}
					if( width < 0 )
					{
						this.crowdCount -= 128;
						++width;
						this.cursorRawY = this.bumpCount * absValue( width ) / absValue( alphaX ) + newY * (absValue( alphaX ) - absValue( width )) / absValue( alphaX );
					}
					if( width == 0 )
					{
						this.crowdCount = newX;
						this.cursorRawY = newY;
						keepGoing = 0;
					}
				}
				else
				{
					if( height > 0 )
					{
						this.cursorRawY += 128;
						--height;
						// Same interpolation on x, from bounceTimer to newX. When both deltas are
						// zero this branch runs with alphaY 0, but only the height == 0 case
						// applies, so nothing divides by zero.
						this.crowdCount = this.bounceTimer * height / alphaY + newX * (alphaY - height) / alphaY;
					}
					if( height < 0 )
					{
						this.cursorRawY -= 128;
						++height;
						this.crowdCount = this.bounceTimer * absValue( height ) / absValue( alphaY ) + newX * (absValue( alphaY ) - absValue( height )) / absValue( alphaY );
					}
					if( height == 0 )
					{
						this.crowdCount = newX;
						this.cursorRawY = newY;
						keepGoing = 0;
					}
				}
				// A bounce or goal ends stepping for this frame, and the rest of the distance is
				// dropped.
				if( this.handleBounds() )
					keepGoing = 0;
				// Runs once per pixel step, each time with the whole frame delta.
				this.moveBody( bounce );
				if( this.dragging )
					keepGoing = 0;
			}
		}
		if( this.pulse > 0 )
		{
			this.pulse -= bounce;
			if( this.pulse <= 0 )
				this.pulse = 0;
		}
		if( this.cooldown > 0 )
		{
			this.cooldown -= bounce;
			if( this.cooldown <= 0 )
				this.cooldown = 0;
		}
		// The stepping loop interpolates from these saved values, not from crowdCount and
		// cursorRawY, so they must match where the ball ended.
		this.bounceTimer = this.crowdCount;
		this.bumpCount = this.cursorRawY;
	}

	private void clampPosition( final int playerId )
	{
		if( this.getPixelX( playerId ) < 0 )
			this.bestGoal[playerId] = 0;
		if( this.getPixelX( playerId ) > 256 - spriteWidth )
			this.bestGoal[playerId] = (256 - spriteWidth) << 7;
		if( this.getPixelY( playerId ) < 64 - this.spriteHeight2 / 2 )
			this.bestGoalX[playerId] = (64 - this.spriteHeight2 / 2) << 7;
		// The test uses 472 - height and the assignment uses 480 - height - 8, which is the same
		// value.
		if( this.getPixelY( playerId ) > 472 - this.spriteHeight2 )
			this.bestGoalX[playerId] = (480 - this.spriteHeight2 - 8) << 7;
	}

	private void clampShiftedPosition( final int playerId )
	{
		if( this.lastFrameX[playerId] < 0 )
			this.lastFrameX[playerId] = 0;
		if( this.lastFrameX[playerId] >> 7 > 256 - spriteWidth )
			this.lastFrameX[playerId] = (256 - spriteWidth) << 7;
		if( this.ballMarkSet[playerId] >> 7 < 64 - this.spriteHeight2 / 2 )
			this.ballMarkSet[playerId] = (64 - this.spriteHeight2 / 2) << 7;
		if( this.ballMarkSet[playerId] >> 7 > 472 - this.spriteHeight2 )
			this.ballMarkSet[playerId] = (472 - this.spriteHeight2) << 7;
	}

	private void updateFacing( final int playerId, final int bounce )
	{
		int hasLeft = this.hasLeftBlock[playerId] || this.alive[playerId] || this.activeFlags[playerId] ? 1 : 0;
		int hasUp = this.flags[playerId] || this.hasUpWall[playerId] || this.ballFlags[playerId] ? 1 : 0;
		int hasRight = this.fallenFlags[playerId] || this.alive[playerId] || this.hasUpWall[playerId] ? 1 : 0;
		int hasDown = this.hasDownBlock[playerId] || this.ballFlags[playerId] || this.activeFlags[playerId] ? 1 : 0;
		// -1 means no direction, and setDirection then keeps the current facing and speed targets.
		int resultImage = -1;

		// No steering during a slide or kick lock (playerStateSet) or a knockdown (cooldowns).
		if( this.playerStateSet[playerId] != 0 || this.cooldowns[playerId] != 0 )
		{
		}
		else
		{
			// opposite keys cancel each other
			if( hasUp == hasLeft )
				hasLeft = hasUp = 0;
			if( hasRight == hasDown )
				hasRight = hasDown = 0;
			if( hasRight != 0 )
			{
				if( hasUp != 0 )
					resultImage = 1;
				else if( hasLeft != 0 )
					resultImage = 7;
				else
					resultImage = 0;
			}
			else if( hasDown != 0 )
			{
				if( hasUp != 0 )
					resultImage = 3;
				else if( hasLeft != 0 )
					resultImage = 5;
				else
					resultImage = 4;
			}
			else if( hasUp != 0 )
				resultImage = 2;
			else if( hasLeft != 0 )
				resultImage = 6;
			this.setDirection( playerId, resultImage );
		}
	}

	private void setDirection( final int playerId, final int dir4 )
	{
		if( dir4 != -1 )
		{
			this.accelXs[playerId] = this.scaledBonus( dir4, playerId );
			this.accelYs[playerId] = this.applyFacingBonus( dir4, playerId );
		}
		if( dir4 != -1 )
			this.aiPhase[playerId] = dir4;
	}

	private int decayTowardZero( final int value, final int delta )
	{
		// Never below zero, even when delta exceeds the remaining value.
		int d = value - delta;
		return d > 0 ? d : 0;
	}

	private void resetPos( final int playerId, final int bounce )
	{
		this.alertCounts[playerId] = this.decayTowardZero( this.alertCounts[playerId], bounce );
		this.keyHoldTicks[playerId] = this.decayTowardZero( this.keyHoldTicks[playerId], bounce );
		this.alertCounts[playerId] = this.decayTowardZero( this.alertCounts[playerId], bounce );
		this.idle[playerId] = this.decayTowardZero( this.idle[playerId], bounce );
		this.playerY[playerId] = this.decayTowardZero( this.playerY[playerId], bounce );
		if( this.angle[playerId] > 0 )
		{
			this.angle[playerId] = this.decayTowardZero( this.angle[playerId], bounce );
			// When angle expires, the speed targets are recomputed for the current facing.
			if( this.angle[playerId] == 0 )
				this.setDirection( playerId, this.aiPhase[playerId] );
		}
		// While dribbling, only the holder keeps its kick input.
		if( !this.dragging || playerId != this.awayGoals )
			this.aiTarget[playerId] = 0;
		if( this.cooldowns[playerId] > 0 )
		{
			this.cooldowns[playerId] -= bounce;
			if( this.cooldowns[playerId] <= 0 )
			{
				this.cooldowns[playerId] = 0;
				this.playerStateSet[playerId] = 0;
				this.idle[playerId] = 2000;
				if( this.countOpponents( playerId ) != 0 )
				{
					this.accelXs[playerId] = this.scaledBonus( this.baseIcons[playerId], playerId );
					this.accelYs[playerId] = this.applyFacingBonus( this.baseIcons[playerId], playerId );
				}
			}
			else
			{
				this.accelXs[playerId] = 0;
				this.accelYs[playerId] = 0;
			}
		}
		else if( this.playerStateSet[playerId] > 0 )
		{
			this.playerStateSet[playerId] -= bounce;
			if( this.playerStateSet[playerId] < 0 )
			{
				if( this.countOpponents( playerId ) == 0 )
				{
					this.clearFlags( playerId );
					this.accelXs[playerId] = 0;
					this.accelYs[playerId] = 0;
				}
				else
				{
					this.clearFlags( playerId );
					this.accelXs[playerId] = this.scaledBonus( this.baseIcons[playerId], playerId );
					this.accelYs[playerId] = this.applyFacingBonus( this.baseIcons[playerId], playerId );
				}
				this.playerStateSet[playerId] = 0;
			}
			// Slide speed fades linearly with the remaining time. At 700 of 1400 it is half the
			// targets.
			this.foulCounter[playerId] = this.playerStateSet[playerId] * this.accelXs[playerId] / 1400;
			this.accelerationY[playerId] = this.playerStateSet[playerId] * this.accelYs[playerId] / 1400;
		}
		// start a sliding tackle
		if( this.cooldowns[playerId] == 0 && this.playerStateSet[playerId] == 0 && this.dodgeFlags[playerId] && this.gameState == 0 && this.attackPhase == 0 )
		{
			if( this.overlapsScreen( this.getPixelX( playerId ) - this.getCameraX(), this.getPixelY( playerId ) - this.getCameraY(), spriteWidth, spriteHeight2 ) )
				SoundManager.playTackle();
			this.playerStateSet[playerId] = 1400;
			this.fireDelay[playerId] = 40;
			// Twice the normal speed. Copying aiPhase into baseIcons fixes the slide direction.
			this.accelXs[playerId] = 4 * this.scaledBonus( this.aiPhase[playerId], playerId ) / 2;
			this.accelYs[playerId] = 4 * this.applyFacingBonus( this.aiPhase[playerId], playerId ) / 2;
			this.baseIcons[playerId] = this.aiPhase[playerId];
			this.dodgeFlags[playerId] = false;
		}
		if( this.playerStateSet[playerId] == 0 && this.cooldowns[playerId] == 0 )
		{
			if( this.foulCounter[playerId] != 0 || this.accelerationY[playerId] != 0 )
			{
				// The walk animation cycles through 0 to 599 only while moving.
				this.animFrames[playerId] = (this.animFrames[playerId] + bounce) % 600;
			}
			// turn the shown facing step by step towards the wanted direction
			if( this.aiPhase[playerId] - this.baseIcons[playerId] < 0 )
			{
				if( this.aiPhase[playerId] - this.baseIcons[playerId] < -4 )
					this.deadCount[playerId] += bounce;
				else
					this.deadCount[playerId] -= bounce;
			}
			else if( this.baseIcons[playerId] - this.aiPhase[playerId] < 0 )
			{
				if( this.baseIcons[playerId] - this.aiPhase[playerId] < -4 )
					this.deadCount[playerId] -= bounce;
				else
					this.deadCount[playerId] += bounce;
			}
			else
				this.deadCount[playerId] = 0;
			// One direction step per 120 units. The remainder carries over to the next frame.
			int count = this.deadCount[playerId] / 120;
			this.deadCount[playerId] -= count * 120;
			int dir = 0;
			if( count != 0 )
				dir = count / absValue( count );
			while( count != 0 && this.baseIcons[playerId] != this.aiPhase[playerId] )
			{
				this.baseIcons[playerId] += dir;
				this.baseIcons[playerId] = (this.baseIcons[playerId] + 8) % 8;
				count -= dir;
			}
		}
		// speed changes twice as fast when reversing, and twice again while angle is running
		int delta = bounce;
		if( this.foulCounter[playerId] < this.accelXs[playerId] )
		{
			int step = this.foulCounter[playerId] > 0 ? delta * 1 : delta * 2;
			step = this.angle[playerId] > 0 ? 2 * step : step;
			this.foulCounter[playerId] += step;
			// Never overshoots the target speed.
			if( this.foulCounter[playerId] > this.accelXs[playerId] )
				this.foulCounter[playerId] = this.accelXs[playerId];
		}
		if( this.foulCounter[playerId] > this.accelXs[playerId] )
		{
			int step = this.foulCounter[playerId] < 0 ? delta * 1 : delta * 2;
			step = this.angle[playerId] > 0 ? 2 * step : step;
			this.foulCounter[playerId] -= step;
			if( this.foulCounter[playerId] < this.accelXs[playerId] )
				this.foulCounter[playerId] = this.accelXs[playerId];
		}
		if( this.accelerationY[playerId] < this.accelYs[playerId] )
		{
			int step = this.accelerationY[playerId] > 0 ? delta * 1 : delta * 2;
			step = this.angle[playerId] > 0 ? 2 * step : step;
			this.accelerationY[playerId] += step;
			if( this.accelerationY[playerId] > this.accelYs[playerId] )
				this.accelerationY[playerId] = this.accelYs[playerId];
		}
		if( this.accelerationY[playerId] > this.accelYs[playerId] )
		{
			int step = this.accelerationY[playerId] < 0 ? delta * 1 : delta * 2;
			step = this.angle[playerId] > 0 ? 2 * step : step;
			this.accelerationY[playerId] -= step;
			if( this.accelerationY[playerId] < this.accelYs[playerId] )
				this.accelerationY[playerId] = this.accelYs[playerId];
		}
		this.bestGoal[playerId] += this.foulCounter[playerId] * bounce * 32 / 24 / 192;
		this.bestGoalX[playerId] += this.accelerationY[playerId] * bounce * 32 / 24 / 192;
		this.clampPosition( playerId );
		this.resolveContacts( playerId );
		// The argument is the player index.
		this.checkGoals( playerId );
	}

	public void checkGoals( final int bounce )
	{
		for( int i = 0; i < 4; ++i )
		{
			if( this.activeTargets[i] )
			{
				// The test point is the sprite's horizontal centre, three quarters of the way
				// down. A hit needs both distances under two thirds of the sprite size.
				int markX = absValue( this.getPixelX( bounce ) + spriteWidth / 2 - this.goalX[i] );
				int markY = absValue( this.getPixelY( bounce ) + 3 * spriteHeight2 / 4 - this.goalY[i] );
				if( markX < 2 * spriteWidth / 3 && markY < 2 * spriteHeight2 / 3 )
				{
					if( this.overlapsScreen( this.getPixelX( bounce ) - this.getCameraX(), this.getPixelY( bounce ) - this.getCameraY(), spriteWidth, spriteHeight2 ) )
						SoundManager.playItem();
					// Each target is picked up once.
					this.activeTargets[i] = false;
					// Targets 0 and 1 restore cityPosY from ballStateSet. Targets 2 and 3 start
					// angle at 5000, which doubles speed changes and kick charge.
					if( i < 2 )
					{
						this.cityPosY[bounce] = this.ballStateSet[bounce];
						this.alertCounts[bounce] = 2000;
						this.kinds[bounce] = 0;
						this.setDirection( bounce, this.aiPhase[bounce] );
					}
					else
					{
						this.angle[bounce] = 5000;
						this.alertCounts[bounce] = 2000;
						this.kinds[bounce] = 1;
					}
				}
			}
		}
	}

	public void loadShirtIcons()
	{
		try
		{
			// The strip is split into 9 cells and the first 8 are copied. Filled slots are kept,
			// so a later call loads only missing ones. Any exception leaves the rest null.
			Image im = Image.createImage( "/shirt_icons.png" );
			int cellSize = im.getWidth() / 9;
			int cellSize2 = im.getHeight();
			for( int i = 0; i < 8; ++i )
			{
				if( this.playerImages[i] == null )
				{
					// cut one cell of the icon strip into its own image
					this.playerImages[i] = Image.createImage( 24, 24 );
					// Shifting the strip left by i cells puts cell i at the origin. Anything past
					// 24 pixels is clipped.
					this.playerImages[i].getGraphics().drawImage( im, -cellSize * i, 0, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		catch( Exception exc )
		{
		}
	}

	public void loadCupIcons()
	{
		try
		{
			// Cells are half the strip width. Filled slots are skipped, and a failure leaves the
			// rest null.
			Image im = Image.createImage( "/single_cup_icon.png" );
			int cellSize = im.getWidth() / 2;
			int cellSize2 = im.getHeight();
			for( int i = 0; i < 3; ++i )
			{
				if( this.cupIcons[i] == null )
				{
					this.cupIcons[i] = Image.createImage( 24, 24 );
					this.cupIcons[i].getGraphics().drawImage( im, 0 - cellSize * i, 0, Graphics.TOP | Graphics.LEFT );
					System.out.println( "ikoni latattu " + i );
				}
			}
		}
		catch( Exception exc )
		{
		}
	}
}
