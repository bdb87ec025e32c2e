-- assets/australian_touring_pois.db.gz: touring POIs read by TouringPoiDatabase
CREATE TABLE touring_pois (id TEXT PRIMARY KEY, category TEXT NOT NULL, portal_layer TEXT NOT NULL DEFAULT '', subcat TEXT NOT NULL DEFAULT '',
  name TEXT NOT NULL, brand TEXT NOT NULL DEFAULT '', town TEXT NOT NULL DEFAULT '', state TEXT NOT NULL DEFAULT '', lat REAL NOT NULL, lon REAL NOT NULL,
  phone TEXT NOT NULL DEFAULT '', hours TEXT NOT NULL DEFAULT '', address TEXT NOT NULL DEFAULT '', postcode TEXT NOT NULL DEFAULT '',
  website TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', is_free_pub_stay INTEGER, wheelchair INTEGER, confidence REAL NOT NULL DEFAULT 1.0);
CREATE INDEX idx_touring_lat_lon ON touring_pois(lat, lon);
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO touring_pois VALUES
 ('tp-1', 'BAKERY', 'bakeries', 'Country bakery', 'Cobar Bakery', '', 'Cobar', 'NSW', -31.4985, 145.8380, '02 6836 2000', '6am-3pm', 'Marshall St', '2835', '', 'Famous pies', NULL, 1, 0.9),
 ('tp-2', 'PUB_TAVERN', 'pubs', 'Country pub', 'Great Western Hotel', '', 'Cobar', 'NSW', -31.4970, 145.8400, '02 6836 2503', '10am-late', 'Marshall St', '2835', '', 'Longest pub verandah in NSW', NULL, 0, 0.9),
 ('tp-3', 'PUB_STAY', 'pub_stays', 'Pub stay', 'Tilpa Hotel', '', 'Tilpa', 'NSW', -30.9350, 144.4170, '02 6837 3928', '', 'Darling River Run', '2840', '', 'Free camping behind the pub for patrons', 1, 0, 0.8),
 ('tp-4', 'MUSEUM_HERITAGE', 'museums', 'Heritage', 'Great Cobar Heritage Centre', '', 'Cobar', 'NSW', -31.4930, 145.8470, '02 6836 2448', '9am-5pm', 'Barrier Hwy', '2835', '', '', NULL, 1, 0.9),
 ('tp-5', 'LOOKOUT', 'lookouts', 'Lookout', 'Fort Bourke Lookout', '', 'Cobar', 'NSW', -31.4880, 145.8560, '', '', 'Fort Bourke Hill', '2835', '', 'Views over the open cut mine', NULL, 0, 0.8),
 ('tp-6', 'SUPERMARKET', '', 'Groceries', 'IGA Cobar', 'IGA', 'Cobar', 'NSW', -31.4975, 145.8395, '02 6836 1000', '7am-8pm', 'Marshall St', '2835', '', '', NULL, 1, 0.9),
 ('tp-7', 'WINERY_BREWERY', 'wineries', 'Winery', 'Mudgee Wine Co', '', 'Mudgee', 'NSW', -32.5960, 149.5870, '02 6372 0000', '10am-5pm', 'Cassilis Rd', '2850', '', '', NULL, 1, 0.8);
INSERT INTO meta VALUES ('total_rows', '7'), ('built', '2026-11-01');
-- TouringPoiDatabase re-extracts a file under 1,000,000 bytes, so the file keeps that size as free pages
CREATE TABLE scratch (b BLOB);
INSERT INTO scratch VALUES (zeroblob(1100000));
DROP TABLE scratch;
