/*
 * Shows an in-app help browser: a list of guides from a fixed table and, once one is picked, that
 * guide's markdown read from assets, parsed into typed blocks and drawn as styled text. The
 * selected guide id is the only navigation state, and null means the list is shown. parseMarkdown
 * turns each line into a HelpBlock, HelpBlockView picks a layout per block type, and annotated
 * adds bold spans inside every block's text.
 */
package studio.calvaro.hitchnav.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Each id is both the asset file name (help/<id>.md) and the lazy list key, so ids must be unique;
 * an id with no matching file leaves that guide on its loading text.
 */
private val HELP_GUIDES: List<HelpGuideMeta> = listOf(
    HelpGuideMeta("g01-getting-started", "Getting Started & Your Home Screen", "Open HitchNav and learn what each part of the Home screen does."),
    HelpGuideMeta("g02-setting-up-your-rig", "Setting Up Your Rig (4 Quick Steps)", "Tell Hitch what you drive so heights, camps and fuel range are right."),
    HelpGuideMeta("g03-the-map-screen", "The Map Screen & Finding Your Way Around", "Read the map and use its edge buttons."),
    HelpGuideMeta("g04-find-a-camp", "Finding a Free Camp, Water & a Dump Point", "Find a place to stop and send it to your map or trip."),
    HelpGuideMeta("g05-plan-a-trip", "Planning a Multi-Stop Trip", "Line up several stops into one saved trip."),
    HelpGuideMeta("g06-cheaper-fuel", "Cheaper Fuel & Keeping a Log Book", "Find the cheapest servo and record a fill-up."),
    HelpGuideMeta("g07-talking-to-hitch", "Talking to Hitch (Hands-Free)", "Ask Hitch for directions, camps or fuel by voice."),
    HelpGuideMeta("g08-safety-medical", "Getting Help: Emergency Medical, ICE & Trip Guardian", "Know where help lives and set a quiet safety net."),
    HelpGuideMeta("g09-tracer-backtrack", "Marking a Spot & Finding Your Way Back (Tracer)", "Save where you are and find your way back — even with no signal."),
    HelpGuideMeta("g10-coverage-road-check", "Checking Mobile Coverage & Road Conditions", "Check Telstra, Optus, and Vodafone signal anywhere in Australia offline."),
    HelpGuideMeta("g11-antenna-director", "Pointing Your TV Aerial or VAST Dish", "Aim your Free-to-Air TV aerial or Optus VAST dish 100% offline."),
    HelpGuideMeta("g12-garage-and-walkaround", "Managing Your Rig & Walkaround Check", "Update your rig height and run a hands-free pre-departure check.")
)

@Composable
fun StepByStepHelpScreen(onClose: () -> Unit) {
    val colors = HitchNavTheme.colors
    // rememberSaveable keeps the open guide across rotation and activity recreation.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Back leaves an open guide first, then the whole screen.
    BackHandler(enabled = true) {
        if (selectedId != null) selectedId = null else onClose()
    }
    // A saved id that matches no entry gives null here, so the list is shown instead of a guide.
    val meta = HELP_GUIDES.firstOrNull { it.id == selectedId }
    if (meta == null) {
        Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
            ScreenTopBar("Step-by-Step Help", onClose)
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping only sets selectedId; the next recomposition swaps the whole screen over
                // to HelpGuideScreen.
                items(HELP_GUIDES, key = { it.id }) { guide -> GuideListRow(guide = guide, onClick = { selectedId = guide.id }) }
            }
        }
    } else {
        HelpGuideScreen(guide = meta, onBack = { selectedId = null })
    }
}

@Composable
private fun GuideListRow(guide: HelpGuideMeta, onClick: () -> Unit) {
    val colors = HitchNavTheme.colors
    // Modifier order matters: clip comes before background and clickable so the fill and ripple
    // stay inside the card shape, and padding comes after clickable so the padded area is also
    // part of the touch target.
    Row(modifier = Modifier.fillMaxWidth().clip(HitchNavTheme.shapes.card).background(colors.surfaceCard).border(1.dp, colors.borderSubtle, HitchNavTheme.shapes.card).clickable(role = Role.Button, onClick = onClick).heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all leftover width, which keeps the chevron pinned to the
        // right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = guide.title, style = MaterialTheme.typography.titleLarge, color = colors.textPrimary, fontWeight = FontWeight.Bold)
            Text(text = guide.purpose, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
        }
        Spacer(modifier = Modifier.width(8.dp))
        ChevronRightIcon(colors.brandOrange)
    }
}

