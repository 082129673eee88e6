package kr.y2b.pentalk.drawing;

/**
 * Records answer-play events as one compact string and reads them back. Each event is its delay in
 * base 32 followed by a one-character id symbol, then a payload for deck and click events. For
 * example, addPlayStartEvent(40) appends "18@", because 40 = 1*32 + 8.
 */
public class AnswerData {

	/**
	 * Delays and indexes are written in base 32. Index 11 is written "b", and 0 to 31 fit in one
	 * character.
	 */
	public static final int RADIX = 32;

	// Data and walker fields
	private StringBuffer mString;
	/**
	 * mWalker is the read position and mPrevWalkerEvent is the type last read. mHasPotential
	 * becomes true once an event has been read, which allows '/' to be read.
	 */
	private int mWalker, mPrevWalkerEvent;
	private boolean mHasPotential;

	// Recorder field
	private int mPrevEvent;

	// Constructor
	public AnswerData() {
		mString = new StringBuffer();
		// -1 matches no event id, so the first recorded event is always written in full.
		mPrevEvent = -1;

		mWalker = 0;
		mPrevWalkerEvent = -1;
		mHasPotential = false;
	}

	public AnswerData(String data) {
		mString = new StringBuffer();
		mString.append(data);
		mPrevEvent = -1;

		mWalker = 0;
		mPrevWalkerEvent = -1;
		mHasPotential = false;
	}

	// String method
	public String getDataString() {
		return mString.toString();
	}

	/**
	 * This does not reset the read position or mPrevEvent. Call resetEvent before reading the new
	 * data.
	 */
	public void setAnswerData(String data) {
		mString = new StringBuffer();
		mString.append(data);
	}

	// Method for reading events from the target 'String'
	public void resetEvent() {
		mWalker = 0;

		mPrevWalkerEvent = -1;
		mHasPotential = false;
	}

	/**
	 * This is also true for an empty string.
	 */
	public boolean isEmptyEvent() {
		return mWalker >= mString.length();
	}

	/**
	 * Returns null at the end of the data or when the rest cannot form an event. A null return
	 * does not always move mWalker.
	 */
	public AnswerEvent getNextEvent() {
		AnswerEvent event = null;

		if (isEmptyEvent()) {
			// Do nothing
		} else {
			int index = mWalker;

			int delay = 0, id = 0;

			// Firstly, check the character
			mString.charAt(mWalker);

			if (mWalker + 1 >= mString.length()) {
				// Counter-measure for 'String.charAt()' exception
				event = null;
			} else if ((mString.charAt(mWalker) == '0')
					&& (AnswerEvent.convertCharToID(mString.charAt(mWalker + 1)) != -1)) {
				// A '0' directly followed by a symbol means zero delay. index then points at the
				// symbol.
				delay = 0;
				id = AnswerEvent.convertCharToID(mString.charAt(mWalker + 1));
				index++;

				mHasPotential = true;
			} else {
				// '/' repeats the previous event's type with no delay
				if (mHasPotential && (mString.charAt(mWalker) == '/')) {
					// The private overload reads a '/' repeat, taking the type from the previous
					// event. It only handles deck set, deck click and answer click, the types the
					// recorders write '/' for.
					return getNextEvent(mPrevWalkerEvent);
				}

				// Else, regular event.
				while (true) {
					// Scan to the first id symbol. Everything before it is the base-32 delay. For
					// example, "1g&3" gives delay 48, CLICKDECK, index 3.
					if (AnswerEvent.convertCharToID(mString.charAt(index)) != -1) {
						id = AnswerEvent.convertCharToID(mString.charAt(index));
						int beginIndex = mWalker;
						int endIndex = index;
						String temp = mString.subSequence(beginIndex, endIndex)
								.toString();

						// Non-base-32 characters before the symbol make this throw
						// NumberFormatException.
						delay = Integer.parseInt(temp, AnswerData.RADIX);

						mHasPotential = true;

						break;
					}

					index++;

					if (index < mString.length()) {
						continue;
					} else {
						return null;
					}
				}
			}

			// Every case moves mWalker past the symbol. Payload types also move it past their
			// payload.
			switch (id) {
			case AnswerEvent.EVENT_PLAYSTART:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			case AnswerEvent.EVENT_PLAYFAST:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			case AnswerEvent.EVENT_PLAYFINISH:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			case AnswerEvent.EVENT_SETDECK:
				mWalker = index + 1;

				// The deck payload is the next 12 characters.
				if (mWalker + 12 > mString.length()) {
					// Counter-measure for 'String.charAt()' exception
					event = null;
				} else {
					// delay(????), id(%), string[mWalker ~ mWalker + 11]
					String temp = mString.subSequence(mWalker, mWalker + 12)
							.toString();

					event = new AnswerEvent(delay, id, temp);
					mPrevWalkerEvent = id;

					mWalker += 12;
				}
				break;

			case AnswerEvent.EVENT_CLEARANSWER:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			case AnswerEvent.EVENT_CLICKDECK:
				mWalker = index + 1;

				if (mWalker + 1 > mString.length()) {
					// Counter-measure for 'String.charAt()' exception
					event = null;
				} else {
					// delay(????), id(&), 0-9.a-l(0-11)
					String temp = mString.subSequence(mWalker, mWalker + 1)
							.toString();

					// The payload is one base-32 character, so "b" reads as 11.
					int res = Integer.parseInt(temp, AnswerData.RADIX);

					event = new AnswerEvent(delay, id, res);

					mWalker += 1;
					mPrevWalkerEvent = id;
				}
				break;

			case AnswerEvent.EVENT_CLICKANSWER:
				mWalker = index + 1;

				if (mWalker + 1 > mString.length()) {
					// Counter-measure for 'String.charAt()' exception
					event = null;
				} else {
					// delay(????), id(!), 0-7(0-7)
					String temp = mString.subSequence(mWalker, mWalker + 1)
							.toString();

					int res = Integer.parseInt(temp, AnswerData.RADIX);

					event = new AnswerEvent(delay, id, res);

					mWalker++;
					mPrevWalkerEvent = id;
				}
				break;

			case AnswerEvent.EVENT_SOLVED:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			case AnswerEvent.EVENT_PASS:
				mWalker = index + 1;

				event = new AnswerEvent(delay, id);
				mPrevWalkerEvent = id;
				break;

			}
			

		}

		return event;
	}

