import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Actor {
	/** Elapsed ticks. */
	private int tick;

	/** Tick at which the next phase step runs; negative while waiting. */
	private int nextTick;

	/** Current phase of behavior. */
	private int phase;
	
	/**
	 * Scrolling settles once the logo is within one unit of its target and moving slower than one
	 * unit per tick.
	 */
	private static final int tolerance = Engine.unit;
	private static final int speedLimit = Engine.unit;
	/**
	 * Fixed-point x of the logo centre; paint converts it with Engine.toScreenX.
	 */
	private int position;
	private int velocity;
	private int targetPosition;
	
	public Widget menu;

	private SpriteSheet logos;
	private byte frame;

	public SplashScreen() {
		tick = 0;
		nextTick = 0;
		phase = 0;
		position = 0;
		velocity = 0;
		targetPosition = 0;
		menu = null;
		logos = null;
	}

	// Utilities

	public final void startIntro() {
		tick = 0;
		nextTick = 0;
		// With nextTick at 0, the first update takes the phase −1 branch, which loads resources
		// and starts the first slide.
		phase = -1;
		Engine.schedule(this, 30, 1);
		setFlag(1, false);
	}

	public final void startOutro() {
		tick = 0;
		nextTick = 0;
		phase = 7;
		Engine.schedule(this, 30, 1);
		setFlag(1, false);
	}

	/** Common code for intro and outro. */
	private void loadResources() {
		try {
			GameStore store = new GameStore();
			store.loadResource("/Splash.pak", false);
			logos = store.loadSprite(0);
			frame = 0;
			// The background comes from the same pack and is stored globally. Only the logo
			// sheet is dropped at release.
			GameMenu.background = store.loadSprite(4);
			store.clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void releaseResources() {
		logos = null;
	}

	public final void paint(Graphics g) {
		// Phase 2 with no menu and phase 6 draw nothing, leaving the previous frame on screen.
		if (phase == 0 || phase == 1) {
			Engine.clearScreen(g, 0xFFFFFF);
			GameMenu.background.drawFrame(g, Engine.originX,
				Engine.originY - GameMenu.background.defaultBounds[3],
				1, false);
			short[] box = logos.getFrameBounds(frame);
			logos.drawFrame(g, Engine.toScreenX(position) - (box[2] >> 1),
				Engine.centerY - (box[3] >> 1),
				frame, false);
			return;
		}
		if (phase == 2) {
			if (menu != null) {
				Engine.clearScreen(g, 0xFFFFFF);
				g.setColor(0x000000);
				GameMenu.background.drawFrame(g, Engine.originX,
					Engine.originY - GameMenu.background.defaultBounds[3],
					1, false);
				menu.paint(g, Engine.centerX, Engine.centerY - (menu.height >> 1), 0, -1);
			}
			return;
		}
		if (phase == 3 || phase == 4) {
			Engine.clearScreen(g, 0xFFFFFF);
			GameMenu.background.drawFrame(g, Engine.originX,
				Engine.originY - GameMenu.background.defaultBounds[3],
				1, false);
			short[] box = logos.getFrameBounds(frame);
			logos.drawFrame(g, Engine.toScreenX(position) - (box[2] >> 1),
				Engine.centerY - (box[3] >> 1),
				frame, false);
			return;
		}
		if (phase == 5) {
			Engine.clearScreen(g, 0xFFFFFF);
			g.setColor(0x000000);
			GameMenu.background.drawFrame(g, Engine.originX,
				Engine.originY - GameMenu.background.defaultBounds[3],
				1, false);
			GameMenu.background.drawFrame(g, Engine.rightX - GameMenu.background.defaultBounds[2],
				Engine.originY - GameMenu.background.defaultBounds[3],
				3, false);
			Engine.drawText(g, 2, GameStore.strings[5],
				Engine.centerX, Engine.centerY, Graphics.BASELINE | Graphics.HCENTER,
				0xC0C0C0);
			return;
		}
		if (phase == 6) {
			return;
		}
		if (phase == 8) {
			Engine.clearScreen(g, 0xFFFFFF);
			GameMenu.background.drawFrame(g, Engine.originX,
				Engine.originY - GameMenu.background.defaultBounds[3],
				1, false);
			short[] box = logos.getFrameBounds(1);
			logos.drawFrame(g, Engine.centerX - (box[2] >> 1),
				Engine.centerY - (box[3] >> 1),
				1, false);
			g.setColor(0x000000);
			String[] lines = Engine.wrapText("Copyright 2006 Sample Studio\nwww.samplestudio.example", 0, Engine.textWidth);
			// Places the wrapped text so that its last line ends at originY.
			int textHeight = Engine.fontHeights[0] * lines.length;
			Engine.drawTextLines(g, 0, lines, Engine.centerX, Engine.originY - textHeight, Graphics.TOP | Graphics.HCENTER, 0xC0C0C0);
		}
	}

	/** Damped spring step toward the target; returns true when it settles. */
	private boolean stepScroll() {
		// When the position already equals the target, the step returns false, so a settle is
		// reported only once, on the step that snaps. For example, from position 0 to target 25600
		// with zero velocity: velocity becomes 25600·50>>8 = 5000, is damped to 5000·170>>8 =
		// 3320, and position becomes 3320. The long casts keep the products from overflowing int.
		if (position == targetPosition) {
			return false;
		}
		velocity += ((long)(targetPosition - position) * 50L) >> 8; // acceleration
		velocity = (int)(((long)velocity * 170L) >> 8); // damping
		position += velocity;
		if (Math.abs(position - targetPosition) <= tolerance &&
			Math.abs(velocity) <= speedLimit)
		{
			position = targetPosition;
			velocity = 0;
			return true;
		}
		return false;
	}

	public final void update() {
		if (nextTick >= 0 && tick == nextTick) {
			if (phase < 0) {
				phase = 0;
				Engine.startMusic(0, (short)-1);
				loadResources();
				frame = 1;
				// The logo starts with its centre half its frame width left of the origin, and
				// velocity 15000 pushes it right.
				position = Engine.toFixed(-logos.getFrameBounds(frame)[2]) >> 1;
				velocity = 15000;
				targetPosition = Engine.toFixed(Engine.centerX);
				tick = 0;
				nextTick = tick + 200;
			} else if (phase == 0) {
				phase = 1;
				short[] box = logos.getFrameBounds(frame);
				// The new target lies beyond the right edge by half the frame width, so the logo
				// leaves the screen entirely.
				targetPosition = Engine.toFixed(Engine.rightX + (box[2] >> 1));
				nextTick = tick + 200;
			} else if (phase == 1) {
				phase = 2;
				// When option 8 is enabled, nextTick −1 waits for the menu until the skip key sets
				// nextTick.
				if (GameStore.optionEnabled[8]) {
					nextTick = -1;
					menu = new Widget();
					menu.setTableEntry(8, 2060);
					menu.measure();
				} else {
					nextTick = tick + 1;
				}
			} else if (phase == 2 || phase == 4) {
				// Frames are advanced one at a time, and each new frame repeats the slide-in and
				// slide-out. After the last frame, the intro moves to the phase 5 prompt.
				if (frame < logos.frameCount) {
					phase = 3;
					frame++;
					position = Engine.toFixed(-logos.getFrameBounds(frame)[2]) >> 1;
					velocity = 15000;
					targetPosition = Engine.toFixed(Engine.centerX);
					tick = 0;
					nextTick = tick + 200;
				} else {
					nextTick = -1;
					phase = 5;
				}
			} else if (phase == 3) {
				phase = 4;
				short[] box = logos.getFrameBounds(frame);
				targetPosition = Engine.toFixed(Engine.rightX + (box[2] >> 1));
				nextTick = tick + 200;
			} else if (phase == 5) {
				phase = 6;
				Engine.stopMusic(0, (short)-1);
				setFlag(1, false);
				releaseResources();
			} else if (phase == 7) {
				phase = 8;
				Engine.startMusic(0, (short)-1);
				loadResources();
				tick = 0;
				nextTick = tick + 200;
			} else if (phase == 8) {
				phase = 6;
				setFlag(1, false);
				releaseResources();
			}
		} else {
			int keys = Engine.getPressedKeys();
			switch (phase) {
			case 0:
			case 3: {
				// The logo stays at its start for the first 10 ticks. After it settles, the phase
				// steps 10 ticks later.
				if (tick > 10) {
					if (stepScroll()) {
						nextTick = tick + 10;
					}
				}
				break;
			}
			case 1:
			case 4: {
				stepScroll();
				// Slide-out phases advance as soon as the logo passes its target, without waiting
				// to settle.
				if (position > targetPosition) {
					nextTick = tick + 1;
				}
				break;
			}
			case 2: {
				if (menu != null) {
					menu.dispatchAction(null);
				}
				break;
			}
			case 5: {
				if ((keys & 0x200) != 0) {
					GameStore.setOption(0, 0);
				} else if ((keys & 0x400) != 0) {
					GameStore.setOption(0, 1);
				} else {
					break;
				}
				nextTick = tick + 1;
				break;
			}
			default:
				break;
			}
			// Key bit 0x200 on any non-step tick brings the next phase step forward to the
			// following tick.
			if ((keys & 0x200) != 0) {
				nextTick = tick + 1;
			}
		}
		tick++;
	}

	public final void optionChanged(int option, int value) {
		// Forwards option changes to the menu built in phase 2, so it relies on that menu
		// existing.
		menu.updateSelection(option, value);
	}
}
