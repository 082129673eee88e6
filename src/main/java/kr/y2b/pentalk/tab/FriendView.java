/*
 * Runs the friends tab: it lists the user's friends, and shows a header with the user's own
 * profile and one recommended friend picked at random. The two-argument constructor fills both
 * lists from DatabaseManager records. selectTab(true) sends GET requests when the stored
 * timestamps are old enough: 20 seconds for friends and one hour for recommendations.
 * onResponseCommunication matches each reply by its request URL and posts it to FriendHandler,
 * which parses the JSON, updates DatabaseManager and the in-memory lists, and refreshes the
 * adapter. setActivity must be called before the tab is shown or clicked, because mAct supplies
 * the loading indicator, the package path and activity launches.
 */
package kr.y2b.pentalk.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.act.MainActivity;
import kr.y2b.pentalk.act.UserInfoActivity;
import kr.y2b.pentalk.act.UserInfoMineActivity;
import kr.y2b.pentalk.atom.Friend;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;
import kr.y2b.pentalk.database.DatabaseManager;
import kr.y2b.pentalk.util.HangulUtils;
import kr.y2b.pentalk.util.ImageDownloader;
import kr.y2b.pentalk.view.StyledTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ITabView through selectTab and setActivity, and ICommunicationCallback through
 * onResponseCommunication; throughout, the string "no!da^ta" marks a missing value.
 */
public class FriendView extends LinearLayout implements ITabView, ICommunicationCallback {
	/**
	 * Intent extra key under which the tapped Friend is passed to UserInfoActivity.
	 */
	public static final String INTENT_USER_INFO_USER = "user";
	public static final String INTENT_USER_INFO_GAME_STATUS = "game_status";
	
	// for search
	private String	searchKeyword ;
	/**
	 * Created by the first non-empty search, then cleared and reused, so searchedFriendItemAdapter
	 * always wraps this same list object.
	 */
	private ArrayList<Friend> searchedFriendsList = null;
	/**
	 * Built once over searchedFriendsList and swapped onto listView while a keyword is present.
	 */
	FriendItemAdapter searchedFriendItemAdapter = null;

	
	/**
	 * Set by setActivity; selectTab and onResponseCommunication cast it to MainActivity.
	 */
	private Activity mAct;
	
	/**
	 * Message codes for FriendHandler: the friends reply, adapter refresh, add-friend success and
	 * recommendations reply.
	 */
	private final int MSG_GET_FRIENDS = 1;
	private final int MSG_UPDATE_LIST = 2;
	private final int MSG_ADD_FRIEND = 3;
	private final int MSG_GET_RECOMMEND = 4;
	
	
	/**
	 * Created in the constructor, so its messages run on the thread that built the view.
	 */
	private FriendHandler mHandler;
	/**
	 * Index into friendsList of the last tapped row, with the header row already taken off.
	 */
	private int mSelected;
	/**
	 * Index into recommendList of the recommendation shown in the header, or -1 when none is
	 * chosen; a recommendations reply picks one only while it is -1.
	 */
	private int mRecommendItem = -1;
	
	private ArrayList<Friend> friendsList;
	private ArrayList<Friend> recommendList;
	private ListView listView;
	
	FriendItemAdapter friendItemAdapter;
	
	private View mHeadView;
	private LinearLayout mProfileMine;
	private LinearLayout mRecommendFriend;
	private TextView mRecommendTitle;
	
	/**
	 * Handles every server reply on the handler's thread, and keeps the lists, the database and
	 * the adapter in step.
	 */
	private class FriendHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_FRIENDS:
			{
				// Expected to be a JSON array of friend objects.
				final String response = (String)msg.obj;
				
