import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The editor's jobs, through the main window as main() builds it (not shown), driven by mouse
 * events dispatched to the view and by the table's own calls.
 */
public class GamePadEditorTest {

	//
	// Helpers
	//

	/** A new main window over a 480x320 black background. */
	static GamePadEditor editor() throws Exception {
		final GamePadEditor[] editor = new GamePadEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = new GamePadEditor();
			}
		});
		editor[0].gamePad.setBgImage(new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB));
		return editor[0];
	}

	/** Adds a 40x40 button at (x, y) and lets the table follow. */
	static GamePad.Button addButton(GamePadEditor editor, int x, int y) {
		editor.gamePad.addButton();
		GamePad.Button button = editor.gamePad.getButtons().lastElement();
		button.rect.setLocation(x, y);
		editor.tableModel.fireTableDataChanged();
		return button;
	}

	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void drag(Component c, int fromX, int fromY, int toX, int toY) {
		mouse(c, MouseEvent.MOUSE_PRESSED, fromX, fromY);
		mouse(c, MouseEvent.MOUSE_DRAGGED, toX, toY);
		mouse(c, MouseEvent.MOUSE_RELEASED, toX, toY);
	}

	static BufferedImage draw(GamePadView view) {
		BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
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
					done.set(true);
				}
			}
		});
		String message = null;
		for (int i = 0; i < 400 && !done.get(); i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && message == null) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					message = String.valueOf(pane.getMessage());
					w.dispose();
				}
			}
			Thread.sleep(25);
		}
		assertTrue("job did not end", done.get());
		return message;
	}

	static String setKeys(final GamePadEditor editor, final String keys) throws Exception {
		return closeDialog(new Runnable() {
			public void run() {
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

		mouse(editor.view, MouseEvent.MOUSE_PRESSED, 110, 110);
		assertEquals(1, editor.table.getSelectedRow());

		final Vector<JComponent> repainted = new Vector<JComponent>();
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
		assertEquals(0xFFFF0000, drawn.getRGB(0, 0));
		assertNotEquals(0xFFFF0000, drawn.getRGB(100, 100));
	}

	@Test
	public void dragMovesOnBackgroundAndCornerResizesToAtLeast15() throws Exception {
		GamePadEditor editor = editor();
		addButton(editor, 0, 0);
		editor.table.setRowSelectionInterval(0, 0);

		drag(editor.view, 20, 20, 470, 300);
		assertEquals("440,280,479,319", editor.table.getValueAt(0, 1));

		drag(editor.view, 475, 315, 300, 200);
		assertEquals("440,280,454,294", editor.table.getValueAt(0, 1));
	}

	@Test
	public void dragMovesButtonDownImage() throws Exception {
		GamePadEditor editor = editor();
		GamePad.Button button = addButton(editor, 100, 100);
		button.buttonDownImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		editor.table.setRowSelectionInterval(0, 0);

		drag(editor.view, 5, 5, 55, 65);
		assertEquals("50,60", editor.table.getValueAt(0, 3));
	}

	@Test
	public void defaultKeysAcceptsValidAndRefusesWithDialog() throws Exception {
		GamePadEditor editor = editor();
		GamePad.Button button = addButton(editor, 0, 0);

		assertNull(setKeys(editor, ""));
		assertEquals("", button.defaultKeys);
		assertNull(setKeys(editor, "A,B_2,C"));
		assertEquals("A,B_2,C", button.defaultKeys);

		assertEquals("Invalid string for default keys.", setKeys(editor, "A-B"));
		assertEquals("Too many characters.", setKeys(editor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456"));
		assertEquals("Too many keys. Max 3.", setKeys(editor, "A,B,C,D"));
		assertEquals("A,B_2,C", button.defaultKeys);
	}

}
