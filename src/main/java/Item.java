/*
 * Runs game items of six kinds in one class. The `kind` field picks the branch taken in reset,
 * advanceFrame, drawFrame, drawSelection, setPosition and isClear. Each factory sets the kind, the
 * sprite sheet and a per-kind `data` payload: a box array, a companion sprite, a sprite pair, or a
 * parent and box pair. reset then primes timers and flags, and advanceFrame runs each tick,
 * counting `timer` down to drive placement, hold and hide cycles. Several kinds pick a random spot
 * through setPosition, keep it only if isClear passes, and otherwise retry on the next frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Items are intended to be constructed, as needed, at runtime.
 */

public final class Item extends PhysicsSprite {
	// Fields for the ball shooter item
	private static final short[] timings;
	static {
		// Seven entries, of which only indexes 0 and 3 are non-zero. The one array is shared by
		// every shooter through createShooter.
		timings = new short[7];
		timings[0] = 246;
		timings[3] = 100;
	}

	// Properties
	private Object data;
	/**
	 * For pickups, holds the hover direction: 1 while rising and 0 while falling. For shooters,
	 * holds the index into Game.platformGroups that launch chose from the source's facing.
	 */
	private short pickupPhase;
	/** 0 bouncer, 1 carrier, 2 pair, 3 hybrid, 4 shooter, 5 pickup. */
	public byte kind;
	/**
	 * Countdown in ticks, -1 until reset runs. Each kind reads its expiry differently.
	 */
	public short timer;

	// Utility references
	private static int[] scratch = new int[3];

	/**
	 * Only the factories construct items, and a kind of -1 matches no branch until a factory sets
	 * it.
	 */
	private Item() {
		data = null;
		pickupPhase = 0;
		kind = -1;
		timer = -1;
	}

	// Item factories

	public static final Item createShooter() {
		Item item = new Item();
		item.kind = 4;
		item.setSheet(Platform.shotSheet);
		// This is a reference to the shared static array, so every shooter's physics is the same
		// array.
		item.physics = timings;
		return item;
	}

	/**
	 * The caller's array becomes data and is rewritten in place by updateBox whenever the bouncer
	 * moves, so it must hold at least six ints.
	 */
	public static final Item createBouncer(int[] box) {
		Item item = new Item();
		item.kind = 0;
		item.setSheet(Game.sheets[1]);
		item.data = box;
		return item;
	}

	public static final Item createCarrier() {
		Item item = new Item();
		item.kind = 1;
		item.setSheet(Game.sheets[1]);
		item.data = new PhysicsSprite(Game.sheets[2]);
		return item;
	}

	public static final Item createPair() {
		Item item = new Item();
		item.kind = 2;
		item.setSheet(Game.sheets[1]);
		// Slot 0 holds the companion sprite. Slot 1 stays null until advanceFrame captures a
		// platform into it.
		PhysicsSprite[] pair = new PhysicsSprite[2];
		pair[0] = new PhysicsSprite(Game.sheets[2]);
		item.data = pair;
		return item;
	}

	public static final Item createHybrid() {
		Item item = new Item();
		item.kind = 3;
		item.setSheet(Game.sheets[1]);
		// Slot 0 receives the parent through setParent and stays null until then, so tryPush
		// returns false. Slot 1 is the six-int bounce box that updateBoxes fills.
		Object[] hybrid = new Object[2];
		hybrid[1] = new int[6];
		item.data = hybrid;
		return item;
	}

	public static final Item createPickup() {
		Item item = new Item();
		item.kind = 5;
		item.setSheet(Game.sheets[9]);
		return item;
	}

	public final String toString() {
		return new StringBuffer("Item(").append(kind).append(")").toString();
	}
	
	// Actor methods

