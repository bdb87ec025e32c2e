/*
 * Stores fuel discount rules in a SQLite table and mirrors them in a StateFlow. Every write runs
 * on the IO dispatcher and then re-reads the whole table into _rules, so the flow always matches
 * the stored rows. The voice helpers build rules from preset templates, save them through
 * upsertRule and return a sentence to speak. Until the load started in init finishes, rules holds
 * an empty list.
 */
package studio.calvaro.hitchnav.core.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * DiscountRuleRepository — persists fuel discount rules to the `discount_rules` table
 * of [UserDatabase].
 *
 * Columns written and read:
 *   id, label, discount_type, discount_value, is_enabled,
 *   applicable_brands (CSV of FuelBrand.name values),
 *   applicable_fuel_types (CSV of FuelType.name values),
 *   expires_at, can_stack, created_at
 *
 * ## Reactive Flow
 * [rules] is a [StateFlow] seeded from a DB read at init and updated on every write.
 *
 * ## Thread Safety
 * All DB operations run on [Dispatchers.IO]. The in-memory [_rules] StateFlow is updated
 * from the IO thread.
 */
class DiscountRuleRepository(private val userDatabase: UserDatabase) {

    /**
     * Only the init load is launched here; the SupervisorJob keeps a failed launch from cancelling
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The value is only ever replaced with a whole new list, never changed in place, so collectors
     * always see a complete snapshot.
     */
    private val _rules = MutableStateFlow<List<DiscountRule>>(emptyList())

    /** Reactive list of all saved discount rules. Updated on every persist operation. */
    val rules: StateFlow<List<DiscountRule>> = _rules.asStateFlow()

    /**
     * The load is launched, not awaited, so the constructor returns before any rows are read.
     */
    init {
        // Load persisted rules from SQLite on startup so UI and voice layer see
        // the user's configured discounts from the very first access.
        scope.launch { refresh() }
    }

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Force-refresh the in-memory StateFlow from the DB.
     * Safe to call from any thread; dispatches to IO internally.
     */
    suspend fun refresh(): List<DiscountRule> = withContext(Dispatchers.IO) {
        // readAllSync does blocking database work, so it is only called inside
        // withContext(Dispatchers.IO).
        val list = readAllSync()
        _rules.value = list
        list
    }

    /** Returns all saved rules (disabled rules included — let caller filter). */
    suspend fun getAllRules(): List<DiscountRule> = withContext(Dispatchers.IO) {
        // Also updates the flow as a side effect, so the voice helpers that call this refresh the
        // UI too.
        val list = readAllSync()
        _rules.value = list
        list
    }

