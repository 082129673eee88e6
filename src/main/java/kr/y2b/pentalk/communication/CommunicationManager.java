/*
 * Sends HTTP requests through RestClient, starting a new CommThread for each one, and reports each
 * result to an ICommunicationCallback on that background thread. Each public send method builds a
 * RestClient for a URL under SERVER, under the notice server, or given in full, then adds headers,
 * a body or image parts. It wraps the client in RequestData and passes it to sendMessage with a
 * type code. CommThread.run branches on that code: GET and POST run through RestClient, while
 * image GET decodes a bitmap, saves it as a JPEG and returns the file path. The class also has
 * static helpers for HMAC-SHA256 hex hashing.
 */
package kr.y2b.pentalk.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.y2b.pentalk.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages communication to the server
 */
public class CommunicationManager {
	private static CommunicationManager instance = null;
	// The server's base URL; the JVM property server.url points it elsewhere (a stand-in, say).
	public static String SERVER = System.getProperty("server.url", "https://api-server.example");
	/**
	 * Base URL used only by noticeSendGetRequest.
	 */
	private static String NOTICE_SERVER = "http://api.tumblr.com/v2/blog/notice-blog.example";
	
	public final static synchronized CommunicationManager getInstance() {
		if (instance == null) {
			instance = new CommunicationManager();
		}
		
		return instance;
	}
	
	public enum RequestMethod {
		GET, POST
	};
	
	/**
	 * CommThread acts only on these three codes; any other type makes the thread do nothing.
	 */
	public static final int REQUEST_GET = 1, REQUEST_POST = 2, REQUEST_GET_IMAGE = 3;
	
	/**
	 * restUrl is appended directly to SERVER, so it needs its own leading slash.
	 */
	public void sendGetRequest(ICommunicationCallback target, String restUrl) {
		RestClient c = new RestClient(SERVER + restUrl);
		sendMessage(REQUEST_GET, new RequestData(c, target));
	}
	
	/**
	 * The URL is used as given, not prefixed. The image is saved under fileNameToSave in the app's
	 * data directory.
	 */
	public void sendGetImageRequest(ICommunicationCallback target, String imgFullUrl, String fileNameToSave) {
		RestClient c = new RestClient(imgFullUrl);
		sendMessage(REQUEST_GET_IMAGE, new RequestData(c, target, fileNameToSave));
	}
	
	public void sendPostRequest(ICommunicationCallback target, String restUrl, String body) {
		RestClient c = new RestClient(SERVER + restUrl);
		SecureRandom sr = new SecureRandom();
		byte[] bytes = new byte[32];
		sr.nextBytes(bytes);
		byteArrayToHexString(bytes);
		// Every POST sent through this method carries Sign and User headers taken from
		// DatabaseManager.
		c.AddHeader("Sign", DatabaseManager.getInstance().getSecret());
		c.AddHeader("User", DatabaseManager.getInstance().getUserKey());
		c.AddBody(body);
		
		sendMessage(REQUEST_POST, new RequestData(c, target));
	}
	
	public void noticeSendGetRequest(ICommunicationCallback target, String restUrl) {
		Log.i("CommunicationManager" ,restUrl);
		RestClient c = new RestClient(NOTICE_SERVER + restUrl);
		sendMessage(REQUEST_GET, new RequestData(c, target));
	}
	
	public void sendImagePostRequest(ICommunicationCallback target, String restUrl, String key, String pathFullImage, String pathThumbImage) {
		// The key is appended to the query string as is, and both images go as parts named
		// full_image and thumb_image.
		RestClient c = new RestClient(SERVER + restUrl + "?key=" + key);
		c.AddPartImage(pathFullImage, "full_image");
		c.AddPartImage(pathThumbImage, "thumb_image");
		
		sendMessage(REQUEST_POST, new RequestData(c, target));
	}
	
	public void sendImagePostRequest(ICommunicationCallback target, String restUrl, String key, String pathFullImage) {
		RestClient c = new RestClient(SERVER + restUrl + "?key=" + key);
		c.AddPartImage(pathFullImage, "full_image");
		
		sendMessage(REQUEST_POST, new RequestData(c, target));
	}
	
