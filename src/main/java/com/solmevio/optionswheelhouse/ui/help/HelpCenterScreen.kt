/*
 * Builds a three-tab help screen (lessons, FAQ, support links) from two JSON raw resources decoded
 * with kotlinx.serialization. HelpCenterScreen reads and decodes both resources once per Context,
 * keeps the selected tab in saveable state, and passes the decoded data to the tab composables.
 * LearnTab and FaqTab each keep a saveable search query and derive a filtered list that is
 * recomputed only when the query or its inputs change. Each card keeps its own saveable expanded
 * flag, keyed by lesson id or question text. Answers and lesson content are stored as HTML and
 * flattened to plain text by htmlText for both display and search.
 */
package com.solmevio.optionswheelhouse.ui.help

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import com.solmevio.optionswheelhouse.R
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.io.bufferedReader
import kotlin.io.readText
import kotlin.io.use

/**
 * Reads the whole raw resource as UTF-8 text, and use closes the stream even if reading throws. An
 * unknown id throws Resources.NotFoundException, and nothing here catches it, so the error
 * surfaces during composition.
 */
private fun rawText(context: Context, resourceId: Int): String =
    context.resources.openRawResource(resourceId).bufferedReader(Charsets.UTF_8).use { it.readText() }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpCenterScreen() {
    val context = LocalContext.current
    // ignoreUnknownKeys lets the JSON carry fields the data classes don't declare; remember keeps
    // one Json instance across recompositions.
    val json = remember { Json { ignoreUnknownKeys = true } }
    // Keyed on context, so decoding runs once per Context rather than on every recomposition;
    // malformed JSON throws here, during composition.
    val faq = remember(context) { json.decodeFromString(FaqDocument.serializer(), rawText(context, R.raw.help_faq)) }
    val lessons = remember(context) {
        json.decodeFromString(ListSerializer(LearnStrategy.serializer()), rawText(context, R.raw.help_learn))
    }
    // Tab index 0 is Learn, 1 is FAQ and 2 is Support; rememberSaveable keeps it across
    // configuration changes.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(topBar = { TopAppBar(title = { Text("Learn / FAQ / Support") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            PrimaryTabRow(selectedTabIndex = selectedTab) {
                // The order of these labels defines the indices that the when below dispatches on,
                // so reordering them needs a matching change there.
                listOf("Learn", "FAQ", "Support").forEachIndexed { i, t ->
                    Tab(selected = selectedTab == i, onClick = { selectedTab = i }, text = { Text(t) })
                }
            }
            when (selectedTab) {
                // else catches index 2 and any other value, so an out-of-range saved index shows
                // Support.
                0 -> LearnTab(lessons); 1 -> FaqTab(faq); else -> SupportTab()
            }
        }
    }
}

