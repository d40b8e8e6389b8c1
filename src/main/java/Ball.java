import javax.microedition.lcdui.Graphics;

/**
 * The ball of the game.
 *
 * The ball moves with physics, attaches to platforms, bounces off targets
 * and explodes when its reset timer runs out.
 */
public final class Ball extends PhysicsSprite {
	// this shows what tiles the ball is currently in (tile1, tile2, tile3, tile4)
	// this shows the weighs of the ball's position from each tile
	public byte[] tileIndices = new byte[4];
	public short[] tileWeights = new short[4];	
	public short resetTimer = 0;
	public byte region = -1; // region the ball is currently in
	// point where the ball last crossed an edge of the field
	public int[] hitPoint = new int[2];
	public byte lastExit;
	
	private static int[] scratch2 = new int[3];
	private static final short[][] bounceTable = new short[][] {
		{ 246, 248, 75, 240, -400, -200, 0, 0 },
		{ 246, 253, 5, 240, -400, -240, 0, 0 },	
		{ 246, 235, 75, 240, -400, -100, 0, 0 },		
		{ 246, 255, 5, 240, -400, -240, 0, 0 },		
		{ 250, 235, 75, 200, -400, -100, 0, 0 },
	};

	public Ball() {
		super(Game.sheets[4]);
	}

	public final String toString() {
		return "Ball";
	}
	
	public final void reset() {
		if (Game.ballHolder != null) {
			Game.ballHolder.detach();
		}
		super.reset();
		// The bounce row is picked by Game.level, so there must be at least as many rows as
		// levels.
		physics = bounceTable[Game.level];
		setPosition(Game.ballStartX, Game.ballStartY, 0);
		setFlag(512, true);
		resetTimer = 0;
	}

