/*
 * Encodes drawing actions as a compact text string and decodes them back one event at a time. Each
 * event type has a marker character, written only when the type changes, so a run of same-type
 * events shares one marker and the decoder treats unmarked payloads as continuing the last type.
 * Coordinates and colour ids take two base-32 digits and stroke ids one character. Writing state
 * (mPrevEvent) and reading state (mWalker, mPrevWalkerEvent) are separate, so resetEvent restarts
 * a replay without touching the recorded data.
 */
package kr.y2b.pentalk.drawing;

public class DrawingData {
	public static final int DEFAULT_CANVAS_SIZE = 800; // This value is 'standard' size of the canvas for width or height.
	
	/**
	 * Base for payload digits; two digits cover 0 to 1023, enough for the 800-unit canvas.
	 */
	public static final int RADIX = 32;

	public static final int EVENT_TOUCHDOWN = 1;
	public static final int EVENT_TOUCHMOVE = 2;
	public static final int EVENT_TOUCHUP = 3;
	public static final int EVENT_SETCOLOR = 4;
	public static final int EVENT_SETSTROKE = 5;
	public static final int EVENT_CLEARCANVAS = 6;

	private StringBuffer mString = new StringBuffer();
	/**
	 * Type of the last appended event, -1 before any; decides whether a marker must be written.
	 */
	private int mPrevEvent;

	/**
	 * Read position in mString; each decoded event moves it past its marker and payload.
	 */
	private int mWalker;
	private int mPrevWalkerEvent;
	
	/**
	 * Decoded event; only the fields matching mEventType are set, and the rest stay 0.
	 */
	public class DrawingEvent {
		public int mEventType;
		public int mX, mY, mColor, mStroke;
		
		public int mCount;
		
		public DrawingEvent(int event) {
			mEventType = event;
		}
		
		public DrawingEvent(int event, int data) {
			// data goes to mColor only for EVENT_SETCOLOR and to mStroke for every other type.
			if (event == EVENT_SETCOLOR)
				mColor = data;
			else
				mStroke = data;

			mEventType = event;
		}
		
		public DrawingEvent(int event, int x, int y) {
			mEventType = event;
			mX = x;
			mY = y;
		}
	}
	
	public DrawingData() {
		mPrevEvent = -1;
		mWalker = 0;
		mPrevWalkerEvent = -1;
	}
	
	public DrawingData(String data) {
		mString.append(data);
		mPrevEvent = -1;
		mPrevWalkerEvent = -1;
		mWalker = 0;
	}
	
	/**
	 * Replaces the data but keeps mWalker, mPrevWalkerEvent and mPrevEvent, so call resetEvent
	 * before replaying it.
	 */
	public void setDrawing(String data) {
		mString = new StringBuffer();
		mString.append(data);
	}
	
	public void resetEvent() {
		mWalker = 0;
		mPrevWalkerEvent = -1;
	}
	
