/*
 * Runs one frame of enemy logic: updateEnemy picks a movement routine from the sprite's behavior
 * code, then may launch a projectile. The routines share canMoveTo, isGroundSupported and
 * touchesHazard, which probe tiles in Level.levelMap, and they flip facing and switch between
 * frames 0 and 1 when they turn. Projectiles come from the static shots pool that all enemies
 * share. Fired shots are advanced by this same dispatcher through behaviors 8 and 9.
 */
import java.util.Random;

public final class EnemyBehavior
{
	private static final void moveSawEnemy(Sprite enemy)
	{
		// Moves vertically by speed in the facing direction and reverses once 50 pixels from
		// startY. With startY 100, speed 5 and facing 1, posY reaches 150 after ten calls and
		// facing becomes -1.
		enemy.moveTo(enemy.posX, enemy.posY + enemy.facing * enemy.speed);
		if (Math.abs(enemy.posY - enemy.startY) >= 50) {
			enemy.facing *= -1;
			// The frame follows which side the player is on, not the travel direction.
			if (GameCanvas.player.posX < enemy.posX) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void moveHorizontalAutoTurn(Sprite enemy, boolean vertical)
	{
		// Patrols horizontally without tile checks, turning when 50 pixels from startX.
		enemy.moveTo(enemy.posX + enemy.facing * enemy.speed, enemy.posY);
		if (Math.abs(enemy.posX - enemy.startX) >= 50) {
			enemy.facing *= -1;
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void moveWallAutoTurn(Sprite enemy, boolean limitRange, boolean ignoreHazards)
	{
		// Steps forward only if the probe ahead is clear; otherwise it turns, with frame 1 for
		// facing -1 and frame 0 for facing 1.
		if (canMoveTo(enemy.posX, enemy.posY, enemy.frameWidth, enemy.frameHeight, enemy.speed, enemy.facing)) {
			enemy.moveTo(enemy.posX + enemy.facing * enemy.speed, enemy.posY);
		} else {
			enemy.facing *= -1;
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		// After the step, a position without ground support, or on a hazard tile unless
		// ignoreHazards is set, is undone by restoring prevX/prevY and turning around.
		if (!isGroundSupported(enemy.posX, enemy.posY, enemy.frameWidth, enemy.frameHeight) || (!ignoreHazards && touchesHazard(enemy.posX, enemy.posY, enemy.frameWidth, enemy.frameHeight))) {
			enemy.moveTo(enemy.prevX, enemy.prevY);
			enemy.facing *= -1;
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		// Each later check can flip facing again in the same call, so two true conditions cancel
		// out.
		if (limitRange && Math.abs(enemy.posX - enemy.startX) >= 50) {
			enemy.facing *= -1;
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		if (enemy.posX <= 0 || enemy.posX > Level.levelWidth) {
			enemy.facing *= -1;
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void moveSpriteTowardsPlayer(Sprite enemy, boolean ignored)
	{
		short targetX;
		// Moves left only when past the player's horizontal centre. Within that band it holds its
		// x.
		if (enemy.posX > GameCanvas.player.posX + (GameCanvas.player.frameWidth >> 1)) {
			targetX = (short) (enemy.posX - enemy.speed);
		} else if (enemy.posX < GameCanvas.player.posX) {
			targetX = (short) (enemy.posX + enemy.speed);
		} else {
			targetX = (short) enemy.posX;
		}
		short targetY;
		// Rises at half speed but falls at full speed. With speed 6 that is 3 pixels up versus 6
		// down.
		if (enemy.posY > GameCanvas.player.posY) {
			targetY = (short) (enemy.posY - enemy.speed / 2);
		} else {
			targetY = (short) (enemy.posY + enemy.speed);
		}
		byte oldDirection = enemy.facing;
		if (targetX != enemy.posX) {
			enemy.facing = targetX < enemy.posX ? (byte) -1 : (byte) 1;
		}
		if (oldDirection != enemy.facing) {
			if (enemy.facing == -1) {
				Sprite.setFrame(enemy, (byte) 1, true);
			} else if (enemy.facing == 1) {
				Sprite.setFrame(enemy, (byte) 0, true);
			}
		}
		// The horizontal probe must pass first. The vertical target is then used only if it is
		// unchanged or its own probe passes; otherwise just the x moves.
		if (canMoveTo(targetX, targetY, enemy.frameWidth, enemy.frameHeight, enemy.speed, enemy.facing)) {
			int verticalDirection = targetY < enemy.posY ? 2 : -2;
			if (enemy.posY == targetY || canMoveTo(targetX, targetY, enemy.frameWidth, enemy.frameHeight, enemy.speed, (byte) verticalDirection)) {
				enemy.moveTo(targetX, targetY);
			} else {
				enemy.moveTo(targetX, enemy.posY);
			}
		}
		Sprite.advanceFrame(enemy);
	}

	// Directions -1/1 probe left/right, 2/-2 probe above/below the sprite
	private static final boolean canMoveTo(int x, int y, byte width, byte height, byte speed, byte direction)
	{
		try {
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			switch (direction) {
				// Each direction checks two points. For ±1 they sit at one x column, from 6 pixels
				// above y to half the height above it. For ±2 they are the left and right edges at
				// a single height.
				case -2:
					x1 = x;
					y1 = y + speed - 6;
					x2 = x + width;
					y2 = y1;
					break;
				case -1:
					x1 = x - speed;
					y1 = y - 6;
					x2 = x1;
					y2 = y - (height >> 1);
					break;
				case 1:
					// The right probe starts at three quarters of the width plus speed. With width
					// 16 and speed 4 that is x + 16.
					x1 = x + (width >> 1) + (width >> 2) + speed;
					y1 = y - 6;
					x2 = x1;
					y2 = y - (height >> 1);
					break;
				case 2:
					x1 = x;
					y1 = y - height - speed;
					x2 = x + width;
					y2 = y1;
					break;
			}
			// Level.positionToIndex takes pixel coordinates; any exception, such as a probe outside the
			// level array, is caught below and reported as blocked.
			byte tile1 = Level.levelMap[Level.positionToIndex(x1, y1)];
			byte tile2 = Level.levelMap[Level.positionToIndex(x2, y2)];
			// A point passes if it is empty, negative, or a tile whose tileTypes entry is neither
			// 0 nor 2, so those two types are solid for movement.
			return (tile1 == 0 && tile2 == 0) || ((tile1 <= 0 || (Level.tileTypes[tile1 - 1] != 0 && Level.tileTypes[tile1 - 1] != 2)) && (tile2 <= 0 || (Level.tileTypes[tile2 - 1] != 0 && Level.tileTypes[tile2 - 1] != 2)));
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean isGroundSupported(int x, int y, byte width, byte height)
	{
		// Checks the tiles at the back edge and at three quarters of the width, both at y. Support
		// needs both tiles positive and neither of type 3.
		byte frontTile = Level.levelMap[Level.positionToIndex(x + (width >> 1) + (width >> 2), y)];
		byte backTile = Level.levelMap[Level.positionToIndex(x, y)];
		return frontTile != 0 && backTile != 0 && frontTile > 0 && Level.tileTypes[frontTile - 1] != 3 && backTile > 0 && Level.tileTypes[backTile - 1] != 3;
	}

	public static final boolean touchesHazard(int x, int y, byte width, byte height)
	{
		byte frontTile = Level.levelMap[Level.positionToIndex(x + (width >> 1) + (width >> 2), y)];
		byte backTile = Level.levelMap[Level.positionToIndex(x, y)];
		// A hazard is any type-2 tile at either probe point, but only if both points are
		// non-empty.
		return frontTile != 0 && backTile != 0 && ((frontTile > 0 && Level.tileTypes[frontTile - 1] == 2) || (backTile > 0 && Level.tileTypes[backTile - 1] == 2));
	}

	private static final void moveSlowWaveEnemy(Sprite enemy)
	{
		if (canMoveTo(enemy.posX, enemy.posY, enemy.frameWidth, enemy.frameHeight, enemy.speed, enemy.facing)) {
			enemy.prevX = enemy.posX;
			// Moves at half speed horizontally and follows waveOffsets vertically, scaled by
			// speed/4. With speed 8 the first step changes posY by -5*8/4 = -10.
			enemy.posX += enemy.facing * (enemy.speed / 2);
			enemy.boundsX = enemy.posX + enemy.offsetX;
			enemy.prevY = enemy.posY;
			if (enemy.waveIndex < waveOffsets.length) {
				enemy.posY += waveOffsets[enemy.waveIndex] * enemy.speed / 4;
				enemy.waveIndex++;
			} else {
				// Once the table is used up, the last entry keeps applying, so the shot keeps
				// drifting down by the same amount.
				enemy.posY += waveOffsets[enemy.waveIndex - 1] * enemy.speed / 4;
			}
			enemy.boundsY = enemy.posY + enemy.offsetY;
			if (enemy.posX < 0 || enemy.posX > Level.levelWidth) {
				enemy.alive = false;
			}
		} else {
			// A blocked shot is deactivated rather than turned.
			enemy.alive = false;
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void moveFastWaveEnemy(Sprite enemy)
	{
		if (canMoveTo(enemy.posX, enemy.posY, enemy.frameWidth, enemy.frameHeight, enemy.speed, enemy.facing)) {
			enemy.prevX = enemy.posX;
			// Travels in a straight line at full speed and keeps its y.
			enemy.posX += enemy.facing * enemy.speed;
			enemy.boundsX = enemy.posX + enemy.offsetX;
			enemy.prevY = enemy.posY;
			enemy.boundsY = enemy.posY + enemy.offsetY;
			// lifetime limits the distance a shot may travel from startX before it is
			// deactivated.
			if (Math.abs(enemy.startX - enemy.posX) >= enemy.lifetime || enemy.posX < 0 || enemy.posX > Level.levelWidth) {
				enemy.alive = false;
			}
		} else {
			enemy.alive = false;
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void moveDroneEnemy(Sprite enemy)
	{
		// Math.abs of the remainder is 0..99, so each axis moves by 2 in a random direction about
		// half the time each way. At the level bounds the step is pushed back inward.
		if (Math.abs(random.nextInt() % 100) >= 50) {
			if (enemy.posX < Level.levelWidth) {
				enemy.posX += 2;
			} else {
				enemy.posX -= 2;
			}
		} else if (enemy.posX > 0) {
			enemy.posX -= 2;
		} else {
			enemy.posX += 2;
		}
		if (Math.abs(random.nextInt() % 100) >= 50) {
			if (enemy.posY < Level.levelHeight) {
				enemy.posY += 2;
			} else {
				enemy.posY -= 2;
			}
		} else if (enemy.posY > 0) {
			enemy.posY -= 2;
		} else {
			enemy.posY += 2;
		}
		Sprite.advanceFrame(enemy);
	}

	private static final void updateIdleEnemy(Sprite enemy)
	{
		Sprite.advanceFrame(enemy);
		// Only animation set 4 changes its hitbox, following the current cell.
		if (enemy.animSet == 4) {
			byte cell;
			// A kind-4 cell whose Sprite.frames entry is 0 gets a full hitbox; otherwise its hitbox
			// is zero-sized.
			if ((cell = Sprite.frames[enemy.animSet - 1][enemy.frame][enemy.frameStep]) == 0) {
				enemy.setOffset(0, 0, enemy.frameWidth, enemy.frameHeight);
			} else {
				enemy.setOffset(0, 0, (byte) 0, (byte) 0);
			}
		}
	}

	public static final Sprite updateEnemy(Sprite enemy)
	{
		switch (enemy.behavior) {
			case 0:
				updateIdleEnemy(enemy);
				break;
			case 1:
				// Behavior 1 patrols within a 50-pixel range, 2 and 7 roam freely, and 4 walks
				// over hazard tiles.
				moveWallAutoTurn(enemy, true, false);
				break;
			case 2:
			case 7:
				moveWallAutoTurn(enemy, false, false);
				break;
			case 3:
				moveSawEnemy(enemy);
				break;
			case 4:
				moveWallAutoTurn(enemy, false, true);
				break;
			case 5:
				moveHorizontalAutoTurn(enemy, false);
				break;
			case 6:
				moveSpriteTowardsPlayer(enemy, false);
				break;
			case 8:
				moveFastWaveEnemy(enemy);
				break;
			case 9:
				moveSlowWaveEnemy(enemy);
				break;
			case 10:
				moveDroneEnemy(enemy);
				break;
			case 100:
				// An enemy of behavior 100 plays its animation once and is removed when Sprite.advanceFrame
				// returns true.
				if (Sprite.advanceFrame(enemy)) {
					enemy.alive = false;
				}
				break;
			default:
				updateIdleEnemy(enemy);
				break;
		}
		// A negative extra enables firing, and cooldown makes the enemy wait 35 frames between
		// attempts.
		if (enemy.extra < 0) {
			// The cooldown is reset to 35 before a slot is found, so a full pool still costs a
			// whole wait.
			if (enemy.cooldown <= 0) {
				enemy.cooldown = 35;
				// Scans the shared pool and fires at most one shot, the first inactive one.
				for (short i = 0; i < shots.length; i++) {
					// Hidden spawn cells of kind 4 do not fire
					if (enemy.animSet != 4 || Sprite.frames[enemy.animSet - 1][enemy.frame][enemy.frameStep] == 0) {
						if (shots[i] == null) {
							// Slots are created on first use and marked inactive so that the check
							// below launches them.
							shots[i] = new Sprite((byte) 20, (byte) 13, enemy.posX + enemy.frameWidth / 2, enemy.posY - enemy.frameHeight / 2, (byte) 8, (byte) 8, (byte) 8, enemy.animSet, (short) 0, (short) 0, enemy.damage);
							Sprite.setFrame(shots[i], (byte) 0, true);
							shots[i].alive = false;
						}
						if (!shots[i].alive) {
							// Sets 5 and 6 fire a wave shot (behavior 9) from above the enemy
							// toward the player's side. The other sets fire a straight shot
							// (behavior 8) along the enemy's facing.
							if (enemy.animSet == 5 || enemy.animSet == 6) {
								shots[i].behavior = 9;
								shots[i].waveIndex = 0;
								shots[i].moveTo(enemy.posX + enemy.frameWidth / 2, enemy.posY - enemy.frameHeight);
								if (enemy.posX < GameCanvas.player.posX) {
									shots[i].facing = 1;
								} else {
									shots[i].facing = -1;
								}
							} else {
								shots[i].behavior = 8;
								shots[i].moveTo(enemy.posX + enemy.frameWidth / 2, enemy.posY - enemy.frameHeight / 2);
								if (enemy.facing == 1) {
									// A right-facing shot starts at three quarters of the width, a
									// left-facing one at posX. startX is saved for the range check
									// in moveFastWaveEnemy.
									shots[i].posX = enemy.posX + (enemy.frameWidth >> 1) + (enemy.frameWidth >> 2);
									shots[i].startX = shots[i].posX;
								} else {
									shots[i].posX = enemy.posX;
									shots[i].startX = shots[i].posX;
								}
								shots[i].startY = shots[i].posY = enemy.posY - (enemy.frameHeight >> 2);
								shots[i].lifetime = 100;
								shots[i].facing = enemy.facing;
							}
							shots[i].speed = 8;
							shots[i].alive = true;
							return enemy;
						}
					} else {
						return enemy;
					}
				}
				return enemy;
			}
			enemy.cooldown--;
		}
		return enemy;
	}

	/**
	 * Projectile pool shared by all enemies, so at most six shots are active at once.
	 */
	public static Sprite[] shots = new Sprite[6];
	/**
	 * Vertical steps for behavior-9 shots, applied in order: they rise, then fall.
	 */
	public static final byte[] waveOffsets = {-5, -4, -3, -1, -1, 1, 1, 3, 4, 5};
	/**
	 * Seeded from the clock, so drone paths differ between runs.
	 */
	public static Random random = new Random(System.currentTimeMillis());
}