	public final void reset() {
		super.reset();
		if (kind == 4) {
			setFlag(32, true);
		} else if (kind == 0) {
			timer = 0;
		} else if (kind == 1) {
			// 4097 is flags 1 and 4096 together. With flag 1 clear, the carrier's first expiry
			// after 50 ticks attempts a random placement.
			timer = 50;
			setAnim(0, false, false);
			setFlag(4097, false);
		} else if (kind == 2) {
			timer = 20;
			swapFlags(4096, 1);
			PhysicsSprite[] pair = (PhysicsSprite[])data;
			// Drops any platform captured during a previous cycle.
			pair[1] = null;
		} else if (kind == 3) {
			setAnim(0, true, false);
		} else if (kind == 5) {
			setFlag(1, false);
			// Pickups start hidden and make their first placement attempt 100 ticks later.
			timer = 100;
		}
	}

	public final void advanceFrame() {
		super.advanceFrame();
		Actor actor = Game.getActive();
		if (kind == 4) {
			// While the shot is in flight (frame 1), it sweeps from startPos, the previous tick's
			// position, to its new position against platform group pickupPhase. A hit platform is
			// kicked with a quarter of the shot velocity: for example, a vel[0] of 3000 gives 750.
			if (frameIndex == 1) {
				integrate();
				int hit = findCollider(Game.platformGroups[pickupPhase], 0, startPos[0], startPos[1], startPos[2], getFrameWidth(1), 0, 32768);
				if (hit >= 0) {
					Platform platform = Game.platformGroups[pickupPhase][hit];
					platform.kick(50, vel[0] >> 2, vel[1] >> 2, 0);
					if (isOnScreen()) {
						Game.playSound(pickupPhase == 0 ? 12 : 11);
					}
				}
				// Either a hit or flag 32 being cleared (reset sets it) ends the flight. Frame 2
				// then shows for 10 ticks before flag 1 is cleared.
				if (hit >= 0 || !hasFlag(32)) {
					timer = 10;
					frameIndex = 2;
				}
			} else if (timer > 0) {
				timer--;
				if (timer == 0) {
					setFlag(1, false);
				}
			}
		} else if (kind == 0) {
			// The bouncer moves only once its pause timer is spent. Its z bounces between 0 and
			// 15360, and each floor touch starts a random 10–100 tick pause.
			if (timer > 0) {
				timer--;
			} else {
				pos[0] += vel[0];
				pos[1] += vel[1];
				pos[2] += vel[2];
				if (pos[2] < 0) {
					pos[2] = 0;
					vel[2] *= -1;
					timer = (short)Engine.randomRange(10, 100);
				} else if (pos[2] > 15360) {
					pos[2] = 15360;
					vel[2] *= -1;
				}
				// On leaving the bounds, the axis velocity flips and one step is applied at once
				// to move the item back inside. Only the right edge allows for the item's width.
				if (pos[0] < Game.left || pos[0] > Game.right - getWidth()) {
					vel[0] *= -1;
					pos[0] += vel[0];
				}
				if (pos[1] < Game.top || pos[1] > Game.bottom) {
					vel[1] *= -1;
					pos[1] += vel[1];
				}				
				updateBox();
			}
		} else if (kind == 1) {
			PhysicsSprite m = (PhysicsSprite)data;
			if (timer > 0) {
				timer--;
				if (timer == 0) {
					if (hasFlag(1)) {
						// If the ball is held (flag 512), expiry launches it along the direction
						// row picked by frameIndex, jittered, and then waits 20 ticks. Otherwise
						// it swaps flag 4096 for 256 and replays companion animation 1 with its
						// third argument set.
						if (hasFlag(512)) {
							// Frames 1 to 3 map to direction rows 1, 3 and 5.
							int index = frameIndex * 2 - 1;
							scratch[0] = Engine.directions[index][0];
							scratch[1] = Engine.directions[index][1];
							Engine.jitterVector(scratch, 100, 8000);
							Game.ball.setFlag(513, true);
							Game.ball.launch(scratch[0], scratch[1], 0);
							actor.setFlag(134217728, true);
							setFlag(512, false);
							timer = 20;
							Game.playSound(10);
							Engine.triggerEffect(10);
						} else {
							swapFlags(4096, 256);
							timer = 50;
							m.setAnim(1, false, true);
						}
					} else {
						// Half-size insets keep the whole item inside the Game bounds. For
						// example, a width of 20 gives w = 10, so x falls between left + 10 and
						// right − 10.
						int w = getWidth() >> 1;
						int h = getHeight() >> 1;
						setPosition(Engine.randomRange(Game.left + w, Game.right - w),
							Engine.randomRange(Game.top + h, Game.bottom - h), 0);
						if (isClear()) {
							// The random frame 1–3 later selects the launch direction, and the
							// item holds for 450–550 ticks.
							frameIndex = (byte)Engine.randomRange(1, 3);
							m.setAnim(0, false, false);
							timer = (short)Engine.randomRange(450, 550);
							setFlag(4097, true);
						} else {
							timer = 1; // try again in one frame
						}
					}
				} else {
					m.advanceFrame();
					// When the companion reports flag 8, the next step depends on the animation
					// and on its direction, read from the sign of ticksPerFrame. Forward anim 0
					// moves to anim 1, and backward anim 0 hides the carrier. Forward anim 1 swaps
					// flag 4096 out for 256, and backward anim 1 plays anim 0 backward.
					if (m.hasFlag(8)) {
						boolean forward = (m.ticksPerFrame > 0);
						if (m.isAnim(0)) {
							if (forward) {
								m.setAnim(1, false, false);
							} else {
								m.setSequence(null, 0, false);
								setFlag(1, false);
							}
						} else if (m.isAnim(1)) {
							if (forward) {
								m.setSequence(null, 0, false);
								swapFlags(256, 4096);
							} else {
								m.setAnim(0, false, true);
							}
						}
					}
					// While flag 256 is set, touching the ball catches it and places it 2560 above
					// the carrier. The carrier then swaps flag 256 for 512 and sets a 20-tick
					// timer, whose expiry takes the launch branch above.
					if (hasFlag(256) && Game.canAct() && Game.cursor != null) {
						if (collidesWith(Game.ball, getFrameWidth(getFrame()))) {
							Game.cursor.fire();
							Game.ball.setFlag(513, false);
							Game.ball.setPosition(pos[0], pos[1], pos[2] + 2560);
							swapFlags(512, 256);
							timer = 20;
						}
					}
				}
			}
		} else if (kind == 2) {
			PhysicsSprite[] pair = (PhysicsSprite[])data;
			PhysicsSprite m = pair[0];
			// The timer is frozen while a platform is held (flag 512).
			if (timer > 0 && !hasFlag(512)) {
				timer--;
				if (timer == 0) {
					if (hasFlag(1)) {
						if (isAnim(0)) {
							setAnim(0, false, true);
						} else if (isAnim(1)) {
							setAnim(2, false, false);
						}
						setFlag(256, false);
					} else {
						int w = getWidth() >> 1;
						int h = getHeight() >> 1;
						setPosition(Engine.randomRange(Game.left + w, Game.right - w),
							Engine.randomRange(Game.top + h, Game.bottom - h), 0);
						if (isClear()) {
							setAnim(0, false, false);
							setFlag(257, true);
							m.setFlag(1, false);
							timer = (short)Engine.randomRange(150, 250);
						} else {
							timer = 1; // try again in one frame
						}
					}
				}
			}
			// The loop does not break, so a hit in group 1 overrides a hit in group 0. The
			// captured platform is re-armed, given lifetime 0, moved onto the item and stored in
			// pair[1].
			if (hasFlag(256)) {
				if (Game.canAct()) {
					int w = getFrameWidth(getFrame());
					Platform bestCandidate = null;
					for (int i = 0; i < 2; i++) {
						int hit = findHit(Game.platformGroups[i], 0, w, 0, 96);
						if (hit >= 0) {
							bestCandidate = Game.platformGroups[i][hit];
						}
					}
					if (bestCandidate != null) {
						bestCandidate.prepare();
						bestCandidate.arm();
						bestCandidate.swapFlags(33571872, 0);
						bestCandidate.lifetime = 0;
						bestCandidate.setPosition(pos[0], pos[1], 0);
						pair[1] = bestCandidate;
						if (!isAnim(1)) {
							setAnim(1, false, false);
						}
						swapFlags(512, 256);
					}
				}
			} else if (hasFlag(512)) {
				// Release happens once the platform's top, pos[2] plus its frame height, is below
				// zero; for example, z = −50 with height 40 gives −10. The platform then gets
				// lifetime 300, and the companion is added to Game.actors at the item.
				Platform m2 = (Platform)pair[1];
				int h = m2.getFrameHeight(m2.getFrame());
				if (m2.pos[2] + h < 0) {
					m2.reset();
					m2.setFlag(33570816, true);
					m2.lifetime = 300;
					m.reset();
					m.setAnim(0, false, false);
					m.setPosition(pos[0], pos[1], pos[2]);
					m.setFlag(2048, true);
					Game.actors.addElement(m);
					if (isOnScreen()) {
						Game.playSound(10);
					}
					pair[1] = null;
					swapFlags(256, 512);
				}
			} else if (hasFlag(9)) {
				setFlag(1, false);
				timer = 20;
			}
			// The companion added above animates until it reports flag 8, then removes itself from
			// Game.actors.
			if (m.hasFlag(1)) {
				m.advanceFrame();
				if (m.hasFlag(8)) {
					m.setFlag(1, false);
					Game.actors.removeElement(m);
				}
			}
		} else if (kind == 5) {
			if (timer > 0) {
				timer--;
				if (timer == 0) {
					if (hasFlag(1)) {
						setFlag(1, false);
						timer = (short)Engine.randomRange(50, 150);
					} else if (Game.canAct()) {
						int w = getWidth() >> 1;
						int h = getHeight() >> 1;
						setPosition(Engine.randomRange(Game.left + w, Game.right - w),
							Engine.randomRange(Game.top + h, Game.bottom - h), 0);
						if (isClear()) {
							// The random frame 1–5 chosen here selects which effect the pickup
							// applies when touched.
							activate(Engine.randomRange(1, 5));
						} else {
							timer = 1; // try again in one frame
						}
					} else {
						timer = 100; // check periodically
					}
				}
			}
			if (hasFlag(1)) {
				// hover up and down between the two heights
				if (pickupPhase == 1) {
					if (pos[2] < 1700) {
						vel[2] += 80;
					} else {
						pickupPhase = 0;
					}
				} else if (pos[2] > 1300) {
					vel[2] -= 80;
				} else {
					pickupPhase = 1;
				}
				if (vel[2] < -350) {
					vel[2] = -350;
				} else if (vel[2] > 350) {
					vel[2] = 350;
				}
				pos[2] += vel[2];
				if (Game.canAct()) {
					int w = getFrameWidth(getFrame());
					Platform bestCandidate = null;
					// Unlike the pair branch, the first group with a hit wins. The pickup's frame
					// then picks a ball reset timer, a platform upgrade, or platform selection.
					for (int i = 0; i < 2; i++) {
						int hit = findHit(Game.platformGroups[i], 0, w, 0, 0);
						if (hit >= 0) {
							bestCandidate = Game.platformGroups[i][hit];
							break;
						}
					}
					if (bestCandidate != null) {
						if (frameIndex == 1) {
							Game.ball.resetTimer = 100;
						} else if (frameIndex == 2) {
							bestCandidate.addPower();
						} else if (frameIndex == 3) {
							bestCandidate.addSpeed();
						} else if (frameIndex == 4) {
							bestCandidate.addRange();
						} else if (frameIndex == 5) {
							Game.selectPlatform(bestCandidate);
						}
						Game.playSound(4);
						setFlag(1, false);
						timer = (short)Engine.randomRange(50, 150);
					}
				}
			}
		}
		// Saves this tick's final position so that the shooter's next sweep starts from it.
		startPos[0] = pos[0];
		startPos[1] = pos[1];
		startPos[2] = pos[2];
	}

