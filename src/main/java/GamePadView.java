/*
 * Draws the gamepad's background with its button regions over it, and lets the mouse move or
 * resize the button selected in the table, or move that button's pressed-state image. The table's
 * selected row is the shared selection: a press either starts a drag on that row's button or
 * selects another row. Dragging edits the button's rectangle or offset in place, clamped to the
 * background, and then tells the table model the row changed. mousePressed must run first, since
 * it sets the drag mode and grab offset that mouseDragged uses; mouseReleased ends the drag.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;

public class GamePadView extends JPanel {
	
	private GamePad 		gamePad = null;
	private JTable			table = null;
	private GamePadTableModel tableModel = null;
	
	public static final int DragModeNone 			= 0;
	public static final int DragModeMove 			= 1;
	public static final int DragModeSize 			= 2;
	public static final int DragModeMoveButtonDown 	= 3;

	private int		mouseDragMode = DragModeNone;
	
	/**
	 * Distance from the grab point to the dragged object's top-left corner, kept so the object
	 * does not jump to the cursor.
	 */
	private int 	dx;
	private int 	dy;
	
	public GamePadView(GamePad gp, JTable t, GamePadTableModel model)
	{
		gamePad = gp;
		table = t;
		tableModel = model;
		
		addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				Vector<GamePad.Button> buttons = gamePad.getButtons();

				int selectedRow = table.getSelectedRow();
				if (selectedRow >= 0) {
					Rectangle r = buttons.get(selectedRow).rect;
					if (r.contains(e.getPoint())) {
						mouseDragMode 		= DragModeMove;
						dx = e.getX() - r.x;
						dy = e.getY() - r.y;
						// A press in the 10-pixel square at the bottom-right corner resizes
						// instead of moving; for a rect at 100,50 of 40 by 40 this square spans
						// 130 to 139 across and 80 to 89 down.
						Rectangle sizeBox = new Rectangle(r.x + r.width - 10, r.y + r.height - 10, 10, 10);
						if (sizeBox.contains(e.getPoint()))
							mouseDragMode = DragModeSize;
						return;
					} else {
						BufferedImage bdImage = buttons.get(selectedRow).buttonDownImage;
						if (bdImage != null) {
							Point p = buttons.get(selectedRow).buttonDownImageOffset;
							r = new Rectangle(p.x, p.y, bdImage.getWidth(), bdImage.getHeight());
							if (r.contains(e.getPoint())) {
								mouseDragMode 		= DragModeMoveButtonDown;
								dx = e.getX() - p.x;
								dy = e.getY() - p.y;
								return;
							}
						}
					}
				}
				
				// With no drag started, the first button in list order that contains the point
				// becomes the selected row; the drag mode stays none, so dragging it needs a
				// further press.
				for (int i=0; i<buttons.size(); i++) {
					Rectangle r = buttons.get(i).rect;
					if (r.contains(e.getPoint())) {
						table.setRowSelectionInterval(i, i);
						repaint();
						break;
					}
				}
				
			}

			public void mouseReleased(MouseEvent e) {
				mouseDragMode = DragModeNone;
			}
		});

		addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				BufferedImage bgImage = gamePad.getBgImage();
				if (mouseDragMode != DragModeNone) {
					int selectedRow = table.getSelectedRow();
					if (selectedRow >= 0) {
						Vector<GamePad.Button> buttons = gamePad.getButtons();
						Rectangle r = buttons.get(selectedRow).rect;
						switch (mouseDragMode) {
						case DragModeNone:
							break;
						case DragModeMove:
							r.x = e.getX() - dx;
							r.y = e.getY() - dy;
							if (r.x < 0)
								r.x = 0;
							if (r.y < 0)
								r.y = 0;
							// The far edge is held inside the image; with a 480-wide background
							// and a 40-wide rect, an x of 450 becomes 440.
							if (r.x + r.width >= bgImage.getWidth())
								r.x = bgImage.getWidth() - r.width;
							if (r.y + r.height >= bgImage.getHeight())
								r.y = bgImage.getHeight() - r.height;
							break;
						case DragModeSize:
							r.width = e.getX() - r.x;
							r.height = e.getY() - r.y;
							if (r.width < 15)
								r.width = 15;
							if (r.height < 15)
								r.height = 15;
							// The edge clamp runs after the 15-pixel minimum, so near the image
							// edge the size can end up smaller, for example width 10 at x 470 on a
							// 480-wide image.
							if (r.x + r.width >= bgImage.getWidth())
								r.width = bgImage.getWidth() - r.x;
							if (r.y + r.height >= bgImage.getHeight())
								r.height = bgImage.getHeight() - r.y;
							break;
						case DragModeMoveButtonDown:
							BufferedImage bdImage = buttons.get(selectedRow).buttonDownImage;
							Point p = buttons.get(selectedRow).buttonDownImageOffset;
	
							p.x = e.getX() - dx;
							p.y = e.getY() - dy;
							if (p.x < 0)
								p.x = 0;
							if (p.y < 0)
								p.y = 0;
							if (p.x + bdImage.getWidth() >= bgImage.getWidth())
								p.x = bgImage.getWidth() - bdImage.getWidth();
							if (p.y + bdImage.getHeight() >= bgImage.getHeight())
								p.y = bgImage.getHeight() - bdImage.getHeight();
							
							break;
						}
						// Refreshes the row's rectangle and offset cells in the table.
						tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
						repaint();
					}
				}
			}

			public void mouseMoved(MouseEvent e) {
			}
		});
		
	}
	
	public void paint(Graphics g)
	{
		BufferedImage gamePadImage = gamePad.getBgImage();
		
		if (gamePadImage != null) {

			g.drawImage(gamePadImage, 0, 0, null);
	
			int selectedRow = table.getSelectedRow();
			
			Vector<GamePad.Button> buttons = gamePad.getButtons();
	
			for (int i=0; i<buttons.size(); i++) {
				// Every region is filled half-transparently, trackpads in red and buttons in blue,
				// so the background stays visible.
				if (buttons.get(i).isTrackPad)
					g.setColor(new Color(0x80, 0x00, 0x00, 0x80));
				else
					g.setColor(new Color(0x00, 0x00, 0x80, 0x80));
				Rectangle r = buttons.get(i).rect;
				g.fillRect(r.x, r.y, r.width, r.height);
			}
			
			if (selectedRow >= 0) {
				BufferedImage bdImage = buttons.get(selectedRow).buttonDownImage;
				if (bdImage != null) {
					Point p = buttons.get(selectedRow).buttonDownImageOffset;
					g.drawImage(bdImage, p.x, p.y, null);
					g.setColor(new Color(0x00, 0xFF, 0x00, 0x50));
					g.drawRect(p.x, p.y, bdImage.getWidth(), bdImage.getHeight());
				}
				g.setColor(new Color(0xFF, 0x00, 0x00, 0xFF));
				Rectangle r = buttons.get(selectedRow).rect;
				g.drawRect(r.x, r.y, r.width, r.height);
				// Outlines the resize square that mousePressed checks.
				g.drawRect(r.x + r.width - 10, r.y + r.height - 10, 10, 10);
			}
			
		} else {
			// Without a background, a 480 by 320 grey placeholder shows start-up instructions.
			g.setColor(new Color(0xC0, 0xC0, 0xC0));
			g.fillRect(0, 0, 480, 320);

			g.setColor(new Color(0x00, 0x00, 0x00));
			g.drawString("Quick start:", 20, 50);
			g.drawString(" * Use \"Import gamepad...\" to load an existing gamepad or", 20, 70);
			g.drawString(" * Create a 480x320 png using a graphics program (i.e. Photoshop)", 20, 90);
			g.drawString("   and use \"Load gamepad image...\" to import the image.", 20, 110);
		}
	}

}
