package com.galreno.toastic.general;

import com.galreno.toastic.deskclock.Alarm;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the activity hands a fragment (or a handler its receiver): a user, a Parse object, a
 * type, a list of users or an alarm to edit, under ACTIVITY_TO_FRAGMENT_KEY.
 */
public class FragmentArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ACTIVITY_TO_FRAGMENT_KEY = "activityToFragment";

	/** List types of UserListFragment; they are also the names of the user's relations. */
	public static final String TYPE_WAKE = "wake";
	public static final String TYPE_FOLLOWER = "follower";
	public static final String TYPE_FOLLOWING = "following";

	/** The home feed changed (an upload ended, a post was deleted or its privacy changed). */
	public static boolean needsReload = false;
	/** The profile's posts or header changed. */
	public static boolean needRefresh = false;
	/** An upload is under way: network results are not pinned over the local ones. */
	public static boolean skipLocalPin = false;

	private transient ParseUser user;
	private transient ParseObject parseObject;
	private transient ArrayList<ParseUser> recommendList;
	private String type;
	private String wakerListType;
	private String uniqueId;
	private String mediaObjectId;
	private Alarm alarm;

	public FragmentArgs() {
	}

	public FragmentArgs(String type) {
		this.type = type;
	}

	public FragmentArgs(ParseUser user) {
		this.user = user;
	}

	public FragmentArgs(ParseObject parseObject) {
		this.parseObject = parseObject;
	}

	public FragmentArgs(ArrayList<ParseUser> recommendList) {
		this.recommendList = recommendList;
	}

	public FragmentArgs(ParseUser user, String wakerListType) {
		this.user = user;
		this.wakerListType = wakerListType;
	}

	public FragmentArgs(String uniqueId, Alarm alarm, String type, String mediaObjectId) {
		this.uniqueId = uniqueId;
		this.alarm = alarm;
		this.type = type;
		this.mediaObjectId = mediaObjectId;
	}

	public ParseUser getUser() {
		return user;
	}

	public ParseObject getParseObject() {
		return parseObject;
	}

	public String getType() {
		return type;
	}

	public String getWakerListType() {
		return wakerListType;
	}

	public ArrayList<ParseUser> getRecommendList() {
		return recommendList;
	}

	public Alarm getAlarm() {
		return alarm;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getMediaObjectId() {
		return mediaObjectId;
	}
}
