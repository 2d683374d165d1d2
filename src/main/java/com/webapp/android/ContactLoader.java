package com.webapp.android;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads address-book contacts sorted by display name. Rows sharing a display name are merged into
 * one Contact.
 */
public class ContactLoader extends AsyncTaskLoader<ArrayList<Contact>> {

	ArrayList<Contact> _data;

	public ContactLoader(Context context) {
		super(context);
	}

	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.HAS_PHONE_NUMBER,
		ContactsContract.Contacts.LAST_TIME_CONTACTED,
		ContactsContract.Contacts.TIMES_CONTACTED,
		ContactsContract.Contacts.PHOTO_ID
	};
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	public ArrayList<Contact> loadInBackground() {
		WebAppActivity.setBackupContext(getContext());
		HashMap<String, Contact> nameHash = new HashMap<String, Contact>();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		ContentResolver cr = getContext().getContentResolver();
		// Skips null or empty display names; the check inside the loop repeats this for each row.
		String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
		
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
	            CONTACTS_SUMMARY_PROJECTION, select, null,
	            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		if (cur != null)
		{
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				long photo_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				String image_data = null;
	
				if (name != null && name.length() > 0)
				{
					ArrayList<String> phoneNumbers = new ArrayList<String>();
					
					String phoneNo;
					String phoneType;
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
							new String[] {
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE
							}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?" , new String[]{ id }, null);
					
					if (pCur != null)
					{
					
						while (pCur.moveToNext()) 
						{
							phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// TYPE is read as text and compared with the integer constant rendered
							// as a string.
							phoneType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							
							// if we have a mobile phone use that
							if (phoneType != null && phoneType.equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))) 
							{
								// Mobile numbers go to the front, so a mobile number comes first.
								// Several mobiles end up in reverse read order.
								phoneNumbers.add(0, phoneNo);
							}
							else
							{
								phoneNumbers.add(phoneNo);
							}
						}
						pCur.close();
					}
					
					ArrayList<String> emails = new ArrayList<String>();
				
					String email;
					String emailType;
					
					pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							new String[] {
								ContactsContract.CommonDataKinds.Email.DATA,
								ContactsContract.CommonDataKinds.Email.TYPE
							},
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
					if (pCur != null) {
						while (pCur.moveToNext()) {
							email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							
							boolean addEmail = email != null;
							if (addEmail)
							{
								emailType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
								
								// if we have a home email use that
								if (emailType != null && emailType.equals(String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME))) {
									// A home email goes to the front and becomes the primary
									// email. With several, the last one read comes first.
									emails.add(0, email);
								}
								else {
									emails.add(email);
								}
							}
						}
						pCur.close();
					}
					
					// Fetches the single data row whose _ID is the contact's PHOTO_ID.
					pCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + " = ?", new String[] { Long.toString(photo_id) }, null);
					if (pCur != null)
					{
						if (pCur.moveToFirst())
						{
							byte[] photoBytes = pCur.getBlob(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
							
							// android.util.Base64 exists only from API 8, so older devices get no
							// image_data.
							if (photoBytes != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								image_data = Base64.encodeToString(photoBytes, Base64.NO_WRAP);
							}
						}
						pCur.close();
					}
					
					// for now if we have the same name it's the same contact
					Contact contact = nameHash.get(name);
					if (contact == null)
					{
						contact = new Contact();
						contact.setName(name);
						contacts.add(contact);
						nameHash.put(name, contact);
					}
					
					for (int i = 0; i < emails.size(); i++)
					{
						contact.addEmail(emails.get(i));
					}
					
					for (int i = 0; i < phoneNumbers.size(); i++)
					{
						contact.addPhoneNumber(phoneNumbers.get(i));
					}
					
					if (contact.image_data == null) {
						contact.image_data = image_data;
					}
				}
			}
			cur.close();
		}
		
		// Kept so onStartLoading can deliver it again without reloading.
		_data = contacts;
		
		return _data;
	}

	/**
	 * Called when there is new data to deliver to the client.  The
	 * super class will take care of delivering it; the implementation
	 * here just adds a little more logic.
	 */
	@Override public void deliverResult(ArrayList<Contact> data) {
		// Here we hold on to a copy of the data.
		_data = data;

		// If the Loader is in a started state, deliver the results to the
		// client.  The superclass method does this for us.
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (_data != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(_data);
		}
		
		// If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
		if (takeContentChanged() || _data == null) {
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override public void onCanceled(ArrayList<Contact> data) {
		super.onCanceled(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
	}
}
