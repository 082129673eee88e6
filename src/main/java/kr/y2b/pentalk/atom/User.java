/*
 * Describes a user by key, name, photo and gender. fromJson reads these fields from server JSON
 * and replaces an empty or "null" name or photo with DatabaseManager.NODATA. It then prefers the
 * name and photo of a locally stored friend record with the same key.
 */
package kr.y2b.pentalk.atom;

import android.text.TextUtils;

import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String key, name, photo, gender;

    public User(String key, String name, String photo, String gender) {
        this.key = key;
        this.name = name;
        this.photo = photo;
        this.gender = gender;
    }

    /**
     * Leaves every field null; setData can later fill key, name and photo, but gender stays null.
     */
    public User() {
    }

    public static User fromJson(JSONObject user) throws JSONException {
        String key = user.getString("key");
        String name = user.getString("name");
        String photo = user.getString("pic");
        if (TextUtils.isEmpty(name) || name.equalsIgnoreCase("null"))
            name = DatabaseManager.NODATA;
        if (TextUtils.isEmpty(photo) || photo.equalsIgnoreCase("null"))
            photo = DatabaseManager.NODATA;

        // 로컬에 저장된 친구 정보가 있으면 이름과 사진을 그것으로 대체합니다.
        String localData = DatabaseManager.getInstance().getFriend(key);
        if (!localData.equalsIgnoreCase(DatabaseManager.NODATA)) {
            // The friend record is ':!:'-separated with the name in token 0 and the photo in token
            // 3, so it needs at least four tokens.
            String[] token = localData.split(":!:");
            name = token[0];
            photo = token[3];
        }

        String gender = user.getString("gender");
        return new User(key, name, photo, gender);
    }

    public void setData(String key, String name, String photo) {
        this.key = key;
        this.name = name;
        this.photo = photo;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return this.name;
    }

    public String getPhoto() {
        return this.photo;
    }

    public String getGender() {
        return this.gender;
    }
}
