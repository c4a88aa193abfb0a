import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window: the gamepad's name and view above the table of its buttons, all over one gamepad,
 * with a menu bar for the file and button jobs.
 */
public class GamePadEditor extends JFrame {

	/**
	 * Package-private, so the tests read and drive these fields directly. The table model, the
	 * table and the view all work on this one gamepad object, and this class never replaces it: it
	 * is cleared or loaded in place.
	 */
	GamePad				gamePad;
	GamePadTableModel	tableModel;
	JTable				table;
	GamePadView			view;
	JTextField			nameField = new JTextField();
	/**
	 * One chooser serves every dialog, so each dialog opens in the folder the last one was left
	 * in.
	 */
	JFileChooser		chooser = new JFileChooser();

	public GamePadEditor() {
		super("Gamepad editor");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		gamePad = new GamePad();
		tableModel = new GamePadTableModel(gamePad);
		table = new JTable(tableModel);
		view = new GamePadView(gamePad, table, tableModel);
		// The size of the quick-start placeholder and of the background it asks for.
		view.setPreferredSize(new Dimension(480, 320));

		// The view draws the selected row's button, so it is repainted on each selection change.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				view.repaint();
			}
		});

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new AbstractAction("New gamepad") {
			public void actionPerformed(ActionEvent e) {
				newGamePad();
			}
		});
		fileMenu.add(new AbstractAction("Import gamepad...") {
			public void actionPerformed(ActionEvent e) {
				if (chooser.showOpenDialog(GamePadEditor.this) == JFileChooser.APPROVE_OPTION)
					importGamePad(chooser.getSelectedFile());
			}
		});
		fileMenu.add(new AbstractAction("Export gamepad...") {
			public void actionPerformed(ActionEvent e) {
				if (chooser.showSaveDialog(GamePadEditor.this) == JFileChooser.APPROVE_OPTION)
					exportGamePad(chooser.getSelectedFile());
			}
		});
		fileMenu.add(new AbstractAction("Load gamepad image...") {
			public void actionPerformed(ActionEvent e) {
				if (chooser.showOpenDialog(GamePadEditor.this) == JFileChooser.APPROVE_OPTION)
					loadGamePadImage(chooser.getSelectedFile());
			}
		});
		JMenu buttonsMenu = new JMenu("Buttons");
		buttonsMenu.add(new AbstractAction("Add button") {
			public void actionPerformed(ActionEvent e) {
				addButton(false);
			}
		});
		buttonsMenu.add(new AbstractAction("Add trackpad") {
			public void actionPerformed(ActionEvent e) {
				addButton(true);
			}
		});
		buttonsMenu.add(new AbstractAction("Remove button") {
			public void actionPerformed(ActionEvent e) {
				removeButton();
			}
		});
		buttonsMenu.add(new AbstractAction("Load button down image...") {
			public void actionPerformed(ActionEvent e) {
				// Asks for a file only while a row is selected; loadButtonDownImage checks the row
				// again.
				if (table.getSelectedRow() >= 0 && chooser.showOpenDialog(GamePadEditor.this) == JFileChooser.APPROVE_OPTION)
					loadButtonDownImage(chooser.getSelectedFile());
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(buttonsMenu);
		setJMenuBar(menuBar);

		// Each edit of the name is written back to the gamepad.
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				gamePad.setName(nameField.getText());
			}
			public void removeUpdate(DocumentEvent e) {
				gamePad.setName(nameField.getText());
			}
			// Fired for attribute changes only, which leave the text, and so the name, as it was.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		JPanel namePanel = new JPanel(new BorderLayout());
		namePanel.add(new JLabel("Name: "), BorderLayout.WEST);
		namePanel.add(nameField, BorderLayout.CENTER);
		JPanel top = new JPanel(new BorderLayout());
		top.add(namePanel, BorderLayout.NORTH);
		top.add(view, BorderLayout.CENTER);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		pack();
	}

	void newGamePad() {
		gamePad.clear();
		// changed(null) shows the cleared gamepad in the table and its name in the field.
		changed(null);
	}

	void importGamePad(File file) {
		Exception error = null;
		try {
			gamePad.load(file);
		} catch (Exception ex) {
			error = ex;
		}
		// A failed load has cleared the gamepad too, so the table follows either way.
		changed(error);
	}

	void exportGamePad(File file) {
		Exception error = null;
		try {
			gamePad.save(file);
		} catch (Exception ex) {
			error = ex;
		}
		// A failed save still goes through changed, which shows the error.
		changed(error);
	}

	void loadGamePadImage(File file) {
		Exception error = null;
		try {
			// addImage runs first: when it throws, the background name and image stay as they
			// were.
			BufferedImage image = addImage(file);
			// The image's key in the list, the file's name alone.
			gamePad.setBgImageName(file.getName());
			gamePad.setBgImage(image);
			// Drops a replaced background.
			gamePad.cleanUnusedImages();
		} catch (Exception ex) {
			error = ex;
		}
		changed(error);
	}

	void addButton(boolean trackPad) {
		gamePad.addButton();
		// addButton appends, so the new button is the last row.
		gamePad.getButtons().lastElement().isTrackPad = trackPad;
		changed(null);
	}

	void removeButton() {
		// The table has no sorter, so the selected row is the button's index in getButtons.
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		// Removed first, so cleanUnusedImages no longer counts this button's down image as in use.
		gamePad.getButtons().remove(row);
		// Drops its down image unless another button still uses it.
		gamePad.cleanUnusedImages();
		changed(null);
	}

	void loadButtonDownImage(File file) {
		int row = table.getSelectedRow();
		if (row < 0)
			return;
		Exception error = null;
		try {
			GamePad.Button button = gamePad.getButtons().get(row);
			// If addImage throws, neither the image nor its name changes.
			button.buttonDownImage = addImage(file);
			button.buttonDownImageName = file.getName();
			// Drops a replaced down image that no other button uses.
			gamePad.cleanUnusedImages();
		} catch (Exception ex) {
			error = ex;
		}
		// changed fires fireTableDataChanged, which clears the table's selection.
		changed(error);
		// The button stays selected, so the view goes on drawing its new image.
		table.setRowSelectionInterval(row, row);
	}

	//
	// Read a PNG into the gamepad's image list under the file's name alone, hashed as load does
	//
	private BufferedImage addImage(File file) throws IOException, NoSuchAlgorithmException {
		// The hash is taken over the bytes as read, and the image is decoded from those same
		// bytes.
		byte[] data = Files.readAllBytes(file.toPath());
		byte[] hash = MessageDigest.getInstance("MD5").digest(data);
		// The same file again gives the image already there, so the buttons using it share one
		// object, as after a load, and cleanUnusedImages keeps it while any of them uses it.
		GamePad.ImageRef entry = gamePad.getImageList().get(file.getName());
		// A file of the same name with other content makes a new entry, which replaces the old one
		// under that name.
		if (entry != null && Arrays.equals(entry.hash, hash))
			return entry.image;
		entry = new GamePad.ImageRef();
		entry.image = ImageIO.read(new ByteArrayInputStream(data));
		// ImageIO gives null for data it has no reader for.
		if (entry.image == null)
			throw new IOException("Failed to read image '" + file.getName() + "'.");
		entry.hash = hash;
		gamePad.getImageList().put(file.getName(), entry);
		return entry.image;
	}

	//
	// Let the table and the view follow a change, then show its error, if any
	//
	private void changed(Exception error) {
		tableModel.fireTableDataChanged();
		// setText replaces the text by a remove and then an insert. The listener may therefore set
		// the gamepad's name to "" and then back to this same name.
		nameField.setText(gamePad.getName());
		view.repaint();
		if (error != null)
			JOptionPane.showMessageDialog(this, error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void main(String[] args) {
		// The window is built and shown on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new GamePadEditor().setVisible(true);
			}
		});
	}

}
