/*
 * Canvas that shows the word list built by DictionaryController. It draws a header with the
 * dictionary title and one dot per typed digit, up to 100 rows of word plus preview, a busy icon
 * and a scroll indicator. Key presses go back to the controller as digits, query edits, dictionary
 * switches and article openings, while the arrow keys move the selection locally. Its run method,
 * on a thread started by the controller, repaints every 200 ms unless repaintRequested is set, and
 * addEntry clears that flag when a new entry may be on screen.
 */
import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Canvas implements Runnable {
	
	
	/**
	 * 16x12 pixel data written into iconImage by the constructor and drawn as the busy icon while
	 * showIcon is set.
	 */
	public static final byte[] iconArray = { 0, 0, 14, 0, 17, 0, 32, -128, 32,
			-128, 32, -128, 17, -128, 15, -64, 0, -32, 0, 112, 0, 48, 0, 0 };

	public boolean running = true;
	public boolean showIcon = false;
	public boolean repaintRequested = false;
	/**
	 * Null until Slovarik links it; keyPressed ignores keys until then.
	 */
	public DictionaryController reader = null;
	public ArticleCanvas articleView = null;
	private Image iconImage;

	private static Font headerFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font entryFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,Font.SIZE_SMALL);

	private String header;
	private int mode;
	private int entryCount;
	private int scrollOffset;
	private int selectedIndex;
	private int width;
	private int height;
	private int lineHeight;
	private int headerHeight;
	private int visibleRows;
	/**
	 * The header draws the first digitCount+1 chars: 3 digits show " ...", and ten digits show the
	 * whole string ending in "!".
	 */
	private final String blankText = " .........!";
	/**
	 * Parallel arrays of 100 rows; wordOffsets keeps each entry's dictionary position for
	 * ArticleCanvas.
	 */
	private String[] words = new String[100];
	private String[] translations = new String[100];
	private int[] wordOffsets = new int[100];

	public MenuScreen() {
		this.iconImage = Image.createImage(16, 12);
		this.lineHeight = entryFont.getHeight() + 1;
		this.headerHeight = headerFont.getHeight() + 2;
		this.width = getWidth();
		this.height = getHeight();
		// For example, height 80, headerHeight 15 and lineHeight 12 give (80-15+2)/12 = 5 rows.
		this.visibleRows = (this.height - this.headerHeight + 2)/ this.lineHeight;
		new ExtendedImage(this.iconImage).setPixels(iconArray, 0, 0, 16, 12);
		reset("", 0);
	}

	public void reset(String header, int mode) {
		selectedIndex = 0;
		scrollOffset = 0;
		entryCount = 0;
		this.header = header;
		this.mode = mode;
	}

	/**
	 * When the list is full, the last row becomes "..." and the false result stops the scan.
	 */
	public boolean addEntry(String key, String val, int offset) {
		if (entryCount >= 100) {
			words[entryCount - 1] = "...";
			translations[entryCount - 1] = "";
			return false;
		}
		words[entryCount] = key;
		translations[entryCount] = val;
		wordOffsets[entryCount] = offset;
		entryCount++;
		// Clears the flag only when the new entry lies within or just below the window, so the
		// polling thread repaints; entries further down cause no repaint.
		if (scrollOffset + visibleRows >= entryCount - 1) repaintRequested = false;
		return true;
	}

	protected void paint(Graphics g) {
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();

		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0x00FFFFFF);
		// Only the clipped band is cleared, so partial repaints leave the other rows untouched.
		g.fillRect(0, clipY, width, clipHeight);

		//Header
		if (clipY < headerHeight) {
			
			g.setColor(0);
			g.setFont(headerFont);
			g.drawString(header, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (reader != null) {
				g.drawString(blankText.substring(0, reader.digitCount + 1),
						width, -2, Graphics.TOP | Graphics.RIGHT);
			}
			g.drawLine(0, headerHeight - 2, width, headerHeight - 2);
		}

		int entry;
		if (clipY + clipHeight > headerHeight) {
			
			//Entries
			for (int i = 0; i < visibleRows; i++) {
				int y = headerHeight + lineHeight * i;
				if (clipY + clipHeight <= y) break;
				if (y + lineHeight > clipY) {
					entry = scrollOffset + i;
					if (entry >= entryCount) break;
					g.setColor(0);
					if (i == selectedIndex) {
						g.fillRect(0, y, width, lineHeight);
						g.setColor(0x00FFFFFF);
					}
					
					g.setFont(entryFont);
					g.drawString(words[entry], 0, y + 1,
							Graphics.TOP | Graphics.LEFT);

					int offset = entryFont.stringWidth(words[entry]);
					// The preview is drawn 4 pixels after the word, and only when the word leaves
					// room for it.
					if (offset + 5 < width) {
						g.setFont(normalFont);
						g.drawString(translations[entry], offset + 4, y + 1,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//Icon "Ожидание"
			if (showIcon) {
				// The clip is narrowed to the corner; the scroll indicator below sets its own
				// clip.
				g.setClip(width - 18, height - 14, 15, 14);
				g.drawImage(iconImage, width - 2, height + 1,Graphics.BOTTOM | Graphics.RIGHT);
			}
			//Индикатор позиции
			if (entryCount > visibleRows) {
				int scrollY = headerHeight;
				int scrollHeight = height - headerHeight;
				g.setClip(width - 3, scrollY, 3, scrollHeight);
				g.setColor(0x00FFFFFF);
				g.fillRect(width - 3, scrollY, 3, scrollHeight);
				g.setColor(0);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawRect(width - 2, scrollY, 1, scrollHeight);

				g.setStrokeStyle(Graphics.SOLID);
				// The 5-pixel thumb moves over scrollHeight-6 pixels: with 50 entries and absolute
				// index 49 it sits at scrollHeight-6, the bottom. entryCount > visibleRows keeps
				// the divisor positive when visibleRows is at least 1.
				g.drawRect(width - 2, scrollY + ((scrollOffset + selectedIndex)
						* (scrollHeight - 6) / (entryCount - 1)), 1, 5);
			}
		}
	}

	protected void repaintHeader() {
		repaint(0, 0, 101, 13);
	}

	protected void requestRepaint() {
		repaintRequested = true;
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyPressed(int keyCode) {
		if (reader == null)
			return;
		switch (keyCode) {
		//удалить последнюю цифру
		case -1:
			if (reader.digitCount > 0) {
				reader.digitCount--;
			}
			reader.signalRedraw();
			break;
		//выход при пустом запросе, иначе очистка запроса
		case -12:
			if (reader.digitCount == 0) {
				Slovarik.exitApp();
			}
			reader.digitCount = 0;
			reader.signalRedraw();
			break;
		//Вверх
		case -59:	
			if (scrollOffset + selectedIndex <= 0)
				return;
			// The selection stays on the second row while earlier entries exist, so one row above
			// it stays visible; the two repainted rows are the old and the new selection.
			if (selectedIndex > 1 || scrollOffset == 0) {
				selectedIndex--;
				repaint(0, headerHeight + selectedIndex * lineHeight, width,lineHeight * 2);
			} else {
				scrollOffset--;
				requestRepaint();
			}
			break;
		//Вниз
		case -60:
			if (scrollOffset + selectedIndex + 1 >= entryCount)
				return;
			// Scrolling down starts once the selection reaches the second-to-last row.
			if (selectedIndex < (visibleRows - 2)) {
				selectedIndex++;
				repaint(0, headerHeight + (selectedIndex - 1) * lineHeight,
						width, lineHeight * 2);
			} else {
				scrollOffset++;
				requestRepaint();
			}
			break;
		//Влево
		case -61:
			reader.digitCount = 0;
			reader.signalRedraw();
			break;
		//Вправо ОК
		case -62:
		case -11:
			// Row 99 is refused; when the list is full it holds the "..." marker from addEntry.
			int offset = scrollOffset + selectedIndex;
			if (entryCount <= 0 || offset >= 99)
				return;
			// Stops the scan before the query is cleared and the article opens.
			reader.cancelRequested = true;
			Thread.yield(); // wait for task exit
			reader.digitCount = 0;
			if (articleView == null)
				articleView = new ArticleCanvas();
			articleView.open(words[offset].toCharArray(), wordOffsets[offset]);
			break;
		//смена словаря
		case -5:
		//*
        case KEY_STAR:
			reader.digitCount = 0;
			// More than three dictionaries get a chooser screen; otherwise the key cycles to the
			// next dictionary and wraps to 0.
			if (Slovarik.dictionaryCount > 3) 
				            Slovarik.display.setCurrent(new WordListScreen());
			else {
				int next = Slovarik.dictionaryIndex + 1;
				reader.selectDictionary(next < Slovarik.dictionaryCount ? next : 0);
			}
			break;
		//открыть статью
		case -4:
			offset = scrollOffset + selectedIndex;
			if (entryCount <= 0 || offset >= 99)
				return;
			reader.cancelRequested = true;
			Thread.yield(); // wait for task exit
			reader.digitCount = 0;
			if (articleView == null)
				articleView = new ArticleCanvas();
			articleView.open(words[offset].toCharArray(), wordOffsets[offset]);
			break;

		//Pgup
		case -13:
			scrollOffset -= visibleRows;
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			requestRepaint();
			break;
		//pgdn
		case -14: 
			scrollOffset += visibleRows;
			// A page step that would move the selection past the last entry is undone.
			if (scrollOffset + selectedIndex + 1 >= entryCount) { 			
				scrollOffset -= visibleRows;
			}
			requestRepaint();
			break;
		//#    	
    	case KEY_POUND:
            Slovarik.display.setCurrent(new LayoutHelpForm());
            break;
        default:
        	//в режиме 3 клавиши 0 и 1 переназначаются
        	if (mode == 3) {
	            // mode is the display mode from the dictionary header, passed in through reset.
	            if (keyCode == KEY_NUM0) keyCode = KEY_NUM9;
	            if (keyCode == KEY_NUM1) keyCode = KEY_NUM2;            
	        }
        	// Only keys 2 to 9 reach the controller, which stores them as 0 to 7.
        	if (keyCode >= KEY_NUM2 && keyCode <= KEY_NUM9) {
        		reader.addDigit(keyCode);
            }
    	}
	}

	public void run() {
		// Polls every 200 ms until shutdown clears running.
		while (running) {
			if (repaintRequested == false)
				requestRepaint();
			try {
				Thread.sleep(200);
			} catch (Exception ex) {
			}
		}
	}
}
