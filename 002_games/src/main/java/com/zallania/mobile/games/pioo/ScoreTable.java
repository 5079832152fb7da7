/*
 * Keeps ten entries in three parallel arrays, sorted by score from best down. The constructor
 * reads record 1 of the "scores" store; submit asks for a name in a TextBox, and when its command
 * comes back commandAction inserts the entry, saves the whole table and shows it on the splash's
 * score screen.
 */
package com.zallania.mobile.games.pioo;

import com.zallania.mobile.games.common.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The ten best scores, best first, kept in the record store. Empty places have score 0.
 */
public class ScoreTable implements CommandListener {
	public int[] levels = new int[10];
	public int[] scores = new int[10];
	public String[] names = new String[10];

	private Pioo game;
	private TextBox nameBox = null;
	private int newLevel;
	private int newScore;

	public ScoreTable(Pioo game) {
		this.game = game;
		for (int i = 0; i < 10; i++) {
			names[i] = "";
		}
		load();
	}

	public boolean isHighScore(int score) {
		// A score must beat the tenth outright: with empty places at 0 any positive score
		// qualifies, and a tie with the tenth does not.
		return score > scores[9];
	}

	/**
	 * Asks for the player's name; the entry goes in once it is given.
	 */
	public void submit(int level, int score) {
		newLevel = level;
		newScore = score;
		// Names are limited to 10 characters.
		nameBox = new TextBox(Pioo.getText("NAME"), "", 10, TextField.ANY);
		nameBox.addCommand(new Command(Pioo.getText("OK"), Command.OK, 1));
		nameBox.setCommandListener(this);
		GameHelper.display.setCurrent(nameBox);
	}

	/**
	 * Any command from the box commits the entry; the box carries only OK.
	 */
	public void commandAction(Command c, Displayable d) {
		insert(newLevel, newScore, nameBox.getString());
		nameBox = null;
		save();
		game.showScreen(2, 0);
	}

	/**
	 * Puts the entry in its place; the last one drops off the table.
	 */
	void insert(int level, int score, String name) {
		// Walks up from the last place, moving each lower score down one; ties stay above the new
		// entry. With 1000, 900 down to 100, a 550 shifts 500 through 200 down a place, lands in
		// place 5, and the old 100 is overwritten.
		int i = 9;
		while (i > 0 && scores[i - 1] < score) {
			levels[i] = levels[i - 1];
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
			i--;
		}
		levels[i] = level;
		scores[i] = score;
		names[i] = name;
	}

	private void load() {
		try {
			// Creates the store if absent; each entry is an int level, an int score and a UTF
			// name, in place order.
			RecordStore rs = RecordStore.openRecordStore("scores", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < 10; i++) {
					levels[i] = in.readInt();
					scores[i] = in.readInt();
					names[i] = in.readUTF();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("High scores not loaded: " + e.getMessage());
		}
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 10; i++) {
				out.writeInt(levels[i]);
				out.writeInt(scores[i]);
				out.writeUTF(names[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("scores", true);
			// The first save adds the record, which as the new store's first gets id 1; later
			// saves overwrite record 1.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("High scores not saved: " + e.getMessage());
		}
	}
}
