/*
 * Builds MemoirReaderViewModel for injection from nine providers: a SavedStateHandle and an
 * application Context, plus the memoir stores, exporters, token store, draft handoff and database.
 * create wraps the providers in a factory. Each get() resolves all nine in declaration order and
 * passes them to newInstance, which calls the ViewModel constructor, so every call yields a new
 * ViewModel.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.common.MediaStoreAlbumExporter;
import com.sysatra.feature.shared.ShareImageExporter;
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;
import com.sysatra.feature.socialpublish.memoir.service.MemoirDraftHandoff;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirReaderViewModel_Factory implements Factory<MemoirReaderViewModel> {
  /**
   * The SavedStateHandle comes through a provider like the other dependencies. Each get()
   * therefore uses whatever handle the provider returns at that moment, not one captured when the
   * factory was built.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The factory passes on whatever Context this provider returns and does not check what kind it
   * is.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<MemoirGenerationStore> storeProvider;

  private final Provider<MemoryTimelineStore> timelineStoreProvider;

  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private final Provider<MediaStoreAlbumExporter> albumExporterProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<MemoirDraftHandoff> handoffProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private MemoirReaderViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider, Provider<MemoirGenerationStore> storeProvider,
      Provider<MemoryTimelineStore> timelineStoreProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<MediaStoreAlbumExporter> albumExporterProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<MemoirDraftHandoff> handoffProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appContextProvider = appContextProvider;
    this.storeProvider = storeProvider;
    this.timelineStoreProvider = timelineStoreProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
    this.albumExporterProvider = albumExporterProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.handoffProvider = handoffProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public MemoirReaderViewModel get() {
    // Arguments are evaluated left to right, so savedStateHandleProvider is read first and
    // databaseProvider last. If any provider throws, the later ones are not called and no
    // ViewModel is built.
    return newInstance(savedStateHandleProvider.get(), appContextProvider.get(), storeProvider.get(), timelineStoreProvider.get(), shareImageExporterProvider.get(), albumExporterProvider.get(), tokenStoreProvider.get(), handoffProvider.get(), databaseProvider.get());
  }

  /**
   * Static wiring point; the private constructor stores the providers without calling them.
   */
  public static MemoirReaderViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> appContextProvider,
      Provider<MemoirGenerationStore> storeProvider,
      Provider<MemoryTimelineStore> timelineStoreProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<MediaStoreAlbumExporter> albumExporterProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<MemoirDraftHandoff> handoffProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new MemoirReaderViewModel_Factory(savedStateHandleProvider, appContextProvider, storeProvider, timelineStoreProvider, shareImageExporterProvider, albumExporterProvider, tokenStoreProvider, handoffProvider, databaseProvider);
  }

  /**
   * Parameter order must match the MemoirReaderViewModel constructor. get() delegates here, so
   * provider-based and direct construction share one path.
   */
  public static MemoirReaderViewModel newInstance(SavedStateHandle savedStateHandle,
      Context appContext, MemoirGenerationStore store, MemoryTimelineStore timelineStore,
      ShareImageExporter shareImageExporter, MediaStoreAlbumExporter albumExporter,
      AuthTokenStore tokenStore, MemoirDraftHandoff handoff, SysaTraDatabase database) {
    return new MemoirReaderViewModel(savedStateHandle, appContext, store, timelineStore, shareImageExporter, albumExporter, tokenStore, handoff, database);
  }
}
