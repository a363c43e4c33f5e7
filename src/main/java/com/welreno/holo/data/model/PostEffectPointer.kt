/*
 * Realm record holding only a post effect id, with no link.
 */
package com.welreno.holo.data.model

import io.realm.RealmObject

open class PostEffectPointer(var id: String = "") : RealmObject()
