/*
 * Realm record holding only a tag id, which may be null.
 */
package com.welreno.holo.data.model

import io.realm.RealmObject

open class TagPointer(open var id: String? = "") : RealmObject()