	public final void advanceFrame() {
		Actor actor = Game.getActive();
		boolean attached = true;
		boolean dropped = false;
		
		// find out if we dropped the ball
		if (!Game.isBallInPlay()) {
			resetTimer = 0;
			dropped = false;
			attached = false;
			actor.setFlag(201326592, false);
		} else if (actor.hasFlag(134217728)) {
			dropped = true;
		}
		if (hasFlag(512)) {
			super.advanceFrame();
			
			// test directional values for ball
			int dirX = vel[0] < 0 ? -1 : vel[0] > 0 ? 1 : 0;
			int dirY = vel[1] < 0 ? -1 : vel[1] > 0 ? 1 : 0;
			int dirZ = vel[2] < 0 ? -1 : vel[2] > 0 ? 1 : 0;			

			if (Game.ballHolder == null) {
				// while the actor carries the ball, move it in the pressed direction
				if (actor.hasFlag(67108864)) {
					int j = Engine.keyDirection(Engine.getKeys());
					if (j != -1) {
						// correct X and Y 
						pos[0] += Engine.directions[j][0] * 1000 / 100;
						pos[1] += Engine.directions[j][1] * 1000 / 100;
					}
					// key 0x200 releases the ball
					if ((Engine.getPressedKeys() & 0x200) != 0) {
						actor.setFlag(67108864, false);
						// release ball with no speed
						vel[0] = 0;
						vel[1] = 0;
						vel[2] = 0;
					}
				} else {
					// flag 128 follows the dropped state
					setFlag(128, dropped);
					
					if (dropped) {
						// leave a particle at the ball's position
						Game.spawnParticle(pos[0], pos[1], pos[2], 0, 0, 0);						
					}
					// update ball's position
					integrate();
				}
			}

			// find the object we're touching, if it exists
			int width = getFrameWidth(getFrame());
			Platform touching = null;
			// Platforms are only tested while the ball is in play and not dropped. A forced target
			// overrides every other choice.
			if (attached && !dropped) {
				if (Game.forcedTarget != null) {
					if (Game.forcedTarget != Game.ballHolder) {
						if (!Game.forcedTarget.hasFlag(33554432)) {		
							if (canHit(Game.forcedTarget, startPos[0], startPos[1], startPos[2], width)) {
								touching = Game.forcedTarget;
							}
						}
					}
				} else if (Game.ballHolder == null || !Game.ballHolder.hasAnyFlag(-2080374784)) {
					if (!Game.isKickOff()) {
						if (!Game.platformGroups[0][5].hasFlag(33554432)
								&& canHit(Game.platformGroups[0][5], startPos[0], startPos[1], startPos[2], width)) {
							touching = Game.platformGroups[0][5];
						} else if (!Game.platformGroups[1][5].hasFlag(33554432)
								&& canHit(Game.platformGroups[1][5], startPos[0], startPos[1], startPos[2], width)) {
							touching = Game.platformGroups[1][5];
						} else {
							// try the two free platforms, starting at a random one
							int startingColumn = Engine.randomRange(0, 1);
							for (int l = 0; l < 2; l++) {
								startingColumn = (startingColumn == 0) ? 1 : 0;
								if (Game.freePlatforms[startingColumn] != null && Game.freePlatforms[startingColumn] != Game.ballHolder) {
									if (!Game.freePlatforms[startingColumn].hasFlag(33554432)) {											
										if (canHit(Game.freePlatforms[startingColumn], startPos[0], startPos[1], startPos[2], width)) {
											touching = Game.freePlatforms[startingColumn];
											break;
										}
									}
								}
							}
						}
					} else {
						// at the kick-off, so check if we're touching its taker
						if (Game.kickOffTaker != null && Game.kickOffTaker != Game.ballHolder) {
							if (!Game.kickOffTaker.hasAnyFlag(167772160)) {
								if (canHit(Game.kickOffTaker, startPos[0], startPos[1], startPos[2], width)) {
									touching = Game.kickOffTaker;
								}
							}
						}						
					}
				}
			}

			// check the collision of a touchable object
			if (touching != null) {
				if (touching.hasFlag(65536)) {
					// boost ball in the indicated direction
					launch(touching.vel[0] * 2, touching.vel[1] * 2, touching.vel[2] * 2);
					Game.lastTouchId = touching.id;
					Game.playSound(9);
				} else {
					boolean found = false;
					if (Game.ballHolder != null) {
						// move from platform to another
						if (Game.ballHolder.id != touching.id) {
							// Flag 16384 is set on the platform being left before the ball moves
							// to the new one.
							Game.ballHolder.setFlag(16384, true);
							found = attachTo(touching);
						}
					} else {
						// start attached to a new platform
						found = attachTo(touching);
					}						
					
					// mark the newly attached platform as served
					if (found) {
						// Only platforms with flag 67108864 are marked served, with a serve timer
						// of 20 frames.
						if (touching.hasFlag(67108864)) {
							touching.setFlag(16384, true);
							touching.serveTimer = 20;
						}
					}
				}
			}

			// Wall, zone and region checks only run when the ball moved this frame. A still ball
			// clears Game.nextTarget.
			if (pos[0] != startPos[0] || pos[1] != startPos[1] || pos[2] != startPos[2]) {
				if (touchesZone(width)) {
					if (Game.ballHolder != null) {
						Game.ballHolder.detach();
					}
				}
				findTarget(Game.walls, scratch2);
				findTarget(Game.posts, scratch2);
				findTarget(Game.gates, scratch2);
				findTarget(Game.blocks, scratch2);
				if (dropped) {
					// a fast dropped ball pushes the platforms it passes
					int speed = (int)Engine.length(vel[0], vel[1], vel[2]);
					// Below 1500 the drop ends at once and the actor's drop flag is cleared.
					if (speed >= 1500) {
						for (int i = 0; i < 2; i++) {
							int index = -1;
							while ((index = findCollider(Game.platformGroups[i], index + 1, startPos[0], startPos[1], startPos[2], 0, 0, 32768)) >= 0) {
								scratch2[0] = vel[0];
								scratch2[1] = vel[1];	
								scratch2[2] = 0;		
								// normalize velocity
								Engine.setLength(scratch2, 100);
								Game.platformGroups[i][index].hit(100, scratch2[0], scratch2[1], 0);
							}
						}
					} else {
						// too slow: the drop is over
						actor.setFlag(134217728, false);
						dropped = false;
					}
				}

				bounceOffWalls();
				computeTiles();
				region = findRegion();
			} else {
				Game.nextTarget = null;
			}
			
			// a sharp reversal of velocity plays a sound
			if (dirZ * vel[2] < -800 || dirX * vel[0] < -800 || dirY * vel[1] < -800) {
				Game.playSound(0);
			}

			// outside every region the reset timer counts down
			if (region < 0 && resetTimer > 0) {
				if (--resetTimer == 0) {
					// the timer ran out: explode
					if (Game.ballHolder != null) {
						Game.ballHolder.detach();
					}
					// push away the platforms near the ball
					for (int i = 0; i < 2; i++) {
						int index = -1;
						// Platforms found within 20000 get their speed set to 3000 and are pushed
						// along the offset from the ball.
						while ((index = findHit(Game.platformGroups[i], index + 1, 20000, 0, 0)) >= 0) {
							// get direction in which we hit
							scratch2[0] = Game.platformGroups[i][index].pos[0] - pos[0];
							scratch2[1] = Game.platformGroups[i][index].pos[1] - pos[1];
							Engine.setLength(Game.platformGroups[i][index].vel, 3000);
							Game.platformGroups[i][index].hit(100, scratch2[0], scratch2[1], 500);
						}
					}
					
					// launch pieces of ball when exploding
					for (int i = 0; i < 20; i++) {
						scratch2[0] = Engine.randomRange(-100, 100);
						scratch2[1] = Engine.randomRange(-100, 100);
						// randomRange(500, 500) gives a fixed 500, so each piece flies at 3500 in a
						// random flat direction with a 500 upward push.
						Engine.setLength(scratch2, 3000 + Engine.randomRange(500, 500));
						scratch2[2] = 500;
						Game.spawnParticle(pos[0], pos[1], pos[2], scratch2[0], scratch2[1], scratch2[2]);						
					}
					actor.setFlag(268435456, true);
					Engine.shake(20);
					setFlag(32, true);
					// 200 << 8 lifts the ball to height 200 in the 8-bit fixed point used by the
					// positions.
					setPosition(pos[0], pos[1], 200 << 8);
					Game.playSound(3);		
				}				
			} 
			// startPos must hold this frame's end position. The next frame's hit tests and edge
			// crossings measure the sweep from it.
			startPos[0] = pos[0];
			startPos[1] = pos[1];
			startPos[2] = pos[2];
		}
		if (resetTimer > 0) {
			// countdown until explosion
			frameIndex = 2;
		} else if (dropped) {
			frameIndex = 2;	
		} else {
			frameIndex = 1;
		}
	}
	
