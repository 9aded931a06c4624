/*
 * Collects every phone number from the contacts provider into a list of distinct normalized
 * strings, in first-seen order.
 */
package com.ixsania.sleep.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * 通讯录工具。
 */
public class ContactsUtils {

	/**
	 * 读取通讯录中所有电话号码（去掉空格和"-"，不重复）。
	 * @return 号码列表，无法读取通讯录时为null
	 */
	public static ArrayList<String> getContactsPhoneNumber(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return null;
		}
		ArrayList<String> numbers = new ArrayList<String>();
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				if (number == null) {
					continue;
				}
				// Whitespace and hyphens are removed, so "12 34-56" becomes "123456"; a number
				// made only of those characters becomes empty and is dropped.
				number = number.replaceAll("[\\s-]", "");
				if (number.length() > 0 && !numbers.contains(number)) {
					numbers.add(number);
				}
			}
		} finally {
			cursor.close();
		}
		return numbers;
	}
}
