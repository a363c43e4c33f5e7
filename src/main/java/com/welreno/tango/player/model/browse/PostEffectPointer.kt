/*
 * Realm object that stores only an id string, with no primary key.
 */
package com.welreno.tango.player.model.browse

import io.realm.RealmObject

open class PostEffectPointer(
        var id: String = ""
): RealmObject()