	public boolean isEmptyEvent() {
		if (mWalker >= mString.length()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null at the end, and also when an unmarked character follows a touch up or clear,
	 * which the overload skips; use isEmptyEvent, not null, to detect the end.
	 */
	public DrawingEvent getNextEvent() {
		DrawingEvent event = null;
		
		if (isEmptyEvent()) // Case for empty string
			return null;
		
		Character ch = mString.charAt(mWalker);
		int eventID = convertCharToID(ch);
		
		switch (eventID) {
			case EVENT_TOUCHDOWN:
				{
					// The payload follows the marker: x in the next two characters, y in the two
					// after.
					String xs = (mString.subSequence(mWalker+1, mWalker + 3)).toString();
					String ys = (mString.subSequence(mWalker+3, mWalker + 5)).toString();
					
					int x = Integer.parseInt(xs, RADIX);
					int y = Integer.parseInt(ys, RADIX);
					
					mWalker += 5;
					
					event = new DrawingEvent(eventID, x, y);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			case EVENT_TOUCHMOVE:
				{
					String xs = (mString.subSequence(mWalker+1, mWalker + 3)).toString();
					String ys = (mString.subSequence(mWalker+3, mWalker + 5)).toString();
					
					int x = Integer.parseInt(xs, RADIX);
					int y = Integer.parseInt(ys, RADIX);
					
					mWalker += 5;
					
					event = new DrawingEvent(eventID, x, y);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			case EVENT_TOUCHUP:
				{
					mWalker = mWalker + 1;
					
					event = new DrawingEvent(eventID);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			case EVENT_SETCOLOR:
				{
					String color = (mString.subSequence(mWalker+1, mWalker + 3)).toString();
					int colorID = Integer.parseInt(color, RADIX);
					
					mWalker += 3;
					
					event = new DrawingEvent(eventID, colorID);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			case EVENT_SETSTROKE:
				{
					String stroke = Character.toString(mString.charAt(mWalker+1));
					int strokeID = Integer.parseInt(stroke, RADIX);
					
					mWalker += 2;
					
					event = new DrawingEvent(eventID, strokeID);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			case EVENT_CLEARCANVAS:
				{
					mWalker = mWalker + 1;
					
					event = new DrawingEvent(eventID);
					
					mPrevWalkerEvent = eventID;
				}
				break;
			default: // Case for there is no eventID : this case is for the second pram of the Set Color, Set Stroke and Touch down, move event. 
				event = getNextEvent(mPrevWalkerEvent);
				break;
		}
		
		return event;
	}
	
	/**
	 * Parses a payload that has no marker, using the type of the previous marked event, so offsets
	 * start at mWalker itself.
	 */
	private DrawingEvent getNextEvent(int prevEvent) {
		DrawingEvent event = null;
		
		switch (prevEvent) {
			case EVENT_TOUCHDOWN:
			{
				String xs = (mString.subSequence(mWalker+0, mWalker + 2)).toString();
				String ys = (mString.subSequence(mWalker+2, mWalker + 4)).toString();
				
				int x = Integer.parseInt(xs, RADIX);
				int y = Integer.parseInt(ys, RADIX);
				
				mWalker += 4;
				
				event = new DrawingEvent(prevEvent, x, y);
			}
			break;
		case EVENT_TOUCHMOVE:
			{
				String xs = (mString.subSequence(mWalker+0, mWalker + 2)).toString();
				String ys = (mString.subSequence(mWalker+2, mWalker + 4)).toString();
				
				int x = Integer.parseInt(xs, RADIX);
				int y = Integer.parseInt(ys, RADIX);
				
				mWalker += 4;
				
				event = new DrawingEvent(prevEvent, x, y);
			}
			break;
		case EVENT_SETCOLOR:
			{
				String color = (mString.subSequence(mWalker+0, mWalker + 2)).toString();
				int colorID = Integer.parseInt(color, RADIX);
				
				mWalker += 2;
				
				event = new DrawingEvent(prevEvent, colorID);
			}
			break;
		case EVENT_SETSTROKE:
			{
				String stroke = Character.toString(mString.charAt(mWalker+0));
				int strokeID = Integer.parseInt(stroke, RADIX);
				
				mWalker += 1;
				
				event = new DrawingEvent(prevEvent, strokeID);
			}
			break;
		// Touch up and clear carry no payload, so an unmarked character after them lands here.
		default:
			mWalker = mWalker + 1; // Case for there is a bug or something. Delete current string index and try next letter until finish. 
			
			break;
		}
		
		return event;
	}
	
	public String getDataString() {
		return mString.toString();
	}
	
	public void addTouchDownEvent(int x, int y) {
		// Example: a down at (400,300), then moves to (401,300) and (402,301), gives
		// "@cg9c#ch9cci9d", with the second move sharing the '#'.
		if (mPrevEvent != EVENT_TOUCHDOWN) {
			mPrevEvent = EVENT_TOUCHDOWN;
			mString.append(convertIDToChar(EVENT_TOUCHDOWN));
		}

		// TODO Need to change below code with faster solution
		if (x < RADIX)
			mString.append('0');
		// Padded to two digits, e.g. 5 becomes "05" and 400 stays "cg"; the decoder reads exactly
		// two, so values must stay below 1024.
		mString.append(Integer.toString(x, RADIX));
		if (y < RADIX)
			mString.append('0');
		mString.append(Integer.toString(y, RADIX));
	}

	public void addTouchMoveEvent(int x, int y) {
		if (mPrevEvent != EVENT_TOUCHMOVE) {
			mPrevEvent = EVENT_TOUCHMOVE;
			mString.append(convertIDToChar(EVENT_TOUCHMOVE));
		}

		// TODO Need to change below code with faster solution
		if (x < RADIX)
			mString.append('0');
		mString.append(Integer.toString(x, RADIX));
		if (y < RADIX)
			mString.append('0');
		mString.append(Integer.toString(y, RADIX));
	}

	public void addTouchUpEvent() {
		if (mPrevEvent != EVENT_TOUCHUP) {
			// Touch up has no payload, so consecutive touch ups collapse into a single '$'.
			mPrevEvent = EVENT_TOUCHUP;
			mString.append(convertIDToChar(EVENT_TOUCHUP));
		}
	}

	public void addSetColorEvent(int color) {
		if (mPrevEvent != EVENT_SETCOLOR) {
			mPrevEvent = EVENT_SETCOLOR;
			mString.append(convertIDToChar(EVENT_SETCOLOR));
		}

		// TODO Need to change below code with faster solution
		if (color < RADIX)
			mString.append('0');
		mString.append(Integer.toString(color, RADIX));
	}

	public void addSetStrokeEvent(int stroke) {
		// The stroke is written in decimal, but the decoder reads one character in base 32, which
		// matches only for ids 0 to 9.
		if (mPrevEvent != EVENT_SETSTROKE) {
			mPrevEvent = EVENT_SETSTROKE;
			mString.append(convertIDToChar(EVENT_SETSTROKE));
		}

		// TODO Need to change below code with faster solution
		mString.append(Integer.toString(stroke));
	}
	
	public void addClearCanvasEvent() {
		// Repeated clears likewise record a single '&'.
		if (mPrevEvent != EVENT_CLEARCANVAS) {
			mPrevEvent = EVENT_CLEARCANVAS;
			mString.append(convertIDToChar(EVENT_CLEARCANVAS));
		}
	}
	
	/**
	 * Maps marker characters to event ids and anything else to -1, including the base-32 digits
	 * and '0' used in payloads; getNextEvent relies on that -1 to spot unmarked payloads.
	 */
	public static int convertCharToID(char symbol) {
		int rtnID = -1;

		switch (symbol) {
		case '@':
			rtnID = EVENT_TOUCHDOWN;
			break;
		case '#':
			rtnID = EVENT_TOUCHMOVE;
			break;
		case '$':
			rtnID = EVENT_TOUCHUP;
			break;
		case '%':
			rtnID = EVENT_SETCOLOR;
			break;
		case '^':
			rtnID = EVENT_SETSTROKE;
			break;
		case '&':
			rtnID = EVENT_CLEARCANVAS;
			break;
		}

		return rtnID;
	}

	public static char convertIDToChar(int id) {
		// Unknown ids yield char 0.
		char symbol = 0;

		switch (id) {
		case EVENT_TOUCHDOWN:
			symbol = '@';
			break;
		case EVENT_TOUCHMOVE:
			symbol = '#';
			break;
		case EVENT_TOUCHUP:
			symbol = '$';
			break;
		case EVENT_SETCOLOR:
			symbol = '%';
			break;
		case EVENT_SETSTROKE:
			symbol = '^';
			break;
		case EVENT_CLEARCANVAS:
			symbol = '&';
			break;
		}

		return symbol;
	}
	
}
