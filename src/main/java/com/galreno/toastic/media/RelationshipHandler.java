/*
 * Reads and writes "UserRelationShip" rows, each linking the current user (user1) to another user
 * (user2) with a numeric status. It also keeps the current user's "following" relation, a local
 * ObjectIdCache and two cloud functions in step with those rows. Status 3 means followed.
 * Unfollowing sets status 2 on the same row, and addRelationship reuses such a row or creates a
 * new one. Every public method starts a background query and carries on in its callback, so
 * callers get nothing back; only queryFollowingStatus reports, through a Handler message.
 * saveRelationship is the shared last step: it saves the chosen row, then does the follow or wake
 * bookkeeping named by its type argument.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galreno.toastic.general.ToasticApplication;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RelationshipHandler{
	public static int levelOne=1;
	public static int levelTwo=2;
	public static int levelThree=3;
	public static int levelFour=4;

	/**
	 * Finds the current user's rows toward any of the given users and sends the handler one
	 * message. Its "status" bundle entry holds only the rows with status 3 or more. On a query
	 * error the message goes out with no data at all, so a receiver must treat a missing "status"
	 * entry as a failure.
	 */
	public void queryFollowingStatus(ArrayList<ParseUser> user2, final Handler handler) {
		ParseQuery<ParseObject> userRelationshipQuery=ParseQuery.getQuery("UserRelationShip");
		userRelationshipQuery.whereEqualTo("user1",ParseUser.getCurrentUser());
		userRelationshipQuery.whereContainedIn("user2", user2);
		// Including user2 gives each returned row the full user object rather than a bare pointer,
		// for the receiver to read.
		userRelationshipQuery.include("user2");
		userRelationshipQuery.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg=new Message();
				if(e==null)
				{		
					ArrayList<ParseObject> status=new ArrayList<ParseObject>(objects.size());
					for(int i=0;i<objects.size();i++)
					{
						// Status 2 marks a row left in place by deleteRelationship, so it is
						// dropped here. For example, rows with statuses 2 and 3 yield a list
						// holding only the status 3 row.
						if(objects.get(i).getInt("status")>=3)
							status.add(objects.get(i));
					}
					Bundle bundle=new Bundle();
					bundle.putSerializable("status", status);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
				else
				{
					Log.i("debug","query multi Relationship error ");
					handler.sendMessage(msg);
				}
				
			}
			
		});
		
	}
	/**
	 * Unfollows by re-saving the existing row with status 2 and eventType "delete" instead of
	 * deleting it, which lets addRelationship revive that row later. user2's id leaves the local
	 * ObjectIdCache only after the server save succeeds. If the lookup fails, including when no
	 * row exists, nothing changes and the error is only logged.
	 */
	public void deleteRelationship(final ParseUser user2)
	{
		ParseQuery<ParseObject> userRelationshipQuery=ParseQuery.getQuery("UserRelationShip");
		userRelationshipQuery.whereEqualTo("user1",ParseUser.getCurrentUser());
		userRelationshipQuery.whereEqualTo("user2", user2);
		userRelationshipQuery.getFirstInBackground(new GetCallback<ParseObject>(){

			@Override
			public void done(final ParseObject object, ParseException e) {
				if(e==null)
				{
					object.put("status", 2);
					object.put("eventType", "delete");
					object.saveInBackground(new SaveCallback(){

						@Override
						public void done(ParseException e) {
							if(e==null)
							{
							   // The cache helper is opened for this one call and closed straight
							   // after.
							   ObjectIdCache dbHelper=new ObjectIdCache(ToasticApplication.getInstance());
							   dbHelper.deleteUserObjectId(user2.getObjectId());
							   dbHelper.close();
							   Log.i("debug","delete userrelation done");
							}
							else{
								Log.i("debug","delete userrelation error"+e);
							} 
						}
						
					});
				}
				else
				{
					Log.e("debug","deleteRelationship");
					e.printStackTrace();
				}
			}
			
		});
	}
	/**
	 * Follows user2. An existing row is revived with status 3 only when its status is 2 or 3; any
	 * other status leaves it untouched and skips all the follow bookkeeping. Any lookup error,
	 * including no match, takes the else branch and builds a fresh row with status 3 and wakeCount
	 * 0. Both paths finish in saveRelationship with type "add".
	 */
	public void addRelationship(final ParseUser user2)
	{
		ParseQuery<ParseObject> userRelationshipQuery=ParseQuery.getQuery("UserRelationShip");
		userRelationshipQuery.whereEqualTo("user1",ParseUser.getCurrentUser());
		userRelationshipQuery.whereEqualTo("user2", user2);
		userRelationshipQuery.getFirstInBackground(new GetCallback<ParseObject>(){

			@Override
			public void done(ParseObject object, ParseException e) {
				if(e==null)
				{
					Log.i("debug","hello1 "+object.getInt("status"));
					
					// A row at status 2 (unfollowed) becomes 3 again; a row already at 3 is saved
					// again, which reruns the follow bookkeeping.
					if(object.getInt("status")==2||object.getInt("status")==3)
					{
						object.put("status", 3);
						object.put("eventType", "add");
					    saveRelationship(object,user2,"add");
					}
				}
				else
				{
					Log.i("debug","addRelationship else");					
					ParseObject friend = new ParseObject("UserRelationShip");
					friend.put("user1", ParseUser.getCurrentUser());
					friend.put("user2", user2);
					friend.put("status", 3);
					friend.put("eventType", "add");
					friend.put("wakeCount", 0);  
					saveRelationship(friend,user2,"add");
				}
				
			}
			
		});
		
	}
	
	/**
	 * Saves the row first and does nothing more unless that save succeeds. "add" puts the row into
	 * the current user's "following" relation and also calls the "addFollower" cloud function with
	 * user2's id. "update" stamps the wake fields and calls "addWake". Any other type stops after
	 * the save. Cloud function results are only logged.
	 */
	private void saveRelationship(final ParseObject object,final ParseUser user2,final String type)
	{ object.saveInBackground(new SaveCallback(){

		@Override
		public void done(ParseException e) {
			if(e==null)
			{
				
				if(type.equals("add"))
				{
                        // This runs only after the row's save succeeded, so the row already has an
                        // objectId when it is added to the relation.
                        ParseRelation<ParseObject> relation = ParseUser.getCurrentUser().getRelation("following");
                        relation.add(object);
					    ParseUser.getCurrentUser().saveEventually(new SaveCallback(){

							@Override
							public void done(ParseException e) {
								if(e==null)
								{
									Log.i("debug","save userrelation done");
									// The cache records the followed user only once the user save
									// with the new relation has succeeded.
									ObjectIdCache dbHelper=new ObjectIdCache(ToasticApplication.getInstance());
									dbHelper.saveUserObjectId(user2.getObjectId());
									dbHelper.close();
									// Drops the local pin group built from the current user's
									// uniqueId, for example "Mediau1home" for uniqueId "u1", so
									// later reads of that group cannot return media pinned before
									// the follow.
									String pinTag2 = "Media" + ParseUser.getCurrentUser().getString("uniqueId") + "home";
									ParseObject.unpinAllInBackground(pinTag2);
								}
								else
								{
									
									Log.i("debug","save userrelation error"+e);
								} 
							}
							
						});
						// addFollower is called as soon as the user save is queued, not after it
						// completes, so the two may finish in either order.
						HashMap<String,Object> params = new HashMap<String,Object>();
				         params.put("objectId",user2.getObjectId());
				         Log.i("debug", "RelationshipHandler saveRelationShipObject in");
				         ParseCloud.callFunctionInBackground("addFollower", params, new FunctionCallback<String>() {
				         @Override
				         public void done(String result, com.parse.ParseException e) {
				             handleResult(result,e);
				         }

						public void handleResult(String result,com.parse.ParseException e) {
							if(e==null)
							{
							     Log.i("debug", "RelationshipHandler "+result ); 
							}
							else
								 Log.i("debug", "RelationshipHandler2 "+e); 
						}
				    });
				}
				else if(type.equals("update"))
				{
					// The row was already saved once by the outer save; these fields go out in a
					// second, eventual save. The date comes from the device clock.
					Date curDate = new Date(System.currentTimeMillis());
			        object.put("lastWakeUpDate", curDate);
			        object.put("eventType", "update");
			        object.saveEventually();
			        HashMap<String, Object> params = new HashMap<String, Object>();
			         // user2 is read from the row itself here, whereas the add path uses the user
			         // passed in by the caller.
			         params.put("objectId",object.getParseUser("user2").getObjectId());
			         ParseCloud.callFunctionInBackground("addWake", params, new FunctionCallback<String>() {
			         @Override
			         public void done(String result, com.parse.ParseException e) {
			             handleResult(result,e);
			         }

					public void handleResult(String result,com.parse.ParseException e) {
						
						if(e==null)
						{
						  Log.i("debug", result ); 
						}
						else{
							Log.i("debug", ""+e );
						}
					}
			       });
				}
			}
			else
			{
				Log.i("debug","save relation error"+e);
			} 
		}
		
	});
	}
	/**
	 * Finds the current user's row toward whichever user has this uniqueId, matching user2 through
	 * the nested user query, then runs the "update" branch of saveRelationship. No count field is
	 * written here. The wake is recorded as lastWakeUpDate plus the "addWake" cloud call. A
	 * missing row is only logged.
	 */
	public void updateWakeCount(String uniqueId)
	{
		ParseQuery<ParseUser> innerQuery=ParseUser.getQuery();
		innerQuery.whereEqualTo("uniqueId", uniqueId);
		ParseQuery<ParseObject> query1=ParseQuery.getQuery("UserRelationShip");
		query1.whereEqualTo("user1", ParseUser.getCurrentUser());
		query1.whereMatchesQuery("user2", innerQuery);
		query1.include("user2");
		query1.getFirstInBackground(new GetCallback<ParseObject>(){

			@Override
			public void done(ParseObject object, ParseException e) {
				if(e==null)
				{
				   saveRelationship(object, object.getParseUser("user2"), "update");
				    
				}
				else{
					Log.i("debug", "some error when update wakeCout"+e);
				}
			}
			
		});
	}
	
	/**
	 * Increments "wakeCount" on the "UserSocial" row whose user has this uniqueId. Parse applies
	 * increment as an atomic add on the server, so concurrent increments are not lost.
	 */
	private void increaseWakeCount(String uniqueId)
	{
		ParseQuery<ParseUser> innerQuery=ParseUser.getQuery();
		innerQuery.whereEqualTo("uniqueId", uniqueId);
		ParseQuery<ParseObject> query1=ParseQuery.getQuery("UserSocial");
		query1.whereMatchesQuery("user", innerQuery);
		query1.getFirstInBackground(new GetCallback<ParseObject>(){

			@Override
			public void done(ParseObject object, ParseException e) {
				if(e==null)
				{
				    object.increment("wakeCount");
				    object.saveEventually();
				    
				}
				else{
					Log.i("debug", "increase WakeCount error"+e);
				}
				
			}
		
		});
	}

}
