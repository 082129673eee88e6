/*
 * Defines the nine event type ids used in AnswerData's recorded strings, a value object for one
 * decoded event, and the two-way mapping between each id and a one-character symbol. Every symbol
 * is punctuation and lies outside the base-32 digits 0-9 and a-v. That lets AnswerData scan past
 * delay digits until it meets a symbol.
 */
package kr.y2b.pentalk.drawing;

public class AnswerEvent {

	// Event type
	public static final int EVENT_PLAYSTART = 1;
	public static final int EVENT_PLAYFAST = 2;
	public static final int EVENT_PLAYFINISH = 3;
	public static final int EVENT_SETDECK = 4;
	public static final int EVENT_CLEARANSWER = 5;
	public static final int EVENT_CLICKDECK = 6;
	public static final int EVENT_CLICKANSWER = 7;
	public static final int EVENT_SOLVED = 8;
	public static final int EVENT_PASS = 9;

	// Instance fields
	private int mEventType;
	private int mDelay;

	private String mDeck; // for EVENT_SETDECK
	/**
	 * Stays 0 when the two-argument or deck constructor is used, and mDeck likewise stays null, so
	 * callers should check the event type before reading either one.
	 */
	private int mIndex; // for EVENT_CLICKANSWER or EVENT_CLICKDECK

	// Constructor
	public AnswerEvent(int delay, int type) {
		mEventType = type;
		mDelay = delay;
	}

	public AnswerEvent(int delay, int type, String deck) {
		mEventType = type;
		mDelay = delay;
		mDeck = deck;
	}

	public AnswerEvent(int delay, int type, int index) {
		mEventType = type;
		mDelay = delay;
		mIndex = index;
	}

	// Getters
	public int getDelay() {
		return mDelay;
	}

	public int getEventType() {
		return mEventType;
	}

	public String getDeck() {
		return mDeck;
	}

	public int getIndex() {
		return mIndex;
	}

	////// Static functions
	public static int convertCharToID(char symbol) {
		// Returns -1 for any character that is not an event symbol; AnswerData's parser reads -1
		// as still being inside the delay digits and keeps scanning.
		int id = -1;

		switch (symbol) {

		case '@':
			id = AnswerEvent.EVENT_PLAYSTART;
			break;

		case '#':
			id = AnswerEvent.EVENT_PLAYFAST;
			break;

		case '$':
			id = AnswerEvent.EVENT_PLAYFINISH;
			break;

		case '%':
			id = AnswerEvent.EVENT_SETDECK;
			break;

		case '^':
			id = AnswerEvent.EVENT_CLEARANSWER;
			break;

		case '&':
			id = AnswerEvent.EVENT_CLICKDECK;
			break;

		case '!':
			id = AnswerEvent.EVENT_CLICKANSWER;
			break;

		case '(':
			id = AnswerEvent.EVENT_SOLVED;
			break;

		case ')':
			id = AnswerEvent.EVENT_PASS;
			break;

		}

		return id;
	}

	public static char convertIDToChar(int id) {
		// Inverse of convertCharToID for ids 1 to 9; any other id falls through the switch and
		// yields the char 0.
		char symbol = 0;

		switch (id) {
		case AnswerEvent.EVENT_PLAYSTART:
			symbol = '@';
			break;
			
		case AnswerEvent.EVENT_PLAYFAST:
			symbol = '#';
			break;

		case AnswerEvent.EVENT_PLAYFINISH:
			symbol = '$';
			break;

		case AnswerEvent.EVENT_SETDECK:
			symbol = '%';
			break;

		case AnswerEvent.EVENT_CLEARANSWER:
			symbol = '^';
			break;

		case AnswerEvent.EVENT_CLICKDECK:
			symbol = '&';
			break;

		case AnswerEvent.EVENT_CLICKANSWER:
			symbol = '!';
			break;

		case AnswerEvent.EVENT_SOLVED:
			symbol = '(';
			break;

		case AnswerEvent.EVENT_PASS:
			symbol = ')';
			break;

		}

		return symbol;
	}
}