	public final void activate(int which) {
		// Sets the effect frame, starts the hover rising and shows the pickup for 250–350 ticks.
		frameIndex = (byte)which;
		pickupPhase = 1;
		setFlag(1, true);
		timer = (short)Engine.randomRange(250, 350);
	}
	
	public final void drawFrame(Graphics g, int x, int y, int frame, boolean mirror) {
		if (kind == 0) {
			SpriteSheet overlay = Game.sheets[2];
			// The bouncer is lifted by its sheet's default height and, above the floor, by its
			// screen-projected z. Overlay sheet 2 is then tiled over it.
			y -= sheet.defaultBounds[3];
			if (pos[2] > 0) {
				y -= Engine.toScreenZ(pos[2]);
			}
			sheet.drawFrame(g, x, y, frame, mirror);
			overlay.drawTiled(g, x, y, frame, mirror, 1, -50);
		} else if (kind == 1) {
			short[] box = sheet.getFrameBounds(frame);
			x -= box[0];
			y -= box[1];
			PhysicsSprite m = (PhysicsSprite)data;
			// While the companion is in anim 0, only the companion is drawn. Otherwise the carrier
			// is drawn, jittering by ±1 px while it holds the ball, with the companion drawn over
			// it in anim 1.
			if (m.isAnim(0)) {
				m.sheet.drawFrame(g, x, y, m.getFrame(), mirror);
				return;
			}
			int yOffset = 0;
			int xOffset = 0;
			if (hasFlag(512)) { // shake
				xOffset = Engine.randomRange(-1, 1);
				yOffset = Engine.randomRange(-1, 1);
			}
			sheet.drawFrame(g, x + xOffset, y + yOffset, frame, mirror);
			if (m.isAnim(1)) {
				m.sheet.drawFrame(g, x, y, m.getFrame(), mirror);
				return;
			}
		} else if (kind == 5) {
			// In the last 30 ticks, timer % 4 < 2 gives two frames shown and two hidden. For
			// example, 29 and 28 are shown, while 27 and 26 are hidden.
			if (hasFlag(1) && (timer > 30 || timer % 4 < 2)) { // blink before timing out
				super.drawFrame(g, x, y, frame, mirror);
			}
		} else {
			super.drawFrame(g, x, y, frame, mirror);
		}
	}