	private static final String KEY_USER = "user", KEY_COMMENT = "comment", KEY_UNLIKE = "unlike";
	/**
	 * Posts a body such as {"user":"<user key>","unlike":true} to /likes/<talkKey>, signed like
	 * any other POST.
	 */
	public void sendLikeRequest(ICommunicationCallback target, String talkKey, boolean unlike) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_USER, DatabaseManager.getInstance().getUserKey());
			obj.put(KEY_UNLIKE, unlike);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPostRequest(target, "/likes/" + talkKey, obj.toString());
	}
	public void sendCommentRequest(ICommunicationCallback target, String talkKey, String user, String commentString) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_USER, user);
			obj.put(KEY_COMMENT, commentString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPostRequest(target, "/comments/" + talkKey, obj.toString());
	}
	
	/**
	 * Builds len random lowercase letters; for example, len 10 gives ten letters drawn from a to
	 * z.
	 */
	private static String getRandomString(int len) {
		StringBuffer sb = new StringBuffer();
		Random r = new Random();
		String[] chars = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");

		for (int i = 0; i < len; i++) 
			sb.append(chars[r.nextInt(chars.length)]);	
		
		return sb.toString();		
	}
	
	/**
	 * A null input is replaced by ten random letters, so its hash differs on each call. The result
	 * is 64 hex chars from the 32-byte HMAC-SHA256, or an empty string if the Mac cannot be set
	 * up. s.getBytes uses the platform default charset.
	 */
	public static String getHashed(String s) {
		if(s == null) s = getRandomString(10);
		SecretKeySpec sk = new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(), "HmacSHA256");    
		
		String re = "";
		try {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(sk);
		byte[] result = mac.doFinal(s.getBytes());
		
		re = byteArrayToHexString(result);
		
		} catch (NoSuchAlgorithmException e) {
		e.printStackTrace();
		} catch (InvalidKeyException e) {
		e.printStackTrace();
		}
		
		return re;		
	}
	
	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (byte element : b) {
			// Masking maps the signed byte into 0..255, and padding keeps two hex chars per byte:
			// -1 becomes "ff" and 10 becomes "0a".
			int v = element & 0xff;
			if (v < 16) sb.append("0");
			sb.append(Integer.toHexString(v));
		}
	
		return sb.toString();
	}
	
	/**
	 * fileNameToSave is set only for image requests, and CommThread reads it directly.
	 */
	private class RequestData {
		public RequestData(RestClient c, ICommunicationCallback t) {
			client = c;
			target = t;
		}
		
		public RequestData(RestClient c, ICommunicationCallback t, String fn) {
			client = c;
			target = t;
			fileNameToSave = fn;
		}
		
		private final RestClient client;
		private final ICommunicationCallback target;
		private String fileNameToSave;
		
		public RestClient getClient() {
			return client;
		}
		
		public ICommunicationCallback getTarget() {
			return target;
		}
	}
	
	/**
	 * There is no queue: each call starts its own thread, so responses may arrive in any order.
	 */
	public void sendMessage(int type, RequestData d) {
		CommThread ct = new CommThread();
		ct.setType(type);
		ct.setRequestData(d);
		ct.start();
	}
	
	private class CommThread extends Thread {
		private RequestData mData;
		private int mType = 0;
		
		public void setRequestData(RequestData d) {
			mData = d;
		}
		
		public void setType(int t) {
			mType = t;
		}
		
		public void run() {
			if (mType == REQUEST_GET) {
				try {
					mData.getClient().Execute(RequestMethod.GET);
					
					String response = mData.getClient().getResponse();
					// A GET whose response is null triggers no callback at all, neither success
					// nor failure.
					if (response != null) {
						if (mData.getTarget() != null) {
							mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), true, response);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					if (mData.getTarget() != null)
						mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), false, "");
				}
			} else if (mType == REQUEST_POST) {
				try {
					mData.getClient().Execute(RequestMethod.POST);
					
					String response = mData.getClient().getResponse();
					// Unlike GET, a POST reports success whenever Execute returns, even with a
					// null response.
					if (mData.getTarget() != null) {
						mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), true, response);
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					if (mData.getTarget() != null)
						mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), false, "");
				}
			} else if (mType == REQUEST_GET_IMAGE) {
				try {
					URL url = new URL(mData.getClient().getUrl());
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
					InputStream is = connection.getInputStream();
					// decodeStream returns null for undecodable data. The compress call then
					// throws, and the catch reports failure.
					Bitmap img = BitmapFactory.decodeStream(is);
					is.close();
					connection.disconnect();
		
					String path = "/data/data/kr.y2b.pentalk/";
					
					File file = new File(path, mData.fileNameToSave);
		
					OutputStream fOut = new FileOutputStream(file);
					try {
						img.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			
						fOut.flush();
					} finally {
						fOut.close();
					}
		
					if (mData.getTarget() != null) {
						// On success the message is the saved file's absolute path, not the
						// response body.
						mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), true, file.getAbsolutePath());	
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					if (mData.getTarget() != null)
						mData.getTarget().onResponseCommunication(mData.getClient().getUrl(), false, "");
				}
			}
		}
	}
}
