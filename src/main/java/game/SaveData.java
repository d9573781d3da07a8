package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SaveData {

	public SaveData() {
	}

	public SaveData(String name, int level, byte kind, byte strength,
			byte agility, byte wisdom, byte luck, String description) {
		this.name = name;
		this.level = level;
		this.kind = kind;
		this.strength = strength;
		this.agility = agility;
		this.wisdom = wisdom;
		this.luck = luck;
		this.description = description;
	}

	String name;
	int level;
	byte kind;
	byte strength;
	byte agility;
	byte wisdom;
	byte luck;
	String description;

	public byte[] toBytes() {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(o);
			d.writeUTF(name);
			d.writeInt(level);
			d.writeByte(kind);
			d.writeByte(strength);
			d.writeByte(agility);
			d.writeByte(wisdom);
			d.writeByte(luck);
			d.writeUTF(description);
			d.flush();
			bytes = o.toByteArray();
			d.close();
			o.close();
		} catch (Exception e) {
		}

		return bytes;
	}

	public void fromBytes(byte[] bytes) {

		try {
			ByteArrayInputStream o = new ByteArrayInputStream(bytes);
			DataInputStream d = new DataInputStream(o);
			this.name = d.readUTF();
			this.level = d.readInt();
			this.kind = d.readByte();
			this.strength = d.readByte();
			this.agility = d.readByte();
			this.wisdom = d.readByte();
			this.luck = d.readByte();
			this.description = d.readUTF();
			d.close();
			o.close();
		} catch (Exception e) {

		}
	}
}