	public final void drawSelection(Graphics g) {
		// A shooter is highlighted only while in flight. A bouncer instead gets a 4-pixel bar
		// above it, as wide as its default bounds.
		if (kind == 4 && frameIndex == 1 ||
			kind == 3 ||
			kind == 5)
		{
			super.drawSelection(g);
		} else if (kind == 0) {
			int x = Engine.toScreenX(pos[0]);
			int y = Engine.toScreenY(pos[1]);
			g.setColor(Game.colors[Game.colorScheme][2]);
			g.fillRect(x, y - 4, sheet.defaultBounds[2], 4);
		}
	}

	// Custom methods

	private void updateBox() {
		// The layout is [x0, y0, z0, x1, y1, z1], so the box has no extent in y.
		int[] box = (int[])data;
		box[0] = pos[0];
		box[1] = pos[1];
		box[2] = pos[2];
		box[3] = pos[0] + getWidth();
		box[4] = pos[1];
		box[5] = pos[2] + getHeight();
	}

	private void updateBoxes() {
		Object[] hybrid = (Object[])data;
		int[] bounceBox = (int[])hybrid[1];
		int w = getFrameWidth(1);
		int h = getFrameHeight(1);
		// Spans pos ± the frame-1 width in x and rises by the frame-1 height in z.
		bounceBox[0] = pos[0] - w;
		bounceBox[1] = pos[1];
		bounceBox[2] = pos[2];
		bounceBox[3] = pos[0] + w;
		bounceBox[4] = pos[1];
		bounceBox[5] = pos[2] + h;
	}

