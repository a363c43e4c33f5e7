package com.welreno.holo.data.dao

import com.welreno.holo.data.model.Tag

/**
 * Data access object for Tag.
 */
class TagDao() : GenericDao<Tag>(Tag::class.java) {}