	private void bounceOffWalls() {
		// check crossing of the field edges
		if (pos[0] != startPos[0]) {
			// XOR is true only when the old and new positions are on different sides of the edge,
			// which means the edge was crossed this frame.
			if ((pos[0] < Game.minX) ^ (startPos[0] < Game.minX)) {
				// find where the ball crossed the left edge
				if (Engine.edgeCrossing(pos[0], pos[1], startPos[0], startPos[1], Game.minX, Game.minY, Game.maxY, hitPoint)) {
					lastExit = Game.lastTouchId;
					return;
				}
			} else if ((pos[0] > Game.maxX) ^ (startPos[0] > Game.maxX)) {
				// find where the ball crossed the right edge
				if (Engine.edgeCrossing(pos[0], pos[1], startPos[0], startPos[1], Game.maxX, Game.minY, Game.maxY, hitPoint)) {
					lastExit = Game.lastTouchId;
					return;
				}
			}
		}
		if (pos[1] != startPos[1]) {
			if ((pos[1] < Game.minY) ^ (startPos[1] < Game.minY)) {
				// find where the ball crossed the top edge
				if (Engine.edgeCrossing(pos[1], pos[0], startPos[1], startPos[0], Game.minY, Game.minX, Game.maxX, hitPoint)) {
					// swap X and Y
					int x = hitPoint[0];
					hitPoint[0] = hitPoint[1];
					hitPoint[1] = x;
					lastExit = Game.lastTouchId;
					return;
				}
			} else if ((pos[1] > Game.maxY) ^ (startPos[1] > Game.maxY)) {
				// find where the ball crossed the bottom edge
				if (Engine.edgeCrossing(pos[1], pos[0], startPos[1], startPos[0], Game.maxY, Game.minX, Game.maxX, hitPoint)) {
					// swap X and Y
					int x = hitPoint[0];
					hitPoint[0] = hitPoint[1];
					hitPoint[1] = x;
					lastExit = Game.lastTouchId;
				}
			}
		}
	}	
	