	private AnswerEvent getNextEvent(int type) {
		AnswerEvent event = null;

		int delay = 0;
		int id = type;

		switch (type) {
		case AnswerEvent.EVENT_CLICKANSWER:
			// Skips the '/' before reading the payload.
			mWalker += 1;

			if (mWalker + 1 > mString.length()) {
				// Counter-measure for 'String.charAt()' exception
				event = null;
			} else {
				// delay(????), id(!), 0-7(0-7)
				String temp = mString.subSequence(mWalker, mWalker + 1)
						.toString();

				int res = Integer.parseInt(temp, AnswerData.RADIX);

				event = new AnswerEvent(delay, id, res);

				mWalker += 1;
			}
			break;

		case AnswerEvent.EVENT_SETDECK:
			mWalker += 1;

			if (mWalker + 12 > mString.length()) {
				// Counter-measure for 'String.charAt()' exception
				event = null;
			} else {
				// delay(????), id(%), string[mWalker ~ mWalker + 11]
				String temp = mString.subSequence(mWalker, mWalker + 12)
						.toString();

				// mPrevWalkerEvent equals type here.
				event = new AnswerEvent(delay, mPrevWalkerEvent, temp);

				mWalker += 12;
			}
			break;

		case AnswerEvent.EVENT_CLICKDECK:
			mWalker += 1;

			if (mWalker + 1 > mString.length()) {
				// Counter-measure for 'String.charAt()' exception
				event = null;
			} else {
				// delay(????), id(&), 0-9.a-l(0-11)
				String temp = mString.subSequence(mWalker, mWalker + 1)
						.toString();

				int res = Integer.parseInt(temp, AnswerData.RADIX);

				event = new AnswerEvent(delay, id, res);

				mWalker += 1;
			}
			break;

		}

		return event;
	}
	// Method for recording events from the user
	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addPlayStartEvent(int delay) {
		// delay(????), id(@)
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_PLAYSTART)) {
			// A zero-delay repeat of the same event type appends nothing.
			mPrevEvent = AnswerEvent.EVENT_PLAYSTART;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}
	
	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addPlayFastEvent(int delay) {
		// delay(????), id(#)
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_PLAYFAST)) {
			mPrevEvent = AnswerEvent.EVENT_PLAYFAST;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addPlayFinishEvent(int delay) {
		// delay(????), id($)
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_PLAYFINISH)) {
			mPrevEvent = AnswerEvent.EVENT_PLAYFINISH;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addSetDeckEvent(int delay, String deck) {
		// delay(????), id(%), string[12]
		if ((delay == 0) && (mPrevEvent == AnswerEvent.EVENT_SETDECK)) {
			// If the previous event is identical
			mString.append('/');
		} else {
			mPrevEvent = AnswerEvent.EVENT_SETDECK;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
		// The payload is appended after '/' too, so the reader can take the type from the previous
		// event. The deck must be 12 characters for it to read back.
		mString.append(deck);
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addClearAnswerEvent(int delay) {
		// delay(????), id(^)
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_CLEARANSWER)) {
			mPrevEvent = AnswerEvent.EVENT_CLEARANSWER;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 * @param index
	 *            : clicked deck's index
	 */
	public void addClickDeckEvent(int delay, int index) {
		// delay(????), id(&), 0-9.a-l(0-11)
		if ((delay == 0) && (mPrevEvent == AnswerEvent.EVENT_CLICKDECK)) {
			// If the previous event is identical
			mString.append('/');
		} else {
			mPrevEvent = AnswerEvent.EVENT_CLICKDECK;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
		// Only indexes 0 to 31 stay one character, and one character is all the reader takes.
		mString.append(Integer.toString(index, AnswerData.RADIX));
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 * @param index
	 *            : clicked answer's index
	 */
	public void addClickAnswerEvent(int delay, int index) {
		// delay(????), id(!), 0-7(0-7)
		if ((delay == 0) && (mPrevEvent == AnswerEvent.EVENT_CLICKANSWER)) {
			// If the previous event is identical
			mString.append('/');
		} else {
			mPrevEvent = AnswerEvent.EVENT_CLICKANSWER;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
		mString.append(Integer.toString(index, AnswerData.RADIX));

	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addSolvedEvent(int delay) {
		// delay(????), id(()
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_SOLVED)) {
			mPrevEvent = AnswerEvent.EVENT_SOLVED;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}

	/**
	 * @param delay
	 *            : The delay from now to the previous event
	 */
	public void addPassEvent(int delay) {
		// delay(????), id())
		if ((delay != 0) || (mPrevEvent != AnswerEvent.EVENT_PASS)) {
			mPrevEvent = AnswerEvent.EVENT_PASS;
			mString.append(Integer.toString(delay, AnswerData.RADIX));
			mString.append(AnswerEvent.convertIDToChar(mPrevEvent));
		}
	}

	/**
	 * This is a length in characters, not a count of events.
	 */
	public int getEventLength() {
		return mString.length();
	}

}
