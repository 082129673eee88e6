/*
 * Defines the string keys for a talk record's fields: event list, device width, both users,
 * correctness, combo, word, update time, visibility and activity flags; changing a value changes
 * the key used to store or read that field.
 */
package kr.y2b.pentalk.drawing;

public class TalkData {
	// Key values for the talk data
	
	public static final String KEY_EVENT_LIST = "event";
	public static final String KEY_DEVICE_WIDTH = "width";
	public static final String KEY_TALK_DATA = "talk";
	public static final String KEY_USER_FROM = "userFrom";
	public static final String KEY_USER_TO = "userTo";
	public static final String KEY_CORRECT = "isCorrect";
	public static final String KEY_COMBO = "combo";
	public static final String KEY_WORD = "word";
	public static final String KEY_UPDATEDTIME = "updatedTime";
	public static final String KEY_PUBLIC = "isPublic";
	public static final String KEY_ACTIVE = "isActive";
	public static final String KEY_ANSWER_LIST = "event_word";
}
