#!/usr/bin/env python3
"""Builds the prepopulated SQLite assets from build/asset-dbs/*.sql (run by hand when the SQL changes)."""
import gzip, os, sqlite3
here = os.path.dirname(os.path.abspath(__file__))
assets = os.path.join(here, '..', 'src', 'main', 'assets')
targets = {'hospitals.sql': 'hospitals.sqlite', 'touring_pois.sql': 'australian_touring_pois.db.gz',
           'wind_exposure.sql': 'hitchnav_wind_exposure.sqlite', 'speed_zones.sql': 'australian_speed_zones.db.gz',
           'hitch_brain.sql': 'brain/hitch_brain.db.gz', 'coverage.sql': 'coverage/hitchnav_coverage.sqlite'}
for sql, out in targets.items():
    db_path = os.path.join(assets, out[:-3] if out.endswith('.gz') else out)
    os.makedirs(os.path.dirname(db_path), exist_ok=True)
    if os.path.exists(db_path):
        os.remove(db_path)
    con = sqlite3.connect(db_path)
    con.executescript(open(os.path.join(here, 'asset-dbs', sql)).read())
    con.commit()
    con.close()
    if out.endswith('.gz'):
        with open(db_path, 'rb') as f, gzip.GzipFile(os.path.join(assets, out), 'wb', mtime=0) as g:
            g.write(f.read())
        os.remove(db_path)
    print(out)
