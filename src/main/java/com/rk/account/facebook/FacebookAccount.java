/*
 * Connects the account layer to Facebook SDK sessions: it logs in, obtains read permissions, loads
 * the user's profile and then invitable friends, posts photos or status updates, and opens an
 * app-request dialog. One status callback receives every session change and routes it by m_action.
 * m_filePath and m_message hold a post that is waiting on the publish grant. onAccountCreate must
 * run first because it builds the permission lists, and activity results must be forwarded through
 * onActivityResult so that SDK dialogs can report back.
 */
package com.rk.account.facebook;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.R;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.rk.lib.account.RkAccount;
import com.rk.lib.account.RkFriend;
import com.rk.lib.json.RkJsonTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAccount extends RkAccount {
	/**
	 * Action codes kept in m_action. They tell the shared session callback whether a state change
	 * belongs to a login, a photo post or a status post.
	 */
	private static int FacebookLogin = 1;
	private static int FacebookPostPhoto = 2;
	private static int FacebookPostStatus = 3;

	private UiLifecycleHelper m_uiHelper = null;
	private int m_action = FacebookLogin;
	private List<String> m_readPermissions = null;
	private List<String> m_publishPermissions = null;
	
	/**
	 * Cached publish grant. Once it is true, publishAction posts without asking the session for
	 * its permissions again.
	 */
	private boolean m_hasPublishPermissions = false;
	/**
	 * Arguments of the pending post. publishAction stores them so that the OPENED_TOKEN_UPDATED
	 * branch can replay the post after the grant arrives.
	 */
	private String m_message = null;
	private String m_filePath = null;

	@Override
	public void onAccountCreate(Bundle savedInstanceState){
		// The helper is built with the same status callback as every other session call, so its
		// changes are routed in the same way.
		m_uiHelper = new UiLifecycleHelper(getCocos2dxActivity(), statusCallback());
		m_uiHelper.onCreate(savedInstanceState);
		
		// These lists are filled only here, so the permission checks and requests depend on
		// onAccountCreate having run.
		m_readPermissions = new ArrayList<String>();
		m_readPermissions.add("user_friends");
		m_readPermissions.add("email");
		
		m_publishPermissions = new ArrayList<String>();
		m_publishPermissions.add("publish_actions");
	}

	@Override
	public void loginAccount(){
		// Set before the session opens, so that a failed open is reported through onLoginFinished
		// rather than as a post failure.
		m_action = FacebookLogin;
		// With no active session, a cached token opens a new session directly; otherwise the SDK's
		// login opens.
		if( Session.getActiveSession() == null){
			Session session = new Session(getCocos2dxActivity());
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a token was found in the cache, so openForRead can open
			// the session without showing the login UI.
			if( session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ){
				Session.OpenRequest openRequest = new Session.OpenRequest(getCocos2dxActivity());
				openRequest.setCallback(statusCallback());
				session.openForRead(openRequest);
			}else{
				Session.openActiveSession(getCocos2dxActivity(), true, statusCallback());
			}
		}else{
			log("loginAccount openActiveSession");
			Session.openActiveSession(getCocos2dxActivity(), true, statusCallback());
		}
	}
	
	protected Session.StatusCallback statusCallback() {
		// A new callback is created on each call, and each one forwards to
		// onSessiontStatusCallback.
		return new Session.StatusCallback() {
			@Override
			public void call(Session session,SessionState state, Exception exception) {
				onSessiontStatusCallback(session,state,exception);
			}
		};
	}
	
	/**
	 * Routes session changes by m_action, so m_action must be set before any session call whose
	 * callback lands here. OPENED_TOKEN_UPDATED after a publish-permission request replays the
	 * pending post from m_filePath and m_message once the grant is there.
	 */
	protected void onSessiontStatusCallback(Session session,SessionState state, Exception exception){
		log("onSessiontStatusCallback  "+session+" "+state+" action "+m_action+" exception "+exception);
		// A login failure also closes the session through logoutAccount. A post failure reports
		// error code 0 together with the exception's message.
		if( exception != null ){
			//request fail
			if( FacebookLogin == m_action) {
				onLoginFinished(LoginFaile,exception.getMessage());
				logoutAccount();
			}else if( FacebookPostPhoto == m_action){
				onPostPhotoFinished(false, 0, exception.getMessage());
			}else if( FacebookPostStatus == m_action){
				onPostStatusFinished(false, 0, exception.getMessage());
			}
		}else{
			if( state.equals(SessionState.OPENED)){
				//login success
				if( !hasReadPermission()  ){
					//no read permission
					m_action = FacebookLogin;
					// Once the read grant is given, the session reports OPENED_TOKEN_UPDATED with
					// m_action still set to login, and that branch calls fetchUserInfo.
					session.requestNewReadPermissions(new Session.NewPermissionsRequest(getCocos2dxActivity(), m_readPermissions));
				}else{
					//has read permission
					fetchUserInfo(session);
				}
			}else if( state.equals(SessionState.OPENED_TOKEN_UPDATED)){
				if( FacebookLogin == m_action){
					fetchUserInfo(session);
				}else if( FacebookPostPhoto == m_action){
					// The pending post is replayed only if the updated token holds the publish
					// grant; a declined grant fails it, and the next post asks again.
					m_hasPublishPermissions = hasPublishPermission();
					if( m_hasPublishPermissions){
						postPhoto(m_filePath,m_message);
					}else{
						onPostPhotoFinished(false, 0, "publish_actions not granted");
					}
				}else if( FacebookPostStatus == m_action){
					m_hasPublishPermissions = hasPublishPermission();
					if( m_hasPublishPermissions){
						postStatus(m_message);
					}else{
						onPostStatusFinished(false, 0, "publish_actions not granted");
					}
				}
			}
		}
	}
	
	@Override
	public void logoutAccount(){
		log("logoutAccount");
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
	        // Clearing the token information removes the cached token, so the next loginAccount
	        // takes the openActiveSession path instead of CREATED_TOKEN_LOADED.
	        session.closeAndClearTokenInformation();
	        m_uiHelper = null;
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		log("requestCode "+requestCode+" resultCode "+resultCode +" action "+m_action);
		// Passes the result of the login or permission dialog to the session; without it the
		// session never learns the dialog's outcome.
		Session.getActiveSession().onActivityResult(getCocos2dxActivity(), requestCode, resultCode, data);
	}
	
	/*
	 * post photo
	 */
	
	@Override
	public void postPhoto(String filePath, String message){
		// A photo post goes through the same permission gate as a status post.
		publishAction(filePath, message, FacebookPostPhoto);
	}
	
	/*
	 * post status
	 */
	
	@Override
	public void postStatus(String message){
		publishAction(null, message, FacebookPostStatus);
	}
	
	/*
	 * publish action
	 */
	protected void publishAction(String filePath, String message, int action){
		// Example: the first photo post without the grant. Both checks fail, so a publish request
		// is made, permission stays false and nothing is sent yet. When the grant comes back, the
		// callback calls postPhoto again; this time hasPublishPermission is true, the flag is
		// cached and postPhotoAction runs.
		Session session = Session.getActiveSession();
		
		// Stored before any permission request, because the callback replays the post from these
		// fields.
		m_filePath = filePath;
		m_message = message;
		m_action = action;
		
		boolean permission = false;
		if( !m_hasPublishPermissions){
			if( !hasPublishPermission()){
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getCocos2dxActivity(), m_publishPermissions));
			}else{
				m_hasPublishPermissions = true;
				permission = true;
			}
		}else{
			permission = true;
		}
		
		if( permission){
			if( FacebookPostPhoto == action){
				postPhotoAction(filePath,message);
			}else if( FacebookPostStatus == action){
				postStatusAction(message);
			}	
		}
	}
	
	protected void postPhotoAction(String filePath, String message){
		try{
			Session session = Session.getActiveSession();
			Request.Callback requestCallback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if( null == error ){
						log("postPhotoCompleted no error");
						// Success reports error code 0 and an empty message.
						onPostPhotoFinished(true, 0, "");
					}else{
						log("postPhotoCompleted error "+error+" "+response);
						onPostPhotoFinished(false, error.getErrorCode(), error.getErrorMessage());
					}
				}
			};
			// newUploadPhotoRequest throws FileNotFoundException when the file is missing. That
			// case is reported with code -1, which keeps it apart from the code 0 used for session
			// exceptions.
			Request request = Request.newUploadPhotoRequest(session, new File(filePath),requestCallback);
			// The message is added as a parameter to the upload request's existing parameters
			// instead of replacing them.
			Bundle params = request.getParameters();
			params.putString("message", message);
			request.setParameters(params);
			request.executeAsync();
		}catch(final FileNotFoundException e ){
			log("postPhoto file no found "+filePath);
			onPostPhotoFinished(false, -1, e.getMessage());
		}
	}
	
	protected void postStatusAction(String message){
		Request.Callback requestCallback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if( null == error ){
					onPostStatusFinished(true, 0, "");
				}else{
					onPostStatusFinished(false, error.getErrorCode(), error.getErrorMessage());
				}
			}
		};
		// Uses the active session directly, since publishAction has already checked the grant.
		Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), message, requestCallback);
		request.executeAsync();
	}
	
	/*
	 * invite friends
	 */
	
	@Override
	public void inviteFriends(String message){
		log("inviteFriends "+message);
		// Joins the friend ids with a comma only between entries. For example, ids a, b and c
		// become "a,b,c", and an empty list gives an empty "to" value.
		int desiredCount = m_FriendIds.size();
		StringBuffer to = new StringBuffer();
		for(int i=0; i<desiredCount; i++) {
			to.append(m_FriendIds.get(i));
            if( (i+1) < desiredCount) {
                to.append(","); 
            }
		}
		
		log(to.toString());
		
        Bundle params = new Bundle();
        params.putString("message",message);
        params.putString("to", to.toString());
        // The request link is read from the DownloadUrl string resource.
        params.putString("link", getCocos2dxActivity().getString(R.string.DownloadUrl));

        WebDialog requestsDialog = (new WebDialog.Builder(getCocos2dxActivity(), Session.getActiveSession(), "apprequests",params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
        	@Override
            public void onComplete(Bundle values, FacebookException error) {
        		// Any error from the dialog is reported as a failure with the error's text;
        		// otherwise the invite counts as a success.
        		if( null != error ){
        			log(error.toString());
        			onInviteFriendsFinished(false, error.toString());
        		}else{
        			onInviteFriendsFinished(true,"");
        		}
            }
        })
        .build();
        
        // No title bar and a transparent window background, so only the web content of the dialog
        // is shown.
        requestsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        requestsDialog.show(); 
	}
	
	/*
	 * extract self infomation
	 */
	
	protected void fetchUserInfo(Session session){
		// Puts the flow back into login mode, so later session errors are reported as login
		// failures.
		m_action = FacebookLogin;
		log("fetchUserInfo "); 
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){
			@Override
			public void onCompleted(GraphUser user, Response response) {
				graphUserCallback(user,response);
			}
			
		});
		Request.executeBatchAsync(request);
	}
	
	protected void graphUserCallback(GraphUser user, Response response){
		log("graphUserCallback reset active session" );
		// The graph object is read only in the success branch.
		GraphObject graphObject = response.getGraphObject();
		FacebookRequestError error = response.getError();
		if( error != null ){
			log("graphUserCallback error: "+error.getErrorMessage());
			onLoginFinished(LoginFaile, error.getErrorMessage());
		}else{
			JSONObject json= graphObject.getInnerJSONObject();
			// Any field missing from the response becomes an empty string.
			String uid = RkJsonTool.textAttribute(json, "id", "");
			String name = RkJsonTool.textAttribute(json, "name", "");
			String gender = RkJsonTool.textAttribute(json, "gender", "");
			String locale = RkJsonTool.textAttribute(json, "locale", "");
			String email = RkJsonTool.textAttribute(json, "email", "");
			// The profile picture URL is built from the user id, not read from the response.
			String profile_image = "https://graph.facebook.com/"+uid+"/picture?type=large&return_ssl_resources=1";
			
			setId(uid);
			setName(name);
			setGender(gender);
			setLocale(locale);
			setEmail(email);
			setProfileImage(profile_image);
			
			log(json.toString());			
			// Login success is reported before the friends request starts, so friends arrive later
			// through onFirendsFinished.
			onLoginFinished( LoginScueess,"");
			fetchFriends();
		}
	}
	
	/*
	 * extract friends information
	 */
	
	protected void fetchFriends(){
		Session session = Session.getActiveSession();
		// Queries the invitable_friends edge of the current user with GET and no parameters.
		Request request = new Request(session,"me/invitable_friends",null,HttpMethod.GET,
			new Request.Callback(){
			@Override
			public void onCompleted(Response response) {
				fetchFriendsCallback(response);
			}
		});
		Request.executeBatchAsync(request);
	}
	
	protected void fetchFriendsCallback(Response response){
		if( null != response ){
			GraphObject graphObject = response.getGraphObject();
			if( null != graphObject ){
				JSONObject lastResponse = graphObject.getInnerJSONObject();
				if( null != lastResponse ){
					// The do/while(false) lets the break jump to the end when there is no data
					// array. In that case, as with a null response, graph object or JSON,
					// onFirendsFinished is not called.
					do{
						JSONArray data = RkJsonTool.getArray(lastResponse,"data");
						if( null == data) {
							break;
						}
						log(data.toString());
						for(int i=0; i<data.length(); i++){
							JSONObject friend = RkJsonTool.arrayAt(data,i);
							String uid = RkJsonTool.textAttribute(friend, "id", "");
							String name = RkJsonTool.textAttribute(friend, "name", "");
							// Stays empty when the entry has no picture object or the picture has
							// no data object.
							String profileImage = "";
							JSONObject pictureP = RkJsonTool.getObject(friend, "picture");
							if( null != pictureP ){
								JSONObject data_key = RkJsonTool.getObject(pictureP, "data");
								if( null != data_key ){
									profileImage = RkJsonTool.textAttribute(data_key, "url", "");
								}
							}
							RkFriend f = new RkFriend();
							f.setId(uid);
							f.setName(name);
							f.setProfileImage(profileImage);
							addFriend(f);
						}
						// Called once after every entry has been added, including when the data
						// array is empty.
						onFirendsFinished();
					}while(false);
				}
			}
		}
	}
	
	
	protected boolean hasReadPermission(){
		return hasTargetPermission(m_readPermissions);
	}
	
	protected boolean hasPublishPermission(){
		return hasTargetPermission(m_publishPermissions);
	}
	
	protected boolean hasTargetPermission(List<String> target){
		// An all-of check that stops at the first missing permission. Example: the session holds
		// [email] and the target is [user_friends, email]; user_friends fails first, so the result
		// is false. An empty target also returns false, because granted starts as false.
		boolean granted = false;
		Session session = Session.getActiveSession();
		List<String> permissions = session.getPermissions();
		log("permissions "+permissions.toString());
		for(int i=0; i<target.size(); i++){
			granted = permissions.contains(target.get(i));
			if( !granted ){
				break;
			}
		}
		return granted;
	}
	
	private void log(String message){
		// Every message is logged at debug level under the FacebookAccount tag.
		Log.d("FacebookAccount","FacebookAccount "+message);
	}
}