@Composable
private fun LearnTab(lessons: List<LearnStrategy>) {
    var query by rememberSaveable { mutableStateOf("") }
    // Case-insensitive substring match across seven text fields; a blank or whitespace-only query
    // shows every lesson. For example, "put" matches a lesson whose name, level, risk, summary,
    // human, system or works contains "Put" or "PUT". The HTML content field is not searched.
    val visible = remember(query, lessons) {
        lessons.filter { query.isBlank() || it.name.contains(query, true) || it.level.contains(query, true) || it.risk.contains(query, true) || it.summary.contains(query, true) || it.human.contains(query, true) || it.system.contains(query, true) || it.works.contains(query, true) }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header sits in a single item so it scrolls away with the list instead of staying
        // pinned.
        item {
            Spacer(Modifier.height(12.dp))
            Text("Strategy learning center", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Use the same lessons on an Android phone or Windows computer. The capability and strategy concepts are shared; screen layout, secure storage, and background behavior follow each platform.", style = MaterialTheme.typography.bodyMedium)
            Notice("Education, not a promise", "Typical settings are neutral starting points for paper trading. Market regime, volatility, liquidity, sizing, and management can reverse any expected result.")
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search a strategy or concept") }, singleLine = true)
        }
        // Lesson ids are the item keys, so they must be unique or the list throws.
        items(visible, key = { it.id }) { LessonCard(it) }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

@Composable
private fun LessonCard(lesson: LearnStrategy) {
    // Keyed on lesson.id, so each card keeps its own expanded flag through scrolling off-screen
    // and through configuration changes.
    var expanded by rememberSaveable(lesson.id) { mutableStateOf(false) }
    // The card tap and the icon button toggle the same flag, so either one expands or collapses
    // the card.
    Card(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) { Text(lesson.level.uppercase(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary); Text(lesson.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
                IconButton(onClick = { expanded = !expanded }) { Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null) }
            }
            Text(lesson.summary)
            Text("Risk profile: ${lesson.risk}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
            if (expanded) {
                HorizontalDivider()
                // When a lesson has HTML content, it replaces all five numbered sections;
                // otherwise the sections are built from works, human, system and params.
                if (lesson.content != null) Text(htmlText(lesson.content), style = MaterialTheme.typography.bodyMedium)
                else {
                    LessonSection("01", "Understand the idea", lesson.works)
                    LessonSection("02", "What the human must bring", lesson.human)
                    LessonSection("03", "What Options Wheelhouse handles", lesson.system)
                    Text("04  Parameter playbook", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("Defaults are screening and management references. They do not predict fills, returns, or probability of profit.", style = MaterialTheme.typography.bodySmall)
                    // Each param is a positional list: element 0 is shown bold, element 1 in the
                    // primary color, element 2 as body text. Entries with fewer than three
                    // elements are skipped, and any extra elements are ignored.
                    lesson.params.filter { it.size >= 3 }.forEach {
                        Column(Modifier.padding(vertical = 4.dp)) { Text(it[0], fontWeight = FontWeight.Bold); Text(it[1], style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary); Text(it[2], style = MaterialTheme.typography.bodyMedium) }
                    }
                    Text("05  Before turning it on", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("• Paper trade through quiet, trending, volatile, and earnings periods.\n• Confirm maximum loss, buying-power impact, and exit rules before entry.\n• Start with one contract, review fills and history, then change one parameter at a time.")
                }
            }
        }
    }
}
/**
 * Emits two Texts straight into the caller's Column, so the spacing comes from that Column's
 * arrangement.
 */
@Composable private fun LessonSection(number: String, title: String, body: String) { Text("$number  $title", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold); Text(body) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FaqTab(document: FaqDocument) {
    var query by rememberSaveable { mutableStateOf("") }
    // Starts on the first category's id (element 0). first() throws if categories is empty, and
    // [0] throws if that entry has no elements.
    var category by rememberSaveable { mutableStateOf(document.categories.first()[0]) }
    // A search spans every category; without one, only the selected category is listed.
    val visible = remember(query, category, document) {
        // Example: with a blank query and category "Orders", only items whose category equals
        // "Orders" pass. With the query "assignment", items in every category are tested against
        // the question joined to the flattened answer. The category test is exact and
        // case-sensitive, while the query test ignores case.
        document.items.filter { item ->
            (query.isNotBlank() || item.category == category) &&
                (query.isBlank() || item.question.plus(" ").plus(htmlText(item.answerHtml)).contains(query, true))
        }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Frequently asked questions", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Search all ${document.items.size} answers or browse one topic at a time.")
                Notice("Paper trading still carries lessons worth taking seriously", "Examples explain system behavior and common trade-offs; they are not investment, tax, or legal advice and do not predict returns.")
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search FAQ") }, placeholder = { Text("Example: buying power or assignment") }, singleLine = true)
            }
        }
        // The chip row is hidden while searching because the category has no effect then; the
        // selected category is kept and applies again once the query is cleared.
        if (query.isBlank()) item {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Spacer(Modifier.width(8.dp)) }
                // In each category entry, element 0 is the id used for selection and as the item
                // key, so ids must be unique. Element 1 is shown before the id in the chip label.
                items(document.categories, key = { it[0] }) { FilterChip(category == it[0], { category = it[0] }, { Text("${it[1]} ${it[0]}") }) }
                item { Spacer(Modifier.width(8.dp)) }
            }
        }
        // The total counts every item, while visible reflects the current query or category.
        item { Text("Showing ${visible.size} of ${document.items.size} questions", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelMedium) }
        // Question text is the item key, so two items with the same question throw.
        items(visible, key = { it.question }) { FaqCard(it) }
        item { Spacer(Modifier.height(16.dp)) }
    }
}

@Composable
private fun FaqCard(item: FaqItem) {
    // Keyed on the question text, so rewording a question resets its saved expanded state.
    var expanded by rememberSaveable(item.question) { mutableStateOf(false) }
    Card(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) { Text(item.question, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold); Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null) }
            if (expanded) Text(htmlText(item.answerHtml), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun SupportTab() {
    val context = LocalContext.current
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Get help or report an issue", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item { Notice("After an app update", "If a screen or preference appears stale, fully exit the app, reopen it, and allow a normal refresh or run. Report Developed with AI as Yes; include your platform, version, and plain-language description of what you expected to happen; do not include broker credentials.") }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Contact Options Wheelhouse", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("Include whether you use Android or Windows, the app version, what you expected, what happened, the screen involved, and the time of the run. Do not include broker credentials.")
                    // The mailto URI carries a percent-encoded subject and body template; spaces
                    // and line breaks must stay encoded as %20 and %0A for the URI to parse as
                    // intended.
                    Button({ openUri(context, "mailto:support@helpdesk.example?subject=Options%20Wheelhouse%20support&body=Platform%20(Android%20phone%20or%20Windows%20computer):%0AApp%20version:%0A%0AWhat%20I%20expected:%0A%0AWhat%20happened:%0A") }) { Text("Email support") }
                    Button({ openUri(context, "https://helpdesk.example/how-to-use.html") }) { Text("Open how-to guide") }
                    Button({ openUri(context, "https://helpdesk.example/community.html?source=android") }) { Text("Open community guidelines") }
                }
            }
        }
        item { Text("Always confirm important details in the relevant Alpaca paper-trading screen before making a decision.", style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Shared callout card with a secondaryContainer background and top padding, used by all three
 * tabs.
 */
@Composable private fun Notice(title: String, body: String) { Card(Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(title, fontWeight = FontWeight.Bold); Text(body, style = MaterialTheme.typography.bodySmall) } } }
/**
 * runCatching swallows the exception thrown when no installed app handles the URI, so the button
 * then does nothing and shows no error.
 */
private fun openUri(context: Context, uri: String) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } }
/**
 * Legacy mode separates block elements with blank lines, toString drops styling spans, and trim
 * removes the surrounding whitespace, such as newlines left by block tags.
 */
private fun htmlText(html: String): String = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
