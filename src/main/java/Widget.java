/*
 * A configurable menu element whose kind is chosen by one of the set methods: each clears the
 * flags and stores kind-specific data in type, content and index. Callers pick a kind, set padding
 * and font with layout, call measure to get width and height, then paint at an anchor point; paint
 * relies on those sizes, so measure must run first. Rows of children (type 7) pass measure, paint,
 * focus, input and selection updates down to each non-null child. When focused, dispatchAction
 * reads pressed keys, sends confirm and back ids to the menu, and steps choices while saving them
 * through GameStore.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The runtime class of content depends on type: short[] for 1, Object[]{short[], byte[],
 * SpriteSheet} for 2, null for 3, String[] for 4, Object[]{Widget, String[][]} for 5, SpriteSheet
 * for 6 and Widget[] for 7. Every cast assumes this pairing, so type and content should change
 * together only through the setters or clear.
 */
public final class Widget extends Actor {

	// 0 empty, 1 choice, 2 choice with sprite, 3 label, 4 text lines, 5 linked labels, 6 sprite, 7 row of children
	private int type;
	/**
	 * For types 1, 2 and 3 this indexes GameStore.strings; for a row it is the focused child's
	 * position, or -1 when none has flag 4.
	 */
	private short index;
	private Object content;
	/**
	 * Holds the current choice position for types 1 and 2 and the sprite frame for type 6; type 5
	 * sets it to -1 and instead reads its linked widget's value.
	 */
	public byte selected;
	public byte id;
	
	/**
	 * A value of -1 means no action: dispatchAction then never calls the menu for that key.
	 */
	private short confirmAction = -1, backAction = -1;
	/**
	 * Padding is stored in bytes, so values outside -128..127 wrap when cast in layout.
	 */
	private byte fontId = 0, padLeft = 0, padTop = 0, padRight = 0, padBottom = 0;

	public int width, height;

	/**
	 * Shared by every widget, so changing it moves the arrow icons of all focused widgets at once.
	 */
	public static int arrowGap = 0;
	
	public Widget() {}

	/**
	 * Only font and padding are stored; the widget stays type 0 until a setter runs. The argument
	 * order is top, bottom, left, right.
	 */
	public Widget(int fontId, int top, int bottom, int left, int right) {
		layout(fontId, top, bottom, left, right);
	}

	/**
	 * The style mask turns, for example, 0x201 into 0x401. The table is what
	 * GameStore.getValueText and GameStore.step read, and defaultIdx is the starting position in
	 * it.
	 */
	public final void setChoice(int id, short strIdx, short[] table, byte defaultIdx, int style) {
		clearFlags(); 
		// choices are always centred: drop right alignment (0x200), force centring (0x400)
		setFlag((style & ~0x200) | 0x400, true); 
		type = 1; 
		content = table; 
		index = strIdx; 
		selected = defaultIdx; 
		this.id = (byte)id; 
	}

	public final void setTableEntry(int id, int style) {
		// The title, value table and current stored value for option id are read from GameStore,
		// so the widget opens on the saved option.
		setChoice(id, GameStore.optionTitles[id], GameStore.optionTables[id], GameStore.options[id], style);
	}

	/**
	 * Paint uses selected to index frameTable, so frameTable needs at least as many entries as
	 * valTable.
	 */
	public final void setChooser(int id, short strIdx, short[] valTable, byte[] frameTable, SpriteSheet ss, byte defaultIdx, int style) {
		clearFlags(); 
		setFlag((style & ~0x200) | 0x400, true); 
		type = 2; 
		content = new Object[]{ valTable, frameTable, ss }; 
		index = strIdx; 
		selected = defaultIdx; 
		this.id = (byte)id; 
	}

