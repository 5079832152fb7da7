/*
 * Picks and builds a full-screen canvas by probing which vendor classes exist, reads class-path
 * resources as raw bytes or two-byte chars, parses key=value text into a Hashtable and "r,g,b"
 * text into a color, and reports problems through an Alert. The code from detectPhoneType is meant
 * to be passed to createCanvas. The parsing and loading methods do not throw; they log or call
 * showMessage and return what they have. showMessage shows an Alert only once the static display
 * has been assigned.
 */
package com.zallania.mobile.games.common;

import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class GameHelper {
	/**
	 * One Alert, created on the first graphical message and reused for every later one.
	 */
	private static Alert alert = null;

	/**
	 * Must be set by the caller before showMessage can show anything on screen.
	 */
	public static Display display = null;

	/**
	 * Classes are looked up by name, so a vendor canvas class is resolved only when its code is
	 * chosen. 501 and 502 match detectPhoneType's results; any other code, including 500, gets the
	 * standard canvas. On any failure it retries with the standard class and returns null if that
	 * fails too.
	 */
	public static FullCn createCanvas(int phonetype) {
		// use reflection
		String classname = "nonametemp";
		switch(phonetype) {
		case 501:
			classname = "com.zallania.mobile.games.common.opt.nokia.CanvasNokia";
			break;
		case 502:
			classname = "com.zallania.mobile.games.common.opt.siemens.CanvasSiemens";
			break;
		default:
			classname = "com.zallania.mobile.games.common.opt.std.CanvasStandard";
			break;
		}
		
		FullCn r = null;
		try {
			Class c = Class.forName(classname);
			r = (FullCn)c.newInstance();				
		} catch (Exception e) {
			System.out.println("ERROR loading: " + classname + " : " + e.getMessage());
			try {
				Class c = Class.forName("com.zallania.mobile.games.common.opt.std.CanvasStandard");
				r = (FullCn)c.newInstance();				
			}catch (Exception e2) {
				System.out.println("BASE Canvas class is missing from package!" + e2.getMessage());
			}			
		}
		return r;
	};
	
	/**
	 * Both probes always run, so if both vendor classes are present the later check wins and 502
	 * is returned. 500 means neither was found.
	 */
	public static int detectPhoneType() {
		System.out.println("Finding phone type...");
		int rc = 500;
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");			
			rc = 501;			
			System.out.println("Phone is a nokia!");
		} catch (Exception e) {			
		}
		try {
			Class.forName("com.siemens.mp.color_game.GameCanvas");			
			rc = 502;			
			System.out.println("Phone is a siemens!");
		} catch (Exception e) {			
		}
		return rc;
	}
	
	public Hashtable loadProperties(String sPath, boolean bUnicode) {
		return loadProperties(sPath,new Hashtable(), bUnicode);
	}

	/**
	 * Reads big-endian two-byte chars until readChar throws at end of stream, which is the only
	 * way out of the loop. The first char is consumed for logging and never appended. A missing
	 * resource yields an empty string.
	 */
	public String loadUnicodeText(String sPath) {
		System.out.println("Loading unicode:"+sPath);
		InputStream fin = null;
		DataInputStream din = null;
		StringBuffer sb = new StringBuffer(100);
		try {
			fin = this.getClass().getResourceAsStream(sPath);
			if (fin!=null) {
				din = new DataInputStream(fin);
				try {
					// read one test char
					char c = din.readChar();
					System.out.println("First Unicode Char is:"+(int)c);
					
					while (true)
					{
						sb.append(din.readChar());
					}
				} catch (Exception e) {
				}
				din.close();
			}
		} catch (Exception e) {
			e.printStackTrace();	
		} catch (Throwable t) {
		}
		
		return sb.toString();
	}
	
	/**
	 * Each pass takes the text from pos0 to the next "=" as the key and the rest of that line as
	 * the value, leaving pos0 on the newline for trim to strip. For "a=1\nb=2", the first pass
	 * stores a→1 and pos0=3, the second stores b→2, and the third finds no "=" and breaks. A later
	 * duplicate key overwrites the earlier one. A null byte array makes new String throw, so hRC
	 * comes back unchanged.
	 */
	public Hashtable loadProperties(String sPath, Hashtable hRC, boolean bUnicode) {
		String sFile = null;
		try {
			if (bUnicode) {
				sFile = loadUnicodeText(sPath);
			} else {
				sFile = new String(loadResourceBytes(sPath),"ISO8859_1");
			}
		} catch (Exception e) {
			showMessage("oops","could not read properties:"+sPath+" : "+e.getMessage());
			return hRC;					
		}

		int pos = 0, pos0 = 0;
		String k = "", s = "";
		boolean bEnd = false;
		do {
			try {
				pos = sFile.indexOf("=",pos0);
				if (pos<0) break;
				
				k = sFile.substring(pos0,pos).trim(); //key
				//find end of line
				pos0 = sFile.indexOf("\n", pos);
				if (pos0<0) pos0 = sFile.length(); //end of file
				s = sFile.substring(pos+1,pos0).trim(); //value
				hRC.put(k,s);
				
			} catch (Exception e) {
				showMessage("ERROR","Exception parsing props:"+e.getMessage()+" full:"+sFile);
				bEnd = true;
			}
		}while(!bEnd);//end-do
		return hRC;
	}
	
	/**
	 * Parses an "r,g,b" string to an opaque ARGB color int.
	 */
	public static int parseColor(String sColor) {
		// For "255,128,0" the result is 0xFFFF8000. Each part is masked to 8 bits, so 300 becomes
		// 44. A missing comma or a non-number leaves 0.
		int rc = 0x00000000;
		try {
			int s = 0;
			int s1 = sColor.indexOf(",", s);
			int s2 = sColor.indexOf(",", s1+1);
			String aC = sColor.substring(s,s1).trim();
			String bC = sColor.substring(s1+1,s2).trim();
			String cC = sColor.substring(s2+1,sColor.length()).trim();
			
			rc = 0xff000000 |
					((Integer.parseInt(aC) & 0x000000ff) <<16 ) |
					((Integer.parseInt(bC) & 0x000000ff) <<8 ) |
					( Integer.parseInt(cC) & 0x000000ff) ;
				
		} catch (Exception e) {
			showMessage("Error","Error parsing number:"+sColor+":"+e.getMessage());
		}
		
		return rc;
	}
	
	/**
	 * Assumes that resource is relative to "this" class.
	 * Loads a resource into a byte array by using the Filename
	 */
	public byte[] loadResourceBytes(String sResName) {	
		// Reads one byte per call until read returns less than 1. Both a missing and an empty
		// resource give null, so callers must check for it.
		byte[] b0 = null;
		
		try {			
			InputStream inputStream = null;
			if ((inputStream = this.getClass().getResourceAsStream(sResName)) !=null)
			{	
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();				
				int b = 0;
				byte[] xOne = new byte[1];
				while((b = inputStream.read(xOne,0,1))>=1) {
					buffer.write(xOne[0]);
				}
				inputStream.close();
				
				// read complete
				if (buffer.size()>0)
				b0 = buffer.toByteArray();
				
				buffer = null;
			}
		} catch (Exception e) {
			System.out.println("Resource NOT loaded: ["+sResName+"] :" +e.getMessage());
			b0 = null;
		}
		
		return b0;
	}

	/**
	 * message will be shown with Alert
	 */
	public static void showMessage(String sTitle, String sMessage) {
		System.out.println("Message:"+sTitle + "," + sMessage);
		if (display!=null) {
			if (alert==null)
				alert = new Alert(sTitle, sMessage, null, null);
			alert.setString(sMessage);
			alert.setTitle(sTitle);
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.CONFIRMATION);
			display.setCurrent(alert);
		} else {
			System.out.println("No graphical message: display is null");
		}
	}

	
}
