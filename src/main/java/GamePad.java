import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Holds one gamepad: a name, a UUID, a background image, a list of buttons and trackpads, and the
 * images they use, keyed by archive member name.
 */
public class GamePad {

	//
	// Base object representing clickable/trackpad region
	//
	public static class Button {
		/**
		 * Default is a 40x40 box at the origin. Its width and height are derived from the
		 * inclusive corners stored in the file.
		 */
		public Rectangle		rect;
		public String			buttonDownImageName = "";
		public BufferedImage	buttonDownImage = null;
		public Point			buttonDownImageOffset;
		public String			defaultKeys;
		/**
		 * Trackpads share the Button shape but are written as "Trackpad" lines, which only GP11
		 * files accept.
		 */
		boolean					isTrackPad = false;
		
		Button() {
			this.rect = new Rectangle(0, 0, 40, 40);
			buttonDownImageOffset = new Point(0, 0);
			defaultKeys = "";
		}
	};
	
	//
	// Reference object for storing an image in the gamepad along with its MD5 hash
	//
	public static class ImageRef {
		/**
		 * MD5 of the member bytes exactly as read from the archive.
		 */
		public byte[] 			hash;
		public BufferedImage	image;
	}; 
	
	private String					name = "";
	private String					bgImageName = "";
	private BufferedImage			bgImage = null;
	private UUID					uuid;
	
	private Vector<Button>	buttons;
	/**
	 * Buttons and the background point at images from this map by object identity, not by name.
	 */
	private HashMap<String, ImageRef> imageList;

	GamePad() {
		clear();
	}
	
	/**
	 * Each clear gives a new random UUID. A loaded file keeps it unless it has a UUID line.
	 */
	public void clear() {
		name 			= "";
		bgImageName		= "";
		bgImage			= null;
		setUuid(UUID.randomUUID());
		setButtons(new Vector<Button>());
		imageList		= new HashMap<String, ImageRef>();
	}
	
	//
	// Clean up unused images
	//
	public void cleanUnusedImages() {
		// Keys to drop are gathered first and removed afterwards, because removing during the
		// key-set walk would break the iterator.
		Iterator<String> i = imageList.keySet().iterator();
		Vector<String>	removeList = new Vector<String>();
		while (i.hasNext()) {
			String k = i.next();
			BufferedImage v = imageList.get(k).image;
			// Comparison is by identity: an image survives only if it is the background or some
			// button's down image.
			if (v != bgImage) {
				boolean inUse = false;
				for (int j=0; j<buttons.size(); j++) {
					if (buttons.get(j).buttonDownImage == v) {
						inUse = true;
						break;
					}
				}
				if (!inUse)
					removeList.add(k);
			}
		}
		for (Iterator<String> r = removeList.iterator(); r.hasNext(); ) {
			imageList.remove(r.next());
		}
	}
	
