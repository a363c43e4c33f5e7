package com.welreno.holo.di

/**
 * Marks objects which can be injected.
 */
interface Injectable
