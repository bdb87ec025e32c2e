-- assets/brain/hitch_brain.db.gz: the offline brain's closed-world tables (HitchBrainDatabase),
-- in their plainest form: the spoken controls, the navigate triggers, fillers and place
-- connectors, a few stop terms and the towns the bundled data covers. brain_trigrams is filled on
-- the device. The phonetic key columns are left empty: the code's phonetic encoder has its letter
-- tables blanked, so every word would get the same key and match every other.
CREATE TABLE brain_meta (key TEXT PRIMARY KEY, value TEXT, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_concepts (concept_id TEXT PRIMARY KEY, domain TEXT NOT NULL, hard_wall_group TEXT NOT NULL,
  fallback_concept_id TEXT, poi_categories_csv TEXT NOT NULL, confirm_by_default INTEGER NOT NULL DEFAULT 0,
  deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_universes (id INTEGER PRIMARY KEY, lang TEXT NOT NULL, universe TEXT NOT NULL, trigger_norm TEXT NOT NULL,
  phonetic_strict TEXT NOT NULL DEFAULT '', phonetic_broad TEXT NOT NULL DEFAULT '', priority INTEGER NOT NULL,
  is_prefix_only INTEGER NOT NULL, word_count INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_wrappers (id INTEGER PRIMARY KEY, lang TEXT NOT NULL, wrapper_norm TEXT NOT NULL, wrapper_type TEXT NOT NULL,
  maps_to TEXT, word_count INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_asr_repairs (id INTEGER PRIMARY KEY, lang TEXT NOT NULL, universe TEXT NOT NULL, wrong_norm TEXT NOT NULL,
  canonical_norm TEXT NOT NULL, confidence_penalty REAL NOT NULL, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_controls (id INTEGER PRIMARY KEY, lang TEXT NOT NULL, phrase_norm TEXT NOT NULL, control_type TEXT NOT NULL,
  phonetic_strict TEXT NOT NULL DEFAULT '', phonetic_broad TEXT NOT NULL DEFAULT '', deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_terms (id INTEGER PRIMARY KEY, lang TEXT NOT NULL, term_norm TEXT NOT NULL, concept_id TEXT NOT NULL, sub_value TEXT,
  phonetic_strict TEXT NOT NULL DEFAULT '', phonetic_broad TEXT NOT NULL DEFAULT '', compact_strict TEXT NOT NULL DEFAULT '',
  compact_broad TEXT NOT NULL DEFAULT '', exact_only INTEGER NOT NULL DEFAULT 0, bias_priority INTEGER NOT NULL DEFAULT 0,
  word_count INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_places (id INTEGER PRIMARY KEY, name_display TEXT NOT NULL, name_norm TEXT NOT NULL, state TEXT NOT NULL,
  postcode TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, place_type TEXT NOT NULL, pop_rank INTEGER NOT NULL,
  phonetic_strict TEXT NOT NULL DEFAULT '', phonetic_broad TEXT NOT NULL DEFAULT '', compact_strict TEXT NOT NULL DEFAULT '',
  compact_broad TEXT NOT NULL DEFAULT '', word_count INTEGER NOT NULL, place_tier INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE brain_trigrams (gram TEXT NOT NULL, target_table INTEGER NOT NULL, target_id INTEGER NOT NULL, lang TEXT NOT NULL);
INSERT INTO brain_meta (key, value) VALUES ('trigrams_built', '0');
INSERT INTO brain_concepts (concept_id, domain, hard_wall_group, poi_categories_csv, confirm_by_default) VALUES
 ('ROUTE_NAVIGATE', 'NAVIGATION', '', '', 1),
 ('FUEL_STATION', 'FUEL', 'FUEL', 'fuel', 0),
 ('FUEL_DIESEL', 'FUEL', 'FUEL', 'fuel', 0),
 ('DUMP_POINT', 'CAMP', 'CAMP', 'dump_point', 0),
 ('POTABLE_WATER', 'CAMP', 'CAMP', 'water', 0),
 ('HOSPITAL', 'MEDICAL', 'MEDICAL', 'hospital', 0),
 ('SIGNAL_COVERAGE', 'COVERAGE', '', '', 0),
 ('TV_ANTENNA', 'COVERAGE', '', '', 0);
INSERT INTO brain_universes (lang, universe, trigger_norm, priority, is_prefix_only, word_count) VALUES
 ('en', 'NAVIGATE', 'navigate to', 10, 1, 2),
 ('en', 'NAVIGATE', 'take me to', 10, 1, 3),
 ('en', 'NAVIGATE', 'drive to', 5, 1, 2);
INSERT INTO brain_wrappers (lang, wrapper_norm, wrapper_type, maps_to, word_count) VALUES
 ('en', 'please', 'FILLER', NULL, 1),
 ('en', 'mate', 'FILLER', NULL, 1),
 ('en', 'near', 'LOC_CONNECTOR', NULL, 1),
 ('en', 'in', 'LOC_CONNECTOR', NULL, 1);
INSERT INTO brain_controls (lang, phrase_norm, control_type) VALUES
 ('en', 'mute', 'STOP_TALKING'), ('en', 'stop talking', 'STOP_TALKING'), ('en', 'be quiet', 'STOP_TALKING'),
 ('en', 'repeat', 'REPEAT'), ('en', 'repeat that', 'REPEAT'), ('en', 'say that again', 'REPEAT'), ('en', 'come again', 'REPEAT'),
 ('en', 'no', 'NEGATIVE'), ('en', 'nope', 'NEGATIVE'), ('en', 'nah', 'NEGATIVE'), ('en', 'no thanks', 'NEGATIVE');
INSERT INTO brain_terms (lang, term_norm, concept_id, sub_value, word_count) VALUES
 ('en', 'fuel', 'FUEL_STATION', NULL, 1), ('en', 'servo', 'FUEL_STATION', NULL, 1), ('en', 'diesel', 'FUEL_DIESEL', NULL, 1),
 ('en', 'dump point', 'DUMP_POINT', NULL, 2), ('en', 'drinking water', 'POTABLE_WATER', NULL, 2),
 ('en', 'hospital', 'HOSPITAL', NULL, 1);
INSERT INTO brain_places (name_display, name_norm, state, postcode, lat, lon, place_type, pop_rank, word_count, place_tier) VALUES
 ('Alice Springs', 'alice springs', 'NT', '0870', -23.6980, 133.8807, 'town', 8, 2, 1),
 ('Tennant Creek', 'tennant creek', 'NT', '0860', -19.6497, 134.1915, 'town', 5, 2, 1),
 ('Cobar', 'cobar', 'NSW', '2835', -31.4990, 145.8420, 'town', 5, 1, 1),
 ('Bourke', 'bourke', 'NSW', '2840', -30.0900, 145.9380, 'town', 4, 1, 1),
 ('Nyngan', 'nyngan', 'NSW', '2825', -31.5610, 147.1960, 'town', 4, 1, 1),
 ('Dubbo', 'dubbo', 'NSW', '2830', -32.2430, 148.6050, 'city', 8, 1, 1),
 ('Broken Hill', 'broken hill', 'NSW', '2880', -31.9530, 141.4530, 'city', 7, 2, 1),
 ('Longreach', 'longreach', 'QLD', '4730', -23.4420, 144.2500, 'town', 5, 1, 1),
 ('Dalby', 'dalby', 'QLD', '4405', -27.1810, 151.2650, 'town', 6, 1, 1),
 ('Goondiwindi', 'goondiwindi', 'QLD', '4390', -28.5470, 150.3070, 'town', 5, 1, 1);
-- HitchBrainDatabase takes a brain file under 1,000,000 bytes for a damaged one and extracts the
-- bundled asset again, which would also undo an installed snapshot. The dropped table leaves its
-- pages free in the file, so the file stays above that size.
CREATE TABLE size_floor (b BLOB);
INSERT INTO size_floor VALUES (zeroblob(1000000));
DROP TABLE size_floor;