	//
	// Load a gamepad file
	//
	public void load(File file) throws IOException {
		
		// Resets all state first, so a load that throws leaves a partly filled gamepad rather than
		// the old one.
		clear();

		/*
		 	Notes:
		 	
			Gamepad format is based on gnu ar format, which consists of following chunks:
			
				8 byte magic header ("!<arch>\n")
				
				For each file:
					16 bytes: filename
					12 bytes: time in unix seconds
					6 bytes:  uid
					6 bytes:  grp id
					8 bytes:  octal file mode
					10 bytes: length
					2 bytes:  "`\n"
				
		 */
	
		DataInputStream in = null;
		try {

			// open file
			in = new DataInputStream(new FileInputStream(file));
			
			// read magic header bytes
			byte[] header = new byte[8];
			in.read(header, 0, 8);
			
			// The 8 magic bytes must match exactly. Anything else is rejected before any member is
			// read.
			if (!(new String(header)).equals("!<arch>\n"))
				throw new IOException("Invalid gamepad file.");
			
			while (in.available() > 0) {

				// read filename
				byte[] fieldBytes = new byte[16];
				in.read(fieldBytes, 0, 16);
				String filename = new String(fieldBytes);
				
				// GNU ar ends a name with '/', so everything from the first '/' is cut. For
				// example "gamepad.txt/    " becomes "gamepad.txt".
				filename = filename.replaceAll("\\/.*$", "");
				filename = filename.trim();
	
				// skip timestamp, uid, gid, mode
				in.skip(32);
	
				// read size
				fieldBytes = new byte[10];
				in.read(fieldBytes, 0, 10);
				// The size is decimal text padded with spaces, so it is trimmed before parsing.
				// Bad text here ends as "Gamepad parsing error.".
				int size = Integer.parseInt(new String(fieldBytes).trim(), 10);
				
				// check end chars
				byte endChar1 = in.readByte();
				byte endChar2 = in.readByte();
				// Each header ends with "`\n". A mismatch means the field offsets have drifted.
				if (endChar1 != 0x60 || endChar2 != 0x0A)
					throw new IOException("Invalid gamepad format. Gamepad is corrupted?");
				
				// read data
				byte[] data = new byte[size];
				in.read(data, 0, size);
	
				// The version is known only while reading gamepad.txt. After each member, one pad
				// byte is skipped when its size is odd, so members start on even offsets.
				int version = 0;
				// parse based on file
				if (filename.equals("gamepad.txt")) {
					
					// parse gamepad
					BufferedReader buf = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
					String line;
					while ((line = buf.readLine()) != null) {

						// Splits at the first colon, with any surrounding spaces. The rest of the
						// line, colons included, is the value.
						String[] parts = line.split("\\s*:\\s*", 2);
						if (parts.length >= 2) {
							String key = parts[0].trim();
							String value = parts[1].trim();
							
							// Tag must come before every other key, because any key line read
							// while the version is still 0 throws below.
							if (key.equals("Tag")) {
								if (value.equals("GP10"))
									version = 0x100;
								else if (value.equals("GP11"))
									version = 0x110;
								else
									throw new IOException("Invalid tag. Expects GP10 or GP11.");
							} else if (key.equals("Name"))
								setName(value);
							else if (key.equals("UUID"))
								setUuid(UUID.fromString(value));
							else if (key.equals("Image"))
								setBgImageName(value);
							else if (key.equals("Button") || (version >= 0x110 && key.equals("Trackpad"))) {
								Button button = new Button();
								
								if (key.equals("Trackpad"))
									button.isTrackPad = true;
								
								try {
								    String[] params = value.split("\\s*;\\s*");
								    if (params.length < 1)
								    	throw new IOException("Invalid button line. Missing parameters.");
								    
								    String[] rectParts = params[0].trim().split("\\s*,\\s*");
								    if (rectParts.length != 4)
								    	throw new IOException("Invalid button line. Rect does not have 4 components.");
								    int x1 = Integer.parseInt(rectParts[0]);
								    int y1 = Integer.parseInt(rectParts[1]);
								    int x2 = Integer.parseInt(rectParts[2]);
								    int y2 = Integer.parseInt(rectParts[3]);
								    // The file stores inclusive corners, so "10,20,49,59" gives a
								    // 40x40 rectangle at (10,20).
								    button.rect = new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
								    if (params.length >= 2) {
									    String[] imageParts = params[1].trim().split("\\s*,\\s*");
									    // Accepts "name" or "name,x,y". With one or two parts the
									    // offset stays (0,0). An empty part yields an empty name,
									    // meaning no image.
									    if (imageParts.length > 0 && imageParts.length <= 3) {
									    	button.buttonDownImageName = imageParts[0].trim();
									    	if (imageParts.length == 3)
									    		button.buttonDownImageOffset = new Point(Integer.parseInt(imageParts[1]), Integer.parseInt(imageParts[2]));
									    }
								    }
								    if (params.length >= 3) {
								    	button.defaultKeys = params[2].trim();
								    }
								    getButtons().add(button);
								} catch (NumberFormatException ne) {
									throw new IOException("Invalid button line. Parse error: " + ne.getMessage());
								}
	
							}
					       	
					       	if (version == 0)
					       		throw new IOException("Could not determine gamepad version.");
						}
					}
					
				} else if (filename.endsWith(".png") || filename.endsWith(".PNG")) {
					ByteArrayInputStream imageArray = new ByteArrayInputStream(data); 
					
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.reset();
					md5.update(data);
					
					// write entry to hash table
					ImageRef entry = new ImageRef();
					entry.hash = md5.digest();
					entry.image = ImageIO.read(imageArray);
					// Stored under the member name, which is what Image lines and button image
					// names refer to.
					imageList.put(filename, entry);
					
				}
				
				// skip padding if needed
				in.skipBytes(size & 1);
			}
			
			// assign background image
			if (getBgImageName() == null)
				throw new IOException("Background image name was not defined.");
			// With no Image line the name is still "", so the lookup finds nothing and the load
			// fails here.
			ImageRef imageRef = imageList.get(getBgImageName());
			if (imageRef == null)
				throw new IOException("Failed to load background image '" + getBgImageName() + "' referenced in gamepad.");
			setBgImage(imageRef.image);

			for (int i=0; i<buttons.size(); i++) {
				// A button whose image is not in the archive silently loses its image name.
				if (!buttons.get(i).buttonDownImageName.equals("")) {
					imageRef = imageList.get(buttons.get(i).buttonDownImageName);
					if (imageRef == null) {
						// clear buttonDownImage entry if not loaded
						buttons.get(i).buttonDownImageName  	= "";
						buttons.get(i).buttonDownImage 			= null;
					} else {
						// assign image to buttonDownImage
						buttons.get(i).buttonDownImage = imageRef.image; 					
					}
				}
			}

			// An entry's image can be null when ImageIO cannot decode the member, and that is
			// caught here.
			if (getBgImage() == null)
				throw new IOException("Failed to locate background image in gamepad.");
				
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException("Failed to initialize MD5.");
		} catch (IOException ioex) {
			// Rethrown as is, so the message of a specific parse error is kept.
			throw ioex;
		} catch (NumberFormatException nex) {
			throw new IOException("Gamepad parsing error.");
		} finally {
			if (in != null)
				in.close();
		}
		
	}
	
