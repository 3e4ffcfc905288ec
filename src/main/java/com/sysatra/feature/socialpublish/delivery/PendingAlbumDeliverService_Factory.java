/*
 * Builds PendingAlbumDeliverService objects for Dagger from four providers. create stores the
 * providers, and each get() call asks every provider for one value and passes the four results to
 * newInstance, which calls the service constructor. The factory keeps no service of its own, so
 * whether callers share one instance is decided by whoever holds this factory.
 */
package com.sysatra.feature.socialpublish.delivery;

import android.content.Context;

import com.sysatra.feature.shared.ShareImageExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PendingAlbumDeliverService_Factory implements Factory<PendingAlbumDeliverService> {
  private final Provider<Context> contextProvider;

  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private final Provider<SocialPendingAlbumStore> pendingAlbumStoreProvider;

  private final Provider<SocialDeliverPasteboard> pasteboardProvider;

  /**
   * Private, so the only way to obtain a factory is create, and the four final fields are set once
   * here.
   */
  private PendingAlbumDeliverService_Factory(Provider<Context> contextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<SocialPendingAlbumStore> pendingAlbumStoreProvider,
      Provider<SocialDeliverPasteboard> pasteboardProvider) {
    this.contextProvider = contextProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
    this.pendingAlbumStoreProvider = pendingAlbumStoreProvider;
    this.pasteboardProvider = pasteboardProvider;
  }

  @Override
  public PendingAlbumDeliverService get() {
    // Java evaluates arguments left to right, so the providers are queried in the order context,
    // exporter, store, pasteboard on every call, and a provider that throws stops the call before
    // the service is built.
    return newInstance(contextProvider.get(), shareImageExporterProvider.get(), pendingAlbumStoreProvider.get(), pasteboardProvider.get());
  }

  public static PendingAlbumDeliverService_Factory create(Provider<Context> contextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<SocialPendingAlbumStore> pendingAlbumStoreProvider,
      Provider<SocialDeliverPasteboard> pasteboardProvider) {
    return new PendingAlbumDeliverService_Factory(contextProvider, shareImageExporterProvider, pendingAlbumStoreProvider, pasteboardProvider);
  }

  public static PendingAlbumDeliverService newInstance(Context context,
      ShareImageExporter shareImageExporter, SocialPendingAlbumStore pendingAlbumStore,
      SocialDeliverPasteboard pasteboard) {
    return new PendingAlbumDeliverService(context, shareImageExporter, pendingAlbumStore, pasteboard);
  }
}