	public final void setParent(Item parent) {
		Object[] hybrid = (Object[])data;
		hybrid[0] = parent;
	}

	public final boolean tryPush(PhysicsSprite m, int buffer) {
		Object[] hybrid = (Object[])data;
		Item parent = (Item)hybrid[0];
		if (parent != null) {
			int[] bounceBox = (int[])hybrid[1];
			// Tests whether m's segment from startPos to pos, both raised by buffer in z, crosses
			// the bounce box.
			if (Engine.findIntersection(m.pos[0], m.pos[1], m.pos[2] + buffer,
				m.startPos[0], m.startPos[1], m.startPos[2] + buffer,
				0, bounceBox, scratch))
			{
				// On a hit, m's pos and startPos are shifted by the offset from this item to its
				// parent. startPos becomes the crossing point left in scratch plus that offset, so
				// m's next sweep starts at the matching spot near the parent.
				int dx = parent.pos[0] - pos[0];
				int dy = parent.pos[1] - pos[1];
				int dz = parent.pos[2] - pos[2];
				m.pos[0] += dx;
				m.pos[1] += dy;
				m.pos[2] += dz;
				m.startPos[0] = scratch[0] + dx;
				m.startPos[1] = scratch[1] + dy;
				m.startPos[2] = scratch[2] + dz;
				if (isOnScreen()) {
					Game.playSound(10);
				}
				return true;
			}
		}
		return false;
	}

