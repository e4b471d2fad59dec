/*
 * Menus for a 128×128 screen. setMenu fills labels from an index in Menu.bin and strings in
 * BombCanvas.texts, or from game.levelRecords for the level list. update() turns held keys into
 * moves or return codes for the caller. render() draws the current state. setMenu and render are
 * synchronized, and the drawing flag keeps setMenu from clearing labels while render reads them.
 * Wrapped help text is stored as one label per line and scrolled one line at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

	/**
	 * fontHeights and lineSpacings are indexed by fontIndex. The list is clipped to y 22 to 112
	 * (listMargin plus viewHeight).
	 */
	private final int screenWidth = 128, 
			screenHeight = 128,
			centerX = 64, 
			scrollStep = 9,
	        maxItems = 60,
	        highlightColor = 0xFFFF20, 
			normalColor = 0x70FF40,
			padding = 11,
			titleY = 16,
			listTop = 20,
			listMargin = 22,
			bottomLimit = 112, 
			viewHeight = 90,
			fontHeights[] = { 16,11 },
			lineSpacings[] = { 15,10 };
	        
	Font fonts[] = new Font[2];
	int moveCooldown, fontCount = 2, pressCooldown; 
	
	private final int titleGap = 5; 
	BombCanvas game = null;
	/**
	 * menuId picks the content. menuType picks the behaviour: 0 has no back key, 2 is scrolled
	 * help text, and 4 is wrapped into lines and then set to 2. Any menuType above 0 shows the
	 * right soft-key label.
	 */
	int fontIndex, selected, itemCount, menuType;

	String labels[] = new String[maxItems];
	int scrollOffset, scrollY, menuId = 10, prevMenuId;  
	
	final int menuRoot = 0, menuOptions = 1, menuHelp = 2, menuScores = 3,
			  menuPause = 4, menuLevels = 5; 
	boolean drawing = false;
	
	static Font smallFont = null, mediumFont = null;

    byte byteBuf[] = new byte[1], scratchBytes[] = new byte[2];
    char charBuf[] = new char[700];
    int lineCount;

	public MenuScreen(BombCanvas _game) {
		game = _game;
		mediumFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[0] = mediumFont;
		fonts[1] = smallFont;	
	}
	
	/**
	 * Waits until render has finished before touching labels. Selection and scroll are reset only
	 * when the menu actually changes. Calling it again with the same id, as the options toggle
	 * does, rebuilds the labels but keeps the cursor.
	 */
	public synchronized void setMenu(int newMenu) {
		while (drawing) ;
		if (newMenu != menuId) {
			prevMenuId = menuId;
			menuId = newMenu;
			scrollOffset = scrollY = selected = 0; 
			for (int z = 0; z < maxItems; ++z) 
				labels[z] = null;
			System.gc();
		}
		// Level list: one row per record. The loop counts consecutive nonzero records from index 4
		// onward into selected, moving the view up one line per row. scrollOffset is set equal to
		// scrollY so the list opens already scrolled, with no easing.
		if (newMenu == menuLevels) {
			game.openNextLevels();
			itemCount = BombCanvas.RECORD_SIZE;
			menuType = 1;
			fontIndex = 0;
			for (int z = 0; z < itemCount - 4; ++z) {
				if (game.levelRecords[z + 4] != 0) {
					++selected;
					scrollY -= lineSpacings[fontIndex];
				} else
					break;
			}
			scrollOffset = scrollY;
			return;
		}
		// Menu.bin begins with a two-byte offset per menu. After reading it, the stream skips that
		// many bytes to an ASCII record of the form type\count\font\text\. count and text may have
		// one or two digits, and text indexes BombCanvas.texts. If a separator is missing, the
		// method returns with itemCount only partly set.
		try {
	        InputStream in = getClass().getResourceAsStream("/Menu.bin");
			in.skip (newMenu << 1);
			in.read (scratchBytes);
			// The low byte is rebuilt as unsigned. For example, byte -56 gives (-56 & 127) + 128 =
			// 200.
			int pos = (scratchBytes[1] << 8);
			if (scratchBytes[0] < 0)
				pos += (scratchBytes[0] & 127) + 128;
			else
				pos += scratchBytes[0];
			in.skip (pos);
			in.read(byteBuf);
			// Each field is an ASCII digit, so subtracting 48 turns '3' into 3.
			menuType = byteBuf[0] - 48;
			in.read(byteBuf);
			if (byteBuf[0] != '\\')
				return;
			in.read(byteBuf);
			itemCount = byteBuf[0] - 48;
			in.read(byteBuf);
			if (byteBuf[0] != '\\') {
				itemCount *= 10;
				itemCount += (byteBuf[0] - 48); 
				in.read(byteBuf);
			}
			in.read(byteBuf);
			fontIndex = byteBuf[0] - 48;
			in.read(byteBuf);
			if (byteBuf[0] != '\\')
				return;
			int textIdx = in.read() - 48;
			in.read(byteBuf);
			if (byteBuf[0] != '\\') {
				textIdx *= 10;
				textIdx += (byteBuf[0] - 48);
				in.read(byteBuf);
			}
			char c;
			pos = 0;
			// The text string is split on '/'. The first piece becomes labels[0], the title, and
			// each later piece becomes the next label.
			for (int z = 0; z < itemCount; ++z) {
				int index = 0;
				c = BombCanvas.texts[textIdx].charAt(pos++);
				while (c != '/') {
					charBuf[index++] = c;
					c = BombCanvas.texts[textIdx].charAt(pos++);
				}
				// menu type 4: item 1 is a text that gets word-wrapped into lines
				if (menuType == 4 && z == 1) {
					// Measures word by word up to the next ' ' or '&'. A line is emitted when the
					// words so far would pass 128 pixels, or when an '&' forces a break. A leading
					// '&' on a line is dropped.
					boolean overflow = false, moreText = true;
					int wordLength = 1, lineLength = 0, lineStart = 0;
					int lineCount = 1;
					while (moreText) {
						while (!((charBuf[lineStart + wordLength] == ' ') || (charBuf[lineStart + wordLength] == '&')))
							++wordLength;
						if (fonts[fontIndex].charsWidth(charBuf, lineStart, wordLength) > screenWidth) {
							overflow = true;
						}
						if (overflow || (charBuf[lineStart + wordLength] == '&')) {
							if (!overflow && charBuf[lineStart + wordLength] == '&') {
								lineLength = wordLength;
							} 
							if (charBuf[lineStart] == '&') {
								--lineLength;
								++lineStart;
							}
							// Wrapped lines are stored from labels[1] upward. lineCount here is
							// local and starts at 1.
							labels[lineCount++] = new String(charBuf, lineStart, lineLength);
							lineStart += lineLength;
							lineLength = 1;
							wordLength = 1;
							overflow = false;
						} else {
							lineLength = wordLength;
							++wordLength;
						}
						// Once the text is used up, the rest becomes the last line. Setting z past
						// itemCount ends the outer loop, and menuType switches to help scrolling.
						if (lineStart + wordLength >= index) {
							if (charBuf[lineStart] == '&')
								++lineStart;
							labels[lineCount++] = new String (charBuf, lineStart, wordLength - 1);
							moreText = false;
							itemCount = lineCount;
							z = itemCount + 2;
							menuType = menuHelp;
						}
					}
				} else 
					labels[z] = new String(charBuf, 0, index);
				System.gc();
			}
			in.close();
			in = null;
			System.gc();
			// labels[0] is the title, so itemCount now counts only the list rows, which render
			// reads as labels[z + 1].
			--itemCount;
			// The first three option rows get an on or off suffix from texts[4] or texts[5],
			// chosen by optionFlags.
			if (menuId == menuOptions) {  
				for (int z = 0; z < 3; ++z) {
					if (BombCanvas.optionFlags[z])
						labels[z + 1] += BombCanvas.texts[4]; 
					else
						labels[z + 1] += BombCanvas.texts[5];
				}
			}
			System.gc();
		} catch (Exception exc) {}
		// Stops the key that opened this menu from acting again at once: 5 frames for presses and
		// 2 for moves.
		pressCooldown = 5;
		moveCooldown = 2;
	}
	
	/**
	 * Runs once per frame. It returns 0 for nothing, 1 on leaving the options menu, 10 to start a
	 * level, 100 for back from pause or from menus 6 and up other than 14, and 999 for the last
	 * root item.
	 */
	public int update() {
		if (moveCooldown > 0)
			--moveCooldown;
		if (pressCooldown > 0)
			--pressCooldown;
		if (game.keyHeld) {
			if (game.lastKey == BombCanvas.KEY_SOFT2
					&& menuType != menuRoot && pressCooldown == 0) {
				pressCooldown = 5;
				if ((menuId == menuPause || menuId >= 6) && menuId != 14)
					return 100;
				// setMenu stores the menu being left in prevMenuId. So the check below is true
				// only when coming back from options.
				setMenu (prevMenuId);
				if (prevMenuId == menuOptions)
					return 1;
			}
			if ((game.lastKey == BombCanvas.KEY_SOFT1 || game.lastKey == '5')
					&& menuType != menuHelp  && pressCooldown == 0) {
				pressCooldown = 5;
				if (menuId == menuOptions) {
					// Rows 0 to 2 flip their flag and rebuild the labels to update the suffix. Row
					// 3 resets the records.
					if (selected < 3) {
						BombCanvas.optionFlags[selected] = !BombCanvas.optionFlags[selected];
						setMenu (menuId);
					} else if (selected == 3)
						game.resetRecordFlags();
				}
				if (menuId == menuLevels) {
					if (game.levelRecords[selected] != 0) {
						game.levelNumber = selected;
						return 10;
					}
				}
				// On the pause menu, item 0 returns 10 and the other items shift down to match the
				// root menu: 0 opens menu 5, 1 to 3 open that menu, and 4 returns 999.
				if (menuId == menuPause || menuId == menuRoot) {
					int mnu = selected;
					if (menuId == menuPause) {
						if (mnu == 0)
							return 10;
						--mnu;
					}
					if (mnu == 0) 
						setMenu(menuLevels);
					else if (mnu < 4)
						setMenu (mnu);
					else if (mnu == 4) 
						return 999;
				}
			}
			if ((game.lastKey == BombCanvas.DOWN || game.lastKey == '8') 
					&& moveCooldown == 0) {
				moveCooldown = 2;
				if (menuType != menuHelp) {
					if (selected < itemCount - 1) {
						++selected;
						// Scrolls once the new row's lower half would pass y 112. With font 0: 22
						// + 16 + (s + 1)·15 + 7 > 112 means s ≥ 4, so moving to row 4 shifts the
						// view up 15.
						if (listMargin + fontHeights[fontIndex] + scrollY + (selected + 1) * lineSpacings[fontIndex] 
						     + (lineSpacings[fontIndex] >> 1) > bottomLimit)
							scrollY -= lineSpacings[fontIndex];
					} 
				} else {
					// In help text, selected works as a hidden cursor. It moves until the view has
					// to scroll, so each press scrolls exactly one line, or reaches the end
					// without scrolling.
					boolean more = true;
					while (more) {
						if (selected < itemCount - 1) {
							++selected;
							if (listMargin + fontHeights[fontIndex] + scrollY + (selected + 1) * lineSpacings[fontIndex]
							     + (lineSpacings[fontIndex] >> 1) > bottomLimit) {
								scrollY -= lineSpacings[fontIndex];
								more = false;
							}
						} else {
							more = false;
						}
					}
				}
			} 
			if ((game.lastKey == BombCanvas.UP || game.lastKey == '2')
					&& moveCooldown == 0) {
				moveCooldown = 2;
				if (menuType != menuHelp) {
					if (selected > 0) {
						--selected;
						if (listMargin + fontHeights[fontIndex] + scrollY + (selected - 1) * lineSpacings[fontIndex]
						    + (lineSpacings[fontIndex] >> 1) < listMargin)
							scrollY += lineSpacings[fontIndex];
					}
				} else {
					boolean more = true;
					while (more) {
						if (selected > 0) {
							--selected;
							if (listMargin + fontHeights[fontIndex] + scrollY + (selected - 1) * lineSpacings[fontIndex]
							    + (lineSpacings[fontIndex] >> 1) < listMargin) {
								scrollY += lineSpacings[fontIndex];
								more = false;
							}
						} else 
							more = false;
					}
				}
			} 
		}
		return 0;
	}
	
	public synchronized void render(Graphics g) {
		if (drawing)
			return;
		drawing = true;
		// Eases the drawn offset toward scrollY by up to 9 pixels per frame. For example, going
		// from 0 to -15 takes two frames: -9, then -15 after clamping.
		if (scrollY > scrollOffset) {
			scrollOffset += scrollStep;
			if (scrollY < scrollOffset)
				scrollOffset = scrollY;
		} else if (scrollY < scrollOffset) {
			scrollOffset -= scrollStep;
			if (scrollY > scrollOffset)
				scrollOffset = scrollY;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(highlightColor);
		g.setFont(smallFont);
    	if (menuType != menuHelp)
    		g.drawString(BombCanvas.texts[0], 2, bottomLimit + 5, 0);
    	
		if (menuType > 0)
			g.drawString(BombCanvas.texts[1], 103, bottomLimit + 5, 0);  
		g.setColor(normalColor);
		g.setFont(mediumFont);
		// The title is the level text plus the level number on pause, texts[2] on the level list,
		// labels[0] left-aligned for menus 6 and up other than 14, and otherwise labels[0]
		// centred.
		if (menuId == menuPause) 
			g.drawString (BombCanvas.texts[3] + (game.levelNumber + 1), centerX, listTop - fontHeights[0], Graphics.HCENTER | Graphics.TOP);
		else if (menuId >= menuLevels && menuId != 14) {
			if (menuId == menuLevels) 
				g.drawString (BombCanvas.texts[2], centerX, listTop - fontHeights[0], Graphics.HCENTER | Graphics.TOP);
			else 
				g.drawString (labels[0], 22, listTop - fontHeights[0], Graphics.LEFT | Graphics.TOP);				
		} else 
			g.drawString (labels[0], centerX, listTop - fontHeights[0], Graphics.HCENTER | Graphics.TOP);
		
		g.setClip (0, listMargin, screenWidth, viewHeight);
		g.setFont (fonts[fontIndex]);
		
		// Row z is drawn at y = listMargin + fontHeight + scrollOffset + z·spacing. Rows whose y
		// is not above limit fall above the list and are skipped. The loop stops past y 112.
		int y = listMargin + fontHeights[fontIndex] + scrollOffset, limit = listMargin - fontHeights[fontIndex]; 
		if (menuId != menuLevels) {
			int width;
			for (int z = 0; z < itemCount && y <= bottomLimit; y += lineSpacings[fontIndex], ++z) { 
				if (y > limit) {
					if (z == selected && menuType != menuHelp) {
						// Semi-transparent highlight behind the selected row, sized from the text
						// width plus padding.
						BombCanvas.directGraphics.setARGBColor(0x60F0F0F0);
						width = fonts[fontIndex].stringWidth(labels[z + 1]);
						g.fillRoundRect(centerX - (width >> 1) - 10,
								y, width + padding * 2 - 2, fontHeights[fontIndex], 8, 8);
						g.setColor(0xFFFFFF);
					} else
						g.setColor(highlightColor);
					g.drawString (labels[z + 1], centerX, y, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else { // level select
			byte record;
			for (int z = 0; z < itemCount && y <= bottomLimit; y += lineSpacings[fontIndex], ++z) { 
				if (y > limit) {
					int width;
					record = game.levelRecords[z];
					// Record value picks the colour: 0 red, pale red when selected (and update
					// will not start such a level), 1 yellow, any other value green, and white
					// when selected.
					if (record == 0) {
						if (z == selected) {
							BombCanvas.directGraphics.setARGBColor(0x60F0F0F0);
							width = fonts[fontIndex].stringWidth(BombCanvas.texts[3] + (z + 1));
							g.fillRoundRect(centerX - (width >> 1) - 10,
									y, width + padding * 2 - 2, fontHeights[fontIndex], 8, 8);
							g.setColor(0xFFB0B0);
						} else 
							g.setColor(0xFF0000);
					} else {
						if (z == selected) {
							BombCanvas.directGraphics.setARGBColor(0x60F0F0F0);
							width = fonts[fontIndex].stringWidth(BombCanvas.texts[3] + (z + 1));
							g.fillRoundRect(centerX - (width >> 1) - 10,
									y, width + padding * 2 - 2, fontHeights[fontIndex], 8, 8);
							g.setColor(0xFFFFFF);
						} else if (record == 1) 
							g.setColor(0xFFFF00);
						else
							g.setColor(0x00FF00);
					}
					g.drawString (BombCanvas.texts[3] + (z + 1), centerX, y, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		
		// Help text shows a down arrow while more lines follow and an up arrow once it has
		// scrolled.
		if (menuType == menuHelp) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(highlightColor);
			if (selected < itemCount - 1) {  
				g.drawLine(7, bottomLimit + 4, 17, bottomLimit + 4);
				g.drawLine(7, bottomLimit + 4, 12, bottomLimit + 8);
				g.drawLine(17, bottomLimit + 4, 12, bottomLimit + 8);
			}
			if (selected > 0) { 
				g.drawLine(7, listMargin - 4, 17, listMargin - 4);
				g.drawLine(7, listMargin - 4, 12, listMargin - 8);
				g.drawLine(17, listMargin - 4, 12, listMargin - 8);
			}
		}
		drawing = false;
	}
	
}
