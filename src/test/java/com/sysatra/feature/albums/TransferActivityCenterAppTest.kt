/*
 * Shows TransferActivityCenterSheet inside the app's own Hilt graph and checks which status it
 * shows. The graph's shared ledger and ambient status are reached through a Hilt entry point.
 * Before the class runs, the base-URL properties are pointed at StubServer. Before each test, the
 * old session is cleared and a fresh number signs in. Each test writes its state before
 * setContent, so the sheet's first composition already sees it.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.common.TransferAmbientEvent
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transfer activity center, over the app's own transfer status and upload-failure ledger. */
@RunWith(RobolectricTestRunner::class)
class TransferActivityCenterAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Resolved from the application's graph, so the ledger and status are the same instances the
     * sheet reads.
     */
    private val app = EntryPointAccessors.fromApplication(context, TransferActivityCenterEntryPoint::class.java)

    @Before
    fun signedIn(): Unit = runBlocking {
        AuthTokenStore(context).clearSession()
        StandInBackend(context).signInWithSms("+86" + StandInBackend.freshPhoneDigits())
    }

    private fun text(id: Int) = context.getString(id)

    @Test
    fun withNothingQueuedEverythingIsSynced() {
        compose.setContent { TransferActivityCenterSheet(onDismiss = {}) }
        compose.onNodeWithText(text(TransferActivityCenterCopy.allSyncedRes())).assertExists()
        compose.onNodeWithText(text(TransferActivityCenterCopy.quotaErrorTitleRes())).assertDoesNotExist()
    }

    @Test
    fun aFailedUploadOverTheCloudQuotaOffersStorageInsteadOfSynced() {
        runBlocking {
            // Records a failure under "7" with forcePermanent set and a cloud quota audience. This
            // is the case the sheet reports as a quota error.
            app.shareUploadFailureLedger().record("7", IllegalStateException("quota"), forcePermanent = true, cloudQuotaAudience = "billable_owner")
        }
        // Applied on the UI thread, before the sheet is composed, with zero pending and one
        // failed.
        compose.runOnUiThread { app.transferAmbientStatus().apply(TransferAmbientEvent.IdleReconcile(pending = 0, failed = 1)) }
        compose.setContent { TransferActivityCenterSheet(onDismiss = {}) }
        compose.onNodeWithText(text(TransferActivityCenterCopy.quotaErrorTitleRes())).assertExists()
        compose.onNodeWithText(text(TransferActivityCenterCopy.allSyncedRes())).assertDoesNotExist()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Must run before the app's graph is built, which is why it sits in a static
            // @BeforeClass.
            StandInBackend.serverForApp()
        }
    }
}
