/*
 * Drives the dictionary MIDlet end to end under MicroEmulator's headless runner. Each test starts
 * it from the built manifest or a written JAD, optionally with a two-byte config file, presses
 * keys through the emulator's display access, and reads back what the current canvas paints. Every
 * interaction goes through onEvents, which queues work on the display's serial event queue and
 * blocks until it has run, so each read sees the effect of earlier events. After each key, idle
 * polls until the reader thread is waiting with no redraw pending, so the list is complete before
 * any assertion reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with the Siemens device stand-in, in a copy of
 * the sample dictionaries (target/data, the working directory), and presses keys on the current
 * screen from the event thread, as the phone does.
 */
public class SlovarikTest {
	/**
	 * Relative to the working directory, so the MIDlet takes its properties from the manifest of
	 * the built classes rather than from a test JAD.
	 */
	private static final String MANIFEST = "../classes/META-INF/MANIFEST.MF";
	/**
	 * The header string that starts every word list for each direction; each painted list is
	 * compared starting with it.
	 */
	private static final String EN = "\ue405 EN-RU";
	private static final String RU = "\ue405 RU-EN";
	/** The list for the keys 2 2 8: the words of three letters, then the longer one. */
	private static final String KEYS_228 =
			EN + "| ...|>act|>действие, акт, пос|bat|летучая мышь; бита|cat|кошка, кот|catalogue|каталог, пер";
	/**
	 * Static across the tests of one JVM: the first start needs no reset, and later starts must
	 * undo the static state the previous run left in Slovarik.
	 */
	private static boolean started;

	@Before
	public void powerOn() throws Exception {
		// Without a config file the MIDlet starts from its defaults, unless start writes new
		// config bytes.
		Files.deleteIfExists(Paths.get("config"));
	}

	@After
	public void stop() {
		// Stops the reader thread that the test's start left running.
		Slovarik.reader.shutdown();
	}

	/** Starts the MIDlet, with these config bytes, dictionary index and layout, if given. */
	private static void start(String jad, int... config) throws Exception {
		// Only the first two values are written, one byte each; start(MANIFEST, 1, 0) writes {1,
		// 0}, which the tests pair with the RU-EN list coming up first.
		if (config.length > 0) Files.write(Paths.get("config"), new byte[] {(byte) config[0], (byte) config[1]});
		if (started) { // each start on the phone is in a new VM
			// These are the values a fresh class load would give dictionaryIndex, layout and
			// settings.
			Slovarik.dictionaryIndex = Slovarik.layout = 0;
			set(Slovarik.class, null, "settings", new byte[2]);
		}
		started = true;
		// The system class loader loads the MIDlet, so the Slovarik statics this class reads
		// belong to the running MIDlet.
		Headless.main(new String[] {"--device", "device/siemens.xml", "--appclassloader", "system",
				"Slovarik", "--propertiesjad", jad});
		// Returns only after the first list is drawn, so a test can read the screen right away.
		idle();
	}

	private static String jad(String dictionaries) throws Exception {
		// For example, jad("en, ru, en, ru") writes "Dictionaries: en, ru, en, ru" and returns the
		// file name for start.
		Files.write(Paths.get("test.jad"), ("Dictionaries: " + dictionaries + "\n").getBytes());
		return "test.jad";
	}

	/** Waits until the reader has listed all matches. */
	private static void idle() throws Exception {
		// Drains the events already queued, so key presses sent before this call are handled
		// before polling starts.
		onEvents(() -> { });
		// Stops after 500 sleeps of 10 ms, about five seconds, without failing; any wait past that
		// shows up as a wrong screen in the next assertion.
		for (int i = 0; i < 500 && (Slovarik.reader.redrawPending
				|| Slovarik.reader.getState() != Thread.State.WAITING); i++) {
			Thread.sleep(10);
		}
	}

