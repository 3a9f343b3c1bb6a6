import java.util.Random;

public final class EnemyBehavior
{
	private static final void moveSawEnemy(Sprite enemy)
	{
		enemy.moveTo(enemy.x, enemy.y + enemy.direction * enemy.speed);
		// The saw reverses after 50 pixels of vertical travel and turns to face the player;
		// animation 1 faces left, 0 faces right.
		if (Math.abs(enemy.y - enemy.originY) >= 50) {
			enemy.direction *= -1;
			if (((Sprite) GameCanvas.player).x < enemy.x) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		Sprite.animate(enemy);
	}

	private static final void moveHorizontalAutoTurn(Sprite enemy, boolean vertical)
	{
		enemy.moveTo(enemy.x + enemy.direction * enemy.speed, enemy.y);
		if (Math.abs(enemy.x - enemy.originX) >= 50) {
			enemy.direction *= -1;
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		Sprite.animate(enemy);
	}

	private static final void moveWallAutoTurn(Sprite enemy, boolean limitRange, boolean ignoreHazards)
	{
		if (canMoveTo(enemy.x, enemy.y, enemy.width, enemy.height, enemy.speed, enemy.direction)) {
			enemy.moveTo(enemy.x + enemy.direction * enemy.speed, enemy.y);
		} else {
			enemy.direction *= -1;
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		// Runs after the move, so a step onto a gap or hazard is undone by restoring prevX/prevY
		// and turning.
		if (!isGroundSupported(enemy.x, enemy.y, enemy.width, enemy.height) || (!ignoreHazards && touchesHazard(enemy.x, enemy.y, enemy.width, enemy.height))) {
			enemy.moveTo(enemy.prevX, enemy.prevY);
			enemy.direction *= -1;
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		// Each check can flip direction, so when two of them hit in the same frame the flips
		// cancel and the facing is unchanged.
		if (limitRange && Math.abs(enemy.x - enemy.originX) >= 50) {
			enemy.direction *= -1;
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		if (enemy.x <= 0 || enemy.x > Level.levelWidth) {
			enemy.direction *= -1;
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		Sprite.animate(enemy);
	}

	private static final void moveSpriteTowardsPlayer(Sprite enemy, boolean ignored)
	{
		short targetX;
		// There is a dead zone from player.x to player.x + width/2, where the enemy holds its x
		// position.
		if (enemy.x > ((Sprite) GameCanvas.player).x + (GameCanvas.player.width >> 1)) {
			targetX = (short) (enemy.x - enemy.speed);
		} else if (enemy.x < ((Sprite) GameCanvas.player).x) {
			targetX = (short) (enemy.x + enemy.speed);
		} else {
			targetX = (short) enemy.x;
		}
		short targetY;
		if (enemy.y > ((Sprite) GameCanvas.player).y) {
			// Rises at half speed but falls at full speed.
			targetY = (short) (enemy.y - enemy.speed / 2);
		} else {
			targetY = (short) (enemy.y + enemy.speed);
		}
		byte oldDirection = enemy.direction;
		if (targetX != enemy.x) {
			enemy.direction = targetX < enemy.x ? (byte) -1 : (byte) 1;
		}
		if (oldDirection != enemy.direction) {
			if (enemy.direction == -1) {
				Sprite.setAnimation(enemy, (byte) 1, true);
			} else if (enemy.direction == 1) {
				Sprite.setAnimation(enemy, (byte) 0, true);
			}
		}
		if (canMoveTo(targetX, targetY, enemy.width, enemy.height, enemy.speed, enemy.direction)) {
			// A move up (targetY < y) probes above with 2; a move down probes below with -2.
			int verticalDirection = targetY < enemy.y ? 2 : -2;
			if (enemy.y == targetY || canMoveTo(targetX, targetY, enemy.width, enemy.height, enemy.speed, (byte) verticalDirection)) {
				enemy.moveTo(targetX, targetY);
			} else {
				enemy.moveTo(targetX, enemy.y);
			}
		}
		Sprite.animate(enemy);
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
					// The front edge is taken as 3/4 of the width; for width 16 that is 8 + 4 =
					// 12, plus speed.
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
			// Level.tileIndex takes pixel coordinates; any exception, such as a probe outside the
			// level array, is caught below and reported as blocked.
			byte tile1 = Level.tiles[Level.tileIndex(x1, y1)];
			byte tile2 = Level.tiles[Level.tileIndex(x2, y2)];
			// Tile 0 is empty. A nonzero tile blocks when its type (tileTypes[tile - 1]) is 0 or
			// 2; every other type can be passed through.
			return (tile1 == 0 && tile2 == 0) || ((tile1 <= 0 || (Level.tileTypes[tile1 - 1] != 0 && Level.tileTypes[tile1 - 1] != 2)) && (tile2 <= 0 || (Level.tileTypes[tile2 - 1] != 0 && Level.tileTypes[tile2 - 1] != 2)));
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean isGroundSupported(int x, int y, byte width, byte height)
	{
		// Both the back corner (x) and the front point (3/4 width) at the feet row must be solid
		// and not of type 3.
		byte frontTile = Level.tiles[Level.tileIndex(x + (width >> 1) + (width >> 2), y)];
		byte backTile = Level.tiles[Level.tileIndex(x, y)];
		return frontTile != 0 && backTile != 0 && frontTile > 0 && Level.tileTypes[frontTile - 1] != 3 && backTile > 0 && Level.tileTypes[backTile - 1] != 3;
	}

	public static final boolean touchesHazard(int x, int y, byte width, byte height)
	{
		byte frontTile = Level.tiles[Level.tileIndex(x + (width >> 1) + (width >> 2), y)];
		byte backTile = Level.tiles[Level.tileIndex(x, y)];
		// Empty tiles never count as hazards; only type 2 does, at either probe point.
		return frontTile != 0 && backTile != 0 && ((frontTile > 0 && Level.tileTypes[frontTile - 1] == 2) || (backTile > 0 && Level.tileTypes[backTile - 1] == 2));
	}

	private static final void moveSlowWaveEnemy(Sprite enemy)
	{
		if (canMoveTo(enemy.x, enemy.y, enemy.width, enemy.height, enemy.speed, enemy.direction)) {
			enemy.prevX = enemy.x;
			// Integer halving: a speed of 1 moves 0 pixels horizontally.
			enemy.x += enemy.direction * (enemy.speed / 2);
			enemy.hitRight = enemy.x + enemy.hitOffset;
			enemy.prevY = enemy.y;
			enemy.hitBottom = enemy.y + enemy.hitHeight;
			// waveIndex stays at waveOffsets.length, so after the table runs out the last offset
			// keeps being applied. At speed 8 the first step is -5 * 8 / 4 = -10 pixels.
			if (enemy.waveIndex < waveOffsets.length) {
				enemy.y += waveOffsets[enemy.waveIndex] * enemy.speed / 4;
				enemy.waveIndex++;
			} else {
				enemy.y += waveOffsets[enemy.waveIndex - 1] * enemy.speed / 4;
			}
			if (enemy.x < 0 || enemy.x > Level.levelWidth) {
				enemy.active = false;
			}
		} else {
			enemy.active = false;
		}
		Sprite.animate(enemy);
	}

	private static final void moveFastWaveEnemy(Sprite enemy)
	{
		if (canMoveTo(enemy.x, enemy.y, enemy.width, enemy.height, enemy.speed, enemy.direction)) {
			enemy.prevX = enemy.x;
			enemy.x += enemy.direction * enemy.speed;
			enemy.hitRight = enemy.x + enemy.hitOffset;
			enemy.prevY = enemy.y;
			enemy.hitBottom = enemy.y + enemy.hitHeight;
			// patrolRange limits the distance a shot may travel from originX before it is
			// deactivated.
			if (Math.abs(enemy.originX - enemy.x) >= enemy.patrolRange || enemy.x < 0 || enemy.x > Level.levelWidth) {
				enemy.active = false;
			}
		} else {
			enemy.active = false;
		}
		Sprite.animate(enemy);
	}

	private static final void moveDroneEnemy(Sprite enemy)
	{
		// Math.abs of a remainder gives 0..99, so each axis moves 2 pixels either way with about
		// even odds, and turns back at the level bounds.
		if (Math.abs(random.nextInt() % 100) >= 50) {
			if (enemy.x < Level.levelWidth) {
				enemy.x += 2;
			} else {
				enemy.x -= 2;
			}
		} else if (enemy.x > 0) {
			enemy.x -= 2;
		} else {
			enemy.x += 2;
		}
		if (Math.abs(random.nextInt() % 100) >= 50) {
			if (enemy.y < Level.levelHeight) {
				enemy.y += 2;
			} else {
				enemy.y -= 2;
			}
		} else if (enemy.y > 0) {
			enemy.y -= 2;
		} else {
			enemy.y += 2;
		}
		Sprite.animate(enemy);
	}

	private static final void updateIdleEnemy(Sprite enemy)
	{
		Sprite.animate(enemy);
		if (enemy.kind == 4) {
			byte cell;
			// A kind-4 cell whose spawn grid entry is 0 gets a full hitbox; otherwise its hitbox
			// is zero-sized.
			if ((cell = Sprite.spawnGrid[enemy.kind - 1][enemy.row][enemy.col]) == 0) {
				enemy.setHitbox(0, 0, enemy.width, enemy.height);
			} else {
				enemy.setHitbox(0, 0, (byte) 0, (byte) 0);
			}
		}
	}

	public static final Sprite updateEnemy(Sprite enemy)
	{
		switch (enemy.type) {
			case 0:
				updateIdleEnemy(enemy);
				break;
			case 1:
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
				// An enemy of type 100 plays its animation once and is removed when Sprite.animate
				// returns true.
				if (Sprite.animate(enemy)) {
					enemy.active = false;
				}
				break;
			default:
				updateIdleEnemy(enemy);
				break;
		}
		// A negative fireMode enables firing, and fireTimer makes the enemy wait 35 frames between
		// attempts.
		if (enemy.fireMode < 0) {
			if (enemy.fireTimer <= 0) {
				enemy.fireTimer = 35;
				// At most one shot is launched per attempt: the method returns at the first
				// inactive slot, and it also returns when all six slots are busy.
				for (short i = 0; i < shots.length; i++) {
					// Hidden spawn cells of kind 4 do not fire
					if (enemy.kind != 4 || Sprite.spawnGrid[enemy.kind - 1][enemy.row][enemy.col] == 0) {
						if (shots[i] == null) {
							shots[i] = new Sprite((byte) 20, (byte) 13, enemy.x + enemy.width / 2, enemy.y - enemy.height / 2, (byte) 8, (byte) 8, (byte) 8, enemy.kind, (short) 0, (short) 0, enemy.imageSet);
							Sprite.setAnimation(shots[i], (byte) 0, true);
							shots[i].active = false;
						}
						if (!shots[i].active) {
							// Kinds 5 and 6 fire slow wave shots aimed at the player's side; other
							// kinds fire straight shots along their own facing, capped at 100
							// pixels.
							if (enemy.kind == 5 || enemy.kind == 6) {
								shots[i].type = 9;
								shots[i].waveIndex = 0;
								shots[i].moveTo(enemy.x + enemy.width / 2, enemy.y - enemy.height);
								if (enemy.x < ((Sprite) GameCanvas.player).x) {
									shots[i].direction = 1;
								} else {
									shots[i].direction = -1;
								}
							} else {
								shots[i].type = 8;
								shots[i].moveTo(enemy.x + enemy.width / 2, enemy.y - enemy.height / 2);
								if (shots[i].direction == 1) {
									shots[i].x = enemy.x + (enemy.width >> 1) + (enemy.width >> 2);
									shots[i].originX = shots[i].x;
								} else {
									shots[i].x = enemy.x;
									shots[i].originX = shots[i].x;
								}
								shots[i].originY = shots[i].y = enemy.y - (enemy.height >> 2);
								shots[i].patrolRange = 100;
								shots[i].direction = enemy.direction;
							}
							shots[i].speed = 8;
							shots[i].active = true;
							return enemy;
						}
					} else {
						return enemy;
					}
				}
				return enemy;
			}
			enemy.fireTimer--;
		}
		return enemy;
	}

	public static Sprite[] shots = new Sprite[6];
	public static final byte[] waveOffsets = {-5, -4, -3, -1, -1, 1, 1, 3, 4, 5};
	public static Random random = new Random(System.currentTimeMillis());
}
