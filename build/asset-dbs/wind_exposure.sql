-- assets/hitchnav_wind_exposure.sqlite: exposed road segments read by WindExposureRepository
CREATE TABLE wind_exposure_segments (id INTEGER PRIMARY KEY, osm_way_id INTEGER NOT NULL, road_name TEXT, highway_class TEXT, state TEXT,
  start_lat REAL, start_lon REAL, end_lat REAL, end_lon REAL, mid_lat REAL, mid_lon REAL, min_lat REAL, max_lat REAL, min_lon REAL, max_lon REAL,
  road_bearing_deg REAL, length_m REAL, exposure_class TEXT, exposure_severity TEXT, source_type TEXT, is_verified_structural INTEGER,
  elevation_m REAL, tpi_m REAL, cross_relief_m REAL, relief_std_m REAL);
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO wind_exposure_segments VALUES
 (1, 23810011, 'Barrier Highway', 'trunk', 'NSW', -31.5600, 143.3700, -31.5560, 143.3900, -31.5580, 143.3800, -31.5600, -31.5560, 143.3700, 143.3900, 77.0, 1950.0, 'EXPOSED', 'HIGH', 'OPEN_BRIDGE', 1, 75.0, NULL, NULL, NULL),
 (2, 23810012, 'Barrier Highway', 'trunk', 'NSW', -31.7200, 142.4000, -31.7400, 142.2000, -31.7300, 142.3000, -31.7400, -31.7200, 142.2000, 142.4000, 263.0, 19000.0, 'EXPOSED', 'MODERATE', 'OPEN_PLAIN', 0, 210.0, 2.0, 8.0, 3.0),
 (3, 23810013, 'Stuart Highway', 'trunk', 'NT', -20.6500, 134.2500, -20.6200, 134.2700, -20.6350, 134.2600, -20.6500, -20.6200, 134.2500, 134.2700, 33.0, 3900.0, 'EXPOSED', 'MODERATE', 'OPEN_PLAIN', 0, 390.0, 1.0, 5.0, 2.0);
INSERT INTO meta VALUES ('total_segments', '3'), ('built', '2026-11-01');
