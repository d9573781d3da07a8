/*
 * Reads a party's battle data from two bundled binary resources: loadPartyHeader parses an entry
 * table and two strings from /text/Party/<id>, and loadPartyEvents parses /text/Party/<id>e into
 * StatusEffectGroup objects holding SaveWriter commands. Fields are read strictly in stream order,
 * so the layout here must match the files byte for byte. Each method returns null if the resource
 * is missing or any read throws. Static SaveWriter calls made during event parsing have already
 * run if a later read fails.
 */
package battle;

import java.io.DataInputStream;
import java.util.Vector;

/**
	Class for loading party data
*/
public class PartyLoader {
	/**
		Creates a PartyLoader object
		@return the created PartyLoader object
	*/
	public static PartyLoader create() {
		return new PartyLoader();
	}

	/**
		Loads the formation information of the party
		@param id the id of the party
		@return the formation information of the party
	*/
	public Vector loadPartyHeader(int id) {
		Vector vt = new Vector();
		try {
			// The leading slash makes the path absolute, so id 7 opens /text/Party/7.
			DataInputStream is = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/text/Party/").append(id).toString()));
			byte enemyCount = is.readByte();
			// Slot 0 holds the count and entry i fills slots 3i+1 to 3i+3, so a count of 2 gives
			// length 7: [2, a0, b0, c0, a1, b1, c1]. A negative count byte makes the allocation
			// throw, and the method returns null.
			int[] positions = new int[enemyCount*3+1];
			positions[0] = enemyCount;
			for(int i=0;i<enemyCount;i++) {
				positions[3*i+1] = is.readInt();
				positions[3*i+2] = is.readInt();
				positions[3*i+3] = is.readInt();
			}
			vt.addElement(positions);
			vt.addElement(is.readUTF());
			vt.addElement(is.readUTF());
			is.close();
		} catch(Exception e) { return null; }
		return vt;
	}

