import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window: the gamepad view above the table of its buttons, all over one gamepad.
 */
public class GamePadEditor extends JFrame {

	GamePad				gamePad;
	GamePadTableModel	tableModel;
	JTable				table;
	GamePadView			view;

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

		getContentPane().add(view, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		pack();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new GamePadEditor().setVisible(true);
			}
		});
	}

}
