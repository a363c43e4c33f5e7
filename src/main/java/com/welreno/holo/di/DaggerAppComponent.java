/*
 * Wires the app's object graph: the Builder supplies modules and an Application, and initialize()
 * chains providers from the HTTP client through REST services, a DAO and repositories to view
 * models gathered into one HoloViewModelFactory. DoubleCheck-wrapped providers build their value
 * once and then keep returning that same object, so those dependencies are shared while view
 * models are rebuilt per request. Activities and fragments are injected through dispatching
 * injectors that look up a per-class subcomponent builder in a map. MainActivity's subcomponent
 * holds builders for two fragment subcomponents, and the forgot-password one reads the outer
 * cached view-model factory.
 */
package com.welreno.holo.di;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.v4.app.Fragment;

import com.welreno.holo.context.HoloApplication;
import com.welreno.holo.context.HoloApplication_MembersInjector;
import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.AppExecutors_Factory;
import com.welreno.holo.data.api.AuthRestService;
import com.welreno.holo.data.api.PoseRestService;
import com.welreno.holo.data.api.RestModule;
import com.welreno.holo.data.api.RestModule_ProvideAuthRestServiceFactory;
import com.welreno.holo.data.api.RestModule_ProvideGsonFactory;
import com.welreno.holo.data.api.RestModule_ProvideHeadersInterceptorFactory;
import com.welreno.holo.data.api.RestModule_ProvideOkHttpClientFactory;
import com.welreno.holo.data.api.RestModule_ProvidePoseRestServiceFactory;
import com.welreno.holo.data.api.RestModule_ProvideRetrofitFactory;
import com.welreno.holo.data.dao.DaoModule;
import com.welreno.holo.data.dao.DaoModule_ProvidePoseDaoFactory;
import com.welreno.holo.data.dao.PoseDao;
import com.welreno.holo.data.repository.AuthRepository;
import com.welreno.holo.data.repository.AuthRepository_Factory;
import com.welreno.holo.data.repository.PoseRepository;
import com.welreno.holo.data.repository.PoseRepository_Factory;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.pose.PoseViewModel;
import com.welreno.holo.ui.store.pose.PoseViewModel_Factory;
import com.welreno.holo.ui.user.ForgotPasswordFragment;
import com.welreno.holo.ui.user.ForgotPasswordFragment_MembersInjector;
import com.welreno.holo.ui.user.ForgotPasswordViewModel;
import com.welreno.holo.ui.user.ForgotPasswordViewModel_Factory;
import com.welreno.holo.viewmodel.HoloViewModelFactory;
import com.welreno.holo.viewmodel.HoloViewModelFactory_Factory;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.MainActivity_MembersInjector;
import com.welreno.tango.player.MainNavigationController;
import com.welreno.tango.player.MainNavigationController_Factory;
import com.google.gson.Gson;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each get() returns a new builder, so every MainActivity injection creates its own
   * subcomponent.
   */
  private Provider<MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Builder>
      mainActivitySubcomponentBuilderProvider;

  /**
   * Holds the same object as mainActivitySubcomponentBuilderProvider, widened by a raw cast to the
   * type the injector map expects.
   */
  private Provider<AndroidInjector.Factory<? extends Activity>>
      bindAndroidInjectorFactoryProvider;

  /**
   * Maps activity classes to injector-factory providers; the dispatching injector looks up the
   * class of the activity being injected here.
   */
  private Provider<Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>>
      mapOfClassOfAndProviderOfFactoryOfProvider;

  private Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;

  /**
   * Used by inject(HoloApplication) to give the application the activity dispatching injector
   * built in initialize().
   */
  private MembersInjector<HoloApplication> holoApplicationMembersInjector;

  private Provider<Gson> provideGsonProvider;

  private Provider<Interceptor> provideHeadersInterceptorProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<AuthRestService> provideAuthRestServiceProvider;

  /**
   * Shared by both repository factories; DoubleCheck ensures that only one AppExecutors instance
   * is ever created.
   */
  private Provider<AppExecutors> appExecutorsProvider;

  private Provider<AuthRepository> authRepositoryProvider;

  /**
   * Not cached: each get() yields a new ForgotPasswordViewModel, and every one of them shares the
   * single cached AuthRepository.
   */
  private Provider<ForgotPasswordViewModel> forgotPasswordViewModelProvider;

  private Provider<ViewModel> bindForgotPasswordViewModelProvider;

  private Provider<PoseDao> providePoseDaoProvider;

  private Provider<PoseRestService> providePoseRestServiceProvider;

  private Provider<PoseRepository> poseRepositoryProvider;

  private Provider<PoseViewModel> poseViewModelProvider;

  private Provider<ViewModel> bindStorePoseViewModelProvider;

  /**
   * Backing map for HoloViewModelFactory, from a view-model class to a provider that builds that
   * view model.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
      mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<HoloViewModelFactory> holoViewModelFactoryProvider;

  /**
   * Reachable only through Builder.build(), which has already filled in default modules and
   * checked for an Application.
   */
  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * The raw Provider casts below make unchecked conversions, which this annotation silences.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // The anonymous factory holds no state, so each request gets a new
    // MainActivitySubcomponentBuilder, meant for a single activity instance.
    this.mainActivitySubcomponentBuilderProvider =
        new dagger.internal.Factory<MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Builder>() {
          @Override
          public MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Builder get() {
            return new MainActivitySubcomponentBuilder();
          }
        };
    this.bindAndroidInjectorFactoryProvider = (Provider) mainActivitySubcomponentBuilderProvider;
    // Sized for the single entry; get() on the resulting provider returns the map of providers,
    // not built factories.
    this.mapOfClassOfAndProviderOfFactoryOfProvider =
        MapProviderFactory.<Class<? extends Activity>, AndroidInjector.Factory<? extends Activity>>builder(
                1)
            .put(MainActivity.class, bindAndroidInjectorFactoryProvider)
            .build();
    // Not DoubleCheck-wrapped, so each get() builds a new DispatchingAndroidInjector over the same
    // map.
    this.dispatchingAndroidInjectorProvider =
        DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
    this.holoApplicationMembersInjector =
        HoloApplication_MembersInjector.create(dispatchingAndroidInjectorProvider);
    // Order matters from here on: each factory captures the provider fields passed to it when it
    // is created, so a field used before it is assigned would be captured as null. DoubleCheck
    // makes each wrapped provider call its factory at most once and reuse the result.
    this.appExecutorsProvider = DoubleCheck.provider(AppExecutors_Factory.create());
    this.provideGsonProvider = DoubleCheck.provider(RestModule_ProvideGsonFactory
        .create(builder.restModule));
    this.provideHeadersInterceptorProvider = DoubleCheck.provider(
        RestModule_ProvideHeadersInterceptorFactory.create(builder.restModule));
    // The client depends on the headers interceptor, and Retrofit below depends on both Gson and
    // this client, so these three must be assigned first.
    this.provideOkHttpClientProvider = DoubleCheck.provider(RestModule_ProvideOkHttpClientFactory
        .create(builder.restModule, provideHeadersInterceptorProvider));
    this.provideRetrofitProvider = DoubleCheck.provider(RestModule_ProvideRetrofitFactory
        .create(builder.restModule, provideGsonProvider, provideOkHttpClientProvider));
    // Both REST services are created from the same cached Retrofit instance, and so share its Gson
    // and OkHttp client.
    this.provideAuthRestServiceProvider =
    DoubleCheck.provider(RestModule_ProvideAuthRestServiceFactory
        .create(builder.restModule, provideRetrofitProvider));
    this.authRepositoryProvider =
    DoubleCheck.provider(AuthRepository_Factory.create(appExecutorsProvider,
            provideAuthRestServiceProvider));
    // MembersInjectors.noOp() means the view model gets no field injection; its repository comes
    // from authRepositoryProvider.
    this.forgotPasswordViewModelProvider =
        ForgotPasswordViewModel_Factory
            .create(MembersInjectors.noOp(), authRepositoryProvider);
    this.bindForgotPasswordViewModelProvider =
        (Provider) forgotPasswordViewModelProvider;
    // The DaoModule comes from the Builder, which creates a default instance when none was set.
    this.providePoseDaoProvider =
    DoubleCheck.provider(DaoModule_ProvidePoseDaoFactory.create(builder.daoModule));
    this.providePoseRestServiceProvider =
    DoubleCheck.provider(RestModule_ProvidePoseRestServiceFactory
        .create(builder.restModule, provideRetrofitProvider));
    this.poseRepositoryProvider =
    DoubleCheck.provider(PoseRepository_Factory.create(appExecutorsProvider,
            providePoseDaoProvider, providePoseRestServiceProvider));
    // Like the forgot-password view model, this provider is uncached: two requests give two
    // PoseViewModel objects that share one PoseRepository, one PoseDao and one PoseRestService.
    this.poseViewModelProvider =
        PoseViewModel_Factory
            .create(MembersInjectors.noOp(), poseRepositoryProvider);
    this.bindStorePoseViewModelProvider = (Provider) poseViewModelProvider;
    // Two entries, so the builder is sized 2; each entry pairs a view-model class with its
    // uncached provider, so lookups by class get a fresh view model.
    this.mapOfClassOfAndProviderOfViewModelProvider =
        MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(2)
            .put(ForgotPasswordViewModel.class, bindForgotPasswordViewModelProvider)
            .put(PoseViewModel.class, bindStorePoseViewModelProvider)
            .build();
    // Cached, so every fragment that asks for the view-model factory gets the same
    // HoloViewModelFactory, backed by the same map.
    this.holoViewModelFactoryProvider =
        DoubleCheck.provider(HoloViewModelFactory_Factory
            .create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  /**
   * Passes the application to its members injector, which sets on it the activity dispatching
   * injector built above.
   */
  @Override
  public void inject(HoloApplication app) {
    holoApplicationMembersInjector.injectMembers(app);
  }

  /**
   * Per-activity builder: seedInstance() must be called with the MainActivity before build(),
   * which otherwise throws IllegalStateException.
   */
  private final class MainActivitySubcomponentBuilder
      extends MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.Builder {
    private MainActivity seedInstance;

    @Override
    public MainActivityModule_ContributeMainActivity.MainActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(MainActivity seedInstance) {
      // checkNotNull throws a NullPointerException immediately on null, so an explicit null seed
      // never reaches build().
      this.seedInstance = Preconditions.checkNotNull(seedInstance);
    }
  }

  /**
   * Scoped to one MainActivity: it holds that activity's fragment injector map and a navigation
   * controller provider bound to that activity.
   */
  private final class MainActivitySubcomponentImpl
      implements MainActivityModule_ContributeMainActivity.MainActivitySubcomponent {
    private Provider<FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent.Builder>
        holoStoreFragmentSubcomponentBuilderProvider;

    /**
     * This name shadows the outer component's field of the same name; inside this class it refers
     * to the HoloStoreFragment builder provider.
     */
    private Provider<AndroidInjector.Factory<? extends Fragment>>
        bindAndroidInjectorFactoryProvider;

    private Provider<FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent.Builder>
        forgotPasswordFragmentSubcomponentBuilderProvider;

    private Provider<AndroidInjector.Factory<? extends Fragment>>
        bindAndroidInjectorFactoryProvider2;

    private Provider<Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>>
        mapOfClassOfAndProviderOfFactoryOfProvider;

    private Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider;

    private Provider<MainActivity> seedInstanceProvider;

    private Provider<MainNavigationController> mainNavigationControllerProvider;

    private MembersInjector<MainActivity> mainActivityMembersInjector;

    private MainActivitySubcomponentImpl(MainActivitySubcomponentBuilder builder) {
      assert builder != null;
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MainActivitySubcomponentBuilder builder) {
      // Same pattern as at the activity level: stateless factories hand out a new builder per
      // fragment injection, and raw casts widen them to the map's value type.
      this.holoStoreFragmentSubcomponentBuilderProvider =
          new dagger.internal.Factory<FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent.Builder>() {
            @Override
            public FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent.Builder get() {
              return new HoloStoreFragmentSubcomponentBuilder();
            }
          };
      this.bindAndroidInjectorFactoryProvider =
          (Provider) holoStoreFragmentSubcomponentBuilderProvider;
      this.forgotPasswordFragmentSubcomponentBuilderProvider =
          new dagger.internal.Factory<FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent.Builder>() {
            @Override
            public FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent.Builder get() {
              return new ForgotPasswordFragmentSubcomponentBuilder();
            }
          };
      this.bindAndroidInjectorFactoryProvider2 =
          (Provider) forgotPasswordFragmentSubcomponentBuilderProvider;
      // Sized for two fragment classes; a fragment whose class is missing from this map cannot be
      // injected through the dispatching injector.
      this.mapOfClassOfAndProviderOfFactoryOfProvider =
          MapProviderFactory
              .<Class<? extends Fragment>, AndroidInjector.Factory<? extends
                  Fragment>>builder(2)
              .put(HoloStoreFragment.class, bindAndroidInjectorFactoryProvider)
              .put(ForgotPasswordFragment.class, bindAndroidInjectorFactoryProvider2)
              .build();
      this.dispatchingAndroidInjectorProvider =
          DispatchingAndroidInjector_Factory.create(mapOfClassOfAndProviderOfFactoryOfProvider);
      // Wraps the activity passed to seedInstance(), so every get() returns that same
      // MainActivity.
      this.seedInstanceProvider = InstanceFactory.create(builder.seedInstance);
      // Uncached: each get() builds a new MainNavigationController around the same activity.
      this.mainNavigationControllerProvider =
          MainNavigationController_Factory.create(seedInstanceProvider);
      this.mainActivityMembersInjector =
          MainActivity_MembersInjector
              .create(dispatchingAndroidInjectorProvider, mainNavigationControllerProvider);
    }

    /**
     * Sets the fragment dispatching injector and a navigation controller on the activity.
     */
    @Override
    public void inject(MainActivity activity) {
      mainActivityMembersInjector.injectMembers(activity);
    }

    /**
     * Same contract as the activity builder: a null seed, or build() called without
     * seedInstance(), makes injection fail.
     */
    private final class HoloStoreFragmentSubcomponentBuilder
        extends FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent.Builder {
      private HoloStoreFragment seedInstance;

      @Override
      public FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(HoloStoreFragment.class.getCanonicalName()
              + " must be set");
        }
        return new HoloStoreFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(HoloStoreFragment seedInstance) {
        this.seedInstance = Preconditions.checkNotNull(seedInstance);
      }
    }

    private final class HoloStoreFragmentSubcomponentImpl
        implements FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent {
      /**
       * Keeps nothing from the builder, since injecting this fragment does nothing with the seeded
       * instance.
       */
      private HoloStoreFragmentSubcomponentImpl(HoloStoreFragmentSubcomponentBuilder builder) {
        assert builder != null;
      }

      @Override
      public void inject(HoloStoreFragment fragment) {
        // A no-op injector: HoloStoreFragment gets no fields set, and its map entry only lets
        // dispatching injection for it succeed.
        MembersInjectors.<HoloStoreFragment>noOp().injectMembers(fragment);
      }
    }

    private final class ForgotPasswordFragmentSubcomponentBuilder
        extends FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent.Builder {
      private ForgotPasswordFragment seedInstance;

      @Override
      public FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(ForgotPasswordFragment.class.getCanonicalName()
              + " must be set");
        }
        return new ForgotPasswordFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(ForgotPasswordFragment seedInstance) {
        this.seedInstance = Preconditions.checkNotNull(seedInstance);
      }
    }

    /**
     * Reaches into the enclosing DaggerAppComponent for the cached HoloViewModelFactory, so all
     * ForgotPasswordFragment instances share that one factory.
     */
    private final class ForgotPasswordFragmentSubcomponentImpl
        implements FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent {
      private Provider<ViewModelProvider.Factory> bindViewModelFactoryProvider;

      private MembersInjector<ForgotPasswordFragment> forgotPasswordFragmentMembersInjector;

      private ForgotPasswordFragmentSubcomponentImpl(ForgotPasswordFragmentSubcomponentBuilder
                                                         builder) {
        assert builder != null;
        initialize(builder);
      }

      @SuppressWarnings("unchecked")
      private void initialize(final ForgotPasswordFragmentSubcomponentBuilder builder) {
          // The raw cast lets the HoloViewModelFactory provider be stored where a
          // ViewModelProvider.Factory provider is expected; no type check happens at the cast.
          this.bindViewModelFactoryProvider = (Provider) DaggerAppComponent.this.holoViewModelFactoryProvider;
          this.forgotPasswordFragmentMembersInjector = ForgotPasswordFragment_MembersInjector.
              create(bindViewModelFactoryProvider);
      }

        /**
         * Hands the fragment to its members injector, which sets its view-model factory from the
         * shared provider.
         */
        @Override
        public void inject(ForgotPasswordFragment fragment) {
            forgotPasswordFragmentMembersInjector.injectMembers(fragment);
        }
    }
  }

  /**
   * Private and static; callers reach it only through DaggerAppComponent.builder(), which returns
   * it typed as AppComponent.Builder.
   */
  private static final class Builder implements AppComponent.Builder {
    private DaoModule daoModule;

    private RestModule restModule;

    private Application application;

    private Builder() {
    }

    @Override
    public AppComponent build() {
      // Modules default to fresh instances, so build() works when only application() was called.
      if (restModule == null) {
        this.restModule = new RestModule();
      }

      if (daoModule == null) {
        this.daoModule = new DaoModule();
      }

      // This check runs after the defaults are set, so a missing Application still throws even
      // though both modules were just created; the message names android.app.Application.
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    @Override
    public Builder application(Application application) {
      // Null is rejected at once, and returning this Builder lets calls be chained before build().
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}
