/*
 * Looks up Realm model objects by their "id" string field in the default Realm, returning either
 * the result of the query or a detached copy.
 */
package com.welreno.tango.player.utilities;

import io.realm.Realm;
import io.realm.RealmModel;

public class RealmUtilities
{
	public static <T extends RealmModel> T getById(Class<T> clazz, String id)
	{
		Realm realm = Realm.getDefaultInstance();
		T object = realm.where(clazz).equalTo("id", id).findFirst();
		realm.close();

		return object;
	}

	/**
	 * Copies the first match out of Realm so it stays usable after the instance is closed. A
	 * transaction is opened only if none is running, so a caller's own transaction is left for
	 * that caller to commit.
	 */
	public static <T extends RealmModel> T getCopyById(Class<T> clazz, String id)
	{
		Realm realm = Realm.getDefaultInstance();
		boolean inTransaction = realm.isInTransaction();
		if (!inTransaction)
		{
			realm.beginTransaction();
		}

		T rowObject = realm.where(clazz).equalTo("id", id).findFirst();
		T object = null;
		if (rowObject != null)
		{
			object = realm.copyFromRealm(rowObject);
		}

		if (!inTransaction)
		{
			realm.commitTransaction();
		}

		realm.close();
		return object;
	}
}
