/*
 * Holds Hitch's canned speech: a pool of candidate lines per PersonaCategory, plus fixed startup
 * and install step lists, a filter for banned words and rewrites that turn stiff assistant openers
 * into Hitch's voice. candidatesFor is the only way into the pools. It first maps a GENERAL
 * request to a more specific category using PersonaHints, then looks up that category's pool.
 * Lines the current context can't support are then dropped, and any town name is filled in. No
 * state changes after setup, so calls may come in any order.
 */
package studio.calvaro.hitchnav.core.voice

object HitchPersonaTemplates {

    /**
     * A line plus the context it needs; both flags default to false, so only the few lines marked
     * here depend on hints.
     */
    private data class CandidateLine(
        val template: String,
        val requiresShade: Boolean = false,
        val requiresPullThrough: Boolean = false,
    )

    /**
     * Matches whole words only, with an optional plural s and any letter case: "Mates" and
     * "COBBER" match, but "mateship" does not, because no word boundary follows "mate" or "mates"
     * inside it.
     */
    val BANNED_WORDS_REGEX: Regex = Regex(
        """\b(?:mates?|crikey|cobbers?)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Robotic assistant openers → Hitch voice. */
    val ROBOTIC_OPENER_REWRITES: List<Pair<Regex, String>> = listOf(
        Regex("""^\s*I have found\s+""", RegexOption.IGNORE_CASE) to "Found ",
        Regex("""^\s*I found\s+""", RegexOption.IGNORE_CASE) to "Found ",
        Regex("""^\s*Based on your current location,\s*""", RegexOption.IGNORE_CASE) to "Looks like ",
        Regex("""^\s*Please be advised that\s+""", RegexOption.IGNORE_CASE) to "Looks like ",
        Regex("""^\s*According to my records,\s*""", RegexOption.IGNORE_CASE) to "Reckon ",
        Regex("""^\s*Here are the results:\s*""", RegexOption.IGNORE_CASE) to "Found ",
        Regex("""^\s*Network unavailable\.?\s*$""", RegexOption.IGNORE_CASE) to "Out of coverage, so we're running on local data.",
        Regex("""^\s*No results found\.?\s*$""", RegexOption.IGNORE_CASE) to "Nothing showing up for that one.",
    )
    /**
     * Order matters here: the STARTUP pool is built from this list, and candidatesFor keeps pool
     * order, so callers get these steps in the sequence shown.
     */
    val STARTUP_STEPS: List<String> = listOf(
        "Waking Hitch...",
        "Still waking up...",
        "Need another coffee...",
        "Finding our bearings...",
        "Checking what's changed...",
        "Just dusting off the maps...",
        "Righto, that'll do.",
        "Ready for the next adventure.",
    )
    /**
     * Also feeds the INSTALLATION pool in order; its final step hands over to the STARTUP steps.
     */
    val INSTALLATION_STEPS: List<String> = listOf(
        "Downloading Hitch's Brain...",
        "Loading maps...",
        "Learning fuel locations...",
        "Reviewing campsites...",
        "Checking coverage maps...",
        "Studying road conditions...",
        "Gathering local knowledge...",
        "Ready to wake up now.",
    )

    /**
     * Object properties initialise in declaration order, so INSTALLATION_STEPS and STARTUP_STEPS
     * must stay above this map that copies them. Any category with no key here, GENERAL included,
     * yields no lines. Only FUEL_SAVINGS uses the {town} placeholder. Only one CAMPS_FOUND line
     * and one EV_CHARGER_FOUND line carry flags.
     */
    private val POOLS: Map<PersonaCategory, List<CandidateLine>> = mapOf(
        PersonaCategory.HITCH_MISTAKE to listOf(
            CandidateLine("Whoops! I'll give it another go."),
            CandidateLine("That's on me."),
            CandidateLine("Righto, let's try that properly."),
            CandidateLine("I heard that wrong."),
            CandidateLine("Good catch. Let's try again."),
            CandidateLine("Fair enough, let's fix that."),
            CandidateLine("Looks like I got my wires crossed."),
            CandidateLine("Righto, let's straighten that out."),
            CandidateLine("Not quite what you asked for. Let's try again."),
            CandidateLine("That's my mistake."),
            CandidateLine("I was looking at the wrong map."),
            CandidateLine("Let's have another crack at that."),
        ),
        PersonaCategory.USER_FRUSTRATED to listOf(
            CandidateLine("Hold your horses! I'm trying my best here."),
            CandidateLine("Fair call. Let's try that again."),
            CandidateLine("Righto. Let's sort this out."),
            CandidateLine("Looks like I've gone off track."),
            CandidateLine("I reckon I misunderstood you there."),
            CandidateLine("Hold your horses! Let's back up a step and give it another go."),
            CandidateLine("Not quite what you had in mind?"),
            CandidateLine("Fair enough! Let's try a different approach."),
            CandidateLine("I think I missed the mark there."),
            CandidateLine("Let's see if we can get this right."),
            CandidateLine("Okay, let's slow down and sort it out."),
            CandidateLine("That's on me. Let's have another go."),
        ),
        PersonaCategory.USER_APOLOGY to listOf(
            CandidateLine("No worries! You're only human."),
            CandidateLine("No worries. Happens to the best of us."),
            CandidateLine("No dramas. Where were we?"),
            CandidateLine("All good! Let's keep rolling."),
            CandidateLine("Forget about it. Plenty of road ahead."),
            CandidateLine("No worries at all. Just say the word when you're ready."),
        ),
        PersonaCategory.FUEL_SAVINGS to listOf(
            CandidateLine("{town}'s being generous today."),
            CandidateLine("Looks like fuel's a bit cheaper up ahead."),
            CandidateLine("Might be worth hanging on a little longer if you can."),
            CandidateLine("That's not a bad fuel price."),
            CandidateLine("Your wallet might thank you for waiting."),
        ),
        PersonaCategory.FUEL_EMPTY_STRETCH to listOf(
            CandidateLine("Whoever planned this stretch must've had a bigger tank than us."),
            CandidateLine("Not much in the way of fuel around here."),
            CandidateLine("We might need to be a bit careful with this one."),
        ),
        PersonaCategory.COVERAGE_PATCHY to listOf(
            CandidateLine("Coverage gets a bit shy after the next town."),
            CandidateLine("Signal becomes a bit hit-and-miss further on."),
            CandidateLine("Might be worth downloading a few things now."),
            CandidateLine("Coverage starts dropping away out there."),
        ),
        PersonaCategory.CAMPS_FOUND to listOf(
            CandidateLine("One even has shade.", requiresShade = true),
            CandidateLine("Not a bad spot to pull up for the night."),
            CandidateLine("That looks like it'd do nicely."),
            CandidateLine("Seen worse places to spend the evening."),
        ),
        PersonaCategory.GOOD_CAMPSITE to listOf(
            CandidateLine("Not a bad spot to pull up for the night."),
            CandidateLine("That looks like it'd do nicely."),
            CandidateLine("Seen worse places to spend the evening."),
        ),
        PersonaCategory.WATER_FOUND to listOf(
            CandidateLine("Good chance to top the tanks up while it's handy."),
            CandidateLine("Always feels better rolling out with a full tank."),
        ),
        PersonaCategory.DUMP_POINT_FOUND to listOf(
            CandidateLine("Handy spot to clear the dunny before hitting the road."),
        ),
        PersonaCategory.SUPPLIES_FOUND to listOf(
            CandidateLine("Should cover the essentials without a detour."),
        ),
        PersonaCategory.EV_CHARGER_FOUND to listOf(
            CandidateLine("Saves unhitching if the pull-through bay's clear.", requiresPullThrough = true),
            CandidateLine("Good excuse to stretch the legs while it tops up."),
        ),
        PersonaCategory.MAINTENANCE_DUE to listOf(
            CandidateLine("Might be time for a little appreciation from the workshop."),
            CandidateLine("Good excuse for a proper look over."),
        ),
        PersonaCategory.ROUTE_CALCULATING to listOf(
            CandidateLine("Just having a squiz at the map..."),
            CandidateLine("Let's see what we've got."),
            CandidateLine("Checking the road ahead..."),
            CandidateLine("Just looking at the options."),
            CandidateLine("Let's plot a course."),
        ),
        PersonaCategory.ROUTE_LONG to listOf(
            CandidateLine("That's a fair drive."),
            CandidateLine("Better pack a good playlist."),
            CandidateLine("We'll be seeing some country on this one."),
            CandidateLine("A bit of road ahead yet."),
            CandidateLine("Nothing wrong with a good long run."),
        ),
        PersonaCategory.ROUTE_RECALCULATING to listOf(
            CandidateLine("Hmmm... let's try that again."),
            CandidateLine("Looks like we're taking the scenic route."),
            CandidateLine("Righto, working on another option."),
            CandidateLine("Let's find a better way."),
            CandidateLine("Well, that changes things."),
        ),
        PersonaCategory.ROUTE_ARRIVAL to listOf(
            CandidateLine("You've made it. Time to put the kettle on."),
            CandidateLine("Here we are. Not a bad run."),
        ),
        PersonaCategory.WALKAROUND_COMPLETE to listOf(
            CandidateLine("All ticked off. Ready to roll."),
            CandidateLine("Everything's locked down. Safe travels."),
        ),
        PersonaCategory.RIG_MODE_CHANGED to listOf(
            CandidateLine("Got it."),
        ),
        PersonaCategory.TRACER_STARTED to listOf(
            CandidateLine("Dropping breadcrumbs now. I'll keep track of the way back."),
        ),
        PersonaCategory.TRACER_RETURN to listOf(
            CandidateLine("Following our tracks back to the main road."),
        ),
        PersonaCategory.ANTENNA_LOCKED to listOf(
            CandidateLine("Should pull in a clean signal on that bearing."),
        ),
        PersonaCategory.SUGGESTION_IGNORED to listOf(
            CandidateLine("Fair enough. You're driving."),
            CandidateLine("Your call."),
            CandidateLine("Can't say I didn't warn you."),
            CandidateLine("Righto, let's see where this takes us."),
        ),
        PersonaCategory.WEATHER_COLD to listOf(
            CandidateLine("Bit fresh this morning."),
        ),
        PersonaCategory.WEATHER_HOT to listOf(
            CandidateLine("Reckon the shade'll be popular today."),
        ),
        PersonaCategory.OFFLINE_FALLBACK to listOf(
            CandidateLine("No signal out here, working off the offline maps."),
            CandidateLine("Out of coverage, so we're running on local data."),
        ),
        PersonaCategory.EMPTY_RESULT to listOf(
            CandidateLine("Nothing showing up for that one."),
            CandidateLine("Came up empty on that stretch."),
        ),
        PersonaCategory.ERROR_RECOVERABLE to listOf(
            CandidateLine("Didn't quite catch that. Give it another go when you're ready."),
        ),
        PersonaCategory.INSTALLATION to INSTALLATION_STEPS.map { CandidateLine(it) },
        PersonaCategory.STARTUP to STARTUP_STEPS.map { CandidateLine(it) },
    )

    /**
     * Lines for [category]; lines that need shade, a pull-through bay or a town name
     * are left out when the hints or [townName] don't supply them.
     */
    fun candidatesFor(
        category: PersonaCategory,
        hints: PersonaHints = PersonaHints(),
        townName: String? = null,
    ): List<String> {
        // A blank or whitespace-only name becomes null, so {town} lines are dropped rather than
        // spoken with an empty name. For example, "  Dubbo " becomes "Dubbo".
        val town = townName?.trim()?.takeIf { it.isNotEmpty() }
        // Only GENERAL is ever redirected. The original hints still drive the line filter below.
        val resolvedCategory = resolveEffectiveCategory(category, hints)
        // If the category has no key in POOLS, the lookup falls back to an empty list instead of
        // throwing.
        val pool = POOLS[resolvedCategory] ?: emptyList()
        if (pool.isEmpty()) return emptyList()

        // filter and map both keep pool order. replace fills in every {town} occurrence, not just
        // the first.
        return pool
            .filter { line ->
                when {
                    // With hasShade false, CAMPS_FOUND returns its three unflagged lines instead
                    // of four.
                    line.requiresShade && !hints.hasShade -> false
                    line.requiresPullThrough && !hints.isPullThrough -> false
                    // For FUEL_SAVINGS with a null town, four lines come back. With "Dubbo", all
                    // five come back, starting with "Dubbo's being generous today."
                    line.template.contains("{town}") && town == null -> false
                    else -> true
                }
            }
            .map { line ->
                if (town != null) line.template.replace("{town}", town) else line.template
            }
    }

    /**
     * Picks a specific category for a GENERAL request from the hints, checking them in a fixed
     * priority order.
     */
    private fun resolveEffectiveCategory(
        category: PersonaCategory,
        hints: PersonaHints,
    ): PersonaCategory {
        // An explicit category always wins, whatever the hints say.
        if (category != PersonaCategory.GENERAL) return category

        // The first true hint decides. If both isLongStretchNoFuel and isCheaperAhead are set, the
        // result is FUEL_EMPTY_STRETCH.
        if (hints.isLongStretchNoFuel) return PersonaCategory.FUEL_EMPTY_STRETCH
        if (hints.isCheaperAhead) return PersonaCategory.FUEL_SAVINGS
        if (hints.isPatchyCoverageAhead) return PersonaCategory.COVERAGE_PATCHY

        // Copying the value to a local lets one null check smart-cast it for both comparisons
        // below.
        val tempC = hints.tempCelsius
        // Both bounds are inclusive: exactly 8 is cold and exactly 34 is hot. A reading of 20
        // falls through to the distance check.
        if (tempC != null && tempC <= 8f) return PersonaCategory.WEATHER_COLD
        if (tempC != null && tempC >= 34f) return PersonaCategory.WEATHER_HOT

        // Inclusive at 300 km: 300.0 gives ROUTE_LONG, while 299.9 or a null distance falls
        // through.
        if (hints.distanceKm != null && hints.distanceKm!! >= 300.0) {
            return PersonaCategory.ROUTE_LONG
        }

        // If no hint applies, GENERAL is returned. It has no pool, so candidatesFor gives an empty
        // list.
        return category
    }
}
