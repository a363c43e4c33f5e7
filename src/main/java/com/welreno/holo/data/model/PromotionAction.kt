/*
 * Realm record pairing a nullable action string with a nullable url.
 */
package com.welreno.holo.data.model

import io.realm.RealmObject

open class PromotionAction(var action: String? = "", var url: String? = ""): RealmObject()