	public final void setPosition(int x, int y, int z) {
		if (kind == 5) {
			// 1500 is the midpoint of the 1300–1700 hover band used in advanceFrame.
			z = 1500; // use standard height for pickups
		}
		super.setPosition(x, y, z);	
		if (kind == 0) {
			updateBox();
			// Each placement of a bouncer, including its random retries, re-rolls a diagonal
			// velocity of ±100 in x and y and ±50 in z.
			vel[0] = (Engine.randomRange(1, 2) == 1 ? 100 : -100);
			vel[1] = (Engine.randomRange(1, 2) == 1 ? 100 : -100);
			vel[2] = (Engine.randomRange(1, 2) == 1 ? 50 : -50);
		} else if (kind == 3) {
			updateBoxes();
		}
	}

	public final boolean isClear() {
		if (kind == 1 ||
			kind == 2 ||
			kind == 3 ||
			kind == 5)
		{
			// The frame-1 width is used as the half-extent of the wall test square and widens the
			// obstacle radius. Kinds 0 and 4 always count as clear.
			int offset = getFrameWidth(1);
			if (Engine.findRect(pos[0] - offset, pos[1] - offset, pos[0] + offset, pos[1] + offset, Game.walls, 0) >= 0 ||
				Engine.overlapCircle(pos[0], pos[1], 0, Game.obstacles, Game.obstacleCount, 0, Game.obstacleRadius + offset))
			{
				return false;
			}
			if (kind == 5 && !isOnScreen()) {
				return false;
			}
			// Carriers, pairs and pickups also reject spots that overlap any other actor with flag
			// 1 set.
			if (kind == 1 || kind == 2 || kind == 5) {
				int count = Game.actors.size();
				for (int i = 0; i < count; i++) {
					PhysicsSprite m = (PhysicsSprite)Game.actors.elementAt(i);
					if (m != this && m.hasFlag(1)) {
						if (collidesWith(m, offset)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	public final void launch(Platform source, int targetX, int targetY) {
		// A launch request is ignored while the shot is still showing.
		if (!hasFlag(1)) {
			reset();
			setPosition(source.pos[0], source.pos[1], source.getFrameHeight(source.getFrame()));
			vel[0] = targetX;
			vel[1] = targetY;
			// Scales the aim vector to length 3000 before the fixed upward vel[2] is set.
			Engine.setLength(vel, 3000);
			vel[2] = 375;
			// A source facing 0 makes the shot test group 1, and any other facing makes it test
			// group 0. advanceFrame also uses this value to choose between sounds 12 and 11.
			pickupPhase = (short)(source.facing == 0 ? 1 : 0);
		}
	}
}
