/*
 * Builds the app's dependency-injection graph as a tree of Dagger components in Hilt's standard
 * shape. A singleton root has two children: an activity-retained level and a service level. Under
 * the activity-retained level sit the activity and ViewModel levels, and the fragment and view
 * levels hang below the activity. Each parent reaches its child through a small module that
 * declares the child as a subcomponent and binds Hilt's generic builder interface to the child's
 * own Builder. Hilt's component managers then obtain that builder through an entry-point interface
 * the parent implements. Bindings flow downward only: a child sees every binding of its ancestors
 * but never those of siblings or descendants.
 */
package com.sysatra.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.sysatra.app.di.AppEntryPoint;
import com.sysatra.app.di.AuthBindingsModule;
import com.sysatra.app.di.AuthProvidesModule;
import com.sysatra.app.di.BillingWeChatModule;
import com.sysatra.app.di.DouyinShareModule;
import com.sysatra.app.di.LibraryScanModule;
import com.sysatra.app.di.ManualAlbumEnrollModule;
import com.sysatra.app.indexing.LibraryIndexPriorityWorker_HiltModule;
import com.sysatra.app.indexing.LibraryIndexWorker_HiltModule;
import com.sysatra.app.indexing.LibraryPlaceMetadataWorker_HiltModule;
import com.sysatra.app.people.PersonCentroidRefreshWorker_HiltModule;
import com.sysatra.app.push.GetuiIntentService_GeneratedInjector;
import com.sysatra.app.session.SessionViewModel_HiltModules;
import com.sysatra.core.database.DatabaseModule;
import com.sysatra.core.datastore.DataStoreModule;
import com.sysatra.core.network.NetworkModule;
import com.sysatra.feature.albums.AlbumAddPhotosViewModel_HiltModules;
import com.sysatra.feature.albums.AlbumDetailViewModel_HiltModules;
import com.sysatra.feature.albums.AlbumFindMoreViewModel_HiltModules;
import com.sysatra.feature.albums.AlbumImportViewModel_HiltModules;
import com.sysatra.feature.albums.AlbumsBindingModule;
import com.sysatra.feature.albums.AlbumsTabBadgeViewModel_HiltModules;
import com.sysatra.feature.albums.AlbumsViewModel_HiltModules;
import com.sysatra.feature.albums.HiltWrapper_TransferActivityCenterEntryPoint;
import com.sysatra.feature.albums.HiltWrapper_TransferAmbientEntryPoint;
import com.sysatra.feature.albums.ReactionDanmakuViewModel_HiltModules;
import com.sysatra.feature.albums.SinglePhotoAddToAlbumViewModel_HiltModules;
import com.sysatra.feature.albums.TimelineAddToAlbumViewModel_HiltModules;
import com.sysatra.feature.albums.WidgetFeedRefreshWorker_HiltModule;
import com.sysatra.feature.billing.CloudStorageManagementViewModel_HiltModules;
import com.sysatra.feature.billing.MembershipViewModel_HiltModules;
import com.sysatra.feature.billing.RechargeViewModel_HiltModules;
import com.sysatra.feature.billing.RestorePacksViewModel_HiltModules;
import com.sysatra.feature.common.AmbientStatusBarEntryPoint;
import com.sysatra.feature.common.LiveMotionDownloadEntryPoint;
import com.sysatra.feature.common.MembershipNavEntryPoint;
import com.sysatra.feature.common.ShareVideoDownloadEntryPoint;
import com.sysatra.feature.digitization.DigitizationFlowViewModel_HiltModules;
import com.sysatra.feature.digitization.RestoreWorkbenchViewModel_HiltModules;
import com.sysatra.feature.digitization.ScanSaveViewModel_HiltModules;
import com.sysatra.feature.mosaic.ui.MosaicPreviewViewModel_HiltModules;
import com.sysatra.feature.people.FaceReviewViewModel_HiltModules;
import com.sysatra.feature.people.PeopleTabBadgeViewModel_HiltModules;
import com.sysatra.feature.people.PeopleViewModel_HiltModules;
import com.sysatra.feature.people.PersonDetailViewModel_HiltModules;
import com.sysatra.feature.print.PrintViewModel_HiltModules;
import com.sysatra.feature.profile.AccountDeletionViewModel_HiltModules;
import com.sysatra.feature.profile.AddressBookViewModel_HiltModules;
import com.sysatra.feature.profile.AiSuggestionsHubViewModel_HiltModules;
import com.sysatra.feature.profile.AlbumCloudSyncSettingsViewModel_HiltModules;
import com.sysatra.feature.profile.BindPhoneCredentialViewModel_HiltModules;
import com.sysatra.feature.profile.CustomGroupDetailViewModel_HiltModules;
import com.sysatra.feature.profile.DeletionReauthEntryPoint;
import com.sysatra.feature.profile.FamilyHomeViewModel_HiltModules;
import com.sysatra.feature.profile.GroupsHubViewModel_HiltModules;
import com.sysatra.feature.profile.HiddenPeopleViewModel_HiltModules;
import com.sysatra.feature.profile.HiddenPhotosGateViewModel_HiltModules;
import com.sysatra.feature.profile.HiddenPhotosViewModel_HiltModules;
import com.sysatra.feature.profile.LibraryScanSettingsViewModel_HiltModules;
import com.sysatra.feature.profile.LoginMethodsViewModel_HiltModules;
import com.sysatra.feature.profile.NotificationsCenterViewModel_HiltModules;
import com.sysatra.feature.profile.OriginalUploadsPrivacyViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileFeedbackListViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileFeedbackThreadViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileFeedbackViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileInboxViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileTabBadgeViewModel_HiltModules;
import com.sysatra.feature.profile.ProfileViewModel_HiltModules;
import com.sysatra.feature.profile.RebindPhoneViewModel_HiltModules;
import com.sysatra.feature.profile.invite.FamilyInvitePosterPreviewViewModel_HiltModules;
import com.sysatra.feature.shared.AlbumSyncWorker_HiltModule;
import com.sysatra.feature.shared.OriginalRequestThumbsViewModel_HiltModules;
import com.sysatra.feature.shared.SaveableOriginalsBannerViewModel_HiltModules;
import com.sysatra.feature.shared.SharedAlbumModule;
import com.sysatra.feature.shared.SharedAlbumsViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.CharacterSketchHistoryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.MemoirHubViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.MemoirLibraryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.MemoirReaderViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.MemoryTimelineViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.TimelineMemoirGenerateBannerViewModel_HiltModules;
import com.sysatra.feature.socialpublish.memoir.ui.TimelinePosterExportViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryDetailViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.CaptionPublishHistoryListViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.LongformArticleEntryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.LongformCollabEntryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.LongformDraftListViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.PublishContextEditorViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.PublishHistoryTabViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.PublishMaterialLibraryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.SocialDraftEntryViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.SocialDraftViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.SocialPublishHubViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.SocialPublishTimelineViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.StylePersonaSettingsViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaQuestionnaireViewModel_HiltModules;
import com.sysatra.feature.socialpublish.ui.questionnaire.StylePersonaTemplatePickerViewModel_HiltModules;
import com.sysatra.feature.timeline.PhotoCaptureDateViewModel_HiltModules;
import com.sysatra.feature.timeline.PhotoInfoViewModel_HiltModules;
import com.sysatra.feature.timeline.TimelineSearchViewModel_HiltModules;
import com.sysatra.feature.timeline.TimelineViewModel_HiltModules;
import com.sysatra.feature.timeline.UnindexedAssetSnapshotModule;
import com.sysatra.feature.timeline.place.PlaceRecognitionViewModel_HiltModules;
import com.sysatra.feature.widget.SysaTraFeedWidgetConfigureActivity_GeneratedInjector;
import com.sysatra.feature.wishlist.WishlistContributionViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistDetailViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistDiscoverViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistExportPreviewViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistFollowedListViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistFromFootprintViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistHomeViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistLocationEntryPoint;
import com.sysatra.feature.wishlist.WishlistMemberCommunityViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistMyCityViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistNotInterestedViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistPhotoLinkEntryPoint;
import com.sysatra.feature.wishlist.WishlistPublicViewModel_HiltModules;
import com.sysatra.feature.wishlist.WishlistReviewsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * Holds only static nested component and module types and keeps no state of its own, so all of its
 * meaning lies in the annotations on those nested types.
 */
