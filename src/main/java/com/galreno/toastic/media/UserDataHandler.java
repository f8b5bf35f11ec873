/*
 * Loads user data and social lists and hands the results back as Handler messages. getUserData
 * finds a user by "uniqueId" and sends the first match wrapped in FragmentArgs. getSocialData
 * queries one of a user's relations, and sendSocialResult turns the rows into a count, a list or a
 * found/not-found flag according to returnType. Both can try local storage first and fall back to
 * the server when nothing is found there. The static methods save the current user's styles and
 * search users by name.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserDataHandler{
	// loads a user by uniqueId, trying the local datastore first when fromLocal is set
	public void getUserData(final String uniqueId,final Handler handler,final boolean fromLocal)
	{
		final String pinTag="_User"+uniqueId;
		ParseQuery<ParseUser> query = ParseUser.getQuery();
	    query.whereEqualTo("uniqueId", uniqueId);
	    
	    if(fromLocal)
	    {
		    query.fromLocalDatastore();
		    // This local find runs synchronously on the calling thread. When it finds nothing, the
		    // method restarts as a server query and returns, so only that query's result is sent.
		    // If the local find throws, the error is swallowed and the local query still runs in
		    // the background below.
		    try{ if(query.find().size()==0) { getUserData(uniqueId,handler,false); return; } }
		    catch(Exception e)
		    {
		    	
		    }
	    }
	    query.findInBackground(new FindCallback<ParseUser>() {
		public void done(List<ParseUser> parseUser, ParseException e) {
			Message msg=new Message();
		// No user with this id: the handler gets an empty message, as on a failure.
		if (e == null && parseUser.isEmpty()) {
			handler.sendMessage(msg);
			return;
		}
		// Only the first match is sent, even if several users share the uniqueId.
		if (e == null) {
            	//should only be one result
		            FragmentArgs communication=new FragmentArgs(parseUser.get(0));
		            Bundle bundle=new Bundle();
		            bundle.putSerializable("userData", communication);
		    		msg.setData(bundle);
		    		handler.sendMessage(msg);
                return;
        } else{
        	LogUtil.error("debug", "getUserData has ParseException"+e);
        	// Callers cannot tell an error from "no user": both produce a message with no data.
        	handler.sendMessage(msg);
        	e.printStackTrace();
        }
      }
	});
	}

	public void onUserReceived(ParseUser parseUser) {
	}
	
	/**
	 * queryType names the relation read on who and picks the setup. "wake" includes user1.
	 * "follower" includes user1 and keeps status 3 rows. "following" includes user2 and keeps
	 * status 3 rows. Synchronized covers the setup and the synchronous local find, but not the
	 * background callback.
	 */
	public synchronized void getSocialData(final ParseUser who,final Handler handler,final boolean fromLocal,final String queryType,final int returnType)
	{
		// Example: "_User" + "follower" + "u1" gives "_Userfollowerru1".
		final String pinTag="_User"+queryType+who.getString("uniqueId");
		
		ParseRelation<ParseObject> relation=who.getRelation(queryType);
		ParseQuery<ParseObject> query = relation.getQuery();
		if(queryType.equals("wake"))
		    query.include("user1");
		else if(queryType.equals("follower"))
		{
			query.include("user1");
			query.whereEqualTo("status", 3);
		}
		else if(queryType.equals("following"))
		{
			query.include("user2");
			query.whereEqualTo("status", 3);
		}
		// returnType 3 keeps only rows whose user1 is the current user, so the result says whether
		// the current user appears in who's relation.
		if(returnType==3)
		{
			query.whereEqualTo("user1", ParseUser.getCurrentUser());
		}
	    
	    if(fromLocal)
	    {
		    query.fromPin(pinTag);
		    // An empty pin group re-runs the whole method against the server and returns, so no
		    // local result is sent.
		    try{ if(query.fromPin(pinTag).find().size()==0) { getSocialData(who,handler,false,queryType,returnType); return; } }
		    catch(Exception e)
		    {
		    	LogUtil.info("debug", "error getsocialdata1"+e);
		    	
		    }
	    }
	    query.findInBackground(new FindCallback<ParseObject>() {
		public void done(List<ParseObject> objects, ParseException e) {
			Message msg=new Message();
		if (e == null) {
 
		        if(!fromLocal&&returnType!=3)
		        {
		        	int ssize=objects.size();
		        }
                
                sendSocialResult(queryType, returnType, handler, msg, objects);
                return;
        } else{
        	LogUtil.error("debug", "getSocialData has ParseException");
        	handler.sendMessage(msg);
            e.printStackTrace();
        }
      }
	});
	}
	/**
	 * Unpins just these objects from the group and pins them again, both synchronously; other
	 * objects pinned under the tag stay. Errors are only logged.
	 */
	private synchronized void pinSocialData(final String pinTag,List<ParseObject> objects)
	{
		int ssize=objects.size();
		LogUtil.info("debug", "getSocialData3ssize "+ssize);
		try{
		 ParseObject.unpinAll(pinTag, objects);
         ParseObject.pinAll(pinTag, objects);}
        catch(Exception ee)
        {
        	LogUtil.info("debug", "error getUserData2"+ee);
        }
		return;
	}
	/**
	 * msg.what is 1, 2 or 3 for "wake", "follower" or "following". returnType 1 puts the row count
	 * under queryType plus "Count", for example "followerCount". returnType 2 puts a copied
	 * ArrayList under queryType. returnType 3 overwrites what with 0 for no rows or 1 otherwise
	 * and adds no data, so what no longer names the relation.
	 */
	private void sendSocialResult(final String queryType,final int returnType,Handler handler,Message msg,List<ParseObject> objects)
	{
		Bundle bundle=new Bundle();
		if(queryType.equals("wake"))
	            msg.what=1;
	    else if(queryType.equals("follower"))
	            msg.what=2;
	    else if(queryType.equals("following"))
	            msg.what=3;
	    if(returnType==1)
	    {
	    		bundle.putInt(queryType+"Count", objects.size());
	    }
	        else if(returnType==2)
	        {
    			List<ParseObject> tmp=new ArrayList<ParseObject>();
                for(int i=0;i<objects.size();i++)
    			{
    				tmp.add(objects.get(i));
    			}
                bundle.putSerializable(queryType,(ArrayList<ParseObject>) tmp);
	        }
	        else if(returnType==3)
	        {
	        	if(objects.size()==0)
	        		msg.what=0;
	        	else
	        		msg.what=1;
	        }
	        msg.setData(bundle);
		    handler.sendMessage(msg);
	}
	/**
	 * Writes the array to the current user's "style" field; saveEventually queues the save, so it
	 * is kept and sent later if the device is offline.
	 */
	public static void saveUserStyles(JSONArray styles)
	{
		ParseUser parseUser=ParseUser.getCurrentUser();
		parseUser.put("style", styles);
		
		
		
		parseUser.saveEventually();
	}
	/**
	 * Case-insensitive match of the text anywhere in "userName". No message is sent on error.
	 */
	public static void searchUsers(String userName, final Handler handler)
	{
		ParseQuery<ParseUser> query=ParseUser.getQuery();
		// The name is escaped with TagHandler.literal so regex characters in the typed text match
		// themselves.
		query.whereMatches("userName", "("+TagHandler.literal(userName)+")", "i");
		query.findInBackground(new FindCallback<ParseUser>(){

			@Override
			public void done(List<ParseUser> users, ParseException e) {
				if(e==null)
		    	{
		    		System.out.println("search done");
		    		Message msg=new Message();
		    		Bundle bundle=new Bundle();
		    		bundle.putSerializable("user", (ArrayList<ParseUser>) users);
		    		msg.setData(bundle);
		    		handler.sendMessage(msg);
		    	}
				else{
					
					e.printStackTrace();
				}
			}
			
		});
	}

}