	/**
	 * The child's selected value picks which row of labelTable is drawn, so that row must exist
	 * for every value the child can take.
	 */
	public final void setLinkedTexts(int id, Widget child, String[][] labelTable, int style) {
		clearFlags(); 
		setFlag(style, true); 
		type = 5; 
		content = new Object[]{ child, labelTable }; 
		index = 0; 
		selected = -1; 
		this.id = (byte)id; 
	}

	public final void setTextId(int id, short textId, int style) {
		clearFlags(); 
		setFlag(style, true); 
		type = 3; 
		index = textId; 
		content = null; 
		selected = 0; 
		this.id = (byte)id; 
	}

	public final void setLines(int id, String[] lines, int style) {
		clearFlags(); 
		setFlag(style, true); 
		type = 4; 
		index = 0; 
		content = lines; 
		selected = 0; 
		this.id = (byte)id; 
	}

	public final void setString(int id, String text, int style) {
		setLines(id, new String[]{ text }, style);
	}

	public final void setImage(int id, SpriteSheet ss, byte spriteFrame, int style) {
		clearFlags(); 
		setFlag(style, true); 
		type = 6; 
		index = 0; 
		content = ss; 
		selected = spriteFrame; 
		this.id = (byte)id; 
	}

	/**
	 * If no child has flag 4, index stays -1 and the row answers with its own actions and passes
	 * focus to no child.
	 */
	public final void setChildren(int id, Widget[] children, int style) {
		clearFlags(); 
		setFlag(style, true); 
		type = 7; 
		index = -1; 
		content = children; 
		selected = 0; 
		this.id = (byte)id; 
		
		// the first child carrying flag 4 receives focus and navigation
		for (short i = 0; i < children.length; i++) {
			if (children[i] != null && children[i].hasFlag(4)) { 
				index = i; 
				return; 
			}
		}
	}

	/**
	 * Padding is reset, but fontId and the confirm and back actions are kept.
	 */
	public final void clear() {
		type = 0; 
		index = 0; 
		content = null; 
		selected = 0; 
		id = 0; 
		padLeft = padTop = padRight = padBottom = 0; 
		clearFlags();
	}

	public final void layout(int fontId, int top, int bottom, int left, int right) {
		this.fontId = (byte)fontId; 
		padLeft = (byte)left; 
		padTop = (byte)top; 
		padRight = (byte)right; 
		padBottom = (byte)bottom;
	}
	
	public final void setActions(short confirm, short back) {
		confirmAction = confirm; 
		backAction = back;
	}

	public final short getConfirmAction() {
		// A row reports the actions of its focused child. When no child has flag 4, index
		// stays -1 and the row's own ids are used.
		return (type == 7 && index >= 0) ? ((Widget[])content)[index].getConfirmAction() : confirmAction;
	}

	public final short getBackAction() {
		return (type == 7 && index >= 0) ? ((Widget[])content)[index].getBackAction() : backAction;
	}

