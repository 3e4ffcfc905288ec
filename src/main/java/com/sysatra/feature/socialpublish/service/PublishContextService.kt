/*
 * Loads and saves the publish-context profile, either on a persona's database row or, when no
 * persona id is given, as one default profile kept as JSON in a DataStore preference. Reads map
 * raw columns into a PublishContextProfile, blank out template placeholder briefs and bundled
 * fallback examples, and then let productPhotoStore attach photos. Writes go the reverse way and
 * then sync photos. Loading a persona first strips accidental template prefill and writes the
 * stripped row back, so a read can also change the database, and persona saves queue a remote push
 * on a background scope.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.PersonaLengthPreference
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel
import com.sysatra.feature.socialpublish.domain.SocialCaptionLayoutStyle
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset
import com.sysatra.feature.socialpublish.domain.storageRaw
import com.sysatra.feature.socialpublish.domain.toPublishAudience
import com.sysatra.feature.socialpublish.domain.toPublishContentFocus
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Holds the single default profile used when no persona is active or given.
 */
private val Context.publishContextDataStore by preferencesDataStore(name = "sysatra_social_publish_context")

@Singleton
class PublishContextService @Inject constructor(
  @ApplicationContext private val context: Context,
  private val database: SysaTraDatabase,
  private val activePersonaStore: ActivePersonaStore,
  private val syncService: StylePersonaSyncService,
  private val productPhotoStore: PersonaProductPhotoStore,
) {
  private val json = Json { ignoreUnknownKeys = true }
  // SupervisorJob keeps one failed push from cancelling the scope, so later saves can still push.
  private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // Falls back to the default profile when no persona is active or the active id no longer has a
  // row.
  suspend fun loadEffective(): PublishContextProfile {
    val personaId = activePersonaStore.activeId()
      ?: return loadDefaultProfile()
    val entity = database.stylePersonaDao().getById(personaId)
      ?: return loadDefaultProfile()
    return productPhotoStore.attach(personaId, entity.persistStripped().toProfile())
  }

  suspend fun loadForDraft(personaId: String?): PublishContextProfile = loadForEditor(personaId)

  // A null id means the default profile, but an id with no row returns the bare Default without
  // reading DataStore or attaching photos, unlike loadEffective.
  suspend fun loadForEditor(personaId: String?): PublishContextProfile {
    if (personaId == null) return loadDefaultProfile()
    val entity = database.stylePersonaDao().getById(personaId)
      ?: return PublishContextProfile.Default
    return productPhotoStore.attach(personaId, entity.persistStripped().toProfile())
  }

  // The brief is trimmed and cut to 100 characters before either store sees it. With a persona id
  // that has no row, nothing is saved, photos are not synced and no push is queued.
  suspend fun saveForEditor(profile: PublishContextProfile, personaId: String?) {
    val sanitized = profile.copy(brief = profile.trimmedBrief().take(100))
    if (personaId == null) {
      context.publishContextDataStore.edit { prefs ->
        prefs[Key.defaultPublishContext] = json.encodeToString(PublishContextProfile.serializer(), sanitized)
      }
      // null stands for the default profile in the photo store, matching the null passed to attach
      // when it is loaded.
      productPhotoStore.sync(null, sanitized)
      return
    }
    val entity = database.stylePersonaDao().getById(personaId) ?: return
    // Copies onto the existing row so columns the profile does not cover keep their stored values.
    database.stylePersonaDao().upsert(entity.copyFromProfile(sanitized))
    productPhotoStore.sync(personaId, sanitized)
    // The remote push runs in the background; saving doesn't wait for it.
    pushScope.launch {
      syncService.pushCreateOrUpdate(personaId)
    }
  }

  // Resets by saving Default, so the same sanitising, photo sync and, for a persona, remote push
  // apply.
  suspend fun clearForEditor(personaId: String?) {
    saveForEditor(PublishContextProfile.Default, personaId)
  }

  // A missing key and JSON that fails to decode both yield Default, which still goes through
  // attach.
  private suspend fun loadDefaultProfile(): PublishContextProfile {
    val raw = context.publishContextDataStore.data.first()[Key.defaultPublishContext]
      ?: return PublishContextProfile.Default
    val profile = runCatching {
      json.decodeFromString(PublishContextProfile.serializer(), raw)
    }.getOrDefault(PublishContextProfile.Default)
    return productPhotoStore.attach(null, profile)
  }

  private object Key {
    val defaultPublishContext = stringPreferencesKey("sysatra.socialPublish.defaultPublishContext")
  }

  // Maps raw columns to domain values; each list column decodes to empty on bad JSON, and a blank
  // productMode becomes none.
  private fun StylePersonaEntity.toProfile(): PublishContextProfile =
    PublishContextProfile(
      contentFocus = publishContentFocusRaw.toPublishContentFocus(),
      audience = publishAudienceRaw.toPublishAudience(),
      taboos = PublishContextJson.decodeTaboos(publishTaboosRaw),
      brief = if (StylePersonaTemplateApplicator.looksLikePlaceholderBrief(publishBrief, sourceTemplateId)) {
        ""
      } else {
        publishBrief
      },
      disclosesPeopleNames = publishDisclosesPeopleNames,
      styleExamples = PublishContextJson.decodeStyleExamples(
        publishStyleExamplesRaw,
        publishStyleExampleArchetypesRaw,
      ).let { examples ->
        val raw = examples.map { it.text }
        // The fallback check looks at all example texts together; on a match every example is
        // dropped, so the editor shows none.
        if (StylePersonaTemplateApplicator.looksLikeBundledFallbackExamples(raw)) {
          emptyList()
        } else {
          examples
        }
      },
      layoutStyle = SocialCaptionLayoutStyle.fromWire(publishLayoutStyleRaw),
      captionArchetype = SocialCaptionArchetype.fromWire(publishCaptionArchetypeRaw),
      detailLevel = SocialCaptionDetailLevel.fromWire(publishDetailLevelRaw),
      products = PublishContextJson.decodeProducts(publishProductsRaw),
      personaPrompt = personaPrompt,
      productMode = productMode.ifBlank { "none" },
      questionnaireNegativeConstraints = PublishContextJson.decodeStrings(questionnaireNegativeConstraintsRaw),
      voicePreset = SocialVoicePreset.fromStorageRaw(voicePresetRaw),
      preferredLength = PersonaLengthPreference.fromRaw(preferredLengthRaw),
      shopCards = decodeShopCards(shopCardsRaw),
    )

  // Same behaviour as PublishContextJson.decodeShopCards, but with this class's own Json instance.
  private fun decodeShopCards(raw: String): List<ShopCard> =
    runCatching {
      json.decodeFromString(
        ListSerializer(ShopCard.serializer()),
        raw,
      )
    }.getOrDefault(emptyList())

  private fun PublishContextProfile.encodeShopCards(): String =
    json.encodeToString(ListSerializer(ShopCard.serializer()), shopCards)

  // Examples and products are sanitised before encoding, while taboos and negative constraints are
  // stored as given. Example texts and archetypes are written from the same sanitised list, so
  // their indexes line up again in decodeStyleExamples.
  private fun StylePersonaEntity.copyFromProfile(profile: PublishContextProfile): StylePersonaEntity {
    val sanitizedExamples = PublishContextProfile.sanitizedStyleExamples(profile.styleExamples)
    val sanitizedProducts = PublishContextProfile.sanitizedProducts(profile.products)
    return copy(
      publishContentFocusRaw = profile.contentFocus.storageRaw(),
      publishAudienceRaw = profile.audience.storageRaw(),
      publishTaboosRaw = PublishContextJson.encodeTaboos(profile.taboos),
      publishBrief = profile.trimmedBrief(),
      publishDisclosesPeopleNames = profile.disclosesPeopleNames,
      publishStyleExamplesRaw = PublishContextJson.encodeStrings(sanitizedExamples.map { it.text }),
      publishStyleExampleArchetypesRaw = PublishContextJson.encodeStrings(sanitizedExamples.map { it.archetype.wireValue }),
      publishLayoutStyleRaw = profile.layoutStyle.wireValue,
      publishCaptionArchetypeRaw = profile.captionArchetype.wireValue,
      publishDetailLevelRaw = profile.detailLevel.wireValue,
      publishProductsRaw = PublishContextJson.encodeProducts(sanitizedProducts),
      personaPrompt = profile.personaPrompt.trim(),
      productMode = profile.productMode.ifBlank { "none" },
      questionnaireNegativeConstraintsRaw = PublishContextJson.encodeStrings(
        profile.questionnaireNegativeConstraints,
      ),
      preferredLengthRaw = profile.preferredLength.rawValue,
      voicePresetRaw = profile.voicePreset.storageRaw,
      shopCardsRaw = profile.encodeShopCards(),
    )
  }

  // Writes only when stripping changed something, so an unchanged row costs no database write on
  // load.
  private suspend fun StylePersonaEntity.persistStripped(): StylePersonaEntity {
    val stripped = StylePersonaTemplateApplicator.stripAccidentalTemplatePrefill(this)
    if (stripped != this) {
      database.stylePersonaDao().upsert(stripped)
    }
    return stripped
  }
}