    /**
     * Inserts or replaces (by ID) a single [DiscountRule] and refreshes the StateFlow.
     */
    suspend fun upsertRule(rule: DiscountRule) = withContext(Dispatchers.IO) {
        val db = userDatabase.openWritable()
        // INSERT OR REPLACE rewrites the whole row with a new created_at, so an edited rule moves
        // to the front of the newest-first order from readAllSync. A null expiry is stored as -1
        // and an empty brand or fuel-type set as an empty string; readAllSync turns both back into
        // null and an empty set.
        db.execSQL(
            """
            INSERT OR REPLACE INTO discount_rules(
                id,label,discount_type,discount_value,is_enabled,
                applicable_brands,applicable_fuel_types,expires_at,can_stack,created_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf<Any?>(
                rule.id, rule.label, rule.discountType.typeName, rule.discountType.numericValue,
                if (rule.isEnabled) 1 else 0,
                rule.applicableBrands.joinToString(",") { it.name },
                rule.applicableFuelTypes.joinToString(",") { it.name },
                rule.expiresAtEpochMs ?: -1L,
                if (rule.canStackWithOtherDiscounts) 1 else 0,
                System.currentTimeMillis(),
            )
        )
        // Refresh StateFlow so UI updates without an explicit restart
        _rules.value = readAllSync()
    }

    /** Toggle a rule's enabled state and persist. */
    suspend fun toggleRule(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        // An id that matches no row changes nothing, but the flow is still re-read.
        userDatabase.openWritable()
            .execSQL("UPDATE discount_rules SET is_enabled = ? WHERE id = ?",
                arrayOf<Any?>(if (enabled) 1 else 0, id))
        _rules.value = readAllSync()
    }

    /** Delete a single rule by ID. */
    suspend fun deleteRule(id: String) = withContext(Dispatchers.IO) {
        userDatabase.openWritable().delete("discount_rules", "id = ?", arrayOf(id))
        _rules.value = readAllSync()
    }

    /**
     * Returns a concise spoken/text summary of all enabled, non-expired rules, naming at most
     * three of them. Format: "You have 2 active fuel discounts: A (x), B (y)."
     */
    suspend fun checkRulesSummary(): String {
        // The count covers every active rule, but only the first three in newest-first order are
        // named. For example, five active rules give "You have 5 active fuel discounts: A (x), B
        // (y), C (z)."
        val active = getAllRules().filter { it.isEnabled && !it.isExpired() }
        if (active.isEmpty()) return "You have no active fuel discounts saved yet. Add one in the Discounts tab."
        val brief = active.take(3).joinToString(", ") { "${it.label} (${it.displayValue})" }
        return "You have ${active.size} active fuel ${if (active.size == 1) "discount" else "discounts"}: $brief."
    }

    /**
     * Add or replace a fuel discount from a voice command. Uses [DiscountPresetTemplates]
     * so Fuel Lock price caps and per-litre discounts create the correct [DiscountType].
     */
    suspend fun addOrUpdateVoiceDiscount(
        provider: String?,
        centsPerLitre: Double?,
        priceCapCents: Double?,
    ): String {
        // A provider with no matching preset falls back to CUSTOM_RULE, and its spoken name then
        // comes from voiceDiscountLabel.
        val template = DiscountPresetTemplates.findByProviderQuery(provider)
            ?: DiscountPresetTemplates.CUSTOM_RULE

        // With neither value given, nothing is saved and the user is asked for a value.
        if (centsPerLitre == null && priceCapCents == null) {
            return "Tell me the cents off per litre or Fuel Lock cap to save ${template.name}."
        }

        // Only the two 7-Eleven presets may save a cap and per-litre cents together as two rules.
        val isSevenEleven = template == DiscountPresetTemplates.SEVEN_ELEVEN_FUEL_LOCK ||
            template == DiscountPresetTemplates.SEVEN_ELEVEN_PARTNER_CENTS
        val savedRules = mutableListOf<DiscountRule>()

        // Price cap (Fuel Lock). When the user also gave per-litre cents for the same provider,
        // cap uses Fuel Lock and cents use the partner preset so we never overwrite one with the other.
        if (priceCapCents != null) {
            // A 7-Eleven request matched to the partner-cents preset still saves its cap under
            // Fuel Lock, so the two values land in different rules and neither replaces the other.
            val capTemplate = when {
                template == DiscountPresetTemplates.SEVEN_ELEVEN_PARTNER_CENTS -> {
                    DiscountPresetTemplates.SEVEN_ELEVEN_FUEL_LOCK
                }
                else -> template
            }
            // The copy forces the discount kind, so the same template can yield either a cap or a
            // per-litre rule.
            val capRule = capTemplate.copy(
                defaultDiscountMechanism = "PRICE_CAP",
            ).toDiscountRule(customLabel = voiceDiscountLabel(provider, capTemplate), configuredValue = priceCapCents)
            upsertRule(capRule)
            savedRules += capRule
        }

        // Per-litre cents — saved alongside a price cap for 7-Eleven,
        // or when no cap was provided.
        if (centsPerLitre != null && (isSevenEleven || priceCapCents == null)) {
            // Cents are skipped when another provider also gave a cap. For example, Shell with a
            // cap and 4 cents saves only the cap rule. The Fuel Lock preset is swapped for partner
            // cents to keep the two rules apart.
            val cpTemplate = when {
                template == DiscountPresetTemplates.SEVEN_ELEVEN_FUEL_LOCK -> {
                    DiscountPresetTemplates.SEVEN_ELEVEN_PARTNER_CENTS
                }
                else -> template
            }
            val cpRule = cpTemplate.copy(
                defaultDiscountMechanism = "CENTS_PER_LITRE",
            ).toDiscountRule(customLabel = voiceDiscountLabel(provider, cpTemplate), configuredValue = centsPerLitre)
            upsertRule(cpRule)
            savedRules += cpRule
        }

        if (savedRules.isEmpty()) {
            return "Tell me the cents off per litre or Fuel Lock cap to save ${template.name}."
        }

        // Exactly two rules can only come from the 7-Eleven path, which is why the reply below
        // explains that they do not stack.
        if (savedRules.size == 1) {
            val r = savedRules.first()
            return "Saved ${r.label} (${r.displayValue}) to your fuel discounts."
        }
        return "Saved ${savedRules.joinToString(" and ") { "${it.label} (${it.displayValue})" }} to your fuel discounts. They don't stack, so I'll always use whichever is cheaper."
    }

    /**
     * The spoken provider text becomes the label only for custom rules; presets keep their own
     * name.
     */
    private fun voiceDiscountLabel(provider: String?, template: DiscountPresetTemplate): String =
        if (!provider.isNullOrBlank() && template == DiscountPresetTemplates.CUSTOM_RULE) {
            provider
        } else {
            template.name
        }

    /**
     * Remove a saved discount from a voice command. Pass a provider or discount name,
     * or null / blank to remove the newest saved rule when none was named.
     */
    suspend fun removeVoiceDiscount(provider: String?): String {
        // Rules arrive newest first, which the no-name case below depends on.
        val rules = getAllRules()
        if (rules.isEmpty()) return "You have no saved fuel discounts to remove."
        val target = when {
            // No name given means remove the most recently created rule. The list is known to be
            // non-empty here.
            provider.isNullOrBlank() -> rules.firstOrNull()
            else -> {
                // The match ignores case and surrounding spaces and checks for a substring of the
                // label or brand summary. The first match in newest-first order wins, so "shell"
                // removes the latest rule whose label or brand summary contains it.
                val q = provider.trim().lowercase()
                rules.firstOrNull { rule ->
                    rule.label.lowercase().contains(q) ||
                        rule.brandScopeSummary.lowercase().contains(q)
                }
            }
        } ?: return "I couldn't find a saved discount matching $provider."
        // deleteRule re-reads the table, so the flow drops the rule before the reply is returned.
        deleteRule(target.id)
        return "Removed ${target.label} from your fuel discounts."
    }

    // ─── Internal persistence ─────────────────────────────────────────────

    private fun readAllSync(): List<DiscountRule> {
        // Blocking call; every caller wraps it in withContext(Dispatchers.IO). Cursor indexes
        // follow the SELECT column order.
        val db = userDatabase.openReadable()
        val result = mutableListOf<DiscountRule>()
        db.rawQuery(
            """
            SELECT id,label,discount_type,discount_value,is_enabled,
                   applicable_brands,applicable_fuel_types,expires_at,can_stack
            FROM discount_rules ORDER BY created_at DESC
            """.trimIndent(), null
        ).use { c ->
            while (c.moveToNext()) {
                // A NULL CSV is read as empty, which yields an empty set, the same as no entries.
                val brandsCsv = c.getString(5) ?: ""
                val typesCsv  = c.getString(6) ?: ""
                // A NULL expiry and the stored -1 both fall to the takeIf below. Any value of 0 or
                // less becomes null, meaning the rule never expires.
                val expires   = if (c.isNull(7)) -1L else c.getLong(7)
                result += DiscountRule(
                    id = c.getString(0),
                    label = c.getString(1),
                    discountType = DiscountType.fromData(c.getString(2), c.getDouble(3)),
                    isEnabled = c.getInt(4) == 1,
                    // Deserialize enum names back from CSV, skipping empty and unmatched entries
                    applicableBrands = brandsCsv.split(',').mapNotNull { name ->
                        name.trim().takeIf { it.isNotEmpty() }
                            ?.let { FuelBrand.fromString(it) }
                    }.toSet(),
                    applicableFuelTypes = typesCsv.split(',').mapNotNull { name ->
                        name.trim().takeIf { it.isNotEmpty() }
                            ?.let { FuelType.fromName(it) }
                    }.toSet(),
                    expiresAtEpochMs = expires.takeIf { it > 0L },
                    canStackWithOtherDiscounts = c.getInt(8) == 1,
                )
            }
        }
        // Names that FuelBrand.fromString or FuelType.fromName return null for were skipped, and a
        // rule's other fields still load.
        return result
    }
}
