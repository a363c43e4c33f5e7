/*
 * Declares a Dagger map key so @IntoMap bindings on methods can be keyed by a ViewModel subclass,
 * forming a class-to-provider map.
 */
package com.welreno.holo.di;

import android.arch.lifecycle.ViewModel;

import dagger.MapKey;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@MapKey
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@interface ViewModelKey {
    Class<? extends ViewModel> value();
}