				// Any missing field makes getString throw JSONException; the catch then abandons
				// the remaining entries and sends no MSG_UPDATE_LIST.
				final Runnable parseFriends = new Runnable() {
					@Override
					public void run() {
						try {
							JSONArray friends = new JSONArray(response);
							for(int i = 0; i < friends.length(); i++){
								JSONObject friend = (JSONObject) friends.get(i);
								
								String key = friend.getString("key");
								String photo = friend.getString("pic");
								String phone = friend.getString("phone");
								String status = friend.getString("status");
								String name = friend.getString("name");
								String updatedTime = friend.getString("updatedTime");
								String gender = friend.getString("gender");
								
								
								// Keeps only the text before the first dot, so a value "a.b" is
								// stored and compared as "a".
								if ( updatedTime.equalsIgnoreCase("no!da^ta") == false )
									updatedTime = (new StringTokenizer(updatedTime, ".")).nextToken() ;
								
								// JSON null comes back from getString as the text "null"; it is
								// mapped, like an empty value, to the missing-value marker.
								if(photo == null || photo.length() == 0 || photo.equalsIgnoreCase("null"))
									photo = "no!da^ta";
								
								if(phone == null || phone.length() == 0 || phone.equalsIgnoreCase("null"))
									phone = "no!da^ta";
								
								if(status == null || status.length() == 0 || status.equalsIgnoreCase("null"))
									status = "no!da^ta";
								
								if(name == null || name.length() == 0 || name.equalsIgnoreCase("null"))
									name = "no!da^ta";
								
								// When the phone number matches a local contact, the contact's
								// name replaces the name from the server.
								if ( phone.equalsIgnoreCase("no!da^ta") == false ){
									String contactName = DatabaseManager.getInstance().getContactName(phone);
									if ( contactName.equalsIgnoreCase("no!da^ta") == false )
										name = contactName;
								}
								
								// Stored records join fields with ":!:" in this order: name, key,
								// phone, photo, status, update time, gender, so token[5] is the
								// saved update time.
								String oldFriend = DatabaseManager.getInstance().getFriend(key);
								// New friends are stored with the marker as their update time, so
								// the next reply with a real time differs and triggers
								// setFriendData.
								if ( oldFriend.equalsIgnoreCase("no!da^ta") ){
									DatabaseManager.getInstance().addFriend(name, key, phone, photo, status, "no!da^ta", gender);
								}else{
									String[] token = oldFriend.split(":!:") ;
									String lastUpdate = token[5] ;
									if ( updatedTime.equalsIgnoreCase(lastUpdate) == false  ){
										DatabaseManager.getInstance().setFriendData(key, name, phone, photo, status, updatedTime, gender);
									}
								}
								
								// Merges by key, ignoring case; gender is set only when a friend
								// is first added.
								boolean found = false;
								for(int j = 0; j < friendsList.size(); j++){
									Friend fri = friendsList.get(j);
									if ( fri.getKey().equalsIgnoreCase(key) == false )
										continue;
									
									fri.setName(name);
									fri.setPhone(phone);
									fri.setPhoto(photo);
									fri.setStatus(status);
									found = true;
									break;
								}
								
								if(found == false){
									friendsList.add(new Friend(name, key, phone, photo, status, gender));
								}
								
								// Runs after each entry, so friendsList stays sorted by name at
								// every step.
								sortFriendList();
							}
							
							// Sent once all entries are merged; the adapter refresh and the
							// timestamp happen on that later message.
							mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LIST));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
				
				// View.post queues the parsing on the view's UI thread to run after this message
				// returns.
				post(parseFriends);

				break;
			}
			
			case MSG_UPDATE_LIST:
			{
				// The adapter wraps friendsList directly, so this redraws the merged entries.
				friendItemAdapter.notifyDataSetChanged();
				// This timestamp drives the 20-second check in selectTab.
				DatabaseManager.getInstance().setFriendsUpdateTime(System.currentTimeMillis());
				break;
			}
			
			case MSG_ADD_FRIEND:
			{
				// Zero makes the next selectTab see the friends list as out of date (now minus 0
				// is over 20000 ms), so the list is fetched again.
				DatabaseManager.getInstance().setFriendsUpdateTime(0L);
				// mRecommendItem must still point at the entry whose add button opened the dialog.
				// It is then cleared: selectTab picks a fresh random entry, or, when none is left,
				// the next recommendations reply shows one again.
				Friend fri = recommendList.get(mRecommendItem);
				// Drops the added user from both the stored and the in-memory recommendation
				// lists, so it is not offered again.
				DatabaseManager.getInstance().removeRecommendFriend(fri.getKey());
				recommendList.remove(mRecommendItem);
				mRecommendItem = -1;
				// Redraws the header and, because of the reset timestamp, requests the friend list
				// again.
				selectTab(true);
				break;
			}
			