	/**
		Loads the event information of the party
		@param id the id of the party
		@return the event information of the party
	*/
	public Vector loadPartyEvents(int id) {
		Vector vt = new Vector();
		try {
			DataInputStream is = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/text/Party/").append(id).append("e").toString()));
			// A leading flag; true calls SaveWriter.blockFlee before anything else is read.
			if(is.readBoolean()) { SaveWriter.blockFlee(); }

			int size = is.readInt();
			// Records vary in length: the two booleans follow only when the int is positive, so a
			// record with 0 or less is just four bytes. The loop index i, not the int, is what
			// hideMonster and makeMonsterImmortal receive.
			for(int i=0;i<size;i++) {
				int dummy = is.readInt();
				if(dummy > 0) {
					if(is.readBoolean()) {
						SaveWriter.hideMonster(i);
					}
					if(is.readBoolean()) {
						SaveWriter.makeMonsterImmortal(i);
					}
				}
			}

			// Groups
			size = is.readInt();
			// Each group is five ints for StatusEffectGroup, then a command count; commands are
			// added to the group in stream order.
			for(int i=0;i<size;i++) {
				// Create a new group
				StatusEffectGroup reb = new StatusEffectGroup(is.readInt(),is.readInt(),is.readInt(),is.readInt(),is.readInt());

				int commandCount = is.readInt();
				for(int j=0;j<commandCount;j++) {
					// Create a new event command
					byte commandType = is.readByte();
					SaveWriter cmd = new SaveWriter(commandType);

					// Each case reads only its type's payload; a type with no case, such as 9 or
					// 14, reads nothing more but is still added to the group.
					switch(commandType) {
						case 1:
							cmd.text = is.readUTF();
							break;
						case 2:
							cmd.silent = is.readBoolean();
							if(!cmd.silent) { cmd.musicName = is.readUTF(); }
							cmd.useVolumeFade = is.readBoolean();
							cmd.fadeIn = is.readBoolean();
							break;
						case 3:
							cmd.imagePath = is.readUTF();
							break;
						case 4:
							cmd.increase = is.readBoolean();
							cmd.mode = is.readByte();
							cmd.amount = is.readInt();
							cmd.targetId = is.readInt();
							break;
						case 5:
							cmd.increase = is.readBoolean();
							cmd.stateId = is.readInt();
							cmd.applyToAll = is.readBoolean();
							// Here and in the similar cases the target field is written only when
							// applyToAll is false.
							if(!cmd.applyToAll) { cmd.targetId = is.readInt(); }
							break;
						case 6:
							cmd.increase = is.readBoolean();
							cmd.amount = is.readInt();
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.targetId = is.readInt(); }
							cmd.minOneFloor = is.readBoolean();
							break;
						case 7:
							cmd.increase = is.readBoolean();
							cmd.amount = is.readInt();
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.targetId = is.readInt(); }
							break;
						case 8:
							cmd.selectedIndex = is.readInt();
							cmd.newMonsterId = is.readInt();
							break;
						case 10:
							cmd.increase = is.readBoolean();
							cmd.amount = is.readInt();
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.selectedIndex = is.readInt(); }
							break;
						case 11:
							cmd.increase = is.readBoolean();
							cmd.amount = is.readInt();
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.selectedIndex = is.readInt(); }
							break;
						case 12:
							cmd.increase = is.readBoolean();
							if(is.readBoolean()) {
								cmd.itemName = is.readUTF();
								cmd.targetId = is.readInt();
							}
							break;
						case 13:
							cmd.increase = is.readBoolean();
							cmd.mode = is.readByte();
							cmd.amount = is.readInt();
							cmd.selectedIndex = is.readInt();
							break;
						case 15:
							cmd.selectedIndex = is.readInt();
							break;
						case 16:
							cmd.increase = is.readBoolean();
							cmd.stateId = is.readInt();
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.selectedIndex = is.readInt(); }
							break;
						case 17:
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.targetId = is.readInt(); }
							break;
						case 18:
							cmd.applyToAll = is.readBoolean();
							if(!cmd.applyToAll) { cmd.selectedIndex = is.readInt(); }
							break;
						case 19:
							cmd.targetId = is.readInt();
							cmd.newTargetId = is.readInt();
							break;
						case 20:
							cmd.frameWidth = is.readInt();
							cmd.frameHeight = is.readInt();
							cmd.frameCount = is.readInt();
							cmd.spriteX = is.readInt();
							// The stored Y is offset by BattleScreen.BASE_Y.
							cmd.spriteY = is.readInt()+BattleScreen.BASE_Y;
							// The sequence length is a signed byte, so at most 127 entries; a
							// negative length throws and the load returns null.
							byte frameSize = is.readByte();
							cmd.frameSequence = new int[frameSize];
							for(int k=0;k<frameSize;k++) {
								cmd.frameSequence[k] = is.readInt();
							}
							cmd.frameInterval = is.readLong();
							cmd.spriteName = is.readUTF();
							cmd.loop = is.readBoolean();
							break;
						case 21:
							cmd.shakeInterval = is.readLong();
							cmd.shakeCount = is.readInt();
							cmd.shakeRange = is.readInt();
							break;
						case 22:
							// The target kind uses up to two booleans: true gives type 1 with
							// selectedIndex, false then true gives type 0 with targetId, and false
							// then false gives type -1.
							if(is.readBoolean()) {
								cmd.targetType = 1;
								cmd.selectedIndex = is.readInt();
							} else {
								if(is.readBoolean()) {
									cmd.targetType = 0;
									cmd.targetId = is.readInt();
								} else {
									cmd.targetType = -1;
								}
							}
							cmd.actionType = is.readByte();
							switch(cmd.actionType) {
								case 1:
									cmd.skillId = is.readInt();
									break;
							}
							cmd.targetParam = is.readInt();
							cmd.actNow = is.readBoolean();
							break;
					}
					reb.addEffect(cmd);
				}
				vt.addElement(reb);
			}
			is.close();
		} catch(Exception e) { return null; }
		return vt;
	}
}
