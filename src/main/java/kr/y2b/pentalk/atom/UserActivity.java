/*
 * Turns one activity entry from server JSON into display data: type, picture, message, talk key
 * and time. Only the "comment" type gets a message, built from the comment_noti string resource
 * plus the quoted comment text, and a talk key; any other type keeps both empty. Equality compares
 * all five fields, with the message compared by its text.
 */
package kr.y2b.pentalk.atom;

import android.content.Context;

import kr.y2b.pentalk.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity {
    private final String type;
    private final String pic;
    private final CharSequence message;
    private final String talkKey;
    private final String time;

    private UserActivity(String type, String pic, CharSequence message, String talkKey, String time) {
        this.type = type;
        this.pic = pic;
        this.message = message;
        this.talkKey = talkKey;
        this.time = time;
    }

    public static UserActivity fromJson(Context context, JSONObject json)
            throws JSONException {
        String type = json.getString("type");

        String pic = json.getString("pic");
        String time = json.getString("updatedTime");

        CharSequence message = "";
        String talkKey = "";
        if (type.equals("comment")) {
            String userName = json.getString("userName");
            String word = json.getString("word");
            // A non-empty word gets a trailing space, while an empty word is passed as empty, so
            // no extra space appears.
            if (word.length() != 0)
                word = word + " ";

            message = String.format(
                    context.getResources().getString(R.string.comment_noti), userName, word);

            // Appends the comment in quotes, so commentString nice adds ': "nice"' after the
            // formatted text; the concatenation leaves message as a plain String.
            message = message + ": \"" + json.getString("commentString") + "\"";
            talkKey = json.getString("talkKey");
        }

        return new UserActivity(type, pic, message, talkKey, time);
    }

    public String getType() {
        return type;
    }

    public String getPic() {
        return pic;
    }

    public CharSequence getMessage() {
        return message;
    }

    public String getTalkKey() {
        return talkKey;
    }

    public String getTime() {
        return time;
    }

	@Override
	public boolean equals(Object o) {
        if (o instanceof UserActivity) {
        	UserActivity activity = (UserActivity) o;
			if (message.toString().equals(activity.message.toString())) {

				System.err.println(time);
				System.err.println(activity.time);
				System.err.println("result "
						+ (type.equals(activity.type) && pic.equals(activity.pic)
								&& message.equals(activity.message) && talkKey
									.equals(activity.talkKey) && time
										.equals(activity.time)));
			}
			return type.equals(activity.type) && pic.equals(activity.pic)
					&& message.toString().equals(activity.message.toString()) && talkKey.equals(activity.talkKey)
					&& time.equals(activity.time);
		} else {
			// Anything that is not a UserActivity, null included, falls to Object identity, so the
			// result is false.
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Equal activities have equal message text and so equal lengths, which keeps hashCode
		// consistent with equals.
		return message.length();
	};

}
