/*
 * Mutable value holder for one talk room from the local user's side: the talk key, the partner's
 * key, name, photo and gender, a combo value, a state code and an old key. Every field is set by
 * the single constructor and each has a setter. The object performs no checks and keeps no derived
 * state.
 */
package kr.y2b.pentalk.atom;

import kr.y2b.pentalk.database.DatabaseManager;

public class Room {
	private String oldKey = DatabaseManager.NODATA;
	private String talkKey, partnerName, partnerPhoto, partnerKey, partnerGender;

	private int combo, state;
	/**
	 * Arguments are positional, and the strings gender and oldKey come after the two ints rather
	 * than beside the other partner fields, so callers must keep that order.
	 */
	public Room(String talkkey, String name, String photo, String partnerKey,
			int combo, int state, String gender, String oldKey) {
		this.talkKey = talkkey;
		this.partnerName = name;
		this.partnerPhoto = photo;
		this.partnerKey = partnerKey;
		this.combo = combo;
		this.state = state;
		this.partnerGender = gender;
		this.oldKey = oldKey;
	}

	public String getTalkKey() {
		return talkKey;
	}

	public void setTalkKey(String talkKey) {
		this.talkKey = talkKey;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public String getPartnerPhoto() {
		return partnerPhoto;
	}

	public void setPartnerPhoto(String partnerPhoto) {
		this.partnerPhoto = partnerPhoto;
	}

	public String getPartnerKey() {
		return partnerKey;
	}

	public void setPartnerKey(String partnerKey) {
		this.partnerKey = partnerKey;
	}

	public String getPartnerGender() {
		return partnerGender;
	}

	public int getState() {
		return state;
	}

	public String getOldKey() {
		return oldKey;
	}
	
	public void setPartnerGender(String partnerGender) {
		this.partnerGender = partnerGender;
	}

	public void setOldKey(String oldKey) {
		this.oldKey = oldKey;
	}

	public int getCombo() {
		return combo;
	}

	public void setCombo(int combo) {
		this.combo = combo;
	}

	public void setState(int state) {
		this.state = state;
	}
}