	public final void computeTiles() {
		// set ball's position on the tile map
		int x = pos[0] - Game.minX - Game.tileWidth / 2;
		if (x < 0) {
			x = 0;
		} else if (x > Game.fieldWidth - Game.tileWidth) {
			x = Game.fieldWidth - Game.tileWidth;
		}
		int y = pos[1] - Game.minY - Game.tileHeight / 2;
		if (y < 0) {
			y = 0;
		} else if (y > Game.fieldHeight - Game.tileHeight) {
			y = Game.fieldHeight - Game.tileHeight;
		}		
		
		// originX and originY are long so the product shifted left by 10 cannot overflow int
		// before the division.
		long originX = x % Game.tileWidth;
		long originY = y % Game.tileHeight;
		int xMap = x / Game.tileWidth;
		int yMap = y / Game.tileHeight;
		// The tile map is 5 tiles wide. x is clamped to at most fieldWidth - tileWidth, so xMap +
		// 1 and yMap + 1 stay inside the map.
		tileIndices[0] = (byte)(yMap * 5 + xMap);
		tileIndices[1] = (byte)(yMap * 5 + (xMap + 1));
		tileIndices[2] = (byte)((yMap + 1) * 5 + xMap);
		tileIndices[3] = (byte)((yMap + 1) * 5 + (xMap + 1));
		// bilinear weights of the four tiles, scaled by 1024
		tileWeights[0] = (short)((((Game.tileWidth - originX) * (Game.tileHeight - originY)) << 10) / Game.tileArea);
		tileWeights[1] = (short)(((originX * (Game.tileHeight - originY)) << 10) / Game.tileArea);
		tileWeights[2] = (short)((((Game.tileWidth - originX) * originY) << 10) / Game.tileArea);
		tileWeights[3] = (short)(((originX * originY) << 10) / Game.tileArea);
	}	
	
