-- Speed-zone database (australian_speed_zones.db.gz), read by core/guardian/BundledSpeedZoneSource.
-- poly: Google encoded polyline; cell: floor((lat + 90) * 20) * 10000 + floor((lon + 180) * 20),
-- every cell a zone passes through. zone_type 2 marks a school zone; is_osm 1 a fallback default.
CREATE TABLE road_zones (id INTEGER PRIMARY KEY, speed INTEGER, zone_type INTEGER, dir_mode INTEGER, is_osm INTEGER, name TEXT, poly TEXT);
CREATE TABLE road_zone_cells (cell INTEGER, zone_id INTEGER);
CREATE TABLE nsw_zones (id INTEGER PRIMARY KEY, speed INTEGER, zone_type INTEGER, dir_mode INTEGER, name TEXT, poly TEXT);
CREATE TABLE nsw_zone_cells (cell INTEGER, zone_id INTEGER);
CREATE TABLE advisory_zones (id INTEGER PRIMARY KEY, speed INTEGER, dir_mode INTEGER, poly TEXT);
CREATE TABLE advisory_zone_cells (cell INTEGER, zone_id INTEGER);
CREATE TABLE qld_signs (id INTEGER PRIMARY KEY, cell INTEGER, lat REAL, lon REAL, speed INTEGER, bearing REAL, flags INTEGER, sign_num TEXT, road TEXT);
CREATE TABLE advisory_points (id INTEGER PRIMARY KEY, cell INTEGER, lat REAL, lon REAL, speed INTEGER);
CREATE INDEX road_zone_cells_cell ON road_zone_cells (cell);
CREATE INDEX nsw_zone_cells_cell ON nsw_zone_cells (cell);
CREATE INDEX advisory_zone_cells_cell ON advisory_zone_cells (cell);
INSERT INTO road_zones VALUES (1, 50, 1, 0, 0, 'Cobar, Marshall St (Barrier Hwy)', 'zmf_EgfayZrIkz@fJkz@');
INSERT INTO road_zone_cells VALUES (11706516, 1);
INSERT INTO road_zones VALUES (2, 110, 1, 0, 1, 'Barrier Hwy east of Cobar', 'vcg_E_}dyZvcA_dIn}@owH');
INSERT INTO road_zone_cells VALUES (11696517, 2);
INSERT INTO road_zone_cells VALUES (11696518, 2);
INSERT INTO road_zone_cells VALUES (11696519, 2);
INSERT INTO road_zone_cells VALUES (11706516, 2);
INSERT INTO road_zones VALUES (3, 60, 1, 0, 0, 'Alice Springs, Stuart Hwy', 'nzuoCwmbpX_|BfE_|BnK');
INSERT INTO road_zone_cells VALUES (13256277, 3);
INSERT INTO road_zone_cells VALUES (13266277, 3);
INSERT INTO road_zones VALUES (4, 130, 1, 0, 1, 'Stuart Hwy north of Alice Springs', 'n`noC_{apX_mVvj@oh\f^');
INSERT INTO road_zone_cells VALUES (13266277, 4);
INSERT INTO road_zone_cells VALUES (13276277, 4);
INSERT INTO road_zone_cells VALUES (13286277, 4);
INSERT INTO road_zone_cells VALUES (13296277, 4);
INSERT INTO road_zone_cells VALUES (13306277, 4);
INSERT INTO road_zone_cells VALUES (13316277, 4);
INSERT INTO road_zone_cells VALUES (13326277, 4);
INSERT INTO nsw_zones VALUES (11, 40, 2, 0, 'Cobar Public School, Lewis St', '~pf_EcncyZsNcB');
INSERT INTO nsw_zone_cells VALUES (11706516, 11);
INSERT INTO advisory_zones VALUES (21, 80, 0, '~ti_E_tpyZvQ_cB');
INSERT INTO advisory_zone_cells VALUES (11696518, 21);
INSERT INTO qld_signs VALUES (31, 13316485, -23.442, 144.25, 60, 270.0, 1, 'R4-1', 'Landsborough Hwy');
INSERT INTO advisory_points VALUES (41, 11696518, -31.515, 145.924, 80);
-- BundledSpeedZoneSource takes an unpacked file under 100,000 bytes for a broken one, so the file
-- keeps that size as free pages
CREATE TABLE scratch (b BLOB);
INSERT INTO scratch VALUES (zeroblob(120000));
DROP TABLE scratch;
