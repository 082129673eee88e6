/*
 * Represents one talk between a sending and a receiving user, with its word, photo, combo, likes
 * and comments. fromJson parses it from server JSON, and fromDB rebuilds it in reduced form from a
 * ':!:'-separated database row. Parsed talks carry the full set of fields, while reduced ones keep
 * only key, update time and photo. getPartner consults DatabaseManager for the local user's key to
 * pick whichever user is not the local one.
 */
package kr.y2b.pentalk.atom;

import java.util.ArrayList;
import java.util.StringTokenizer;

import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Talk {
    private final String mTalkKey;
    private final String mUpdatedTime;
    private final String mWord;
    private final String mTalkPhoto;
    private final int mCombo;
    private User mFromUser;
    private User mToUser;
    private String mDraw;
    private String mAnswer;

    /**
     * These defaults give reduced talks empty lists; the full constructor replaces them with the
     * caller's lists.
     */
    private ArrayList<String> mLikes = new ArrayList<String>();
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private String mTalkID;
    private int mLikeSize;
    private int mCommentSize;
    private boolean mLiked;
    private boolean mIsCorrect;

    /**
     * Reduced form: word is empty and combo 0, users, draw, answer and ID stay null, and counts
     * and flags stay zero or false.
     */
    public Talk(String key, String updatedTime, String thumbnail) {
        this.mTalkKey = key;
        this.mUpdatedTime = updatedTime;
        this.mTalkPhoto = thumbnail;

        this.mWord = "";
        this.mCombo = 0;
    }

    public Talk(String updatedTime, String answer, String draw, String width, String word,
            String talkkey, int combo, String talkPhoto, User fromUser, User toUser,
            boolean isCorrect, ArrayList<String> likes, ArrayList<Comment> comments, String id,
            int likeSize, int commentSize, boolean liked) {

        mUpdatedTime = updatedTime;
        mAnswer = answer;
        mDraw = draw;
        mWord = word;
        mTalkKey = talkkey;
        mCombo = combo;
        mTalkPhoto = talkPhoto;
        mFromUser = fromUser;
        mToUser = toUser;

        // The lists are stored as given, not copied, so later changes by the caller show through
        // getLikes and getComments.
        mLikes = likes;
        mComments = comments;
        mTalkID = id;
        mLikeSize = likeSize;
        mCommentSize = commentSize;
        mLiked = liked;
        mIsCorrect = isCorrect;
    }

    public String getTalkKey() {
        return mTalkKey;
    }

    public String getUpdatedTime() {
        return mUpdatedTime;
    }

    public String getWord() {
        return mWord;
    }

    public int getCombo() {
        return mCombo;
    }

    public String getTalkPhoto() {
        return mTalkPhoto;
    }

    public String getTalkID() {
        return mTalkID;
    }

    public User getFromUser() {
        return mFromUser;
    }

    public User getToUser() {
        return mToUser;
    }

    public String getDraw() {
        return mDraw;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public ArrayList<String> getLikes() {
        return mLikes;
    }

    public ArrayList<Comment> getComments() {
        return mComments;
    }

    public int getLikeSize() {
        return mLikeSize;
    }

    public int getCommentSize() {
        return mCommentSize;
    }

    public boolean getLiked() {
        return mLiked;
    }

    public boolean getIsCorrect() {
        return mIsCorrect;
    }

    /**
     * The sender's key is compared with the local user's key ignoring case: if the local user sent
     * the talk, the recipient is the partner, otherwise the sender is.
     */
    public User getPartner() {
        if (getFromUser().getKey().equalsIgnoreCase(
                DatabaseManager.getInstance().getUserKey())) {
            return getToUser();
        } else {
            return getFromUser();
        }
    }

    public static Talk fromDB(String DBString) {
        // String.split drops trailing empty fields, so the row must still yield at least 17
        // tokens; token 12 is the key, token 0 the update time and token 16 the photo.
        String[] token = DBString.split(":!:");
        return new Talk(token[12], token[0], token[16]);
    }

    public static Talk fromJson(JSONObject json) throws JSONException {
        User fromUser = User.fromJson(json.getJSONObject("userFrom"));
        User toUser = User.fromJson(json.getJSONObject("userTo"));

        String updatedTime = json.getString("updatedTime");
        DatabaseManager.getInstance();
        // Cuts the time at the first '.', dropping a fractional part: '12:30:45.678' becomes
        // '12:30:45'. A value with no '.' passes whole, and an empty one makes nextToken throw
        // NoSuchElementException.
        if (!updatedTime.equalsIgnoreCase(DatabaseManager.NODATA)) {
            updatedTime = new StringTokenizer(updatedTime, ".").nextToken();
        }

        String talkPhoto = json.getString("pic");
        String word = json.getString("word");
        String draw = json.getString("event");
        String answer = json.getString("event_word");
        int width = json.getInt("width");

        String talkKey = json.getString("key");
        int combo = json.getInt("combo");
        // A missing isCorrect key counts as false.
        boolean isCorrect = false;
        if (json.has("isCorrect")) {
            isCorrect = json.getBoolean("isCorrect");
        } else {
            isCorrect = false;
        }

        String id = json.getString("id");

        JSONArray jsonLikes = null;
        if (json.has("likes")) {
            jsonLikes = json.getJSONArray("likes");
        }

        ArrayList<String> likes = new ArrayList<String>();

        // A JSON null comes back from getString as the text "null" and counts as 0, while other
        // non-numeric text makes Integer.valueOf throw NumberFormatException. This count is kept
        // apart from the likes array, which may be absent and is not checked against it.
        String likeValue = json.getString("nLikes");
        int likeSize = 0;
        if (likeValue.equalsIgnoreCase("null")) {
            likeSize = 0;
        } else {
            likeSize = Integer.valueOf(likeValue);
        }

        if (jsonLikes != null) {
            for (int i = 0; i < jsonLikes.length(); i++) {
                likes.add(jsonLikes.getString(i));
            }
        }

        JSONArray jsonComments = null;
        if (json.has("comments")) {
            jsonComments = json.getJSONArray("comments");
        }

        ArrayList<Comment> comments = new ArrayList<Comment>();

        String commentValue = json.getString("nComments");
        int commentSize = 0;
        if (commentValue.equalsIgnoreCase("null")) {
            commentSize = 0;
        } else {
            commentSize = Integer.valueOf(commentValue);
        }

        // Each entry goes through Comment.fromJson, so one comment without text or user fails the
        // whole talk with JSONException.
        if (jsonComments != null) {
            for (int i = 0; i < jsonComments.length(); i++) {
                comments.add(Comment.fromJson(jsonComments.getJSONObject(i)));
            }
        }

        boolean liked = false;

        // An absent liked key means false.
        if (json.has("liked")) {
            liked = json.getBoolean("liked");
        }

        return new Talk(updatedTime, answer, draw, Integer.toString(width), word, talkKey, combo,
                talkPhoto, fromUser, toUser, isCorrect, likes, comments, id, likeSize, commentSize,
                liked);
    }
}