			case MSG_GET_RECOMMEND:
			{
				// Expected to be an object with the arrays "recommend_follower" and
				// "recommend_combo".
				String response = (String)msg.obj;
				
				try{
					JSONObject obj = new JSONObject(response);
					
					// If either array is missing, the catch skips everything after it, including
					// the recommendation timestamp.
					JSONArray follower = obj.getJSONArray("recommend_follower");
					
					for(int i = 0; i < follower.length(); i++){
						JSONObject friend = (JSONObject) follower.get(i);
						
						String key = friend.getString("key");
						// isNull covers both absent and JSON-null fields, leaving Java null for
						// the normalising checks below.
						String photo = null;
						if ( friend.isNull("pic") == false )
							photo = friend.getString("pic");
						
						String phone = null;
						if ( friend.isNull("phone") == false )
							phone = friend.getString("phone");
						
						String status = null;
						if ( friend.isNull("status") == false )
							status = friend.getString("status");
						
						String gender = null;
						if ( friend.isNull("gender") == false )
							gender = friend.getString("gender");
						
						// Unlike the other fields, name has no isNull guard, so a missing name
						// throws and ends parsing.
						String name = friend.getString("name");
						
						if(photo == null || photo.length() == 0 || photo.equalsIgnoreCase("null"))
							photo = "no!da^ta";
						
						if(phone == null || phone.length() == 0 || phone.equalsIgnoreCase("null"))
							phone = "no!da^ta";
						
						if(status == null || status.length() == 0 || status.equalsIgnoreCase("null"))
							status = "no!da^ta";
						
						if(name == null || name.length() == 0 || name.equalsIgnoreCase("null"))
							name = "no!da^ta";
						
						// Matched by key, ignoring case; an existing recommendation is kept as it
						// is, not updated.
						boolean found = false;
						for(int j = 0; j < recommendList.size(); j++){
							if(recommendList.get(j).getKey().equalsIgnoreCase(key)){
								found = true;
								break;
							}
						}
						if ( found == false){
							recommendList.add(new Friend(name, key, phone, photo, status, gender));
							DatabaseManager.getInstance().addRecommendFriend(name, key, phone, photo, status, "no!da^ta", gender);
						}
					}
					
					// Parsed the same way as the follower array, and deduplicated against it
					// through recommendList.
					JSONArray combo = obj.getJSONArray("recommend_combo");
					
					for(int i = 0; i < combo.length(); i++){
						JSONObject friend = (JSONObject) combo.get(i);
						
						String key = friend.getString("key");
						String photo = null;
						if ( friend.isNull("pic") == false )
							photo = friend.getString("pic");
						
						String phone = null;
						if ( friend.isNull("phone") == false )
							phone = friend.getString("phone");
						
						String status = null;
						if ( friend.isNull("status") == false )
							status = friend.getString("status");
						
						String gender = null;
						if ( friend.isNull("gender") == false )
							gender = friend.getString("gender");
						
						String name = friend.getString("name");
						
						if(photo == null || photo.length() == 0 || photo.equalsIgnoreCase("null"))
							photo = "no!da^ta";
						
						if(phone == null || phone.length() == 0 || phone.equalsIgnoreCase("null"))
							phone = "no!da^ta";
						
						if(status == null || status.length() == 0 || status.equalsIgnoreCase("null"))
							status = "no!da^ta";
						
						if(name == null || name.length() == 0 || name.equalsIgnoreCase("null"))
							name = "no!da^ta";
						
						boolean found = false;
						for(int j = 0; j < recommendList.size(); j++){
							if(recommendList.get(j).getKey().equalsIgnoreCase(key)){
								found = true;
								break;
							}
						}
						
						if ( found == false){
							recommendList.add(new Friend(name, key, phone, photo, status, gender));
							DatabaseManager.getInstance().addRecommendFriend(name, key, phone, photo, status, "no!da^ta", gender);
						}
					}
					
					// Picks a recommendation only when none is shown, so the entry the add button
					// points at does not change under an open dialog.
					if(recommendList.size() != 0 && mRecommendItem == -1){
						mRecommendFriend.setVisibility(View.VISIBLE);
						mRecommendTitle.setVisibility(View.VISIBLE);
						
						Random random = new Random();
						// nextInt(n) returns 0 to n-1; with three recommendations the index is 0,
						// 1 or 2.
						mRecommendItem = random.nextInt(recommendList.size());
						Friend target = recommendList.get(mRecommendItem);
						
						StyledTextView recoName = (StyledTextView)mRecommendFriend.findViewById(R.id.friend_name);
						recoName.setText(target.getName());
						
						ImageView recoPhoto = (ImageView)mRecommendFriend.findViewById(R.id.friend_photo);
						
						// Photo lookup: the marker gets the bear drawable, then the cached
						// "<photo>.jpeg" in the app data directory, and otherwise the server
						// thumbnail is downloaded into the view.
						if ( target.getPhoto().equalsIgnoreCase("no!da^ta") == true ){
							recoPhoto.setImageResource(R.drawable.bear);
						}else{
							String path = "/data/data/" + mAct.getPackageName();
							String imgPath = path + "/" + target.getPhoto() + ".jpeg";
							
							File file = new File(imgPath);
							if(file.isFile()){
								recoPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
							}else{
								String url = "http://api-server.example/images/" + target.getPhoto() + "/thumb";
								ImageDownloader.getInstance().download(url, recoPhoto, target.getPhoto());
							}
						}
					}
					
					// Reached only after both arrays parse, so a failed parse leaves the hourly
					// check due.
					DatabaseManager.getInstance().setRecommendUpdateTime(System.currentTimeMillis());
					
				}catch(JSONException e){
					e.printStackTrace();
				}
				break;
			}
			
