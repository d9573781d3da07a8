/*
 * Saves the game's party, inventory and world state into MIDP record stores and reads it back. The
 * main store holds character records 1–6, inventory at 7, a caller-supplied stats buffer at 8,
 * flag bits at 9, counters at 10, then one record per saved map buffer, plus a flag record at
 * RECORD_INVENTORY + resourceCount + 1. The update and init stores each hold records 1–7 plus a
 * flag at 8. The writers share the writeFailed field: writeRecord sets it, and the save routines
 * reset it at their start and fold it into the flag they write last. loadAll rebuilds any missing
 * store from live game state, and the has* checks decide which stores exist.
 */
package game;

import current.Character;
import current.Inventory;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SaveManager {
	
	/**
	 * Names of the three record stores; openStore rejects any name longer than 32 characters.
	 */
	public String initStoreName = "initrms";
	public String mainStoreName = "myRPG";
	public String updateStoreName = "uprms";
	/**
	 * Fixed record IDs in the main store: 7 inventory, 8 the stats buffer, 9 flag bits, 10
	 * counters and 11 the first map-flag record. In the update and init stores, RECORD_STATS is
	 * reused as the ID of the flag record.
	 */
	public static final int RECORD_INVENTORY = 7;
	public static final int RECORD_STATS = RECORD_INVENTORY + 1;
	public static final int RECORD_FLAG_BITS = RECORD_STATS + 1;
	public static final int RECORD_COUNTERS = RECORD_FLAG_BITS + 1;
	public static final int RECORD_MAP_FLAGS = RECORD_COUNTERS + 1;
	/**
	 * Set by writeStages for each character slot, so after a save it holds whether slot 6 had a
	 * character.
	 */
	private boolean hasProgress = false;
	private boolean writeFailed = false; // a record could not be written: the save is not marked as one

	/**
	 * Drawing targets for the save dialog; they stay null with the no-argument constructor, so
	 * such instances must keep progress drawing off.
	 */
	GameCanvas canvas;
	Graphics graphics;
	Image saveBar, saveBarOk;
	int barX, barY;
	Sprite progressSprite;
	
	/**
	 * Leaves canvas and graphics null; loadAll can still run on such an instance because it saves
	 * with progress drawing off.
	 */
	SaveManager() {}
	
	SaveManager(GameCanvas canvas, Graphics graphics) {
		this.graphics = graphics;
		this.canvas = canvas;
		initImages();
	}

	/**
	 * Loads the save bar images and cuts the orange bar into a three-frame sprite, each frame a
	 * third of the image width, for drawProgressBar. It then centres the bar on the title screen
	 * size; for example, a 240x320 screen and a 200x40 bar give barX 20 and barY 140.
	 */
	void initImages() {
		try {
			saveBar = Image.createImage("/images/system/info_savebar.png");
			saveBarOk = Image.createImage("/images/system/info_savebar_ok.png");
			Image progressBar = Image.createImage("/images/system/info_bar_orange.png");
			progressSprite = new Sprite(progressBar, progressBar.getWidth() / 3, progressBar.getHeight());
		} catch (IOException e) {}
		barX = (TitleScreen.screenWidth - saveBar.getWidth()) / 2;
		barY = (TitleScreen.screenHeight - saveBar.getHeight()) / 2;
	}

	/**
	 * Makes sure each store exists, filling any missing one from the game's current state. The
	 * update store gets the live party and inventory, the main save is written through saveAll
	 * marked valid, and the init store gets a copy of records 1–7 of the update store. The order
	 * matters because the init copy reads the update store written first. Returns whether all
	 * three stores are present afterwards.
	 */
	boolean loadAll(EffectTable config, byte[] buffer) {
		if (!hasUpdateStore(false))
			migrateRecords(true, false);
		if (!hasSaveRecords(false))
			saveAll(config, buffer, true, false);
		if (!hasMainStore(false))
			copyToBackup(openUpdateStore(), true);
		
		if (allStoresReady())
			return true;
		else
			return false;
	}
	
	/**
	 * Writes a full save to the main store: characters 1–6, inventory 7, then stats, flags,
	 * counters and map buffers through saveRecords, and last the flag record that hasSaveRecords
	 * reads. The flag is true when valid is set or any write failed. With showProgress, the OK bar
	 * is shown and a key awaited only when nothing failed and verifyStages finds the stored
	 * characters equal to the live ones.
	 */
	void saveAll(EffectTable resources, byte[] buffer, boolean valid, boolean showProgress) {
		writeFailed = false;
		try {
			writeStages(mainStoreName);
			writeInventory(mainStoreName);
			saveRecords(resources, buffer, showProgress);
			
			RecordStore mrs = openStore(mainStoreName, false);
			// With resourceCount 20 the flag goes to record 28, and hasSaveRecords then needs at
			// least 28 records.
			writeFlag(mrs, RECORD_INVENTORY + EffectTable.resourceCount + 1, valid || writeFailed);
			closeStore(mrs);
		} catch (Exception e) {}
		if (showProgress)
			if (!writeFailed && verifyStages()) {
				graphics.drawImage(saveBarOk, barX, barY, 0);
				canvas.flushGraphics();
				TitleScreen.waitForKey(canvas, 0);
			}
	}
	
	/**
	 * Re-reads character records 1–6 from the main store and compares each stored stat, the boost
	 * int, the skills and the magic names with the live character. Returns false on the first
	 * mismatch or on any exception, and true when all six slots match. The finally block closes
	 * the store in every case.
	 */
	boolean verifyStages() {
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore mrs = openMainStore();
			
		try {
			for (int recN = 1; recN < 7; recN++) {
				byte[] recData = mrs.getRecord(recN);
				bais = new ByteArrayInputStream(recData);
				dis = new DataInputStream(bais);
				
				// A false leading boolean marks an empty slot, which has nothing more to compare.
				if (dis.readBoolean()) {
					int level = dis.readInt();
					// The stored id, not the slot position, selects the character to compare
					// against.
					Character player = RPGMIDlet.instance.stage.getCharacter(0, level);
					
					int lvl2 = dis.readInt();
					if (player.getExp() != lvl2)
						return false;
					int lvl3 = dis.readInt();
					if (player.getHp() != lvl3)
						return false;
					int lvl4 = dis.readInt();
					if (player.getArmour() != lvl4)
						return false;
					int lvl5 = dis.readInt();
					if (player.getPhysicalResistance() != lvl5)
						return false;
					int lvl6 = dis.readInt();
					if (player.getMagicalResistance() != lvl6)
						return false;
					int lvl7 = dis.readInt();
					if (player.getSpeed() != lvl7)
						return false;
					int lvl8 = dis.readInt();
					if (player.getDamage() != lvl8)
						return false;
					int lvl9 = dis.readInt();
					if (player.getPhysicalCC() != lvl9)
						return false;
					int lvl10 = dis.readInt();
					if (player.getMagicalCC() != lvl10)
						return false;
					int lvl11 = dis.readInt();
					if (player.getBreaker() != lvl11)
						return false;
					int lvl12 = dis.readInt();
					if (player.getSteal() != lvl12)
						return false;
					int lvl13 = dis.readInt();
					if (player.getRecovery() != lvl13)
						return false;
					int lvl14 = dis.readInt();
					if (player.getAvoid() != lvl14)
						return false;
					int lvl15 = dis.readInt();
					if (player.getPhysicalEvade() != lvl15)
						return false;
					int lvl16 = dis.readInt();
					if (player.getMagicalEvade() != lvl16)
						return false;
					int lvl17 = dis.readInt();
					if (player.getLuck() != lvl17)
						return false;
					int lvl18 = dis.readInt();
					if (player.getHitRate() != lvl18)
						return false;
					int lvl19 = dis.readInt();
					if (player.getShield() != lvl19)
						return false;
					int lvl20 = dis.readInt();
					if (player.getMapEffect() != lvl20)
						return false;
					int lvl21 = dis.readInt();
					if (player.getBonus() != lvl21)
						return false;
					
					// The boost state is stored as the int 1 or 0.
					int boost19 = dis.readInt();
					if (player.isBoosted()) {
						if (boost19 != 1)
							return false;
					} else if (boost19 != 0)
						return false;
					
					// skills
					int num = dis.readInt();
					// Only the stored number of skills is compared; writeStages always stores
					// five.
					int[] plSkillsForCheck = player.getSkills();
					for (int i = 0; i < num; i++)
						if (plSkillsForCheck[i] != dis.readInt())
							return false;
					
					// magic
					num = dis.readInt();
					Vector plMagicNamesForCheck = player.getMagicNames();
					for (int i = 0; i < num; i++)
						if (!((String)plMagicNamesForCheck.elementAt(i)).equals(dis.readUTF()))
							return false;
				}
				dis.close();
				bais.close();
			}
		} catch(Exception e) {		
			try {
				if (dis != null)
					dis.close();
				if (bais != null)
					bais.close();
			} catch (IOException ioe) {}
			
			return false;
		} finally {
			closeStore(mrs);
		}
		
		return true;
	}
	
	/**
	 * Writes each of the six character slots to records 1–6 of the named store, opening and
	 * closing the store for every record. A present slot gets a true marker, the id and 20 stats
	 * clamped to zero when negative, a 1/0 boost int, a skill count with that many skills, and a
	 * name count with that many UTF magic names. An absent slot is a single false marker. This
	 * field order must match readStages and verifyStages exactly.
	 */
	void writeStages(String store) {
		Vector stage = RPGMIDlet.instance.stage.characters;
		int level = 0;
		// Fixed number of skills written per character, so getSkills must return at least five
		// entries.
		int buffers = 5;
		int playerLvl = 0; int playerLvl4 = 0;
		int playerLvl5 = 0; int playerLvl6 = 0; int playerLvl7 = 0;
		int playerLvl8 = 0; int playerLvl9 = 0; int playerLvl10 = 0;
		int playerLvl11 = 0; int playerLvl12 = 0; int playerLvl13 = 0;
		int playerLvl14 = 0; int playerLvl15 = 0; int playerLvl16 = 0;
		int playerLvl17 = 0; int playerLvl18 = 0; int playerLvl19 = 0; 
		int playerLvl20 = 0; int playerLvl21 = 0;
		int playerLvl3 = 0; int playerLvl2 = 0;
		try {
			for (int recN = 1; recN < 7; recN++) {
				RecordStore mrs = openStore(store, false);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				Character player = null;
				// Slots past the end of stage.characters are written as empty.
				if (recN - 1 < stage.size())
					player = (Character)stage.elementAt(recN - 1);
				
				if (player != null) {
					hasProgress = true;
					playerLvl = player.id;
					if (playerLvl < 0) playerLvl = 0;
					playerLvl2 = player.getExp();
					if (playerLvl2 < 0) playerLvl2 = 0;
					playerLvl3 = player.getHp();
					if (playerLvl3 < 0) playerLvl3 = 0;
					playerLvl4 = player.getArmour();
					if (playerLvl4 < 0) playerLvl4 = 0;
					playerLvl5 = player.getPhysicalResistance();
					if (playerLvl5 < 0) playerLvl5 = 0;
					playerLvl6 = player.getMagicalResistance();
					if (playerLvl6 < 0) playerLvl6 = 0;
					playerLvl7 = player.getSpeed();
					if (playerLvl7 < 0) playerLvl7 = 0;
					playerLvl8 = player.getDamage();
					if (playerLvl8 < 0) playerLvl8 = 0;
					playerLvl9 = player.getPhysicalCC();
					if (playerLvl9 < 0) playerLvl9 = 0;
					playerLvl10 = player.getMagicalCC();
					if (playerLvl10 < 0) playerLvl10 = 0;
					playerLvl11 = player.getBreaker();
					if (playerLvl11 < 0) playerLvl11 = 0;
					playerLvl12 = player.getSteal();
					if (playerLvl12 < 0) playerLvl12 = 0;
					playerLvl13 = player.getRecovery();
					if (playerLvl13 < 0) playerLvl13 = 0;
					playerLvl14 = player.getAvoid();
					if (playerLvl14 < 0) playerLvl14 = 0;
					playerLvl15 = player.getPhysicalEvade();
					if (playerLvl15 < 0) playerLvl15 = 0;
					playerLvl16 = player.getMagicalEvade();
					if (playerLvl16 < 0) playerLvl16 = 0;
					playerLvl17 = player.getLuck();
					if (playerLvl17 < 0) playerLvl17 = 0;
					playerLvl18 = player.getHitRate();
					if (playerLvl18 < 0) playerLvl18 = 0;
					playerLvl19 = player.getShield();
					if (playerLvl19 < 0) playerLvl19 = 0;
					playerLvl20 = player.getMapEffect();
					if (playerLvl20 < 0) playerLvl20 = 0;
					playerLvl21 = player.getBonus();
					if (playerLvl21 < 0) playerLvl21 = 0;

					dos.writeBoolean(hasProgress);
					dos.writeInt(playerLvl);
					dos.writeInt(playerLvl2);
					dos.writeInt(playerLvl3);
					dos.writeInt(playerLvl4);
					dos.writeInt(playerLvl5);
					dos.writeInt(playerLvl6);
					dos.writeInt(playerLvl7);
					dos.writeInt(playerLvl8);
					dos.writeInt(playerLvl9);
					dos.writeInt(playerLvl10);
					dos.writeInt(playerLvl11);
					dos.writeInt(playerLvl12);
					dos.writeInt(playerLvl13);
					dos.writeInt(playerLvl14);
					dos.writeInt(playerLvl15);
					dos.writeInt(playerLvl16);
					dos.writeInt(playerLvl17);
					dos.writeInt(playerLvl18);
					dos.writeInt(playerLvl19);
					dos.writeInt(playerLvl20);
					dos.writeInt(playerLvl21);
					int boost19 = player.isBoosted() ? 1 : 0;
					dos.writeInt(boost19);
					
					// player skills
					dos.writeInt(buffers);
					int[] plSkillsForWrite = player.getSkills();
					for (int i = 0; i < buffers; i++)
						dos.writeInt(plSkillsForWrite[i]);
					
					// player magic names
					int plMagicLevel = player.getMagicNames().size();
					dos.writeInt(plMagicLevel);
					for (int i = 0; i < plMagicLevel; i++)
						dos.writeUTF((String)player.getMagicNames().elementAt(i));
					
					dos.flush();
				} else {
					hasProgress = false;
					dos.writeBoolean(hasProgress);
					dos.flush();
				}
				
				// Slots are written in ascending ID order, so on a fresh store writeRecord's add
				// path creates record recN.
				writeRecord(mrs, baos.toByteArray(), recN);
				dos.close();
				baos.close();
				closeStore(mrs);
				System.gc();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Replaces record rec with a single boolean.
	 */
	void writeFlag(RecordStore mrs, int rec, boolean valid) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(valid);
			writeRecord(mrs, baos.toByteArray(), rec);
			dos.close();
			baos.close();
		} catch (IOException e) {}
	}

	/**
	 * Writes record 7 of the named store: the inventory amount clamped to zero, then the item list
	 * and the equipment list, each as a count followed by two ints per entry. readStages reads
	 * this layout back.
	 */
	void writeInventory(String store) {
		RecordStore mrs = openStore(store, false);
		int writeInt = 0;
		int groupSize = 0;
		int[] group;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			writeInt = RPGMIDlet.instance.inventory.getAmount();
			if (writeInt < 0) writeInt = 0;
			dos.writeInt(writeInt);
			
			
			groupSize = RPGMIDlet.instance.inventory.items.size();
			dos.writeInt(groupSize);
			for (int gr = 0; gr < groupSize; gr++) {
				group = (int[])RPGMIDlet.instance.inventory.items.elementAt(gr);
				dos.writeInt(group[0]);
				dos.writeInt(group[1]);
			}
			
			groupSize = RPGMIDlet.instance.inventory.equipment.size();
			dos.writeInt(groupSize);
			for (int gr = 0; gr < groupSize; gr++) {
				group = (int[])RPGMIDlet.instance.inventory.equipment.elementAt(gr);
				dos.writeInt(group[0]);
				dos.writeInt(group[1]);
			}
			
			writeRecord(mrs, baos.toByteArray(), RECORD_INVENTORY);
			dos.close();
			baos.close();
		} catch (Exception e) {}
		closeStore(mrs);
	}
	
	/**
	 * Loads characters from records 1–6 of the given open store and the inventory from record 7,
	 * then closes that store on success or failure, so the caller must not use it afterwards. Slot
	 * i fills element i-1 of stage.characters in place; the party is cleared first and rebuilt
	 * only after all slots are read. Each character's bonus keeps its in-memory value.
	 */
	void readStages(RecordStore mrs) {
		Inventory inv = RPGMIDlet.instance.inventory;
		int num = 0;
		
		try {
			RPGMIDlet.instance.stage.party.removeAllElements();
			int numOfFlags = 0;
			for (int i = 1; i < 7; i++) {
				byte[] bytes = mrs.getRecord(i);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				Character player = null;
				if (i - 1 < RPGMIDlet.instance.stage.characters.size())
					player = (Character)RPGMIDlet.instance.stage.characters.elementAt(i - 1);
				Vector magicNames = new Vector();
				
				// A false marker leaves the character as it is.
				if (dis.readBoolean()) {
					player.id = dis.readInt();
					player.setExp(dis.readInt());
					player.setHp(dis.readInt());
					player.setArmour(dis.readInt());
					player.setPhysicalResistance(dis.readInt());
					player.setMagicalResistance(dis.readInt());
					player.setSpeed(dis.readInt());
					player.setDamage(dis.readInt());
					player.setPhysicalCC(dis.readInt());
					player.setMagicalCC(dis.readInt());
					player.setBreaker(dis.readInt());
					player.setSteal(dis.readInt());
					player.setRecovery(dis.readInt());
					player.setAvoid(dis.readInt());
					player.setPhysicalEvade(dis.readInt());
					player.setMagicalEvade(dis.readInt());
					player.setLuck(dis.readInt());
					player.setHitRate(dis.readInt());
					player.setShield(dis.readInt());
					player.setMapEffect(dis.readInt());
					// the stored bonus value is skipped
					dis.readInt();
					if (dis.readInt() == 1)
						player.setBoosted(true);
					else
						player.setBoosted(false);
					
					// player skills
					num = dis.readInt();
					for (int s = 0; s < num; s++) 
						player.setSkill(s, dis.readInt());
					
					// player magic names
					num = dis.readInt();
					for (int m = 0; m < num; m++) 
						magicNames.addElement(dis.readUTF());
					player.setMagicNames(magicNames);
				}
				
				dis.close();
				bais.close();
			}
			// Rebuilt only after all six slots are loaded, since the party was emptied above.
			RPGMIDlet.instance.stage.rebuildParty();
			
			byte[] bytes = mrs.getRecord(7);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			inv.setAmount(dis.readInt());
			
			Vector itemsForRead = new Vector();
			int earr = dis.readInt();
			for (int i = 0; i < earr; i++)
				itemsForRead.addElement(new int[]{dis.readInt(), dis.readInt()});
			// Items and equipment are replaced by new vectors of int pairs in stored order, not
			// merged with the old ones.
			inv.items = itemsForRead;
			
			itemsForRead = new Vector();
			earr = dis.readInt();
			for (int i = 0; i < earr; i++)
				itemsForRead.addElement(new int[]{dis.readInt(), dis.readInt()});
			inv.equipment = itemsForRead;
			
			dis.close();
			bais.close();
			closeStore(mrs);
		} catch (Exception ex) {
			closeStore(mrs);
		}
	}
	
	/**
	 * Writes main-store records from 8 onward: the caller's buffer as RECORD_STATS, then flag
	 * bits, counters and map buffers. The store is closed before saveMapFlags, which opens its
	 * own. Progress steps are percentages based on resourceCount; with resourceCount 20 the bar
	 * draws 5, 10 and 15 sprite steps before the map records. If the store cannot be opened, only
	 * the bar image and the 500 ms pause remain.
	 */
	void saveRecords(EffectTable resources, byte[] buffer, boolean drawProgressBar) {
		RecordStore mrs = openStore(mainStoreName, false);
		
		if (drawProgressBar) {
			graphics.drawImage(saveBar, barX, barY, 0);
			canvas.flushGraphics();
		}
		
		try {
			if (mrs != null) {
				if(drawProgressBar) drawProgressBar(100 / EffectTable.resourceCount, barX, barY);
				writeRecord(mrs, buffer, RECORD_STATS);
				saveFlagBits(RECORD_FLAG_BITS, mrs, canvas, graphics, resources, drawProgressBar);
				saveRecordInts(RECORD_COUNTERS, mrs, canvas, graphics, resources, drawProgressBar);
				closeStore(mrs);
				mrs = null;
				System.gc();
				saveMapFlags(RECORD_MAP_FLAGS, canvas, graphics, resources, drawProgressBar);
	
			}
			Thread.sleep(500);
		} catch (InterruptedException ie) {}
	}
	
	/**
	 * Fills the update store with the current characters (records 1–6) and inventory (7), then
	 * writes the flag at RECORD_STATS as valid or any write failure. The store is opened once,
	 * which creates it if absent, and closed at once, because the writers open it by name
	 * themselves. Always returns false.
	 */
	boolean migrateRecords(boolean valid, boolean drawProgressBar) {
		writeFailed = false;
		RecordStore mrs = openStore(updateStoreName, true);
		
		if (drawProgressBar) {
			graphics.drawImage(saveBar, barX, barY, 0);
			canvas.flushGraphics();
		}
		
		try {
			if (mrs != null) {
				closeStore(mrs);
				writeStages(updateStoreName);
				if(drawProgressBar) drawProgressBar(70, barX, barY);
				writeInventory(updateStoreName);
				if(drawProgressBar) drawProgressBar(100, barX, barY);
				RecordStore rms = openStore(updateStoreName, false);
				writeFlag(rms, RECORD_STATS, valid || writeFailed);
				closeStore(rms);
			}
		} catch (Exception e) {}
		
		return false;
	}
	
	// rewrites the stored bits of the listed flags in the saved flag record
	void updateFlags(EffectTable resources) {
		RecordStore mrs = openMainStore();
		byte[] bits = null;
		try {
			bits = mrs.getRecord(RECORD_FLAG_BITS);
		} catch (Exception e) {}
		// Flags are stored inverted, true as 0 and false as 1, matching saveFlagBits. Each flag
		// index is checked against every entry of changedFlags, so a flag listed twice gets the
		// same byte twice.
		for (int i = 0; i < resources.flags.length; i++) {
			for (int j = 0; j < resources.changedFlags.length; j++) {
				if (i == resources.changedFlags[j]) {
					if (resources.flags[i])
						bits[i] = (byte) 0;
					else
						bits[i] = (byte) 1;
				}
			}
		}
		// The whole flag record is rewritten in place.
		writeRecord(mrs, bits, RECORD_FLAG_BITS);
		closeStore(mrs);
	}
	
	/**
	 * Builds one byte per flag, true as 0 and false as 1; for example, flags {true, false} give
	 * bytes {0, 1}.
	 */
	void saveFlagBits(int rec, RecordStore mrs, GameCanvas canvas, Graphics g, EffectTable resources, boolean loadProgress) {
		byte[] bits = new byte[resources.flags.length];

		if(loadProgress) drawProgressBar(200 / EffectTable.resourceCount, barX, barY);
		for (int i = 0; i < resources.flags.length; i++) {
			if (resources.flags[i] == true)
				bits[i] = (byte) 0;
			else 
				bits[i] = (byte) 1;
		}
		writeRecord(mrs, bits, rec);
	}
	
	// store each counter as four big-endian bytes
	void saveRecordInts(int rec, RecordStore mrs, GameCanvas canvas, Graphics g, EffectTable resources, boolean loadProgress) {
		byte[] theInts = new byte[4 * resources.counters.length];

		if(loadProgress) drawProgressBar(300 / EffectTable.resourceCount, barX, barY);
		for (int i = 0; i < resources.counters.length; i++) {
			// For example, a counter of 258 (0x00000102) becomes the bytes 0, 0, 1, 2; negative
			// values keep their two's-complement bytes.
			theInts[0 + (4 * i)] = (byte) (0xFF & (resources.counters[i] >> 24));
			theInts[1 + (4 * i)] = (byte) (0xFF & (resources.counters[i] >> 16));
			theInts[2 + (4 * i)] = (byte) (0xFF & (resources.counters[i] >>  8));
			theInts[3 + (4 * i)] = (byte) (0xFF & (resources.counters[i]) >> 0);
		}
		writeRecord(mrs, theInts, rec);
	}
	
	/**
	 * Appends one record for each savedMapIds entry whose buffer is non-null, starting at
	 * firstRec. curRec advances only on a write, so null buffers leave no gap in the IDs. Progress
	 * counts four steps as already done: with resourceCount 20, i = 0 draws 20 steps and i = 16
	 * onward draws the full 100.
	 */
	void saveMapFlags(int firstRec, GameCanvas canvas, Graphics g, EffectTable resources, boolean loadProgress) {
		int curRec = 0;
		RecordStore mrs = openStore(mainStoreName, false);

		for (int i = 0; i < resources.savedMapIds.length; i ++ ) {
			// save memory by reopening the store every 10th record
			if (i % 10 == 0) {
				closeStore(mrs);
				mrs = null;
				System.gc();
				mrs = openStore(mainStoreName, false);
			}
			byte[] b = resources.getBufferByIndex(resources.savedMapIds[i]);
			if(loadProgress) drawProgressBar((100 * Math.min(4 + i, EffectTable.resourceCount)) / EffectTable.resourceCount, barX, barY);
			
			if (b != null) {
				// append record to records
				writeRecord(mrs, b, firstRec + curRec);
				curRec++;
			}
		}
		closeStore(mrs);
		mrs = null;
		System.gc();
	}
	
	/**
	 * Copies records 1–7 from the given open store into the init store under the same IDs, then
	 * writes the flag at RECORD_STATS. The given store is closed here after reading, so the caller
	 * must not close it again. Returns true only when every write succeeded, and false on any
	 * record-store error.
	 */
	boolean copyToBackup(RecordStore rms, boolean valid) {
		writeFailed = false;
		Vector stage = new Vector();
		
		try {
			for (int i = 1; i <= RECORD_INVENTORY; i++)
				stage.addElement(rms.getRecord(i));
			rms.closeRecordStore();
			rms = openStore(initStoreName, false);
			
			for (int i = 1; i <= RECORD_INVENTORY; i++)
				writeRecord(rms, (byte[])stage.elementAt(i - 1), i);
			
			writeFlag(rms, RECORD_STATS, valid || writeFailed);
			rms.closeRecordStore();
			return !writeFailed;
		} catch (RecordStoreNotFoundException rsnfe) { 
		} catch (RecordStoreException rse) {
		}
		
		return false;
	}
	
	/**
	 * Replaces record rec when the store already has that many records; otherwise it adds a new
	 * record, which takes the next ID. Writing IDs in ascending order from 1 therefore puts each
	 * one on its intended ID in a store with no deleted records. Any failure, including a null
	 * store, sets writeFailed instead of throwing.
	 */
	void writeRecord(RecordStore mrs, byte[] buffer, int rec) {
		try {
			if (rec > mrs.getNumRecords())
				mrs.addRecord(buffer, 0, buffer.length);
			else
				mrs.setRecord(rec, buffer, 0, buffer.length);
		} catch (Exception dae) {
			writeFailed = true;
		}
	}
	
	/**
	 * Opens the init store only if it is already listed and never creates it; returns null when it
	 * is missing or cannot be opened.
	 */
	RecordStore openInitStore() {
		RecordStore mrs = null;
		try {
			if (storeExists(initStoreName))
				mrs = RecordStore.openRecordStore(initStoreName, false);
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {}
		return mrs;
	}

	/**
	 * Same as openInitStore, for the main store.
	 */
	RecordStore openMainStore() {
		RecordStore mrs = null;
		try {
			if (storeExists(mainStoreName))
				mrs = RecordStore.openRecordStore(mainStoreName, false);
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {}
		return mrs;
	}

	/**
	 * Same as openInitStore, for the update store.
	 */
	RecordStore openUpdateStore() {
		RecordStore mrs = null;
		try {
			if (storeExists(updateStoreName))
				mrs = RecordStore.openRecordStore(updateStoreName, false);
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {}
		return mrs;
	}
	
	/**
	 * Opens the update-store name through the vendor and suite names from EffectTable, the MIDP
	 * form for a shared store of a named suite. Returns null when that store is not found or
	 * cannot be opened.
	 */
	RecordStore openOrCreateUpdateStore() {
		RecordStore mrs = null;
		try {
			mrs = RecordStore.openRecordStore(updateStoreName, EffectTable.vendorName, EffectTable.suiteName);
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {}
		return mrs;
	}
	
	/**
	 * Paints p copies of the sprite one pixel apart, starting at (xOff + 7, yOff + 15): the first
	 * in frame 0, the last in frame 2 and the rest in frame 1, then flushes once. For example, p =
	 * 3 paints frames 0, 1, 2 at x offsets 7, 8, 9, while p = 1 draws only frame 0. A p of zero or
	 * less draws nothing but still flushes.
	 */
	void drawProgressBar(int p, int xOff, int yOff) {
	  for (int i = 0; i < p; i++) {
		  if (i == 0)
			  progressSprite.setFrame(0);
		  else if (i == p - 1)
			  progressSprite.setFrame(2);
		  else
			  progressSprite.setFrame(1);
		  progressSprite.setPosition(xOff + 7 + i, yOff + 15);
		  progressSprite.paint(graphics);
	  }
	  canvas.flushGraphics();
	}
	
	/**
	 * Opens the named store, creating it when missing, with other suites allowed to read it but
	 * not write it; returns null on any record-store error.
	 */
	RecordStore openStore(String store, boolean create) {
		RecordStore mrs = null;
		
		// MIDP limits record store names to 32 characters, so longer names are rejected before the
		// call.
		if (store.length() > 32) // store name is too long 
			return null;
		
		try {
			mrs = RecordStore.openRecordStore(store, true, RecordStore.AUTHMODE_ANY, false);
		} catch (RecordStoreFullException rsfe) {
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreException rse) {}
		
		return mrs;
	}
	
	/** Closes the given RecordStore. */
	public void closeStore(RecordStore mrs) {
		if (mrs != null) {
			// Errors on close, such as a store that is not open, are ignored.
			try {
				mrs.closeRecordStore();
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (RecordStoreException rse) {}
		}
	}
	
	/**
	 * Searches the suite's store list for an exact name match; listRecordStores returns null when
	 * the suite has no stores, which counts as absent.
	 */
	boolean storeExists(String name) {
		String[] rms = RecordStore.listRecordStores();
		if (rms == null)
			return false;
		
		for (int i = 0; i < rms.length; i++)
			if (rms[i].equals(name))
				return true;
		
		return false;
	}
	
	/**
	 * Returns true only when the shared update store opens, has at least RECORD_STATS records, and
	 * its flag at that ID reads false. A missing store or any error gives false.
	 */
	boolean needsRepair() {
		RecordStore mrs = openOrCreateUpdateStore();
		boolean repaired = false;
		
		if (mrs != null) {
			try {
				if (mrs.getNumRecords() >= RECORD_STATS)
					if (!readBooleanRecord(mrs, RECORD_STATS))
						repaired = true;
			} catch(Exception e) {}
			
			closeStore(mrs);
		}
		
		return repaired;
	}

	/**
	 * Reports whether the init store exists with at least RECORD_STATS records; with validOnly,
	 * its flag at RECORD_STATS must also read false.
	 */
	boolean hasMainStore(boolean validOnly) {
		RecordStore mrs = openInitStore();
		boolean hasStore = false;
		
		if (mrs != null) {
			try {
				if (mrs.getNumRecords() >= RECORD_STATS)
					if (validOnly) {
						if (!readBooleanRecord(mrs, RECORD_STATS))
							hasStore = true;
					} else
						hasStore = true;
			} catch(RecordStoreNotOpenException rsnoe) {
			}
			closeStore(mrs);
		}
		
		return hasStore;
	}
	
	/**
	 * Reports whether the main store has at least RECORD_INVENTORY + resourceCount + 1 records;
	 * with validOnly, the flag at that ID must also read false.
	 */
	boolean hasSaveRecords(boolean validOnly) {
		RecordStore mrs = openMainStore();
		boolean hasStore = false;
		
		if (mrs != null) {
			try {
				if (mrs.getNumRecords() >= RECORD_INVENTORY + EffectTable.resourceCount + 1)
					if (validOnly) {
						if (!readBooleanRecord(mrs, RECORD_INVENTORY + EffectTable.resourceCount + 1))
							hasStore = true;
					} else
						hasStore = true;
			} catch(RecordStoreNotOpenException rsnoe) {
			}
			closeStore(mrs);
		}
		
		return hasStore;
	}
	
	/**
	 * Reports whether the update store exists with at least RECORD_STATS records; with validOnly,
	 * its flag must also read false.
	 */
	boolean hasUpdateStore(boolean validOnly) {
		RecordStore mrs = openUpdateStore();
		boolean hasStore = false;
		
		if (mrs != null) {
			try {
				if (mrs.getNumRecords() >= RECORD_STATS)
					if (validOnly) {
						if (!readBooleanRecord(mrs, RECORD_STATS))
							hasStore = true;
					} else
						hasStore = true;
			} catch(Exception e) {}
			
			closeStore(mrs);
		}
		
		return hasStore;
	}
	
	/**
	 * Returns the first byte of record rec as a boolean, where non-zero is true; any record-store
	 * or I/O error gives false.
	 */
	boolean readBooleanRecord(RecordStore mrs,int rec) {
		try {
			byte[] bytes = mrs.getRecord(rec);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			return dis.readBoolean();
		} catch (RecordStoreNotOpenException rsnoe) {
			return false;
		} catch (InvalidRecordIDException iride) {
			return false;
		} catch (RecordStoreException rse) {
			return false;
		} catch (IOException ioe) {
			return false;
		}
	}
	
	/**
	 * Checks presence only; none of the three calls reads the stored flag.
	 */
	boolean allStoresReady() {
		if (hasUpdateStore(false) && hasSaveRecords(false) && hasMainStore(false))
			return true;
		return false;
	}

}