@Composable
private fun HelpGuideScreen(guide: HelpGuideMeta, onBack: () -> Unit) {
    val colors = HitchNavTheme.colors
    val context = LocalContext.current
    // Keyed on guide.id, so opening another guide resets this to null and shows the loading text
    // instead of the previous guide's content.
    var markdown by remember(guide.id) { mutableStateOf<String?>(null) }
    // Reads the guide's markdown from assets off the main thread; stays null if it can't be read.
    LaunchedEffect(guide.id) {
        // runCatching turns any failure to open or read the file into null, so the screen stays on
        // "Opening guide..." instead of crashing; use closes the reader either way.
        markdown = withContext(Dispatchers.IO) { runCatching { context.assets.open("help/${guide.id}.md").bufferedReader().use { it.readText() } }.getOrNull() }
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar(guide.title, onBack)
        // Copied to a local because a delegated var can't be smart cast to String.
        val md = markdown
        if (md == null) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text(text = "Opening guide...", style = MaterialTheme.typography.bodyLarge, color = colors.textSecondary) }
        } else {
            // Parsed once for each markdown text, not again on every recomposition.
            val blocks = remember(md) { parseMarkdown(md) }
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Blocks carry no id, so items are keyed by their position.
                items(blocks) { block -> HelpBlockView(block = block) }
            }
        }
    }
}

// Turns a small markdown subset (#, ##, bullets, numbered items, plain lines) into blocks.
private fun parseMarkdown(markdown: String): List<HelpBlock> {
    val blocks = mutableListOf<HelpBlock>()
    // Each line is handled on its own and a block never spans lines, so a paragraph wrapped across
    // several lines becomes several PARAGRAPH blocks.
    for (raw in markdown.lines()) {
        val line = raw.trim()
        // Blank lines are dropped, so the space between blocks comes only from the list's 10.dp
        // gaps.
        if (line.isEmpty()) continue
        when {
            // "## Setup" doesn't match "# " because its second character is '#', so the two
            // heading checks never overlap; "#Title" with no space falls through to PARAGRAPH.
            line.startsWith("# ") -> blocks += HelpBlock(HelpBlockType.TITLE, line.removePrefix("# ").trim())
            line.startsWith("## ") -> blocks += HelpBlock(HelpBlockType.HEADING, line.removePrefix("## ").trim())
            line.startsWith("- ") -> blocks += HelpBlock(HelpBlockType.BULLET, line.removePrefix("- ").trim())
            line.startsWith("* ") -> blocks += HelpBlock(HelpBlockType.BULLET, line.removePrefix("* ").trim())
            // The pattern needs digits, a dot and whitespace; for example "3. Tap Save" gives
            // number 3 and text "Tap Save".
            line.matches(Regex("^\\d+\\.\\s.*")) -> {
                val dot = line.indexOf(". ")
                // The badge shows the number written in the file, not the item's position, so a
                // list written as "1." on every line shows 1 each time; digits too large for an
                // Int give null here and fall back to 1.
                val n = line.substring(0, dot).toIntOrNull() ?: 1
                blocks += HelpBlock(HelpBlockType.NUMBER, line.substring(dot + 2).trim(), n)
            }
            else -> blocks += HelpBlock(HelpBlockType.PARAGRAPH, line)
        }
    }
    return blocks
}

// Text between pairs of ** is drawn bold.
private fun annotated(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting puts text outside ** at even indexes and text inside at odd ones, so "Tap **Save**
    // now" becomes ["Tap ", "Save", " now"] with "Save" bold. An unpaired ** makes everything
    // after it bold. Empty parts, such as those from a leading ** or "****", are skipped.
    text.split("**").forEachIndexed { i, part -> if (part.isEmpty()) return@forEachIndexed; if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part) }
}

@Composable
private fun HelpBlockView(block: HelpBlock) {
    val colors = HitchNavTheme.colors
    when (block.type) {
        HelpBlockType.TITLE -> Text(text = annotated(block.text), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
        HelpBlockType.HEADING -> Text(text = annotated(block.text), modifier = Modifier.padding(top = 6.dp), color = colors.forestEucalyptus, fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
        HelpBlockType.PARAGRAPH -> Text(text = annotated(block.text), color = colors.textPrimary, fontSize = 18.sp, lineHeight = 28.sp)
        // Top alignment keeps the bullet level with the first line when the text wraps, and the
        // shared 28.sp line height lines the two up.
        HelpBlockType.BULLET -> Row(verticalAlignment = Alignment.Top) {
            Text(text = "•  ", color = colors.brandOrange, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            Text(text = annotated(block.text), modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 18.sp, lineHeight = 28.sp)
        }
        HelpBlockType.NUMBER -> Row(verticalAlignment = Alignment.Top) {
            // The parsed number is drawn in white, centred on a fixed 28.dp circle.
            Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(colors.deepEucalyptus), contentAlignment = Alignment.Center) { Text(text = block.number.toString(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = annotated(block.text), modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 18.sp, lineHeight = 28.sp)
        }
    }
}