public final class SysaTraApplication_HiltComponents {
  /**
   * Private and empty so the holder can never be instantiated; nothing in it needs an instance.
   */
  private SysaTraApplication_HiltComponents() {
  }

  @Component(
      modules = {
          AlbumSyncWorker_HiltModule.class,
          AlbumsBindingModule.class,
          ApplicationContextModule.class,
          AuthBindingsModule.class,
          AuthProvidesModule.class,
          BillingWeChatModule.class,
          DataStoreModule.class,
          DatabaseModule.class,
          DouyinShareModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          LibraryIndexPriorityWorker_HiltModule.class,
          LibraryIndexWorker_HiltModule.class,
          LibraryPlaceMetadataWorker_HiltModule.class,
          LibraryScanModule.class,
          ManualAlbumEnrollModule.class,
          NetworkModule.class,
          PersonCentroidRefreshWorker_HiltModule.class,
          SharedAlbumModule.class,
          UnindexedAssetSnapshotModule.class,
          WidgetFeedRefreshWorker_HiltModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements SysaTraApplication_GeneratedInjector,
      AppEntryPoint,
      HiltWrapper_TransferActivityCenterEntryPoint,
      HiltWrapper_TransferAmbientEntryPoint,
      AmbientStatusBarEntryPoint,
      LiveMotionDownloadEntryPoint,
      MembershipNavEntryPoint,
      ShareVideoDownloadEntryPoint,
      DeletionReauthEntryPoint,
      WishlistLocationEntryPoint,
      WishlistPhotoLinkEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Makes ActivityRetainedC a child of SingletonC through the subcomponents attribute. The link
   * exists only because SingletonC lists this module; the builder entry point SingletonC
   * implements relies on that, and removing the module breaks the graph.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Makes ActivityC a child of ActivityRetainedC, which lists this module. Activity bindings can
   * therefore use retained and singleton bindings. Each activity component is created from a
   * retained component that outlives configuration changes.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Aliases Hilt's ActivityComponentBuilder to ActivityC.Builder. ActivityRetainedC exposes it
     * through ActivityComponentManager.ActivityComponentBuilderEntryPoint, so the activity's
     * component manager can build one ActivityC per activity instance.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * ViewModelC hangs under ActivityRetainedC, not under ActivityC. A ViewModel can inject
   * singleton and activity-retained bindings but nothing from ActivityC, so it holds no reference
   * to an activity that is rebuilt on rotation. Asking a ViewModel for an ActivityScoped type
   * fails the build.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Aliases ViewModelComponentBuilder to ViewModelC.Builder. HiltViewModelFactory uses this
     * builder to create a fresh ViewModelC each time it constructs a Hilt ViewModel.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Makes ViewC a child of ActivityC, which lists this module. Views attached directly to an
   * activity therefore see activity, retained and singleton bindings.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Aliases ViewComponentBuilder to ViewC.Builder. ActivityC exposes the builder through
     * ViewComponentManager.ViewComponentBuilderEntryPoint, which lets a view's component manager
     * reach it from the hosting activity's component.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Makes FragmentC a child of ActivityC, which lists this module. A fragment's bindings can
   * therefore use those of the activity that hosts it.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Aliases FragmentComponentBuilder to FragmentC.Builder. ActivityC exposes the builder through
     * FragmentComponentManager.FragmentComponentBuilderEntryPoint, so a fragment's component is
     * always built from its activity's component.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Makes ViewWithFragmentC a child of FragmentC, which lists this module as its only one. A view
   * created inside a fragment therefore reaches fragment bindings as well as activity bindings.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Aliases ViewWithFragmentComponentBuilder to ViewWithFragmentC.Builder. FragmentC exposes the
     * builder through ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Makes ServiceC a direct child of SingletonC, which lists this module. Services skip the
   * activity branch entirely and see only root bindings.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Aliases ServiceComponentBuilder to ServiceC.Builder. SingletonC exposes the builder through
     * ServiceComponentManager.ServiceComponentBuilderEntryPoint, so a service's component comes
     * straight from the application-level component.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Each ViewModel KeyModule listed here adds that ViewModel's key to a set at the
   * activity-retained level. Hilt's ViewModel factory checks this set to decide whether a
   * requested ViewModel class is built through Hilt or falls back to the default factory. Every
   * KeyModule here is paired with the same ViewModel's BindsModule in ViewModelC, and a ViewModel
   * needs both. The lifecycle module supplies the retained lifecycle, and the saved-state module
   * supplies the activity's SavedStateHandle. An ActivityRetainedScoped binding is created once
   * per retained component, so it survives a rotation, while an ActivityScoped one is rebuilt.
   */
  @Subcomponent(
      modules = {
          AccountDeletionViewModel_HiltModules.KeyModule.class,
          AddressBookViewModel_HiltModules.KeyModule.class,
          AiSuggestionsHubViewModel_HiltModules.KeyModule.class,
          AlbumAddPhotosViewModel_HiltModules.KeyModule.class,
          AlbumCloudSyncSettingsViewModel_HiltModules.KeyModule.class,
          AlbumDetailViewModel_HiltModules.KeyModule.class,
          AlbumFindMoreViewModel_HiltModules.KeyModule.class,
          AlbumImportViewModel_HiltModules.KeyModule.class,
          AlbumsTabBadgeViewModel_HiltModules.KeyModule.class,
          AlbumsViewModel_HiltModules.KeyModule.class,
          BindPhoneCredentialViewModel_HiltModules.KeyModule.class,
          CaptionPublishHistoryDetailViewModel_HiltModules.KeyModule.class,
          CaptionPublishHistoryListViewModel_HiltModules.KeyModule.class,
          CharacterSketchHistoryViewModel_HiltModules.KeyModule.class,
          CloudStorageManagementViewModel_HiltModules.KeyModule.class,
          CustomGroupDetailViewModel_HiltModules.KeyModule.class,
          DigitizationFlowViewModel_HiltModules.KeyModule.class,
          FaceReviewViewModel_HiltModules.KeyModule.class,
          FamilyHomeViewModel_HiltModules.KeyModule.class,
          FamilyInvitePosterPreviewViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          GroupsHubViewModel_HiltModules.KeyModule.class,
          HiddenPeopleViewModel_HiltModules.KeyModule.class,
          HiddenPhotosGateViewModel_HiltModules.KeyModule.class,
          HiddenPhotosViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          LibraryScanSettingsViewModel_HiltModules.KeyModule.class,
          LoginMethodsViewModel_HiltModules.KeyModule.class,
          LongformArticleEntryViewModel_HiltModules.KeyModule.class,
          LongformCollabEntryViewModel_HiltModules.KeyModule.class,
          LongformDraftListViewModel_HiltModules.KeyModule.class,
          LongformDraftResumeViewModel_HiltModules.KeyModule.class,
          MembershipViewModel_HiltModules.KeyModule.class,
          MemoirGenerationViewModel_HiltModules.KeyModule.class,
          MemoirHubViewModel_HiltModules.KeyModule.class,
          MemoirLibraryViewModel_HiltModules.KeyModule.class,
          MemoirReaderViewModel_HiltModules.KeyModule.class,
          MemoryTimelineViewModel_HiltModules.KeyModule.class,
          MosaicPreviewViewModel_HiltModules.KeyModule.class,
          NotificationsCenterViewModel_HiltModules.KeyModule.class,
          OriginalRequestThumbsViewModel_HiltModules.KeyModule.class,
          OriginalUploadsPrivacyViewModel_HiltModules.KeyModule.class,
          PeopleTabBadgeViewModel_HiltModules.KeyModule.class,
          PeopleViewModel_HiltModules.KeyModule.class,
          PersonDetailViewModel_HiltModules.KeyModule.class,
          PhotoCaptureDateViewModel_HiltModules.KeyModule.class,
          PhotoInfoViewModel_HiltModules.KeyModule.class,
          PlaceRecognitionViewModel_HiltModules.KeyModule.class,
          PrintViewModel_HiltModules.KeyModule.class,
          ProfileFeedbackListViewModel_HiltModules.KeyModule.class,
          ProfileFeedbackThreadViewModel_HiltModules.KeyModule.class,
          ProfileFeedbackViewModel_HiltModules.KeyModule.class,
          ProfileInboxViewModel_HiltModules.KeyModule.class,
          ProfileTabBadgeViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          PublishContextEditorViewModel_HiltModules.KeyModule.class,
          PublishHistoryTabViewModel_HiltModules.KeyModule.class,
          PublishMaterialLibraryViewModel_HiltModules.KeyModule.class,
          ReactionDanmakuViewModel_HiltModules.KeyModule.class,
          RebindPhoneViewModel_HiltModules.KeyModule.class,
          RechargeViewModel_HiltModules.KeyModule.class,
          RestorePacksViewModel_HiltModules.KeyModule.class,
          RestoreWorkbenchViewModel_HiltModules.KeyModule.class,
          SaveableOriginalsBannerViewModel_HiltModules.KeyModule.class,
          ScanSaveViewModel_HiltModules.KeyModule.class,
          SessionViewModel_HiltModules.KeyModule.class,
          SharedAlbumsViewModel_HiltModules.KeyModule.class,
          SinglePhotoAddToAlbumViewModel_HiltModules.KeyModule.class,
          SocialDraftEntryViewModel_HiltModules.KeyModule.class,
          SocialDraftViewModel_HiltModules.KeyModule.class,
          SocialPublishHubViewModel_HiltModules.KeyModule.class,
          SocialPublishTimelineViewModel_HiltModules.KeyModule.class,
          StylePersonaQuestionnaireViewModel_HiltModules.KeyModule.class,
          StylePersonaSettingsViewModel_HiltModules.KeyModule.class,
          StylePersonaTemplatePickerViewModel_HiltModules.KeyModule.class,
          TimelineAddToAlbumViewModel_HiltModules.KeyModule.class,
          TimelineMemoirGenerateBannerViewModel_HiltModules.KeyModule.class,
          TimelinePosterExportViewModel_HiltModules.KeyModule.class,
          TimelineSearchViewModel_HiltModules.KeyModule.class,
          TimelineViewModel_HiltModules.KeyModule.class,
          WishlistContributionViewModel_HiltModules.KeyModule.class,
          WishlistDetailViewModel_HiltModules.KeyModule.class,
          WishlistDiscoverViewModel_HiltModules.KeyModule.class,
          WishlistExportPreviewViewModel_HiltModules.KeyModule.class,
          WishlistFollowedListViewModel_HiltModules.KeyModule.class,
          WishlistFromFootprintViewModel_HiltModules.KeyModule.class,
          WishlistHomeViewModel_HiltModules.KeyModule.class,
          WishlistMemberCommunityViewModel_HiltModules.KeyModule.class,
          WishlistMyCityViewModel_HiltModules.KeyModule.class,
          WishlistNotInterestedViewModel_HiltModules.KeyModule.class,
          WishlistPublicViewModel_HiltModules.KeyModule.class,
          WishlistReviewsViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Declares no methods of its own. The inherited ActivityRetainedComponentBuilder contract is
    // what Hilt's retained-component manager calls after fetching the builder from SingletonC.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * HiltWrapper_ActivityModule binds the current Activity, and the default-factories module
   * supplies the pieces behind activity-level ViewModel lookup. The two _GeneratedInjector
   * interfaces let MainActivity and SysaTraFeedWidgetConfigureActivity receive field injection
   * from here. The two factory entry points hand the activity its ViewModel key set and default
   * factory. ActivityScoped bindings live exactly as long as one activity instance, so each
   * rotation gets fresh copies.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      SysaTraFeedWidgetConfigureActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Inherits ActivityComponentBuilder, which takes the Activity instance before build(). That
    // instance is how HiltWrapper_ActivityModule can bind the concrete activity.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Each BindsModule puts its ViewModel into a map keyed by ViewModel class, and
   * ViewModelFactoriesEntryPoint hands that map to HiltViewModelFactory.
   * HiltWrapper_HiltViewModelFactory_ViewModelModule supplies the per-ViewModel inputs, such as
   * its SavedStateHandle. A ViewModelScoped binding is shared within one ViewModel instance only.
   * For example, two repositories injected into one ViewModel share a single ViewModelScoped
   * helper, while two different ViewModels each get their own copy.
   */
  @Subcomponent(
      modules = {
          AccountDeletionViewModel_HiltModules.BindsModule.class,
          AddressBookViewModel_HiltModules.BindsModule.class,
          AiSuggestionsHubViewModel_HiltModules.BindsModule.class,
          AlbumAddPhotosViewModel_HiltModules.BindsModule.class,
          AlbumCloudSyncSettingsViewModel_HiltModules.BindsModule.class,
          AlbumDetailViewModel_HiltModules.BindsModule.class,
          AlbumFindMoreViewModel_HiltModules.BindsModule.class,
          AlbumImportViewModel_HiltModules.BindsModule.class,
          AlbumsTabBadgeViewModel_HiltModules.BindsModule.class,
          AlbumsViewModel_HiltModules.BindsModule.class,
          BindPhoneCredentialViewModel_HiltModules.BindsModule.class,
          CaptionPublishHistoryDetailViewModel_HiltModules.BindsModule.class,
          CaptionPublishHistoryListViewModel_HiltModules.BindsModule.class,
          CharacterSketchHistoryViewModel_HiltModules.BindsModule.class,
          CloudStorageManagementViewModel_HiltModules.BindsModule.class,
          CustomGroupDetailViewModel_HiltModules.BindsModule.class,
          DigitizationFlowViewModel_HiltModules.BindsModule.class,
          FaceReviewViewModel_HiltModules.BindsModule.class,
          FamilyHomeViewModel_HiltModules.BindsModule.class,
          FamilyInvitePosterPreviewViewModel_HiltModules.BindsModule.class,
          GroupsHubViewModel_HiltModules.BindsModule.class,
          HiddenPeopleViewModel_HiltModules.BindsModule.class,
          HiddenPhotosGateViewModel_HiltModules.BindsModule.class,
          HiddenPhotosViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LibraryScanSettingsViewModel_HiltModules.BindsModule.class,
          LoginMethodsViewModel_HiltModules.BindsModule.class,
          LongformArticleEntryViewModel_HiltModules.BindsModule.class,
          LongformCollabEntryViewModel_HiltModules.BindsModule.class,
          LongformDraftListViewModel_HiltModules.BindsModule.class,
          LongformDraftResumeViewModel_HiltModules.BindsModule.class,
          MembershipViewModel_HiltModules.BindsModule.class,
          MemoirGenerationViewModel_HiltModules.BindsModule.class,
          MemoirHubViewModel_HiltModules.BindsModule.class,
          MemoirLibraryViewModel_HiltModules.BindsModule.class,
          MemoirReaderViewModel_HiltModules.BindsModule.class,
          MemoryTimelineViewModel_HiltModules.BindsModule.class,
          MosaicPreviewViewModel_HiltModules.BindsModule.class,
          NotificationsCenterViewModel_HiltModules.BindsModule.class,
          OriginalRequestThumbsViewModel_HiltModules.BindsModule.class,
          OriginalUploadsPrivacyViewModel_HiltModules.BindsModule.class,
          PeopleTabBadgeViewModel_HiltModules.BindsModule.class,
          PeopleViewModel_HiltModules.BindsModule.class,
          PersonDetailViewModel_HiltModules.BindsModule.class,
          PhotoCaptureDateViewModel_HiltModules.BindsModule.class,
          PhotoInfoViewModel_HiltModules.BindsModule.class,
          PlaceRecognitionViewModel_HiltModules.BindsModule.class,
          PrintViewModel_HiltModules.BindsModule.class,
          ProfileFeedbackListViewModel_HiltModules.BindsModule.class,
          ProfileFeedbackThreadViewModel_HiltModules.BindsModule.class,
          ProfileFeedbackViewModel_HiltModules.BindsModule.class,
          ProfileInboxViewModel_HiltModules.BindsModule.class,
          ProfileTabBadgeViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          PublishContextEditorViewModel_HiltModules.BindsModule.class,
          PublishHistoryTabViewModel_HiltModules.BindsModule.class,
          PublishMaterialLibraryViewModel_HiltModules.BindsModule.class,
          ReactionDanmakuViewModel_HiltModules.BindsModule.class,
          RebindPhoneViewModel_HiltModules.BindsModule.class,
          RechargeViewModel_HiltModules.BindsModule.class,
          RestorePacksViewModel_HiltModules.BindsModule.class,
          RestoreWorkbenchViewModel_HiltModules.BindsModule.class,
          SaveableOriginalsBannerViewModel_HiltModules.BindsModule.class,
          ScanSaveViewModel_HiltModules.BindsModule.class,
          SessionViewModel_HiltModules.BindsModule.class,
          SharedAlbumsViewModel_HiltModules.BindsModule.class,
          SinglePhotoAddToAlbumViewModel_HiltModules.BindsModule.class,
          SocialDraftEntryViewModel_HiltModules.BindsModule.class,
          SocialDraftViewModel_HiltModules.BindsModule.class,
          SocialPublishHubViewModel_HiltModules.BindsModule.class,
          SocialPublishTimelineViewModel_HiltModules.BindsModule.class,
          StylePersonaQuestionnaireViewModel_HiltModules.BindsModule.class,
          StylePersonaSettingsViewModel_HiltModules.BindsModule.class,
          StylePersonaTemplatePickerViewModel_HiltModules.BindsModule.class,
          TimelineAddToAlbumViewModel_HiltModules.BindsModule.class,
          TimelineMemoirGenerateBannerViewModel_HiltModules.BindsModule.class,
          TimelinePosterExportViewModel_HiltModules.BindsModule.class,
          TimelineSearchViewModel_HiltModules.BindsModule.class,
          TimelineViewModel_HiltModules.BindsModule.class,
          WishlistContributionViewModel_HiltModules.BindsModule.class,
          WishlistDetailViewModel_HiltModules.BindsModule.class,
          WishlistDiscoverViewModel_HiltModules.BindsModule.class,
          WishlistExportPreviewViewModel_HiltModules.BindsModule.class,
          WishlistFollowedListViewModel_HiltModules.BindsModule.class,
          WishlistFromFootprintViewModel_HiltModules.BindsModule.class,
          WishlistHomeViewModel_HiltModules.BindsModule.class,
          WishlistMemberCommunityViewModel_HiltModules.BindsModule.class,
          WishlistMyCityViewModel_HiltModules.BindsModule.class,
          WishlistNotInterestedViewModel_HiltModules.BindsModule.class,
          WishlistPublicViewModel_HiltModules.BindsModule.class,
          WishlistReviewsViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // The inherited ViewModelComponentBuilder takes the SavedStateHandle and ViewModel lifecycle
    // before build(), so every ViewModelC is tied to exactly one ViewModel.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * ViewC lists no modules. Its graph is only the inherited activity-branch bindings plus the View
   * handed to its builder, and ViewScoped bindings here last as long as that one view.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * The inherited ViewComponentBuilder takes the View instance before build().
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * FragmentEntryPoint supplies the default ViewModel factory for fragments, mirroring the
   * activity-level entry point. FragmentScoped bindings are created once per fragment instance and
   * can depend on activity-scoped ones, but not the reverse.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * The inherited FragmentComponentBuilder takes the Fragment instance before build(), which
     * makes that fragment available to bindings in FragmentC and below.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * ViewWithFragmentC is separate from ViewC even though both use ViewScoped, because it hangs
   * under FragmentC and can see fragment bindings. The two branches can reuse one scope annotation
   * because neither is an ancestor of the other.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * The inherited ViewWithFragmentComponentBuilder takes the View before build(); the fragment
     * side comes from the parent FragmentC.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * The push intent service's injector is the only one this component implements, so that service
   * is injected from here. It can use singleton bindings, and ServiceScoped ones are created once
   * per service instance.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements GetuiIntentService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * The inherited ServiceComponentBuilder takes the Service instance before build(), which
     * ServiceComponentManager calls after fetching the builder from SingletonC.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