	public final void measure() {
		if (type == 0) { 
			width = height = 0; 
		} else if (type == 1) {
			// The width is the larger of the title and the widest value plus 18 pixels of arrow
			// room. For example, a title 60 wide and a widest value 40 wide give 40 + 18 = 58, so
			// the width stays 60 before padding.
			int labelWidth;
			width = Engine.stringWidth(GameStore.strings[index], 2); 
			short[] choices = (short[])content;
			for (int i = 0; i < choices.length; i++) { 
				if ((labelWidth = Engine.stringWidth(GameStore.getValueText(choices, i), 0) + 18) > width) width = labelWidth; 
			}
			height = Engine.fontHeights[2] + Engine.fontHeights[0];
		} else if (type == 2) {
			boolean isBlock;
			int areaWidth = GameMenu.getTextWidth(false);
			int labelWidth;
			// flag 2048: sprite is stacked below the text instead of beside it
			isBlock = hasFlag(2048);
			width = Engine.stringWidth(GameStore.strings[index], 2);
			Object[] data = (Object[])content;
			short[] dataIndices = (short[])data[0]; 
			SpriteSheet ss = (SpriteSheet)data[2];
			for (int i = 0; i < dataIndices.length; i++) { 
				if ((labelWidth = Engine.stringWidth(GameStore.getValueText(dataIndices, i), 0)) > width) width = labelWidth; 
			}
			height = Engine.fontHeights[2] + Engine.fontHeights[0];
			// spriteRoom is the sprite width plus 22 pixels of room for the arrows drawn on both sides of
			// it in paint.
			int spriteRoom = ss.defaultBounds[2] + 22;
			// Once side by side would overflow the menu area, flag 2048 is set and measure never
			// clears it, so the widget stays stacked until its flags are reset. For example, a
			// text width of 80 with a sprite 30 wide gives spriteRoom = 52; 80 + 52 = 132, which exceeds an
			// area of 120, so the widget stacks.
			if (width + spriteRoom > areaWidth) { setFlag(2048, true); isBlock = true; }
			if (!isBlock) { 
				width += spriteRoom; 
				if (ss.defaultBounds[3] > height) height = ss.defaultBounds[3]; 
			} else { 
				height += ss.defaultBounds[3] + 4; 
				if (spriteRoom > width) width = spriteRoom; 
			}
			// When side by side, the widget is widened to fill the whole menu area.
			if (width < areaWidth && !isBlock) width = areaWidth;
		} else if (type == 3) {
			// A negative text index gives zero width, and paint then draws no text.
			width = index < 0 ? 0 : Engine.stringWidth(GameStore.strings[index], fontId);
			height = Engine.fontHeights[fontId];
			// The 18 extra pixels match the 9-pixel text shift that paint applies under flag 4.
			if (hasFlag(4)) width += 18;
		} else if (type == 4) {
			String[] lines = (String[])content;
			width = Engine.maxStringWidth(lines, fontId);
			height = Engine.fontHeights[fontId] * lines.length;
		} else if (type == 5) { 
			Object[] data = (Object[])content;
			String[][] labels = (String[][])data[1]; 
			width = height = 0; 
			for (int i = 0; i < labels.length; i++) {
				int labelWidth, totalHeight;
				if ((labelWidth = Engine.maxStringWidth(labels[i], fontId)) > width) width = labelWidth; 
				if ((totalHeight = Engine.fontHeights[fontId] * labels[i].length) > height) height = totalHeight; 
			}
		} else if (type == 6) {
			SpriteSheet ss = (SpriteSheet)content;
			width = ss.defaultBounds[2]; 
			height = ss.defaultBounds[3]; 
			if (hasFlag(4)) width += 18; 
		} else if (type == 7) {
			// Each child is measured first, so the row always sums fresh widths and takes the
			// tallest child's height.
			int maxH = 0, totalW = 0;
			Widget[] children = (Widget[])content;
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) { 
					children[i].measure(); 
					if (children[i].height > maxH) maxH = children[i].height; 
					totalW += children[i].width; 
				}
			}
			width = totalW; 
			height = maxH;
		}
		// Padding is added for every type, so even an empty widget measures padLeft + padRight
		// wide.
		width += padLeft + padRight; 
		height += padTop + padBottom;
	}

	public final int getWidth() { return width; }
	public final int getHeight() { return height; }

	/**
	 * A row focuses only its focused child, leaving its other children unchanged.
	 */
	public final void setFocus(boolean val) { 
		// flag 8: focused, draws arrows and reacts to input
		setFlag(8, val); 
		if (type == 7 && index >= 0) { 
			((Widget[])content)[index].setFocus(val); 
		} 
	}

	/**
	 * Only one branch runs per call: confirm (0x200) wins over back (0x400), and both win over
	 * stepping (0x24), where bit 0x04 means a backward step. A row hands the call to every
	 * non-null child, but only focused children react.
	 */
	public final void dispatchAction(GameMenu menu) {
		if (type != 7) {
			if (hasFlag(8)) {
				int action = Engine.getPressedKeys();
				if (action != 0) {
					if ((action & 0x200) != 0) {
						if (confirmAction != -1 && menu != null) menu.onAction(this, confirmAction);
					} else if ((action & 0x400) != 0) {
						if (backAction != -1 && menu != null) menu.onAction(this, backAction);
					} else if ((action & 0x24) != 0) {
						boolean backward = (action & 0x04) != 0;
						if (type == 1) { 
							// The new position is written back through GameStore.setOption under this
							// widget's id right away, with no confirm step.
							selected = (byte)GameStore.step((short[])content, selected, backward); 
							GameStore.setOption(id, selected); 
						} else if (type == 2) {
							Object[] data = (Object[])content; 
							short[] choices = (short[])data[0]; 
							selected = (byte)GameStore.step(choices, selected, backward); 
							GameStore.setOption(id, selected);
						}
					}
				}
			}
		} else { 
			Widget[] children = (Widget[])content; 
			for (int i = 0; i < children.length; i++) { 
				if (children[i] != null) children[i].dispatchAction(menu); 
			} 
		}
	}

	/**
	 * The point x, y is shifted by the measured width for flags 1024 and 512, so a stale width
	 * misplaces the widget.
	 */
	public final void paint(Graphics g, int x, int y, int baseC, int accentC) {
		// flag 1024 centres on x, flag 512 right-aligns to x
		if (hasFlag(1024)) { 
			x -= width >> 1; 
		} else if (hasFlag(512)) { 
			x -= width; 
		}
		int startY = y, startX = x;
		x += padLeft; 
		y += padTop;
		
		if (type == 1) {
			int cX = x + (width >> 1);
			Engine.drawText(g, 2, GameStore.strings[index], cX, y, 17, accentC); 
			y += Engine.fontHeights[2];
			String choiceStr = GameStore.getValueText((short[])content, selected);
			Engine.drawText(g, 0, choiceStr, cX, y, 17, accentC);
			if (hasFlag(8)) {
				// tW is half the value's width plus 4, so the arrows sit 4 pixels beyond each end
				// of the text, plus arrowGap.
				int tW = (Engine.stringWidth(choiceStr, 0) >> 1) + 4;
				Engine.drawIcon(g, 6, cX - tW - arrowGap, y + (Engine.fontHeights[0] >> 1), 5, accentC);
				Engine.drawIcon(g, 2, cX + tW + arrowGap, y + (Engine.fontHeights[0] >> 1), 5, accentC);
			}
		} else if (type == 2) {
			Object[] data = (Object[])content; 
			short[] valTable = (short[])data[0]; 
			byte[] frameTable = (byte[])data[1]; 
			SpriteSheet ss = (SpriteSheet)data[2];
			int spriteX, spriteY;
			if (hasFlag(2048)) {
				int hMid = x + (width >> 1);
				Engine.drawText(g, 2, GameStore.strings[index], hMid, y, 17, accentC); 
				y += Engine.fontHeights[2];
				Engine.drawText(g, 0, GameStore.getValueText(valTable, selected), hMid, y, 17, accentC); 
				y += Engine.fontHeights[0] + 4; 
				spriteX = hMid - ((ss.defaultBounds[2] + 2) >> 1);
				spriteY = y;
			} else {
				Engine.drawText(g, 2, GameStore.strings[index], x, y, 20, accentC); 
				Engine.drawText(g, 0, GameStore.getValueText(valTable, selected), x, y + Engine.fontHeights[2], 20, accentC);
				// The sprite is pinned to the right edge, leaving 5 + 4 pixels for the right
				// arrow.
				spriteX = x + width - 5 - 4 - ss.defaultBounds[2]; 
				spriteY = y + ((height - ss.defaultBounds[3] - 1) >> 1);
			}
			ss.drawFrame(g, spriteX, spriteY, frameTable[selected], false);
			if (hasFlag(8)) {
				Engine.drawIcon(g, 2, spriteX + ss.defaultBounds[2] + 4 - arrowGap - 1, spriteY + (ss.defaultBounds[3] >> 1), 5, accentC); 
				Engine.drawIcon(g, 6, spriteX - 4 + arrowGap, spriteY + (ss.defaultBounds[3] >> 1), 5, accentC);
			}
		} else if (type == 3) {
			if (hasFlag(8)) { 
				Engine.drawIcon(g, 2, x - arrowGap, y + (Engine.fontHeights[fontId] >> 1), 5, accentC); 
				Engine.drawIcon(g, 6, x + width + arrowGap - padLeft - padRight, y + (Engine.fontHeights[fontId] >> 1), 5, accentC); 
			}
			// Nine pixels is half of the 18 added in measure, leaving room for the left arrow.
			if (hasFlag(4)) x += 9; 
			if (index >= 0) Engine.drawText(g, fontId, GameStore.strings[index], x, y, 20, accentC);
		} else if (type == 4) {
			int anchor;
			// Here x is already shifted left by half the width, so adding width >> 1 moves it back
			// to the centre for the HCENTER | TOP anchor (17). RIGHT | TOP (24) and LEFT | TOP
			// (20) follow the same scheme.
			if (hasFlag(1024)) { anchor = 17; x += width >> 1; }
			else if (hasFlag(512)) { anchor = 24; x += width; }
			else anchor = 20;
			Engine.drawTextLines(g, fontId, (String[])content, x, y, anchor, accentC);
		} else if (type == 5) {
			int anchor;
			if (hasFlag(1024)) { anchor = 17; x += width >> 1; }
			else if (hasFlag(512)) { anchor = 24; x += width; }
			else anchor = 20;
			Object[] data = (Object[])content; 
			Widget linked = (Widget)data[0]; 
			String[][] labels = (String[][])data[1];
			// The drawn row follows the linked widget's selected value, so it updates as soon as
			// that choice is stepped.
			Engine.drawTextLines(g, fontId, labels[linked.selected], x, y, anchor, accentC);
		} else if (type == 6) {
			SpriteSheet ss = (SpriteSheet)content; 
			ss.drawFrame(g, x, y, selected, false);
		} else if (type == 7) {
			Widget[] children = (Widget[])content; 
			int vOffset = 0;
			for (int i = 0; i < children.length; i++) {
				if (children[i] == null) continue;
				// flag 128 centres children vertically, flag 256 aligns them to the bottom
				if (hasFlag(128)) vOffset = ((height - children[i].height) >> 1) - padTop;
				else if (hasFlag(256)) vOffset = height - padTop - children[i].height;
				children[i].paint(g, x, y + vOffset, baseC, accentC); 
				x += children[i].width;
			}
		}
		// flag 32 outlines the whole widget, flag 64 the area inside the padding
		if (hasFlag(32)) Engine.drawBorder(g, startX, startY, width, height, 1, -1, baseC);
		// The inner border sits one pixel outside the padded content box on each side, hence the
		// -1 and +2.
		if (hasFlag(64)) Engine.drawBorder(g, startX + padLeft - 1, startY + padTop - 1, width - padLeft - padRight + 2, height - padTop - padBottom + 2, 1, -1, baseC);
	}

	/**
	 * A row passes the update to its children and measures itself again, since a child's width may
	 * have changed.
	 */
	public final void updateSelection(int id, int val) {
		if (type == 7) {
			Widget[] children = (Widget[])content; 
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) children[i].updateSelection(id, val);
			} 
			measure();
		}
		if ((type == 1 || type == 2) && id == this.id) selected = (byte)val;
		// Under id 8 (the language), choice, sprite-choice and label widgets measure again,
		// since their text widths may change.
		if (id == 8 && (type == 1 || type == 2 || type == 3)) measure();
	}
}
