/*
 * Keeps one "MediaTag" row per hashtag, each with a "media" relation and a "mediaCount", built
 * from the hashtags in a media's description plus its music name. saveMediaTags extracts the tags
 * and finds which rows already exist. applyMediaTags then creates a row with count 1 for each new
 * tag, or adds the media and increments the count on an existing one. removeMediaTags reverses
 * this and deletes a row whose count is 1. The static methods search tags by name and list a tag's
 * public media, replying through a Handler message.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagHandler
{
	/**
	 * Matches one or more '#' followed by a run of ASCII letters, digits and CJK ideographs (the
	 * class also lists '-' and '_'), ending at a word boundary. The leading '#' characters stay
	 * part of each match.
	 */
	private Pattern TAG_PATTERN = Pattern.compile("[#]+[A-Za-z\u4e00-\u9fa50-9-_]+\\b");
	public void saveMediaTags(final ParseObject media)
	{
		final List<String> tagList;
		tagList=extractTags(media);
		// A media without a description has no tags to save, as in removeMediaTags.
		if(tagList==null)
			return;
		
        LogUtil.info("tagHanlder", "in");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaTag");
	    // One query fetches every existing row among these names, so the flags below need no
	    // lookup per tag.
	    query.whereContainedIn("tagName", tagList);
	    query.findInBackground(new FindCallback<ParseObject>(){
	    public void done(List<ParseObject> tags,ParseException e1) {
	    	if(e1==null){
	    		LogUtil.info("tagHanlder query", "done");
	    		List<String> hasTagList = new ArrayList<String>();
	    		// hasTagList runs parallel to tagList: index j holds "1" once a row named
	    		// tagList[j] is found, otherwise "0".
	    		for(int i=0;i<tagList.size();i++){hasTagList.add("0");}
	    		for(int i=0;i<tags.size();i++)
	    		{
	    			for(int j=0;j<tagList.size();j++)
	    			{
	    				// Example: tagList ["#run","#sun"] with only a "#sun" row found gives
	    				// flags ["0","1"].
	    				if(tags.get(i).getString("tagName").equals(tagList.get(j)))
	    					hasTagList.set(j, "1");
	    			}
	    		}	
	    		for(int i=0;i<hasTagList.size();i++){LogUtil.info("hasTagList() i= " + i, hasTagList.get(i) + " ");}
	    		LogUtil.info("hasTagList.size() ", hasTagList.size() + " ");
	    		applyMediaTags(media,tagList,hasTagList);
	        }
	    	else {
	    		LogUtil.info("tagHanlder query", "done e!=null");
	    		List<String> hasTagList = new ArrayList<String>();
	    		for(int i=0;i<tagList.size();i++){hasTagList.add("0");}
	    		// A failed lookup has no tag list: every tag counts as new.
	    		for(int i=0;tags!=null && i<tags.size();i++)
	    		{
	    			for(int j=0;j<tagList.size();j++)
	    			{
	    				if(tags.get(i).getString("tagName").equals(tagList.get(j)))
	    					hasTagList.set(j, "1");
	    			}
	    		}	
	    		for(int i=0;i<hasTagList.size();i++){LogUtil.info("hasTagList() i= " + i, hasTagList.get(i) + " ");}
	    		LogUtil.info("hasTagList.size() ", hasTagList.size() + " ");
	    		applyMediaTags(media,tagList,hasTagList);
			    e1.printStackTrace();
		    } 
	    }
	});
	}

	
	/**
	 * Extracts tags from the media's description as it reads now and removes the media only from
	 * those tags. For each matching row, a count of 1 means this media is the last one, so the
	 * whole row is deleted. Otherwise the media leaves the relation and the count drops by one.
	 * Tag names with no row are ignored, and a query error is only logged.
	 */
	public void removeMediaTags(final ParseObject media){
		final List<String> tagList;
		tagList=extractTags(media);
		if(tagList!=null)
		{
	        LogUtil.info("tagHanlder", "in");
	        ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaTag");
		    query.whereContainedIn("tagName", tagList);
		    query.findInBackground(new FindCallback<ParseObject>(){
		    public void done(List<ParseObject> tags,ParseException e1) {
		    	if(e1==null)
		    	{
		    		for(int i=0;i<tags.size();i++)
                    {
                    	if(tags.get(i).getInt("mediaCount")==1)
                    	{
                    		tags.get(i).deleteEventually();
                    		
                    	}
        				else
        				{
        				    tags.get(i).getRelation("media").remove(media);
        				    tags.get(i).increment("mediaCount",-1);
        				    tags.get(i).saveEventually();
        				}
                    	
                    	
                    }
		    	}
		    	else
		    	{
		    		LogUtil.debugLog("debug", "error deleteTag");
		    	}
		     }
		    });
		}
	}
	/**
	 * Each "0" flag creates a new row with count 1 and the media in its relation. Each "1" flag
	 * fetches that tag's row again by name and adds the media, incrementing the count with Parse's
	 * atomic server-side add. All saves are eventual, so the calls return before anything reaches
	 * the server.
	 */
	private void applyMediaTags(final ParseObject media,final List<String> tagList,List<String> hasTagList) {
		LogUtil.info("saveTags function", "in");
		for(int i=0;i<hasTagList.size();i++)
		{
			if(hasTagList.get(i).equals("0"))
			{
				LogUtil.info("save new tag " + i, "in");
				ParseObject tag=new ParseObject("MediaTag");
                tag.put("tagName", tagList.get(i));
			    tag.put("mediaCount", 1);
		        ParseRelation<ParseObject> relation = tag.getRelation("media");
				relation.add(media);
				tag.saveEventually(new SaveCallback(){
					public void done(ParseException e)
					{
						LogUtil.info("Sam Debug", "saveTags done");
			
					}
				});
			}
			else{
				LogUtil.info("save old tag " + i, "in");
				ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaTag");
			    query.whereEqualTo("tagName", tagList.get(i));
			    query.getFirstInBackground(new GetCallback<ParseObject>(){

					@Override
					public void done(ParseObject object, ParseException e1) {
						if(e1==null)
						{
							ParseRelation<ParseObject> relation = object.getRelation("media");
						    relation.add(media);
						    object.increment("mediaCount");
						    object.saveEventually();
						    
						    LogUtil.info("save old tag done in", "in");
							
						}
						else
						{
							e1.printStackTrace();
						}
						
					}
					
				});
			}
		}
		
	}
	/**
	 * Case-insensitive match of the text anywhere in tagName. A message is sent only on success, so on error the
	 * handler gets nothing.
	 */
	public static void searchTags(String tagName, final Handler handler)
	{
		ParseQuery<ParseObject> query=ParseQuery.getQuery("MediaTag");
		// literal() escapes the typed text, so "c++" becomes the pattern "c\+\+" and matches that
		// text as written.
		query.whereMatches("tagName", "("+literal(tagName)+")", "i");
		query.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(List<ParseObject> tags, ParseException e) {
				if(e==null)
		    	{
		    		System.out.println("search done");
		    		Message msg=new Message();
		    		Bundle bundle=new Bundle();
		    		// Bundle.putSerializable needs a Serializable value, hence the cast of the
		    		// result list to ArrayList.
		    		bundle.putSerializable("tagNames", (ArrayList<ParseObject>) tags);
		    		msg.setData(bundle);
		    		handler.sendMessage(msg);
		    	}
				else{
					
					e.printStackTrace();
				}
			}
			
		});
	}
	/**
	 * The typed text as a pattern that matches it as it is: its regex characters are escaped.
	 */
	static String literal(String text)
	{
		// Puts a backslash before each regex metacharacter; "$0" re-inserts the matched character
		// itself. Example: "a.b" becomes "a\.b".
		return text.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
	}
	public static void getTagMedia(ParseObject tag, final Handler handler)
	{
		// Queries the tag's "media" relation for public items only, with each item's user
		// included. On error the handler gets no message.
		ParseQuery<ParseObject> query = tag.getRelation("media").getQuery();
		query.whereEqualTo("privacy", "public");
		query.include("user");
		query.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(List<ParseObject> mediaList, ParseException e) {
				if(e==null)
		    	{
		    		System.out.println("search done");
		    		Message msg=new Message();
		    		Bundle bundle=new Bundle();
		    		bundle.putSerializable("mediaData", (ArrayList<ParseObject>) mediaList);
		    		msg.setData(bundle);
		    		handler.sendMessage(msg);
		    	}
				else{
					
					e.printStackTrace();
				}
				
				
			}
			
		});
	}
	
	/**
	 * Returns null if anything throws; a media with no description makes matcher() fail, and both
	 * callers then do nothing. Repeated tags are dropped by a linear scan. The music name is
	 * appended as "#" plus the name unless already present, and it is not checked against the
	 * pattern. Example: "#jazz #jazz night" with musicName "jazz" gives ["#jazz"].
	 */
	private List<String> extractTags(ParseObject media){
		List<String> tagList=new ArrayList<String>();
		try{
			String description=media.getString("description");
			LogUtil.info("getTagList in. description = ", description);
			
			Matcher m = TAG_PATTERN.matcher(description);
			
			while(m.find()){
				int j;
				for(j=0;j<tagList.size();++j)
				{
					if(m.group(0).equals(tagList.get(j)))
						break;
				}
				if(j!=tagList.size())
					LogUtil.info("Sam debug TagHandler", "finding the same tag in one description");
				else
				{
					LogUtil.info("m.group(0)", m.group(0));
					tagList.add(m.group(0));
				}
			}
			
			if(media.getString("musicName")!=null)
			{
			    String musicName=media.getString("musicName");
			    if(!tagList.contains("#"+musicName))
			        tagList.add("#"+musicName);
			}
		}
		catch(Exception e)
		{
			tagList=null;
		}
		return tagList;
	}

}
