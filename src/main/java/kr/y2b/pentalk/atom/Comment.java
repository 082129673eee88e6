/*
 * Holds one comment: its text, its author, a preformatted time string and a millisecond timestamp.
 * Instances come either from a Date, which yields both time fields, or from server JSON. In the
 * JSON case fromJson parses the ISO updatedTime through TimeUtil, and a ParseException is logged
 * instead of failing the comment.
 */
package kr.y2b.pentalk.atom;

import java.text.ParseException;
import java.util.Date;

import kr.y2b.pentalk.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    String comment;
    String timeString;
    User user;
    long timeStamp;

    public Comment(String comment, String time, long timeStamp, User user) {
        this.comment = comment;
        this.timeString = time;
        this.user = user;
        this.timeStamp = timeStamp;
    }

    public Comment(String commentString, Date time, User me) {
        // Both time fields come from the same Date, so the shown text and getTimeStamp describe
        // one moment.
        this(commentString, TimeUtil.getTimeString(time), time.getTime(), me);
    }

    public static Comment fromJson(JSONObject json) throws JSONException {
        String comment = json.getString("comment");
        Date dateTime = null;
        try {
            dateTime = TimeUtil.parseISODateTime(json.getString("updatedTime"));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // The user object must be present; get throws JSONException when the key is missing.
        User user = User.fromJson((JSONObject) json.get("user"));
        if (dateTime == null) {
            // An unreadable time shows no time.
            return new Comment(comment, "", 0, user);
        }
        return new Comment(comment, dateTime, user);
    }

    public String getComment() {
        return comment;
    }

    public String getTimeString() {
        return timeString;
    }

    public User getUser() {
        return user;
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }

}
