/*
 * Builds DouyinShareGatewayImpl instances for Dagger from two injected providers: an application
 * Context and a ShareImageExporter. create() only stores the providers. get() resolves both in
 * constructor parameter order and passes them to newInstance, the single place that calls the
 * constructor.
 */
package com.sysatra.app.douyin;

import android.content.Context;

import com.sysatra.feature.shared.ShareImageExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DouyinShareGatewayImpl_Factory implements Factory<DouyinShareGatewayImpl> {
  private final Provider<Context> appContextProvider;

  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private DouyinShareGatewayImpl_Factory(Provider<Context> appContextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider) {
    this.appContextProvider = appContextProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
  }

  @Override
  public DouyinShareGatewayImpl get() {
    // Java evaluates arguments left to right, so the Context is fetched before the exporter.
    // Swapping them would not compile, because the parameter types differ.
    return newInstance(appContextProvider.get(), shareImageExporterProvider.get());
  }

  public static DouyinShareGatewayImpl_Factory create(Provider<Context> appContextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider) {
    return new DouyinShareGatewayImpl_Factory(appContextProvider, shareImageExporterProvider);
  }

  public static DouyinShareGatewayImpl newInstance(Context appContext,
      ShareImageExporter shareImageExporter) {
    return new DouyinShareGatewayImpl(appContext, shareImageExporter);
  }
}
