/*
 * Dagger factory that builds a ShareOutboxConsumer from an Android Context, a ShareOutboxWriter
 * and the SysaTraDatabase. The injector calls create once with the three providers and then calls
 * get on each request. get pulls a value from every provider and passes them to newInstance, which
 * calls the constructor in that same order.
 */
package com.sysatra.app.share;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.share.ShareOutboxWriter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareOutboxConsumer_Factory implements Factory<ShareOutboxConsumer> {
  private final Provider<Context> contextProvider;

  private final Provider<ShareOutboxWriter> outboxWriterProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private ShareOutboxConsumer_Factory(Provider<Context> contextProvider,
      Provider<ShareOutboxWriter> outboxWriterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.contextProvider = contextProvider;
    this.outboxWriterProvider = outboxWriterProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ShareOutboxConsumer get() {
    return newInstance(contextProvider.get(), outboxWriterProvider.get(), databaseProvider.get());
  }

  public static ShareOutboxConsumer_Factory create(Provider<Context> contextProvider,
      Provider<ShareOutboxWriter> outboxWriterProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new ShareOutboxConsumer_Factory(contextProvider, outboxWriterProvider, databaseProvider);
  }

  /**
   * Builds the consumer from values the caller has already resolved, without touching providers.
   * get routes through here, so both paths construct it identically, and the argument order must
   * match the constructor.
   */
  public static ShareOutboxConsumer newInstance(Context context, ShareOutboxWriter outboxWriter,
      SysaTraDatabase database) {
    return new ShareOutboxConsumer(context, outboxWriter, database);
  }
}
