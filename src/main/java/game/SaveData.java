/*
 * Holds a save slot's player image path, map id, tile position, frame, speed, idle limit and
 * description, and converts them to and from a byte array with data streams. fromBytes must read
 * fields in exactly the order toBytes writes them.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveData {

	public SaveData() {
	}

	public SaveData(String playerImage, int mapId, byte playerCol, byte playerRow,
			byte playerFrame, byte playerSpeed, byte playerIdle, String description) {
		this.playerImage = playerImage;
		this.mapId = mapId;
		this.playerCol = playerCol;
		this.playerRow = playerRow;
		this.playerFrame = playerFrame;
		this.playerSpeed = playerSpeed;
		this.playerIdle = playerIdle;
		this.description = description;
	}

	String playerImage;
	int mapId;
	byte playerCol;
	byte playerRow;
	byte playerFrame;
	byte playerSpeed;
	byte playerIdle;
	String description;

	/**
	 * Returns null if writing fails, for example when playerImage or description is null, since
	 * writeUTF throws on a null string.
	 */
	public byte[] toBytes() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(o);
			d.writeUTF(playerImage);
			d.writeInt(mapId);
			// Each position and setting is stored as one signed byte, so values must lie between
			// -128 and 127.
			d.writeByte(playerCol);
			d.writeByte(playerRow);
			d.writeByte(playerFrame);
			d.writeByte(playerSpeed);
			d.writeByte(playerIdle);
			d.writeUTF(description);
			d.flush();
			bytes = o.toByteArray();
			d.close();
			o.close();
		} catch (Exception e) {
		}

		return bytes;
	}

	/**
	 * On a null, short or malformed array the exception is swallowed; fields read before the
	 * failure keep their new values and the rest keep their old ones.
	 */
	public void fromBytes(byte[] bytes) {

		try {
			ByteArrayInputStream o = new ByteArrayInputStream(bytes);
			DataInputStream d = new DataInputStream(o);
			this.playerImage = d.readUTF();
			this.mapId = d.readInt();
			this.playerCol = d.readByte();
			this.playerRow = d.readByte();
			this.playerFrame = d.readByte();
			this.playerSpeed = d.readByte();
			this.playerIdle = d.readByte();
			this.description = d.readUTF();
			d.close();
			o.close();
		} catch (Exception e) {

		}
	}
}
