/*
 * Read-only snapshot of a shared drawing for display: author key, name and photo, time, drawing
 * data, answer text, likes, comments and their counts. It is built either field by field or from a
 * Talk. In the Talk case the answer field holds the talk's word, and hasSolved is derived from the
 * talk's answer.
 */
package kr.y2b.pentalk.atom;

import android.text.TextUtils;

import java.util.ArrayList;

public class Share {
    private final String talkKey;
    private final String name;
    private final String photo;
    private final String updatedTime;
    private final String draw;
    private final String answer;
    private final String userKey;
    /**
     * The like and comment lists are the caller's own instances, so changes made through a Talk or
     * through these getters show up in both.
     */
    private final ArrayList<String> likes;
    private final ArrayList<Comment> comments;
    private final boolean hasSolved;
    private final String mTalkID;
    /**
     * The counts come from the source and need not equal the sizes of the lists.
     */
    private final int commentSize;
    private final int likeSize;
    private final boolean liked;

    public Share(String talkkey, String userKey, String name, String photo, String updatedTime,
            String draw, String answer, ArrayList<String> likes, ArrayList<Comment> comments,
            boolean hasSolved, String talkID, int commentSize, int likeSize, boolean liked) {

        this.talkKey = talkkey;
        this.userKey = userKey;
        this.name = name;
        this.photo = photo;
        this.updatedTime = updatedTime;
        this.draw = draw;
        this.answer = answer;
        this.likes = likes;
        this.comments = comments;
        this.hasSolved = hasSolved;

        this.mTalkID = talkID;
        this.commentSize = commentSize;
        this.likeSize = likeSize;
        this.liked = liked;

    }

    public Share(Talk talk) {
        // Solved means the talk's answer is neither null, empty nor the text "null" in any case.
        // For example, "" and "NULL" give false and "apple" gives true.
        this(talk.getTalkKey(), talk.getFromUser().getKey(), talk.getFromUser().getName(), talk
                .getFromUser().getPhoto(), talk.getUpdatedTime(), talk.getDraw(), talk.getWord(),
                talk.getLikes(), talk.getComments(),
                !TextUtils.isEmpty(talk.getAnswer())
                        && !talk.getAnswer().equalsIgnoreCase("null"), talk.getTalkID(),
                talk.getCommentSize(), talk.getLikeSize(), talk.getLiked());
    }

    public String getTalkKey() {
        return talkKey;
    }

    public String getAnswer() {
        return answer;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getDraw() {
        return draw;
    }

    public ArrayList<String> getLikes() {
        return likes;
    }

    public String getUserKey() {
        return userKey;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public boolean hasSolved() {
        return hasSolved;
    }

    public String getTalkID() {
        return mTalkID;
    }

    public int getCommentSize() {
        return commentSize;
    }

    public int getLikeSize() {
        return likeSize;
    }

    public boolean getLiked() {
        return liked;
    }
}
