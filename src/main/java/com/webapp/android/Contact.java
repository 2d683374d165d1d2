/*
 * Holds one person's record, built from Facebook graph JSON, from this class's own JSON format or
 * through its setters and adders. Both factories return null unless the contact has a name and a
 * positive birth month and day. The Facebook factory can skip that check with allowInvalid. getId
 * derives a prefixed id on first use and caches it; toJSON writes that id and createFromJSON reads
 * it back, so the id survives a round trip. getValue serves a fixed set of string keys for callers
 * that look values up by name.
 */
package com.webapp.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
	/**
	 * Of these keys, getValue answers NAME, ALLOW_SELECTION, SELECTION_STATUS_TEXT, PICTURE and
	 * EMAIL; any other key yields null.
	 */
	public static final String SMS_PHONE_NUMBER = "smsPhone";
	public static final String ALLOW_SELECTION = "allowSelect";
	public static final String SELECTION_STATUS_TEXT = "selectionStatusText";
	public static final String DATE_STRING_RELATIVE = "dateStringRelative";
	public static final String DATE_STRING = "dateString";
	public static final String DATE_STRING_YEAR = "dateStringWYear";
	public static final String EMAIL = "email";
	public static final String PICTURE = "picture";
	public static final String NAME = "name";
	/**
	 * getCustomId parses the text after this prefix as an integer.
	 */
	public static final String ID_PREFIX_CUSTOM = "cu_";

	public static final int SELECTION_STATUS_NONE = 0;
	public static final int SELECTION_STATUS_PENDING = 1;

	
	protected String id = null;
	protected String name = "";
	protected String first_name = null;
	protected String last_name = null;
	/**
	 * -1 marks an unknown part of the birth date; isValid needs month and day above 0, while the
	 * year may stay -1.
	 */
	protected int birth_month = -1;
	protected int birth_day = -1;
	protected int birth_year = -1;
	protected String fb_uid = null;
	protected String invited_id = null;
	protected ArrayList<String> phoneNumbers = new ArrayList<String>();
	protected ArrayList<String> phoneHashes = new ArrayList<String>();
	protected ArrayList<String> emails = new ArrayList<String>();
	protected ArrayList<String> emailHashes = new ArrayList<String>();
	protected ArrayList<String> devices = new ArrayList<String>();
	protected String mobile_id = null;
	protected String image_data = null;
	protected int selectionStatus = SELECTION_STATUS_NONE;
	protected Bundle extras = null;
	
	protected Date upcomingCalculated;
	protected Date upcomingDate;
	protected int upcomingBirthMonth;
	protected int upcomingBirthDay;
	protected int upcomingBirthYear;
	
	public static final String FB_DEVICE_OS_ANDROID = "Android";
	public static final String FB_DEVICE_OS_IOS = "iOS";

	public static final String ID_PREFIX_FACEBOOK = "fb_";
	public static final String ID_PREFIX_INVITED = "iv_";
	public static final String ID_PREFIX_EMAIL = "e_";
	public static final String ID_PREFIX_ADDRESSBOOK = "ab_";
	
	// create a facebook contact using facebook graph data. Returns null if the json was invalid.
	public static Contact createFromFBData(JSONObject json)
	{
		return createFromFBData(json, false);
	}
	/**
	 * A null json always gives null. With allowInvalid set, a contact without a name or birth date
	 * is still returned.
	 */
	public static Contact createFromFBData(JSONObject json, boolean allowInvalid)
	{
		if (json != null)
		{
			Contact c = new Contact();
			
			// optString with a null fallback leaves missing keys as null. This also replaces the
			// default empty name, so the name can then be rebuilt from the first and last names.
			c.fb_uid = json.optString("id", null);
			
			c.name = json.optString("name", null);
			c.first_name = json.optString("first_name", null);
			c.last_name = json.optString("last_name", null);
			
			// Example: first "A" and last "B" with no "name" key give "A B"; a first name alone
			// becomes the whole name.
			if (c.name == null && c.first_name != null)
			{
				c.name = c.first_name;
				if (c.last_name != null)
				{
					c.name += " "+c.last_name;
				}
			}

			String birth = json.optString("birthday", null);
			if (birth != null)
			{
				// Reads "month/day" or "month/day/year"; "7/4" gives month 7 and day 4 and leaves
				// the year at -1. A non-numeric part throws NumberFormatException out of this
				// method.
				String[] birthFieldArray = birth.split("/");
				
				if (birthFieldArray.length >= 2)
				{
					c.birth_month = (int)Float.parseFloat(birthFieldArray[0]);
					c.birth_day = (int)Float.parseFloat(birthFieldArray[1]);
					
					if (birthFieldArray.length >= 3) {
						c.birth_year = (int)Float.parseFloat(birthFieldArray[2]);
					}
				}
			}
			
			// Collects the "os" string of each device entry; entries that are not objects or have
			// no "os" are skipped.
			JSONArray devices = json.optJSONArray("devices");
			if (devices != null)
			{
				for (int i = 0; i < devices.length(); i++)
				{
					JSONObject device = devices.optJSONObject(i);
					
					if (device != null)
					{
						String os = device.optString("os", null);
						
						if (os != null)
						{
							c.devices.add(os);
						}
					}
				}
			}
			
			if (allowInvalid || c.isValid())
			{
				return c;
			}
		}
		return null;
	}
	
	// creates a contact object from the json structure defined by calling Contact.toJSON
	public static Contact createFromJSON(JSONObject json)
	{
		// Lists missing from the JSON come back as empty lists, not null. Devices and extras are
		// not part of this format.
		if (json != null)
		{
			Contact c = new Contact();
			
			c.id = json.optString("id", null);
			c.fb_uid = json.optString("fb_uid", null);
			
			c.name = json.optString("name", null);
			c.first_name = json.optString("first_name", null);
			c.last_name = json.optString("last_name", null);
			c.birth_month = json.optInt("birth_month", -1);
			c.birth_day = json.optInt("birth_day", -1);
			c.birth_year = json.optInt("birth_year", -1);
			c.invited_id = json.optString("invited_id", null);
			
			c.phoneNumbers = jsonArrayToStringList(json.optJSONArray("phone_numbers"));
			c.phoneHashes = jsonArrayToStringList(json.optJSONArray("phone_hashes"));
			c.emails = jsonArrayToStringList(json.optJSONArray("emails"));
			c.emailHashes = jsonArrayToStringList(json.optJSONArray("email_hashes"));
			c.image_data = json.optString("image_data", null);
			
			if (c.isValid())
			{
				return c;
			}
		}
		return null;
	}
	
	/**
	 * A null array gives an empty list, and entries that yield null are skipped.
	 */
	private static ArrayList<String> jsonArrayToStringList(JSONArray array)
	{
		ArrayList<String> contents = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				String s = array.optString(i, null);
				if (s != null) {
					contents.add(s);
				}
			}
		}
		return contents;
	}
	
	// JSON representation of the contact, readable by createFromJSON
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();

		// getId is used instead of the field so that a derived id is stored too. putOpt leaves out
		// null values, which createFromJSON then reads back as null.
		try { json.putOpt("id", getId()); } catch (JSONException e) {}
		try { json.putOpt("fb_uid", fb_uid); } catch (JSONException e) {}
		
		try { json.putOpt("name", name); } catch (JSONException e) {}
		try { json.putOpt("first_name", first_name); } catch (JSONException e) {}
		try { json.putOpt("last_name", last_name); } catch (JSONException e) {}
		// Birth parts are written even when they are -1, and createFromJSON reads them back
		// unchanged.
		try { json.putOpt("birth_month", birth_month); } catch (JSONException e) {}
		try { json.putOpt("birth_day", birth_day); } catch (JSONException e) {}
		try { json.putOpt("birth_year", birth_year); } catch (JSONException e) {}
		try { json.putOpt("invited_id", invited_id); } catch (JSONException e) {}
		
		try { json.putOpt("phone_numbers", new JSONArray(phoneNumbers)); } catch (JSONException e) {}
		try { json.putOpt("phone_hashes", new JSONArray(phoneHashes)); } catch (JSONException e) {}
		
		try { json.putOpt("emails", new JSONArray(emails)); } catch (JSONException e) {}
		try { json.putOpt("email_hashes", new JSONArray(emailHashes)); } catch (JSONException e) {}
		
		try { json.putOpt("image_data", image_data); } catch (JSONException e) { e.printStackTrace(); }

		return json;
	}
	
	// a contact is valid if we have a name and a birth date.
	public boolean isValid()
	{
		// Example: name "X" with month 3 and day 0 is invalid, and the factories return null for
		// it.
		return name != null && birth_month > 0 && birth_day > 0;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	// if the contact does not have an explicitly set id, then provide one.
	public String getId()
	{
		// The derived id follows this priority: fb_uid, then invited_id, then primary email. It is
		// cached in id, so later changes to those fields don't alter it; with none of them set,
		// the result is null and nothing is cached.
		if (this.id != null)
		{
			return this.id;
		}

		if (this.fb_uid != null)
		{
			this.id = ID_PREFIX_FACEBOOK+this.fb_uid;
		}
		else if (this.invited_id != null)
		{
			this.id = ID_PREFIX_INVITED+this.invited_id;
		}
		else if (this.getPrimaryEmail() != null)
		{
			this.id = ID_PREFIX_EMAIL+this.getPrimaryEmail();
		}
		
		return this.id;
	}
	
	public boolean isCustomId()
	{
		String cId = getId();
		return cId != null ? cId.startsWith(ID_PREFIX_CUSTOM) : false;
	}
	
	public int getCustomId()
	{
		// Example: "cu_12" gives 12, any id without the prefix gives -1, and a non-numeric suffix
		// throws NumberFormatException.
		return isCustomId() ? Integer.parseInt(getId().substring(ID_PREFIX_CUSTOM.length())) : -1;
	}
	
	public int getSelectionStatus()
	{
		return this.selectionStatus;
	}
	public void setSelectionStatus(int selectionStatus) {
		this.selectionStatus = selectionStatus;
	}
	
	public String getSelectionStatusText()
	{
		String status = null;
		int currentStatus = getSelectionStatus();
		
		switch (currentStatus)
		{
		}
		return status != null ? status : "";
	}
	
	public boolean allowsSelection()
	{
		// Goes through getValue to getSelectionStatusText; selection is allowed only when that
		// text is null or empty.
		String currentStatus = getString(SELECTION_STATUS_TEXT);
		return currentStatus == null || currentStatus.length() == 0;
	}

	public String getString(String attr)
	{
		Object value = getValue(attr);
		return value instanceof String ? (String)value : null;
	}
	
	public boolean getBoolean(String attr)
	{
		Object value = getValue(attr);
		// Only ALLOW_SELECTION maps to a Boolean; any other key gives a String or null, and then
		// the cast or the unboxing throws.
		return (Boolean)value;
	}
	
	public Object getValue(String attr)
	{
		Object value = null;
		
		// attr must not be null, since equals is called on it.
		if (attr.equals(NAME))
		{
			value = getName();
		}
		else if (attr.equals(ALLOW_SELECTION))
		{
			value = allowsSelection();
		}
		else if (attr.equals(SELECTION_STATUS_TEXT))
		{
			value = getSelectionStatusText();
		}
		else if (attr.equals(PICTURE))
		{
			// facebook profile picture url
			if (fb_uid != null) {
				// Builds the graph service profile picture address from fb_uid; without fb_uid
				// PICTURE yields null.
				value = "http://graph.facebook.com/" + fb_uid + "/picture";
			}
		}
		else if (attr.equals(EMAIL))
		{
			value = getPrimaryEmail();
		}
		
		return value;
	}

	public String getFirstName()
	{
		return getFirstName(null);
	}
	public String getFirstName(String defaultValue)
	{
		return this.first_name != null ? this.first_name : defaultValue;
	}
	public void setFirstName(String firstName) {
		this.first_name = firstName;
	}

	public String getLastName()
	{
		return getLastName(null);
	}
	public String getLastName(String defaultValue)
	{
		return this.last_name != null ? this.last_name : defaultValue;
	}
	public void setLastName(String lastName) {
		this.last_name = lastName;
	}
	
	public String getName()
	{
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getPrimaryEmail()
	{
		// The primary email is whichever email was added first.
		return emails.size() > 0 ? emails.get(0) : null;
	}
	
	public void addEmail(String email)
	{
		// Duplicates are detected with String.equals, so addresses that differ only in case are
		// both kept.
		if (!emails.contains(email))
		{
			emails.add(email);
		}
	}
	
	public void addEmailHash(String emailHash)
	{
		// Unlike addEmail, this also ignores null and empty hashes.
		if (emailHash != null && emailHash.length() > 0 && !emailHashes.contains(emailHash))
		{
			emailHashes.add(emailHash);
		}
	}
	
	public void addPhoneNumber(String phoneNumber)
	{
		if (!phoneNumbers.contains(phoneNumber))
		{
			phoneNumbers.add(phoneNumber);
		}
	}
	
	@Override
	public boolean equals(Object object)
	{
		// Two contacts are equal when both ids are set and match, or when birth month, birth day
		// and non-null names all match; birth year, emails and phones are ignored.
		return this == object || (object instanceof Contact && ((((Contact)object).id != null && this.id != null && ((Contact)object).id.equals(this.id)) || (((Contact)object).birth_month == this.birth_month && ((Contact)object).birth_day == this.birth_day && this.name != null && ((Contact)object).name != null && ((Contact)object).name.equals(this.name))));
	}
	
	@Override
	public int hashCode()
	{
		// Contacts equal by id may differ in name and birthday, and those equal by name and
		// birthday in id, so no field can tell equal contacts apart.
		return 17;
	}
}