	public final void onTargetHit(int[][] targets, int index, int[] hitCoordinates, int distance) {
		// Bounce is chosen by which coordinate the target box has zero thickness in: equal min and
		// max X means a wall facing X, and only that axis is reflected. physics[5] scales the
		// reflected speed by 1/256, so -200 keeps 200/256 of the speed and turns it around.
		if (Game.ballHolder != null) {
			Game.ballHolder.detach();
		}
		// if ball has bouncy properties, manage velocity. Otherwise, just stop it		
		boolean bouncy = Game.isBouncy(targets);
		if (targets[index][0] == targets[index][3]) {
			if (bouncy) {
				vel[0] = vel[0] * physics[5] >> 8;
				// The position is mirrored across the plane, so a ball that went 30 past a plane
				// at 1000 ends at 970.
				pos[0] = targets[index][0] * 2 - pos[0];
			} else {
				pos[0] = hitCoordinates[0];
				vel[0] = 0;
				vel[1] = 0;
				vel[2] = 0;
			}
			// If the ball lands exactly on the plane it is nudged one unit back toward the side it
			// came from, so the next test does not see it touching the plane again.
			if (pos[0] == hitCoordinates[0]) {
				if (startPos[0] < hitCoordinates[0]) {
					pos[0]--;
				} else {
					pos[0]++;
				}	
			}
		} else if (targets[index][1] == targets[index][4]) {
			if (bouncy) {
				vel[1] = vel[1] * physics[5] >> 8;
				pos[1] = targets[index][1] * 2 - pos[1];
			} else {
				pos[1] = hitCoordinates[1];
				vel[0] = 0;
				vel[1] = 0;
				vel[2] = 0;				
			}
			if (pos[1] == hitCoordinates[1]) {
				if (startPos[1] < hitCoordinates[1]) {
					pos[1]--;
				} else {
					pos[1]++;
				}	
			}
		} else if (targets[index][2] == targets[index][5]) {
			if (bouncy) {
				vel[2] = vel[2] * physics[5] >> 8;
				pos[2] = targets[index][2] * 2 - pos[2];
			} else {
				pos[2] = hitCoordinates[2];
				vel[0] = 0;
				vel[1] = 0;
				vel[2] = 0;		
				// Stopping on a Z plane clears flag 32, which launch() sets together with 512.
				setFlag(32, false);
			}				
			if (pos[2] == hitCoordinates[2]) {
				if (startPos[2] < hitCoordinates[2]) {
					pos[2]--;
				} else {
					pos[2]++;
				}	
			}
		}
		if (bouncy) {
			// since the ball bounced, set it 1 away from the collision point, so it doesnt cause spurious bounces
			startPos[0] = hitCoordinates[0] + ((startPos[0] < hitCoordinates[0]) ? -1 : 1);
			startPos[1] = hitCoordinates[1] + ((startPos[1] < hitCoordinates[1]) ? -1 : 1);	
			startPos[2] = hitCoordinates[2] + ((startPos[2] < hitCoordinates[2]) ? -1 : 1);
			// if the ball still moves on, find the next target
			if (pos[0] != startPos[0] || pos[1] != startPos[1] || pos[2] != startPos[2]) {
				// The remaining path can cross another target in the same frame, so the search is
				// repeated with the hit point as scratch.
				findTarget(targets, hitCoordinates);
			}
		}		
	}
	
	public final void launch(int speedX, int speedY, int speedZ) {
		Game.ballHolder = null;

		vel[0] = speedX;
		vel[1] = speedY;
		vel[2] = speedZ;
		setFlag(544, true);
	}
	
	public final boolean attachTo(Platform platform) {
		// only attach while flag 512 is set
		if (hasFlag(512)) {
			// remove from old platform
			if (Game.ballHolder != null) {
				Game.ballHolder.detach();
			}
			
			// attach to new one
			Game.ballHolder = platform;
			Game.nextTarget = null;			
			Game.lastTouchId = platform.id;
			vel[0] = 0;
			vel[1] = 0;
			vel[2] = 0;
			// An attached ball sits at height 0 with no speed.
			pos[2] = 0;
			setFlag(32, false);
			return true;
		}
		return false;
	}
	
	public final byte findRegion() {
		// find the region that contains the ball
		byte region = 0;
		// Regions are open boxes, so a ball exactly on a boundary is in none. The first match wins
		// and -1 means outside every region.
		while (region < Game.regions.length) {
			if (pos[0] > Game.regions[region][0] && pos[0] < Game.regions[region][3]) {
				if (pos[1] > Game.regions[region][1] && pos[1] < Game.regions[region][4]) {
					if (pos[2] > Game.regions[region][2] && pos[2] < Game.regions[region][5]) {
						return region;
					}
				}
			}
			region++;
		}		
		return -1;
	}
	
	public final void setPosition(int x, int y, int z) {
		super.setPosition(x, y, z);
		// Tiles are recomputed on every placement so the tile weights never lag behind the
		// position.
		computeTiles();
	}	
	
	public final void drawFrame(Graphics g, int x, int y, int frame, boolean mirror) {
		if (Game.ballHolder == null || !Game.ballHolder.hasFlag(68157440)) {
			// In the last 39 frames of the countdown the sprite jitters by one pixel. It is hidden
			// while the holder has flag 68157440.
			if (resetTimer > 0 && resetTimer < 40) {
				x += Engine.randomRange(-1, 1);
				y += Engine.randomRange(-1, 1);
			}
			super.drawFrame(g, x, y, frame, mirror);
		}
	}	
}
