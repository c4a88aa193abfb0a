/*
 * Presents the gamepad's button list as a five-column Swing table, one row per button, reading the
 * list afresh on every call so edits made elsewhere show once the table is notified. Only the
 * default-keys column can be edited, and setValueAt checks the text before storing it into the
 * button.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class GamePadTableModel extends AbstractTableModel {

	private GamePad gamePad;

	public GamePadTableModel(GamePad gp) {
		gamePad = gp;
	}
	
	public int getColumnCount() {
		return 5;
	}

	public int getRowCount() {
		return gamePad.getButtons().size();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == 4)
			return true;
		else
			return false;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		Vector<GamePad.Button> buttons = gamePad.getButtons();
		
		switch (columnIndex) {
		case 0:
			return buttons.get(rowIndex).isTrackPad ? "Trackpad" : "Button";
		case 1:
		{
			// Width and height become inclusive right and bottom coordinates, the same form the
			// gamepad file uses; a rect at x 10 with width 40 shows 49 as its right edge.
			Rectangle r = buttons.get(rowIndex).rect;
			String rectString = "";
			rectString += Integer.toString(r.x) + ",";
			rectString += Integer.toString(r.y) + ",";
			rectString += Integer.toString(r.x + r.width - 1) + ",";
			rectString += Integer.toString(r.y + r.height - 1);
			return rectString;
		}
		case 2:
			return buttons.get(rowIndex).buttonDownImageName;
		case 3:
		{
			Point p = buttons.get(rowIndex).buttonDownImageOffset;
			String offsetString = "";
			offsetString += Integer.toString(p.x) + ",";
			offsetString += Integer.toString(p.y);
			return offsetString;
		}
		case 4:
			return buttons.get(rowIndex).defaultKeys;
		default:
			return null;
		}
	}

	public void setValueAt(Object value, int row, int col) {
		if (col == 4) {
			String v = value.toString();
			// Input is rejected with a dialog and left unstored when it holds anything but
			// letters, digits, underscores and commas, exceeds 32 characters, or has more than two
			// commas, that is more than three keys; an empty string passes.
			if (!v.matches("^[A-Za-z0-9_,]*$")) {
				JOptionPane.showMessageDialog(null, "Invalid string for default keys.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (v.length() > 32) {
				JOptionPane.showMessageDialog(null, "Too many characters.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			int commaCount = 0;
			for (int i=0; i<v.length(); i++) {
				if (v.charAt(i) == ',')
					commaCount++;
			}
			
			if (commaCount > 2) {
				JOptionPane.showMessageDialog(null, "Too many keys. Max 3.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			gamePad.getButtons().get(row).defaultKeys = v;
		}
	    fireTableCellUpdated(row, col);
	}
	
	public String getColumnName(int column)
	{
		switch (column)
		{
		case 0:  return "Type";
		case 1:  return "Rectangle";
		case 2:  return "Button down image";
		case 3:  return "Offset";
		case 4:  return "Default keys";
		default: return "";
		}
	}
	
}