	private static void onEvents(Runnable job) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the job on the event thread after the events that are already queued.
		Slovarik.display.callSerially(() -> {
			try {
				job.run();
			} finally {
				// Counting down in finally releases the waiting test even if the job throws.
				done.countDown();
			}
		});
		// Fails the test if the job has not run within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static Displayable current() throws Exception {
		// Draining the queue first makes getCurrent reflect screen changes caused by events
		// already sent.
		onEvents(() -> { });
		return Slovarik.display.getCurrent();
	}

	private static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			// Waiting after each key makes the next key act on the list the previous key produced.
			idle();
		}
	}

	private static void command(String label) throws Exception {
		Displayable screen = current();
		// getCommands is reached through reflection and made accessible, to list the commands
		// added to the screen.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				// Calls the screen's own listener on the event thread, so the screen itself must
				// be the CommandListener or this cast fails.
				onEvents(() -> ((CommandListener) screen).commandAction((Command) c, screen));
				idle();
				return;
			}
		}
		// A missing label fails the test and names the label.
		throw new AssertionError("no command " + label);
	}

	/** The strings the current canvas paints, joined by '|'; highlighted ones start with '>'. */
	private static String screen() throws Exception {
		// Only a Canvas can be read this way; a Form or a List on screen makes this cast fail.
		Canvas canvas = (Canvas) current();
		java.util.List<String> drawn = new ArrayList<>();
		onEvents(() -> {
			Graphics g = new Graphics() {
				int color;
				// A string drawn while the color is white gets the '>' mark, which is how
				// highlighted rows show in the assertions; strings in any other color stay plain.
				public void drawString(String s, int x, int y, int anchor) { drawn.add(color == 0xFFFFFF ? ">" + s : s); }
				public void setColor(int rgb) { color = rgb; }
				// The clip reported is always 0 to 1000 in y, because setClip below ignores its
				// arguments.
				public int getClipY() { return 0; }
				public int getClipHeight() { return 1000; }
				public void setFont(Font font) { }
				public void setClip(int x, int y, int width, int height) { }
				public void fillRect(int x, int y, int width, int height) { }
				public void drawLine(int x1, int y1, int x2, int y2) { }
				public void drawRect(int x, int y, int width, int height) { }
				public void drawImage(Image img, int x, int y, int anchor) { }
			};
			// A MenuScreen is painted as it is; any other canvas is cast to ArticleCanvas, and its
			// needsRepaint is forced true before paint.
			if (canvas instanceof MenuScreen) {
				((MenuScreen) canvas).paint(g);
			} else {
				set(ArticleCanvas.class, canvas, "needsRepaint", true);
				((ArticleCanvas) canvas).paint(g);
			}
		});
		// For example, three digits give the header, " ...", then each word and its translation,
		// as in KEYS_228.
		return String.join("|", drawn);
	}

	/**
	 * A null target sets a static field, as start does for settings; reflection failures become
	 * assertion errors, so callers need not declare them.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	@Test
	public void startListsTheSelectedDictionaryFromItsFirstWord() throws Exception {
		start(MANIFEST);
		// A fresh start shows an empty query as a blank after the header, with the first entry
		// highlighted.
		assertTrue(screen().startsWith(EN + "| |>act|>действие, акт, пос|bat|летучая мышь; бита|car|"));
		start(MANIFEST, 1, 0);
		assertTrue(screen().startsWith(RU + "| |>дом|>house, home|дым|smoke|"));
	}

	@Test
	public void digitsListTheWordsOfExactlyTheirLengthThenTheLongerOnes() throws Exception {
		start(MANIFEST);
		press('2', '2', '8');
		assertEquals(KEYS_228, screen());
		// A fourth digit that matches no word leaves only the four dots.
		press('9');
		assertEquals(EN + "| ....", screen());
	}

	@Test
	public void keysDropTheLastDigitOrClearTheQuery() throws Exception {
		start(MANIFEST);
		press('3', '6', '4', '9');
		assertEquals(EN + "| ....", screen());
		press(-1);
		// -1 dropped the fourth digit, so the 3 6 4 matches come back under three dots.
		assertEquals(EN + "| ...|>dog|>собака, пёс|fog|туман, мгла", screen());
		press(-61);
		assertTrue(screen().startsWith(EN + "| |>act|"));
		// A digit followed by -12 also returns to the full list, on the same word list screen.
		press('3', -12);
		assertTrue(screen().startsWith(EN + "| |>act|"));
		assertSame(Slovarik.wordList, current());
	}

	@Test
	public void arrowsAndPageKeysMoveTheHighlightThatOpens() throws Exception {
		start(MANIFEST);
		// Eleven presses of -60 leave the highlight on "she", and the list no longer starts at
		// "act".
		press(-60, -60, -60, -60, -60, -60, -60, -60, -60, -60, -60);
		assertTrue(screen().startsWith(EN + "| |bat|"));
		assertTrue(screen().contains("|>she|>она|"));
		press(-59, -13);
		assertTrue(screen().startsWith(EN + "| |act|"));
		assertTrue(screen().contains("|>hello|"));
		press(-59, -59, -59, -59, -59, -59, -59, -59, -14);
		assertEquals(EN + "| |sun|солнце|>thing|>вещь, предмет|this|этот, эта, это", screen());
		press(-4);
		assertTrue(screen().startsWith("thing|"));
	}

	@Test
	public void anArticleShowsTheWordThenItsMeaningAndTranslation() throws Exception {
		start(MANIFEST);
		// Digits 2 2 7 and then -62 open "car": the word first, then its transcription and
		// translation.
		press('2', '2', '7', -62);
		assertEquals("car|[kɑː] автомобиль, машина", screen());
		press(-61, -60, -11);
		assertEquals("cart|[kɑːt] тележка, повозка", screen());
		press(-12, -4);
		assertTrue(current() instanceof ArticleCanvas);
		press('3');
		assertSame(Slovarik.wordList, current());
		assertEquals(EN + "| .|>dog|>собака, пёс|fog|туман, мгла", screen());
	}

	@Test
	public void pagesGoForthAndBack() throws Exception {
		start(MANIFEST);
		// The digits 2 2 8 2 narrow the list to catalogue, whose article runs past one page.
		press('2', '2', '8', '2', -4);
		String first = screen();
		assertTrue(first.startsWith("catalogue|[ˈkætəlɔg] каталог, перечень;|"));
		press(-59);
		assertEquals(first, screen());
		// The next page starts with the last line painted on the first page, so that line shows on
		// both.
		String lastLine = first.substring(first.lastIndexOf('|') + 1);
		press(-60);
		assertTrue(screen().startsWith(lastLine + "|"));
		assertTrue(screen().endsWith("точной, краткой и понятной."));
		press(-13);
		assertEquals(first, screen());
	}

	@Test
	public void starAndSelectLoadTheNextDictionaryWrappingToTheFirst() throws Exception {
		start(MANIFEST);
		press('2', '*');
		assertTrue(screen().startsWith(RU + "| |>дом|"));
		press(-5);
		assertTrue(screen().startsWith(EN + "| |>act|"));
		// The resume creates a new reader; the old one is shut down here because stop only shuts
		// down the one Slovarik.reader holds.
		DictionaryController paused = Slovarik.reader;
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp(); // the resume lists the two dictionaries once
		paused.shutdown();
		idle();
		press('*');
		assertTrue(screen().startsWith(RU + "| |>дом|"));
	}

	@Test
	public void withMoreThanThreeDictionariesAListChoosesOne() throws Exception {
		// With four dictionaries, '*' shows a chooser list instead of switching straight away.
		start(jad("en, ru, en, ru"));
		press('*');
		WordListScreen chooser = (WordListScreen) current();
		onEvents(() -> {
			// Selecting index 1 and firing SELECT_COMMAND on the event thread picks the second
			// entry, RU-EN.
			chooser.setSelectedIndex(1, true);
			chooser.commandAction(List.SELECT_COMMAND, chooser);
		});
		idle();
		assertTrue(screen().startsWith(RU + "| |>дом|"));
		press('*');
		command("Cancel");
		assertTrue(screen().startsWith(RU + "| |>дом|"));
	}

	@Test
	public void theLayoutFormTogglesTheLayoutThatPicksTheIndex() throws Exception {
		start(MANIFEST, 1, 0);
		// In the starting layout 3 5 5 finds дом; after Change the same word needs 3 6 6.
		press('3', '5', '5');
		assertEquals(RU + "| ...|>дом|>house, home", screen());
		press('#');
		Form form = (Form) current();
		assertTrue(((StringItem) form.get(0)).getText().contains("абвг   дежз"));
		command("Change");
		assertTrue(((StringItem) form.get(0)).getText().contains("абц   дефэ"));
		command("OK");
		press('3', '6', '6');
		assertEquals(RU + "| ...|>дом|>house, home", screen());
	}

	@Test
	public void exitKeepsTheDictionaryAndLayoutForTheNextStart() throws Exception {
		start(MANIFEST);
		press('*', '#');
		command("Change");
		command("OK");
		// Sent without idle, because after exit the reader stops and never reaches the waiting
		// state that idle polls for.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-12);
		Slovarik.reader.join(5000);
		assertFalse(Slovarik.reader.isAlive());
		assertFalse(Slovarik.wordList.running);
		// Exit wrote the dictionary chosen with '*' and the changed layout as {1, 1}.
		assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(Paths.get("config")));
		start(MANIFEST);
		press('3', '6', '6');
		assertEquals(RU + "| ...|>дом|>house, home", screen());
	}

	@Test
	public void inDisplayMode3Keys0And1Are9And2() throws Exception {
		// Copies the English dictionary under a new name and sets byte 6 of its index to 3; with
		// that index, keys 1 1 8 must give the same list as 2 2 8, and 0 the same as 9.
		Files.copy(Paths.get("en.dic"), Paths.get("m3.dic"), StandardCopyOption.REPLACE_EXISTING);
		byte[] index = Files.readAllBytes(Paths.get("en.idx"));
		index[6] = 3;
		Files.write(Paths.get("m3.idx"), index);
		start(jad("m3"));
		press('1', '1', '8');
		assertEquals(KEYS_228, screen());
		press('0');
		assertEquals(EN + "| ....", screen());
	}

	@Test
	public void anEmptyListOpensNothingAndAnEleventhDigitIsIgnored() throws Exception {
		start(MANIFEST);
		// 9 matches nothing, so -4 stays on the word list.
		press('9', -4);
		assertSame(Slovarik.wordList, current());
		press(-61, '2', '2', '8', '2', '5', '6', '4', '8', '3');
		assertTrue(screen().contains("|>catalogue|"));
		press('2', '7');
		// After ten digits, two more show the query as nine dots and '!'; -1 then lists catalogue
		// again.
		assertEquals(EN + "| .........!", screen());
		press(-1);
		assertTrue(screen().contains("|>catalogue|"));
	}
}