	//
	// Save a gamepad file
	//
	public void save(File file) throws IOException {

		/*
		 	Notes:
		 	
			Gamepad format is based on gnu ar format, which consists of following chunks:
			
				8 byte magic header ("!<arch>\n")
				
				For each file:
					16 bytes: filename
					12 bytes: time in unix seconds
					6 bytes:  uid
					6 bytes:  grp id
					8 bytes:  octal file mode
					10 bytes: length
					2 bytes:  "`\n"
				
		 */
	
		// create file
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		
		ByteArrayOutputStream gamepadTxtArray = new ByteArrayOutputStream();
		BufferedWriter gamepadTxt = new BufferedWriter(new OutputStreamWriter(gamepadTxtArray));
		
		// write tag
		String tag = "GP10";
		// GP11 is written only when a trackpad exists, so files without trackpads stay readable as
		// GP10.
		for (int i=0; i<buttons.size(); i++) {
			if (buttons.get(i).isTrackPad) {
				tag = "GP11";
				break;
			}
		}
		gamepadTxt.write("Tag: " + tag + "\n");							
		
		// write name
		gamepadTxt.write("Name: " + getName() + "\n");
		
		// write UUID
		gamepadTxt.write("UUID: " + getUuid().toString() + "\n");

		// write background image name
		gamepadTxt.write("Image: " + memberName(getBgImageName()) + "\n");
		
		// write buttons
		for (int i=0; i<buttons.size(); i++) {
			Rectangle r = buttons.get(i).rect;
			String rectString = "";
			rectString += Integer.toString(r.x) + ",";
			rectString += Integer.toString(r.y) + ",";
			// Writes inclusive corners, the reverse of the width calculation in load. A 40x40 box
			// at (10,20) becomes "10,20,49,59".
			rectString += Integer.toString(r.x + r.width - 1) + ",";
			rectString += Integer.toString(r.y + r.height - 1);

			String imageDownStr = "";
			// The image part is written only for a button with a loaded image. Otherwise the line
			// has an empty field, as in "Button: 0,0,39,39 ;  ; keys".
			if (buttons.get(i).buttonDownImage != null) {			
				Point p = buttons.get(i).buttonDownImageOffset;
				imageDownStr += memberName(buttons.get(i).buttonDownImageName) + ",";
				imageDownStr += Integer.toString(p.x) + ",";
				imageDownStr += Integer.toString(p.y);
			}

			gamepadTxt.write((buttons.get(i).isTrackPad ? "Trackpad: " : "Button: ") + rectString + " ; " + imageDownStr + " ; " + buttons.get(i).defaultKeys + "\n");
		}

		// flush data to buffer
		gamepadTxt.flush();
		
		// The text is fully buffered before the header is written, because the header needs its
		// byte size.
		out.writeBytes("!<arch>\n");
		
		// write filename
		out.writeBytes("gamepad.txt     ");
		
		// write time in unix seconds
		out.writeBytes(String.format("%1$-12d", Calendar.getInstance().getTime().getTime() / 1000));
		
		// write dummy uid
		out.writeBytes("0     ");
		
		// write dummy gid
		out.writeBytes("0     ");
		
		// write file mode
		out.writeBytes("100644  ");
		
		// write size
		String size = String.format("%1$-10d", gamepadTxtArray.size());
		// Left-justified and space-padded to the 10-byte field. For example, 153 becomes "153"
		// followed by 7 spaces.
		out.writeBytes(size);
		
		// write end chars
		out.writeByte(0x60);
		out.writeByte(0x0A);
		
		// write txt data
		out.write(gamepadTxtArray.toByteArray());
		// Odd-sized data gets one newline byte so the next header starts on an even offset,
		// matching the skip in load.
		if ((gamepadTxtArray.size() & 1) == 1) {
			// add padding
			out.writeByte(0x0A);
		}
		
		
		// write main image (PNG)
		ByteArrayOutputStream mainImageArray = new ByteArrayOutputStream(); 
		// The background is re-encoded as PNG, so the stored bytes can differ from those
		// originally loaded.
		ImageIO.write(getBgImage(), "png", mainImageArray);

		String bgfilename = memberName(getBgImageName());
		while (bgfilename.length() < 16)
			bgfilename += " ";
		
		// write filename
		out.writeBytes(bgfilename);

		// write time in unix seconds
		out.writeBytes(String.format("%1$-12d", Calendar.getInstance().getTime().getTime() / 1000));
		
		// write dummy uid
		out.writeBytes("0     ");
		
		// write dummy gid
		out.writeBytes("0     ");
		
		// write file mode
		out.writeBytes("100644  ");
		
		// write size
		String sizeBgImage = String.format("%1$-10d", mainImageArray.size());
		out.writeBytes(sizeBgImage);
		
		// write end chars
		out.writeByte(0x60);
		out.writeByte(0x0A);
		
		// write image data
		out.write(mainImageArray.toByteArray());
		if ((mainImageArray.size() & 1) == 1) {
			// add padding
			out.writeByte(0x0A);
		}
		
		// write any other needed images
		Iterator<String> i = imageList.keySet().iterator();
		// Only images referenced by some button are written. The background was written above.
		while (i.hasNext()) {
			String k = i.next();
			BufferedImage v = imageList.get(k).image;
			
			boolean isUsed = false;
			
			for (int j=0; j<buttons.size(); j++) {
				if (buttons.get(j).buttonDownImage == v) {
					isUsed = true;
					break;
				}
			}
			
			if (isUsed) {
				ByteArrayOutputStream imageArray = new ByteArrayOutputStream(); 
				ImageIO.write(v, "png", imageArray);

				String filename = memberName(k);
				while (filename.length() < 16)
					filename += " ";
				
				// write filename
				out.writeBytes(filename);

				// write time in unix seconds
				out.writeBytes(String.format("%1$-12d", Calendar.getInstance().getTime().getTime() / 1000));
				
				// write dummy uid
				out.writeBytes("0     ");
				
				// write dummy gid
				out.writeBytes("0     ");
				
				// write file mode
				out.writeBytes("100644  ");
				
				// write size
				String sizeImage = String.format("%1$-10d", imageArray.size());
				out.writeBytes(sizeImage);
				
				// write end chars
				out.writeByte(0x60);
				out.writeByte(0x0A);
				
				// write image data
				out.write(imageArray.toByteArray());
				if ((imageArray.size() & 1) == 1) {
					// add padding
					out.writeByte(0x0A);
				}
				
			}
		}
		
		out.close();
	}
	
	//
	// Archive member name of an image name, the same in gamepad.txt and in the member's header: its
	// last path component, cut to the 16-byte name field
	//
	private String memberName(String imageName) {
		String name = new File(imageName).getName();
		if (name.length() > 16) {
			// Keeps the extension that load looks for, and numbers the name by its image's place in
			// the list, so that two long names that start alike still differ.
			String number = "~" + new Vector<String>(imageList.keySet()).indexOf(imageName);
			name = name.substring(0, 12 - number.length()) + number + name.substring(name.length() - 4);
		}
		return name;
	}
	
	public void addButton() {
		buttons.add(new Button());
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBgImageName() {
		return bgImageName;
	}

	public void setBgImageName(String bgImageName) {
		this.bgImageName = bgImageName;
	}

	public void setBgImage(BufferedImage bgImage) {
		this.bgImage = bgImage;
	}

	public BufferedImage getBgImage() {
		return bgImage;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setButtons(Vector<Button> buttons) {
		this.buttons = buttons;
	}

	public Vector<Button> getButtons() {
		return buttons;
	}

	public HashMap<String, ImageRef> getImageList() {
		return imageList;
	}

	public void setImageList(HashMap<String, ImageRef> imageList) {
		this.imageList = imageList;
	}
	
}
