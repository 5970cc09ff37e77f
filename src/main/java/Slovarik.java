/*
 * MIDlet entry point that holds the shared state the other classes read: current dictionary index,
 * keypad layout, dictionary names, and the display, screen and controller instances. startApp
 * reads the saved index and layout from a two-byte config file and parses the comma-separated
 * Dictionaries property. It then builds the MenuScreen and the DictionaryController, which loads
 * the dictionary and starts scanning. destroyApp writes both settings back only when they changed,
 * and exitApp saves them, stops the controller and ends the MIDlet.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Slovarik extends MIDlet {
    public static byte layout = 0; // раскладка клавиатуры: 0 или 1
    public static byte dictionaryIndex=0;
    public static int dictionaryCount = 0;
    public static String[] dictionaryNames = new String[16];
    /**
     * settings[0] holds the dictionary index and settings[1] the layout as read at start;
     * destroyApp compares against them.
     */
    private static byte[] settings = new byte[2];
    private File configFile;
	private int configHandle;
    public static Display display;
    public static Slovarik instance;
    public static MenuScreen wordList;
    public static DictionaryController reader;

	static {
		// Runs once when the class loads and draws a splash text image straight to the screen
		// before any Displayable is shown.
		Image image = Image.createImage(104, 80);
		ExtendedImage extImage = new ExtendedImage(image);
		Graphics gImage = image.getGraphics();
		gImage.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		gImage.drawString("Slovarik v1.6", 50, 7, Graphics.TOP | Graphics.HCENTER);
		gImage.drawString("(c) Sample Author", 50, 59, Graphics.TOP | Graphics.HCENTER);
		gImage.drawString("author@app.example", 50, 70, Graphics.TOP | Graphics.HCENTER);
		extImage.blitToScreen(0, 0);
	}
    public Slovarik() {
        instance = this;
        display = Display.getDisplay(this);
    }
    public void startApp() {
        try {
            configFile = new File();
            configHandle = configFile.open("config");
            // A missing or unreadable config file ends the app at once.
            configFile.read(configHandle, settings, 0, 2);
        } catch (Exception ex) {
            exitApp();
            return;
        }

        dictionaryIndex = settings[0];
        layout = settings[1];

        // Counted again from 0 when a resume runs startApp once more.
        dictionaryCount = 0;
        String dictionaries = getAppProperty("Dictionaries");
        int len = dictionaries.length();
        int ptr=0;
        // At most 16 names are kept; an empty name, such as between two adjacent commas, stops
        // parsing.
        while (dictionaryCount < 16 && ptr < len) {
            int end = dictionaries.indexOf(',', ptr);
            if (end == -1) end = len;
            String name = dictionaries.substring(ptr, end).trim();
            if (name.length() < 1) break;
            dictionaryNames[dictionaryCount++] = name;
            ptr = end + 1;
        }
        wordList = new MenuScreen();
        // The controller loads the dictionary and starts its thread inside its constructor.
        reader = new DictionaryController(wordList);
        reader.setPriority(Thread.MIN_PRIORITY);
        display.setCurrent(wordList);
        // Linked after setCurrent; keys pressed before this are ignored by keyPressed.
        wordList.reader = reader;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
        try {
            if (dictionaryIndex != settings[0] || layout != settings[1]) {
                settings[0] = dictionaryIndex;
                settings[1] = layout;
                configFile.seek(configHandle, 0);
                configFile.write(configHandle, settings, 0, 2);
            }
            configFile.close(configHandle);
        } catch (Exception ex) {
        }
    }

    /**
     * Tells the user of a failed read without leaving the current screen.
     */
    public static void reportError() {
        AlertType.ERROR.playSound(display);
    }

    public static void exitApp() {
        instance.destroyApp(true);
        // Settings are saved before the controller closes its files.
        if (reader != null) reader.shutdown();
        instance.notifyDestroyed();
    }
}
