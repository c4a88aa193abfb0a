/*
 * Drives the editor window through its package-private job methods, through mouse events
 * dispatched straight to its view and through the table's setValueAt, then checks table rows,
 * gamepad fields and pixels painted from the view. Each test builds a fresh window with a
 * background already loaded, and writes its files under a JUnit temporary folder. Archives are
 * built by hand in the Unix ar layout, so the loader can be fed both valid and damaged bytes. Jobs
 * that may open a modal error dialog run on the event thread while the test thread polls for the
 * dialog, reads its message and disposes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's jobs, through the main window as main() builds it (not shown), driven by mouse
 * events dispatched to the view and by the table's own calls.
 */
public class GamePadEditorTest {

	/**
	 * Each test gets a new folder that JUnit deletes afterwards, so fixed names such as "bg.png"
	 * or "pad.gamepad" never clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	//
	// Helpers
	//

	/** A new main window with a 480x320 black "bg.png" loaded as its background. */
	GamePadEditor editor() throws Exception {
		// The one-element array lets the anonymous Runnable hand back the window it builds;
		// invokeAndWait returns only after run ends, so editor[0] is set when it is read.
		final GamePadEditor[] editor = new GamePadEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = new GamePadEditor();
			}
		});
		// The 480x320 size matches the canvas that draw() paints into, so the whole background is
		// covered.
		editor[0].loadGamePadImage(file("bg.png", png(480, 320, Color.BLACK)));
		return editor[0];
	}

	static byte[] png(int width, int height, Color color) throws IOException {
		// TYPE_INT_RGB has no alpha, so every pixel is opaque and the tests can compare against
		// values such as 0xFFFF0000 for red.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	File file(String name, byte[] data) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** An archive in the format documented in GamePad.load, from member names and data. */
	static byte[] archive(Object... members) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("!<arch>\n".getBytes());
		for (int i = 0; i < members.length; i += 2) {
			byte[] data = members[i + 1] instanceof String ? ((String) members[i + 1]).getBytes() : (byte[]) members[i + 1];
			// A 60-byte header: the name plus "/" padded to 16, time 0 in 12, owner and group in 6
			// each, mode in 8, the data's size in 10, then the two end characters "`\n".
			out.write(String.format("%-16s%-12d%-6s%-6s%-8s%-10d`\n", members[i] + "/", 0, "0", "0", "100644", data.length).getBytes());
			out.write(data);
			// Members start on even offsets, so an odd-length member gets one '\n' pad byte that
			// its size field does not count; 13 bytes of data take 14.
			if ((data.length & 1) == 1)
				out.write('\n');
		}
		return out.toByteArray();
	}

	/** The load error for an archive, or null when it loads. */
	String loadError(byte[] archive) throws Exception {
		try {
			// A fresh GamePad is used, not a window; only IOException is caught, so any other
			// exception fails the test.
			new GamePad().load(file("broken.gamepad", archive));
		} catch (IOException ex) {
			return ex.getMessage();
		}
		return null;
	}

	/** Every table row, as the table shows it. */
	static Vector<Object> rows(GamePadEditor editor) {
		Vector<Object> rows = new Vector<Object>();
		// Values come through JTable.getValueAt, so they are what the model gives per cell in the
		// table's column order; nested Vectors compare equal to Arrays.asList lists with the same
		// elements.
		for (int row = 0; row < editor.table.getRowCount(); row++) {
			Vector<Object> columns = new Vector<Object>();
			for (int column = 0; column < editor.table.getColumnCount(); column++)
				columns.add(editor.table.getValueAt(row, column));
			rows.add(columns);
		}
		return rows;
	}

	/** Adds a 40x40 button at (x, y) and lets the table follow. */
	static GamePad.Button addButton(GamePadEditor editor, int x, int y) {
		// The gamepad is changed directly, bypassing the window's changed(), so the table must be
		// told itself.
		editor.gamePad.addButton();
		GamePad.Button button = editor.gamePad.getButtons().lastElement();
		button.rect.setLocation(x, y);
		editor.tableModel.fireTableDataChanged();
		return button;
	}

	static void mouse(Component c, int id, int x, int y) {
		// dispatchEvent delivers the event on the calling thread at once, with the left button
		// held and a click count of 1.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void drag(Component c, int fromX, int fromY, int toX, int toY) {
		// A single drag event carries the whole offset, so the view sees one step from press to
		// release.
		mouse(c, MouseEvent.MOUSE_PRESSED, fromX, fromY);
		mouse(c, MouseEvent.MOUSE_DRAGGED, toX, toY);
		mouse(c, MouseEvent.MOUSE_RELEASED, toX, toY);
	}

	static BufferedImage draw(GamePadView view) {
		BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		// Painting the view straight into an ARGB image lets the pixels be read back with getRGB
		// without showing the window.
		view.paint(g);
		g.dispose();
		return image;
	}

	/**
	 * Runs the job on the event thread and closes the modal dialog it opens, which would block it.
	 * Gives the dialog's message, or null when the job ended without one.
	 */
	static String closeDialog(final Runnable job) throws Exception {
		final AtomicBoolean done = new AtomicBoolean(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					// Set in finally, so the polling loop also ends when the job throws.
					done.set(true);
				}
			}
		});
		String message = null;
		// Polls up to 400 times at 25 ms, about ten seconds; only the first dialog's message is
		// kept, and disposing it returns the job from its blocking showMessageDialog call.
		for (int i = 0; i < 400 && !done.get(); i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && message == null) {
					// The JOptionPane is read as the first component of the dialog's content pane.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					message = String.valueOf(pane.getMessage());
					w.dispose();
				}
			}
			Thread.sleep(25);
		}
		// Fails when the job neither finished nor was released within the polling time.
		assertTrue("job did not end", done.get());
		return message;
	}

	static String setKeys(final GamePadEditor editor, final String keys) throws Exception {
		return closeDialog(new Runnable() {
			public void run() {
				// Column 4 holds the default keys; a refused string opens an error dialog, whose
				// message closeDialog returns.
				editor.table.setValueAt(keys, 0, 4);
			}
		});
	}

	//
	// Selection, dragging and the "Default keys" column
	//

	@Test
	public void pressSelectsRowAndSelectedRowIsDrawn() throws Exception {
		GamePadEditor editor = editor();
		addButton(editor, 0, 0);
		addButton(editor, 100, 100);

		// The press at (110,110) lies only in the second button's rect, from (100,100) to
		// (139,139), so row 1 is selected.
		mouse(editor.view, MouseEvent.MOUSE_PRESSED, 110, 110);
		assertEquals(1, editor.table.getSelectedRow());

		final Vector<JComponent> repainted = new Vector<JComponent>();
		// The swapped RepaintManager records each component asking to repaint instead of painting;
		// setting null in finally restores the default for later tests.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repainted.add(c);
			}
		});
		try {
			editor.table.setRowSelectionInterval(0, 0);
		} finally {
			RepaintManager.setCurrentManager(null);
		}
		assertTrue("a table selection repaints the view", repainted.contains(editor.view));
		BufferedImage drawn = draw(editor.view);
		// The selected button at (0,0) is drawn in opaque red at its corner; the unselected one at
		// (100,100) is not.
		assertEquals(0xFFFF0000, drawn.getRGB(0, 0));
		assertNotEquals(0xFFFF0000, drawn.getRGB(100, 100));
	}

	@Test
	public void dragMovesOnBackgroundAndCornerResizesToAtLeast15() throws Exception {
		GamePadEditor editor = editor();
		addButton(editor, 0, 0);
		editor.table.setRowSelectionInterval(0, 0);

		// The press at (20,20) is inside the button; moving by (450,280) would put its right edge
		// at 489, so it stops at x 440, keeping 479,319 inside the 480x320 background.
		drag(editor.view, 20, 20, 470, 300);
		assertEquals("440,280,479,319", editor.table.getValueAt(0, 1));

		// A press at (475,315) is at the bottom-right corner, so the drag resizes; shrinking by
		// (175,115) would go below zero, so both sides stop at 15 pixels, 440 to 454.
		drag(editor.view, 475, 315, 300, 200);
		assertEquals("440,280,454,294", editor.table.getValueAt(0, 1));
	}

	@Test
	public void dragMovesButtonDownImage() throws Exception {
		GamePadEditor editor = editor();
		GamePad.Button button = addButton(editor, 100, 100);
		button.buttonDownImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		editor.table.setRowSelectionInterval(0, 0);

		// The press at (5,5) is outside the button at (100,100) but on its 20x20 down image at
		// offset 0,0, so the drag of (50,60) moves that offset, shown in column 3.
		drag(editor.view, 5, 5, 55, 65);
		assertEquals("50,60", editor.table.getValueAt(0, 3));
	}

	@Test
	public void defaultKeysAcceptsValidAndRefusesWithDialog() throws Exception {
		GamePadEditor editor = editor();
		GamePad.Button button = addButton(editor, 0, 0);

		// Empty strings and comma-separated names with underscores and digits pass with no dialog.
		assertNull(setKeys(editor, ""));
		assertEquals("", button.defaultKeys);
		assertNull(setKeys(editor, "A,B_2,C"));
		assertEquals("A,B_2,C", button.defaultKeys);

		assertEquals("Invalid string for default keys.", setKeys(editor, "A-B"));
		// 33 characters are refused before the key count is checked.
		assertEquals("Too many characters.", setKeys(editor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456"));
		assertEquals("Too many keys. Max 3.", setKeys(editor, "A,B,C,D"));
		// Refused strings leave the stored keys as they were.
		assertEquals("A,B_2,C", button.defaultKeys);
	}

	//
	// File menu, and the archive format under it
	//

	@Test
	public void importReadsEveryFieldFromArchive() throws Exception {
		GamePadEditor editor = editor();
		// A GP11 text with a trackpad line whose image and keys fields are empty, which the table
		// shows as "" and offset "0,0".
		String text = "Tag: GP11\nName: Pad\nUUID: 123e4567-e89b-12d3-a456-426614174000\nImage: back.png\n"
				+ "Button: 10,20,49,59 ; down.png,5,6 ; A,B\nTrackpad: 100,100,199,149 ;  ; \n";
		editor.importGamePad(file("pad.gamepad", archive("gamepad.txt", text, "back.png", png(480, 320, Color.RED), "down.png", png(21, 20, Color.GREEN))));

		assertEquals(Arrays.asList(
				Arrays.asList("Button", "10,20,49,59", "down.png", "5,6", "A,B"),
				Arrays.asList("Trackpad", "100,100,199,149", "", "0,0", "")), rows(editor));
		assertEquals("Pad", editor.gamePad.getName());
		assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), editor.gamePad.getUuid());
		assertEquals(0xFFFF0000, editor.gamePad.getBgImage().getRGB(0, 0));
		// The width of 21 tells the member's image apart from a default 20-pixel one.
		assertEquals(21, editor.gamePad.getButtons().get(0).buttonDownImage.getWidth());
	}

	@Test
	public void exportThenImportGivesSameGamePad() throws Exception {
		GamePadEditor editor = editor();
		editor.gamePad.setName("Pad");
		GamePad.Button button = addButton(editor, 10, 20);
		GamePad.ImageRef down = new GamePad.ImageRef();
		down.image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		editor.gamePad.getImageList().put("down.png", down);
		button.buttonDownImage = down.image;
		button.buttonDownImageName = "down.png";
		button.buttonDownImageOffset.setLocation(5, 6);
		button.defaultKeys = "A,B";

		File file = new File(folder.getRoot(), "pad.gamepad");
		editor.exportGamePad(file);
		// With only plain buttons the export writes GP10; after a trackpad is added it writes
		// GP11.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Tag: GP10\n"));
		GamePadEditor imported = editor();
		imported.importGamePad(file);
		assertEquals("Pad", imported.gamePad.getName());
		assertEquals(editor.gamePad.getUuid(), imported.gamePad.getUuid());
		assertEquals(rows(editor), rows(imported));

		addButton(editor, 100, 100).isTrackPad = true;
		editor.exportGamePad(file);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Tag: GP11\n"));
		imported.importGamePad(file);
		assertEquals(rows(editor), rows(imported));

		// An image name with a folder is written as its member's name alone.
		editor.gamePad.setBgImageName("images/bg.png");
		// The image entry moves under the folder name as well, so the button still finds it in the
		// list.
		editor.gamePad.getImageList().put("images/down.png", editor.gamePad.getImageList().remove("down.png"));
		button.buttonDownImageName = "images/down.png";
		editor.exportGamePad(file);
		imported.gamePad.load(file);
		assertEquals("down.png", imported.gamePad.getButtons().get(0).buttonDownImageName);
	}

	@Test
	public void loadGamePadImageIsDrawnAndReplacesTheFirst() throws Exception {
		GamePadEditor editor = editor();
		editor.loadGamePadImage(file("red.png", png(480, 320, Color.RED)));

		assertEquals(0xFFFF0000, draw(editor.view).getRGB(470, 310));
		// The first background, "bg.png", is gone from the list once "red.png" replaces it.
		assertEquals(Collections.singleton("red.png"), editor.gamePad.getImageList().keySet());
	}

	@Test
	public void newGamePadEmptiesTableWithNewUuid() throws Exception {
		GamePadEditor editor = editor();
		addButton(editor, 0, 0);
		UUID before = editor.gamePad.getUuid();

		editor.newGamePad();
		assertEquals(0, editor.table.getRowCount());
		// A new gamepad gets a new UUID as well as an empty button list.
		assertNotEquals(before, editor.gamePad.getUuid());
	}

	@Test
	public void loadRefusesBrokenArchives() throws Exception {
		byte[] valid = archive("gamepad.txt", "Tag: GP10\nImage: bg.png\n", "bg.png", png(480, 320, Color.RED));
		assertNull(loadError(valid));

		byte[] magic = valid.clone();
		// Corrupts the "!<arch>\n" magic at its start.
		magic[2] = 'x';
		assertEquals("Invalid gamepad file.", loadError(magic));
		byte[] endChars = valid.clone();
		// Eight magic bytes then 58 header bytes reach the backquote of the first member's end
		// characters.
		endChars[8 + 58] = ' ';
		assertEquals("Invalid gamepad format. Gamepad is corrupted?", loadError(endChars));
		assertEquals("Invalid tag. Expects GP10 or GP11.", loadError(archive("gamepad.txt", "Tag: GP12\n")));
		// The tag is not the first line, so the version cannot be found.
		assertEquals("Could not determine gamepad version.", loadError(archive("gamepad.txt", "Name: Pad\nTag: GP10\n")));
		// With no Image line the background name is empty, as the message shows.
		assertEquals("Failed to load background image '' referenced in gamepad.", loadError(archive("gamepad.txt", "Tag: GP10\n")));
		assertEquals("Invalid button line. Rect does not have 4 components.",
				loadError(archive("gamepad.txt", "Tag: GP10\nButton: 1,2,3 ;  ; \n")));

		final GamePadEditor editor = editor();
		// A row exists before the failed import, so the empty table afterwards shows that the
		// failure cleared the gamepad.
		addButton(editor, 0, 0);
		final File file = file("magic.gamepad", magic);
		assertEquals("Invalid gamepad file.", closeDialog(new Runnable() {
			public void run() {
				editor.importGamePad(file);
			}
		}));
		assertEquals(0, editor.table.getRowCount());
	}

	//
	// Buttons menu and the gamepad's name
	//

	@Test
	public void addButtonAndAddTrackpadAddRows() throws Exception {
		GamePadEditor editor = editor();
		editor.addButton(false);
		editor.addButton(true);

		assertEquals(2, editor.table.getRowCount());
		assertEquals("Button", editor.table.getValueAt(0, 0));
		assertEquals("Trackpad", editor.table.getValueAt(1, 0));
	}

	@Test
	public void removeButtonDropsRowAndUnusedDownImage() throws Exception {
		GamePadEditor editor = editor();
		File shared = file("shared.png", png(20, 20, Color.GREEN));
		for (int row = 0; row < 3; row++) {
			editor.addButton(false);
			editor.table.setRowSelectionInterval(row, row);
			// Rows 0 and 1 load the same file, so the second load finds the same name and hash and
			// shares the first image; row 2 gets its own.
			editor.loadButtonDownImage(row < 2 ? shared : file("own.png", png(20, 20, Color.BLUE)));
		}

		editor.table.setRowSelectionInterval(2, 2);
		editor.removeButton();
		assertEquals(2, editor.table.getRowCount());
		// "own.png" is dropped with its only button, while "shared.png" stays.
		assertEquals(new HashSet<String>(Arrays.asList("bg.png", "shared.png")), editor.gamePad.getImageList().keySet());

		editor.table.setRowSelectionInterval(0, 0);
		editor.removeButton();
		assertEquals(1, editor.table.getRowCount());
		// The remaining button still uses "shared.png", so it is kept.
		assertTrue(editor.gamePad.getImageList().containsKey("shared.png"));
	}

	@Test
	public void loadButtonDownImageIsExportedAndImported() throws Exception {
		GamePadEditor editor = editor();
		editor.addButton(false);
		editor.table.setRowSelectionInterval(0, 0);
		editor.loadButtonDownImage(file("down.png", png(21, 20, Color.GREEN)));

		assertEquals("down.png", editor.table.getValueAt(0, 2));
		assertEquals(21, editor.gamePad.getButtons().get(0).buttonDownImage.getWidth());
		File file = new File(folder.getRoot(), "pad.gamepad");
		editor.exportGamePad(file);
		GamePadEditor imported = editor();
		imported.importGamePad(file);
		assertEquals("down.png", imported.table.getValueAt(0, 2));
		// Pixel (20,19) exists only because the image is 21 pixels wide, so it checks that the
		// real image came back.
		assertEquals(0xFF00FF00, imported.gamePad.getButtons().get(0).buttonDownImage.getRGB(20, 19));

		// Names longer than the 16-byte member name field, two of them alike at the start.
		editor.loadGamePadImage(file("gamepad_background.png", png(480, 320, Color.RED)));
		editor.table.setRowSelectionInterval(0, 0);
		// These names, with the "/" ending, exceed the 16-byte field and share their first 15
		// characters; the colors checked below show each image came back to its own button.
		editor.loadButtonDownImage(file("button_pressed_a.png", png(21, 20, Color.GREEN)));
		editor.addButton(false);
		editor.table.setRowSelectionInterval(1, 1);
		editor.loadButtonDownImage(file("button_pressed_b.png", png(21, 20, Color.BLUE)));
		editor.exportGamePad(file);
		imported.gamePad.load(file);
		assertEquals(0xFFFF0000, imported.gamePad.getBgImage().getRGB(0, 0));
		assertEquals(0xFF00FF00, imported.gamePad.getButtons().get(0).buttonDownImage.getRGB(20, 19));
		assertEquals(0xFF0000FF, imported.gamePad.getButtons().get(1).buttonDownImage.getRGB(20, 19));
	}

	@Test
	public void nameIsTypedExportedAndShownAfterImport() throws Exception {
		GamePadEditor editor = editor();
		// replaceSelection inserts into the document, firing insertUpdate, which writes the name
		// to the gamepad as typing does.
		editor.nameField.replaceSelection("My pad");
		File file = new File(folder.getRoot(), "pad.gamepad");
		editor.exportGamePad(file);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Name: My pad\n"));

		editor.newGamePad();
		// newGamePad's refresh copies the cleared name back into the field.
		assertEquals("", editor.nameField.getText());
		editor.importGamePad(file);
		assertEquals("My pad", editor.nameField.getText());
	}

}