			default:
				break;
			}
		}
	}
	
	/**
	 * Inflates nothing and creates no lists or handler; only the attribute-set constructor sets
	 * the view up.
	 */
	public FriendView(Context context){
		super(context);
	}
	
	public FriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The tab layout becomes this LinearLayout's only child; the findViewById calls below
		// search inside it.
		addView(vi.inflate(R.layout.friends_tab, null));
		mHandler = new FriendHandler();

		friendsList = new ArrayList<Friend>();
		recommendList = new ArrayList<Friend>();
		listView = (ListView)findViewById(R.id.friends_list);
		
		//db에서 읽어와서 리스트 초기화
		final String[] friends = DatabaseManager.getInstance().getFriends();
		// Reads stored records in order, and stops at the first empty or marker entry.
		for(int i = 0; i < friends.length; i++){
			if ( TextUtils.isEmpty(friends[i]) == true || friends[i].equalsIgnoreCase("no!da^ta") == true )
				break;
			String[] token = friends[i].split(":!:");
			// Field 5, the stored update time, is not kept in Friend.
			friendsList.add(new Friend(token[0], token[1], token[2], token[3], token[4], token[6]));
		}
		
		// Wraps friendsList itself, so later changes to the list appear after
		// notifyDataSetChanged.
		friendItemAdapter = new FriendItemAdapter(context, R.layout.friend_item, friendsList);
		
		
		// The header holds the user's profile row and the recommendation row, and scrolls as list
		// position 0.
		mHeadView = vi.inflate(R.layout.friend_header, null);
		mProfileMine = (LinearLayout)mHeadView.findViewById(R.id.friend_mine);
		mProfileMine.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, UserInfoMineActivity.class);
				// MainActivity receives the result under FRIEND_INTENT_USER_INFO_MINE.
				mAct.startActivityForResult(intent, MainActivity.FRIEND_INTENT_USER_INFO_MINE);
			}
		});
		
		mRecommendFriend = (LinearLayout)mHeadView.findViewById(R.id.recommend_friend);
		mRecommendTitle = (TextView)mHeadView.findViewById(R.id.recommend_title);
		final String[] recommend = DatabaseManager.getInstance().getRecommendFriends();
		for(int i = 0; i < recommend.length; i++){
			if ( TextUtils.isEmpty(recommend[i]) == true || recommend[i].equalsIgnoreCase("no!da^ta") == true )
				break;
			String[] token = recommend[i].split(":!:");
			recommendList.add(new Friend(token[0], token[1], token[2], token[3], token[4], token[6]));
		}
		
		// The same random choice as the recommendations reply, made here from stored data before
		// any request.
		if(recommendList.size() != 0){
			Random random = new Random();
			mRecommendItem = random.nextInt(recommendList.size());
			Friend target = recommendList.get(mRecommendItem);
			
			StyledTextView recoName = (StyledTextView)mRecommendFriend.findViewById(R.id.friend_name);
			recoName.setText(target.getName());
			
			ImageView recoPhoto = (ImageView)mRecommendFriend.findViewById(R.id.friend_photo);
			
			if ( target.getPhoto().equalsIgnoreCase("no!da^ta") == true ){
				recoPhoto.setImageResource(R.drawable.bear);
			}else{
				// Uses the constructor's context, because mAct is not yet set at this point.
				String path = "/data/data/" + context.getPackageName();
				String imgPath = path + "/" + target.getPhoto() + ".jpeg";
				
				File file = new File(imgPath);
				if(file.isFile()){
					recoPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
				}else{
					String url = "http://api-server.example/images/" + target.getPhoto() + "/thumb";
					ImageDownloader.getInstance().download(url, recoPhoto, target.getPhoto());
				}
			}			
		}else{
			// Hidden until a recommendations reply brings in at least one entry.
			mRecommendFriend.setVisibility(View.GONE);
			mRecommendTitle.setVisibility(View.GONE);
		}
		
		ImageView addFriend = (ImageView)mRecommendFriend.findViewById(R.id.add_friend);
		addFriend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the shown user's key to the add-friend dialog; MSG_ADD_FRIEND later
				// removes the entry at mRecommendItem.
				if(mRecommendItem != -1){
					Friend fri = recommendList.get(mRecommendItem);
					
					Bundle args = new Bundle();
					args.putString("friendKey", fri.getKey());
					mAct.showDialog(MainActivity.DIALOG_ADDFRIEND, args);
				}					
			}
		});
		
		// Status is hidden when empty or the marker; its background depends on comparing the
		// stored gender with the localised male and female strings.
		final String status = DatabaseManager.getInstance().getStatus();
		StyledTextView userStatus = (StyledTextView)mProfileMine.findViewById(R.id.user_status);
		if(status.equalsIgnoreCase("no!da^ta") || status.length() == 0){
			userStatus.setVisibility(View.INVISIBLE);
		}else{
			userStatus.setText(status);
			userStatus.setVisibility(View.VISIBLE);
			
			if(DatabaseManager.getInstance().getGender()
					.equalsIgnoreCase(getResources().getString(R.string.male))){
				userStatus.setBackgroundResource(R.drawable.status_man);
			}else if(DatabaseManager.getInstance().getGender()
					.equalsIgnoreCase(getResources().getString(R.string.female))){
				userStatus.setBackgroundResource(R.drawable.status_woman);
			}else{
				userStatus.setBackgroundResource(R.drawable.friend_status);
			}
		}
		
		StyledTextView userName = (StyledTextView)mProfileMine.findViewById(R.id.user_name);
		// Null checks let the header layout leave out the name or photo view.
		if ( userName != null )
			userName.setText(DatabaseManager.getInstance().getName());
		
		ImageView userPhoto = (ImageView)mProfileMine.findViewById(R.id.user_photo);
		if ( userPhoto != null ){
			String path = "/data/data/" + context.getPackageName();
			// The user's own photo is read from a fixed file name in the app data directory,
			// falling back to the bear drawable.
			String imgPath = path + "/" + "myprofile.jpeg";
			
			File file = new File(imgPath);
			if(file.isFile()){
				userPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
			}else{
				userPhoto.setImageResource(R.drawable.bear);
			}
		}
		
		// The header is added before setAdapter; older platform versions reject a header added
		// after an adapter is set.
		listView.addHeaderView(mHeadView);
		listView.setCacheColorHint(Color.LTGRAY);
		listView.setAdapter(friendItemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header; position 3, for example, maps to friendsList entry 2.
				if( position == 0 )
					return;
				
				mSelected = position - 1;
				Friend user = friendsList.get(mSelected);
				if(DatabaseManager.getInstance().canSendNewTalk(user.getKey()) == false){
					// The launch is queued through mHandler, and the Runnable reads friendsList at
					// mSelected when it runs.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Friend user = friendsList.get(mSelected);
							
							Intent intent = new Intent(mAct, UserInfoActivity.class);
							intent.putExtra(INTENT_USER_INFO_USER, user);
							mAct.startActivityForResult(intent, MainActivity.FRIEND_INTENT_USER_INFO);
						}
					});
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Friend user = friendsList.get(mSelected);
							
							Intent intent = new Intent(mAct, UserInfoActivity.class);
							intent.putExtra(INTENT_USER_INFO_USER, user);
							mAct.startActivityForResult(intent, MainActivity.FRIEND_INTENT_USER_INFO);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 검색어 입력에 따라 목록을 갱신하도록 설정
	 * @param editText 검색어 입력창
	 */
	private void initSearchBox(EditText editText) {
		// Each text change stores the keyword and swaps the adapter; exceptions in the listener
		// are swallowed.
		try {
			editText.addTextChangedListener(new TextWatcher() {
				
				/**
				 * edittext의 내용이 변경될 경우
				 */
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try{
						searchKeyword = s.toString();
						updateListView();
					} catch (Exception e) {
					}
				}
				
				public void beforeTextChanged(final CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * list view 업데이트
	 */
	private void updateListView() {
        // A non-empty keyword keeps the friends whose names HangulUtils.isHangulInitialSound
        // accepts for it; an empty keyword puts the full adapter back.
        if(searchKeyword.length() > 0) {
        	if( searchedFriendsList == null){
        		searchedFriendsList = new ArrayList<Friend>();
        	}else{
        		searchedFriendsList.clear();
        	}
        	
        	Friend tempFriend;

	        for ( int i = 0; i < friendsList.size(); i++ ) {
	        	tempFriend = friendsList.get(i);

	        	if ( HangulUtils.isHangulInitialSound(tempFriend.getName(), searchKeyword) ) {
	        		searchedFriendsList.add(tempFriend);
	        		
	        	}


	        }; // for 
	        
	        // Created once; later searches refill the same list that this adapter wraps.
	        if (searchedFriendItemAdapter == null) {
	        	searchedFriendItemAdapter = new FriendItemAdapter(this.getContext(), R.layout.friend_item, searchedFriendsList);
	        }
	        
	        listView.setAdapter(searchedFriendItemAdapter);

        } else {
            listView.setAdapter(friendItemAdapter);
        }

	}
	
	/**
	 * Renders one row per Friend: photo, name and a status bubble coloured by gender.
	 */
	public class FriendItemAdapter extends ArrayAdapter<Friend>{
		private final ArrayList<Friend> friendList;
		
		public FriendItemAdapter(Context context, int textViewResourceId, ArrayList<Friend> friendList) {
			super(context, textViewResourceId, friendList);
			this.friendList = friendList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row when the list provides one, and inflates a new row only when
			// it does not.
			if(view == null){
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.friend_item, null);
			}
			
			Friend user = friendList.get(position);
			
			if(user != null){
				ImageView userPhoto = (ImageView)view.findViewById(R.id.user_photo);
				TextView userName = (TextView)view.findViewById(R.id.user_name);
				TextView userStatus = (TextView)view.findViewById(R.id.user_status);
				
				if ( userPhoto != null ){
					
					if ( user.getPhoto().equalsIgnoreCase("no!da^ta") == true ){
						userPhoto.setImageResource(R.drawable.bear);
					}else{
						// Photo lookup follows the header's order: marker, then cached file, then
						// thumbnail download; it needs mAct to be set.
						String path = "/data/data/" + mAct.getPackageName();
						String imgPath = path + "/" + user.getPhoto() + ".jpeg";
						
						File file = new File(imgPath);
						if(file.isFile()){
							userPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
						}else{
							String url = "http://api-server.example/images/" + user.getPhoto() + "/thumb";
							ImageDownloader.getInstance().download(url, userPhoto, user.getPhoto());
						}
					}
				}
				
				if ( userName != null )
					userName.setText(user.getName());
				
				if(userStatus != null){
					// Hidden, not removed, so rows keep the same layout whether or not a status is
					// present.
					if(user.getStatus().equalsIgnoreCase("no!da^ta") == true || user.getStatus().length() == 0){
						userStatus.setVisibility(View.INVISIBLE);
					}else{
						userStatus.setVisibility(View.VISIBLE);
						userStatus.setText(user.getStatus());
					}
					
					// Compares with the literal "male" and "female", unlike the header's localised
					// strings; the background is set even when the status is hidden.
					if(user.getGender().equalsIgnoreCase("male")){
						userStatus.setBackgroundResource(R.drawable.status_man);
					}else if(user.getGender().equalsIgnoreCase("female")){
						userStatus.setBackgroundResource(R.drawable.status_woman);
					}else{
						userStatus.setBackgroundResource(R.drawable.friend_status);
					}
				}
			}
			// Tags the row with its adapter position.
			view.setTag(position);
			return view;
		}
	}
	
	/**
	 * Bubble sort by name, ignoring case; items are swapped only when strictly greater, so equal
	 * names keep their order. For example, [b, A, c] becomes [A, b, c] after one swap.
	 */
	private void sortFriendList(){
		for (int i = 0 ; i < friendsList.size() -1 ; i ++ ){
			for (int j = 0 ; j < friendsList.size() - i - 1 ; j ++  ){
				final Friend first = friendsList.get(j);
				final Friend second = friendsList.get(j + 1);
				String name1 = first.getName() ;
				String name2 = second.getName() ;
				
				int value = name1.compareToIgnoreCase(name2);
				if ( value > 0 ){
					friendsList.set(j, second);
					friendsList.set(j + 1, first);
				}
			}
		}
	}
	
	/**
	 * Posts the user's key and the friend's key; a successful reply comes back through
	 * onResponseCommunication as MSG_ADD_FRIEND.
	 */
	public void addFriend(String key){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user", DatabaseManager.getInstance().getUserKey());
			jsonObject.put("friend", key);
			
			CommunicationManager.getInstance().sendPostRequest(this, "/friends/add", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void selectTab(boolean visible) {
		// Showing the tab stops any loading indicator, sets the title, sends the requests that are
		// due and redraws the header; hiding it only changes visibility.
		if(visible){
			setVisibility(VISIBLE);
			
			((MainActivity)mAct).stopLoading();
			((MainActivity)mAct).setNaviTitle(getResources().getString(R.string.tab_first));

			CommunicationManager cm = CommunicationManager.getInstance();
			// 20000 ms is 20 seconds since the last friends refresh or add.
			if(System.currentTimeMillis() - DatabaseManager.getInstance().getFriendsUpdateTime() > 20000L){
				// Started before the request, so a quick reply's stopLoading comes after it.
				((MainActivity)mAct).beginLoading();
				cm.sendGetRequest(this, "/friends/" + DatabaseManager.getInstance().getUserKey());
			}

			// DateUtils.HOUR_IN_MILLIS is 3,600,000 ms; the recommendation timestamp is set only
			// when a reply parses.
			if(System.currentTimeMillis() - DatabaseManager.getInstance().getRecommendUpdateTime() > DateUtils.HOUR_IN_MILLIS){
				cm.sendGetRequest(this, "/v2/recommend_friends/" + DatabaseManager.getInstance().getUserKey());
			}
			
			// Reads the user's status, name and photo again on every show, using the same rules as
			// the constructor.
			final String status = DatabaseManager.getInstance().getStatus();
			StyledTextView userStatus = (StyledTextView)mProfileMine.findViewById(R.id.user_status);
			if(status.equalsIgnoreCase("no!da^ta") || status.length() == 0){
				userStatus.setVisibility(View.INVISIBLE);
			}else{
				userStatus.setText(status);
				userStatus.setVisibility(View.VISIBLE);
				
				if(DatabaseManager.getInstance().getGender()
						.equalsIgnoreCase(getResources().getString(R.string.male))){
					userStatus.setBackgroundResource(R.drawable.status_man);
				}else if(DatabaseManager.getInstance().getGender()
						.equalsIgnoreCase(getResources().getString(R.string.female))){
					userStatus.setBackgroundResource(R.drawable.status_woman);
				}else{
					userStatus.setBackgroundResource(R.drawable.friend_status);
				}
			}
			
			StyledTextView userName = (StyledTextView)mProfileMine.findViewById(R.id.user_name);
			if ( userName != null )
				userName.setText(DatabaseManager.getInstance().getName());
			
			ImageView userPhoto = (ImageView)mProfileMine.findViewById(R.id.user_photo);
			if ( userPhoto != null ){
				String path = "/data/data/" + getContext().getPackageName();
				String imgPath = path + "/" + "myprofile.jpeg";
				
				File file = new File(imgPath);
				if(file.isFile()){
					userPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
				}else{
					userPhoto.setImageResource(R.drawable.bear);
				}
			}
			
			// Picks a new random recommendation on every show, but does not make a hidden row
			// visible again; only the recommendations reply does that.
			if(recommendList.size() != 0){
				Random random = new Random();
				mRecommendItem = random.nextInt(recommendList.size());
				Friend target = recommendList.get(mRecommendItem);
				
				StyledTextView recoName = (StyledTextView)mRecommendFriend.findViewById(R.id.friend_name);
				recoName.setText(target.getName());
				
				ImageView recoPhoto = (ImageView)mRecommendFriend.findViewById(R.id.friend_photo);
				
				if ( target.getPhoto().equalsIgnoreCase("no!da^ta") == true ){
					recoPhoto.setImageResource(R.drawable.bear);
				}else{
					String path = "/data/data/" + mAct.getPackageName();
					String imgPath = path + "/" + target.getPhoto() + ".jpeg";
					
					File file = new File(imgPath);
					if(file.isFile()){
						recoPhoto.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
					}else{
						String url = "http://api-server.example/images/" + target.getPhoto() + "/thumb";
						ImageDownloader.getInstance().download(url, recoPhoto, target.getPhoto());
					}
				}			
			}else{
				mRecommendFriend.setVisibility(View.GONE);
				mRecommendTitle.setVisibility(View.GONE);
			}
		}else{
			// INVISIBLE keeps the view's layout space.
			setVisibility(INVISIBLE);
		}
		
	}

	@Override
	public void setActivity(Activity act) {
		// Must be called before selectTab, any click or any photo row is drawn.
		mAct = act;
	}

	@Override
	public void onResponseCommunication(String request, boolean isSuccess, String response) {
		// Replies are matched by full URL, the server base plus path, ignoring case, using the
		// user key as it is when the reply arrives.
		String url = CommunicationManager.SERVER;
		
		if(request.equalsIgnoreCase(url + "/friends/" + DatabaseManager.getInstance().getUserKey())){
			// The loading indicator started in selectTab is stopped whether or not the request
			// succeeded.
			if(isSuccess){
				// Sending the message moves the parsing onto the handler's thread, whatever thread
				// delivered the callback.
				Message msg = mHandler.obtainMessage(MSG_GET_FRIENDS, response);
				mHandler.sendMessage(msg);
			}
			((MainActivity)mAct).stopLoading();
		}else if(request.equalsIgnoreCase(url + "/friends/add")){
			// A failed add is ignored, and mRecommendItem keeps pointing at the same entry.
			if(isSuccess){
				Message msg = mHandler.obtainMessage(MSG_ADD_FRIEND, response);
				mHandler.sendMessage(msg);
			}
		}else if(request.equalsIgnoreCase(url + "/v2/recommend_friends/" + DatabaseManager.getInstance().getUserKey())){
			if(isSuccess){
				Message msg = mHandler.obtainMessage(MSG_GET_RECOMMEND, response);
				mHandler.sendMessage(msg);
			}
		}
	}
}
