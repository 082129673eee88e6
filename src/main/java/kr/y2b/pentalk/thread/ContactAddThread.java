package kr.y2b.pentalk.thread;

import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends new contacts to /contacts/add as [[number, name], ...]; the reply goes to target. It does
 * nothing before registration or when there is nothing new.
 */
public class ContactAddThread extends Thread {
    private final DatabaseManager dbMgr;
    private final ICommunicationCallback target;

    public ContactAddThread(DatabaseManager dbMgr, ICommunicationCallback target) {
        this.dbMgr = dbMgr;
        this.target = target;
    }

    public void run(){
        String userKey = dbMgr.getUserKey();

        if (userKey.equalsIgnoreCase("no!da^ta")) {
            return;
        }
        String[] contacts = dbMgr.getNewContacts();// Contact 업데이트
        if (contacts.length == 0) {
            // 추가할 친구가 없으면 빠져 나가자.
            return;
        }
        CommunicationManager cm = CommunicationManager.getInstance();
        try {
            JSONArray array = new JSONArray();

            for (int i = 0; i < contacts.length; i++) {
                JSONArray contact = new JSONArray();

                // Each entry must be "name:!:number". An entry without ":!:" has no token[1].
                String[] token = contacts[i].split(":!:"); // 번호랑 이름 분리
                contact.put(token[1]); // 번호 담기
                contact.put(token[0]); // 이름 담기

                array.put(contact); // 데이터 원형 완성
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", userKey);
            jsonObject.put("contacts", array);
            cm.sendPostRequest(target, "/contacts/add", jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
